package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.common.WCMException;

/**
 * 标识信息发布后做的事件实现类的接口
 */
public interface IEventAfterPublishContent {
	/**
	 * 对象成功发布后触发的事件
	 * @param currentPC 当前发布的内容对象
	 * @param sFilePath 文件绝对路径
	 * @param context 当前发布上下文对象
	 * @throws WCMException
	 */
	public void onSuccess(IPublishContent currentPC, String sFilePath, PublishPageContext context)throws WCMException;
	
	/**
	 * 对象发布失败后触发的事件
	 * @param currentPC 当前发布的内容对象
	 * @param sFilePath 文件绝对路径
	 * @param context 当前发布上下文对象
	 * @throws WCMException
	 */
	public void onFail(IPublishContent currentPC, String sFilePath, PublishPageContext context)throws WCMException;
}
