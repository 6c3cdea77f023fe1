/*
 * Serves the role-related AJAX calls made by the signed-in user. It creates and edits roles and
 * links roles to users, either per site for system roles or with site -1 for special roles. It
 * also reads a user's existing role links. Each write method reads its parameters from the
 * MethodContext, looks up the target user or role, and throws WCMException if it is missing.
 * Rights are checked before any write: a security admin always passes. Otherwise the caller must
 * be a role manager, or must manage the target user and the roles being granted. The working
 * managers come from DreamFactory by ID.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.GroupRoleMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.RoleUsers;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色管理的AJAX服务提供组件
 */
public class RoleServiceProvider implements IGlueServiceProvider {
	/**
	 * @see IGlueServiceProvider#delete(MethodContext)
	 */
	@Override
	public void delete(MethodContext _methodContext) throws Throwable {
	}

	/**
	 * @see IGlueServiceProvider#query(MethodContext)
	 */
	@Override
	public Object query(MethodContext _methodContext) throws Throwable {
		return null;
	}

	/**
	 * 批量添加角色信息（修改指定用户所拥有的角色）
	 * @param _methodContext 方法上下文
	 */
	public void saveRoles(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();

		// A missing UserId defaults to 0, and the final else branch rejects it like any other
		// non-positive ID.
		int nUserId = _methodContext.getValue("UserId", 0);
		//解析当前角色IDs
		Roles currRoles = Roles.findByIds(loginUser, _methodContext.getValue("CurrRoleIds"));
		User currUser = null;
		if (nUserId > 0) {
			currUser = User.findById(nUserId);
			if (currUser == null)
				throw new WCMException(I18NMessage.get(GroupServiceProvider.class,"UserServiceProvider.label4","没有找到ID为[")+nUserId+"]"+I18NMessage.get(GroupServiceProvider.class,"UserServiceProvider.label3","的用户！"));
			// origRoles are the user's roles before this request. Comparing them with currRoles
			// gives the roles to add and the roles to remove, so roles present in both are never
			// touched.
			Roles origRoles = currUser.getRoles();
			//提交时没有改变的各角色，不必作修改。
			RoleMgr roleMgr = new RoleMgr();
			//验证是否有权限修改该用户的角色
			Roles roles = null;
			// A non-admin must manage the target user and may only add roles they can manage
			// themselves. A role the user already had passes even if the caller cannot manage it.
			// For example, with currRoles {A,B}, origRoles {A} and a caller who manages neither, A
			// passes and B throws.
			if (!loginUser.isSecurityAdmin()) {
				if (!getUserMgr().isManagerOfUser(currUser))
					throw new WCMException("您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
				// roles stays null for security admins, and the removal loop below reads null as
				// leave to remove any role.
				roles = roleMgr.getRolesForUser(loginUser, null);
				for (int i = 0; i < currRoles.size(); i++) {
					Role role = (Role) currRoles.getAt(i);
					if (origRoles.indexOf(role) < 0 && roles.indexOf(role.getId()) < 0)
						throw new WCMException("您没有向角色[RoleId=" + role.getId() + "]中添加用户的权限！");
				}
			}
			for (int i = 0; i < currRoles.size(); i++) {
				// Only submitted roles missing from origRoles are added.
				if (origRoles.indexOf(currRoles.getAt(i)) < 0)
					roleMgr.addUser(currUser, (Role) currRoles.getAt(i));
			}
			//不能管理的角色保持不变
			for (int i = 0; i < origRoles.size(); i++) {
				// An original role is removed only when it was left out of the submission and the
				// caller can manage it (or roles is null for an admin). Roles the caller cannot
				// manage stay assigned even when the form omits them.
				if (currRoles.indexOf(origRoles.getAt(i)) < 0
						&& (roles == null || roles.indexOf(origRoles.getAt(i).getId()) >= 0))
					roleMgr.removeUser(currUser, (Role) origRoles.getAt(i));
			}
		} else
			throw new WCMException(I18NMessage.get(GroupServiceProvider.class,"UserServiceProvider.label8","获取的用户ID不正确！"));
	}

	/**
	 * 角色对象保存
	 * @param _methodContext 方法上下文
	 * @return 操作的对象的ID
	 */
	@Override
	public int save(MethodContext _methodContext) throws Throwable {
		int nObjectId = _methodContext.getObjectId();
		int nRoleType = _methodContext.getValue("RoleType", 0);
		int nRoleRange = _methodContext.getValue("Range", 0);
		String sGroupIds = _methodContext.getValue("GroupIds");
		Role role;

		User loginUser = ContextHelper.getLoginUser();

		// ObjectId <= 0 creates a new role. For an existing role, the stored type and range
		// replace the submitted values, so the rights checks judge the role as it really is.
		if (nObjectId <= 0) {
			role = Role.createNewInstance();
		} else {
			role = Role.findById(nObjectId);
			nRoleType = role.getRoleType();
			nRoleRange = role.getRoleRange();
		}

		// Both checks run before the request values are copied into the role or saved, so a
		// refused caller changes nothing.
		validateRight(loginUser, nRoleType, nRoleRange);
		validateRight(loginUser, sGroupIds);

		String[] _pLogicFields = {"ObjectId"};
		role = (Role) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, role, _pLogicFields);

		// This check runs after the request values are copied in and before save, so a request
		// that changes RoleType is refused and the stored role stays as it was.
		if (role.isChangeProperty("RoleType"))
			throw new WCMException("不能修改角色的类型");
		role.save(loginUser);

		// Group links are written only for roles with type 0 and range 0, using the GroupIds
		// already checked by validateRight.
		if (nRoleType == 0 && nRoleRange == 0)
			getGroupRoleMgr().setGroups(role, Groups.findByIds(loginUser, sGroupIds));

		return role.getId();
	}

