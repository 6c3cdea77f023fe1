/*
 * Logs a document save as either new or modified, attached to the document. An object id of 0
 * means a new document, so a Document that is not loaded from storage and carries the DOCTITLE
 * value is built for the message. Otherwise the stored document is loaded, and a missing one logs
 * an error and returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.DefaultSaveLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 *
 * 保存文档的日志记录器；
 * 格式：文档操作方式title
 */
public class DocSaveLogger extends DefaultSaveLogger 
{
	private static final Logger LOG = Logger.getLogger(DocSaveLogger.class);

	@Override
	public int startLog(MethodConfig pConfig, MethodContext pContext) 
	{
		try
		{
			Document oCurrDoc = null;
			String szModeInfo = null;
			int nDocId =pContext.getObjectId();
			if(nDocId == 0) 
			{ 
				szModeInfo=I18NMessage.get(DocSaveLogger.class,"DocSaveLogger.label1","新建");
				oCurrDoc = new Document();
				oCurrDoc.setTitle(CMyString.showEmpty(pContext.getValue("DOCTITLE")));
			} else 
			{ 
				szModeInfo=I18NMessage.get(DocSaveLogger.class,"DocSaveLogger.label2","修改");
				oCurrDoc = Document.findById(nDocId);
				if(oCurrDoc == null)
				{
					LOG.error("log fail,object not found[DocId="+nDocId+"]");
					return 0;
				}
			}
			// The message is the mode label followed directly by the document's string form, with
			// no separator.
			return log(pConfig,szModeInfo+oCurrDoc, oCurrDoc);
		}catch(Exception ep)
		{
			// Failures are logged, and 0 is returned without an entry.
			LOG.error("execute log fail",ep);
			return 0;
		}
	}	
}
