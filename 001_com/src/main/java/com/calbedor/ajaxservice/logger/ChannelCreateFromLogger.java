/*
 * Records a "create like" operation for a channel. The text names the source channel SrcChannelId
 * and then each destination found, and the entry is attached to the source channel. Destinations
 * are channels from DstChannelId when that value is non-empty, otherwise sites from DstSiteId.
 * Both lookups run under the login user. Any exception during lookup or logging returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelCreateFromLogger extends AbstractLogger
{
	public int startLog(MethodConfig _methodConf, MethodContext _methodContext)
	{
		StringBuffer buff = new StringBuffer(128);
		buff.append(I18NMessage.get(ChannelCreateFromLogger.class, "ChannelCreateFromLogger.label1","类似创建"));
		int nSrcChnlId = _methodContext.getValue("SrcChannelId", 0);
		// Kept as a string and passed whole to findByIds, which takes an ID string rather than a
		// single number.
		String nDstId = _methodContext.getValue("DstChannelId");
		try
		{
			Channel channel = Channel.findById(nSrcChnlId);
			buff.append(channel);
			buff.append(I18NMessage.get(ChannelCreateFromLogger.class, "ChannelCreateFromLogger.label2",",父目标是"));
			if(nDstId != null && nDstId.length() > 0)
			{				
				Channels _chs= Channels.findByIds(ContextHelper.getLoginUser(), nDstId);
				for(int i=0; i<_chs.size();i++)
				{
					// Null entries in the result are skipped, and each destination found is
					// appended in list order.
					if(_chs.getAt(i)!=null){
						buff.append((Channel)_chs.getAt(i));
					}
				}
			}else{
				nDstId = _methodContext.getValue("DstSiteId");
				// An empty or absent site ID becomes "0", so findByIds always receives a non-empty
				// string.
				if(nDstId==null||nDstId.length()==0)
				{
					nDstId="0";
				}
				WebSites _chs= WebSites.findByIds(ContextHelper.getLoginUser(), nDstId);
				for(int i=0; i<_chs.size();i++)
				{
					if(_chs.getAt(i)!=null){
						buff.append((WebSite)_chs.getAt(i));
					}
				}
			}			
			return log(_methodConf, buff.toString(), channel);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	@Override
	public String getClassDesc()
	{
		return "类似创建栏目";
	}
}
