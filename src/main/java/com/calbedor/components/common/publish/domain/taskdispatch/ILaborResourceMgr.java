package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.config.persistent.LaborResourceConfig;

/**
 * 劳力（页面任务执行线程）资源的管理：发布任务按优先级申请、释放执行线程的名额。
 * 由DreamFactory以"ILaborResourceMgr.Publish"创建（实现类LaborResourceMgr）。
 * 调用者在名额不够时在本对象上wait，释放名额后notifyAll。
 */
public interface ILaborResourceMgr
{
	/**
	 * 按配置设置各优先级可用的名额
	 */
	public void configure(LaborResourceConfig _config);

	/**
	 * 申请名额
	 * 
	 * @param _nCount 申请的个数
	 * @param _nPriority 任务的优先级
	 * @return 实际得到的个数，没有空闲名额时为0
	 */
	public int applyForLabor(int _nCount, int _nPriority);

	/**
	 * 释放名额
	 */
	public void releaseLabor(int _nCount, int _nPriority);

	/**
	 * 计算一个发布任务最多需要的名额
	 * 
	 * @param _nPageTaskCount 发布任务中页面任务的个数
	 * @param _nPriority 任务的优先级
	 */
	public int calMaxLaborNeeded(int _nPageTaskCount, int _nPriority);

	/**
	 * 清除所有已分配的名额
	 */
	public void clear();
}
