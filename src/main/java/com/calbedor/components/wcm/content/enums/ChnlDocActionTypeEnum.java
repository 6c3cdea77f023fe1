/*
 * Four action types for a document, each pairing a stored int code with a display label.
 */
package com.calbedor.components.wcm.content.enums;

public enum ChnlDocActionTypeEnum {
	NORMAL(0, "正常"),// 正常录入
	PUSH(1, "上报"),// 上报稿件到上级栏目
	DISTRIBUTE(2, "下达"), // 下达稿件到下级栏目
	COPY(3, "复制");// 从其他栏目 复制过来的稿件;
	
	public final int value;
	public final String desc;

	private ChnlDocActionTypeEnum(int value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	/**
	 * Only the int code is compared, so 3 matches COPY.
	 */
	public boolean matches(int nStatus) {
		return nStatus == value;
	}
}
