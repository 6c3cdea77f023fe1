/*
 * Logs a template sync to child columns: the source object is loaded from ObjectType and the
 * context's object id, and the message names the source and lists the synced child ids.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 同步模板的日志记录器。
 */
public class TemplateSyncLogger extends AbstractLogger {
   /**
    * 日志记录组件。
    */
   private static Logger logger = Logger.getLogger(TemplateSyncLogger.class);

   /*
    * (non-Javadoc)
    *
    * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig,
    *      com.calbedor.webframework.context.MethodContext)
    */
   public int startLog(MethodConfig methodconfig, MethodContext methodcontext) {
      // ObjectType falls back to 101 when absent.
      int nObjectType = methodcontext.getValue("ObjectType", 101);

      int nObjectId = methodcontext.getObjectId();
      try {
         BaseObj bobj = (BaseObj) BaseObj.findById(nObjectType,
               nObjectId);
         // With no source object nothing is logged and 0 is returned.
         if (bobj == null)
            return 0;
         String sObjectIds = methodcontext.getObjectIds();
         // The capacity covers the fixed wording plus the id list.
         StringBuffer sb = new StringBuffer(128 + sObjectIds.length());
         sb.append("从");
         sb.append(bobj);
         sb.append("同步模板到子栏目, 被同步的子栏目ID为: ");
         sb.append(sObjectIds);
         return log(methodconfig, sb.toString(), bobj);
      } catch (WCMException e) {
         // Only WCMException is caught; it is written to log4j and reported as 0.
         logger.error("Failed to log template sync logs.", e);
         return 0;
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see com.calbedor.webframework.AbstractLogger#getClassDesc()
    */
   public String getClassDesc() {
      return "模板同步";
   }

}
