package com.calbedor.components.common.conjection;

/**
 * 组件入口配置的类别常量
 */
public final class ComponentEntryConfigConstants {

	/**
	 * 类别：投票
	 */
	public static final int TYPE_POLL = 3;
	/**
	 * 类别：互动发言评论
	 */
	public static final int TYPE_COMMENT = 4;
	/**
	 * 类别：广告推荐
	 */
	public static final int TYPE_ADVERTISEMENT = 5;
	/**
	 * 类别：信息导读
	 */
	public static final int TYPE_INFOGATE = 6;
	/**
	 * 类别：信息订阅
	 */
	public static final int TYPE_SUBSCRIBE = 7;
	/**
	 * 类别：新闻访谈
	 */
	public static final int TYPE_INTERVIEW = 8;
}
