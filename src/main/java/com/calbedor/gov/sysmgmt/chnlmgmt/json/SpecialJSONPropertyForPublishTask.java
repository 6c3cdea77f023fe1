/*
 * Adds an OBJNAME entry to the JSON property map of a publish task, holding the name of the site
 * or channel the task belongs to, but only when the OBJNAME special switch is on.
 * transformSpecialPropertyMap passes the task to dowithObjName, which looks up the folder by its
 * type and id. If that lookup fails, it writes an empty name, logs the error and records a
 * warning.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForPublishTask implements ISpecialJSONPropertyParser {

	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForPublishTask.class);
	
	@Override
	public void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties){
		
		dowithObjName(_obj, _hProperties);
	}
	
	private boolean isSpecialJsonOpen(String _sKey) {
		// The switch counts as on only when the configured value equals "true", ignoring case; a
		// null value reads as off.
		return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(_sKey));
	}
	
	/*
	 * 获取所属对象名称：对象类型为站点时取站点名称，对象类型为栏目时取栏目名称
	 */
	
	public void dowithObjName(BaseObj _obj,Map<String, Object> _hProperties){
		// When the switch is off, the map is left untouched, so no OBJNAME key is added.
		if (!isSpecialJsonOpen("OBJNAME"))
			return;
		try {
			// A cast failure lands in the catch and yields an empty name.
			PublishTask publishTask = (PublishTask) _obj;
			// Folder types other than 103 and 101 leave the name empty.
			String objName = "";
			if (publishTask.getFolderType() == WebSite.OBJ_TYPE) {
				// findById returning null would throw here and land in the catch, giving "".
				objName = WebSite.findById(publishTask.getFolderId()).getName();
			} else if (publishTask.getFolderType() == Channel.OBJ_TYPE) {
				objName = Channel.findById(publishTask.getFolderId()).getName();
			}
			_hProperties.put("OBJNAME", objName);
		} catch (Exception e) {
			// Writing the key even on failure means the map holds OBJNAME whenever the switch is
			// on.
			_hProperties.put("OBJNAME", "");
			logger.error("获取所属系统失败！",e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc,
					LogUserUtil.getLogUser(),
					SystemWarn.RESPONSE.oper,
					SystemWarn.RESPONSE.type,
					"获取所属系统失败,发布计划[ID="+_obj.getId()+"]",
					e);
		}
	}

	@Override
	public String[] registerClassNames() {
		return new String[] { PublishTask.class.getName() };
	}

}
