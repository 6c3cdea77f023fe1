/*
 * Supplies the template-specific settings that the shared logger base works from: fixed op codes
 * for add, modify and delete, an object-type code, a table of tracked fields with display labels,
 * and a log name.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板对象日志类
 * 
 */
public class TemplateLogger extends ObjLoggerBase {
	/**
	 * Logger's Desc: 模板对象日志类
	 */
	public String getClassDesc() {
		return "模板对象日志类";
	}

	/**
	 * Property names mapped to their display labels; filled once by the static block, shared by
	 * every instance and handed to the base through getMajorKeys.
	 */
	private static final Map MAJOR_KEYS = new HashMap();
	static{
		MAJOR_KEYS.put("TEMPNAME", 	"模板名称");
		MAJOR_KEYS.put("TEMPTYPE", 	"模板类型");
		MAJOR_KEYS.put("TEMPDESC", 	"模板描述");
		MAJOR_KEYS.put("TEMPEXT", 	"文件扩展名");
		MAJOR_KEYS.put("OUTPUTFILENAME", 	"发布文件名");
	}

	/**
	 * Constructor of TemplateLogger
	 */
	public TemplateLogger() {
		super();
	}

	/**
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getAddOpType(BaseObj)
	 */
	protected int getAddOpType(BaseObj object) {
		return 61;
	}

	/**
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getModifyOpType(BaseObj)
	 */
	protected int getModifyOpType(BaseObj object) {
		return 62;
	}

	/**
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getDeleteOpType(BaseObj)
	 */
	protected int getDeleteOpType(BaseObj object) {
		return 63;
	}


	/** 
	 * @see com.calbedor.cms.logger.ObjLoggerBase#getLogObjType()
	 */
	public int getLogObjType() {
		return 102;
		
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
		// The name is derived only from the object's WCM type, so every template is logged under
		// the same type name rather than its own.
		return WCMTypes.getObjName( object.getWCMType(), true );
	}
}
