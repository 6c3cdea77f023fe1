/*
 * Logs the saving of a workflow, as an edit when the request carries a positive object id and as a
 * creation otherwise. For a new workflow the name is cut out of the submitted FlowXML and set on
 * an unsaved Flow, so the entry can show it. Exceptions during this preparation return 0; the
 * final log call sits outside the try.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.process.definition.Flow;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 工作流保存（新建，编辑）时所需要执行的Logger
 */
public class FlowSaveLogger extends AbstractLogger {

    private static Logger logger = Logger.getLogger(FlowSaveLogger.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig,
     *      com.calbedor.webframework.context.MethodContext)
     */
    public int startLog(MethodConfig methodConfig, MethodContext methodContext) {
        int flowId = methodContext.getObjectId();
        String operatorname = null;
        Flow flow = null;
        try {
            if (flowId > 0) {
                flow = Flow.findById(flowId);
                operatorname = "修改" + flow;
            } else {
                flow = new Flow();
                String flowXML = methodContext.getValue("FlowXML");
                // The offset 19 is the length of "<FLOWNAME><![CDATA[", so the cut starts right
                // after that marker; e.g. "<FLOWNAME><![CDATA[Review]]>" yields "Review". A
                // missing "]]>" makes the second substring throw, which the catch turns into 0.
                String flowName = flowXML
                        .substring(flowXML.indexOf("<FLOWNAME><![CDATA[") + 19);
                flowName = flowName.substring(0, flowName.indexOf("]]>"));
                flow.setName(flowName);
                operatorname = "新建" + flow;
            }
        } catch (Exception e) {
            logger.error("Failed to recorde a flow save log.", e);
            return 0;
        }
        return log(methodConfig, operatorname, flow);
    }

    @Override
    public String getClassDesc() {
        return "工作流保存";
    }

}
