/*
 * Keeps a document's keyword records in step with the document's lifecycle. On add and delete, the
 * document goes to a keyword manager that the constructor gets from DreamFactory. On modify,
 * changed keywords go to that manager with their old and new values. When keywords are unchanged,
 * the WCMDocKeyword rows are patched directly for a site change or a release-time change. Each
 * callback logs an error and returns when the object is not a Document.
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

public class DocumentLCListenerForRelDocs implements IObjectLCListenerOnAdd, IObjectLCListenerOnDel , IObjectLCListenerOnModify
{
	private static Logger logger = Logger.getLogger(DocumentLCListenerForRelDocs.class);
	
    
	/**
	 * Set once in the constructor and shared by all three callbacks; nothing checks it for null
	 * before use.
	 */
	private IDocKeywordMgr m_oDocKeywordMgr = null;
	
    public DocumentLCListenerForRelDocs()
    {
    	m_oDocKeywordMgr = (IDocKeywordMgr)(DreamFactory.createObjectById("IDocKeywordMgr"));
    }

	public void notifyOnAddObj(BaseObj obj) throws WCMException 
	{
		// A non-Document object is only logged and the method returns normally, so no WCMException
		// reaches the caller.
		if (!(obj instanceof Document)) {
			logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,
					"DocumentLCListenerForRelDocs.label1", "]\u6d93\u5d88\u5158\u9429\u621d\u60c9\u7035\u7845\u8584[")
					+ obj.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,
					"DocumentLCListenerForRelDocs.label2", "]\u9428\u52ec\u67ca\u6fa7\u70c7\u7d12"));
			return;
		}		
		Document documentModel = (Document)obj;
		
		m_oDocKeywordMgr.addNewDocKeywords(documentModel);		
	}

	public void notifyOnDelObj(BaseObj obj, int processScope) throws WCMException 
	{
		if (!(obj instanceof Document)) 
		{
			logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,
					"DocumentLCListenerForRelDocs.label1", "]\u6d93\u5d88\u5158\u9429\u621d\u60c9\u7035\u7845\u8584[")
					+ obj.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,
					"DocumentLCListenerForRelDocs.label3", "]\u9428\u52eb\u57b9\u95c4\u308f\u7d12"));
			return;
		}		
		
		Document documentModel = (Document)obj;
		
		m_oDocKeywordMgr.removeDocKeywords(documentModel);
	}

	public void notifyOnModifyObj(BaseObj obj, int processScope) throws WCMException 
	{
		if (!(obj instanceof Document)) 
		{
			logger.error("Listener[" + this.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,
					"DocumentLCListenerForRelDocs.label1", "]\u6d93\u5d88\u5158\u9429\u621d\u60c9\u7035\u7845\u8584[")
					+ obj.getClass() + I18NMessage.get(DocumentLCListenerForRelDocs.class,
					"DocumentLCListenerForRelDocs.label4", "]\u9428\u52ea\u6168\u93c0\u7678\u7d12"));
			return;
		}		
		
		Document documentModel = (Document)obj;
		
		// When DOCKEYWORDS is unchanged, the manager is not called; only the SiteId and DOCCRTIME
		// columns of existing rows are patched, and the method returns before updateDocKeywords.
		if(!obj.isChangeProperty("DOCKEYWORDS"))
		{
			// 站点ID变更时需要修改相关关键词
			if(obj.isChangeProperty("DocChannel"))
			{
				// The new channel id comes from the pending value and the old one from the stored
				// value, with 0 as the default; if either channel lookup gives null, the site
				// update is skipped.
				Channel newChannel = Channel.findById(obj.getNewPropertyAsInt("DocChannel", 0));
				if(newChannel != null)
				{
					Channel oldChannel = Channel.findById(obj.getPropertyAsInt("DocChannel", 0));
					if(oldChannel != null)
					{
						int newSiteId = newChannel.getSiteId();
						int oldSiteId = oldChannel.getSiteId();
						// Rows are rewritten only when the two channels belong to different sites.
						// For example, moving from a channel in site 3 to another channel in site
						// 3 changes nothing, while moving to a channel in site 5 sets SiteId=5 on
						// every row with this DocId.
						if(newSiteId != oldSiteId)
						{
							String sSql = "UPDATE WCMDocKeyword SET SiteId=? WHERE DocId=?";
					        int[] argsType = {newSiteId,  obj.getId()};
					        DBManager.getDBManager().sqlExecuteUpdate(new String[]{sSql}, argsType);
						}
					}
				}
			}
			
			//(2)修改时间
			if(obj.isChangeProperty("DocRelTime"))
			{
				String sSql = "UPDATE WCMDocKeyword SET DOCCRTIME=? WHERE DocId=?";
				// The pending DocRelTime value is written to DOCCRTIME, with rows matched on
				// obj.getKey() here rather than on getId() as in the site update.
				Object[] argsType = {documentModel.getNewProperty("DocRelTime"), obj.getKey()};
				DBManager.getDBManager().sqlExecuteUpdate(new String[]{sSql}, argsType);
			}
			return;
		}
		
		// getKeywords() supplies the stored value and getNewPropertyAsString the pending one, so
		// the manager receives both the before and after keyword strings.
		m_oDocKeywordMgr.updateDocKeywords(documentModel,
				documentModel.getKeywords(), documentModel.getNewPropertyAsString("DOCKEYWORDS"));		
	}
}
