/*
 * Logs a site import with a fixed, localised message and a placeholder site as subject, without
 * reading anything from the method context.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 站点导入的日志记录类.
 */
public class SiteImportLogger extends AbstractLogger{

   /* (non-Javadoc)
    * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig, com.calbedor.webframework.context.MethodContext)
    */
   public int startLog(MethodConfig methodconfig, MethodContext methodcontext) {
      // The context is ignored, so every entry gets the same text and the same shared subject
      // instance.
      return log(methodconfig, I18NMessage.get(SiteImportLogger.class,"SiteImportLogger.label1","导入站点"), Site.INSTANCE);
   }
   
   /* (non-Javadoc)
    * @see com.calbedor.webframework.AbstractLogger#getClassDesc()
    */
   public String getClassDesc() {
      return "站点导入";
   }

   /**
    * 用作日志主体的虚拟站点. 
    */
   private static class Site extends WebSite {
      /**
       * Created once when the nested class loads and reused for every log call; it overrides only
       * getName.
       */
      final static Site INSTANCE = new Site();
      public String getName(){
         return I18NMessage.get(SiteImportLogger.class,"SiteImportLogger.label2","虚拟站点");
      }
   }
}
