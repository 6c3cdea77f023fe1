/*
 * Supplies the site-specific settings for the shared logger base: op codes, an object-type code,
 * the tracked fields with labels, and a name built from the site's identifier. Unlike the template
 * logger, delete uses code 2 and modify uses 3.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 站点对象日志类
 * 
 */
public class WebSiteLogger extends ObjLoggerBase {
	/**
	 * Logger's Desc: 站点对象日志类
	 */
	public String getClassDesc() {
		return "站点对象日志类";
	}

	/**
	 * Property names mapped to display labels, built once in the static block and returned by
	 * getMajorKeys.
	 */
	private static final Map MAJOR_KEYS = new HashMap();
	static{
		MAJOR_KEYS.put("SITENAME", 		"唯一标识");
		MAJOR_KEYS.put("SITEDESC", 		"显示名称");
		MAJOR_KEYS.put("STATUS", 	"状态");
		MAJOR_KEYS.put("SITEORDER", 		"排序序号");
	}

	/**
	 * Constructor of WebSiteLogger
	 */
	public WebSiteLogger() {
		super();
	}

	/**
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getAddOpType(BaseObj)
	 */
	protected int getAddOpType(BaseObj object) {
		return 1;
	}

	/**
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getModifyOpType(BaseObj)
	 */
	protected int getModifyOpType(BaseObj object) {
		return 3;
	}

	/**
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getDeleteOpType(BaseObj)
	 */
	protected int getDeleteOpType(BaseObj object) {
		return 2;
	}

	/** 
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getLogObjType()
	 */
	public int getLogObjType() {
		return 103;
		
	}

	/** 
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getMajorKeys()
	 */
	protected Map getMajorKeys() {
		return MAJOR_KEYS;
	}

	/** 
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getObjName(BaseObj)
	 */
	protected String getObjName(BaseObj object) {
		// A site with SITENAME "news" and id 12 is named "news[12]".
		return object.getPropertyAsString("SITENAME") + "[" + object.getId() + "]";
	}
}
