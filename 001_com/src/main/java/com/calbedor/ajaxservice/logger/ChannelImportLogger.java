/*
 * Records a channel import. The target is channel DstChannelId when positive, otherwise site
 * DstSiteId. The text is a localized prefix, the target, then the method config's description. A
 * missing target or any exception returns 0 without an entry.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 栏目导入记录
 */
public class ChannelImportLogger extends AbstractLogger
{
	public int	startLog(MethodConfig _methodConf, MethodContext _methodContext)
	{
		try
		{
			int nDstId = _methodContext.getValue("DstChannelId", 0);//取得导入的目标栏目/站点
			BaseObj obj = null;
			if(nDstId > 0)
				obj = Channel.findById(nDstId);
			else{
				nDstId = _methodContext.getValue("DstSiteId", 0);
				// Reached when DstChannelId is 0 or less; a null site result stops at the next
				// check.
				obj = WebSite.findById(nDstId);
			}
			if(obj == null) return 0;
			
			StringBuffer buff = new StringBuffer(128);
			//log记录内容
			buff.append(I18NMessage.get(ChannelImportLogger.class, "ChannelImportLogger.label1","往"))
			.append(obj);
			buff.append(_methodConf.getDesc());
			return log(_methodConf, buff.toString(), obj);

		}
		catch(Exception e)
		{
			return 0;
		}
	}
	@Override
	public String	getClassDesc()
	{
		return "栏目导入";
	}
}
