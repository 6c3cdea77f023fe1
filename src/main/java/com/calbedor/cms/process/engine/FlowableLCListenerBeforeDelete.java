/*
 * Before a Flowable object is deleted, removes every FlowDoc the flow server returns for it. The
 * server is looked up once, in the constructor, through DreamFactory under the ID "IFlowServer".
 * Objects that cannot be turned into flow content are logged and left alone.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.Flowable;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class FlowableLCListenerBeforeDelete implements IObjectLCListenerOnDel
{
	private static Logger s_logger = Logger
			.getLogger(FlowableLCListenerBeforeDelete.class);
	private IFlowServer m_oFlowServer = null;

	public FlowableLCListenerBeforeDelete()
	{
		m_oFlowServer = (IFlowServer) DreamFactory
				.createObjectById("IFlowServer");
	}

	public void notifyOnDelObj(BaseObj pObject, int nEventType)
			throws WCMException {
		
		if (!(pObject instanceof Flowable))
		{
			return;
		}
		CMSObj oCMSObj = (CMSObj) pObject;
        IFlowContent oFlowContent = null;
        try{
        	oFlowContent = FlowContentHelper.createFlowContent(oCMSObj);
        }catch(Exception e){
        	s_logger.error("FlowableLCListenerBeforeDelete无法监听当前对象[" + pObject.getClass().getName() + "]的删除!");
			return;
		}
		if (oFlowContent == null) {
			s_logger.error("FlowableLCListenerBeforeDelete无法监听当前对象[" + pObject.getClass().getName() + "]的删除!");
			return;
		}
		FlowDocs oDocs = m_oFlowServer.getFlowDocs(oFlowContent, null);
		// Passes true to removeAll, so every FlowDoc the server returned for this content is
		// removed before the object itself is deleted.
		oDocs.removeAll(true);
	}

}
