/*
 * Removes every reply that belongs to a document when that document is deleted. The reply manager
 * is fetched once from the object factory under the id "DocReplyMgr" when the listener is built.
 * Each deletion event asks it for the document's reply collection and removes them all, while
 * objects that are not documents are only logged.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

/**
 * <p>Title: 文档的监听器类(删除评论)</p>
 * <p>Description: 文档的监听器类(删除评论)</p>
 * 
 */
public class DocumentLCListenerForDocReply 
	implements IObjectLCListenerOnDel {

    private static Logger logger = Logger.getLogger(DocumentLCListenerForDocReply.class);    
    
	//评论管理器
	private DocReplyMgr m_oReplyMgr = null;
    /**
     * 文档监听器(删除评论)
     */
    public DocumentLCListenerForDocReply() {    
    	m_oReplyMgr = (DocReplyMgr)DreamFactory.createObjectById("DocReplyMgr");
    }    
    /**
     * 当文档对象被删除时将被调用
     */    
    public void notifyOnDelObj(BaseObj oObj,int nEventType) throws WCMException
    {         	        	    	
        if ( !(oObj instanceof Document) ) {
        	logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForDocReply.class,"DocumentLCListenerForDocReply.label1","]不能监听对象[") + oObj.getClass() + I18NMessage.get(DocumentLCListenerForDocReply.class,"DocumentLCListenerForDocReply.label2","]的删除！"));
        	return;
        }             
        // All replies of the deleted document are removed through one call on the collection the
        // manager returns.
        m_oReplyMgr.getReplys((Document)oObj).removeAll();
    }

}
