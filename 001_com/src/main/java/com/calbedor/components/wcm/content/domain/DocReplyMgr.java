/*
 * Copies, saves and lists document replies, which are linked to their document by ReDocId.
 * copyDocReplys reads all replies of the source through getReplys, clones each one and passes the
 * clone to saveDocReply, which stamps the target's document id on new replies before inserting
 * them. Database calls here act as the login user from ContextHelper. If any copy step fails, the
 * method tries to delete the target document, ignores errors from that delete, and rethrows the
 * failure wrapped as code 41.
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

public class DocReplyMgr{
	private static Logger m_oLogger = Logger.getLogger(DocReplyMgr.class.getName());
	
	/**
	 * 复制文档回复 (从_fromDocument复制文档回复到_newDocument)
	 * @param _fromDocument 被复制文档回复的文档对象
	 * @param _newDocument 新复制到或回复到的文档对象
	 */
	public void copyDocReplys(Document _fromDocument,Document _newDocument)throws WCMException{
		// A null source throws code 20. A null target fails in saveDocReply with code 10, and that
		// error is caught below and rethrown as code 41.
		if(_fromDocument==null)throw new WCMException(20
				,I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label1","文档为空，无法复制文档回复！"));
		try{
			DocReplys docReplys = null;
			DocReply docReply = null;
			DocReply docReplyNew = null;
			docReplys = getReplys(_fromDocument);
			int nCount = docReplys.size();
			// Null entries in the collection are skipped.
			for(int i = 0 ; i < nCount ; i ++){
				docReply = (DocReply)docReplys.getAt(i);
				if(docReply!=null){
					docReplyNew = (DocReply)docReply.cloneToNewObj();
					saveDocReply(_newDocument, docReplyNew);
				}
			}
		}catch(Exception ex){
			//复制失败，删除复制实例
			try{
				// The delete runs as the login user, and any error from it is swallowed so that
				// the original failure is the one reported.
				_newDocument.delete(ContextHelper.getLoginUser());
			}catch(Exception e){}
			throw new WCMException(41
					,I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label2","复之文档回复失败！"),ex);
		}
	}
	
	
    /**
	  * 保存文档回复对象
	  * @param _docReply 文档回复对象
	  */
	public void saveDocReply(Document _currDocument,DocReply _docReply)throws WCMException{
		// A null reply is ignored silently, while a null document throws code 10.
		if(_docReply==null)return;
    	if(_currDocument==null){
    		throw new WCMException(10
    				,I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label3","无效的文档对象,无法保存其回复!"));
    	}
		// New replies take the target's document id and are inserted; existing replies are updated
		// as they are.
		if(_docReply.isAddMode()){
			_docReply.setDocId(_currDocument.getDocId());
			_docReply.insert(ContextHelper.getLoginUser());
		}else{
			_docReply.update(ContextHelper.getLoginUser());
		}							
	}

	/**
	  * 获取文档对象的所有回复
	  * @param _currDocument 当前文档对象
	  * @return DocReplys 文档评论集合
	  * @throws WCMException
	  */
	public DocReplys getReplys(Document _currDocument) throws WCMException {
		// -1 means every reply type.
		return getReplys(_currDocument,-1);
	}
	/**
	  * 获取文档对象指定类型的回复
	  * @param _currDocument 当前文档对象
	  * @param _nReplyType 评论类型(-1为所有)
	  * @return DocReplys 文档评论集合
	  * @throws WCMException
	  */
	public DocReplys getReplys(Document _currDocument,int _nReplyType) throws WCMException {
		if(_currDocument==null){
    		throw new WCMException(10
    				,I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label4","无效的文档对象,无法获取其回复!"));
    	}
		// For example, document 12 with type 3 gives "ReDocId=12 and ReplyType=3"; type -1 gives
		// "ReDocId=12".
		String sWhere = "ReDocId=" + _currDocument.getId() +
			(_nReplyType == -1 ? "" : " and ReplyType="+_nReplyType);
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		try{
			return DocReplys.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
		}catch (WCMException ex) {
			m_oLogger.debug(ex.getMessage());
			throw new WCMException(1100,
					I18NMessage.get(DocReplyMgr.class,"DocReplyMgr.label5","获取当前文档的回复失败!"),ex);
		}
	}

}
