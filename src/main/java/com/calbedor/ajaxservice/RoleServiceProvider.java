/*
 * Exposes role management operations to the web service layer: each public method takes a
 * MethodContext, reads its parameters, checks the login user's rights and delegates to RoleMgr,
 * GroupRoleMgr or the persistent finders. Reads return single roles, role lists or a site-keyed
 * map of role-user records, while writes create or edit roles, delete them, and assign users to
 * roles or roles to users. The same rights pattern recurs: administrators bypass most checks, role
 * managers may edit roles and their membership, and a group manager of a user may add only roles
 * the manager can manage. No state is kept between calls, and manager objects are fetched from
 * DreamFactory on demand.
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
 * Stateless provider; every method reads the login user from ContextHelper at call time rather
 * than holding it.
 */
public class RoleServiceProvider implements IGlueServiceProvider {

    public Object findById(MethodContext mctx) throws Throwable {
        // Uses the context's single object id; a missing role becomes a WCMException instead of a
        // null result.
        Role role = Role.findById(mctx.getObjectId());
        if (role == null)
            throw new WCMException("指定的角色[RoleId" + mctx.getObjectId() + "]没有找到");
        return role;
    }

    public Object findByIds(MethodContext mctx) throws Throwable {
        // Role lookup is scoped to the login user and passes the context's id list through
        // unchanged.
        return Roles.findByIds(ContextHelper.getLoginUser(), mctx.getObjectIds());
    }

    /**
     * 获取当前用户可以管理的角色
     */
    public Object query(MethodContext mctx) throws Throwable {
        // The context's extra filter narrows the roles the login user may manage.
        return getRoleMgr().getRolesForUser(ContextHelper.getLoginUser(), mctx.getExtraWCMFilter());
    }

    /**
     * 删除ObjectIds指定的角色（只有系统管理员或角色管理员可以删除）
     */
    public void delete(MethodContext mctx) throws Throwable {
        User user = ContextHelper.getLoginUser();
        RoleMgr roleMgr = getRoleMgr();
        // Both conditions must fail to reject, so either an administrator or a role manager may
        // delete.
        if ((!user.isAdministrator()) && (!roleMgr.isRoleManagers(user)))
            throw new WCMException("只有系统管理员或角色管理员能删除角色");
        // The loop runs over what findByIds returns for the login user, not over the raw id list.
        Roles roles = Roles.findByIds(user, mctx.getObjectIds());
        for (int i = 0; i < roles.size(); i++)
            roleMgr.delete((Role) roles.getAt(i), true);
    }

