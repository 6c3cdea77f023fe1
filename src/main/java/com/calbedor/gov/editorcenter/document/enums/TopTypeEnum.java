/*
 * Enumerates document pinning modes (not pinned, permanent, time-limited), each with a display
 * label and numeric code.
 */
package com.calbedor.gov.editorcenter.document.enums;

/**
  * 置顶类型枚举
 */
public enum TopTypeEnum
{
	NONE("未置顶",0),
	ALWAYS("永久置顶",1),
	TIME_LIMITED("限时置顶",2);
	
	public final String desc;
	public final int value;

	private TopTypeEnum(String desc, int value)
	{
		this.desc = desc;
		this.value = value;
	}
}
