/*
 * Records a workflow save. A positive object ID loads the existing Flow and labels the entry an
 * edit. Otherwise the name is cut from the submitted FlowXML and set on a new Flow to label a
 * creation. Failures while building return 0, and the log call itself runs outside the try.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.process.definition.Flow;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 工作流保存记录
 *
 */
public class FlowSaveLogger extends AbstractLogger {

	private static Logger logger = Logger.getLogger(FlowSaveLogger.class);	
	
	public int startLog(MethodConfig conf, MethodContext context) {
		
		int nFlowId = context.getObjectId();
		Flow flow = null;
		String logdesc = null;
		
		try {
		
			if (nFlowId > 0) // 修改一个Flow
			{
				flow = Flow.findById(nFlowId);
				logdesc = "修改" + flow;
			}else // 新建一个Flow
			{	
				flow = new Flow(); // 构建一个空Flow
				
				// 获取Flow的Name, context保存了客户端传来的FlowXML
				String sXml = context.getValue("FlowXML");
				int ix = sXml.indexOf("<FLOWNAME><![CDATA[");
				// 19 is the length of the "<FLOWNAME><![CDATA[" marker, so the remainder starts at
				// the flow name.
				sXml = sXml.substring(ix + 19);
				ix = sXml.indexOf("]]>");
				flow.setName(sXml.substring(0, ix));
				logdesc = "新建" + flow;
			}
			
		} catch (Exception ex) {
			logger.error("Failed to recorde a flow save log.", ex);
			return 0;
		}

		return log(conf, logdesc, flow);
	}
	
	public String getClassDesc() {
		return "工作流保存";
	}
	
}
