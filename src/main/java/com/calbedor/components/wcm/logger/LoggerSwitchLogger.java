/*
 * Logs changes to logging-switch objects. Only STATE is tracked, adds are not logged, and names
 * read 日志开关类[CLASSNAME].
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.LogInfo;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.wcm.content.persistent.LoggerSwitch;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

//com.calbedor.components.wcm.logger.LoggerSwitchLogger
/**
 * 系统日志开关日志类
 * 		响应类型为900的日志记录
 */
public class LoggerSwitchLogger extends ObjLoggerBase {
	
	public int getLogObjType() {
		return LoggerSwitch.OBJ_TYPE;
	}
	
	/**
	 * 需要记录修改的主要属性
	 */
	protected Map getMajorKeys() {
		// A new single-entry map is built on each call rather than kept in a shared static field.
		Map majorKeys = new HashMap();
		majorKeys.put("STATE", "开关状态");
		return majorKeys;
	}
	
	/**
	 * 添加操作不进行记录
	 */
	public LogInfo makeLogOnAdd(BaseObj objNew) {
		return null;
	};
	
	/**
	 * 获取对象名称,格式为日志开关类[XXXXXX]
	 */
	protected String getObjName(BaseObj obj) {
		StringBuilder builder = new StringBuilder();
		builder.append("日志开关类[");
		// A CLASSNAME of x.Y gives 日志开关类[x.Y].
		builder.append(obj.getPropertyAsString("CLASSNAME"));
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * 定制日志类描述
	 */
	public String getClassDesc() {
		return "日志开关状态切换";
	}
}
