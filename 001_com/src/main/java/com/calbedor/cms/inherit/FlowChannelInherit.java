/*
 * Copies the workflow assigned to the parent channel onto the child channel, as one of the
 * handlers the inherit factory can run.
 */
package com.calbedor.cms.inherit;

import com.calbedor.DreamFactory;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * <p>Title: FlowChannelInherit.java</p>
 *  
 * <p>Description: 栏目工作流继承接口-新建栏目时继承父栏目的工作流</p>
 * 
 */
public class FlowChannelInherit extends BaseChannelInherit {
    private static Logger logger = Logger.getLogger(FlowChannelInherit.class);
	@Override
	public void doInherit(BaseChannel parentChannel, BaseChannel childChannel) {
		try {
			FlowEmployMgr m_oFlowEmployMgr = (FlowEmployMgr) DreamFactory
					.createObjectById("FlowEmployMgr");
			// A parent without a workflow leaves the child unchanged. A WCMException from the
			// lookup or the assignment is logged, not thrown, so channel creation continues.
			Flow flow = m_oFlowEmployMgr.getFlow(parentChannel);
			if (flow != null)
				m_oFlowEmployMgr.setFlow(childChannel, flow.getId());
		} catch (WCMException e) {
            logger.error(I18NMessage.get(FlowChannelInherit.class,"FlowChannelInherit","获取设置栏目工作流异常"),e);
		}
	}
}
