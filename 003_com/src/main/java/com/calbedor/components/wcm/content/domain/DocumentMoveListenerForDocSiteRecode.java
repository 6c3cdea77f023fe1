/*
 * Runs after a document move service and brings each moved document's SiteId in line with the site
 * of the target channel named by ToChannelId. The service's object ids are loaded as the login
 * user's channel-document links. A link is skipped when it is null, or when its channel or
 * document is null, or when the user lacks the move right. Published documents get a direct SQL
 * update when the KEEP_PUBLISH_STATUS_MOVE setting allows it; other documents are changed through
 * setProperty and save. Any WCMException is caught and printed, so it is not passed back to the
 * service.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

public class DocumentMoveListenerForDocSiteRecode implements IServiceListener{
	
	private DocumentMgr m_oDocumentMgr;
	@SuppressWarnings("deprecation")
	public void afterServiceExecuted(ServiceListenerConfig slc, MethodContext mc,
			Object result) {
		User loginUser = ContextHelper.getLoginUser();
		m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		
		try
		{
			// A missing ToChannelId defaults to 0; if no channel is found for the id, the listener
			// returns without changing anything.
			int channelId = mc.getValue("ToChannelId", 0);
			
			Channel targetChannel = Channel.findById(channelId);
			if (targetChannel == null)
			{
				return;
			}
			
			
			ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser , mc.getObjectIds());
			
			// The condition decrements before each pass, so i runs from size()-1 down to 0, and an
			// empty list runs no passes.
			for (int i = chnlDocs.size();i-- > 0;)
			{
				ChnlDoc chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
				if (chnlDoc == null)
				{
					continue;
				}
				
				Channel channel = chnlDoc.getChannel();
				if(channel == null)
				{
					
					continue;
				}
				
				
				Document doc = chnlDoc.getDocument();
				
				if(doc == null)
				{
					continue;
				}

				// 33：移动权限
				if(!DocumentAuthServer.hasRight(loginUser, channel, doc, 33))
		        {
		            continue;
		        }
//			 获取当前数据表的SITEID
				int currSiteId = doc.getPropertyAsInt("SiteId", 0);
				
			//需要修改的SITEID
				int targetSiteId = targetChannel.getSiteId();
				
				// For example, a document stored with SiteId 2 moved into a channel of site 7 is
				// updated, while one already at site 7 is left alone.
				if (currSiteId != targetSiteId)
				{
					boolean keepStatusOnChannelMoved = true;
					try
					{
						// The setting defaults to "true"; any value other than "true" (ignoring
						// case and surrounding spaces) turns the keep off, and a failed lookup
						// leaves it on.
						keepStatusOnChannelMoved = "true".equalsIgnoreCase((ConfigServer.getServer().getSysConfigValue("KEEP_PUBLISH_STATUS_MOVE", "true")).trim());
					}
					catch(Exception e)
					{
						
					}
					// 已发布(10)且需保持发布状态时，直接修改SITEID
					if(doc.getStatusId() == 10 && keepStatusOnChannelMoved)
					{
						// Writes the SITEID column by DocId with plain SQL rather than going
						// through doc.save().
						getDBManager().sqlExecuteUpdate("update WCMDocument set SITEID="
									+ targetSiteId+" where DocId=" +chnlDoc.getDocId());
					}
					else
					{
						//文章移动后，应用基类修改siteid
						doc.setProperty("SiteId", targetSiteId);
						doc.save();
					}
					continue;
				}
			}
		}
		catch (WCMException e)
		{
			e.printStackTrace();
		}
	
	}
	/**
	 * Returns the shared DBManager, or throws WCMException with code 10 when it is null or not
	 * started; the message texts come from DocumentMgr's I18N keys.
	 */
	private DBManager getDBManager() throws WCMException{
			DBManager sqlManger = DBManager.getDBManager();
			if(sqlManger == null || !sqlManger.isStarted()){
				throw new WCMException(10,I18NMessage.get(DocumentMgr.class,"DocumentMgr.label76", "DBManaer配置不正确！"));
			}
			if(!sqlManger.isStarted()){
				throw new WCMException(10,I18NMessage.get(DocumentMgr.class,"DocumentMgr.label77", "DBManaer没有启动！"));
			}
			return sqlManger;
		}
}
