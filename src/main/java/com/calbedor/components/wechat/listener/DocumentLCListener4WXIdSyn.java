/*
 * Writes a channel's WeChat id into a document's editor property, both before the document is
 * first added and on modifications with event type 5. When the manager returns an empty id for the
 * channel, the document is left untouched.
 */
package com.calbedor.components.wechat.listener;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 同步微信id的监听
 *
 */
public class DocumentLCListener4WXIdSyn implements IObjectLCListenerOnBeforeAdd,IObjectLCListenerOnModify{
	private static Logger log=Logger.getLogger(DocumentLCListener4WXIdSyn.class);
	
	private IWeChatMgr m_WeChatMgr=(IWeChatMgr)DreamFactory.createObjectById("IWeChatMgr");
	@Override
	public void notifyOnBeforeAddObj(BaseObj obj) throws WCMException {
		if(!(obj instanceof Document)){
			return;
		}
		Document document=(Document)obj;
		Channel channel=document.getChannel();
		String wxid=m_WeChatMgr.getWXID(channel);
		if(CMyString.isEmpty(wxid)){
			return;
		}
		// A non-empty id overwrites whatever editor value the document already had.
		document.setPropertyWithString("editor", wxid);
	}


	@Override
	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		if(!(obj instanceof Document)){
			return;
		}
		// Every other modification event type is ignored.
		if(nEventType!= 5){
			return;
		}
		Document document=(Document)obj;
		Channel channel=document.getChannel();
		String wxid=m_WeChatMgr.getWXID(channel);
		if(CMyString.isEmpty(wxid)){
			return;
		}
		document.setPropertyWithString("editor", wxid);
	}

}
