/*
 * Logs a copy of all documents from one channel. The message holds the login user's name, the
 * FromChannelId channel, and each target channel from ToChannelIds separated by spaces. The entry
 * is attached to the source channel.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 复制文档的日志记录器；
 * 格式：用户名从 [来源栏目] 复制所有文档到 [目标栏目1] [目标栏目2]...
 */
public class DocCopyLogger extends AbstractLogger
{
	public DocCopyLogger()
	{
	}


	public int startLog(MethodConfig config, MethodContext pContext)
	{
		try
		{
			// 来源Channel
			int nFromId = pContext.getValue("FromChannelId", 0);
			Channel oFrom = Channel.findById(nFromId);
			// An unknown source channel produces no entry.
			if (oFrom == null) {
				return 0;
			}
			
			Channel oCurrChnl = oFrom ;
			User oLoginUser = ContextHelper.getLoginUser();
			
			StringBuffer oLog = new StringBuffer() ;
			
			
			oLog.append(oLoginUser.getName() + "从 " + oFrom + " 复制所有文档到");
			
			// 目标Channel
			Channels oToRecords = Channels.findByIds(null, pContext
				.getValue("ToChannelIds"));
			// Null entries for target ids are skipped, so only channels that were found appear in
			// the message.
			for (int i = 0, size = oToRecords.size(); i < size; i++)
			{
				Channel oTo = (Channel) oToRecords.getAt(i);
				if (oTo == null)
				{
					continue;
				}
				oLog.append(" ").append(oTo);
			}
			return super.log(config,oLog.toString(), oCurrChnl);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return 0;
		}
	}
}
