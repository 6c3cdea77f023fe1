/*
 * Writes an operation-log entry when an e-paper channel is created, and attaches it to a parent
 * object rather than to the new channel. startLog runs only when the logger switch for this class
 * is on. It reads SiteId and ParentId from the method context and logs on the channel given by
 * ParentId when that is positive, otherwise on the site.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 创建电子报栏目时记录的日志，记在父栏目上
 */
public class EPressChannelCreateLogger extends AbstractLogger
{

	@Override
	public String getClassDesc()
	{
		return "创建电子报";
	}

	@Override
	public int startLog(MethodConfig methodConfig, MethodContext methodContext)
	{
		// 检测是否设置了该日志记录方法参数的记录需求
		if ( !LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName()) )
		{
			return 0;
		}

		int nSiteId = methodContext.getValue("SiteId", 0);
		int nParentId = methodContext.getValue("ParentId", 0);
		
		try
		{
			BaseChannel parent = null;
			// 判断创建的是否是站点下的或者选定栏目下的
			WebSite channel = WebSite.findById(nSiteId);
			// The site is checked first, so a missing or deleted site returns 0 even when a valid
			// ParentId is given.
			if(channel == null || channel.isDeleted())
				return 0;
			
			Channel channelParent = null;
			if (nParentId > 0)
			{
				channelParent = Channel.findById(nParentId);
				if(channelParent == null || channelParent.isDeleted())
					return 0;
				parent = channelParent;
			}

			// When ParentId is 0 or negative, parent is still null here and the entry is recorded
			// on the site.
			if(parent == null)
				parent = channel;
			
			return log(methodConfig, "创建电子报栏目", parent);
		}
		catch(Exception e)
		{			
		}

		// Any exception from the lookups or the log call is swallowed, so the caller gets 0, the
		// same as for the skipped cases.
		return 0;
	}
}
