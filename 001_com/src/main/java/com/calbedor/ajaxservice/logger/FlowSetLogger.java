/*
 * Records assigning a workflow to channels. The entry attaches to the Flow from FlowId, and its
 * text names that flow. A missing flow returns 0; any exception is logged with the config name and
 * returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.process.definition.Flow;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 *工作流分配到栏目
 * 
 */
public class FlowSetLogger extends AbstractLogger {

	private static Logger logger = Logger.getLogger(FlowSetLogger.class);
	
	public int startLog(MethodConfig conf, MethodContext context) {
		
		try {
			// 获取FlowId
			int nFlowId = context.getValue("FlowId", 0);
			Flow flow = null;
			// FlowId defaults to 0 when absent, and the null check below covers a lookup that
			// finds nothing.
			flow = Flow.findById(nFlowId);
			if (flow == null) return 0;
			
			StringBuffer sbLogDesc = new StringBuffer();
			sbLogDesc.append("分配置工作流");
			sbLogDesc.append(flow);
			sbLogDesc.append("到栏目");
			
			return log(conf, sbLogDesc.toString(), flow);
			 
		} catch (Exception e) {
			logger.error("Failed to record log:" + conf.getName(), e);
		}
		
		return 0;
	}

	public String getClassDesc() {
		return "配置工作流";
	}

}