	/**
	 * Security admins pass. For anyone else, type -1, range -1 or range 1 is refused outright.
	 * Every other combination still requires the caller to be a role manager; for example, type 0
	 * with range 0 passes for a role manager.
	 */
	private void validateRight(User loginUser, int nRoleType, int nRoleRange) throws WCMException {
		if (loginUser.isSecurityAdmin())
			return;
		if (nRoleType == -1 || nRoleRange == -1 || nRoleRange == 1)
			throw new WCMException("仅有系统管理员可以创建系统级角色或对所有组织可能的角色");
		//只有具有创建角色的权力的用户才可以创建自定义角色。
		RoleMgr roleMgr = getRoleMgr();
		if (!roleMgr.isRoleManagers(loginUser))
			throw new WCMException("仅有系统管理员或角色管理员可以创建特定角色");
	}

	/**
	 * An empty GroupIds or a security admin passes. Otherwise the caller must administer every
	 * listed group that is found, so a single group they do not administer refuses the whole
	 * request.
	 */
	private void validateRight(User loginUser, String sGroupdIds) throws WCMException {
		if (CMyString.isEmpty(sGroupdIds))
			return;
		if (loginUser.isSecurityAdmin())
			return;
		//只有组管理员才可以在该组织上创建角色。
		GroupMgr groupMgr = getGroupMgr();
		Groups groups = Groups.findByIds(ContextHelper.getLoginUser(), sGroupdIds);
		Group group;
		for (int i = 0, length = groups.size(); i < length; i++) {
			group = (Group) groups.getAt(i);
			if (group != null && !groupMgr.isAdministrator(group, loginUser, true))
				throw new WCMException("不能在非组管理员的组织上创建角色");
		}
	}

	/**
	 * 获取当前用户可以管理的角色信息
	 * @param _methodContext 方法上下文
	 * @return 角色信息
	 */
	public Roles getRolesForCurrUser(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		String sRoleType = _methodContext.getValue("RoleType");
		String sViewable = _methodContext.getValue("Viewable");
		boolean bIncludeEveryone = _methodContext.getValue("IncludeEveryone", false); //include Everyone role or not

		//建立筛选条件
		String sWhere = "";
		// Each non-empty parameter adds one placeholder, joined with "and". The values are added
		// below in the same order, RoleType then Viewable, so they line up with the placeholders.
		if (!CMyString.isEmpty(sRoleType))
			sWhere += "RoleType=?";
		if (!CMyString.isEmpty(sViewable)) {
			if (sWhere != "")
				sWhere += " and ";
			sWhere += "Viewable=?";
		}
		WCMFilter filter = new WCMFilter("", sWhere, "");
		// Integer.parseInt throws NumberFormatException if either parameter is not numeric.
		if (!CMyString.isEmpty(sRoleType))
			filter.addSearchValues(Integer.parseInt(sRoleType));
		if (!CMyString.isEmpty(sViewable))
			filter.addSearchValues(Integer.parseInt(sViewable));

		// The caller's extra filter absorbs this one. bIncludeEveryone decides whether the
		// Everyone role appears in the result.
		WCMFilter extraFilter = _methodContext.getExtraWCMFilter();
		extraFilter.mergeWith(filter);

		return getRoleMgr().getRolesForUser(loginUser, extraFilter, bIncludeEveryone);
	}

