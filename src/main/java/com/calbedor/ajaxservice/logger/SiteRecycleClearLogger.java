/*
 * Logs emptying the site recycle bin with one localised message and a placeholder site as subject,
 * reading nothing from the method context.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 站点清空回收站的日志记录类.
 */
public class SiteRecycleClearLogger extends AbstractLogger {

   /* (non-Javadoc)
    * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig, com.calbedor.webframework.context.MethodContext)
    */
   public int startLog(MethodConfig methodconfig, MethodContext methodcontext) {
      // The message falls back to 清空站点回收站, the same text that getClassDesc returns.
      return log(methodconfig, I18NMessage.get(SiteRecycleClearLogger.class,"SiteRecycleClearLogger.label1","清空站点回收站"), Site.INSTANCE);
   }

   /* (non-Javadoc)
    * @see com.calbedor.webframework.AbstractLogger#getClassDesc()
    */
   public String getClassDesc() {
      return "清空站点回收站";
   }
   /**
    * 用作日志主体的虚拟站点. 
    */
   private static class Site extends WebSite {
      /**
       * One shared instance is the subject of every entry; its name comes from I18NMessage, with
       * 虚拟站点 as the fallback text.
       */
      final static Site INSTANCE = new Site();
      public String getName(){
         return I18NMessage.get(SiteRecycleClearLogger.class,"SiteRecycleClearLogger.label2","虚拟站点");
      }
   }
}
