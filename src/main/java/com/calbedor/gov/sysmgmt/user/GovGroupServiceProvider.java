/*
 * Exposes group (organization) management as request-driven service methods: listing and searching
 * groups, creating or editing them, deleting, reordering and moving them, and changing their
 * members and administrators. Each method reads its inputs from the MethodContext by string key
 * and checks the login user's rights. It then delegates the change to the IGovGroupMgr manager, or
 * opens groups through a WCMFilter, and writes an operation log entry. The right checks share one
 * pattern: the call passes if the user is an administrator, holds the operation key on the
 * system-management right object, or holds it on the target group or globally.
 */
package com.calbedor.gov.sysmgmt.user;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

public class GovGroupServiceProvider implements ISelfDefinedServiceProvider {
	/**
	 * Class-wide log4j logger.
	 */
	private static Logger logger = Logger
			.getLogger(GovGroupServiceProvider.class);
	/**
	 * Manager that performs the persistent group changes; obtained once per provider instance from
	 * DreamFactory by the id "IGovGroupMgr".
	 */
	private IGovGroupMgr iGovGroupMgr = (IGovGroupMgr) DreamFactory
			.createObjectById("IGovGroupMgr");
	/**
	 * Authorization service used by every right check below; hasRight is called either with the
	 * module right object, with a specific group, or with the key alone.
	 */
	private IAuthServer oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");

	/**
	 * Names the request keys that the service methods read; note that GROUPNAME and GROUPDESC map
	 * to the shorter keys GNAME and GDESC.
	 */
	public static class Parameters {
		public static final String GROUPID = "GROUPID";
		public static final String GROUPIDS = "GROUPIDS";
		public static final String GROUPNAME = "GNAME";
		public static final String GROUPDESC = "GDESC";
		public static final String ADMINID = "ADMINID";
		public static final String PARENTID = "PARENTID";
		public static final String GROUPORDER = "GROUPORDER";
		public static final String USERIDS = "USERIDS";
		public static final String USERID = "USERID";
		public static final String TARGETPARENTID = "TARGETPARENTID";
		public static final String SEARCHFIELDS = "SEARCHFIELDS";
		public static final String SEARCHVALUE = "SEARCHVALUE";
		public static final String CONTAINSCHILDREN = "CONTAINSCHILDREN";
	}

	/**
	 * Requires administrator status, the "usermgmt.group" right on the module object, or that
	 * right without an object; otherwise throws AuthError before any query runs.
	 */
	public Groups queryGroups(MethodContext methodContext) throws Exception {
		User logUser = ContextHelper.getLoginUser();
		String oprKey = "usermgmt.group";
		if (!logUser.isAdministrator()
				&& !this.oAuthServer.hasRight(logUser, getModuleRightObj(),
						oprKey)
				&& !this.oAuthServer.hasRight(logUser, oprKey)) {
			throw new AuthError(I18NMessageProperties
					.get("GovGroupServiceProvider.no.right.query.group"));
		}
		// Logging happens only after a successful lookup, so a failed query leaves no log entry.
		Groups groups = findGroups(methodContext);
		addLog(groups);
		return groups;
	}

