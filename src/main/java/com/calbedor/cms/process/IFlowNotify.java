package com.calbedor.cms.process;

/**
 * 流程消息：按流转内容生成发给处理人的消息标题与内容。
 */
public interface IFlowNotify
{
	/**
	 * @return 是否处理该流转内容
	 */
	public boolean accept();

	/**
	 * @return 消息标题
	 */
	public String getTitle();

	/**
	 * @return 消息内容
	 */
	public String getDesc();
}
