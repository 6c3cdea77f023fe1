/*
 * Two account states, each holding an int code: ENABLED is 1 and DISABLED is 0.
 */
package com.calbedor.gov.sysmgmt.weixinmgmt.enums;

public enum WXAccountTypeEnum {
	ENABLED(1),
	DISABLED(0),
	;
	public int value;

	private WXAccountTypeEnum(int _value) {
		value = _value;
	}
}
