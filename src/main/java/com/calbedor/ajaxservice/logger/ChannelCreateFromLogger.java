/*
 * Logs a channel created in the likeness of an existing one. The message is a localized prefix,
 * the SrcChannelId channel, a localized separator and the parent target. The parent is the channel
 * DstChannelId when positive, otherwise the site DstSiteId. The entry is attached to the source
 * channel.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelCreateFromLogger extends AbstractLogger
{
	public int startLog(MethodConfig config, MethodContext pContext)
	{		
		StringBuffer buff = new StringBuffer(128);
		buff.append(I18NMessage.get(ChannelCreateFromLogger.class,"ChannelCreateFromLogger.label1","类似创建"));
		
		int nCurrId = pContext.getValue("SrcChannelId", 0);
		int nToId = pContext.getValue("DstChannelId", 0);
		try
		{
			Channel oCurrChnl = Channel.findById(nCurrId);
			buff.append(oCurrChnl);
			buff.append(I18NMessage.get(ChannelCreateFromLogger.class,"ChannelCreateFromLogger.label2",",父目标是"));
			// A non-positive DstChannelId means the new channel goes directly under a site.
			if(nToId>0){
				Channel oToHostChnl = Channel.findById(nToId);
				buff.append(oToHostChnl);
			}else
			{
				int nToSiteId = pContext.getValue("DstSiteId", 0);
				WebSite oToHostSite = WebSite.findById(nToSiteId);
				buff.append(oToHostSite);
			}
			return super.log(config,buff.toString(), oCurrChnl);
		}catch(Exception exp){
			return 0;
		}
	}
}
