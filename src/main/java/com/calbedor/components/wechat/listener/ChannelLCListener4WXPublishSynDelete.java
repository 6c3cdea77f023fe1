/*
 * Reacts to channel lifecycle callbacks by passing WeChat account channels to the manager's
 * unPublishWXAccount. The deletion and modification callbacks each filter on object type, an
 * event-type code and isWXAccountChannel before acting.
 */
package com.calbedor.components.wechat.listener;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 当微信同步栏目被删除、改名或状态变为负值时，取消该栏目的微信账号发布同步关系
 */
public class ChannelLCListener4WXPublishSynDelete implements IObjectLCListenerOnDel,IObjectLCListenerOnModify {
	private static Logger log=Logger.getLogger(ChannelLCListener4WXPublishSynDelete.class);
	
	/**
	 * Created per listener instance through the object factory; both the account check and the
	 * unpublishing go through it.
	 */
	private IWeChatMgr m_WeChatMgr=(IWeChatMgr)DreamFactory.createObjectById("IWeChatMgr");
	
	@Override
	public void notifyOnDelObj(BaseObj obj, int nEventType)
			throws WCMException {
		if(!(obj instanceof Channel)){ //不是栏目
			return;
		}
		// Only event type 4 gets past; every other deletion-callback event is ignored.
		if(nEventType!=4){ //不是删除操作
			return;
		}
		if(log.isDebugEnabled()){
			log.debug("is channel："+obj);
		}
		Channel channel=(Channel) obj;
		// Channels the manager does not report as account channels are left untouched.
		if(!m_WeChatMgr.isWXAccountChannel(channel) ) { //不是微信的同步栏目
			return;
		}
		if(log.isDebugEnabled()){
			log.debug("delete channel:"+channel);
			log.debug("who call me?",new RuntimeException("who call me?"));
		}
		m_WeChatMgr.unPublishWXAccount(channel);
	}


	@Override
	public void notifyOnModifyObj(BaseObj oObjAfter, int nEventType)
			throws WCMException {
		if(!(oObjAfter instanceof Channel)){ //不是栏目
			return;
		}
		// Only event type 2 is handled by this callback.
		if(nEventType!=2){ //不是修改
			return;
		}
		if(log.isDebugEnabled()){
			log.debug("is channel："+oObjAfter);
		}
		Channel channel=(Channel) oObjAfter;
		if(!m_WeChatMgr.isWXAccountChannel(channel)){
			return;
		}
		
		boolean isError=false;
		
		// A changed ChnlName, or a new STATUS below zero, triggers unpublishing; a missing new
		// STATUS reads as 0 and keeps the channel published. Example: STATUS going from 0 to -1
		// unpublishes, from 0 to 1 does not.
		if(channel.isChangeProperty("ChnlName")){ //修改了名字
			isError=true;
		}
		if(channel.isChangeProperty("STATUS")){
			if(channel.getNewPropertyAsInt("STATUS",0)<0){ //状态变为负值
				isError=true;
			}
		}
		if(isError){
			if(log.isDebugEnabled()){
				log.info("modify channel:"+channel);
				log.info("bofore modify:"+channel.getProperties());
				log.info("after modify:"+channel.getNewProperties());
				log.info("who call me?",new RuntimeException("who call me?"));
			}
			// Unpublishing runs once even when both conditions hold.
			m_WeChatMgr.unPublishWXAccount(channel);
		}
	}


}
