/*
 * Records a document import into a channel or site. The target is channel ChannelId when positive,
 * otherwise site SiteId. The text is a localized label, the target, then a second localized label,
 * and the target is also the log object. Any exception returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 文档导入记录
 */
public class DocImportLogger extends AbstractLogger
{
	public int startLog(MethodConfig _methodConf, MethodContext _methodContext)
	{
		try
		{
			StringBuffer buff = new StringBuffer(128);
			buff.append(I18NMessage.get(DocImportLogger.class, "DocImportLogger.label1","从"));
			int nDstId = _methodContext.getValue("ChannelId", 0);
			// Typed as BaseChannel so that either a Channel or a WebSite result fits.
			BaseChannel obj = null;
			if(nDstId > 0)
			{
				obj = Channel.findById(nDstId);
			}
			else{
				nDstId = _methodContext.getValue("SiteId", 0);
				obj = WebSite.findById(nDstId);
			}
			buff.append(obj);
			buff.append(I18NMessage.get(DocImportLogger.class, "DocImportLogger.label2","导入文档"));
			return log(_methodConf, buff.toString(), obj);
		}
		catch (Exception e)
		{
			return 0;	
		}
	}

	@Override
	public String getClassDesc()
	{
		return "文档导入";
	}

}
