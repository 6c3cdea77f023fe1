/*
 * Keeps the mapping between documents and keywords in step with document lifecycle events, through
 * a keyword manager fetched from the object factory under "IDocKeywordMgr". Adding a document
 * registers its keywords, and deleting it removes them. Modifying it either rewrites the mapping
 * from the old to the new DOCKEYWORDS value or, when the channel changed, moves its keyword rows
 * to the new channel's site. Objects that are not documents are logged and ignored in each
 * handler.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * <p>Title: 文档的监听器类(文档关键词)</p>
 * <p>Description: 文档的监听器类(文档关键词)</p>
 * 
 */
public class DocumentLCListenerForRelDocs 
	implements IObjectLCListenerOnAdd, IObjectLCListenerOnDel, 
				IObjectLCListenerOnModify 
{
    
    private static Logger logger = Logger.getLogger(DocumentLCListenerForRelDocs.class);    
    
	//文档与关键词映射管理器
	private IDocKeywordMgr m_oDocKeywordMgr = null;
    /**
     * Constructor
     * 
     */
    public DocumentLCListenerForRelDocs() {
    	// The manager is created once per listener instance and shared by all three handlers.
    	m_oDocKeywordMgr = (IDocKeywordMgr)DreamFactory.createObjectById("IDocKeywordMgr");
    }

    /**
     * 当文档对象被创建时将被调用
     * 
     * @param oObj
     *            BaseObj
     */
    public void notifyOnAddObj(BaseObj oObj)
        throws WCMException
    {
        // 当文档对象被创建的时候将被调用
        if (!(oObj instanceof Document))
        {
			logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,"DocumentLCListenerForRelDocs.label1","]不能监听对象[") + oObj.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,"DocumentLCListenerForRelDocs.label2","]的新增！"));
            return;
        }
        Document oDocument = (Document)oObj;
        m_oDocKeywordMgr.addNewDocKeywords(oDocument);
    }
    
    /**
     * 当文档对象被删除时将被调用
     * 
     * @param oObj
     *            BaseObj
     */
    public void notifyOnDelObj(BaseObj oObj,int nEventType)
        throws WCMException
    {
        // 当文档对象将被删除时，将被调用
        if (!(oObj instanceof Document))
        {
			logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,"DocumentLCListenerForRelDocs.label1","]不能监听对象[") + oObj.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,"DocumentLCListenerForRelDocs.label3","]的删除！"));
            return;
        }
        Document oDocument = (Document)oObj;
        m_oDocKeywordMgr.removeDocKeywords(oDocument);
    }

    public void notifyOnModifyObj(BaseObj oObj,int nEventType)
    	throws WCMException{
    	if (!(oObj instanceof Document))
    	{
    		logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,"DocumentLCListenerForRelDocs.label1","]不能监听对象[") + oObj.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,"DocumentLCListenerForRelDocs.label4","]的修改！"));
    		return;
    	}
    	if(oObj.isChangeProperty("DOCKEYWORDS"))  //关键词修改时更新文档与关键词的关联
    	{
    		Document doc=(Document)oObj;
    		// The old keywords come from the document's current state and the new ones from the
    		// pending DOCKEYWORDS value; returning here means a modification that also changes
    		// DocChannel never reaches the SiteId step below.
    		m_oDocKeywordMgr.updateDocKeywords(doc,doc.getKeywords(),doc.getNewPropertyAsString("DOCKEYWORDS"));
    		return;
    	}
    	
    	//修改时修改文档对应的关键字表的siteId
    	if(oObj.isChangeProperty("DocChannel")){
    		Channel oNewChannel = null;
    		Channel oOldChannel = null;
    			// The new channel id is the pending value and the old one the stored value; if
    			// either channel cannot be found, nothing is changed.
    			int iNewDoc = oObj.getNewPropertyAsInt("DocChannel",0);
    			oNewChannel = Channel.findById(iNewDoc);
    			if(oNewChannel == null)return;
    			int iOldDoc = oObj.getPropertyAsInt("DocChannel",0);
    			oOldChannel = Channel.findById(iOldDoc);
    			if(oOldChannel == null)return;
    		// Only a move across sites needs work: a document moved from a channel in site 3 to a
    		// channel in site 5 gets SiteId 5 on all its WCMDocKeyword rows, while a move within
    		// site 3 leaves them as they are.
    		if(oNewChannel.getSiteId() != oOldChannel.getSiteId()){
    			String sua_sqls[] = {"UPDATE WCMDocKeyword SET SiteId=? WHERE DocId=?"};
    			int oArgu_ary[] = {oNewChannel.getSiteId(),oObj.getId()};
    			// The values are bound as parameters in the order SiteId then DocId, matching the
    			// two placeholders.
    			DBManager.getDBManager().sqlExecuteUpdate(sua_sqls,oArgu_ary);
    		}
    	}
    }        
}
