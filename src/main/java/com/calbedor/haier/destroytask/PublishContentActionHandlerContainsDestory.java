/*
 * Workflow publish action that intercepts DestroyTask flow content. For such content it reads the
 * target content type and id from the task and withdraws that content through DestroyTaskHelper.
 * Every other content type goes to the standard publish handler unchanged.
 */
package com.calbedor.haier.destroytask;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.handlers.PublishContentActionHandler;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/** 
 * @Description:
 *                 包装execute函数，增加对发布类型为DestroyTask的扩展定制逻辑
 */
public class PublishContentActionHandlerContainsDestory extends PublishContentActionHandler {
	
    private static Logger logger = Logger.getLogger(PublishContentActionHandlerContainsDestory.class);
    
    @Override
    public boolean execute(ExecuteContext context, FlowAction action) throws WCMException{

        IFlowContent flowcontent = context.getFlowContent();
        int contentType = flowcontent.getContentType();
    	DestroyTask content;
		switch (contentType) {
		// DestroyTask 的内容类型
		case DestroyTask.OBJ_TYPE:
			content = (DestroyTask)flowcontent.getSubinstance();
			// A withdrawal failure is logged and reported as false instead of thrown, so the
			// workflow is not aborted by the exception.
			try {
				DestroyTaskHelper.destoryDirect(content.getContentType(), content.getContentId());
			} catch (Exception e) {
				logger.error("撤销申请通过，但是执行撤销发布失败！",e);
				return false;
			}
			break;
		default:{	
	    	return super.execute(context, action);
		}
		}
		// Also reached when the helper finds no document or channel, because it returns normally
		// in those cases.
		return true;
    }
}
