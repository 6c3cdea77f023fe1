/*
 * Handles AJAX requests about user accounts, reading parameters from a MethodContext and checking
 * them against the logged-in user from ContextHelper. Managers and services are created by id
 * through DreamFactory on each call. save loads or creates a user, checks rights, copies request
 * properties onto it, saves it into an optional group and enables it only when a group was given.
 * The lookup methods find users by comma-separated names, by role (dispatching on role type -1 or
 * 0) or by group; the role and group lookups are limited to security admins or managers. query,
 * delete, findById and findByIds do nothing.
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
 * AJAXService For User 用户类型
 * 
 */
public class UserServiceProvider implements IGlueServiceProvider {

	/**
	 * 查询用户信息，未实现，始终返回null
	 */
	public Object query(MethodContext ctx) throws Throwable {
		return null;
	}

	/**
	 * 保存数据方法 <br>
	 * 1、如果传入UserId大于0，则修改该用户，否则新建用户 <br>
	 * 2、如果传入GroupId大于0，则保存到GroupId指定的组织中并开通该用户 <br>
	 */
	public int save(MethodContext ctx) throws Throwable {
		// The login user is the subject of the rights check and is also passed to
		// setWCMObjectProperties.
		User user = ContextHelper.getLoginUser();
		int userId = ctx.getValue("UserId", 0);
		int groupId = ctx.getValue("GroupId", 0);
		User oldUser = null;
		Group group = null;

		// 确定是修改还是新建
		if (userId > 0) {
			// An existing user is required when UserId > 0; validateUserSaveRigth later tells
			// existing from new users by getId() > 0.
			oldUser = User.findById(userId);
			if (oldUser == null) {
				throw new WCMException(I18NMessage.get(
						UserServiceProvider.class,
						"UserServiceProvider.label4", "没有找到ID为[")
						+ userId
						+ "]"
						+ I18NMessage.get(UserServiceProvider.class,
								"UserServiceProvider.label3", "的用户！"));
			}
		} else {
			oldUser = User.createNewInstance();
		}

		// A GroupId of 0 or less means no group: the user is saved with a null group and is not
		// enabled.
		if (groupId > 0) {
			group = Group.findById(groupId);
			if (group == null) {
				throw new WCMException(I18NMessage.get(
						UserServiceProvider.class,
						"GroupServiceProvider.label1", "没有找到ID为[")
						+ groupId
						+ "]"
						+ I18NMessage.get(UserServiceProvider.class,
								"GroupServiceProvider.label2", "的组织！"));
			}
		}

		// Rights are checked before any request property is copied and before anything is saved.
		validateUserSaveRigth(user, oldUser, group);
		User newUser = null;
		// When editing, the property helper is given {"username"}; when creating, it is given an
		// array with one empty string.
		try {
			// 从请求参数设置用户属性
			newUser = (User) WCMAJAXServiceHelper.setWCMObjectProperties(user,
					ctx, oldUser,
					userId > 0 ? new String[] { "username" }
							: new String[] { "" });
		} catch (Exception e) {
			// Any failure while copying properties is replaced by this generic message, without
			// the original exception as cause.
			throw new WCMException(I18NMessage.get(UserServiceProvider.class,
					"UserServiceProvider.label5", "保存用户时因属性值不正确而失败中止！"));
		}

		IUserService userService = (IUserService) DreamFactory
				.createObjectById("IUserService");
		// The same service instance performs both the save and the later enable.
		try {
			userService.save(newUser, group);
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(UserServiceProvider.class,
					"UserServiceProvider.label6", "保存用户失败中止！"), e);
		}
		// 激活用户
		if (group != null) {
			// Enabling runs only after save has returned, so an enable failure is raised after the
			// save call completed.
			try {
				userService.enable(newUser);
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(
						UserServiceProvider.class,
						"UserServiceProvider.label7", "开通账号失败中止！"));
			}
		}
		// The id is read from newUser after the service save.
		return newUser.getId();
	}

	/**
	 * 保存/激活用户的权限验证
	 * 
	 * @param curUser
	 * @param oldUser
	 * @param group
	 * @throws WCMException
	 */
	private void validateUserSaveRigth(User curUser, User oldUser, Group group)
			throws WCMException {
		// Without a group, or for an existing user, the caller must be a security admin, the same
		// user by name, or a manager of the user per UserMgr; with a group, rights on that group are also needed.
		if (group == null || oldUser.getId() > 0) {
			// 如果不是管理员/不是本人/没有用户管理权限，则无法保存用户信息
			boolean bSelf = curUser.getName().equals(oldUser.getName());
			// Example: editing user 7 with GroupId 3 must pass this check (admin, same name, or
			// manager of user 7) and also hasRight on group 3 below.
			if (!(curUser.isSecurityAdmin()) && !bSelf
					&& !((UserMgr) DreamFactory.createObjectById("UserMgr"))
							.isManagerOfUser(oldUser)) {
				throw new WCMException(
						1002,
						I18NMessage.get(
								UserService.class,
								"UserService.label1",
								"您无权保存用户！只有系统管理员或用户自身或用户创建者才可以更改保存用户信息."));
			}
		}
		// For a new user saved into a group, this is the only check; both denials use error code
		// 1002.
		if (group != null && !AuthServer.hasRight(curUser, group)) {
			// 如果当前用户没有group的管理权限，则无法保存用户信息
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label3",
							"您无权保存用户！"));
		}
	}

	/**
	 * 删除数据方法，未实现
	 */
	public void delete(MethodContext ctx) throws Throwable {
	}

	/**
	 * 通过id来查询指定用户，未实现，始终返回null
	 */
	public Object findById(MethodContext ctx) throws Throwable {
		return null;
	}

	/**
	 * 不支持 <br>
	 */
	public Object findByIds(MethodContext ctx) throws Throwable {
		return null;
	}

	/**
	 * 获取当前在线的所有用户 <br>
	 * 
	 * @return
	 * @throws Throwable
	 */
	public Users getOnlineUsers() throws Throwable {
		// No MethodContext or login-user check is involved; the list comes straight from
		// LoginHelper.
		return LoginHelper.getOnlineUsers();
	}

	/**
	 * 批量获取用户，用户名之间用逗号隔开 <br>
	 * 
	 * @param ctx
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersByNames(MethodContext ctx) throws WCMException {
		String userNames = ctx
				.getValue("userNames");
		if (CMyString.isEmpty(userNames))
			throw new WCMException(I18NMessage.get(UserServiceProvider.class,
					"UserServiceProvider.label1",
					"没有传入[UserNames]，无法根据用户名进行查找!"));

		// Each part is trimmed before lookup, so "a, b" searches for "a" and "b".
		String[] names = userNames.split(",");
		Users users = Users.createNewInstance(ContextHelper.getLoginUser());
		// Missing names are stored as given, untrimmed, for the error message.
		ArrayList notfoundUserList = new ArrayList(2);

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			User user = User.findByName(name.trim());
			// Lookups continue after a miss so that every missing name can be reported together.
			if (user == null) {
				notfoundUserList.add(name);
				continue;
			}
			users.addElement(user);
		}

		if (notfoundUserList.size() != 0) {
			// 如果有用户没有找到，则抛出异常
			String notFoundUserNames = "";
			// Example: missing x, y, z gives x", "y + label8 + z, and the default label2 wraps it
			// as "x", "y" 和 "z".
			for (int j = 0; j < notfoundUserList.size(); j++) {
				if (j == notfoundUserList.size() - 1) {
					notFoundUserNames += notfoundUserList.get(j);
				} else if (j == notfoundUserList.size() - 2) {
					notFoundUserNames += notfoundUserList.get(j) + I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label8", "\" 和 \"");
				} else {
					notFoundUserNames += notfoundUserList.get(j) + "\", \"";
				}
			}

			String message = CMyString.format(I18NMessage.get(UserServiceProvider.class, "UserServiceProvider.label2", "没有找到用户名为  \"{0}\" 的用户"), new String[] { notFoundUserNames } );
			// One missing name fails the whole call with code 200006, and no partial list is
			// returned.
			throw new WCMException(200006, message);
		}
		return users;
	}

	/**
	 * 获取某一角色下的用户，RoleId为必填项 <br>
	 * 
	 * @param ctx
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersOfRole(MethodContext ctx) throws WCMException {
		// A missing RoleId becomes 0 and is reported as not found unless a role with id 0 exists.
		int roleId = ctx.getValue("RoleId", 0);
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new WCMException("指定的角色[RoleId"
					+ roleId + "]没有找到");
		}
		// Type -1 goes to the system-role lookup and any other type goes to the special-role
		// lookup. That lookup accepts only type 0, and both branches read RoleId and load the role
		// again.
		if (role.getRoleType() == -1) {
			return getUsersOfSystemRoleOnSite(ctx);
		} else {
			return getUsersOfSpecialRole(ctx);
		}
	}

	/**
	 * 获取系统级别的角色下的用户，RoleId为必填项 <br>
	 * 
	 * @param ctx
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersOfSystemRoleOnSite(MethodContext ctx)
			throws WCMException {
		User user = ContextHelper.getLoginUser();
		// SiteId defaults to 0 and is passed to RoleMgr unchanged.
		int siteId = ctx.getValue("SiteId", 0);
		// 得到当前系统级别的角色，如果不是系统级角色，抛错
		int roleId = ctx.getValue("RoleId", 0);
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new WCMException("指定的角色[RoleId"
					+ roleId + "]没有找到");
		}
		if (role.getRoleType() != -1) {
			throw new WCMException("非系统级角色[RoleId"
					+ roleId + "]不能使用该接口");
		}

		// Either condition grants access; the caller's extra filter is passed through to RoleMgr.
		if (user.isSecurityAdmin() || getRoleMgr().isRoleManagers(user)) {
			// 只有系统管理员或角色管理员才能获取角色下的用户
			WCMFilter filter = ctx.getExtraWCMFilter();
			return getRoleMgr().getUsersBySystemRoleForUser(role, siteId,
					filter);
		} else {
			throw new WCMException("只有系统管理员或角色管理员能获取角色下的用户信息");
		}
	}

	/**
	 * 获取特殊角色下的用户，RoleId为必填项 <br>
	 * 
	 * @param ctx
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersOfSpecialRole(MethodContext ctx) throws WCMException {
		User user = ContextHelper.getLoginUser();
		// 得到当前角色，如果不是特定角色，抛错
		int roleId = ctx.getValue("RoleId", 0);
		Role role = Role.findById(roleId);
		if (role == null) {
			throw new WCMException("指定的角色[RoleId"
					+ roleId + "]没有找到");
		}
		if (role.getRoleType() != 0) {
			throw new WCMException("非特定角色[RoleId"
					+ roleId + "]不能使用该接口");
		}
		RoleMgr roleMgr = getRoleMgr();
		// The same admin-or-role-manager rule as the system-role lookup applies here.
		if (user.isSecurityAdmin() || roleMgr.isRoleManagers(user)) {
			// 只有系统管理员或角色管理员才能获取角色下的用户
			return roleMgr.getUsersBySpecailForUser(role, ctx
					.getExtraWCMFilter());
		} else {
			throw new WCMException("只有系统管理员或角色管理员能获取角色下的用户信息");
		}
	}

	/**
	 * 得到RoleMgr <br>
	 * 
	 * @return
	 */
	private RoleMgr getRoleMgr() {
		return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
	}

	/**
	 * 获取对应组织下的用户 <br>
	 * 
	 * @param ctx
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersOfGroup(MethodContext ctx) throws WCMException {
		User user = ContextHelper.getLoginUser();
		int groupId = ctx.getValue("GroupId", 0);
		// With GroupId 0 this placeholder group is never queried: admins use Users.openWCMObjs and
		// other callers iterate their own groups.
		Group group = new Group();
		if (groupId != 0) {// 为0时不限定组织
			group = Group.findById(groupId);
			if (group == null) {
				throw new WCMException("指定的组织[GroupId"
						+ groupId + "]没有找到");
			}
		}
		IUserService userService = (IUserService) DreamFactory
				.createObjectById("IUserService");
		boolean bSystemAdmin =false;
		// 目前为系统管理员可以操作，其它只有组织的管理员可以操作
		if (!(bSystemAdmin = user.isSecurityAdmin())
				&& !userService.isAdminOfGroup(user)) {
			throw new WCMException("只有系统管理员或组织管理员能获取组织下的用户信息");
		}
		WCMFilter filter = ctx.getExtraWCMFilter();
		// 只会返回30的状态下的用户
		filter.mergeWith(new WCMFilter("", "STATUS=30 AND ISDELETED=0",
				""));
		GroupMgr groupMgr = getGroupMgr();
		Users users = Users.createNewInstance(user);
		if (bSystemAdmin) {
			// An admin with GroupId 0 gets every user matching the filter, not limited to any
			// group.
			users = groupId == 0 ? Users.openWCMObjs(user, filter) : groupMgr
					.getUsers(group, filter);
		} else {
			if (groupId == 0) {
				// 取自己管理下的所有组织的所有人员
				Groups groups = groupMgr.getGroups(user,
						null);
				// Users from each returned group are appended with addWith, in group order.
				for (int i = 0; i < groups.size(); i++) {
					Group curGroup = (Group) groups.getAt(i);
					Users curUsers = groupMgr.getUsers(curGroup, filter, true);
					users.addWith(curUsers);
				}
			} else {
				// A non-admin naming a specific group needs rights on that group in addition to
				// passing isAdminOfGroup above.
				if (!AuthServer.hasRight(user, group)) {
					throw new WCMException("只有系统管理员或组织管理员能获取组织下的用户信息");
				}
				users = groupMgr.getUsers(group, filter);
			}
		}
		return users;
	}

	private GroupMgr getGroupMgr() {
		return (GroupMgr) DreamFactory.createObjectById("GroupMgr");
	}

}
