package com.calbedor.components.metadata.service;

/**
 * 元数据视图操作（查询、同步规则等）的作用范围
 */
public interface ViewRangeConstants
{
	/** 只作用于当前栏目 */
	public static final int ONLY_SELF = 0;

	/** 作用于当前栏目及使用相同视图的子栏目 */
	public static final int SAME_VIEW_CONTAIN_CHILDREN = 1;

	/** 作用于使用相同视图的所有栏目 */
	public static final int SAME_VIEW_CONTAIN_ALL = 2;
}
