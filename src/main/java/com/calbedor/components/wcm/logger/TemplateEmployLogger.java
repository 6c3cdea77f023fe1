/*
 * Writes log entries for template assignments, the records that attach a template to a site or
 * channel as its home, overview or detail template. Add and delete entries name the employer, the
 * assignment kind and the template. A modify entry is written only when the template id changes
 * and shows the old and new template. When a lookup throws, the message uses the raw ids instead.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.LogInfo;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

/**
 * 栏目/站点
 * 首页/细览/栏目概览模板配置--日志类
 * 
 * 
 */
public class TemplateEmployLogger extends ObjLoggerBase {
    /**
     * Property that holds the assigned template id; its old and new values drive the modify entry.
     */
    private static final String KEY = "TEMPLATEID";
    
    public TemplateEmployLogger() {
        super();
    }

    public int getLogObjType() {
        return TemplateEmploy.OBJ_TYPE;
    }

    protected Map getMajorKeys() {
        // No key-to-label map is given.
        return null;
    }
    
    protected String getObjName(BaseObj obj) {
        // Detail type 2 wins first; otherwise the record is a home-page one when isDefault is true
        // or the new ISDEFAULT value is 1. For example, type 1 with ISDEFAULT newly set to 1 gives
        // "首页模板配置[TemplateId=9]".
        StringBuffer sb = new StringBuffer(64);
        TemplateEmploy templateEmploy = (TemplateEmploy) obj;
        
        // 模板类型（1：首页/栏目概览模板配置；2：文档模板配置）
        if (templateEmploy.getTemplateType() == 2) {
            sb.append("细览模板配置");
        } else if (templateEmploy.isDefault() || templateEmploy.getNewPropertyAsInt("ISDEFAULT", 0) == 1) {
            sb.append("首页模板配置");
        } else {
            sb.append("其它概览配置");
        }
        
        sb.append("[TemplateId=").append(templateEmploy.getTemplateId()).append("]");
        
        return sb.toString();
    }
    
    /**
     * The message reads "新建", then the employer, then "的", then the assignment name, then the
     * template; if the template lookup throws, "ID=" and the id are used instead.
     */
    public LogInfo makeLogOnAdd(BaseObj obj) {
        String objDesc = getObjName(obj);
        StringBuffer logDesc = new StringBuffer(128);
        logDesc.append("新建");
        appendEmployerInfo(logDesc, obj);
        logDesc.append(objDesc);
        logDesc.append(", 配置的模板是");
        
        int templateId = obj.getPropertyAsInt(KEY, 0);
        try {
            logDesc.append(Template.findById(templateId));
        } catch (Exception e) {
            logDesc.append("ID=").append(templateId);
        }
        
        return new LogInfo(getAddOpType(obj), objDesc, logDesc.toString());
    }
    
    /**
     * Uses the employer's info text and, if that throws, its type and id; "的" is always appended.
     */
    private void appendEmployerInfo(StringBuffer logDesc, BaseObj obj) {
        TemplateEmploy templateEmploy = (TemplateEmploy) obj;
        // 使用者 , 可能是站点，也可能是栏目
        try {
            logDesc.append(templateEmploy.getEmployer().getInfo());
        } catch (Exception e) {
            logDesc.append("EmployerType=");
            logDesc.append(templateEmploy.getEmployerType());
            logDesc.append(", EmployerId=");
            logDesc.append(templateEmploy.getEmployerId());
        }
        
        logDesc.append("的");
    }
    
    /**
     * Builds the same text as makeLogOnAdd, but starts with "删除" and uses the delete operation
     * type.
     */
    public LogInfo makeLogOnDel(BaseObj obj) {
        String objDesc = getObjName(obj);
        StringBuffer logDesc = new StringBuffer(128);
        logDesc.append("删除");
        appendEmployerInfo(logDesc, obj);
        logDesc.append(objDesc);
        logDesc.append(", 配置的模板是");
        int templateId = obj.getPropertyAsInt(KEY, 0);
        try {
            logDesc.append(Template.findById(templateId));
        } catch (Exception e) {
            logDesc.append("ID=").append(templateId);
        }
        
        return new LogInfo(getDeleteOpType(obj), objDesc, logDesc.toString());
    }
    
    public LogInfo makeLogOnModify(BaseObj obj) {
        // Changes to any other property produce no log entry (null).
        if (!obj.isChangeProperty(KEY)) {
            return null;
        }
        
        String objDesc = getObjName(obj);
        StringBuffer logDesc = new StringBuffer(128);
        logDesc.append("修改");
        appendEmployerInfo(logDesc,obj);
        logDesc.append("模板: ");
        
        // The stored value is the old template id and the pending new value is the new one, for
        // example "模板: 3 --> 9" when the lookups throw.
        int oldValue = obj.getPropertyAsInt(KEY, 0);
        int newValue = obj.getNewPropertyAsInt(KEY, 0);
        try {
            logDesc.append(Template.findById(oldValue));
            logDesc.append(" --> ");
            logDesc.append(Template.findById(newValue));
        } catch (Exception e) {
            // 未获取到模板实例时
            logDesc.append(oldValue).append(" --> ").append(newValue);
        }
        
        return new LogInfo(getModifyOpType(obj), objDesc, logDesc.toString());
    }

	public String getClassDesc() {
		return "模板配置日志类";
	}
}
