/*
 * Reacts to successfully published content: it finds the channel of the published object, and when
 * that channel has one fixed description it passes the matching MetaViewData record to the WeChat
 * manager's publishThirdAppAuth. Only MetaViewData and Document substances are handled. Any other
 * substance type leaves the channel null and ends the call. Failed publishes are ignored.
 */
package com.calbedor.components.wechat.listener;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.IEventAfterPublishContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class WechatThirdAppAuthInfoPublish implements IEventAfterPublishContent{
	private static Logger log = Logger.getLogger(WechatThirdAppAuthInfoPublish.class); 

	private IWeChatMgr m_WeChatMgr;

	public WechatThirdAppAuthInfoPublish() {
		// The manager is looked up once per listener instance by its factory id and reused for
		// every publish event.
		m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");
	}
	
	@Override
	public void onFail(IPublishContent _content, String pageURL, PublishPageContext pageContext) throws WCMException {
	}

	@Override
	public void onSuccess(IPublishContent _content, String pageURL, PublishPageContext pageContext) throws WCMException {
		if (log.isDebugEnabled()) {
			log.debug("发布监听器：" + _content);
		}
		CMSObj oBaseObj = _content.getSubstance();
		if (log.isDebugEnabled()) {
			log.debug("发布监听器oBaseObj：" + oBaseObj);
		}
		MetaViewData oViewData = null;
		Document oDoc = null;
		Channel oChannel = null;
		if (oBaseObj instanceof MetaViewData) {
			oViewData = (MetaViewData) oBaseObj;
			oChannel = oViewData.getChannel();
			if (oChannel == null){
				// 取channel为null则重新从数据库取一次
				oViewData = MetaViewData.findById(oViewData.getId());
				oChannel = oViewData.getChannel();
			}
		} else if (oBaseObj instanceof Document) {
			if (log.isDebugEnabled()) {
				log.debug("is Document：" + oBaseObj);
			}
			oDoc = (Document) oBaseObj;
			oChannel = oDoc.getChannel();
			if (oChannel == null){
				// 取channel为null则重新从数据库取一次
				oDoc = Document.findById(oDoc.getId());
				oChannel = oDoc.getChannel();
			}
		} 
		if (log.isDebugEnabled()) {
			log.debug("发布监听器oChannel：" + oChannel);
		}
		// Only content in the channel whose description equals this exact string goes on; a
		// channel that is still missing after the reload also stops here.
		if (oChannel == null || !"我的微应用".equals(oChannel.getDesc())) {
			return;
		}

		// A Document is mapped to its metadata record through getDocId, so a Document with no such
		// record ends at the null check below.
		if (oViewData == null && oDoc != null) {
			oViewData = MetaViewData.findById(oDoc.getDocId());
		}
		if(oViewData == null) {
			return;
		}
		m_WeChatMgr.publishThirdAppAuth(oViewData);
	}
}
