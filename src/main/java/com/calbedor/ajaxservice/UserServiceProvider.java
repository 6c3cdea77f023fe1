/*
 * Handles the AJAX user operations: delete, query, save, lookups by id, name, role and group, and
 * the list of online users. Each call looks up its services through DreamFactory.createObjectById
 * by name, so no state is kept between requests. save runs in a fixed order: load or create the
 * user, resolve the optional group, check rights, copy the request parameters through
 * WCMAJAXServiceHelper, save through IUserService, then enable the account when a group was given.
 * The role and group lookups allow only system administrators or role or group managers, and group
 * results are further limited by a status filter and by AuthServer rights.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.service.IUserService;
import com.calbedor.service.impl.UserService;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;

/**
 * <font color="red"><b>前端控件: </b></font>
 * 
 * <pre>
 * 用户管理
 * </pre>
 * 
 * <br>
 * 
 * @class {@link UserServiceProvider}
 */
public class UserServiceProvider implements IGlueServiceProvider {

	public void delete(MethodContext context) throws Throwable {
		IUserService service = (IUserService) DreamFactory.createObjectById("IUserService");
		// Deletes every id returned by getObjectIds in one service call.
		service.delete(context.getObjectIds(), false);
	}

	/**
	 * 当前用户可以管理的用户：系统管理员为全部用户，组织管理员为其管理的组织下的用户
	 * 
	 * @parameter Status 用户状态，-1（缺省）为全部
	 */
	public Object query(MethodContext context) throws Throwable {
		IUserService service = (IUserService) DreamFactory.createObjectById("IUserService");
		// With no Status parameter, -1 is passed, which the doc comment above treats as all
		// statuses.
		return service.getCanMgrUsers(context.getValue("Status", -1), null);
	}


	/**
	 * <pre>
	 * 新建或修改用户的信息
	 * </pre>
	 * 
	 * @parameter UserId 用户ID，大于0时为修改
	 * @parameter GroupId 组织ID，大于0时将用户保存到该组织并开通账号
	 * @parameter 其它参数按同名字段设置到用户对象上
	 * 
	 * @return 用户ID
	 */
	public int save(MethodContext context) throws Throwable {
		// 当前用户
		User loginUser = ContextHelper.getLoginUser();
		// 用户ID
		int id = context.getValue("UserId", 0);
		// 组织ID
		int organizationId = context.getValue("GroupId", 0);
		// Assigned in both branches below: a loaded user when UserId > 0, otherwise a new instance
		// whose id is not yet positive.
		User user;
		Group group = null;

		// 修改时查找出对象进行修改
		if (id > 0) {
			user = User.findById(id);
			if (user == null) {
				throw new WCMException(I18NMessage.get(
				        UserServiceProvider.class, "UserServiceProvider.label4",
				        "没有找到ID为[")
				        + id
				        + "]"
				        + I18NMessage.get(UserServiceProvider.class,
				                "UserServiceProvider.label3", "的用户！"));
			}
		} else {
			// 新建一个用户。
			user = User.createNewInstance();
		}

		// 如有组织ID取得组织对象
		if (organizationId > 0) {
			group = Group.findById(organizationId);
			if (group == null) {
				throw new WCMException(I18NMessage.get(
				        UserServiceProvider.class,
				        "GroupServiceProvider.label1", "没有找到ID为[")
				        + organizationId
				        + "]"
				        + I18NMessage.get(UserServiceProvider.class,
				                "GroupServiceProvider.label2", "的组织！"));
			}
		}

		// Rights are checked before any request value is copied, so a refused request leaves the
		// user object untouched.
		validateUserSaveRigth(loginUser, user, group);

		try {
			// When editing, "username" is a clear field, so the name cannot be changed. When
			// creating, the array holds one empty string, which only matches a parameter whose
			// name is empty.
			user = (User) WCMAJAXServiceHelper.setWCMObjectProperties(
			        loginUser, context, user,
			        // 修改用户时不允许改写用户名
			        (id > 0) ? new String[] { "username" }
			                : new String[] { "" });
		} catch (Exception e) {
			// Any failure while copying properties, including the edit-lock check, is reported
			// with one fixed message and the original exception is not attached.
			throw new WCMException(I18NMessage.get(UserServiceProvider.class,
			        "UserServiceProvider.label5", "保存用户时因属性值不正确而失败中止！"));
		}

		IUserService service = (IUserService) DreamFactory
		        .createObjectById("IUserService");
		try {
			// group is null when no GroupId was given, so the service saves the user without
			// placing it in a group.
			service.save(user, group);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(UserServiceProvider.class,
			        "UserServiceProvider.label6", "保存用户失败中止！"), e);
		}

