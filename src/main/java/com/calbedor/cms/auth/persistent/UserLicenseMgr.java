/*
 * Reads an encoded license resource from the classpath and decodes it into a plain key string. The
 * key is checked against the host MAC and the expiry date, and fixed positions in it give the site
 * and user limits. These limits are kept in a static License built once under a lock. getInstance
 * must succeed before getMaxUserNum or validateUserLicense is used, because both read s_oLicense.
 */
package com.calbedor.cms.auth.persistent;

import java.net.URL;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.key.CKeyUtil;
import com.calbedor.infra.util.key.MacAddressHelper;
import com.calbedor.license.License;
import com.calbedor.license.LicenseException;
import com.calbedor.license.LicenseUtil;

/**
 * 用户授权校验类，用于校验用户使用情况 特点：负责管理授权的校验 所属包：com.calbedor.cms.auth.persistent
 */
public class UserLicenseMgr {

	private static final String LICENSE = "license/LICENSE.trswcm";

	/**
	 * Stays null if any check in getInstance throws, so a later getInstance call repeats the whole
	 * check.
	 */
	private static License s_oLicense = null;

	/**
	 * Also serves as the lock that guards building s_oLicense.
	 */
	private static UserLicenseMgr s_oMgr = new UserLicenseMgr();

	/**
	 * 获取用户授权管理类
	 * 
	 * @return UserLicenseMgr CMS的用户授权管理类
	 */
	public static UserLicenseMgr getInstance() {
		// Checked again inside the lock so that only one thread decodes and validates the license.
		if (s_oLicense != null)
			return s_oMgr;

		synchronized (s_oMgr) {
			if (s_oLicense != null)
				return s_oMgr;

			// 获取终端序列号
			String strEncodeLic = getProductKey();
			// 校验合法MAC
			validateHostMachine(strEncodeLic);
			// 校验到期日期
			validateExpiration(strEncodeLic);

			// 用户数和站点数
			final int nMaxSiteNum = CKeyUtil.getKeyNum(strEncodeLic.substring(
					12, 14));// 获取MAX站点数
			// Characters 12 to 14 of the key hold the site limit, and 14 to 16 hold the user
			// limit.
			final int nMaxUserNum = CKeyUtil.getKeyNum(strEncodeLic.substring(
					14, 16));// 获取MAX用户数

			s_oLicense = new License() {
				
				public int getPluginCode() {
					return 0;
				}

				public int getMaxSiteNum() {
					// Reports one less than the decoded value, e.g. a decoded 6 gives 5.
					return nMaxSiteNum - 1;
				}

				public int getMaxUserNum() {
					return nMaxUserNum;
				}

				public String validate() {
					return null;
				}
			};
		}

		return s_oMgr;
	}

	/**
	 * @return 用户数量上限
	 */
	public int getMaxUserNum() {
		return s_oLicense.getMaxUserNum();
	}

	/**
	 * 校验用户的授权.
	 */
	public void validateUserLicense() {
		String strSQL = "SELECT COUNT(*) FROM WCMUSER";
		int iUserCount = 0;
		// 查看系统中的用户数是否大于客户提供的默认用户数
		try {
			// Any database failure is wrapped in a LicenseException, so callers handle only that
			// type.
			iUserCount = DBManager.getDBManager().sqlExecuteIntQuery(strSQL);
		} catch (Exception e) {
			throw new LicenseException(I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label1","校验使用许可失败"),e);
		}

		// A limit of -1 turns the check off; with a limit of 100, a count of 101 throws and the
		// message shows 101.
		if (iUserCount > s_oLicense.getMaxUserNum() && s_oLicense.getMaxUserNum() != -1) {
			throw new LicenseException(I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label2","对不起,您的系统用户数已经达到允许的上限!您的最多用户数为[")+ (s_oLicense.getMaxUserNum() + 1) + "]");
		}
	}

	/**
	 * @return 获取转化后的明码产品序列号
	 */
	private static String getProductKey() {
		// loadLicenseFile has already applied decodeRadix64 once, and the result goes through it a
		// second time before DecodeKey.
		return CKeyUtil.DecodeKey(LicenseUtil.decodeRadix64(loadLicenseFile()));
	}

	/**
	 * 校验使用许可的过期时间
	 * 
	 * @param strRegCode
	 *            使用许可
	 */
	private static void validateExpiration(String strRegCode) {
		// Everything from position 16 on is the date: four year characters, two month characters,
		// then the rest, so ABCDEFGH becomes ABCD-EF-GH.
		String strLmtDate = strRegCode.substring(16, strRegCode.length());

		StringBuffer oDateStr = new StringBuffer();
		oDateStr.append(strLmtDate.substring(0, 4));
		oDateStr.append('-');
		oDateStr.append(strLmtDate.substring(4, 6));
		oDateStr.append('-');
		oDateStr.append(strLmtDate.substring(6, strLmtDate.length()));

		CMyDateTime oDateTime = new CMyDateTime();
		try {
			oDateTime.setDateWithString(oDateStr.toString(), 0);
			long lMyDateTime = oDateTime.dateDiff(3, CMyDateTime.now());
			// A negative difference from now is treated as expired.
			if (lMyDateTime < 0) {
				String message = I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label3","产品已过期,您需要购买另一个使用许可才能继续使用!\n");
				message += I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label4","感谢您使用TRSWCM!\n");
				message += I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label5","TRS竭诚为您服务.");
				throw new LicenseException(message);
			}
		} catch (CMyException e) {
			// A date that cannot be parsed stops startup with its own message.
			throw new LicenseException(I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label6","系统启动异常!"),e);
		}
	}

	/**
	 * 校验主机MAC地址.
	 */
	private static void validateHostMachine(String strRegCode) {
		// The first 12 characters of the key are the MAC part.
		String strHMac = strRegCode.substring(0, 12);

		// 去除MAC地址串中的高位的零
		while (strHMac.charAt(0) == '0' && strHMac.length() > 0) {
			strHMac = strHMac.substring(1);
		}
		// 判断是否是有效的Host MAC
		if (!MacAddressHelper.isValidMac(Long.parseLong(strHMac))) {
			throw new LicenseException(I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label7","无效的使用许可(Host)!"));
		}
	}

	/**
	 * 读取license文件，获取其中的辐射64位加密字符串.
	 * 
	 * @return String license文件中的辐射64位加密字符串
	 */
	private static String loadLicenseFile() {
		String strEncodeText = "";

		URL oURL = UserLicenseMgr.class.getClassLoader().getResource(LICENSE);
		// The resource URL is turned into a file path and read from the file system.
		String strFileUri = oURL.getFile();
		try {
			strEncodeText = CMyFile.readFile(strFileUri);
		} catch (CMyException e) {
			// Error number 55 is reported as a missing license; any other read error gets a
			// generic failure message.
			if (55 == e.getErrNo()) {
				throw new LicenseException(I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label8","非法使用!没有找到合法的License."));
			} else {
				throw new LicenseException(I18NMessage.get(UserLicenseMgr.class,"UserLicenseMgr.label9","系统启动异常!校验使用许可失败"));
			}
		}
		// Surrounding whitespace is trimmed so it is not fed into decodeRadix64.
		strEncodeText = strEncodeText.trim();
		strEncodeText = LicenseUtil.decodeRadix64(strEncodeText);
		return strEncodeText;
	}

}
