/*
 * Checks the product license the first time getInstance is called and keeps a License built from
 * it. loadLicenseFile reads a classpath resource, trims it and applies decodeRadix64.
 * getProductKey applies decodeRadix64 again and then CKeyUtil.DecodeKey. The decoded key is read
 * by position: characters 0 to 11 for the host check, 12 to 13 for the site count, 14 to 15 for
 * the user count, and 16 onward for the expiry date. Any failed check throws LicenseException, so
 * getInstance returns only when every check passes.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.key.CKeyUtil;
import com.calbedor.infra.util.key.MacAddressHelper;
import com.calbedor.license.License;
import com.calbedor.license.LicenseException;
import com.calbedor.license.LicenseUtil;

/**
 * 产品授权文件管理器
 * 负责管理产品授权
 */
public class LicenseMgr
{
    private static final String LICENSE = "license/LICENSE.trswcm";

    private static License s_oLicense = null;

    private static LicenseMgr s_oMgr = new LicenseMgr();

    public static LicenseMgr getInstance()
    {
        // s_oLicense is assigned only after all checks pass. A thrown LicenseException therefore
        // leaves it null, and the next call runs every check again.
        if (s_oLicense == null)
        {
            synchronized (s_oMgr)
            {
                if (s_oLicense == null)
                {
                    String sKeyInfo = getProductKey();
                    //验证机器是否合法
                    validateHostMachine(sKeyInfo);
                    //验证是否过期
                    validateExpiration(sKeyInfo);
                    
                    //计算最大应用数
                    String temp = sKeyInfo.substring(12, 14);
                    // A decoded value of 99 is rejected with the "Platform" license message, so no
                    // License is built for it.
                    final int nMaxSiteNum = CKeyUtil.getKeyNum(temp);
                    if(nMaxSiteNum==99)
                    {
                        throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label1","Platform的License"));
                    }

                    //计算最大用户数
                    temp = sKeyInfo.substring(14, 16);
                    final int nMaxUserNum = CKeyUtil.getKeyNum(temp);

                    s_oLicense = new License()
                    {
                        /**
                         * @see com.calbedor.license.License#getMaxUserNum()
                         */
                        public int getMaxUserNum()
                        {
                            // Both limits return the decoded value minus one; for example, a
                            // decoded user value of 10 gives getMaxUserNum 9.
                            return nMaxUserNum-1;
                        }

                        /**
                         * @see com.calbedor.license.License#getMaxSiteNum()
                         */
                        public int getMaxSiteNum()
                        {
                            return nMaxSiteNum-1;
                        }

                        /**
                         * @see com.calbedor.license.License#getPluginCode()
                         */
                        public int getPluginCode()
                        {
                            return 0;
                        }

                        /**
                         * @see com.calbedor.license.License#validate()
                         */
                        public String validate()
                        {
                            // Returns null, which is also what MyDate.validate returns when every
                            // check passes. The checks have already run in getInstance.
                            return null;
                        }
                    };
                }
            }
        }
        return s_oMgr;
    }

    private static String getProductKey()
    {
        String sKey = loadLicenseFile();
        // loadLicenseFile has already applied decodeRadix64 once, so the file content passes
        // through it twice before DecodeKey.
        sKey = LicenseUtil.decodeRadix64(sKey);
        sKey = CKeyUtil.DecodeKey(sKey);
        return sKey;
    }

    private static void validateExpiration(String _sKeyInfo)
    {
        String temp = _sKeyInfo.substring(16, _sKeyInfo.length());
        // Inserts dashes after the first four and six date characters, so abcdefgh becomes
        // abcd-ef-gh before setDateWithString parses it.
        temp = temp.substring(0, 4) + '-' + temp.substring(4, 6) + '-' + temp.substring(6, temp.length());
        CMyDateTime expiration = new CMyDateTime();
        try
        {
            expiration.setDateWithString(temp,0);
            // A negative dateDiff result against the current time throws a LicenseException whose
            // message shows the expiry date and asks for a new license.
            if (expiration.dateDiff(3, CMyDateTime.now()) < 0)
            {
                String tip = I18NMessage.get(LicenseMgr.class,"LicenseMgr.label2","产品已过期(有效期截止到[") + expiration.toString(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label3","yyyy年MM月dd日"))
                        + I18NMessage.get(LicenseMgr.class,"LicenseMgr.label4","]),您需要购买另一个使用许可才能继续使用!\n")
                        +I18NMessage.get(LicenseMgr.class,"LicenseMgr.label5","感谢您使用TRSWCM!\n")
                        + I18NMessage.get(LicenseMgr.class,"LicenseMgr.label6","TRS竭诚为您服务.");
                throw new LicenseException(tip);
            }
            return;
        }
        catch (CMyException e)
        {
            // A date that cannot be parsed is reported as a startup failure, with the CMyException
            // kept as the cause.
            throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label7","系统启动异常!"),e);
        }
    }

    private static void validateHostMachine(String sKeyInfo)
    {
        String temp = sKeyInfo.substring(0, 12);
        // Strips leading zeros before parsing; for example, 000012345678 becomes 12345678.
        while ('0' == temp.charAt(0)&&0<temp.length())
        {
            temp = temp.substring(1);
        }
        // A non-numeric value throws NumberFormatException here, not LicenseException.
        long lMacAddress = Long.parseLong(temp);

        if (!MacAddressHelper.isValidMac(lMacAddress))
        {
            throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label8","无效的使用许可(Host)!"));
        }
    }

    private static String loadLicenseFile()
    {
        String sLicenseContent = "";

        // getResource resolves the license path on the classpath, and its file path is then read
        // through CMyFile.
        String filename = LicenseMgr.class.getClassLoader().getResource(LICENSE).getFile();

        try
        {
            sLicenseContent = CMyFile.readFile(filename).trim();
        }
        catch (CMyException e)
        {
            int nErrNumber = e.getErrNo();
            // Error number 55 gets the message that no valid license was found; every other read
            // error gets the general startup-failure message.
            if (55 == nErrNumber)
            {
                throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label9","非法使用!没有找到合法的License."));
            }
            else
            {
                throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label10","系统启动异常!校验使用许可失败"));
            }
        }

        String decodeContent = LicenseUtil.decodeRadix64(sLicenseContent);
        return decodeContent;
    }
}
