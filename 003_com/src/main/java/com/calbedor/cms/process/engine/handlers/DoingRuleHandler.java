/*
 * Scheduled job that runs runtime rules against flow documents still being worked on. Each run
 * switches the context to the system user and selects flow docs whose Worked flag is 0 and whose
 * node hosts at least one rule of host type 403 (flow anchor) and rule type 2 (runtime rule). For
 * each doc it fetches that node's rules from the rule cache and executes them with an
 * ExecuteContext built from the doc. The login context is cleared in finally, even when a rule
 * throws.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.IFlowRuleCacheServer;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.cms.process.engine.RuleExecuteHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.job.BaseStatefulJob;

import org.apache.log4j.Logger;

public class DoingRuleHandler extends BaseStatefulJob {

	private static Logger logger = Logger.getLogger(DoingRuleHandler.class);

	/**
	 * Looked up once per instance; stays null if the lookup throws, because the constructor only
	 * logs the error.
	 */
	private IFlowRuleCacheServer m_oRuleCacheServer = null;

	public DoingRuleHandler() {
		try {
			m_oRuleCacheServer = (IFlowRuleCacheServer) DreamFactory.createObjectById("IFlowRuleCacheServer");
		} catch (Throwable e) {
			logger.error(I18NMessage.get(DoingRuleHandler.class,"DoingRuleHandler.label1","创建规则缓冲器失败！"), e);
		}
	}
	
	@Override
	public void execute() throws WCMException {
		try{
			//切换到系统账号
			ContextHelper.setLoginUser(User.getSystem());
			// Timing is taken only when debug logging is on; otherwise both stay 0 and the closing
			// log line is skipped.
			long startTime = 0, endTime = 0;
			if (logger.isDebugEnabled()) {
				startTime = System.currentTimeMillis();
				logger.debug(I18NMessage.get(DoingRuleHandler.class,"DoingRuleHandler.label2","运行时规则处理器运行..."));
			}
	
			// The exists subquery keeps only docs whose NodeId is the host of a matching rule; the
			// two placeholders are bound in order below, host type first, then rule type.
			WCMFilter filter = new WCMFilter(
					"",
					"Worked=0 and exists( select XWCMFlowRule.HostId from XWCMFlowRule where XWCMFlowRule.HostType=? and XWCMFlowRule.RuleType=? and WCMFlowDoc.NodeId=XWCMFlowRule.HostId)",
					"");
			filter.addSearchValues(403);
			filter.addSearchValues(2);
			FlowDocs docs = FlowDocs.openWCMObjs(null, filter);
			int size = docs.size();
			for (int i = 0; i < size; i++) {
				FlowDoc flowDoc = (FlowDoc) docs.getAt(i);
				if (flowDoc != null) {
					RuleExecuteHelper.executeRules(new ExecuteContext(flowDoc),
						m_oRuleCacheServer.getRules(
								403,					//流转锚点
								flowDoc.getNodeId(),	//流转锚点的ID
								2));					//规则类型 - 运行时规则
				}
			}
			if (logger.isDebugEnabled()) {
				endTime = System.currentTimeMillis();
				logger.debug(I18NMessage.get(DoingRuleHandler.class,"DoingRuleHandler.label3","运行时规则处理器运行结束！耗时[") + (endTime - startTime)
						+ "]ms");
			}
		}finally{
			//清理上下文
			ContextHelper.clear();
		}
	}
}
