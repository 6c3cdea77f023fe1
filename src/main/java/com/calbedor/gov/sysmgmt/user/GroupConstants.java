/*
 * Holds the field-name keys used for group properties such as children and administrator.
 */
package com.calbedor.gov.sysmgmt.user;

/**
 * 用户组的字段名称
 */
public class GroupConstants {

	public static class FieldName {

		public final static String CHILDREN = "CHILDREN";

		public final static String HASCHILDREN = "HASCHILDREN";

		public static final String ADMINISTRATOR = "ADMINISTRATOR";
	}
}
