/*
 * Holds the three source-information status codes with a label lookup, a colon separator, and
 * string keys for site and channel fields.
 */
package com.calbedor.gov.editorcenter.site;

public class SiteConstants {

	// 源信息状态
	public static final int STATUS_NORM = 0;            	//正常
	public static final int STATUS_DEL = -1;            	//删除保护 
	public static final int STATUS_PARENT_DEL = -2;         //父被删除
	
	/**
	 * Returns the label for each of the three codes and null for any other value, e.g. -3 gives
	 * null.
	 */
	public static String getStatusDesc(int _nStaus) {
		switch (_nStaus) {
		case STATUS_NORM:
			return "正常";
		case STATUS_DEL:
			return "删除保护";
		case STATUS_PARENT_DEL:
			return "父被删除";
		}
		return null;
	}
	
	public static final String COLON = ":";
	public static class FieldName {
		// 站点类表
		public final static String SITEDESC = "SiteDesc";

		public final static String HASCHILDREN = "HasChildren";

		public final static String DATAPATH = "DataPath";
		
		public final static String  PUBLISHCONFIG = "PublishConfig";
		
		public final static String  VIEWCONFIG = "ViewConfig";

		/**
		 * Evaluated once at class load to the upper-case form SITEORCHANNELPUBURL.
		 */
		public final static String CHANNELORWEBSITEPUBURL = "SiteOrChannelPubUrl".toUpperCase();

		public static final String CHILDREN = "CHILDREN";
		
		public static final String VIEWINFOID = "VIEWINFOID";
		
		public static final String CHANNELSYNS = "CHANNELSYNS";

	}

	public SiteConstants() {
		super();
	}
}
