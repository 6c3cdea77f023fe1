/*
 * Maps the action codes 11 and 12 to constants with descriptions, and back again.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.enums;

public enum ActionTypeEnum {

	PUSHCHOOSE("上报选择", 11),DISTRIBUTECHOOSE("下达选择",12);
	public final String desc;
	public final int value;

	private ActionTypeEnum(String desc, int value) {
		this.desc = desc;
		this.value = value;
	}

	/**
	 * 根据指定的动作类型判断对应的枚举
	 */
	public static ActionTypeEnum getActionType(int val) {
		// Scans every constant in order; a code with no match, such as 13, yields null.
		ActionTypeEnum[] types =values();
		for (ActionTypeEnum type : types) {
			if (type.value == val) {
				return type;
			}
		}
		return null;
	}
	public boolean math(int val) {
		if (this.value==val) {
			return true;
		}else
			return false;
	} 
}
