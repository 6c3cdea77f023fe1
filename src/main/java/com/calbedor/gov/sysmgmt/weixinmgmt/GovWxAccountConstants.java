/*
 * Holds JSON field names used in WeChat account output.
 */
package com.calbedor.gov.sysmgmt.weixinmgmt;

public class GovWxAccountConstants {
	
	/**
	 * 微信相关的属性域名称
	 */
	public static class FieldName {
		
		public static final String SCALEDHEADIMGURL = "SCALEDHEADIMGURL".toUpperCase();
		
	}

	

}
