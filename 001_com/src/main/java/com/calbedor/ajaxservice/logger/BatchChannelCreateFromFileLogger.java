/*
 * Records a batch channel or site creation, picking the object the entry is attached to by
 * priority: channel DstChannelId, then site DstSiteId, then a shared site-level object. A failed
 * lookup or a null result returns 0 with no entry. Otherwise the text and the object go to the
 * inherited log call.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 批量创建/导入栏目
 */
public class BatchChannelCreateFromFileLogger extends AbstractLogger
{
	public int startLog(MethodConfig conf, MethodContext context)
	{
		BaseObj logobj = null;
		int nParentId = context.getValue("DstChannelId", 0);
		final StringBuffer buff = new StringBuffer(256);
		// DstChannelId wins whenever it is positive, even if DstSiteId is also set.
		if (nParentId > 0)
		{
			try
			{
				logobj = Channel.findById(nParentId);
			}
			catch (Exception ex)
			{
				return 0;
			}
			buff.append("在").append(logobj).append("上批量创建栏目");
		}
		else
		{
			nParentId = context.getValue("DstSiteId", 0);
			if (nParentId > 0)
			{
				try
				{
					logobj = WebSite.findById(nParentId);
				}
				catch (Exception ex)
				{
					return 0;
				}
				buff.append("在").append(logobj).append("上批量创建栏目");
			}
			else
			{
				nParentId = context.getValue("SiteType", 0);
				// This object is never null, so the site-level path always reaches the log call.
				logobj = Site.INSTANCE;
				buff.append("批量创建站点");
			}
		}
		if (logobj == null)
		{
			return 0;
		}
		return log(conf, buff.toString(), logobj);
	}
	
	@Override
	public String getClassDesc()
	{
		return "批量创建栏目/站点"; 
	}
		
	/**
	 * 仅用作日志记录
	 */
	private static class Site extends WebSite
	{
		static final Site INSTANCE = new Site();
		
		@Override
		public String getName()
		{
			return "虚拟站点";
		}		
	}
}
