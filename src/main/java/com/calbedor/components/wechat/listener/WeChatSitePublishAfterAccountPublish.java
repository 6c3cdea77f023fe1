/*
 * After any content is published successfully, checks the folder that holds it and, when
 * IWeChatMgr recognises that folder's channel as a WeChat account channel, asks the manager to
 * publish that account. Failed publishes do nothing.
 */
package com.calbedor.components.wechat.listener;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.IEventAfterPublishContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class WeChatSitePublishAfterAccountPublish implements IEventAfterPublishContent {
	private static Logger log = Logger.getLogger(WeChatSitePublishAfterAccountPublish.class);
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");
	
	public WeChatSitePublishAfterAccountPublish() {
	}

	public void onFail(IPublishContent oPublishContent, String sFilePath, PublishPageContext context)
			throws WCMException {
	}

	public void onSuccess(IPublishContent oPublishContent, String sFilePath, PublishPageContext context)
			throws WCMException {
		if (log.isDebugEnabled()) {
			log.debug("发布监听器：" + oPublishContent);
		}
		// The decision uses the folder's substance rather than the content's own substance, so it
		// depends on where the content lives. A folder that is not a Channel ends the handler.
		CMSObj oBaseObj = oPublishContent.getFolder().getSubstance();
		if (! (oBaseObj instanceof Channel)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("is channel：" + oBaseObj);
		}
		Channel oChannel = (Channel)oBaseObj;
		if (! m_WeChatMgr.isWXAccountChannel(oChannel)) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("is WX Account Channel" + oChannel);
		}
		// This runs once for each successful publish of content inside an account channel, so
		// publishing several documents triggers several account publishes.
		m_WeChatMgr.publishWXAccount(oChannel);
	}

}
