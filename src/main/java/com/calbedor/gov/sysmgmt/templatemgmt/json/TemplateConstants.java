/*
 * Holds the key names of the extra JSON fields added to template property maps.
 */
package com.calbedor.gov.sysmgmt.templatemgmt.json;

public class TemplateConstants {
	/**
	 * 扩展字段
	 */
	public static class FieldName {
		/**
		 * 所在目录
		 */
		public final static String FOLDERNAME = "FOLDERNAME".toUpperCase();
		/**
		 * 模板类型描述
		 */
		public final static String TEMPTYPEDESC= "TEMPTYPEDESC".toUpperCase();
	}

}
