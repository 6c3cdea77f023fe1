/*
 * Records a channel move. The text lists every source channel from SrcChannelIds, each followed by
 * ";", then the destination, which is channel DstChannelId when positive, otherwise site
 * DstSiteId. The entry is attached to the first source channel found. No source channels, or any
 * exception, returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 栏目移动记录
 */

public class ChannelMoveLogger extends AbstractLogger
{

	public int startLog(MethodConfig _methodConf, MethodContext _methodContext)
	{
		StringBuffer buff = new StringBuffer(128);//记录信息
		buff.append(I18NMessage.get(ChannelMoveLogger.class, "ChannelMoveLogger.label1","移动"));
		String sSrcChnlId = _methodContext.getValue("SrcChannelIds");
		int nDstId = _methodContext.getValue("DstChannelId", 0);
		
		try
		{
			Channels channels = Channels.findByIds(null, sSrcChnlId);
			if (channels.isEmpty())
			{
				return 0;
			}
			
			Channel channel = null;
			Channel logobj = null;
			int size = channels.size();
			for (int i=0; i<size; i++)
			{
				channel = (Channel)channels.getAt(i);
				if (channel != null)
				{
					// Only the first non-null channel becomes the log object; later ones are only
					// listed in the text.
					if (logobj == null) {
						logobj = channel;
					}
					buff.append(channel);
					buff.append(";");
				}
			}
			
			// The default text starts with a newline, so the destination appears on its own line.
			buff.append(I18NMessage.get(ChannelMoveLogger.class, "ChannelMoveLogger.label2","\n父目标是"));
			if(nDstId>0)
			{
				//移到栏目逻辑
				buff.append(Channel.findById(nDstId));
			}
			else
			{
				//移到站点逻辑
				nDstId = _methodContext.getValue("DstSiteId", 0);
				buff.append(WebSite.findById(nDstId));
			}		
						
			return log(_methodConf, buff.toString(), logobj);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public String getClassDesc()
	{
		return "栏目移动";
	}
}
