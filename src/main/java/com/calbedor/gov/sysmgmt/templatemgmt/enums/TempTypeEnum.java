/*
 * Names the four template types by their stored integer, each with a display description.
 */
package com.calbedor.gov.sysmgmt.templatemgmt.enums;

/**
 * 模板类型枚举类
 */
public enum TempTypeEnum {
	/**嵌套模板*/
	NESTEDTEMPLATE(0, "嵌套"),
	/**概览模板*/
	OUTLINETEMPLATE(1, "概览"),
	/**细览模板*/
	DETAILTEMPLATE(2,"细览"),
	/**其他模板*/
	OTHERTEMPLATE(3,"其他");

	public final int value;
	public final String desc;

	TempTypeEnum(int value, String desc) {
		this.value = value;
		this.desc = desc;
	}
	/**
	 * 根据类型获取描述内容
	 * @param tempTypeEnum
	 * @return
	 */
	public static String getTempTypeDesc(int tempTypeEnum) {
		// Linear scan over all constants. An unmatched value, such as 5, returns "未知".
		TempTypeEnum[] mediaTypeEnums = TempTypeEnum.values();
		for (TempTypeEnum t : mediaTypeEnums) {
			if (t.value == tempTypeEnum) {
				return t.desc;
			}
		}
		return "未知";
	}
	
	/**
	 * 判断参数与类型是否匹配
	 * 
	 * @param nStatus
	 * @return
	 */
	public boolean matches(int nStatus) {
		return (nStatus == this.value);
	}

}
