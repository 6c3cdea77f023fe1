/*
 * Supplies the shared object logger with the details for template objects: the template type code,
 * fixed add, modify and delete operation types, a map from property keys to Chinese labels, and a
 * class description.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板对象日志类--处理模板对象的日志记录功能
 * 
 * 
 */
public class TemplateLogger extends ObjLoggerBase {
    private static final Map MAJOR_KEYS = new HashMap();
    static {
        MAJOR_KEYS.put("TEMPNAME", "模板名称");
        MAJOR_KEYS.put("TEMPTYPE", "模板类型");
        MAJOR_KEYS.put("TEMPDESC", "模板描述");
        MAJOR_KEYS.put("TEMPEXT", "文件扩展名");
        MAJOR_KEYS.put("OUTPUTFILENAME", "发布文件名");
    }

    public TemplateLogger() {
        super();
    }

    public int getLogObjType() {
        return Template.OBJ_TYPE;
    }

    /**
     * These three overrides replace the base logger's operation types for add, modify and delete.
     */
    protected int getAddOpType(BaseObj obj) {
        return 61;
    }

    protected int getModifyOpType(BaseObj obj) {
        return 62;
    }

    protected int getDeleteOpType(BaseObj obj) {
        return 63;
    }

    protected Map getMajorKeys() {
        return MAJOR_KEYS;
    }

    protected String getObjName(BaseObj obj) {
        // The name comes from WCMTypes for the object's WCM type, so it names the type rather than
        // the individual template.
        return WCMTypes.getObjName(obj.getWCMType(), true);
    }

	public String getClassDesc() {
		return "模板对象日志类";
	}
}
