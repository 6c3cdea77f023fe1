package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.element.IPublishElement;

/**
 * 页面发布任务：发布任务被分解成的一个个页面任务（细览页、概览页、撤销页面，或一批细览页）
 */
public interface IPageTask
{
	/**
	 * 页面任务要发布的对象（细览页为内容，概览页为目录）
	 */
	public IPublishElement getPublishElement();

	/**
	 * 任务的描述信息，用于日志
	 */
	public String getInfo();

	/**
	 * 是否是批量任务（BatchDetailPageTask），批量任务本身不执行，由它逐一产生页面任务
	 */
	public boolean isBatch();
}
