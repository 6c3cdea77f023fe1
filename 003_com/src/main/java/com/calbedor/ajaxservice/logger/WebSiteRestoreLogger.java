/*
 * Logs a site restore under the method's configured description, with either a shared placeholder
 * site or the first site found among the requested ids as subject.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 恢复站点的日志记录器。
 */
public class WebSiteRestoreLogger extends AbstractLogger {
   public WebSiteRestoreLogger() {
   }


   /**
    * 记录恢复站点的日志，全部恢复时以虚拟站点作为日志主体，否则以第一个被恢复的站点作为主体。
    *
    * @param methodconfig   MethodConfig 业务方法的配置信息
    * @param methodcontext  MethodContext
    * @return int log方法的返回值，出错时为0
    * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig, com.calbedor.webframework.context.MethodContext)
    */
   public int startLog(MethodConfig methodconfig, MethodContext methodcontext) {
      // Stays 0 unless log returns, so any exception caught below yields 0.
      int nLogType = 0;
      try {
         StringBuffer sb = new StringBuffer(64);
         sb.append(methodconfig.getDesc());
         WebSite obj = null;
         boolean bRestoreAll = methodcontext.getValue("RestoreAll", false);
         if(bRestoreAll){
            obj = Site.INSTANCE;
            sb.append(I18NMessage.get(WebSiteRestoreLogger.class,"WebSiteRestoreLogger.label1",";全部恢复"));
         }
         else {
            // ObjectIds is passed as raw text to WebSites.findByIds with a null first argument;
            // null entries in the result are skipped.
            WebSites oSites = WebSites.findByIds(null, methodcontext.getValue("ObjectIds"));
            int nSiteCount = oSites.size();
            WebSite oSite = null;
            for(int i = 0; i < nSiteCount; i++){
               oSite = (WebSite) oSites.getAt(i);
               if(oSite != null){
                  // Each site's text is followed by a comma, so two sites A and B give the
                  // description, then A,B, with the last comma kept.
                  sb.append(oSite).append(",");
                  if(obj == null)
                     obj = oSite;
               }
            }
         }
         // When RestoreAll is false and no site is found, obj is still null here.
         nLogType = log(methodconfig, sb.toString(), obj);
      }
      catch (Exception e) {

      }
      return nLogType;
   }

   /**
    * 返回日志记录器的描述信息。
    *
    * @return 日志记录器的描述信息。
    */
   public String getClassDesc() {
      return "恢复站点";
   }
   /**
    * 用作日志主体的虚拟站点. 
    */
   private static class Site extends WebSite {
      /**
       * Shared by every restore-all entry; only getName is overridden, so the subject shows a
       * localised placeholder name.
       */
      final static Site INSTANCE = new Site();
      public String getName(){
         return I18NMessage.get(WebSiteRestoreLogger.class,"WebSiteRestoreLogger.label2","虚拟站点");
      }
   }
}