	/**
	 * Writes one system-management log entry listing the ids and names of the found groups.
	 */
	public void addLog(Groups groups) {
		StringBuilder groupNames = new StringBuilder();
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			// Null entries are skipped, so the name list can hold fewer entries than
			// groups.size().
			if (group != null) {
				groupNames.append(group.getName()).append(",");
			}
		}
		// Drops the trailing comma: groups "A" and "B" build "A,B," and log as "A,B"; an empty
		// result leaves the builder empty and skips the deletion.
		if (groupNames.length() > 0) {
			groupNames = groupNames.deleteCharAt(groupNames.length() - 1);
		}
		SimpleLogServer.operation(
				LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(),
				"查询组织",
				"查询结果[组织IDs=" + CMyString.showNull(groups.getIdListAsString())
						+ "][组织名=" + groupNames + "]", "");
	}

	/**
	 * Same listing as queryGroups without the right check and without the log entry.
	 */
	public Groups queryGroupsNoAuth(MethodContext methodContext) throws Exception {
		return findGroups(methodContext);
	}

	/**
	 * Builds the child-group listing: selects WCMGROUP rows whose PARENTID equals the request's
	 * PARENTID, narrowed by any extra filter the request describes, and opens them as the login
	 * user.
	 */
	private Groups findGroups(MethodContext methodContext) throws Exception {
		String tableName = "WCMGROUP";
		// CONTAINSCHILDREN defaults to false, so a request without it sets the CHILDREN JSON
		// special to "false".
		boolean containsChildren = methodContext.getValue(
				"CONTAINSCHILDREN", false);
		WCMJSONHelper.setJSONSpecial("CHILDREN",
				String.valueOf(containsChildren));
		// A missing PARENTID defaults to 0, so the filter matches rows with PARENTID = 0.
		int parentId = methodContext.getValue("PARENTID", 0);

		WCMFilter filter = new WCMFilter(tableName, "PARENTID = ?", "");
		filter.addSearchValues(parentId);
		WCMFilter queryFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext,tableName);
		// The base condition and the request-derived filter are merged, so extra criteria can only
		// narrow the PARENTID match.
		filter.mergeWith(queryFilter);
		WCMJSONHelper.setJSONSpecial("ADMINISTRATOR",Boolean.TRUE.toString());
		return Groups.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}

	/**
	 * Substring search on the group name: GNAME "sales" becomes the pattern "%sales%". No user is
	 * passed to openWCMObjs and no right check or log entry is made here.
	 */
	public Groups queryAllGroupsByName(MethodContext methodContext) throws WCMException {
		String gName = methodContext.getValue("GNAME");
		WCMFilter wcmFilter = new WCMFilter("WCMGROUP", " GNAME like ? ", "");
		wcmFilter.addSearchValues("%" + gName + "%");
		return Groups.openWCMObjs(null, wcmFilter);
	}

	/**
	 * Unlike queryAllGroupsByName, the filter comes entirely from the request's extra filter and
	 * groups are opened for the login user.
	 */
	public Groups queryGroupsByName(MethodContext methodContext) throws Exception {
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMGROUP");
		return Groups.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
	}

	/**
	 * Edits the group when GROUPID is positive, otherwise creates one; then sets name, description
	 * and parent and saves through the manager.
	 */
	public Group saveGroup(MethodContext methodContext) throws WCMException,ParameterError {
		int groupId = methodContext.getValue("GROUPID", 0);
		String groupName = methodContext.getValue("GNAME");
		String groupDesc = methodContext.getValue("GDESC");
		int parentId = methodContext.getValue("PARENTID", 0);

		User loginUser = ContextHelper.getLoginUser();
		Group group;
		// An existing group must be found first, because the edit right is checked against that
		// group object; an unknown id raises ParameterError.
		if (groupId > 0) {
			group = Group.findById(groupId);
			if (group == null) {
				throw new ParameterError("GovGroupServiceProvider.invalid.param");
			}
			String oprKey = "usermgmt.group.modify";
			if (!loginUser.isAdministrator()
					&& !this.oAuthServer.hasRight(loginUser,
							getModuleRightObj(), oprKey)
					&& !this.oAuthServer.hasRight(loginUser, group, oprKey)) {
				throw new AuthError(I18NMessageProperties
						.get("GovGroupServiceProvider.no.right.save.group"));
			}
		} else {
			// Creation has no group to check against, so the fallback right is the global
			// "usermgmt.group.create" key.
			group = Group.createNewInstance();
			String oprKey = "usermgmt.group.create";
			if (!loginUser.isAdministrator()
					&& !this.oAuthServer.hasRight(loginUser,
							getModuleRightObj(), oprKey)
					&& !this.oAuthServer.hasRight(loginUser, oprKey)) {
				throw new AuthError(I18NMessageProperties
						.get("GovGroupServiceProvider.no.right.save.group"));
			}
		}
		// Fields are overwritten from the request even when absent; PARENTID absent means parent
		// 0.
		group.setName(groupName);
		group.setDesc(groupDesc);
		group.setParent(parentId);

		this.iGovGroupMgr.saveGroup(group, ContextHelper.getLoginUser());
		// The log text is chosen by the same GROUPID test as the right check, "modify" versus
		// "create".
		if (groupId > 0) {
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"修改组织",
					"修改了组织[" + group.getName() + "][组织ID=" + group.getId()
							+ "]信息", "");
		} else {
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"新建组织",
					"新建了组织[" + group.getName() + "][组织ID=" + group.getId()
							+ "]信息", "");
		}
		
		return group;
	}

	/**
	 * Looks up a group by GROUPID with no right check and logs the lookup; the group may be null,
	 * in which case the logged name is empty and null is returned.
	 */
	public Group findGroupById(MethodContext _methodContext)throws WCMException {
		int groupId = _methodContext.getValue("GROUPID", 0);
		Group group = Group.findById(groupId);
		 
		SimpleLogServer.operation(
				LogConstant.Module.SYSTEMMANAGEMENT.desc,
				LogUserUtil.getLogUser(),
				"查找组织",
				"查找结果[组织ID=" + groupId + "][组织名称=" + (group == null ? "" : group.getName()) + "]", "");
		return group;
	}

	/**
	 * Deletes the groups listed in GROUPIDS, checking rights per group so that one refused group
	 * does not stop the others.
	 */
	public Reports removeGroups(MethodContext methodContext) throws WCMException,ParameterError {
		String groupIds = methodContext.getValue("GROUPIDS");
		
		Groups groups = Groups.findByIds(ContextHelper.getLoginUser(), groupIds);
		// If none of the ids resolve to a group the whole call fails with ParameterError instead
		// of returning an empty report.
		if (groups.isEmpty()) {
			throw new ParameterError("GovGroupServiceProvider.invalid.groupId");
		}

		User loginUser = ContextHelper.getLoginUser();
		Reports reports = new Reports("删除组织");
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			String oprKey = "usermgmt.group.remove";
			if (!loginUser.isAdministrator()
					&& !this.oAuthServer.hasRight(loginUser,
							getModuleRightObj(), oprKey)
					&& !this.oAuthServer.hasRight(loginUser, group, oprKey)) {
				// A refused group becomes a failed report carrying its name; nothing is logged for
				// it.
				String msg = I18NMessageProperties.get(
						"GovGroupServiceProvider.no.right.remove.group",
						group.getName());
				reports.addFailedReport(msg, null);
			} else {
				// Only groups actually passed to removeGroup get a log entry, and the manager's
				// own report is added as is.
				Report report = this.iGovGroupMgr.removeGroup(group);
				reports.addReport(report);
				SimpleLogServer.operation(
						LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(),
						"删除组织",
						"删除了组织[" + group.getName() + "][组织ID=" + group.getId()
								+ "]", "");
			}
		}
		return reports;
	}

	/**
	 * Adds the USERIDS users to the group; the right check uses the group-specific
	 * "usermgmt.group.adduser" key, and the manager's reports are returned.
	 */
	public Reports addUsers(MethodContext _methodContext) throws WCMException {
		int groupId = _methodContext.getValue("GROUPID", 0);
		String userIds = _methodContext.getValue("USERIDS");
		Group group = Group.findById(groupId);
		Users users = Users.findByIds(ContextHelper.getLoginUser(), userIds);
		User loginUser = ContextHelper.getLoginUser();
		String oprKey = "usermgmt.group.adduser";
		if (!loginUser.isAdministrator()
				&& !this.oAuthServer.hasRight(loginUser, getModuleRightObj(),
						oprKey)
				&& !this.oAuthServer.hasRight(loginUser, group, oprKey)) {
			throw new AuthError(I18NMessageProperties
					.get("GovGroupServiceProvider.no.right.add.user.group"));
		}
		Reports reports = this.iGovGroupMgr.addUsers(group, users,ContextHelper.getLoginUser());
		
		String userNames = "";
		String userIdStr = "";
		// Builds comma-joined lists for the log: users Ann (id 3) and Bo (id 7) give "Ann,Bo" and
		// "3,7"; the checks below trim the final comma only when something was appended.
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			userNames += user.getName()+",";
			userIdStr += user.getId()+",";
		}
		if(!userNames.isEmpty()){
			userNames = userNames.substring(0, userNames.length()-1);
		}
		if(!userIdStr.isEmpty()){
			userIdStr = userIdStr.substring(0, userIdStr.length()-1);
		}
		SimpleLogServer.operation(
				LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"添加用户",
				"在组织[" + group.getName() + "][组织ID=" + group.getId()
						+ "]添加了用户[" + userNames
						+ "][用户IDs=" + userIdStr + "]", "");
		return reports;
	}

	/**
	 * Mirror of addUsers for removal; here the right check runs before the user ids are resolved.
	 */
	public Reports removeUsers(MethodContext methodContext) throws WCMException {
		int groupId = methodContext.getValue("GROUPID", 0);
		String userIds = methodContext.getValue("USERIDS");
		Group group = Group.findById(groupId);
		User loginUser = ContextHelper.getLoginUser();
		String oprKey = "usermgmt.group.removeuser";
		if (!loginUser.isAdministrator()
				&& !this.oAuthServer.hasRight(loginUser, getModuleRightObj(),
						oprKey)
				&& !this.oAuthServer.hasRight(loginUser, group, oprKey)) {
			throw new AuthError(I18NMessageProperties
					.get("GovGroupServiceProvider.no.right.remove.user.group"));
		}
		Users users = Users.findByIds(ContextHelper.getLoginUser(), userIds);
		Reports reports = this.iGovGroupMgr.removeUsers(group, users);
		
		String userNames = "";
		String userIdStr = "";
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			userNames += user.getName()+",";
			userIdStr += user.getId()+",";
		}
		if(!userNames.isEmpty()){
			userNames = userNames.substring(0, userNames.length()-1);
		}
		if(!userIdStr.isEmpty()){
			userIdStr = userIdStr.substring(0, userIdStr.length()-1);
		}
		SimpleLogServer.operation(
				LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"移除用户",
				"从组织[" + group.getName() + "][组织ID=" + group.getId()
						+ "]中移除用户[" + userNames
						+ "][用户ID=" + userIdStr + "]", "");
		return reports;
	}

	/**
	 * Sets the group's order to GROUPORDER (default 0) after the group-specific right check;
	 * returns true whenever no exception was thrown.
	 */
	public boolean setPosition(MethodContext methodContext) throws WCMException {
		int groupId = methodContext.getValue("GROUPID", 0);
		int groupOrder = methodContext.getValue("GROUPORDER", 0);

		Group group = Group.findById(groupId);
		User loginUser = ContextHelper.getLoginUser();
		String oprKey = "usermgmt.group.setposition";
		if (!loginUser.isAdministrator()
				&& !this.oAuthServer.hasRight(loginUser, getModuleRightObj(),
						oprKey)
				&& !this.oAuthServer.hasRight(loginUser, group, oprKey)) {
			throw new AuthError(I18NMessageProperties
					.get("GovGroupServiceProvider.no.right.setposition.group"));
		}
		this.iGovGroupMgr.setPosition(group, groupOrder);
		SimpleLogServer.operation(
				LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"组织排序",
				"调整了组织[" + group.getName() + "][组织ID="
						+ groupId + "]的顺序为[" + groupOrder
						+ "]", "");
		return true;
	}

	/**
	 * Moves each group in GROUPIDS under the group TARGETPARENTID, collecting per-group success or
	 * failure reports rather than aborting on a refused group.
	 */
	public Reports moveGroups(MethodContext methodContext) throws WCMException {
		String groupIds = methodContext.getValue("GROUPIDS");
		int targetParentId = methodContext.getValue("TARGETPARENTID", 0);

		Groups groups = Groups.findByIds(ContextHelper.getLoginUser(), groupIds);

		// The target is looked up once for all groups; TARGETPARENTID defaults to 0.
		Group targetParentGroup = Group.findById(targetParentId);
		User loginUser = ContextHelper.getLoginUser();
		String oprKey = "usermgmt.group.move";
		Reports reports = new Reports("移动组织");
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			if (!loginUser.isAdministrator()
					&& !this.oAuthServer.hasRight(loginUser,
							getModuleRightObj(), oprKey)
					&& !this.oAuthServer.hasRight(loginUser, group, oprKey)) {
				String msg = I18NMessageProperties.get(
						"GovGroupServiceProvider.no.right.move.group",
						new Object[] { group.getName() });
				reports.addFailedReport(msg, null);
			} else {
				this.iGovGroupMgr.moveGroup(group, targetParentGroup,ContextHelper.getLoginUser());
				// A null target is reported and logged as the root organization with id 0.
				String targetParentGroupName = targetParentGroup == null ? "根组织"
						: targetParentGroup.getName();
				int targetParentGroupId = targetParentGroup == null ? 0
						: targetParentGroup.getId();
				String msg = I18NMessageProperties
						.get("GovGroupServiceProvider.success.move.group.to",
								new Object[] { group.getName(),
										targetParentGroupName });
				reports.addSucessedReport(msg);
				SimpleLogServer.operation(
						LogConstant.Module.EDITORCENTER.desc,
						LogUserUtil.getLogUser(),
						"移动组织",
						"移动组织[" + group.getName() + "][组织ID="
								+ group.getId() + "]到组织["
								+ targetParentGroupName + "][组织ID="
								+ targetParentGroupId + "]", "");
			}
		}
		return reports;
	}

	/**
	 * Makes the USERIDS users administrators of the group; both a positive GROUPID and a non-empty
	 * USERIDS are required, else ParameterError.
	 */
	public Reports setAdmin(MethodContext methodContext) throws WCMException,ParameterError {
		Reports reports = null;
		User loginUser = ContextHelper.getLoginUser();
		int groupID = methodContext.getValue("GROUPID", 0);
		String userID = methodContext.getValue("USERIDS");
		// Users and group are resolved before the parameters are validated.
		Users users = Users.findByIds(loginUser, userID) ;
		Group group = Group.findById(groupID);
		
		if (groupID > 0 && userID.length() > 0) {
			String oprKey = "usermgmt.group.setadmin";
			// Unlike the member operations, the fallback right here is the global
			// "usermgmt.group.setadmin" key, not one on the group.
			if (!loginUser.isAdministrator()
					&& !this.oAuthServer.hasRight(loginUser,getModuleRightObj(),oprKey)
					&& !this.oAuthServer.hasRight(loginUser,oprKey)) {
				throw new AuthError(I18NMessageProperties
						.get("GovGroupServiceProvider.no.right.setadmin.group"));
			}
			reports = this.iGovGroupMgr.saveGroupAdmin(group, users,ContextHelper.getLoginUser());
			
			String userNames = "";
			String userIdStr = "";
			for (int i = 0; i < users.size(); i++) {
				User user = (User) users.getAt(i);
				userNames += user.getName()+",";
				userIdStr += user.getId()+",";
			}
			if(!userNames.isEmpty()){
				userNames = userNames.substring(0, userNames.length()-1);
			}
			if(!userIdStr.isEmpty()){
				userIdStr = userIdStr.substring(0, userIdStr.length()-1);
			}
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"设置管理员",
					"将用户[" + userNames + "][用户ID=" + userIdStr
							+ "]设置为组织[" + group.getName() + "][组织ID="
							+ groupID + "]管理员", "");
			
		} else {
			throw new ParameterError(I18NMessageProperties.get("GovGroupServiceProvider.invalid.param"));
		}
		
		return reports;
	}

	/**
	 * Counterpart of setAdmin that removes the administrator role, with the same parameter rule
	 * and a global "usermgmt.group.canceladmin" right fallback.
	 */
	public Reports cancelAdmin(MethodContext methodContext) throws WCMException,ParameterError {
		Reports reports = null;
		User loginUser = ContextHelper.getLoginUser();
		int groupID = methodContext.getValue("GROUPID", 0);
		String userID = methodContext.getValue("USERIDS");
		Group group = Group.findById(groupID);
		Users users = Users.findByIds(loginUser, userID) ;

		if (groupID > 0 && userID.length() > 0) {
			String oprKey = "usermgmt.group.canceladmin";
			if (!loginUser.isAdministrator()
					&& !this.oAuthServer.hasRight(loginUser,getModuleRightObj(),oprKey)
					&& !this.oAuthServer.hasRight(loginUser,oprKey)) {
				throw new AuthError(I18NMessageProperties
						.get("GovGroupServiceProvider.no.right.canceladmin.group"));
			}
			reports = this.iGovGroupMgr.cancelGroupAdmin(group, users,ContextHelper.getLoginUser());
			
			String userNames = "";
			String userIdStr = "";
			for (int i = 0; i < users.size(); i++) {
				User user = (User) users.getAt(i);
				userNames += user.getName()+",";
				userIdStr += user.getId()+",";
			}
			if(!userNames.isEmpty()){
				userNames = userNames.substring(0, userNames.length()-1);
			}
			if(!userIdStr.isEmpty()){
				userIdStr = userIdStr.substring(0, userIdStr.length()-1);
			}
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"取消管理员",
					"取消用户[" + userNames + "][用户ID=" + userIdStr
							+ "]在组织[" + group.getName() + "][组织ID="
							+ groupID + "]的管理员身份", "");
		} else {
			throw new ParameterError(I18NMessageProperties.get("GovGroupServiceProvider.invalid.param"));
		}
		
		return reports;
	}

	/**
	 * Creates a fresh system-management right object on each call; the right checks pass it to
	 * hasRight to test module-level rights.
	 */
	private CMSObj getModuleRightObj() throws WCMException {
		return RightSysMgmtObj.createNewInstance();
	}
}
