/*
 * Logs a document move: the method description, a localized label and the ToChannelId channel.
 * When no FromChannelId is given, every moved document from the context's object ids is listed
 * too. The entry is attached to the source channel; failing that, to the channel of the first
 * document found; failing that, to the destination.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class DocMoveLogger extends AbstractLogger 
{	
	/**
	 * A newline is added once the counter passes this value, so each line holds eleven documents:
	 * after the 11th, ++nLineCount is 11, which is greater than 10, and the count resets to 0.
	 */
	private static final int NEWLINE_COUNT = 10;
	public int startLog( MethodConfig pConfig, MethodContext pContext)
	{	
		try
		{
			StringBuffer sbLog = new StringBuffer();		
			sbLog.append(pConfig.getDesc());
			Channel oToChnl = Channel.findById(pContext.getValue("ToChannelId", 0));
			sbLog.append(I18NMessage.get(DocMoveLogger.class,"DocMoveLogger.label1",",移动目标:"));
			sbLog.append(oToChnl);
			Channel oCurrChnl = null;
			int nChannelId = pContext.getValue("FromChannelId", 0);
			// With a positive FromChannelId, only the channel is resolved; the documents are
			// listed only when it is absent.
			if(nChannelId > 0)
			{
				oCurrChnl = Channel.findById(nChannelId);
			}else
			{
				ChnlDocs oCurrDocs = ChnlDocs.findByIds(null, pContext.getObjectIds());
				oCurrChnl = null;
				int nLineCount = 0;
				for(int i=0, size = oCurrDocs.size(); i < size; i++)
				{
					ChnlDoc oCurrDoc = (ChnlDoc) oCurrDocs.getAt(i);
					if(oCurrDoc== null) 
					{
						continue;
					}
					sbLog.append(oCurrDoc);
					sbLog.append(';');
					if (++nLineCount > NEWLINE_COUNT) {
						sbLog.append("\n");
						nLineCount = 0;
					}
					if(oCurrChnl == null) 
					{
						oCurrChnl = oCurrDoc.getChannel();
					}
				}
				// If no document resolved, the destination channel becomes the log object.
				if (oCurrChnl == null) oCurrChnl = oToChnl;
			}
			return super.log(pConfig,sbLog.toString(),oCurrChnl);
		}catch(Exception exp){
			return 0;
		}
	}
}
