/*
 * Supplies the site-specific hooks that ObjLoggerBase overrides for website objects: the object
 * type, fixed operation codes 1, 2 and 3 for add, delete and modify, the tracked fields with their
 * Chinese labels, and a display name built from SITENAME and the id.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.persistent.BaseObj;

import java.util.HashMap;
import java.util.Map;

/**
 * 站点日志.
 * 
 */
public class WebSiteLogger extends ObjLoggerBase {
    /**
     * Maps each tracked field name to its log label; filled once in the static block and shared by
     * all instances.
     */
    private static final Map MAJOR_KEYS = new HashMap();
    static {
        MAJOR_KEYS.put("SITENAME", "唯一标识");
        MAJOR_KEYS.put("SITEDESC", "显示名称");
        MAJOR_KEYS.put("STATUS", "状态");
        MAJOR_KEYS.put("SITEORDER", "排序序号");
    }
    
    public WebSiteLogger() {
        super();
    }
    
    protected int getAddOpType(BaseObj obj) {
        return 1;
    }
    
    protected int getDeleteOpType(BaseObj obj) {
        return 2;
    }

    public int getLogObjType() {
        return WebSite.OBJ_TYPE;
    }

    protected Map getMajorKeys() {
        return MAJOR_KEYS;
    }

    protected int getModifyOpType(BaseObj obj) {
        return 3;
    }

    /**
     * Site name plus id, e.g. "news[5]", keeps entries distinct when names repeat.
     */
    protected String getObjName(BaseObj obj) {
        return obj.getPropertyAsString("SITENAME") 
              + "[" + obj.getId() + "]";
    }

	public String getClassDesc() {
		return "站点对象日志类";
	}
}
