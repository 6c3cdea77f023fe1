/*
 * Watches Document modifications. When a document at status 10 (published) is edited in anything
 * but its status or flow operation fields, its WCMDocument row and its WCMChnlDoc rows at 10 with
 * a positive channel move to status 1027, with DocPubTime cleared. If the system setting
 * PageDestroyWhenModifyPublishStatusDoc is true or 1, it then withdraws non-static detail pages in
 * each channel quoting the document at 1027 and in its own channel, and republishes their lists.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;

import org.apache.log4j.Logger;

public class DocumentLCListenerForPublish implements IObjectLCListenerOnModify {

	private static Logger logger = Logger.getLogger(DocumentLCListenerForPublish.class);
	/**
	 * Used only to find the channels that quote the document.
	 */
	private DocumentMgr m_oDocumentMgr;

	public DocumentLCListenerForPublish() {
		m_oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
	}

	@Override
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
			throws WCMException {
		// Null and non-Document objects are ignored.
		if(_oObjModified == null || !(_oObjModified instanceof Document)){
			return;
		}
		Document document = (Document)_oObjModified;
		changeStatusIfNesscerray(document);
	}

	/**
	 * 动态模板工作流也需要工作流处理，但是只能代表他发生了但他不代表是文档修改<br/>
	 * 所以如果有 flowoperationmask / flowoperationmaskenum 的属性变更的话我们不会去修改document的状态
	 * 
	 * @param document
	 * @throws WCMException
	 */
	private void changeStatusIfNesscerray(Document document)
			throws WCMException {

		// Changes to the flow operation mark or mask fields do not count as edits, so the status
		// stays as it is.
		if (document.isModified()
				&& (document.isChangeProperty("FLOWOPERATIONMARK")
						|| document.isChangeProperty("FLOWOPERATIONMASK") || document
						.isChangeProperty("FLOWOPERATIONMASKENUM"))) {
			return;
		}
		if (document.isModified()
				&& !document.isChangeProperty("DocStatus")) {
			// The channel is the new DocChannel when that is being changed; a negative id or an
			// unknown channel stops processing.
			int nChannelId = document.getChannelId();
			if (document.isChangeProperty("DocChannel")) {
				nChannelId = document.getNewPropertyAsInt(
						"DocChannel", 0);
			}
			if (nChannelId < 0) {
				return;
			}
			Channel channel = Channel.findById(nChannelId);
			if (channel == null) {
				return;
			}
			// Only a document at status 10 is demoted. The WCMDocument update has no status
			// condition, while WCMChnlDoc rows change only at status 10 with ChnlId above 0.
			if (10 == document.getStatusId()) {
				int nStatusId = 1027;
				String sUpdateChnlDocSql = "UPDATE WCMChnlDoc SET "
						+ "DocStatus" + "=" + nStatusId + ","
						+ "DocPubTime" + "=null WHERE "
						+ "DocId" + "=" + document.getDocId()
						+ " AND " + "DocStatus" + "="
						+ 10 + " AND "
						+ "ChnlId" + ">0";
				String sUpdateDocumentSql = "UPDATE WCMDocument SET "
						+ "DocStatus" + "=" + nStatusId + ","
						+ "DocPubTime" + "=null WHERE "
						+ "DocId" + "=" + document.getDocId();
				DBManager.getDBManager().sqlExecuteUpdate(
						new String[] { sUpdateChnlDocSql, sUpdateDocumentSql });
				// Defaults to "false"; only "true" or "1", in any case, triggers page withdrawal.
				String isPageDestroy = ConfigServer.getServer().getSysConfigValue("PageDestroyWhenModifyPublishStatusDoc", "false");
				if(isPageDestroy.equalsIgnoreCase("true")||isPageDestroy.equalsIgnoreCase("1")){
					onChangePublishedChnlDocStatus(document);
				}
				
			}
		}
	}
	
	 private void onChangePublishedChnlDocStatus(Document document) throws WCMException {
		 Channel currChannel = document.getChannel();
	        // Channels quoting the document at 1027, the status just written, with the document's
	        // own channel added after them.
	        Channels needRefreshPubChannels = m_oDocumentMgr.getQutoedChannels(document, 0,
	                  "DocStatus=1027");
	        if (needRefreshPubChannels == null) {
	            needRefreshPubChannels = new Channels(null, 1, 1);
	        }
	        needRefreshPubChannels.addElement(currChannel);

	        IPublishContent content = PublishElementFactory.makeContentFrom(document, null);
	        int nSize = needRefreshPubChannels.size();
	        for (int i = 0; i < nSize; i++) {
	            Channel channel = (Channel) needRefreshPubChannels.getAt(i);
	            if (channel != null) {
	                IPublishFolder quotedFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);

	                // One content object is pointed at each channel in turn. Modal 2 pages are
	                // skipped, withdrawal errors are logged, and the channel's lists are
	                // republished with 12 after the withdrawal.
	                content.setFolder(quotedFolder);
	                try {
	                    if (content.getModal() != 2) {
	                        PageDestroyer.withdraw(content, null);
	                    }
	                } catch (Exception ex) {
	                    logger.error("withdraw detail fail:" + content.getInfo(), ex);
	                }
	                PublishServer.getInstance().publishFolder(quotedFolder, 12);
	            }
	        }
	    }

}