    /**
     * 将指定用户的角色设置为CurrRoleIds中的角色（添加缺少的，移除多余的）
     *
     * @param mctx
     * @throws Throwable
     */
    public void saveRoles(MethodContext mctx) throws Throwable {
        User loginUser = ContextHelper.getLoginUser();
        // A missing or non-positive UserId skips the whole block and reaches the invalid-id
        // exception at the end.
        int nUserId = mctx.getValue("UserId", 0);
        // CurrRoleIds is the full target set; a role the user has outside it may be removed below.
        Roles currRoles = Roles.findByIds(loginUser, mctx.getValue("CurrRoleIds"));
        if (nUserId > 0) {
            User user = User.findById(nUserId);
            if (user == null) {
                throw new WCMException(I18NMessage.get(GroupServiceProvider.class, "UserServiceProvider.label4",
                        "没有找到ID为[") + nUserId + "]" + I18NMessage.get(GroupServiceProvider.class,
                        "UserServiceProvider.label3", "的用户！"));
            }
            Roles userRoles = user.getRoles();
            RoleMgr roleMgr = new RoleMgr();
            //验证是否有权限修改该用户的角色
            Roles roles = null;
            // Security administrators skip the checks and leave roles null, which later lets every
            // unrequested role be removed.
            if (!loginUser.isSecurityAdmin()) {
                if (!getUserMgr().isManagerOfUser(user))
                    throw new WCMException("您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
                // roles holds what the login user may manage and is matched by role id below.
                roles = roleMgr.getRolesForUser(loginUser, null);
                for (int i = 0; i < currRoles.size(); i++) {
                    Role role = (Role) currRoles.getAt(i);
                    // A requested role the user already has passes even when unmanageable, so
                    // resubmitting an unchanged list does not fail; only new additions need
                    // management rights.
                    if (userRoles.indexOf(role) < 0 && roles.indexOf(role.getId()) < 0)
                        throw new WCMException("您没有向角色[RoleId=" + role.getId() + "]中添加用户的权限！");
                }
            }
            // Adds each requested role the user does not yet have.
            for (int i = 0; i < currRoles.size(); i++) {
                if (userRoles.indexOf(currRoles.getAt(i)) < 0) {
                    roleMgr.addUser(user, (Role) currRoles.getAt(i));
                }
            }
            //不能管理的角色保持不变
            for (int i = 0; i < userRoles.size(); i++) {
                // Removes a current role missing from the request only if the login user may
                // manage it; e.g. the user has roles 5 and 7, the request is 5, and the login user
                // manages only 5: role 7 stays because it is not in roles.
                if (currRoles.indexOf(userRoles.getAt(i)) < 0
                        && (roles == null || roles.indexOf(userRoles.getAt(i).getId()) >= 0)) {
                    roleMgr.removeUser(user, (Role) userRoles.getAt(i));
                }
            }
            // Returning here keeps the invalid-id exception below from firing after a successful
            // update.
            return;
        }
        throw new WCMException(I18NMessage.get(GroupServiceProvider.class, "UserServiceProvider.label8",
                "获取的用户ID不正确！"));
    }

    public int save(MethodContext mctx) throws Throwable {
        // An object id of zero or less means create; a positive id edits the stored role.
        int nRoleId = mctx.getObjectId();
        int nRoleType = mctx.getValue("RoleType", 0);

        int nRange = mctx.getValue("Range", 0);
        String strGroupIds = mctx.getValue("GroupIds");
        User user = ContextHelper.getLoginUser();

        Role role;
        if (nRoleId <= 0)
            role = Role.createNewInstance();
        else {
            role = Role.findById(nRoleId);

            // For an existing role the stored type and range replace the request's values, so the
            // rights checks and the group step use what is saved, not what is sent.
            nRoleType = role.getRoleType();
            nRange = role.getRoleRange();
        }

        //检验当前登录用户是否有权限
        this.validateRight(user, nRoleType, nRange);
        this.validateRight(user, strGroupIds);

        // Copies request fields onto the role, excluding ObjectId.
        role = (Role) WCMAJAXServiceHelper.setWCMObjectProperties(user, mctx, role, new String[] {"ObjectId"});
        // A type change is rejected after copying but before save, so nothing is persisted.
        if (role.isChangeProperty("RoleType"))
            throw new WCMException("不能修改角色的类型");

        role.save(user);

		//如果是普通（特定）角色，则保存角色的所属组织信息
		if (	(nRoleType == 0) &&(
        //如果是站点角色，则判断角色类型也要符合，否则不做保存操作
        		(nRange==0)
        		) ) {
            // Replaces the role's group links with the groups found for GroupIds; other type and
            // range combinations leave existing links untouched.
            Groups groups = Groups.findByIds(user, strGroupIds);
            getGroupRoleMgr().setGroups(role, groups);
        }          
        
        // Returns the id of the saved role, whether new or existing.
        return role.getId();
    }

    /**
     * Administrators pass; otherwise type must not be -1, range must be neither -1 nor 1, and the
     * user must be a role manager. E.g. type 0 with range 0 goes to the role manager check, while
     * type 0 with range 1 throws at once.
     */
    private void validateRight(User user, int nRoleType, int nRange) throws WCMException {
        if (user.isAdministrator())
            return;

        //只能创建特定角色
        //特定角色只能由系统管理员或角色管理员创建
        if ((nRoleType != -1) && (nRange != -1) && (nRange != 1)) {
            if (!getRoleMgr().isRoleManagers(user))
                throw new WCMException("仅有系统管理员或角色管理员可以创建特定角色");
        }
        //只有系统管理员才能创建系统级角色
        else
            throw new WCMException("仅有系统管理员可以创建系统级角色或对所有组织可能的角色");
    }

    /**
     * Requires the login user to administer every listed group; an empty id list or an
     * administrator passes immediately.
     */
    private void validateRight(User user, String strGroupIds) throws WCMException {
        if (CMyString.isEmpty(strGroupIds)) return;
        if (user.isAdministrator()) return;
        GroupMgr groupMgr = this.getGroupMgr();

		//如果当前用户不为系统管理员，则不能在非组织管理员的组织上创建角色
		//检查当前用户是否为各个组织的组织管理员，如果存在某个不是，则直接抛出异常
        Groups groups = Groups.findByIds(ContextHelper.getLoginUser(), strGroupIds);

        int nCount = groups.size();
        for (int i = 0; i < nCount; i++) {
            Group group = (Group) groups.getAt(i);
            // Null entries are skipped; the first group the user does not administer ends the loop
            // with an exception.
            if (	(group != null) && 
            		!groupMgr.isAdministrator(group, user,true)) {
                throw new WCMException("不能在非组管理员的组织上创建角色");
            }
        }
    }

    /**
     * Builds a parameterised condition from the optional RoleType and Viewable values and merges
     * it into the context's filter before querying.
     */
    public Roles getRolesForCurrUser(MethodContext mctx) throws Throwable {
        User user = ContextHelper.getLoginUser();
        String strRoleType = mctx.getValue("RoleType");
        String strViewable = mctx.getValue("Viewable");
        boolean bIncludeEveryone = mctx.getValue("IncludeEveryone", false);

        String strCond = "";
        if (!CMyString.isEmpty(strRoleType)) strCond += "RoleType=?";
        if (!CMyString.isEmpty(strViewable)) {
            if (strCond != "") strCond += " and ";
            strCond += "Viewable=?";
        }
        WCMFilter extraWCMFilter = new WCMFilter("", strCond, "");
        // Search values are added in the same order the placeholders were appended, RoleType then
        // Viewable; a non-numeric value makes Integer.parseInt throw NumberFormatException.
        if (!CMyString.isEmpty(strRoleType)) extraWCMFilter.addSearchValues(Integer.parseInt(strRoleType));
        if (!CMyString.isEmpty(strViewable)) extraWCMFilter.addSearchValues(Integer.parseInt(strViewable));

        WCMFilter subFilter = mctx.getExtraWCMFilter();
        subFilter.mergeWith(extraWCMFilter);

        // IncludeEveryone defaults to false when absent.
        return getRoleMgr().getRolesForUser(user, subFilter, bIncludeEveryone);
    }

    /**
     * 获取指定用户在各个站点下的角色用户信息（仅理论上的信息，没有剔除LOOKSEE和EVERYONE角色）
     */
    public Map getSiteRoleUsersInfo(MethodContext mctx) throws WCMException {
        int nUserId = mctx.getValue("UserId", 0);
        User user = User.findById(nUserId);
        if (	user == null) {
            throw new WCMException("指定的用户[UserId" + nUserId + "]不存在");
		}

		// Fetches the user's role-user records, which are then grouped by site.
		RoleUsers roleUsers = getRoleMgr().getRoleUsers(user, null);

		Map map = new HashMap();

		int nCount = roleUsers.size();
		for (int i = 0; i < nCount; i++) {
			RoleUser roleUser = (RoleUser) roleUsers.getAt(i);
            if (	roleUser == null) continue;
            // Site ids become Integer keys of a map from site id to a List of RoleUser records;
            // e.g. rows at sites 3, 3 and 5 yield {3=[a,b], 5=[c]}.
            Integer siteKey = new Integer(roleUser.getSiteId());

			//验证数据的合法性
			if (isDirtyData(roleUser)) continue;

			// Records rejected by isDirtyData never reach the map, so a site with only such
			// records has no key.
			List userList = (List) map.get(siteKey);
			if (userList == null) {
				userList = new ArrayList();
				map.put(siteKey, userList);
			}

			userList.add(roleUser);
		}

        return map;
    }

    /**
     * A record is dirty when its role no longer exists or its site id does not fit the role kind:
     * a system role at site -1, or a non-system role at site 0.
     */
    private boolean isDirtyData(RoleUser roleUser) throws WCMException {
        if (	roleUser == null) return true;

        Role role = Role.findById(roleUser.getRoleId());
        if (	role == null) return true;

        int nSiteId = roleUser.getSiteId();
        if (	(role.isSystemRole()) && (nSiteId == -1))
            return true;
        if (	(!role.isSystemRole()) && (nSiteId == 0))
            return true;

        return false;
    }

    public void saveRoleUsers(MethodContext mctx) throws Throwable {
        int nRoleId = mctx.getValue("RoleId", 0);
        Role role = Role.findById(nRoleId);
        if (	role == null) {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
		}

		// Routes by stored type: type -1 goes to the site-scoped path, every other type to the
		// special-role path, which itself accepts only type 0.
		if (role.getRoleType() == -1)
			saveUsersOfSystemRoleOnSite(mctx);
		else
			saveUsersOfSpecialRole(mctx);
    }

	/**
	 * 对指定站点下的一个系统角色添加用户(覆盖原有的信息)
	 * @param mctx
	 */
    public void saveUsersOfSystemRoleOnSite(MethodContext mctx) throws Throwable {
		User user = ContextHelper.getLoginUser();

        // SiteId defaults to 0 when absent.
        int nSiteId = mctx.getValue("SiteId", 0);
        //该接口只能为系统角色指定用户
        int nRoleId = mctx.getValue("RoleId", 0);
        Role role = Role.findById(nRoleId);
        if (	role == null) {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
		}

		// Only type -1 roles are accepted here.
		if (role.getRoleType() != -1) {
            throw new WCMException("非系统级角色[RoleId" + nRoleId + "]不能使用该接口");
		}

		RoleMgr roleMgr = getRoleMgr();
		//只有系统管理员或角色管理员有权给系统角色指定用户（这里并没有角色继承的功能）
		if (	(!user.isAdministrator()) && (!roleMgr.isRoleManagers(user))) {
            throw new WCMException("只有系统管理员或角色管理员能给系统级角色添加用户");
		}

		//获取用户的ID列表
        String strIds = mctx.getValue("UserIds");
        Users users = Users.findByIds(ContextHelper.getLoginUser(), strIds);

		// Replaces the role's users at nSiteId with the users found for the login user.
		roleMgr.setRoleUsers(role, nSiteId, users);
    }

    /**
     * 对一个特定角色设置用户（覆盖原有的信息）
     *
     * @param mctx
     * @throws Throwable
     */
    public void saveUsersOfSpecialRole(MethodContext mctx) throws Throwable {
        User user = ContextHelper.getLoginUser();
        //只可以为特定角色指定用户
        int nRoleId = mctx.getValue("RoleId", 0);
        Role role = Role.findById(nRoleId);
        if (role == null) {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
        }
        // Only type 0 roles are accepted here.
        if (role.getRoleType() != 0) {
            throw new WCMException("非特定角色[RoleId" + nRoleId + "]不能使用该接口");
        }

        //获取用户的ID列表
        String strIds = mctx.getValue("UserIds");
        Users users = Users.findByIds(ContextHelper.getLoginUser(), strIds);

        RoleMgr roleMgr = getRoleMgr();
        //只有系统管理员或角色管理员有权给特定角色（这里并没有角色继承的功能）
        if ((!user.isAdministrator()) && (!roleMgr.isRoleManagers(user))) {
            throw new WCMException("只有系统管理员或角色管理员能给特定角色添加用户");
        }
        // Special roles are stored at site -1, consistent with isDirtyData rejecting site 0 for
        // non-system roles.
        roleMgr.setRoleUsers(role, -1, users);
    }

    /**
     * 从指定角色中移除一批用户
     *
     * @param mctx
     * @throws Throwable
     */
    public void removeUsersFromCurrRole(MethodContext mctx) throws Throwable {
        User user = ContextHelper.getLoginUser();
        int nRoleId = mctx.getValue("RoleId", 0);
        Role role = Role.findById(nRoleId);
        int nSiteId = mctx.getValue("SiteId", 0);

        if (role == null) {
            throw new WCMException("指定的角色[RoleId" + nRoleId + "]没有找到");
        }
        //获取用户的ID列表
        String strIds = mctx.getValue("UserIds");
        Users users = Users.findByIds(ContextHelper.getLoginUser(), strIds);
        // A null result is rejected; an empty list passes the check and the loop below does
        // nothing.
        if (users == null) {
            throw new WCMException("没有找到要删除的用户");
        }

        RoleMgr roleMgr = getRoleMgr();
        //只有系统管理员或角色管理员有权从角色中删除用户
        if ((!user.isAdministrator()) && (!roleMgr.isRoleManagers(user))) {
            throw new WCMException("只有系统管理员或角色管理员能删除用户");
        }

        for (int i = 0; i < users.size(); i++) {
            // Each user is removed from the role at the given site, which defaults to 0.
            roleMgr.removeUser(role, nSiteId, (User) users.getAt(i));
        }
    }

    public Roles getSystemRolesOfUser(MethodContext mctx) throws Throwable {
        int nSiteId = mctx.getValue("SiteId", 0);
        int nUserId = mctx.getValue("UserId", 0);
        User user = User.findById(nUserId);
        if (	user == null) {
            throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到");
		}

		WCMFilter extraWCMFilter = mctx.getExtraWCMFilter();
		// The site id and the context filter narrow the system roles returned for the user.
		return getRoleMgr().getSystemRolesOfUser(user, nSiteId, extraWCMFilter);
    }

    /**
     * 对指定用户获取指定的系统角色（覆盖原有的信息）设置
     *
     * @param mctx
     * @throws Throwable
     */
    public void saveSystemRolesOfUser(MethodContext mctx) throws Throwable {
        User loginUser = ContextHelper.getLoginUser();
        int nSiteId = mctx.getValue("SiteId", 0);
        int nUserId = mctx.getValue("UserId", 0);
        String strRoleIds = mctx.getValue("RoleIds");

        User user = User.findById(nUserId);
        if (user == null) {
            throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到！");
        }

        RoleMgr roleMgr = getRoleMgr();
        // Administrators skip the check; others must be a group manager of the user.
        if (!(loginUser.isAdministrator())) {
            UserMgr mgr = getUserMgr();
            if (!mgr.isManagerOfUser(user)) {
                throw new WCMException("您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
            } else {
                Roles rolesOfLogin = roleMgr.getRolesForUser(loginUser, null);
                // Each requested role must either be manageable by the login user or already be
                // held by the user at this site, which the RoleUsers query tests; a null query
                // result lets the role through.
                int[] roleIds = CMyString.splitToInt(strRoleIds, ",");
                for (int i = 0; i < roleIds.length; i++) {
                    WCMFilter filter = new WCMFilter("", "userid=" + user.getId() + " and roleid=" + roleIds[i] +
                                                         " and siteid=" + nSiteId, "");
                    RoleUsers roleUsers = RoleUsers.openWCMObjs(null, filter);
                    if ((rolesOfLogin.indexOf(roleIds[i]) < 0) && (roleUsers != null) && (roleUsers.size() == 0)) {
                        throw new WCMException("您没有向角色[RoleId=" + roleIds[i] + "]中添加用户的权限！");
                    }
                }
            }
        }
        // Roles are resolved with a null user and replace the user's system roles at the site.
        roleMgr.setSystemRolesOfUser(user, nSiteId, Roles.findByIds(null, strRoleIds));
    }

    public Roles getSpecialRolesOfUser(MethodContext mctx) throws Throwable {
        int nUserId = mctx.getValue("UserId", 0);
        User user = User.findById(nUserId);
        if (user == null) throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到");

        WCMFilter extraWCMFilter = mctx.getExtraWCMFilter();
        return getRoleMgr().getSpecialRolesOfUser(user, extraWCMFilter);
    }

    /**
     * 对指定用户获取指定的特定角色设置
     * 如果当前用户不是管理员，则控制权限
     *
     * @param mctx
     * @throws Throwable
     */
    public void saveSpecialRolesOfUser(MethodContext mctx) throws Throwable {
        User loginUser = ContextHelper.getLoginUser();
        int nUserId = mctx.getValue("UserId", 0);
        User user = User.findById(nUserId);
        if (user == null) {
            throw new WCMException("指定的用户[UserId=" + nUserId + "]没有找到");
        }

        String strSpecialRoleIds = mctx.getValue("SpecialRoleIds");

        RoleMgr roleMgr = getRoleMgr();
        if (!(loginUser.isAdministrator())) {
            UserMgr mgr = getUserMgr();
            if (!mgr.isManagerOfUser(user)) {
                throw new WCMException("您不是当前用户的组管理员，没有修改该用户角色信息的权限！");
            } else {
                Roles rolesOfLogin = roleMgr.getRolesForUser(loginUser, null);
                int[] roleIds = CMyString.splitToInt(strSpecialRoleIds, ",");
                for (int i = 0; i < roleIds.length; i++) {
                    // Existing special-role membership is checked at site -1, the site the
                    // special-role save path writes.
                    WCMFilter filter = new WCMFilter("", "userid=" + user.getId() + " and roleid=" + roleIds[i] +
                                                         " and siteid=-1", "");
                    RoleUsers roleUsers = RoleUsers.openWCMObjs(null, filter);
                    if ((rolesOfLogin.indexOf(roleIds[i]) < 0) && (roleUsers != null) && (roleUsers.size() == 0)) {
                        throw new WCMException("您没有向角色[RoleId=" + roleIds[i] + "]中添加用户的权限！");
                    }
                }
            }
        }
        // Replaces the user's special roles with the requested set.
        roleMgr.setSpecailRolesOfUser(user, Roles.findByIds(null, strSpecialRoleIds));
    }

    private RoleMgr getRoleMgr() {
        // Each manager getter asks DreamFactory for an object by its registered id on every call.
        return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
    }

    private GroupMgr getGroupMgr() {
        return (GroupMgr) DreamFactory.createObjectById("GroupMgr");
    }

    private GroupRoleMgr getGroupRoleMgr() {
        return (GroupRoleMgr) DreamFactory.createObjectById("GroupRoleMgr");
    }

    private UserMgr getUserMgr() {
        return (UserMgr) DreamFactory.createObjectById("UserMgr");
    }
}
