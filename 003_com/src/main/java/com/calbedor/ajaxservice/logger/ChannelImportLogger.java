/*
 * Logs a channel import into a target found by the same rule as the other loggers: the channel for
 * a positive DstChannelId, otherwise the site for DstSiteId (default 0).
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelImportLogger extends AbstractLogger{

	public int startLog(MethodConfig mc, MethodContext ctx) {
		try {
			int objId = ctx.getValue("DstChannelId", 0);
			BaseChannel baseChanel = null;
			if(objId > 0){//如果指定了父栏目
				baseChanel = Channel.findById(objId);
			}else{
				baseChanel = WebSite.findById(ctx.getValue("DstSiteId", 0));
			}
			
			// With no target found, or on any exception, nothing is logged and 0 is returned.
			if(baseChanel == null){
				return 0;
			}
			StringBuffer descBuff = new StringBuffer(128);
			descBuff.append(I18NMessage.get(ChannelImportLogger.class , "ChannelImportLogger.label1" , "往")).append(baseChanel);
			// The method's configured description follows the target. For example, label1 plus the
			// target plus the configured text forms the full entry.
			descBuff.append(mc.getDesc());
			return log(mc, descBuff.toString(), baseChanel);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "栏目导入";
	}

}
