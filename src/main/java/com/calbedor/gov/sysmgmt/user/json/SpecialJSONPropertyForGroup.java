/*
 * Adds extra keys to the JSON property map built for a Group object. Each key is controlled by a
 * switch read through WCMJSONHelper.getJSONSpecial. transformSpecialPropertyMap first runs
 * dowithChildren, which always writes HASCHILDREN and, when the CHILDREN switch is on, also writes
 * a CHILDREN list of the group's children, fetched for the login user. It then runs
 * addAdminstrator, which, when the ADMINISTRATOR switch is on, writes GROUPADMINISTRATOR as the
 * comma-joined names of the group's administrators. Lookup failures are logged to log4j and
 * SimpleLogServer instead of being thrown.
 */
package com.calbedor.gov.sysmgmt.user.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.GroupUsers;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.common.GovCommonConstants;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *机构json扩展类
 */
public class SpecialJSONPropertyForGroup implements
		ISpecialJSONPropertyParser {
	private static Logger logger = Logger.getLogger(SpecialJSONPropertyForGroup.class);
	public SpecialJSONPropertyForGroup() {
	}

	@Override
	public void transformSpecialPropertyMap(BaseObj _obj,
			Map<String, Object> _hProperties) {
		dowithChildren(_obj, _hProperties);
		addAdminstrator(_obj,_hProperties);
	}

	/**
	 * 是否打开了某个特殊属性的开关
	 * 
	 * @param _sKey
	 * @return
	 */
	private boolean isSpecialJsonOpen(String _sKey) {
		// The switch is on only when the value for _sKey is the string true in any letter case; a
		// missing value reads as off, because equalsIgnoreCase(null) returns false.
		return Boolean.TRUE.toString().equalsIgnoreCase(
				(String) WCMJSONHelper.getJSONSpecial(_sKey));
	}
	
	/**
	 * 
	 * 向json中添加子组织及是否包含孩子的key
	 * @param _obj
	 * @param _hProperties
	 */
	public void dowithChildren(BaseObj _obj,
			Map<String, Object> _hProperties) {
		// With the switch off, HASCHILDREN is still written as false, but CHILDREN is not written
		// at all.
		if (!isSpecialJsonOpen("CHILDREN")) {
			_hProperties.put("HASCHILDREN",GovCommonConstants.TrueOrFalse.FALSE.stringValue);
			return;
		}
		try {
			Group group = (Group) _obj;
			Groups children = group.getChildrenByOrder(ContextHelper.getLoginUser());
			if (!children.isEmpty()) {//如果获取到的子机构不为空
				_hProperties.put("CHILDREN", children);
				_hProperties.put("HASCHILDREN",GovCommonConstants.TrueOrFalse.TRUE.stringValue);
			}else {
				// A plain empty ArrayList is stored here rather than the empty Groups result, so
				// CHILDREN is an ordinary empty list.
				_hProperties.put("CHILDREN",  new ArrayList<Group>() );
				_hProperties.put("HASCHILDREN",GovCommonConstants.TrueOrFalse.FALSE.stringValue);
			}
			return;
		} catch (Exception e) {
			// Any failure, including a ClassCastException when _obj is not a Group, falls back to
			// the same values as the no-children branch and is logged rather than rethrown.
			_hProperties.put("CHILDREN",  new ArrayList<Group>() );
			_hProperties.put("HASCHILDREN",GovCommonConstants.TrueOrFalse.FALSE.stringValue);
			logger.error("获取子组织失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取子组织失败,组织[ID="+_obj.getId()+"]", e);
		}
	
	}
	
	/**
	 *获取组织管理员名称的
	 */
	public void addAdminstrator(BaseObj _obj,
			Map<String, Object> _hProperties) {
		// Unlike dowithChildren, nothing is written when this switch is off, so GROUPADMINISTRATOR
		// is absent from the map.
		if (!isSpecialJsonOpen("ADMINISTRATOR")) {
			return;
		}
		try {
			User loginUser = ContextHelper.getLoginUser();
			Group group = (Group) _obj;
			int groupId = group.getId();
			// Selects WCMGRPUSER rows for this group that are flagged as administrator; the two
			// search values added next bind in order to the two ? placeholders, first GROUPID and
			// then ISADMINISTRATOR = 1.
			WCMFilter filter = new WCMFilter("WCMGRPUSER","GROUPID=? and ISADMINISTRATOR=?","");
			filter.addSearchValues(groupId);
			filter.addSearchValues(1);
			GroupUsers groupUsers = GroupUsers.openWCMObjs(loginUser, filter);
			// With no administrators the key is still written, as an empty string.
			if (groupUsers.isEmpty()) {
				_hProperties.put("GROUPADMINISTRATOR", "");
			}else {
				StringBuilder groupAdministrator = new StringBuilder();
				// Every name is followed by a comma, so administrators named a and b build "a,b,"
				// before the trim below.
				for (int i = 0; i < groupUsers.size(); i++) {
					GroupUser groupUser = (GroupUser) groupUsers.getAt(i);
					int userId = groupUser.getUserId();
					User user = User.findById(userId);
					String userName = user.getName();
					groupAdministrator.append(userName);
					groupAdministrator.append(",");
				}
				// Drops the trailing comma, turning "a,b," into "a,b"; this branch has at least
				// one row, so the length is at least 1.
				String result = groupAdministrator.substring(0,groupAdministrator.length()-1);
				_hProperties.put("GROUPADMINISTRATOR", result);
			}
		} catch (Exception e) {
			// If a lookup fails partway through the loop, GROUPADMINISTRATOR is left unwritten,
			// because the put only happens after every name has been joined.
			logger.error("获取组织管理员失败！", e);
			SimpleLogServer.warn(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper, SystemWarn.RESPONSE.type, "获取组织管理员失败,组织[ID="+_obj.getId()+"]", e);
		}
	
	}
	

	@Override
	public String[] registerClassNames() {
		// Limits this parser to Group objects.
		return new String[] { Group.class.getName() };
	}

}
