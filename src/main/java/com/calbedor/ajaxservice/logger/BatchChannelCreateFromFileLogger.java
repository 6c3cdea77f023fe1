/*
 * Writes one log entry for a batch channel creation from file, naming where the channels are
 * created. The target is the channel DstChannelId when positive, otherwise the site DstSiteId when
 * positive. With neither id, the entry says sites are being created and is tied to a placeholder
 * site object.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 记录从文件批量创建栏目的日志
 */
public class BatchChannelCreateFromFileLogger extends AbstractLogger 
{
	public int startLog(MethodConfig config, MethodContext pContext) 
	{
		BaseChannel oToHostObj = null;
		int nDstId = pContext.getValue("DstChannelId", 0);
		StringBuffer sbLog = new StringBuffer(256);
		if (nDstId > 0)
		{
			try
			{
				oToHostObj = Channel.findById(nDstId);
			}
			catch (Exception e)
			{
				// A lookup exception skips the entry and returns 0.
				return 0;
			}
			sbLog.append("在").append(oToHostObj).append("上批量创建栏目");
		}
		else
		{
			nDstId = pContext.getValue("DstSiteId", 0);
			if (nDstId > 0)
			{
				try
				{
					oToHostObj = WebSite.findById(nDstId);
				}
				catch (Exception e)
				{
					return 0;
				}
				sbLog.append("在").append(oToHostObj).append("上批量创建栏目");
			}
			else
			{
				pContext.getValue("SiteType", 0);
				// Site.INSTANCE is a shared WebSite subclass whose getName returns a fixed label;
				// it becomes the log object when there is no host.
				oToHostObj = Site.INSTANCE;
				sbLog.append("批量创建站点");
			}
		}
		// A positive id that matches no row leaves the host null, so nothing is logged.
		if (oToHostObj == null)
		{
			return 0;
		}
		return super.log(config,sbLog.toString(), oToHostObj);
	}

	private static class Site extends WebSite
	{
		static final Site INSTANCE = new Site();
		public String getName()
		{
			return "虚拟站点";
		}
	}
}
