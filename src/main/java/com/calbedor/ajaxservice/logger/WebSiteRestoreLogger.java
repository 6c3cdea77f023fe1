/*
 * Writes an operation-log entry for restoring web sites. The title starts with the method
 * description, followed either by a restore-all label or by the restored sites joined with commas.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 站点还原日志记录
 * 
 */
public class WebSiteRestoreLogger extends AbstractLogger {

	@Override
	@SuppressWarnings("unchecked")
	public int startLog(MethodConfig mc, MethodContext mctx) {
		try {
			StringBuffer strbufTitle = new StringBuffer(64);
			strbufTitle.append(mc.getDesc());
			
	        // 是否全部还原
			boolean bRestoreAll = mctx.getValue("RestoreAll", false);
			
			WebSite website = null;
			// Restore-all has no single site, so the shared placeholder stands in as the logged
			// object.
			if(bRestoreAll){
				//全部还原，没有单个对象
				website = Site.INSTANCE;
				strbufTitle.append(I18NMessage.get(WebSiteRestoreLogger.class, "WebSiteRestoreLogger.label1", ";全部恢复"));
			}
			else{
				// Sites are loaded from the ObjectIds request value, and null entries in the
				// result are skipped.
				WebSites webSites = WebSites.findByIds(null, mctx.getValue("ObjectIds"));
				// 批量还原
				int count = webSites.size();
				WebSite obj = null;
				for(int i=0; i<count; i++){
					obj = (WebSite) webSites.getAt(i);
					if (obj == null)
						continue;
					strbufTitle.append(obj).append(",");
					// Only the first non-null site becomes the logged object; if none is found it
					// stays null.
					if(website == null)
						website = obj;
				}
			}
			return this.log(mc, strbufTitle.toString(), website);
		} catch (Exception e) { // 不影响主线
			return 0;
		}
	}
	
	/**
	 * Placeholder site holding no stored data; only its name is overridden, returning a localized
	 * label.
	 */
	private static class Site extends WebSite{
 		static final Site INSTANCE = new Site();
 		public String getName(){
  			return I18NMessage.get(WebSiteRestoreLogger.class, "WebSiteRestoreLogger.label2", "虚拟站点");
  		}
  	}
}
