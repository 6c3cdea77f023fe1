/*
 * Logs a document import into a channel or site.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class DocImportLogger extends AbstractLogger{

	/**
	 * The target is the channel for a positive ChannelId, otherwise the site for SiteId (default
	 * 0). It is placed between label1 and label2 in the text and is also the object passed to log.
	 * Any exception yields 0.
	 */
	public int startLog(MethodConfig mc, MethodContext ctx) {
		try {
			StringBuffer descBuff = new StringBuffer(128);
			descBuff.append(I18NMessage.get(DocImportLogger.class, "DocImportLogger.label1", "从"));
			int objId = ctx.getValue("ChannelId", 0);
			BaseChannel baseChanel = null;
			if(objId > 0){//如果指定了父栏目
				baseChanel = Channel.findById(objId);
			}else{
				baseChanel = WebSite.findById(ctx.getValue("SiteId", 0));
			}
			descBuff.append(baseChanel);
			descBuff.append(I18NMessage.get(DocImportLogger.class, "DocImportLogger.label2", "导入文档"));
			return log(mc, descBuff.toString(), baseChanel);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "文档导入";
	}

}
