/*
 * Workflow action that moves a flow to the node named by the action's NextNode parameter. The
 * parameter is read through ActionParametersAnalyser, and the node is looked up by name within the
 * current node's flow. The flow server then ends the flow when the target is an end node, or
 * transfers the flow to that node otherwise. Every failure is logged and reported as false rather
 * than thrown.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.DreamFactory;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.infra.I18NMessage;

import org.apache.log4j.Logger;

/**
 * @功能：<f1>流转至下一个节点功能</f1>
 */
public class AutoToNextHandler implements IActionHandler {
	private static Logger logger = Logger.getLogger(AutoToNextHandler.class);

	private IFlowServer m_oFlowServer = null;

	public AutoToNextHandler(){
		// The flow server is obtained from the factory once per handler instance and is reused by
		// every execute call.
		m_oFlowServer = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
	}

	/**
	 * @功能：<f1>流转到下一个节点(强制执行)</f1>
	 * @参数：<ul>
	 *         <li>pm_oExecuteContext ExecuteContext pm_oExecuteContext</li>
	 *         <li>pm_oAction FlowAction pm_oAction</li>
	 *        </ul>
	 */
	public boolean execute(ExecuteContext pm_oExecuteContext,FlowAction pm_oAction){
		ActionParametersAnalyser oActionParams = new ActionParametersAnalyser(pm_oAction.getParams());
		String strNextNodeName = oActionParams.getParameterValue("NextNode");
		if (strNextNodeName == null || strNextNodeName.length() == 0) {
			logger.warn(I18NMessage.get(AutoToNextHandler.class,"AutoToNextHandler.label1","没有指定下一个节点的名称！"));
			return false;
		}
		// 获取下一节点
		FlowNode oNextNode = null;
		try {
			// The name is looked up only within the flow of the current node, so a node with the
			// same name in another flow is not matched.
			oNextNode = FlowNode.findByName(pm_oExecuteContext.getCurrNode().getFlowId(),strNextNodeName);
			if (oNextNode == null){
				logger.warn(I18NMessage.get(AutoToNextHandler.class,"AutoToNextHandler.label2","指定的下一个节点[Name=") + strNextNodeName + I18NMessage.get(AutoToNextHandler.class,"AutoToNextHandler.label3","]不存在！"));
				return false;
			}
		} catch (Exception eGetNextNode) {
			logger.error(I18NMessage.get(AutoToNextHandler.class,"AutoToNextHandler.label4","获取下一个节点发生错误！"), eGetNextNode);
			return false;
		}
		// 执行流转
		try {
			FlowContext oFlowContext = pm_oExecuteContext.getFlowContext();
			// Marks the transfer as rule-driven on the shared flow context before either server
			// call reads that context.
			oFlowContext.setFromRule(true);
			if(oNextNode.isEndNode()){
				m_oFlowServer.forceEnd(oFlowContext);
			}
			else{
				m_oFlowServer.autoToNextNode(oFlowContext,oNextNode);
			}//~if(oNextNode.isEndNode())
			return true;
		} catch (Exception eAutoToNode) {
			logger.error(I18NMessage.get(AutoToNextHandler.class,"AutoToNextHandler.label5","交给下一个节点失败！"), eAutoToNode);
			return false;
		}
	}
}
