/*
 * Logs a document import. The message is a localized prefix, the target and a localized suffix,
 * and the entry is attached to the target. The target is the channel ChannelId when positive,
 * otherwise the site SiteId.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class DocImportLogger extends AbstractLogger 
{
	public int startLog(MethodConfig config, MethodContext pContext)
	{
		try
		{
			StringBuffer sbLog = new StringBuffer(128);
			sbLog.append(I18NMessage.get(DocImportLogger.class,"DocImportLogger.label1","从"));
			BaseChannel oToObj = null;
			int nDstId = pContext.getValue("ChannelId", 0);
			if(nDstId > 0)
			{
				oToObj = Channel.findById(nDstId);
			}else
			{
				nDstId = pContext.getValue("SiteId", 0);
				oToObj = WebSite.findById(nDstId);
			}
			// There is no null check: a missing target is appended as the text null and still
			// passed to log.
			sbLog.append(oToObj);
			sbLog.append(I18NMessage.get(DocImportLogger.class,"DocImportLogger.label2","导入文档"));
			return super.log(config,sbLog.toString(), oToObj);
		}catch(Exception exp){
			return 0;
		}
	}
}
