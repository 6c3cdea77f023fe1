/*
 * Appends a signed, timestamped token to each URL as the "sign" query parameter and checks such
 * tokens later. Before signing, the public key file is copied into the WEB-INF/classes folder
 * under the "LV" path if it is missing there. The token holds a fixed marker plus the year, month,
 * day, hour, minute and second. Verification decodes it with the public key and accepts it only
 * within the same hour and a window of about two seconds.
 */
package com.calbedor.wcm.publish;

import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMySign;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class PreviewURLSign {
	private static Logger logger = Logger.getLogger(PreviewURLSign.class);
	private static final String SIGNED_STRING = "trs_wcm_preview_access";
	public static final String SIGNED_STRING_KEY = "sign";

	/**
	 * 签名URL地址
	 * 
	 * @param strs
	 *            URL地址列表
	 * @param privateKeyPath
	 *            签名秘钥位置
	 * @return 签名的URL地址
	 */
	public static String[] getUniqueSignedStrs(String strs[],
			String privateKeyPath) {
		// 签名公钥
		String wcmPulicKeyPath = ConfigConstants.DIR_APPROOT
				+ "public_platform_log.key";
		FilesMan filesMan = FilesMan.getFilesMan();
		String local = filesMan.getPathConfig("LV").getLocalPath();
		// 预览主机上保存公钥路径
		String previewPublicKeyDir = local + "WEB-INF" + File.separator
				+ "classes" + File.separator;
		// 主机上的公钥
		String previewPublicKeyPath = previewPublicKeyDir
				+ "public_platform_log.key";
		FileStore file = new FileService(previewPublicKeyPath);
		logger.debug(previewPublicKeyPath);
		logger.debug(wcmPulicKeyPath);
		// The copy happens only when the file is absent. A failed copy is logged and signing still
		// goes ahead.
		if (!file.exists()) {
			// 如果不存在则复制
			try {
				CMyFile.copyFile(wcmPulicKeyPath, previewPublicKeyPath);
			} catch (CMyException e) {
				logger.error("复制签名文件到预览目录出现异常", e);
			}
		}
		try {
			Calendar cal = Calendar.getInstance();
			CMySign su = CMySign.getSign(privateKeyPath);
			// bos is not reset inside the loop, so the token for the i-th URL covers i+1 copies of
			// the record. checkSignedURL reads only the first copy.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < strs.length; i++) {
				dos.writeUTF(SIGNED_STRING);
				// Calendar.MONTH is zero-based, and checkSignedURL compares against the same
				// field, so the two stay consistent.
				dos.writeInt(cal.get(Calendar.YEAR));
				dos.writeInt(cal.get(Calendar.MONTH));
				dos.writeInt(cal.get(Calendar.DAY_OF_MONTH));
				dos.writeInt(cal.get(Calendar.HOUR_OF_DAY));
				dos.writeInt(cal.get(Calendar.MINUTE));
				dos.writeInt(cal.get(Calendar.SECOND));
				dos.flush();
				bos.flush();
				String sDataWithSign = su.encodeRadix64(bos.toByteArray());
				// An existing query string gets "&"; a "?" at index 0 does not count, so such a
				// URL gets another "?".
				if (strs[i].indexOf("?") > 0) {
					strs[i] += "&" + SIGNED_STRING_KEY + "=" + sDataWithSign;
				} else {
					strs[i] += "?" + SIGNED_STRING_KEY + "=" + sDataWithSign;
				}
			}
		} catch (Exception e) {
			// Any failure is only printed; URLs already processed keep their tokens.
			e.printStackTrace();
		}
		// The caller's array is modified in place and returned as the same object.
		return strs;
	}

	/**
	 * 验证URL是否未被修改过
	 * 
	 * @param signedStr
	 *            加签数据
	 * @param publicKeyPath
	 *            公钥路径
	 * @return 值true表示validate
	 */
	public static boolean checkSignedURL(String signedStr,
			String publicKeyPath) {
		try {
			byte[] buff = signedStr.getBytes();
			Calendar cal = Calendar.getInstance();
			CMySign verify = CMySign.getVerify(publicKeyPath);
			// Any failure to decode or read the token lands in the catch and yields false.
			buff = verify.decodeRadix64(buff);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(buff));
			String signedString;
			int signedYear, signedMonth, signedDate;
			int signedHour, signedMinuter, signedSecond;
			int minuter = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			signedString = dis.readUTF();
			signedYear = dis.readInt();
			signedMonth = dis.readInt();
			signedDate = dis.readInt();
			signedHour = dis.readInt();
			signedMinuter = dis.readInt();
			signedSecond = dis.readInt();
			// The token must carry the current year, month, day and hour, so one made in the
			// previous hour fails even a second later.
			if (!(signedString.equals(SIGNED_STRING))
					|| (signedYear != cal.get(Calendar.YEAR))
					|| (signedMonth != cal.get(Calendar.MONTH))
					|| (signedDate != cal.get(Calendar.DAY_OF_MONTH))
					|| (signedHour != cal.get(Calendar.HOUR_OF_DAY))) {
				return false;
			}
			// 签名须在约两秒内使用，跨分钟时按上一分钟计算
			if (signedMinuter == minuter && second - signedSecond < 2) {
				return true;
			} else if (signedMinuter != minuter - 1 || signedSecond - second <= 58) {
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
