package com.calbedor.components.common.publish.domain.distribute;

/**
 * 文件分发对象Union关注的分发对象变化事件的监听器。一旦某个分发配置发生变化，
 * 关注其而创建了分发对象Union实例的监听器就被通知。
 */
public interface  DistributionChangeListener
{
	/**
	 * 当有指定的分发实体被删除。
	 * @param distId 被删除的分发实体ID。
	 */
	public void onDelete(int distId);

	/**
	 * 当有指定的分发实体被更改或添加。
	 * @param distId 被更改的分发实体的ID。
	 */
	public void onChange(int distId);
}
