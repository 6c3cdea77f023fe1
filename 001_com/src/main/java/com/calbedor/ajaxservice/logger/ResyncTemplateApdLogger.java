/*
 * Logs a resynchronisation of template attachments. With RedistributeAll set, the entry concerns
 * the host object named by HOSTTYPE and HOSTID. Otherwise it lists the templates selected by the
 * context's object ids, loaded for the logged-in user, and is attached to the first template that
 * loaded. If no object results the call returns 0, and exceptions are logged with the method name
 * and return 0.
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
 * 同步模板附件的处理日志
 * 
 */
public class ResyncTemplateApdLogger extends AbstractLogger {
	private static Logger logger = Logger
			.getLogger(ResyncTemplateApdLogger.class);

	public int startLog(MethodConfig conf, MethodContext context) {
		try {
			BaseObj logobj = null;
			StringBuffer buff = new StringBuffer(512);
			if (context.getValue("RedistributeAll", false)) {
				// 同步全部附件，则不显示具体id
				int nHostId = context.getValue("HOSTID", 0);
				int nHostType = context.getValue("HOSTTYPE", 0);
				logobj = BaseObj.findById(nHostType, nHostId);
				buff.append("同步").append(logobj).append("的所有模板附件");
			} else {
				Templates templates = Templates.findByIds(ContextHelper
						.getLoginUser(), context.getObjectIds());
				buff.append("同步模板附件,以下模板的附件被同步: \n");
				Template template;
				// Null slots in the loaded collection are skipped, so the logged object is the
				// first template actually found.
				for (int i = 0, size = templates.size(); i < size; i++) {
					template = (Template) templates.getAt(i);
					if (template == null)
						continue;

					buff.append(template).append(", ");
					if (logobj == null)
						logobj = template;
				}
			}
			if (logobj == null)
				return 0;
			return log(conf, buff.toString(), logobj);
		} catch (Exception ex) {
			logger.error("Failed to recode a log of " + conf.getName(), ex);
		}
		return 0;
	}

	public String getClassDesc() {
		return "同步模板附件";
	}
}
