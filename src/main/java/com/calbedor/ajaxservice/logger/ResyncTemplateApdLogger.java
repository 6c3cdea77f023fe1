/*
 * Logs the re-synchronising of template attachments, either for every template of one host or for
 * an explicit list of templates. With RedistributeAll the host is loaded from HOSTTYPE and HOSTID
 * and becomes the subject. Otherwise the templates named by the object ids are loaded for the
 * login user, listed in the text, and the first non-null one becomes the subject. A null subject
 * or any exception returns 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 重新分配模板附件的日志
 * 
 */
public class ResyncTemplateApdLogger extends AbstractLogger {

    private static Logger logger = Logger.getLogger(ResyncTemplateApdLogger.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.webframework.AbstractLogger#startLog(com.calbedor.webframework.config.MethodConfig,
     *      com.calbedor.webframework.context.MethodContext)
     */
    public int startLog(MethodConfig methodConfig, MethodContext methodContext) {
        BaseObj obj = null;
        try {
            StringBuffer logString = new StringBuffer(512);
            boolean redistributeall = methodContext.getValue("RedistributeAll",
                    false);
            if (redistributeall) {
                int hostid = methodContext.getValue("HOSTID", 0);
                int hosttype = methodContext.getValue("HOSTTYPE", 0);
                // If the host is not found, obj stays null and the later check returns 0 even
                // though text was built.
                obj = BaseObj.findById(hosttype, hostid);
                logString.append("同步").append(obj).append("的所有模板附件");
            } else {
                Templates templates = Templates.findByIds(ContextHelper
                        .getLoginUser(), methodContext.getObjectIds());
                logString.append("同步模板附件,以下模板的附件被同步: \n");
                int size = templates.size();
                Template tpl = null;
                for (int i = 0; i < size; i++) {
                    tpl = (Template) templates.getAt(i);
                    if (tpl != null) {
                        // Each template is followed by ", ", so the text keeps a trailing
                        // separator.
                        logString.append(tpl).append(", ");
                        if (obj == null) {
                            obj = tpl;
                        }
                    }
                }
            }
            // This one check covers both branches: a missing host and a list without any loadable
            // template.
            if (obj == null) {
                return 0;
            }
            return log(methodConfig, logString.toString(), obj);
        } catch (Exception e) {
            logger.error("Failed to recode a log of "
                    + methodConfig.getName(), e);
            return 0;
        }
    }

    @Override
    public String getClassDesc() {
        return "同步模板附件";
    }

}
