/*
 * Implements License by running the same checks as LicenseMgr: it reads the license file, decodes
 * the product key and tests host, expiry date and site count, but reports problems as a returned
 * message instead of throwing. validate returns null on success and records the site limit in a
 * static field, which getMaxSiteNum fills on demand by calling validate. The user limit and plugin
 * code are fixed at 0.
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
 * 类名：MyDate
 */
public class MyDate implements License
{
	private static final String LICENSE = "license/LICENSE.trswcm";

	private static int m_nMaxSiteNum = -1;

	public int getMaxSiteNum()
	{
		// While the static limit is still -1, as it is after any failed validation, each call
		// reruns validate; if that fails too, -1 is returned.
		if(m_nMaxSiteNum<0)
			this.validate();

		return m_nMaxSiteNum;
	}
	public int getMaxUserNum()
	{
		return 0;
	}
	public int getPluginCode()
	{
		return 0;
	}

	/**
	 * The checks stop at the first failure and return its message; any exception thrown
	 * underneath, including the LicenseException from a missing or unreadable file, is caught and
	 * replaced by one fixed message.
	 */
	public String validate()
	{
		try
		{
			String sProductKey = getProductKey();
			if(validateHostMachine(sProductKey) == false)
			{			
				return I18NMessage.get(MyDate.class,"MyDate.label1","机器码不一致！当前注册码只能在[")+sProductKey.substring(0, 12)+I18NMessage.get(MyDate.class,"MyDate.label2","]下使用，您的机器码是【")+
				MacAddressHelper.getMyMacAsLong() + "】";
			}

			String sErrorInfo = validateExpiration(sProductKey);
			if(sErrorInfo !=null )
			{
				return sErrorInfo;
			}

			//# 读取站点的最大数目
			final int nMaxSiteNum = CKeyUtil.getKeyNum(sProductKey.substring(12, 14));
	        if(nMaxSiteNum == 99 )
	        {
	        	return I18NMessage.get(MyDate.class,"MyDate.label3","Platform的License");
	        }	        
	        // Unlike LicenseMgr, the stored limit is the decoded value itself, not one less, and
	        // it is shared by all instances.
	        m_nMaxSiteNum = nMaxSiteNum;
	        
		}
		catch(Throwable ex)
		{
			return  "Validate Exception！Date";
		}
		
		return null;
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
	private static String validateExpiration(String sProductKey)
	{
		//如果有效期解析不出来,返回错误信息
		final String DATE = sProductKey.substring(16,sProductKey.length());

        //将过期时间转换为yyyy-MM-dd格式
		final String sDate = DATE.substring(0,4) + '-' +
                       DATE.substring(4,6) + '-' +
                       DATE.substring(6,DATE.length());

        final CMyDateTime endTime = new CMyDateTime();
        try {
			endTime.setDateWithString(sDate, 0);

	        //判断license过期，则返回错误信息
	        if (endTime.dateDiff(3, CMyDateTime.now()) < 0 )
	        {
				// Returned when the end date lies before now, as in LicenseMgr; a date that fails
				// to parse gives the other message below.
				return I18NMessage.get(MyDate.class,"MyDate.label5","系统启动错误，编号为21039，请将错误编号告诉TRS相关销售，他们将为您联系人员进行服务，感谢您使用TRSWCM!");
	        }
		} catch (CMyException e) {
			return I18NMessage.get(MyDate.class,"MyDate.label6","系统启动异常!");
		}
        
        return null;
	}

	/**
	 * 验证主机是否合法
	 * @param sProductKey
	 */
	private static boolean validateHostMachine(String sProductKey)
	{
		//验证Host
		// # 从产品注册码中截取主机MAC地址
		String sMachineCode = sProductKey.substring(0, 12);

		while((sMachineCode.charAt(0) == '0')&& (sMachineCode.length()>0))
			sMachineCode=sMachineCode.substring(1);

		//# 将主机地址串转换为long值
		long lMachineCode =  Long.parseLong(sMachineCode);

		// # 注册文件与当前机器不匹配则返回false.
		return MacAddressHelper.isValidMac(lMachineCode);
	}

	/**
	 * 从license文件中加载产品注册码信息
	 */
	private static String loadLicenseFile()
	{
		String sJCode = "";
		//加载license文件
        String path = MyDate.class.getClassLoader().getResource(LICENSE).getFile();

		try
		{
        	sJCode = CMyFile.readFile(path).trim();
		} catch (CMyException e)
		{        	
            if (55 == e.getErrNo())
            {
            	throw new LicenseException(I18NMessage.get(MyDate.class,"MyDate.label7","非法使用!没有找到合法的License."));
            }
            else
            {
            	throw new LicenseException(I18NMessage.get(MyDate.class,"MyDate.label8","系统启动异常!校验使用许可失败"));
            }
        }

		return LicenseUtil.decodeRadix64(sJCode);
	}

}
