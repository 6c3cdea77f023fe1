package com.calbedor.ajaxservice.enums;

/**
 * 发布类型（PublishType参数的取值，与PublishConstants中的发布方法常量一致）及其在操作日志中的描述
 */
public enum PulishTypeEnum {
	/**
	 * Values are not contiguous (4, 6 and 11 are unused), so look types up by value, never by
	 * ordinal.
	 */
	FOLDER_INCREASING(1, "增量发布"),
	FOLDER_FULLY(2, "完全发布"),
	CONTENT(3, "单篇发布"),
	FOLDER_REFRESH(5, "更新发布"),
	RECALL(7, "撤销发布"),
	MYSELF_ONLY(8, "仅发布首页"),
	FOLDER_SYNC(9, "同步目录"),
	CONTENT_DIRECT(10, "直接发布"),
	FOLDER_REFRESH_ON_DEL_CONTENT(12, "删除内容同步更新栏目"),
	PUBLISHED_CONTENTS(13, "发布已发文档"),
	SELECTIVE(14, "按文档状态发布");

	public final int value;
	public final String desc;

	private PulishTypeEnum(int value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	public boolean matches(int nType) {
		return nType == value;
	}

	/**
	 * 发布类型的描述，未知的类型为"发布"
	 */
	public static String getDesc(int _nPublishType) {
		// Linear scan; an unmatched type such as 4 falls back to the generic "发布".
		for (PulishTypeEnum type : values()) {
			if (type.value == _nPublishType) {
				return type.desc;
			}
		}
		return "发布";
	}
}
