/*
 * Scheduled job that applies runtime rules to pending flow documents. Each run selects documents
 * marked Worked=0 whose node has rules of the host type and rule type bound to the filter. Each
 * document is wrapped in an ExecuteContext and passed, together with its node's cached rules, to
 * RuleExecuteHelper. The rule cache server is created once in the constructor and shared by every
 * run.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.DreamFactory;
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

/**
 * 运行时规则处理器：对所在节点定义了运行时规则的流程文档执行这些规则。
 */
public class DoingRuleHandler extends BaseStatefulJob {
    private static Logger logger = Logger.getLogger(DoingRuleHandler.class);

    /**
     * Stays null if the factory call in the constructor throws; in that case the error is only
     * logged.
     */
    private IFlowRuleCacheServer m_oRuleCacheServer = null;

    public DoingRuleHandler() {
        super();
        try {
            m_oRuleCacheServer = (IFlowRuleCacheServer)DreamFactory.createObjectById("IFlowRuleCacheServer");
        } catch (Throwable e) {
            logger.error(I18NMessage.get(DoingRuleHandler.class,"DoingRuleHandler.label1","创建规则缓冲器失败！"), e);
        }		
    }

    /**
     * @功能：<f1>执行定时处理机制</f1>
     * @see BaseStatefulJob#execute()
     */
    @Override
    public void execute() throws WCMException {
        long lTimeBegin = 0L;
        long lTimeEnd = 0L;
        // Timing is measured only when debug logging is on, so the clock is not read otherwise.
        if(logger.isDebugEnabled()){
            lTimeBegin = System.currentTimeMillis();
            logger.debug(I18NMessage.get(DoingRuleHandler.class,"DoingRuleHandler.label2","运行时规则处理器运行..."));
        }//~

        // Begin 1.获取所有Worked=0且所在节点定义了运行时规则的流程文档
        WCMFilter filter = new WCMFilter("", "Worked=0 and exists( select XWCMFlowRule.HostId from XWCMFlowRule where XWCMFlowRule.HostType=? and XWCMFlowRule.RuleType=? and WCMFlowDoc.NodeId=XWCMFlowRule.HostId)", "");
        // The values bind to the two ? placeholders in order, HostType first and RuleType second.
        // They must match the host type and rule type passed to getRules below.
        filter.addSearchValues(403);
        filter.addSearchValues(2);

        FlowDocs oFlowDocs = FlowDocs.openWCMObjs(null, filter);
        int iDocCount = oFlowDocs.size();
        for (int i = 0; i < iDocCount; ++i) {
            FlowDoc oFlowDoc = (FlowDoc) oFlowDocs.getAt(i);
            if(oFlowDoc==null)
                continue;

            // Begin. 获取处理规则并执行
            ExecuteContext oExeCtx = new ExecuteContext(oFlowDoc);
            // Rules are fetched for each document by its node id, so documents on different nodes
            // get their own rule lists.
            RuleExecuteHelper.executeRules(oExeCtx,m_oRuleCacheServer.getRules(
				403,
				oFlowDoc.getNodeId(),
				2));
        }//~for(int i=0;i<iDocCount;++i)
        if(logger.isDebugEnabled()){
            lTimeEnd = System.currentTimeMillis();
            logger.debug(I18NMessage.get(DoingRuleHandler.class,"DoingRuleHandler.label3","运行时规则处理器运行结束！耗时[") + (lTimeEnd - lTimeBegin)+"]ms");
        }//~
    }
}
