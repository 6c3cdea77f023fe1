/*
 * Workflow action that publishes the sub-instance of the flow's content. It turns the sub-instance
 * into a publish element through PublishElementFactory and passes that element to the
 * PublishServer singleton.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 功能:发布内容组件ActionHandler(用于发布文档等内容)
 */
public class PublishContentActionHandler implements IActionHandler {
	private static Logger logger = Logger.getLogger(PublishContentActionHandler.class);

	/**
	 * 执行规则动作
	 * 
	 * @param pm_oExecuteContext
	 *            执行上下文
	 * @param pm_oAction
	 *            动作参数配置
	 * @return 执行结果
	 * @throws WCMException
	 *             WCM异常
	 */
	public boolean execute(ExecuteContext pm_oExecuteContext, FlowAction pm_oAction) throws WCMException {
		// 取得子实例对象
		CMSObj oSubInstance = pm_oExecuteContext.getFlowContent().getSubinstance();
		// 2.执行发布操作
		IPublishContent contentElement;
		try {
			contentElement = PublishElementFactory.makeContentFrom(oSubInstance,null);
			// Returns true as soon as publishContent returns. Any exception from building the
			// element or from publishing is logged and reported as false instead of being thrown.
			PublishServer.getInstance().publishContent(contentElement,10);
			return true;
		} catch (Exception e) {
			logger.error(I18NMessage.get(PublishContentActionHandler.class,"PublishContentActionHandler.label1","执行工作流上定义的发布操作失败！"),e);
			return false;
		}
	}
}
