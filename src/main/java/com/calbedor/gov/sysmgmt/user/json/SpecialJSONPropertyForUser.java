/*
 * Adds derived keys to the JSON property map built for a User object. transformSpecialPropertyMap
 * writes STATUSNAME unconditionally and then calls five helpers in turn: role names, roles,
 * groups, password and head image. Each helper does nothing unless its switch, read through
 * WCMJSONHelper.getJSONSpecial, is the string true in any case. Lookup errors are logged instead
 * of thrown. After such an error the role, role-name and group helpers still write an empty value,
 * but the head-image helper writes nothing.
 */
package com.calbedor.gov.sysmgmt.user.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.sysmgmt.user.UserConstants;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.ImgFileHelperForReadImg;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpecialJSONPropertyForUser implements ISpecialJSONPropertyParser {
	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForUser.class);
	public SpecialJSONPropertyForUser() {
	}

	@Override
	public void transformSpecialPropertyMap(BaseObj _obj,
			Map<String, Object> _hProperties){
	    String statusName = ((User)_obj).getStatusString();
	    // Only a status that is exactly 已开通 is renamed; because the whole string matches the
	    // search text, the replace yields exactly 已启用, and every other status passes through
	    // unchanged.
	    if ("已开通".equals(statusName)) {
	        statusName = CMyString.replaceStr(statusName, "已开通", "已启用");
        }
		_hProperties.put("STATUSNAME", statusName);
		dowithRoleNames(_obj, _hProperties);
		dowithRoles(_obj, _hProperties);
		dowithGroups(_obj, _hProperties);
		dowithPassword(_obj,_hProperties);
		dowithHeadImg(_obj,_hProperties);
	}

	/**
	 * 生成头像缩略图并返回其访问地址
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithHeadImg(BaseObj _obj,
			Map<String, Object> _hProperties) {
		if (! isSpecialJsonOpen(UserConstants.FieldName.SCALEDHEADIMGURL))	return;
		User user = (User) _obj;
		FilesMan filesMan = FilesMan.getFilesMan();
		try {
			// The source file's absolute path is the result of mapFilePath(name, 0) with the
			// stored head-image name appended.
			String sSrcAbsolutFileName =  filesMan.mapFilePath(user.getHeadImg(), 0) + user.getHeadImg();
			// convert is given the value 50 and returns the thumbnail's file name, which the URL
			// below uses.
			String scaledHeadImg = ImgFileHelperForReadImg.convert(sSrcAbsolutFileName, 50);
			String filePath = filesMan.mapFilePath(user.getHeadImg(), 1);
			// The parts are concatenated with no separator added, so any slashes between host,
			// mapped path and thumbnail name must come from the parts themselves.
			String finalUrl = WCMServiceHelper.getDomainHost()+filePath+scaledHeadImg;
			_hProperties.put(UserConstants.FieldName.SCALEDHEADIMGURL, finalUrl);
		} catch (WCMException e) {
			// Only WCMException is caught here; when it occurs, SCALEDHEADIMGURL is not written
			// and the warning goes to SimpleLogServer but not to the log4j logger.
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "生成头像缩略图", "生成失败", "生成头像缩略图失败！[图片名："+user.getHeadImg()+"]", e);
		}
	}

	/**
	 * 处理密码的特殊json返回
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithPassword(BaseObj _obj, Map<String, Object> _hProperties) {
		if (!isSpecialJsonOpen(UserConstants.FieldName.IGONREPASSWORD)) {
			return;
		}
		// Putting null replaces any PASSWORD entry already in the map, so the map no longer holds
		// the password value.
		_hProperties.put("PASSWORD", null);
	}

	/**
	 * 
	 * 处理角色名称字段
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithRoleNames(BaseObj _obj, Map<String, Object> _hProperties) {
		if (!isSpecialJsonOpen(UserConstants.FieldName.ROLENAMES))
			return;
		// The builder is created outside the try, so ROLENAMES is still written after a failure,
		// possibly empty; the StringBuilder itself, not a String, is what gets stored.
		StringBuilder roleNames = new StringBuilder();
		try {
			Roles roles = ((User) _obj).getRoles();
			if(!roles.isEmpty()){
				for (int i = 0; i < roles.size(); i++) {
					roleNames.append(((Role) roles.getAt(i)).getName()).append(",");
				}
				// Each role appends at least a comma, so this is true inside the non-empty branch;
				// it deletes the trailing comma, so roles A and B give "A,B".
				if (roleNames.length()>0) {
					roleNames.deleteCharAt(roleNames.length()-1);
				}
			}
		} catch (WCMException e) {
			logger.error("获取所属角色失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取所属角色失败,用户[ID="+_obj.getId()+"]", e);
		}
		_hProperties.put(UserConstants.FieldName.ROLENAMES,roleNames);
	}

	/**
	 * 
	 * 处理user包含的角色
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithRoles(BaseObj _obj, Map<String, Object> _hProperties) {
		if (!isSpecialJsonOpen(UserConstants.FieldName.ROLES))
			return;
		User user = (User) _obj;
		// Starting from an empty Roles means a failed getRoles still leaves a collection whose
		// size can be checked below.
		Roles roles = Roles.createNewInstance(null);
		try {
			roles = user.getRoles();
		} catch (WCMException e) {
			logger.error("获取角色失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取角色失败,用户[ID="+_obj.getId()+"]", e);
		}
		// An empty result is swapped for a plain empty ArrayList, the same shape the group parser
		// uses when there are no children.
		_hProperties.put(UserConstants.FieldName.ROLES, roles.size()==0?new ArrayList<Role>():roles);
	}

	/**
	 * 
	 * 处理user包含的组织
	 * 
	 * @param _obj
	 * @param _hProperties
	 */
	private void dowithGroups(BaseObj _obj, Map<String, Object> _hProperties) {
		if (!isSpecialJsonOpen(UserConstants.FieldName.GROUPS))
			return;
		User user = (User) _obj;
		// The same empty-fallback pattern as dowithRoles, applied to the user's groups.
		Groups groups = Groups.createNewInstance(null);
		try {
			groups = user.getGroups();
		} catch (WCMException e) {
			logger.error("获取组织失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取组织失败,用户[ID="+_obj.getId()+"]", e);
		}
		// As with roles, no groups yields a plain empty ArrayList instead of the empty Groups
		// collection.
		_hProperties.put(UserConstants.FieldName.GROUPS, groups.size()==0?new ArrayList<Group>():groups);
	}
	
	/**
	 * 是否打开了某个特殊属性的开关
	 * 
	 * @param _sKey
	 * @return
	 */
	private boolean isSpecialJsonOpen(String _sKey) {
		// This is the same test as in the group parser: only a String equal to true, ignoring
		// case, counts as on.
		return Boolean.TRUE.toString().equalsIgnoreCase(
				(String) WCMJSONHelper.getJSONSpecial(_sKey));
	}

	@Override
	public String[] registerClassNames() {
		// Limits this parser to User objects.
		return new String[] { User.class.getName() };
	}
}
