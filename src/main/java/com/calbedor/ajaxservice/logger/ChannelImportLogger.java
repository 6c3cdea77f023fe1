/*
 * Logs a channel import as a localized prefix, the destination and the method's configured
 * description, and attaches the entry to the destination. The destination is the channel
 * DstChannelId when positive, otherwise the site DstSiteId.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelImportLogger extends AbstractLogger
{
	public int startLog(MethodConfig config, MethodContext pContext)
	{
		try
		{
			int nDstId = pContext.getValue("DstChannelId", 0);
			BaseChannel oToObj = null;
			if(nDstId>0){
				oToObj = Channel.findById(nDstId);
			}else
			{
				nDstId = pContext.getValue("DstSiteId", 0);
				oToObj = WebSite.findById(nDstId);
			}
			// An id that matches nothing produces no entry.
			if(oToObj == null)
			{
				return 0;
			}
			StringBuffer sbLog = new StringBuffer(128);
			sbLog.append(I18NMessage.get(ChannelImportLogger.class,"ChannelImportLogger.label1","往")).append(oToObj);
			sbLog.append(config.getDesc());
			return super.log(config,sbLog.toString(), oToObj);
		}catch(Exception exp){
			return 0;
		}
	}
}
