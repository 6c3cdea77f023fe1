/*
 * Flow action handler that runs a destroy-task's undo straight away instead of publishing it. Any
 * other content goes to the inherited publish logic.
 */
package com.calbedor.example.flow.destroytask;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.handlers.PublishContentActionHandler;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class PublishContentActionHandlerContainsDestory extends PublishContentActionHandler {
	private static Logger logger = Logger.getLogger(PublishContentActionHandlerContainsDestory.class);
	@Override
	public boolean execute(ExecuteContext _context, FlowAction _action) throws WCMException {
		IFlowContent content = _context.getFlowContent();
		// 撤销任务对象的内容类型
		if (content.getContentType() == 1911367336) {
			// The cast is made only after the content-type check, so the subinstance is expected
			// to be a DestroyTask.
			DestroyTask task = (DestroyTask) content.getSubinstance();
			try {
				//直接执行撤销任务
				DestroyTaskHelper.destoryDirect(task.getContentType(), task.getContentId());
				return true;
			} catch (Exception e) {
				// The failure is logged and reported as false rather than rethrown, so the flow
				// carries on.
				logger.error("撤销申请通过，但是执行撤销发布失败！",e);
				return false;
			}
		}

		return super.execute(_context, _action);
	}
}
