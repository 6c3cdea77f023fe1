/*
 * Logs the creation of a site modelled on an existing one, using the method's configured
 * description followed by the source site from SrcSiteId. The source site is also the logged
 * object, and any exception is dropped and gives 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 类似创建站点
 * 
 * 
 */
public class SiteCreateFromLogger extends AbstractLogger {

	@Override
	public int startLog(MethodConfig _methodConf, MethodContext _methodContext) {
		try {
			StringBuffer buff = new StringBuffer(64);
			buff.append(_methodConf.getDesc());
			int nSrcId = _methodContext.getValue("SrcSiteId", 0);
			WebSite site = WebSite.findById(nSrcId);
			buff.append(site);
			return log(_methodConf, buff.toString(), site);
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getClassDesc() {
		return "类似创建站点";
	}

}