	/**
	 * 获取指定用户的各个角色关系，并按站点分组
	 * @param _context 方法上下文
	 * @return 以站点ID为键，以该站点下的角色用户关系列表为值的映射表。
	 */
	public Map getSiteRoleUsersInfo(MethodContext _context) throws WCMException {
		int nUserId = _context.getValue("UserId", 0);
		//检索用户信息
		User currUser = User.findById(nUserId);
		if (currUser == null)
			throw new WCMException("指定的用户[UserId" + nUserId + "]不存在");
		//查找用户的角色关系
		RoleUsers roleUsers = getRoleMgr().getRoleUsers(currUser, null);

		// Keys are site IDs as Integer, and each value lists that site's RoleUser links in the
		// order getRoleUsers returned them. A user with no links gives an empty map.
		Map sitesMap = new HashMap();
		for (int i = 0, length = roleUsers.size(); i < length; i++) {
			RoleUser roleUser = (RoleUser) roleUsers.getAt(i);
			if (roleUser == null)
				continue;
			Integer oSiteId = new Integer(roleUser.getSiteId());
			// Links that isDirtyData rejects are dropped before grouping.
			if (isDirtyData(roleUser))
				continue;
			List roleUserList = (List) sitesMap.get(oSiteId);
			if (roleUserList == null) {
				roleUserList = new ArrayList();
				sitesMap.put(oSiteId, roleUserList);
			}
			roleUserList.add(roleUser);
		}
		return sitesMap;
	}

	/**
	 * A link is rejected when its role no longer exists, or when its site ID does not suit the
	 * role kind: a system role at site -1, or a non-system role at site 0. Any other site ID
	 * passes for both kinds.
	 */
	private boolean isDirtyData(RoleUser _roleUser) throws WCMException {
		if (_roleUser == null)
			return true;
		Role role = Role.findById(_roleUser.getRoleId());
		if (role == null)
			return true;
		int nSiteId = _roleUser.getSiteId();

		return (role.isSystemRole() && nSiteId == -1) ||
		    (!role.isSystemRole() && nSiteId == 0);
	}

	/**
	 * 设置角色与用户之关系
	 * @param _methodContext 方法上下文
	 */
	public void saveRoleUsers(MethodContext _methodContext) throws Throwable {
		int nRoleId = _methodContext.getValue("RoleId", 0);
		//获取要设置的角色
		Role role = Role.findById(nRoleId);
		if (role == null)
			throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
		// Type -1 goes to the per-site path and every other type to the special-role path, which
		// rejects anything but type 0. Both paths look the role up again.
		if (role.getRoleType() == -1)
			saveUsersOfSystemRoleOnSite(_methodContext);
		else
			saveUsersOfSpecialRole(_methodContext);
	}

	//在指定的站点中，给系统角色添加用户。
	public void saveUsersOfSystemRoleOnSite(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		// SiteId defaults to 0 when the request does not give one.
		int nSiteId = _methodContext.getValue("SiteId", 0);
		int nRoleId = _methodContext.getValue("RoleId", 0);

		//获取要设置的角色
		Role role = Role.findById(nRoleId);
		if (role == null)
			throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
		if (role.getRoleType() != -1)
			throw new WCMException("非系统级角色[RoleId" + nRoleId + "]不能使用该接口");
		//验证是否有权力给系统角色添加用户。
		RoleMgr roleMgr = getRoleMgr();
		// No manager-of-user check applies here: any security admin or role manager may set a
		// system role's users.
		if (!loginUser.isSecurityAdmin() && !roleMgr.isRoleManagers(loginUser))
			throw new WCMException("只有系统管理员或角色管理员能给系统级角色添加用户");
		//解析要设置的用户
		String sUserIds = _methodContext.getValue("UserIds");
		Users users = Users.findByIds(ContextHelper.getLoginUser(), sUserIds);

		roleMgr.setRoleUsers(role, nSiteId, users);
	}

