/*
 * Adds extra properties to the JSON form of a role when the matching JSON special flag is on. One
 * is the name of the role's right template; the others are the id and description of the module
 * matched from the role's object type. Each step checks its own flag. Each falls back to empty or
 * zero values when its lookup fails, and logs the error instead of throwing.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.RightTemplate;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForRole implements ISpecialJSONPropertyParser {
	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForRole.class);
	@Override
	public String[] registerClassNames() {
		// Registered only for the role class name.
		return new String[]{Role.class.getName()};
	}

	@Override
	public void transformSpecialPropertyMap(BaseObj _obj,
			Map<String, Object> _hProperties) {
		dowithRightTemplateName(_obj,_hProperties);
		dowithModuleId(_obj,_hProperties);
	}

	/*
	 * 判断JSON中是否需要输出指定的属性
	 */
	private boolean isSpecialJsonOpen(String _sKey){
		// Only a flag whose value is the string "true", in any letter case, counts. A missing flag
		// gives null, which equalsIgnoreCase treats as not equal.
		return Boolean.TRUE.toString().equalsIgnoreCase((String)WCMJSONHelper.getJSONSpecial(_sKey));
	}

	public void dowithRightTemplateName(BaseObj _obj,
			Map<String, Object> _hProperties){
		if(!isSpecialJsonOpen("RIGHTTEMPLATENAME")){
			return ;
		}
		try {
			Role role = (Role)_obj;
			String sRTName = "";
			RightTemplate oRightTemplate = role.getRighTemplate();
			if(oRightTemplate !=null){
				sRTName = oRightTemplate.getName();
			}
			_hProperties.put("RIGHTTEMPLATENAME",sRTName);
		} catch (Exception e) {
			// On any error the key is still written, as an empty string.
			_hProperties.put("RIGHTTEMPLATENAME","");
			logger.error("获取模板名称失败！",e);
		}
	}
	
	public void dowithModuleId(BaseObj _obj,
			Map<String, Object> _hProperties){
		if(!isSpecialJsonOpen("MODULEID")){
			return ;
		}
		int nModuleId = 0;
		String sModuleName ="";
		try {
			Role role = (Role)_obj;
			AuthConstants.WcmModule oModule =AuthConstants.WcmModule.getWcmModuleByObjType(role.getObjType());
			if(oModule != null ){
				nModuleId = oModule.value;
				sModuleName = oModule.desc;
			}
		} catch (Exception e) {
			logger.error("获取模板名称失败！",e);
		}
		// These puts sit outside the try. With the flag on, both keys appear even when the lookup
		// fails, as 0 and an empty name.
		_hProperties.put("MODULEID",nModuleId);
		_hProperties.put("MODULENAME",sModuleName);
	}
}
