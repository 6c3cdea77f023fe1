/*
 * Builds audit log entries for template employment records, which tie an employer to a template.
 * The add, delete and modify methods share one shape: a name from getObjName, an action word, the
 * employer text from appendEmployerInfo, then the template, all wrapped in a LogInfo with the base
 * class's op type. Each template lookup that throws falls back to printing the raw numeric ID, so
 * an entry is still produced. Modify returns null unless TEMPLATEID changed.
 */
package com.calbedor.components.wcm.logger;

import com.calbedor.cms.logger.LogInfo;
import com.calbedor.cms.logger.ObjLoggerBase;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

public class TemplateEmployLogger extends ObjLoggerBase {
	private static final String KEY = "TEMPLATEID";

	public TemplateEmployLogger() {
		super();
	}
	@Override
	public int getLogObjType() {
		return 953;
	}
	@Override
	protected Map getMajorKeys() {
		return null;
	}
	@Override
	protected String getObjName(BaseObj object) {
		StringBuffer buff = new StringBuffer(64);
		TemplateEmploy employ = (TemplateEmploy)object;
		// Template type 2 is labelled as detail-template configuration; otherwise the record
		// counts as home-page configuration when either the current default flag or the pending
		// new ISDEFAULT value equals 1.
		if( employ.getTemplateType() == 2 ) {
			buff.append("细览模板配置");
		}
		// 首页模板的配置
		else if(employ.isDefault() || employ.getNewPropertyAsInt("ISDEFAULT", 0) == 1) {
			buff.append("首页模板配置");
		} else {
			buff.append("其它概览配置");
		}
		// With template ID 5 the name ends in "[TemplateId=5]".
		buff.append("[TemplateId=").append(employ.getTemplateId()).append("]");
		return buff.toString();
	}
	
	public LogInfo makeLogOnAdd(BaseObj newobj) {
		String sObjName = getObjName(newobj);
		StringBuffer detail = new StringBuffer(128);
		detail.append("新建");
		appendEmployerInfo(detail, newobj);
		detail.append(sObjName);
		detail.append(", 配置的模板是");
		// A missing TEMPLATEID reads as 0.
		int nId = newobj.getPropertyAsInt(KEY,0);
		try{
			 detail.append(Template.findById(nId));
		}
		catch(Exception ex){
			detail.append("ID=").append(nId);
		}
		return new LogInfo( getAddOpType(newobj), 
							sObjName, 								
							detail.toString());
	}

	/**
	 * Uses the employer's own info text; if that throws, including when getEmployer returns null,
	 * it writes the employer type and id instead. It always ends with the possessive particle, so
	 * the object name reads after it.
	 */
	private void appendEmployerInfo(StringBuffer buff, BaseObj object) {
		TemplateEmploy employ = (TemplateEmploy)object;
		try {
			buff.append(employ.getEmployer().getInfo());
		}
		catch(Exception ex)
		{
			buff.append("EmployerType=");
			buff.append(employ.getEmployerType());
			buff.append(", EmployerId=");
			buff.append(employ.getEmployerId());
		}
		buff.append("的");
	}
	public LogInfo makeLogOnDel(BaseObj objdeleted) { 
		String sObjName = getObjName(objdeleted);
		StringBuffer detail = new StringBuffer(128);
		detail.append("删除");
		appendEmployerInfo(detail, objdeleted);
		detail.append(sObjName);
		detail.append(", 配置的模板是");
		int nId = objdeleted.getPropertyAsInt(KEY,0);
		try{
			 detail.append(Template.findById(nId));
		}
		catch(Exception ex){
			detail.append("ID=").append(nId);
		}
		return new LogInfo( getDeleteOpType(objdeleted), 
							sObjName, 								
							detail.toString());
	}
	public LogInfo makeLogOnModify(BaseObj objmodified) {
		// Changes to other properties produce no entry; null is returned instead of a LogInfo.
		if (!( objmodified.isChangeProperty(KEY)) ){
			return null;
		}
		String name = getObjName(objmodified);
		StringBuffer detail = new StringBuffer(128);
		detail.append("修改");
		appendEmployerInfo(detail, objmodified);
		detail.append("模板: ");
		// The old value comes from the stored property and the new one from the pending change,
		// both defaulting to 0.
		int nOldId = objmodified.getPropertyAsInt(KEY,0);
		int nNewId = objmodified.getNewPropertyAsInt(KEY,0);
		try{
			 detail.append(Template.findById(nOldId));
			 detail.append(" --> ");
			 detail.append(Template.findById(nNewId));
		}
		catch(Exception ex){
			detail.append(nOldId).append(" --> ").append(nNewId);
		}	
		return new LogInfo(getModifyOpType(objmodified), name,  
				detail.toString());
	}

	public String getClassDesc() {
		return "模板配置日志类";
	}
}