		// The account is enabled only when a group was given, after the user has been saved.
		if (group != null) {
			try {
				service.enable(user);
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(
				        UserServiceProvider.class, "UserServiceProvider.label7",
				        "开通账号失败中止！"));
			}
		}
		// The id is read after service.save, so a new user's id comes from the saved object.
		return user.getId();
	}

	/**
	 * 检查用户保存更改操作是否正确
	 * 
	 * @param loginUser
	 * @param user
	 * @param group
	 * @throws WCMException
	 */
	private void validateUserSaveRigth(User loginUser, User user, Group group)
	        throws WCMException {
		// Cases: no group, or an existing user (id > 0), requires an administrator, the user
		// themself (matched by name) or a manager of the user. A new user with a group skips this
		// block and relies only on the group check below. An existing user with a group must pass
		// both checks.
		if (group == null || user.getId() > 0) { // 无组织或修改已有用户时，只有管理员、用户本人或用户的管理者可以保存
			boolean isSelf = loginUser.getName().equals(user.getName());
			if (loginUser.isAdministrator() || isSelf
			        || ((UserMgr) DreamFactory
			                .createObjectById("UserMgr"))
			                .isManagerOfUser(user)) {

			} else {
				throw new WCMException(
				        1002,
				        I18NMessage
				                .get(
				                        UserService.class,
				                        "UserService.label1",
				                        "您无权保存用户！只有系统管理员或用户自身或用户创建者才可以更改保存用户信息."));
			}
		}
		// Whenever a group is given, the login user must hold a right on that group, whether the
		// user is new or existing.
		if (group != null) {
			if (!AuthServer.hasRight(loginUser, group)) {
				throw new WCMException(
				        1002,
				        I18NMessage
				                .get(UserService.class,
				                        "UserService.label3", "您无权保存用户！"));
			}
		}
	}


	public Object findById(MethodContext context) throws Throwable {
		User user = User.findById(context.getObjectId());
		if (user == null) {
			// Throws instead of returning null, so callers always receive a found user.
			throw new WCMException(I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label4", "没有找到ID为[")
			        + context.getObjectId() + "]"
			        + I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label3", "的用户！"));
		}
		return user;
	}

	public Object findByIds(MethodContext context) throws Throwable {
		// The login user is passed along with the raw ids, so the lookup is made for that user.
		return Users.findByIds(ContextHelper.getLoginUser(), context.getObjectIds());
	}

	/**
	 * <pre>
	 * 获取所有在线用户列表。
	 * </pre>
	 * 
	 * @return 在线用户列表
	 */
	public Users getOnlineUsers() throws Throwable {
		return LoginHelper.getOnlineUsers();
	}

	/**
	 * <pre>
	 * 根据用户名列表取得用户列表。
	 * </pre>
	 * 
	 * @parameter UserNames String true 无 未指定 指定需要查找的用户名，以逗号分隔
	 * @return 找到的用户列表
	 */
	public Users getUsersByNames(MethodContext context) throws WCMException {
		String userNames = context.getValue("userNames");
		// A missing or empty parameter is an error instead of an empty result.
		if (CMyString.isEmpty(userNames)) {
			throw new WCMException(I18NMessage.get(
			        UserServiceProvider.class, "UserServiceProvider.label1",
			        "没有传入[UserNames]，无法根据用户名进行查找!"));
		}
		// Each name is trimmed only for the lookup; a missing name goes into the error list as it
		// was written, with any spaces kept.
		String[] userNameArray = userNames.split(",");
		Users users = Users.createNewInstance(ContextHelper.getLoginUser());
		// Collects every name that is not found, so the loop checks all names before failing and
		// the error lists them all.
		ArrayList list = new ArrayList(2);
		for (int i = 0; i < userNameArray.length; i++) {
			String userName = userNameArray[i];
			User user = User.findByName(userName.trim());
			if (user == null) {
				list.add(userName);
				continue;
			}
			users.addElement(user);
		}
		// Joins the missing names for the message. Example: a, b and c with the default texts give
		// a", "b" 和 "c, and the format's own quotes then produce "a", "b" 和 "c". A single missing
		// name is used as it is.
		if (list.size() != 0) {
			String strMessage = "";
			for (int i = 0; i < list.size(); i++) {
				if (i == (list.size() - 1)) {
					strMessage += list.get(i);
				} else {
					if(i == (list.size() - 2)){
						strMessage += list.get(i)+I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label8", "\" 和 \"");
					}else{
						strMessage += list.get(i) + "\", \"";
					}
					
				}
			}
			strMessage = CMyString.format(I18NMessage.get(
			        UserServiceProvider.class, "UserServiceProvider.label2",
			        "没有找到用户名为  \"{0}\" 的用户"), new String[] { strMessage });
			// Fails as a whole with code 200006 when any name is missing; found users are not
			// returned in that case.
			throw new WCMException(200006,
			        strMessage);
		}
		return users;
	}

	/**
	 * <pre>
	 * 根据指定的角色查找出所有用户.
	 * </pre>
	 * 
	 * @parameter RoleId int true 无 未指定
	 * @return 角色下的用户列表
	 */
	public Users getUsersOfRole(MethodContext context) throws WCMException {
		// Without RoleId, role 0 is looked up, and if none exists the method throws. Each branch
		// loads the role again and checks its rights itself.
		int roleId = context.getValue("RoleId", 0);
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new WCMException("指定的角色[RoleId" + roleId + "]没有找到");
		}
		// 角色类型 -1 为系统级角色
		if (role.getRoleType() == -1) {
			return this.getUsersOfSystemRoleOnSite(context);
		} else {
			// Any type other than -1 goes here, and that method accepts only type 0, so other
			// types end in its exception.
			return this.getUsersOfSpecialRole(context);
		}
	}

	/**
	 * <pre>
	 * 取得指定角色下的用户信息.
	 * </pre>
	 * 
	 * @parameter RoleId int true 无 未指定 必须是系统级角色
	 * @parameter SiteId int true 无 未指定
	 * @return 角色下的用户列表
	 * @throws WCMException
	 */
	public Users getUsersOfSystemRoleOnSite(MethodContext context)
	        throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		int siteId = context.getValue("SiteId", 0);
		int roleId = context.getValue("RoleId", 0);
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new WCMException("指定的角色[RoleId" + roleId + "]没有找到");
		}
		// Only system-level roles (type -1) are served here; a SiteId of 0 is passed on unchanged.
		if (role.getRoleType() != -1) {
			throw new WCMException("非系统级角色[RoleId" + roleId + "]不能使用该接口");
		}
		// Only system administrators and role managers may list the role's users; the caller's
		// extra filter is passed through.
		if (loginUser.isAdministrator() || getRoleMgr().isRoleManagers(loginUser)) {
			WCMFilter extraFilter = context.getExtraWCMFilter();
			return getRoleMgr().getUsersBySystemRoleForUser(role, siteId,
			        extraFilter);
		} else {
			throw new WCMException("只有系统管理员或角色管理员能获取角色下的用户信息");
		}

	}

	/**
	 * <pre>
	 * 取得特定角色下的用户信息.
	 * </pre>
	 * 
	 * @parameter RoleId int true 无 未指定
	 * @return 角色下的用户列表
	 * @throws WCMException
	 */
	public Users getUsersOfSpecialRole(MethodContext context)
	        throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		int roleId = context.getValue("RoleId", 0);
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new WCMException("指定的角色[RoleId" + roleId + "]没有找到");
		}
		// 角色类型 0 为特定角色
		if (role.getRoleType() != 0) {
			throw new WCMException("非特定角色[RoleId" + roleId + "]不能使用该接口");
		}
		RoleMgr roleMgr = getRoleMgr();
		// Same rule as for system roles: administrator or role manager, checked before any users
		// are read.
		boolean canGet = loginUser.isAdministrator()
		        || roleMgr.isRoleManagers(loginUser);
		if (!canGet) {
			throw new WCMException("只有系统管理员或角色管理员能获取角色下的用户信息");
		}
		return roleMgr.getUsersBySpecailForUser(role, context
		        .getExtraWCMFilter());
	}

	/**
	 * Looks up a new RoleMgr through DreamFactory on each call instead of keeping one.
	 */
	private RoleMgr getRoleMgr() {
		return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
	}

	/**
	 * <pre>
	 * 获取指定组织下的用户列表。
	 * </pre>
	 * 
	 * @parameter GroupId int true 无 未指定
	 * @return 组织下的用户列表
	 */
	public Users getUsersOfGroup(MethodContext context) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		int groupId = context.getValue("GroupId", 0);
		Group sGroup = new Group();
		// GroupId 0 means all groups the caller may see; sGroup then stays a blank Group and is
		// not used for the lookups below.
		if (groupId != 0) {
			sGroup = Group.findById(groupId);
			if (sGroup == null) {
				throw new WCMException("指定的组织[GroupId" + groupId + "]没有找到");
			}
		}

		IUserService userService = (IUserService) DreamFactory
		        .createObjectById("IUserService");
		boolean isAdministrator = loginUser.isAdministrator();
		// The first check only asks whether the caller administers some group; a specific group is
		// checked further down.
		boolean canGet = isAdministrator || userService.isAdminOfGroup(loginUser);
		if (!canGet) {
			throw new WCMException("只有系统管理员或组织管理员能获取组织下的用户信息");
		}
		WCMFilter extraFilter = context.getExtraWCMFilter();
		
		// Merges a STATUS=30 AND ISDELETED=0 condition into the caller's filter, so every branch
		// below returns only rows that meet it.
		extraFilter.mergeWith(new WCMFilter("", "STATUS=30 AND ISDELETED=0", ""));
		
		// 获取组织管理对象。
		GroupMgr groupMgr = getGroupMgr();
		// Starts empty and is filled only in the branch for a non-administrator with no GroupId;
		// the other branches replace it.
		Users result = Users.createNewInstance(loginUser);
		if (isAdministrator) { // 管理员获取所有用户或指定组织下的用户
			// Administrators get all users matching the filter when GroupId is 0, otherwise that
			// group's users.
			result = (groupId == 0) ? Users.openWCMObjs(loginUser, extraFilter)
			        : groupMgr.getUsers(sGroup, extraFilter);
		} else { // 非管理员，则只取出有权限的组织下用户
			if (groupId == 0) {
				// Collects the users of each group returned for the login user, appending them to
				// the result one group at a time.
				Groups groups = groupMgr.getGroups(loginUser, null);
				for (int k = 0; k < groups.size(); k++) {
					result.addWith(groupMgr.getUsers((Group) groups.getAt(k),
					        extraFilter, true));
				}
			} else { // 组织管理员获取指定组织下的用户
				// A non-administrator asking for a specific group must hold a right on it, even
				// after passing the first check.
				if (!AuthServer.hasRight(loginUser, sGroup)) {
					throw new WCMException("只有系统管理员或组织管理员能获取组织下的用户信息");
				}
				result = groupMgr.getUsers(sGroup, extraFilter);
			}
		}
		return result;

	}

	private GroupMgr getGroupMgr() {
		return (GroupMgr) DreamFactory
		        .createObjectById("GroupMgr");
	}

}
