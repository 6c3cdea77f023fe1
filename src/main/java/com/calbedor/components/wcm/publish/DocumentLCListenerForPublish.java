/*
 * Reacts when a document at status 10 is modified. When properties other than its status and its
 * flow-operation fields change, the document and its channel rows still at 10 are set to 1027 with
 * no publish time. When the PageDestroyWhenModifyPublishStatusDoc setting is true or 1, it then
 * withdraws the detail page from the document's channel and from every quoting channel, and
 * republishes their outline pages.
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

public class DocumentLCListenerForPublish implements
	 IObjectLCListenerOnModify{
	private static Logger logger = Logger
    .getLogger(DocumentLCListenerForPublish.class);
	private DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory
	.createObjectById("DocumentMgr");

	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		if(obj == null || !(obj instanceof Document)){
			return;
		}
		Document oDoc = (Document) obj;
		this.changeStatusIfNesscerray(oDoc);
	}

	/**
	 * 已发布稿件被修改（非状态修改）后，修改其状态并按配置撤回发布页面
	 * @param oDoc
	 * @throws WCMException
	 */
	private void changeStatusIfNesscerray(Document oDoc)throws WCMException{
		// A change to any of the three flow-operation properties ends handling, even when other
		// properties changed in the same save.
		if(oDoc.isModified() && (oDoc.isChangeProperty("FLOWOPERATIONMARK")
				|| oDoc.isChangeProperty("FLOWOPERATIONMASK")
				|| oDoc.isChangeProperty("FLOWOPERATIONMASKENUM"))){
			return;
		}
		if(oDoc.isModified() && !oDoc.isChangeProperty("DocStatus")){
			int nChannelId = oDoc.getChannelId();
			// During a move the new channel is checked: a document moving from channel 5 to
			// channel 9 is judged by channel 9.
			if(oDoc.isChangeProperty("DocChannel")){
				nChannelId  = oDoc.getNewPropertyAsInt("DocChannel", 0);
			}
			if(nChannelId < 0){ //栏目无效时不处理
				return;
			}
			Channel oChannel = Channel.findById(nChannelId);
			if(oChannel == null){
				return;
			}
			if(10 != oDoc.getStatusId()){
				return;
			}
			//将已发布稿件的状态改为1027，并清除发布时间
			int nNewStatus = 1027;
			// Channel rows are limited to those still at 10 with ChnlId>0, while the document row
			// is rewritten unconditionally.
			String  oSql2ChnlDoc = "UPDATE WCMChnlDoc SET DocStatus=" + nNewStatus + ",DocPubTime=null WHERE DocId=" + oDoc.getDocId()+" AND DocStatus="+10+" AND ChnlId>0";
			String oSQL2Doc =  "UPDATE WCMDocument SET DocStatus=" + nNewStatus + ",DocPubTime=null WHERE DocId=" + oDoc.getDocId();
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{oSql2ChnlDoc,oSQL2Doc});

			String sPageDestroyWhenModifyPublishStatusDoc = ConfigServer.getServer().getSysConfigValue("PageDestroyWhenModifyPublishStatusDoc", "false");
			
			if(sPageDestroyWhenModifyPublishStatusDoc.equalsIgnoreCase("true") || sPageDestroyWhenModifyPublishStatusDoc.equalsIgnoreCase("1")){//把已发布稿件变成未发布稿件时，删除文档的发布页面并更新引用栏目的栏目发布页面
				onChangePublishedChnlDocStatus(oDoc);
			}
		}
	}

	private void onChangePublishedChnlDocStatus(Document oDoc) throws WCMException{
	
		final Channel oChannel = oDoc.getChannel();
		// This query depends on the update above having run first, because it finds the quoting
		// channels through rows now at 1027.
		Channels poQutotedChannels = this.m_oDocumentMgr.getQutoedChannels(oDoc,
			0,
			"DocStatus=1027");
		//需要处理原稿件所属栏目和其所有引用栏目
		if(poQutotedChannels == null){
			poQutotedChannels = new Channels(null, 1, 1);
		}
		poQutotedChannels.addElement(oChannel);

		IPublishContent cont=PublishElementFactory.makeContentFrom(oDoc, null);
		//publish outline page of refered channels
		for(int i = 0,size=poQutotedChannels.size(); i < size; i++){
			Channel oChnl = (Channel)poQutotedChannels.getAt(i);
			if(oChnl == null){
				continue;
			}

			IPublishFolder fimpl = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oChnl);
			// In each channel the detail page is withdrawn first, except for modal 2. A failed
			// withdrawal is only logged, so the outline page is still republished with option 12.
			cont.setFolder(fimpl);
			try {
				if(cont.getModal()!=2) PageDestroyer.withdraw(cont, null);
			} catch (Exception e) {
				logger.error("withdraw detail fail:"+cont.getInfo(),e);
			} //撤掉关联栏目上的详细页

			PublishServer.getInstance().publishFolder(fimpl,
					12);
		}
	}

}
