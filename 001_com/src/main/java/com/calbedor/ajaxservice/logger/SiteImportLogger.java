/*
 * Logs a site import with a fixed localised description, without reading the method context, and
 * attaches it to a shared placeholder site object rather than to a stored site.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 导入站点时的日志处理
 * 
 * 
 */
public class SiteImportLogger extends AbstractLogger {

	@Override
	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		return log(_methodConf, I18NMessage.get(SiteImportLogger.class,
				"SiteImportLogger.label1", "导入站点"), Site.INSTANCE);
	}

	/**
	 * A placeholder site whose only change is a localised name, which gives the log entry a
	 * readable target without any database lookup; one static instance serves every call.
	 */
	private static class Site extends WebSite {
		static final Site INSTANCE = new Site();

		@Override
		public String getName() {
			return I18NMessage.get(SiteImportLogger.class,
					"SiteImportLogger.label2", "虚拟站点");
		}
	}

	@Override
	public String getClassDesc() {
		return "站点导入";
	}

}
