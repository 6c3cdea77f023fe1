/*
 * Runs after a move service call and sets each moved document's SiteId to the site of the target
 * channel. The target comes from the ToChannelId value, and the documents from the call's object
 * ids, loaded as channel-document records for the login user. Records whose channel or document is
 * missing, or for which the user lacks right 33, are skipped. Only documents whose SiteId actually
 * changes are saved.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

/**
 * <p>Title: 监听移动操作，根据文档对象移动的实际情况，对文档的站点id进行重新设置</p>
 *
 */
public class DocumentMoveListenerForDocSiteRecode implements IServiceListener {

	public DocumentMoveListenerForDocSiteRecode() {
	}
	
	public void afterServiceExecuted(ServiceListenerConfig config,
			MethodContext context, Object result) {
		User oLoginUser = ContextHelper.getLoginUser();
		ChnlDoc oChnlDoc = null;
		try {
			Channel oToChnl = Channel.findById(context.getValue("ToChannelId", 0));
			// With no target channel, for example when ToChannelId is missing or 0, the listener
			// ends without changes.
			if(oToChnl == null) return;
			ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, context.getObjectIds());
			for (int i = oChnlDocs.size() - 1; i >= 0; i--) {
				oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
				if(oChnlDoc == null) continue;
				Channel oDirectChnl = oChnlDoc.getChannel();
				if(oDirectChnl ==null) continue;
				Document oDoc = oChnlDoc.getDocument();
				if(oDoc ==null) continue;
				if(!DocumentAuthServer.hasRight(oLoginUser, oDirectChnl, oDoc, 33)) continue;
				int iOldSiteId = oDoc.getPropertyAsInt("SiteId", 0);
				int iNewSiteId = oToChnl.getSiteId();
				if(iOldSiteId != iNewSiteId){
					oDoc.setProperty("SiteId", iNewSiteId);
					oDoc.save();
				}
			}
		} catch (WCMException e) {
			// Failures are printed rather than rethrown, so the move service's result is
			// unaffected, but records not yet reached in the loop are not processed.
			e.printStackTrace();
		}

	}
}
