/*
 * Logs the emptying of the site recycle bin with a fixed localised description; nothing is read
 * from the method context, and every entry is attached to one shared placeholder site.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 站点回收站清空日志处理
 * 
 */
public class SiteRecycleClearLogger extends AbstractLogger {

	@Override
	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		return log(_methodConf, I18NMessage.get(
				SiteRecycleClearLogger.class,
				"SiteRecycleClearLogger.label1",
				"清空站点回收站"), Site.INSTANCE);
	}
	
	/**
	 * A WebSite subtype that overrides only getName with a localised label, which gives log
	 * entries a named target without loading a stored site; INSTANCE is created once when the
	 * class loads and is reused.
	 */
	private static class Site extends WebSite {
		static final Site INSTANCE = new Site();

		@Override
		public String getName() {
			return I18NMessage.get(SiteRecycleClearLogger.class,
					"SiteRecycleClearLogger.label2", "虚拟站点");
		}
	}
	
	@Override
	public String getClassDesc() {
		return "清空站点回收站";
	}

}
