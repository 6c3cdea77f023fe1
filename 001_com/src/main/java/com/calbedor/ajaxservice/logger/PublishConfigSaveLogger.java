/*
 * Logs a save of publishing settings against the object named by ObjectType and ObjectId in the
 * method context, using a fixed description. It returns 0 when the object is not found or when the
 * lookup throws WCMException.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * Title: 保存发布设置操作的log处理
 */
public class PublishConfigSaveLogger extends AbstractLogger {
	private static Logger logger = Logger
			.getLogger(PublishConfigSaveLogger.class);

	public int startLog(MethodConfig conf, MethodContext context) {
		// ObjectType falls back to 101 when the request omits it, and ObjectId falls back to 0.
		int nType = context.getValue("ObjectType", 101);
		int nId = context.getValue("ObjectId", 0);

		try {
			BaseObj logobj = BaseObj.findById(nType, nId);
			if (logobj == null)
				return 0;
			return log(conf, "保存发布相关的属性", logobj);
		} catch (WCMException ex) {
			logger.error("failed to log a pubconf save log", ex);
			return 0;
		}
	}

	public String getClassDesc() {
		return "保存发布设置";
	}
}
