/*
 * Logs a channel move. The message is a localized prefix, each moved channel from SrcChannelIds
 * followed by a semicolon, a localized parent label and the destination. The destination is the
 * channel DstChannelId when positive, otherwise the site DstSiteId. The entry is attached to the
 * first non-null moved channel.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelMoveLogger extends AbstractLogger 
{
	public int startLog(MethodConfig config, MethodContext pContext) 
	{
		StringBuffer buff = new StringBuffer(128);
		buff.append(I18NMessage.get(ChannelMoveLogger.class,"ChannelMoveLogger.label1","移动"));
		String szChnlIds = pContext.getValue("SrcChannelIds");
		int nToId = pContext.getValue("DstChannelId", 0);
		try
		{
			// Channels are looked up with a null user here; an empty result means no entry.
			Channels currChnls = Channels.findByIds(null, szChnlIds);
			if(currChnls.isEmpty()) return 0;
			BaseChannel oToHost = null;
			Channel oFirstChnl = null;
			int nChildChnl = currChnls.size();
			for(int i = 0; i < nChildChnl; i++)
			{
				Channel currChnl = (Channel)currChnls.getAt(i);
				if(currChnl == null) continue;
				// The first non-null channel becomes the log object. For example, ids "4,7" list
				// both channels, each followed by a semicolon, and attach the entry to channel 4.
				if(oFirstChnl == null) oFirstChnl = currChnl;
				buff.append(currChnl);
				buff.append(";");
			}
			buff.append(I18NMessage.get(ChannelMoveLogger.class,"ChannelMoveLogger.label2","\n父目标是"));
			if(nToId > 0)
			{
				oToHost = Channel.findById(nToId);
			}else
			{
				int nToSiteId = pContext.getValue("DstSiteId", 0);
				oToHost = WebSite.findById(nToSiteId);
			}
			// There is no null check on the destination, so a missing one is appended as the text
			// null instead of stopping the log.
			buff.append(oToHost);
			return super.log(config,buff.toString(), oFirstChnl);
		}catch(Exception exp){
			return 0;
		}
	}
}
