/*
 * Deletes every relation of a document when the document is deleted, using a RelationMgr obtained
 * from DreamFactory when the listener is built. Any object that is not a Document is logged as an
 * error and skipped without throwing, so its delete is not stopped by this listener.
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
 * <p>Title: 文档的监听器类(删除文档的关系)</p>
 * <p>Description: 文档的监听器类(删除文档的关系)</p>
 * 
 */
public class DocumentLCListenerForRelation 
	implements IObjectLCListenerOnDel {
    
    private static Logger logger = Logger.getLogger(DocumentLCListenerForRelation.class);
    
	//关系管理器
	private RelationMgr	m_oRelationMgr = null;
    /**
     * Constructor
     * 
     */
    public DocumentLCListenerForRelation() {
    	// The manager is looked up once per listener instance by the id "RelationMgr", and every
    	// delete callback on that instance uses it.
    	m_oRelationMgr = (RelationMgr)DreamFactory.createObjectById("RelationMgr");
    }
    
   	public void notifyOnDelObj(BaseObj oObj,int nEventType)
   		throws WCMException{
   		if (!(oObj instanceof Document))
   		{
			logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelation.class,"DocumentLCListenerForRelation.label1","]不能监听对象[") + oObj.getClass() + I18NMessage.get(DocumentLCListenerForRelation.class,"DocumentLCListenerForRelation.label2","]的删除！"));
            return;
   		}
   		Document oDocument = (Document) oObj;
   		// Removes every relation attached to the deleted document before the delete completes.
   		m_oRelationMgr.deleteRelations(oDocument);
   	}    
}
