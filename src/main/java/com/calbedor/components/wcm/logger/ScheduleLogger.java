/*
 * Supplies the shared object logger with the details for schedule objects: a fixed object type,
 * fixed delete and modify operation types, a read-only map of property keys to labels, and a class
 * description.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScheduleLogger extends ObjLoggerBase {
	private static final Map MAJOR_KEYS = new HashMap();
	static {
		MAJOR_KEYS.put("SCHMODE", "执行模式");
		MAJOR_KEYS.put("SDATE", "开始日期");
		MAJOR_KEYS.put("EDATE", "结束日期");
		MAJOR_KEYS.put("ETIME", "执行时间");
	}

	/**
	 * getMajorKeys returns this read-only view, so callers cannot add or remove entries.
	 */
	private static final Map KEYS = Collections.unmodifiableMap(MAJOR_KEYS);

	public ScheduleLogger() {
		super();
	}

	public int getLogObjType() {
		return 501;
	}

	protected int getDeleteOpType(BaseObj obj) {
		return 47;
	}

	protected int getModifyOpType(BaseObj obj) {
		return 49;
	}

	protected Map getMajorKeys() {
		return KEYS;
	}

	protected String getObjName(BaseObj obj) {
		// Uses the object's toString; a null object gives the string "null".
		return String.valueOf(obj);
	}
	
	public String getClassDesc() {
		return "计划任务日志类";
	}
}
