/*
 * Logs a template import against the host object named by HOSTTYPE and HOSTID, describing how
 * templates and attachments with clashing names were handled. ImportMode and PicMode each default
 * to 1. The values 1, 2 and 3 select overwrite, ignore and rename wording, and any other value
 * adds no wording for that part. A missing host or any exception gives 0.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class TemplateImportLogger extends AbstractLogger {
	private static Logger logger = Logger
			.getLogger(TemplateImportLogger.class);

	public int startLog(MethodConfig conf, MethodContext context) {
		int nHostId = context.getValue("HOSTID", 0);
		int nHostType = context.getValue("HOSTTYPE", 0);
		int nImportMode = context.getValue("ImportMode", 1);
		int nPicMode = context.getValue("PicMode", 1);

		try {
			BaseObj logobj = BaseObj.findById(nHostType, nHostId);
			if (logobj == null)
				return 0;
			StringBuffer buff = new StringBuffer(256);
			// For example, ImportMode 3 with PicMode 1 gives "导入模板, 同名模板改名处理, 同名附件覆盖处理".
			buff.append("导入模板, 同名模板");
			switch (nImportMode) {
			case 1:
				buff.append("覆盖处理, ");
				break;

			case 2:
				buff.append("忽略处理, ");
				break;

			case 3:
				buff.append("改名处理, ");
				break;
			}

			buff.append("同名附件");
			switch (nPicMode) {
			case 1:
				buff.append("覆盖处理");
				break;

			case 2:
				buff.append("忽略处理");
				break;

			case 3:
				buff.append("改名处理");
				break;
			}
			return log(conf, buff.toString(), logobj);
		} catch (Exception ex) {
			logger.error("Failed to recode a template import log", ex);
		}
		return 0;
	}

	public String getClassDesc() {
		return "模板导入";
	}
}
