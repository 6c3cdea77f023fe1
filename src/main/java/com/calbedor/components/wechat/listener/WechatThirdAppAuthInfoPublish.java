/*
 * After a document or metadata record is published, finds its channel and, when that channel's
 * description is exactly "我的微应用", passes the matching MetaViewData to
 * IWeChatMgr.publishThirdAppAuth. The channel lookup reloads the object by id whenever the loaded
 * object lacks its channel. Failed publishes do nothing.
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

public class WechatThirdAppAuthInfoPublish implements IEventAfterPublishContent {
	private static Logger log = Logger.getLogger(WechatThirdAppAuthInfoPublish.class);
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");
	
	public WechatThirdAppAuthInfoPublish() {
	}

	public void onFail(IPublishContent oPublishContent, String sFilePath, PublishPageContext context)
			throws WCMException {
	}

	public void onSuccess(IPublishContent oPublishContent, String sFilePath, PublishPageContext context)
			throws WCMException {
		if (log.isDebugEnabled()) {
			log.debug("发布监听器：" + oPublishContent);
		}
		CMSObj oBaseObj = oPublishContent.getSubstance();
		if (log.isDebugEnabled()) {
			log.debug("发布监听器oBaseObj：" + oBaseObj);
		}
		MetaViewData oMetaViewData = null;
		Document oDocument = null;
		Channel oChannel = null;
		// Only MetaViewData and Document substances are resolved to a channel here; both fall back
		// to a findById reload when getChannel returns null.
		if (oBaseObj instanceof MetaViewData) {
			oMetaViewData = (MetaViewData)oBaseObj;
			oChannel = oMetaViewData.getChannel();
			if (oChannel == null) {
				oMetaViewData = MetaViewData.findById(oMetaViewData.getId());
				oChannel = oMetaViewData.getChannel();
			}
		} else if (oBaseObj instanceof Document) {
			if (log.isDebugEnabled()) {
				log.debug("is Document：" + oBaseObj);
			}
			oDocument = (Document)oBaseObj;
			oChannel = oDocument.getChannel();
			if (oChannel == null) {
				oDocument = Document.findById(oDocument.getId());
				oChannel = oDocument.getChannel();
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("发布监听器oChannel：" + oChannel);
		}
		// Every channel with any other description ends the handler at this point.
		if (! "我的微应用".equals(oChannel.getDesc())) {
			return;
		}
		// A Document is mapped to its metadata record by DocId. For example, a Document with DocId
		// 42 looks up MetaViewData 42, and the handler returns without publishing when no record
		// is found.
		if (oMetaViewData == null && oDocument != null) {
			oMetaViewData = MetaViewData.findById(oDocument.getDocId());
		}
		if (oMetaViewData == null) {
			return;
		}
		m_WeChatMgr.publishThirdAppAuth(oMetaViewData);
	}

}
