/*
 * Adds two derived fields to the JSON property map built for Template objects: the name of the
 * folder holding the template and a text description of its type. transformSpecialPropertyMap runs
 * both steps in turn, and each step first checks its own switch through isSpecialJsonOpen, so
 * either field can be enabled alone. Lookup failures are logged and reported through
 * SimpleLogServer instead of being thrown.
 */
package com.calbedor.gov.sysmgmt.templatemgmt.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.sysmgmt.templatemgmt.enums.TempTypeEnum;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForTemplate implements ISpecialJSONPropertyParser {

	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForTemplate.class);
	@Override
	public void transformSpecialPropertyMap(BaseObj _obj,
			Map<String, Object> _hProperties) {
		//特殊处理【所在目录】
		dowithFolderName(_obj,_hProperties);	
		//特殊处理【模板类型】
		doWithTempType(_obj,_hProperties);
	}

	/**
	 * 特殊处理【模板类型】
	 * @param obj
	 * @param hProperties
	 */
	private void doWithTempType(BaseObj obj, Map<String, Object> hProperties) {
		if (!isSpecialJsonOpen(TemplateConstants.FieldName.TEMPTYPEDESC))
			return ;
		// On any failure, including an object that is not a Template, the key is not added at all.
		try {
			Template template = (Template)obj;
			hProperties.put(TemplateConstants.FieldName.TEMPTYPEDESC, TempTypeEnum.getTempTypeDesc(template.getType()));
		} catch (Exception e) {
			logger.error("获取模板类型失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(),
					SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取模板类型失败,模板[ID="+obj.getId()+"]",e);
		}
	}

	/**
	 * 显示模板所在目录
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithFolderName(BaseObj _obj, Map<String, Object> _hProperties) {
		if (!isSpecialJsonOpen(TemplateConstants.FieldName.FOLDERNAME))
			return;
		// The key is always written when the switch is on. Folder types other than website or
		// channel, or a lookup failure, leave it as an empty string.
		String folderName = "";
		try {
			int objType = ((Template) _obj).getFolderType();
			int objId = ((Template) _obj).getFolderId();
			if (objType == WebSite.OBJ_TYPE) {
				folderName = WebSite.findById(objId).getName();
			} else if (objType == Channel.OBJ_TYPE) {
				folderName = Channel.findById(objId).getName();
			}
		} catch (WCMException e) {
			logger.error("获取所在位置失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(),
					SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取所在位置失败,模板[ID="+_obj.getId()+"]",e);
		}	
		_hProperties.put(TemplateConstants.FieldName.FOLDERNAME, folderName);
	}
	
	/**
	 * 判断扩展字段是否开启
	 * @param _sKey
	 * @return
	 */
	private boolean isSpecialJsonOpen(String _sKey){
		// A missing setting gives null, which equalsIgnoreCase rejects, so the field stays off.
		// Both "true" and "TRUE" switch it on.
		return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(_sKey));
	}
	
	@Override
	public String[] registerClassNames() {
		return new String[] { Template.class.getName() };
	}

}
