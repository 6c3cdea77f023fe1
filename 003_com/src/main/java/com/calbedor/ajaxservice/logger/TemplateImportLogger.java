/*
 * Records a template import: reads the host type and id plus the two same-name handling modes from
 * the method context, loads the host, builds a message naming both modes and passes it with the
 * host to the inherited log method.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 导入模板操作的日志记录器。
 */
public class TemplateImportLogger extends AbstractLogger {
   /**
    * 日志记录组件。
    */
   private static Logger logger = Logger.getLogger(TemplateImportLogger.class);

   /*
    * (non-Javadoc)
    *
    * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig,
    *      com.calbedor.webframework.context.MethodContext)
    */
   public int startLog(MethodConfig methodconfig, MethodContext methodcontext) {
      // HOSTID and HOSTTYPE default to 0 when absent; they serve only as the key for loading the
      // subject object.
      int nHostId = methodcontext.getValue("HOSTID", 0);

      int nHostType = methodcontext.getValue("HOSTTYPE", 0);

      // Both modes default to 1, and only values 1 to 3 add wording; ImportMode 3 with PicMode 1
      // gives 导入模板, 同名模板改名处理, 同名附件覆盖处理.
      int nImportMode = methodcontext.getValue("ImportMode", 1);

      int nPicMode = methodcontext.getValue("PicMode", 1);

      try {
         BaseObj bobj = (BaseObj) BaseObj.findById(nHostType, nHostId);
         if (bobj == null)
            return 0;// 主体空了.

         StringBuffer sb = new StringBuffer(256);
         sb.append("导入模板, 同名模板");
         // 1: 覆盖, 2: 忽略, 3: 改名
         switch (nImportMode) {
         case 1:
            sb.append("覆盖处理, ");
            break;
         case 2:
            sb.append("忽略处理, ");
            break;
         case 3:
            sb.append("改名处理, ");
            break;
         }
         sb.append("同名附件");
         switch (nPicMode) {
         case 1:
            sb.append("覆盖处理");
            break;
         case 2:
            sb.append("忽略处理");
            break;
         case 3:
            sb.append("改名处理");
            break;
         }
         return log(methodconfig, sb.toString(), bobj);
      } catch (Exception e) {
         // Any exception from the lookup or from log is written to this class's log4j logger and
         // turned into 0.
         logger.error("Failed to recode a template import log", e);
         return 0;
      }
   }

   /* (non-Javadoc)
    * @see com.calbedor.webframework.AbstractLogger#getClassDesc()
    */
   public String getClassDesc() {
      return "模板导入";
   }
}
