/*
 * Reads a license file from the classpath, decodes it into a product key, checks the host and the
 * expiry date, and reads the maximum site and user counts from fixed positions in the key.
 * getInstance does this once, with double-checked locking on the singleton manager, and stores the
 * result in a static License. validateSiteLicense then compares the number of WCMWEBSITE rows with
 * that limit. Every failure is raised as a LicenseException.
 */
package com.calbedor.components.wcm.content.persistent;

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
 * 使用许可管理器类
 */
public class SiteLicenseMgr {

	/**
	 * License文件路径
	 */
	private static final String LICENSE = "license/LICENSE.trswcm"; 

	/**
	 * 使用许可
	 */
	private static License s_oLicense = null;

	/**
	 * 使用许可管理器
	 */
	private static SiteLicenseMgr s_oMgr = new SiteLicenseMgr(); 

	/**
	 * 获取管理器实例, 首次调用时加载并校验使用许可
	 */
	public static SiteLicenseMgr getInstance() {
		// If loading throws, s_oLicense stays null and the next call tries again.
		if (s_oLicense == null) {
			synchronized (s_oMgr) {
				if (s_oLicense == null) {
					// As read below, the key holds a host value in characters 0–11, the site count
					// in 12–13, the user count in 14–15 and a date from 16 to the end.
					String sAuthKey = getProductKey();
					validateHostMachine(sAuthKey);
					validateExpiration(sAuthKey);
					final int nMaxSiteNum = CKeyUtil.getKeyNum(sAuthKey
                            .substring(12, 14));
					final int nMaxUserNum = CKeyUtil.getKeyNum(sAuthKey
                            .substring(14, 16));
					s_oLicense = new License() {
						public int getMaxSiteNum() {
							// The decoded counts are stored one lower. A key number of 6 allows 5
							// sites, and a key number of 1 gives -1, which validateSiteLicense
							// treats as unlimited.
							return nMaxSiteNum - 1;
						}

						public int getMaxUserNum() {
							return nMaxUserNum - 1;
						}

						public int getPluginCode() {
							return 0;
						}

						public String validate() {
							return null;
						}
					};
				}
			}
		}
		return s_oMgr;
	}

	/**
	 * 校验使用许可
	 */
	public void validateSiteLicense() {
		int iSiteCount;
		String strSQL = "SELECT COUNT(*) FROM WCMWEBSITE";
		try {
			// Uses s_oLicense directly, so getInstance must have finished loading first. A failure
			// of the count query becomes a LicenseException.
			iSiteCount = DBManager.getDBManager().sqlExecuteIntQuery(
					strSQL);
		} catch (Exception e) {
			throw new LicenseException(I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label1","校验使用许可失败!"),
					e);
		}
		// 检查站点数目, -1表示不限
		if (iSiteCount > s_oLicense.getMaxSiteNum()
				&& s_oLicense.getMaxSiteNum() != -1) {
			// With a limit of 5, a count of 5 passes and a count of 6 throws. The message adds 1
			// back, showing the key's own number.
			throw new LicenseException(I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label2","对不起,您的系统站点数已经达到允许的上限!您的最多站点数为[")
					+ (s_oLicense.getMaxSiteNum() + 1) + "]");
		}
	}

	/**
	 * 获取解码后的产品密钥
	 *
	 * @return String
	 */
	private static String getProductKey() {
		// The text returned by loadLicenseFile, which is already radix-64 decoded there, is
		// decoded again here and then passed to CKeyUtil.DecodeKey.
		return CKeyUtil.DecodeKey(LicenseUtil.decodeRadix64(loadLicenseFile()));
	}

	private static void validateExpiration(String productKey) {
		// Turns the date part from YYYYmmdd into YYYY-mm-dd before parsing it.
		String strNow = productKey.substring(16, productKey.length());
		strNow = strNow.substring(0, 4) + '-' + strNow.substring(4, 6) + '-'
				+ strNow.substring(6, strNow.length()); // YYYY-mm-dd
		CMyDateTime nowDateTime = new CMyDateTime();
		try {
			nowDateTime.setDateWithString(strNow, 0);
			// A negative difference between the license date and now counts as expired.
			if (nowDateTime.dateDiff(3, CMyDateTime.now()) < 0) {
				String strMsg = I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label3","产品已过期,您需要购买另一个使用许可才能继续使用!\n")
							+ I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label4","感谢您使用TRSWCM!\n")
							+ I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label5","TRS竭诚为您服务.");
				throw new LicenseException(strMsg);
			}
		} catch (CMyException e) {
			// A date that cannot be parsed stops startup with a generic error.
			throw new LicenseException(I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label6","系统启动异常!"),
					e);
		}
	}

	private static void validateHostMachine(String productKey) {
		String strMacad = productKey.substring(0, 12);
		// Leading zeros are stripped before the host value is parsed as a decimal long and checked
		// by MacAddressHelper.
		while (strMacad.charAt(0) == '0' && strMacad.length() > 0) {
			strMacad = strMacad.substring(1);
		}
		if (!MacAddressHelper.isValidMac(Long.parseLong(strMacad)))
			throw new LicenseException(I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label7","无效的使用许可(Host)!"));
	}

	private static String loadLicenseFile() {
		String sRet = "";
		String strPath = SiteLicenseMgr.class.getClassLoader().getResource(
				LICENSE).getFile();
		try {
			// Error number 55 from CMyFile means the file was not found. Any other read error
			// gives a generic failure message.
			sRet = CMyFile.readFile(strPath).trim();
		} catch (CMyException ce) {
			// 55: 文件不存在
			if (55 == ce.getErrNo())
				throw new LicenseException(I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label8","非法使用!没有找到合法的License."));
			else
				throw new LicenseException(I18NMessage.get(SiteLicenseMgr.class, "SiteLicenseMgr.label9","系统启动异常!校验使用许可失败"));
		}
		return LicenseUtil.decodeRadix64(sRet);
	}
}
