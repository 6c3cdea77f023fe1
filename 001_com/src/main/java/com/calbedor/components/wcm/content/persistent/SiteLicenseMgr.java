/*
 * Reads a license file from the classpath, decodes it into a key string, checks the host number
 * and the expiry date in it, and derives site and user limits from it. getInstance builds the
 * License once, with a double check on the shared manager object, and every failed check throws
 * LicenseException, so no instance is returned until validation passes. The key is read by
 * position: characters 0 to 11 hold the host number, 12 to 13 the site limit, 14 to 15 the user
 * limit, and 16 onward the date. validateSiteLicense then compares the WCMWEBSITE row count
 * against the site limit.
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

import java.net.URL;

public class SiteLicenseMgr {
    private static final String LICENSE = "license/LICENSE.trswcm";
    /**
     * Stays null until getInstance succeeds, so non-null means the key passed both checks.
     */
    private static License s_oLicense = null;
    private static SiteLicenseMgr s_oMgr = new SiteLicenseMgr();

    public static SiteLicenseMgr getInstance() {
        if (s_oLicense != null) {
            return s_oMgr;
        }
        // The second null check inside the lock stops a thread that waited from building the
        // license again.
        synchronized (s_oMgr) {
            if (s_oLicense != null) {
                return s_oMgr;
            }
            String sKeyInfo = getProductKey();
            validateHostMachine(sKeyInfo);
            validateExpiration(sKeyInfo);

            // Each two-character field is decoded by getKeyNum and the License returns it minus
            // one, so a decoded 6 gives a site limit of 5 and a decoded 0 gives -1.
            String temp = sKeyInfo.substring(12, 14);
            final int nMaxSiteNum = CKeyUtil.getKeyNum(temp);

            temp = sKeyInfo.substring(14, 16);
            final int nMaxUserNum = CKeyUtil.getKeyNum(temp);

            License license = new License() {
                public int getMaxSiteNum() {
                    return (nMaxSiteNum - 1);
                }

                public int getMaxUserNum() {
                    return (nMaxUserNum - 1);
                }

                public int getPluginCode() {
                    return 0;
                }

                public String validate() {
                    return null;
                }
            };
            s_oLicense = license;
        }
        return s_oMgr;
    }

    /**
     * Relies on s_oLicense having been set by getInstance. Any database error becomes a
     * LicenseException.
     */
    public void validateSiteLicense() {
        String sql = "SELECT COUNT(*) FROM WCMWEBSITE";
        int nSiteNum = 0;
        try {
            nSiteNum = DBManager.getDBManager().sqlExecuteIntQuery(sql);
        } catch (Exception e) {
            throw new LicenseException(I18NMessage.get(
                    SiteLicenseMgr.class,
                    "SiteLicenseMgr.label1",
                    "校验使用许可失败!"), e);
        }
        // A limit of -1 skips the check. With a limit of 5, five sites pass and six throw.
        if ((nSiteNum > s_oLicense.getMaxSiteNum()) && (s_oLicense.getMaxSiteNum() != -1))
            throw new LicenseException(I18NMessage.get(
                    SiteLicenseMgr.class,
                    "SiteLicenseMgr.label2",
                    "对不起,您的系统站点数已经达到允许的上限!您的最多站点数为[") + (s_oLicense.getMaxSiteNum() + 1) + "]");
    }

    /**
     * The file content is decoded from radix-64 in loadLicenseFile, decoded from radix-64 again
     * here, and then passed to DecodeKey.
     */
    private static String getProductKey() {
        String sKey = loadLicenseFile();
        sKey = LicenseUtil.decodeRadix64(sKey);
        return CKeyUtil.DecodeKey(sKey);
    }

    private static void validateExpiration(String _sKeyInfo) {
        String temp = _sKeyInfo.substring(16, _sKeyInfo.length());
        // Inserts dashes after the fourth and sixth characters, so "20301231" becomes "2030-12-31"
        // before it is parsed.
        temp = temp.substring(0, 4) + '-' + temp.substring(4, 6) + '-' + temp.substring(6, temp.length());

        CMyDateTime expiration = new CMyDateTime();
        try {
            expiration.setDateWithString(temp, 0);

            // A negative dateDiff against now counts as expired. A date that fails to parse
            // surfaces as the startup-failure LicenseException.
            if (expiration.dateDiff(3, CMyDateTime.now()) < 0L) {
                String tip = I18NMessage.get(
                        SiteLicenseMgr.class,
                        "SiteLicenseMgr.label3",
                        "产品已过期,您需要购买另一个使用许可才能继续使用!\n");
                tip = tip + I18NMessage.get(
                        SiteLicenseMgr.class,
                        "SiteLicenseMgr.label4",
                        "感谢您使用TRSWCM!\n");
                tip = tip + I18NMessage.get(
                        SiteLicenseMgr.class,
                        "SiteLicenseMgr.label5",
                        "TRS竭诚为您服务.");
                throw new LicenseException(tip);
            }
        } catch (CMyException e) {
            throw new LicenseException(I18NMessage.get(
                    SiteLicenseMgr.class,
                    "SiteLicenseMgr.label6",
                    "系统启动异常!"), e);
        }
    }

    private static void validateHostMachine(String sKeyInfo) {
        String temp = sKeyInfo.substring(0, 12);

        // Strips leading zeros before Long.parseLong; any character that is not a digit makes
        // parseLong throw NumberFormatException.
        while ((temp.charAt(0) == '0') && (temp.length() > 0)) {
            temp = temp.substring(1);
        }

        long lMacAddress = Long.parseLong(temp);

        if (!MacAddressHelper.isValidMac(lMacAddress))
            throw new LicenseException(I18NMessage.get(
                    SiteLicenseMgr.class,
                    "SiteLicenseMgr.label7",
                    "无效的使用许可(Host)!"));
    }

    private static String loadLicenseFile() {
        String sLicenseContent = "";
        Class clazz = SiteLicenseMgr.class;
        ClassLoader loader = clazz.getClassLoader();
        // The file is found through the class loader and then read by the path the URL gives.
        URL url = loader.getResource("license/LICENSE.trswcm");
        String filename = url.getFile();
        try {
            sLicenseContent = CMyFile.readFile(filename).trim();
        } catch (CMyException e) {
            int nErrNumber = e.getErrNo();

            // Error number 55 gets its own "no valid license" message; any other read error gets
            // the generic startup message.
            if (55 == nErrNumber)
                throw new LicenseException(I18NMessage.get(
                        SiteLicenseMgr.class,
                        "SiteLicenseMgr.label8",
                        "非法使用!没有找到合法的License."));
            throw new LicenseException(I18NMessage.get(
                    SiteLicenseMgr.class,
                    "SiteLicenseMgr.label9",
                    "系统启动异常!校验使用许可失败"));
        }

        String decodeContent = LicenseUtil.decodeRadix64(sLicenseContent);

        return decodeContent;
    }
}
