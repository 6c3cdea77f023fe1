/*
 * Implements the License contract by reading a license resource from the classpath, decoding it,
 * and taking the maximum site count from it. getMaxSiteNum runs validate lazily. validate checks
 * the product key group and stores the site count, returning null on success or a message
 * otherwise.
 */
package com.calbedor.components.wcm;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.key.CKeyUtil;
import com.calbedor.license.License;
import com.calbedor.license.LicenseException;
import com.calbedor.license.LicenseUtil;

public class MyDB implements License {
    private static final String LICENSE = "license/LICENSE.trswcm";
    /**
     * Stays -1 until a validate call succeeds, so while validation keeps failing, each
     * getMaxSiteNum call validates again and returns -1.
     */
    private int m_nMaxSiteNum = -1;

    /* (non-Javadoc)
     * @see com.calbedor.license.License#getMaxSiteNum()
     */
    @Override
	public int getMaxSiteNum() {
        if (m_nMaxSiteNum < 0) {
            validate();
        }
        return m_nMaxSiteNum;
    }

    /* (non-Javadoc)
     * @see com.calbedor.license.License#getMaxUserNum()
     */
    @Override
	public int getMaxUserNum() {
        return 0; //目前没有对用户数做控制
    }

    @Override
	public int getPluginCode() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.calbedor.license.License#validate()
     */
    @Override
	public String validate() {
        // Every Throwable, including the Error from getProductKey and the LicenseException from
        // loadLicenseFile, ends up as the fixed message below.
        try {
            String sProductKey = getProductKey();

            if (sProductKey.toUpperCase().indexOf("TRSWCM6.0") != 0)
                return I18NMessage.get(MyDB.class, "MyDB.label1", "不是TRSWCM6.0注册码！");

            // Takes the two characters at positions 12 and 13 of the decoded key. A value of 99
            // returns a message and leaves the site count unset.
            int nMaxWeb = CKeyUtil.getKeyNum(CKeyUtil.DecodeKey(LicenseUtil.decodeRadix64(loadLicenseFile())).substring(12, 14));

            if (nMaxWeb == 99)
                return I18NMessage.get(MyDB.class, "MyDB.label2", "Platform的License"); //"Platform的License"
            else
                m_nMaxSiteNum = nMaxWeb;

            return null;
        } catch (Throwable th) {
            return "Validate Exception！DB"; //$NON-NLS-1$
        }
    }

    /**
     * 返回解码后注册码中以"-"分隔的第7段
     */
    private static String getProductKey() {

        String sDecodedLic =
            LicenseUtil.decodeRadix64(loadLicenseFile());

        // The key needs at least seven dash-separated groups; for a-b-c-d-e-f-g the result is g.
        String[] saKeyGroups = sDecodedLic.split("-");

        if (saKeyGroups.length <= 6)
            throw new Error(I18NMessage.get(MyDB.class, "MyDB.label3", "不是最新的注册码！")); //"不是最新的注册码！"

        return saKeyGroups[6];
    }

    private static String loadLicenseFile() {
        String sLicense = "";

        try {
            sLicense = CMyFile.readFile(MyDB.class.getClassLoader().
                                        getResource(LICENSE).
                                        getFile()).trim();
        } catch (CMyException th) {
            // Error number 55 gets one message and any other CMyException gets another; both leave
            // as an unchecked LicenseException.
            if (55 == th.getErrNo())
                throw new LicenseException(I18NMessage.get(MyDB.class, "MyDB.label4", "非法使用!没有找到合法的License.")); //"非法使用!没有找到合法的License."
            else
                throw new LicenseException(I18NMessage.get(MyDB.class, "MyDB.label5", "系统启动异常!校验使用许可失败")); //"系统启动异常!校验使用许可失败"
        }

        return LicenseUtil.decodeRadix64(sLicense);
    }
}