	//当前角色是特定角色时，设置角色与用户的关系。
	public void saveUsersOfSpecialRole(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		int nRoleId = _methodContext.getValue("RoleId", 0);
		//获取要设置的角色
		Role role = Role.findById(nRoleId);
		if (role == null)
			throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
		if (role.getRoleType() != 0)
			throw new WCMException("非特定角色[RoleId" + nRoleId + "]不能使用该接口");

		//解析要设置的用户
		String sUserIds = _methodContext.getValue("UserIds");
		// The users are parsed before the rights check, so a refused caller causes a lookup but no
		// write.
		Users users = Users.findByIds(ContextHelper.getLoginUser(), sUserIds);

		RoleMgr roleMgr = getRoleMgr();
		//验证是否有权力把用户添加到角色中。
		if (!loginUser.isSecurityAdmin() && !roleMgr.isRoleManagers(loginUser))
			throw new WCMException("只有系统管理员或角色管理员能给特定角色添加用户");
		roleMgr.setRoleUsers(role, -1, users); //特定角色下的用户的SiteId为-1。
	}

	//对于给定的用户和在指定的站点下指定的角色，去除各个用户。
	public void removeUsersFromCurrRole(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		int nRoleId = _methodContext.getValue("RoleId", 0);
		//要设置的角色
		Role role = Role.findById(nRoleId);
		//要操作的站点
		int nSiteId = _methodContext.getValue("SiteId", 0);

		if (role == null)
			throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");

		//解析要设置的用户
		String sUserIds = _methodContext.getValue("UserIds");
		Users users = Users.findByIds(ContextHelper.getLoginUser(), sUserIds);
		// After this check, only security admins or role managers may continue, and each user
		// found is removed from the role at nSiteId in turn.
		if (users == null)
			throw new WCMException("没有找到要删除的用户");
		RoleMgr roleMgr = getRoleMgr();
		if (!loginUser.isSecurityAdmin() && !roleMgr.isRoleManagers(loginUser))
			throw new WCMException("只有系统管理员或角色管理员能删除用户");
		//把指定的用户删除
		for (int i = 0; i < users.size(); i++)
			roleMgr.removeUser(role, nSiteId, (User) users.getAt(i));
	}

	/**
	 * 取得一个用户在指定站点下拥有的系统角色
	 * @param _methodContext 方法上下文
	 * @return 拥有的系统角色
	 */
	public Roles getSystemRolesOfUser(MethodContext _methodContext) throws Throwable {
		// SiteId defaults to 0. The user, site and the caller's extra filter are passed to RoleMgr
		// as they are.
		int nSiteId = _methodContext.getValue("SiteId", 0);
		//获取用户
		int nUserId = _methodContext.getValue("UserId", 0);
		User currUser = User.findById(nUserId);
		if (currUser == null)
			throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到");

		WCMFilter extraFilter = _methodContext.getExtraWCMFilter();

		RoleMgr roleMgr = getRoleMgr();
		return roleMgr.getSystemRolesOfUser(currUser, nSiteId, extraFilter);
	}

