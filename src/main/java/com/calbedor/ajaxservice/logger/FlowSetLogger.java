/*
 * Logs the assignment of a workflow to channels, looking the workflow up from the FlowId request
 * value and describing it with a fixed assignment sentence. A missing workflow or any exception
 * returns 0, the exception case after logging the method's name.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.process.definition.Flow;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 配置工作流
 */
public class FlowSetLogger extends AbstractLogger {

    private static Logger logger = Logger.getLogger(FlowSetLogger.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig,
     *      com.calbedor.webframework.context.MethodContext)
     */
    public int startLog(MethodConfig methodConfig, MethodContext methodContext) {
        Flow flow = null;
        StringBuffer logString = null;
        try {
            // The variable holds the flow id despite its name; FlowId defaults to 0 when absent,
            // and a null lookup ends the method before any text is built.
            int methodid = methodContext.getValue("FlowId", 0);
            flow = Flow.findById(methodid);
            if (flow == null) {
                return 0;
            }
            logString = new StringBuffer();
            logString.append("分配置工作流").append(flow).append("到栏目");
            return log(methodConfig, logString.toString(), flow);
        } catch (Exception e) {
            logger.error("Failed to record log:" + methodConfig.getName(), e);
            return 0;
        }
    }

    @Override
    public String getClassDesc() {
        return "配置工作流";
    }

}
