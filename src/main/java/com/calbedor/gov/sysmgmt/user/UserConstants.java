/*
 * Defines upper-case field-name keys for user properties; GovUserMgr stores ISADMIN through
 * setExtProperty.
 */
package com.calbedor.gov.sysmgmt.user;

/**
 * 用户字段
 */
public class UserConstants {
	public static class FieldName {
		/**
		 * Each literal is already upper case, so toUpperCase returns the same text.
		 */
		public final static String IGONREPASSWORD = 	"IGONREPASSWORD".toUpperCase();
		public final static String ROLENAMES = 		"ROLENAMES".toUpperCase();
		public final static String ROLES=			"ROLES".toUpperCase();
		public final static String GROUPS=			"GROUPS".toUpperCase();
		public static final String ISADMIN = 		"ISADMIN".toUpperCase();
		public static final String SCALEDHEADIMGURL = "SCALEDHEADIMGURL".toUpperCase();

	}
}