	/**
	 * 为某用户在指定站点下设置系统角色（需要验证本用户是否是其管理者）
	 * @param _methodContext 方法上下文
	 */
	public void saveSystemRolesOfUser(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		int nSiteId = _methodContext.getValue("SiteId", 0);
		int nUserId = _methodContext.getValue("UserId", 0);
		//解析要设置的角色
		String sRoleIds = _methodContext.getValue("RoleIds");

		User currUser = User.findById(nUserId);
		if (currUser == null)
			throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到！");
		RoleMgr roleMgr = getRoleMgr();

		//验证是否有权限将当前用户赋给这些角色！ 
		if (!loginUser.isSecurityAdmin()) {
			if (!getUserMgr().isManagerOfUser(currUser))
				throw new WCMException("您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
			Roles roles = roleMgr.getRolesForUser(loginUser, null);
			int[] aRoleIds = CMyString.splitToInt(sRoleIds, ",");
			for (int i = 0; i < aRoleIds.length; i++) {
				String sWhere = "userid=" + currUser.getId() +
				    " and roleid=" + aRoleIds[i] +
				    " and siteid=" + nSiteId;
				WCMFilter filter = new WCMFilter("", sWhere, "");
				RoleUsers roleUsers = RoleUsers.openWCMObjs(null, filter);
				// Example: if role 5 is not among the caller's roles and no link exists at site 3,
				// the request throws. If a link already exists at site 3, role 5 passes unchanged.
				if (roles.indexOf(aRoleIds[i]) < 0 && roleUsers != null && roleUsers.size() == 0)
					throw new WCMException("您没有向角色[RoleId=" + aRoleIds[i] + "]中添加用户的权限！"); //判断用户是否有管理该角色的权限 
			}
		}

		Roles currRoles = Roles.findByIds(null, sRoleIds);

		roleMgr.setSystemRolesOfUser(currUser, nSiteId, currRoles);
	}

	/**
	 * 取得一个用户拥有的特定角色
	 * @param _methodContext 方法上下文
	 * @return 用户的特定角色信息
	 */
	public Roles getSpecialRolesOfUser(MethodContext _methodContext) throws Throwable {
		//获取用户
		int nUserId = _methodContext.getValue("UserId", 0);
		User currUser = User.findById(nUserId);
		if (currUser == null)
			throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到");

		WCMFilter extraFilter = _methodContext.getExtraWCMFilter();

		RoleMgr roleMgr = getRoleMgr();

		return roleMgr.getSpecialRolesOfUser(currUser, extraFilter);
	}

	/**
	 * 为用户设置特定角色
	 * @param _methodContext 方法上下文
	 */
	public void saveSpecialRolesOfUser(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		int nUserId = _methodContext.getValue("UserId", 0);

		User currUser = User.findById(nUserId);
		if (currUser == null)
			throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到");
		//解析所给角色 
		String specialRoleIds = _methodContext.getValue("SpecialRoleIds");

		RoleMgr roleMgr = getRoleMgr();

		// Same checks as saveSystemRolesOfUser, except the existing-link query uses site -1, the
		// site ID that special-role links carry.
		if (!loginUser.isSecurityAdmin()) {
			if (!getUserMgr().isManagerOfUser(currUser))
				throw new WCMException("您不是当前用户的组管理员，没有修改该用户角色信息的权限！");

			Roles roles = roleMgr.getRolesForUser(loginUser, null);
			int[] aRoleIds = CMyString.splitToInt(specialRoleIds, ",");
			for (int i = 0; i < aRoleIds.length; i++) {
				String sWhere = "userid=" + currUser.getId()
				    + " and roleid=" + aRoleIds[i]
				    + " and siteid=-1";
				WCMFilter filter = new WCMFilter("", sWhere, "");
				RoleUsers roleUsers = RoleUsers.openWCMObjs(null, filter);
				if (roles.indexOf(aRoleIds[i]) < 0 && roleUsers != null && roleUsers.size() == 0)
					throw new WCMException("您没有向角色[RoleId=" + aRoleIds[i] + "]中添加用户的权限！"); //判断用户是否有管理该角色的权限
			}
		}
		Roles currRoles = Roles.findByIds(null, specialRoleIds);

		roleMgr.setSpecailRolesOfUser(currUser, currRoles);
	}

	/**
	 * @see IGlueServiceProvider#findById(MethodContext)
	 */
	@Override
	public Object findById(MethodContext _methodContext) throws Throwable {
		return null;
	}

	/**
	 * @see IGlueServiceProvider#findByIds(MethodContext)
	 */
	@Override
	public Object findByIds(MethodContext _methodContext) throws Throwable {
		return null;
	}

	/**
	 * 获取角色管理器
	 * @return 角色权限管理器组件
	 */
	private RoleMgr getRoleMgr() {
		// Each call asks DreamFactory again; this class keeps no manager in a field.
		return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
	}

	/**
	 * 获取组管理器
	 * @return 组权限管理器组件
	 */
	private GroupMgr getGroupMgr() {
		return (GroupMgr) DreamFactory.createObjectById("GroupMgr");
	}

	/**
	 * 获取用户组角色管理器
	 * @return 用户组角色管理器组件
	 */
	private GroupRoleMgr getGroupRoleMgr() {
		return (GroupRoleMgr) DreamFactory.createObjectById("GroupRoleMgr");
	}

	/**
	 * 获取用户管理器
	 * @return 用户管理器组件
	 */
	private UserMgr getUserMgr() {
		return (UserMgr) DreamFactory.createObjectById("UserMgr");
	}
}
