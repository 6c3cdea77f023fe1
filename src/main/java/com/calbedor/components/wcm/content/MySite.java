/*
 * Supplies the site limit for License from a license resource on the class path. getMaxSiteNum
 * calls validate lazily while the cached static value is negative. validate loads and decodes the
 * file, then takes a two-character slice of the key as the limit, reporting failures as a returned
 * message instead of throwing.
 */
package com.calbedor.components.wcm.content;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.key.CKeyUtil;
import com.calbedor.license.License;
import com.calbedor.license.LicenseException;
import com.calbedor.license.LicenseUtil;

import java.net.URL;

public class MySite implements License {
	private final static String LICENSE = "license/LICENSE.trswcm";
	private static int m_nMaxSiteNum = -1;
	
	public int getMaxSiteNum() {
		// If validate returns a message, the value stays -1 and is returned as is, so the next
		// call tries again.
		if (m_nMaxSiteNum < 0) {
			validate();
		}
		return m_nMaxSiteNum;
	}

	public int getMaxUserNum() {
		return 0;
	}

	public int getPluginCode() {
		return 0;
	}

	 public String validate() {
		  try
		  {
		   String sKey = getProductKey();
		   // A decoded key shorter than 14 characters throws here and is turned into a message by
		   // the catch below.
		   String sClusterLimit = sKey.substring(12, 14);
		   int nKey = CKeyUtil.getKeyNum(sClusterLimit);
		   if (nKey==99)
		   {
			   return I18NMessage.get(MySite.class,"MySite.label1","Platform的License");
		   }
		   m_nMaxSiteNum=nKey;
		   return null;
		  }catch(Throwable e){
		   return "Validate Exception！Site"+e;
		  }
	 }
	  
	  private static String getProductKey()
	  {
	   String encode;
	   encode = loadLicenseFile();   
	   encode = LicenseUtil.decodeRadix64(encode);
	   return CKeyUtil.DecodeKey(encode);
	  }
	  private static String loadLicenseFile() 
	  {
	   String productKey = "";
	   URL licenseURL = com.calbedor.components.wcm.content.MySite.class.getClassLoader().getResource(LICENSE);
	   String file = licenseURL.getFile();
	   try
	   {
	    productKey = CMyFile.readFile(file).trim();
	   }  
	   catch (CMyException oEx)
	   {
	    // Error number 55 from readFile gets its own message; any other read error gets the
	    // generic one.
	    if (55 == oEx.getErrNo())
	    {
	     throw new LicenseException(I18NMessage.get(com.calbedor.components.wcm.content.MySite.class,"MySite.label2","非法使用!没有找到合法的License."));
	    }else{
	    
	     throw new LicenseException(I18NMessage.get(com.calbedor.components.wcm.content.MySite.class,"MySite.label3","系统启动异常!校验使用许可失败"));
	    }
	   }
	   return LicenseUtil.decodeRadix64(productKey);
	  }
}
