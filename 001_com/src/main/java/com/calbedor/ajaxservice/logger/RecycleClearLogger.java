/*
 * Logs the emptying of a recycle bin for either the channel from ChannelId or, when that value is
 * absent or not positive, the site from SiteId. The description is the method's configured
 * description, a localised ",操作目标:" separator and the target's string form. The same target is the
 * logged object. Any exception is dropped silently and yields 0.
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
 * 清空回收站时的日志处理
 * 
 */
public class RecycleClearLogger extends AbstractLogger {

	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		try {
			StringBuffer buff = new StringBuffer(128);
			buff.append(_methodConf.getDesc());
			buff.append(I18NMessage.get(RecycleClearLogger.class,
					"RecycleClearLogger.label1", ",操作目标:"));
			int nId = _methodContext.getValue("ChannelId", 0);
			BaseChannel obj = null;
			// A positive ChannelId takes precedence, and SiteId is read only otherwise.
			if (nId > 0) {
				obj = Channel.findById(nId);
			} else {
				nId = _methodContext.getValue("SiteId", 0);
				obj = WebSite.findById(nId);
			}
			buff.append(obj);

			return log(_methodConf, buff.toString(), obj);
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getClassDesc() {
		return "清空回收站";
	}

}
