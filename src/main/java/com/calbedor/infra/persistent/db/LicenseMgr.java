/*
 * Checks the installed license once, on the first getInstance call, and keeps the result as a
 * License object in a static field. The check reads the license file from the classpath, decodes
 * it into a product key, rejects it if its host part does not match this machine or its date has
 * passed, and reads site and user limits from fixed positions. Failures are thrown as
 * LicenseException, so getInstance either returns the shared manager with a license in place or
 * throws.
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
 * 类名：LicenseMgr
 * 功能描述：License管理器
 */
public class LicenseMgr
{
	private static final String LICENSE = "license/LICENSE.trswcm";

	private static License s_oLicense = null;

	private static LicenseMgr s_oMgr = new LicenseMgr();

	public static LicenseMgr getInstance()
	{
		if (s_oLicense == null)
		{
			synchronized (s_oMgr)
			{
				if (s_oLicense == null)
				{
					// The checks run in this order and each one throws on failure, so s_oLicense
					// stays null and a later call starts again from the file.
					String sProductKey = getProductKey();
					validateHostMachine(sProductKey);
					validateExpiration(sProductKey);
					//读取站点的最大数目
					final int nMaxSiteNum = CKeyUtil.getKeyNum(sProductKey.substring(12, 14));
			        if(nMaxSiteNum == 99 )
			        {
			        	throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label1","Platform的License"));
			        }
					//读取用户的最大数目
			        final int nMaxUserNum = CKeyUtil.getKeyNum(sProductKey.substring(14, 16));
					// The stored license reports limits one lower than the decoded values, so a
					// decoded site count of 6 gives getMaxSiteNum() of 5; its validate always
					// returns null and its plugin code is always 0.
					s_oLicense = new License() {
						public String validate()
						{
							return null;
						}

						public int getMaxSiteNum()
						{
							return nMaxSiteNum -1;
						}

						public int getMaxUserNum()
						{
							return nMaxUserNum -1;
						}

						public int getPluginCode()
						{
							return 0;
						}
					};
				}
			}
		}
		return s_oMgr;
	}

	/**
	 * 从license文件中获取组件注册码
	 */
	private static String getProductKey()
	{
		return CKeyUtil.DecodeKey(LicenseUtil.decodeRadix64(loadLicenseFile()));
	}

	/**
	 * 验证license是否超过有效期
	 */
	private static void validateExpiration(String sProductKey)
	{
		//如果有效期解析不出来,抛出异常
		String sDate =  sProductKey.substring(16,sProductKey.length());

        //将过期时间转换为yyyy-MM-dd格式
		sDate = sDate.substring(0,4) + '-' +
                       sDate.substring(4,6) + '-' +
                       sDate.substring(6,sDate.length());
        CMyDateTime endTime = new CMyDateTime();
        try {
			// The key's date part, from position 16 on, has been rearranged from yyyyMMdd into
			// yyyy-MM-dd, so 20301231 becomes 2030-12-31; a parse failure is rethrown as a
			// LicenseException.
			endTime.setDateWithString(sDate, 0);

	        //判断license过期，则抛出异常
	        if (endTime.dateDiff(3, CMyDateTime.now()) < 0 )
	        {
	        	String sEndTime = endTime.toString(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label3","yyyy年MM月dd日"));

				throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label2","产品已过期(有效期截止到[")
						+ sEndTime + I18NMessage.get(LicenseMgr.class,"LicenseMgr.label4","]),您需要购买另一个使用许可才能继续使用!\n")
						+ I18NMessage.get(LicenseMgr.class,"LicenseMgr.label5","感谢您使用TRSWCM!\n") + I18NMessage.get(LicenseMgr.class,"LicenseMgr.label6","TRS竭诚为您服务."));
	        }
		} catch (CMyException e) {
			throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label7","系统启动异常!"), e);
		}
	}

	/**
	 * 验证主机是否合法
	 * @param sProductKey
	 */
	private static void validateHostMachine(String sProductKey)
	{
		//验证Host
		// # 从产品注册码中截取主机MAC地址
		String sMachineCode = sProductKey.substring(0, 12);

		// Leading zeros of the 12-character host part are removed before it is parsed as a decimal
		// long.
		while((sMachineCode.charAt(0) == '0')&& (sMachineCode.length()>0))
			sMachineCode=sMachineCode.substring(1);

		//# 将主机地址串转换为long值
		long lMachineCode =  Long.parseLong(sMachineCode);

		// # 注册文件与当前机器不匹配,则抛出异常.
		if (!MacAddressHelper.isValidMac(lMachineCode))
			throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label8","无效的使用许可(Host)!"));

	}

	/**
	 * 从license文件中加载产品注册码信息
	 */
	private static String loadLicenseFile()
	{
		String sJCode = "";
		//加载license文件
        String path = LicenseMgr.class.getClassLoader().getResource(LICENSE).getFile();

		try
		{
        	sJCode = CMyFile.readFile(path).trim();
		} catch (CMyException e)
		{
            if (55 == e.getErrNo())
            {
            	throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label9","非法使用!没有找到合法的License."));
            }
            else
            {
            	throw new LicenseException(I18NMessage.get(LicenseMgr.class,"LicenseMgr.label10","系统启动异常!校验使用许可失败"));
            }
        }

		// The file text is radix-64 decoded here and decoded again in getProductKey before
		// CKeyUtil.DecodeKey, so two decoding passes are applied.
		return LicenseUtil.decodeRadix64(sJCode);
	}
}
