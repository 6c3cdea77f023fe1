/*
 * Enumerates message kinds, each pairing a Chinese display label with a numeric code.
 */
package com.calbedor.gov.editorcenter.document.enums;

/**
 *  消息类型 枚举
 */
public enum MessageTypeEnum
{
	DOCUMENT("文档",1),
	SUCAI("微信素材",2);
	
	public final String desc;
	public final int value;

	private MessageTypeEnum(String desc, int value)
	{
		this.desc = desc;
		this.value = value;
	}
}
