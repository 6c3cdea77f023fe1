/*
 * Delete listener that, when a channel is removed, finds every distribution setting in which it is
 * the source or the target and deletes each one through AutoTransmitMgr; objects that are not
 * channels are logged and ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class ChannelLCListenerForChannelSyn implements IObjectLCListenerOnDel {
	
	private static Logger logger = Logger.getLogger(ChannelLCListenerForChannelSyn.class);
	/**
	 * The manager is created through DreamFactory on first use and then reused by this listener
	 * instance.
	 */
	private AutoTransmitMgr m_oMgr = null;
	
	private AutoTransmitMgr getAutoTransmitMgr(){
		if(m_oMgr != null)
			return m_oMgr;
		m_oMgr = (AutoTransmitMgr) DreamFactory.createObjectById("AutoTransmitMgr");
		return m_oMgr;
	}

	public void notifyOnDelObj(BaseObj oBaseObj, int nEventType)
			throws WCMException {
		if(!(oBaseObj instanceof Channel)){
			logger.error("Listener["+this.getClass()+I18NMessage.get(ChannelLCListenerForChannelSyn.class,
								             "ChannelLCListenerForChannelSyn.label1",
								             "]不能监听对象[")+oBaseObj.getClass()+
								   I18NMessage.get(ChannelLCListenerForChannelSyn.class,
				                   "ChannelLCListenerForChannelSyn.label2",
				                   "]的删除！"));
			return;
		}
		Channel oChannel = (Channel)oBaseObj;
		// Uses the query that matches either direction, so settings that send to or from the
		// channel are both removed.
		ChannelSyns oChannelSyns = getAutoTransmitMgr().getRelatedChannelSyns(oChannel, null);
		if(oChannelSyns == null || oChannelSyns.isEmpty())
			return;
		ChannelSyn oChannelSyn = null;
		for(int i=0;i< oChannelSyns.size();i++){
			oChannelSyn = (ChannelSyn)oChannelSyns.getAt(i);
			if(oChannelSyn == null)
				continue;
			// AutoTransmitMgr.delete needs a logged-in user and throws code 200006 when canEdit
			// fails; such an exception stops the loop and propagates out of the listener.
			getAutoTransmitMgr().delete(oChannelSyn);
		}
	}

}
