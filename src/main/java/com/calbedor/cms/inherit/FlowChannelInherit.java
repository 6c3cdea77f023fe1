/*
 * Inheritance step that gives the destination channel the same workflow as the source channel,
 * through the FlowEmployMgr bean.
 */
package com.calbedor.cms.inherit;

import com.calbedor.DreamFactory;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class FlowChannelInherit extends BaseChannelInherit {
	
	

	private static Logger logger = Logger.getLogger(FlowChannelInherit.class);

	public void doInherit(BaseChannel sourceChan ,BaseChannel destChan) {
		
		FlowEmployMgr flowMgr;
		try {
			flowMgr = (FlowEmployMgr) DreamFactory
					.createObjectById("FlowEmployMgr");
			Flow flow = flowMgr.getFlow(sourceChan);
			// A source with no workflow leaves the destination unchanged; a WCMException from the
			// lookup or the assignment is logged, and the step ends without rethrowing.
			if (null != flow) {
				flowMgr.setFlow(destChan, flow.getId());
			}
		} catch (WCMException e) {
			logger.error(I18NMessage.get(FlowChannelInherit.class ,"FlowChannelInherit" ,"\u83b7\u53d6\u8bbe\u7f6e\u680f\u76ee\u5de5\u4f5c\u6d41\u5f02\u5e38"), e);
			return ;
		}
	}
}
