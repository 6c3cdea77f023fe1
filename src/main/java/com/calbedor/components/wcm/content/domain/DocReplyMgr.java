/*
 * Copies, saves and looks up replies that belong to a document. Lookups filter on ReDocId, and
 * optionally on ReplyType. A copy reads the replies of one document, clones each and saves the
 * clone under another. Saving inserts replies that are in add mode and updates the rest. Every
 * lookup and write runs as the current logged-in user.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.DocReply;
import com.calbedor.components.wcm.content.persistent.DocReplys;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 文档回复管理器
 */
public class DocReplyMgr {
	private static Logger m_oLogger 	=	Logger.getLogger(DocReplyMgr.class.getName());
	
	/**
	 * 复制文档回复
	 * @param newDoc		源文档
	 * @param docResource	目标文档
	 * @throws WCMException
	 */
	public void copyDocReplys(Document newDoc, Document docResource) throws WCMException{
		if (newDoc == null){
			throw new WCMException(20, I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label1", "文档为空，无法复制文档回复！"));
		}
		try {
			DocReply _newDocReply					=	null;
			DocReply _docReply						=	null;
			
			DocReplys _oldDocReplys 		=	null;
			//	获取源文档的回复
			_oldDocReplys		=	getReplys(newDoc);
			int nSize = _oldDocReplys.size();
			//	遍历源文档回复重复保存
			for (int i = 0; i < nSize; i++) {
				_docReply					=	(DocReply)_oldDocReplys.getAt(i);
				if (_docReply != null){
					_newDocReply			=	(DocReply)_docReply.cloneToNewObj();
					saveDocReply(docResource, _newDocReply);
				}
			}
		} catch (Exception e) {
			// On any failure the target document is deleted, and errors from that delete are
			// ignored. The caller then receives a WCMException with code 41 that wraps the
			// original cause.
			try {
				docResource.delete(ContextHelper.getLoginUser());
			} catch (Exception e2) {
			}
			throw new WCMException(41, I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label2", "复之文档回复失败！"),e);
		}
	}
	/**
	 * 保存回复
	 * @param docResource	文档
	 * @param docReply	回复信息
	 * @throws WCMException
	 */
	public void saveDocReply(Document docResource, DocReply docReply) throws WCMException{
		// A null reply is ignored without error, and a null document throws code 10. A reply in
		// add mode is linked to the document before it is inserted.
		if (docReply == null)return;
		if (docResource == null) throw new WCMException(10, I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label3", "无效的文档对象,无法保存其回复!"));
		
		if (docReply.isAddMode()){
			docReply.setDocId(docResource.getDocId());
			docReply.insert(ContextHelper.getLoginUser());
		}else{
			docReply.update(ContextHelper.getLoginUser());
		}
	}
	/**
	 * 取得当前文档的回复
	 * @param document	文档
	 * @return DocReplys	回复集合
	 * @throws WCMException
	 */
	public DocReplys getReplys(Document document) throws WCMException{
		// A type of -1 means all reply types.
		return getReplys(document, -1);
	}
	/**
	 * 按照类型取得文档的回复
	 * @param document	文档
	 * @param replyType 回复类型
	 * @return DocReplys	回复集合
	 * @throws WCMException
	 */
	public DocReplys getReplys(Document document, int replyType) throws WCMException{
		if (document == null) throw new WCMException(10, I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label4", "无效的文档对象,无法获取其回复!"));
		// For example, document id 5 and type 2 give "ReDocId=5 and ReplyType=2", while type -1
		// gives "ReDocId=5".
		String wcmFilterStr		=	"ReDocId=" + document.getId() + (replyType == -1 ? "" : " and ReplyType=" + replyType);
		WCMFilter wcmFilter	=	new WCMFilter("", wcmFilterStr, "");
		try {
			return DocReplys.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
		} catch (WCMException e) {
			m_oLogger.debug(e.getMessage());
			throw new WCMException(1100, I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label5", "获取当前文档的回复失败!"), e);
		}
	}
}
