/*
 * Gives ObjLoggerBase the site-specific values for logging site objects: constant add, delete and
 * modify operation codes, a constant object type code, the logged property keys with labels, and a
 * display name.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

public class WebSiteLogger extends ObjLoggerBase {

	private static final Map MAJOR_KEYS = new HashMap();
	
	static {
		MAJOR_KEYS.put("SITENAME", "唯一标识");
		MAJOR_KEYS.put("SITEDESC", "显示名称");
		MAJOR_KEYS.put("STATUS", "状态");
		MAJOR_KEYS.put("SITEORDER", "排序序号");
	}
	
	protected int getAddOpType(BaseObj site) {
		return 1;
	}

	protected int getDeleteOpType(BaseObj site) {
		return 2;
	}

	public int getLogObjType() {
		return 103;
	}

	protected Map getMajorKeys() {
		return MAJOR_KEYS;
	}

	protected int getModifyOpType(BaseObj site) {
		return 3;
	}

	/**
	 * For example, SITENAME "news" and id 7 give "news[7]".
	 */
	protected String getObjName(BaseObj obj) {
		return obj.getPropertyAsString("SITENAME") 
			+ "[" + obj.getId() + "]";
	}
}
