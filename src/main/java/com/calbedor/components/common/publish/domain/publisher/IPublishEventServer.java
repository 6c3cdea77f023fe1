/*
 * Contract for a service that, after a content page has been generated, passes the success or
 * failure to each registered after-publish plugin, and that exposes the list of registered
 * plugins.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public interface IPublishEventServer {
	/**
	 * 内容页生成完毕后执行的成功事件
	 * @param currentPC
	 * @throws WCMException
	 */
	public void onSuccess(IPublishContent currentPC, String sFilePath, PublishPageContext context)
	throws WCMException;

	/**
	 * 内容页生成完毕后执行的失败事件
	 * @param currentPC
	 * @throws WCMException
	 */
	public void onFail(IPublishContent currentPC, String sFilePath, PublishPageContext context)
	throws WCMException;

	/**
	 * 获取所有的注入插件
	 * @return
	 */
	public List getEvents() throws WCMException;
}
