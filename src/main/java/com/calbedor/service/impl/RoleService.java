/*
 * Role administration service: each mutating method first checks the login user's rights, then
 * opens an operation log record, hands the work to a RoleMgr obtained from DreamFactory, and
 * closes the record as failed or succeeded. Any Throwable from the manager is closed in the log
 * and rethrown as WCMException code 1100 with the original cause, so callers see one exception
 * type. The id, id-string and collection delete overloads resolve their input to Role objects and
 * all funnel into delete(Role), so the right check and logging happen once per role.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.domain.RoleUserIdsMan;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IRoleService;
import com.calbedor.service.IUserService;

/**
 * 角色API，提供角色的增、删、改和查询操作。<br>
 */
public class RoleService implements IRoleService {
	/**
	 * Reads the current user from ContextHelper on every call; the methods below call methods on
	 * the result without a null check.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 保存角色
	 */
	public Role save(Role role) throws WCMException {
		if (role == null) {
			throw new WCMException(10,
					I18NMessage.get(RoleService.class, "RoleService.label1", "角色为空，无法保存！"));
		}
		User loginUser = getLoginUser();
		Role theObject = role;
		IUserService userService = (IUserService) DreamFactory.createObjectById("IUserService");
		// Either right code 11 on this role or being a manager of roles is enough; the check runs
		// before logging, so a refused save leaves no log record.
		if (!AuthServer.hasRight(loginUser, theObject, 11)
				&& !userService.isManagerOfRole(loginUser)) {
			throw new WCMException(1002, I18NMessage.get(RoleService.class,
					"RoleService.label2", "对不起,您无权保存角色!"));
		}
		String strDesc = I18NMessage.get(RoleService.class, "RoleService.label3", "保存") + "["
				+ theObject + "]";
		// The log code separates add from edit: a role still in add mode is logged as ROLE_ADD,
		// otherwise as ROLE_EDIT.
		String strInfoCode = "ROLE_EDIT";
		// 记录添加角色的具体类型
		if (theObject.isAddMode()) {
			strInfoCode = "ROLE_ADD";
		}
		// The record is opened before the save so that a failure can be attached to it by its id.
		long lLogID = LogServer.startRecord(loginUser.getName(), strInfoCode, strDesc, theObject);
		try {
			// The object returned by the manager replaces the input and is what the caller gets
			// back.
			theObject = getRoleMgr().save(theObject);
		} catch (Throwable theE) {
			LogServer.endRecordFailedOperation(lLogID, theE);
			throw new WCMException(1100, I18NMessage.get(RoleService.class,
					"RoleService.label4", "保存角色失败!"), theE);
		}
		LogServer.endRecordSucceedOperation(lLogID);
		return theObject;
	}

	/**
	 * 获取角色相关的用户
	 */
	public Users getUsers(Role role, WCMFilter filter) throws WCMException {
		// Passes straight through to RoleMgr, with no right check or log record here.
		return getRoleMgr().getUsers(role, filter);
	}

	/**
	 * 通过角色id删除指定角色
	 */
	public boolean delete(int nRoleID) throws WCMException {
		// Ids of zero or below are refused with code 10 before any lookup.
		if (nRoleID <= 0) {
			throw new WCMException(10, I18NMessage.get(RoleService.class,
					"RoleService.label5", "无效的角色Id[")
					+ nRoleID + I18NMessage.get(RoleService.class, "RoleService.label6", "],无法完成删除!"));
		}
		Role role = Role.findById(nRoleID);
		if (role == null) {
			throw new WCMException(200006, I18NMessage.get(RoleService.class,
					"RoleService.label7", "没有找到指定id的角色,无法删除!"));
		}
		// The right check and logging happen in delete(Role).
		return this.delete(role);
	}

	/**
	 * 通过id序列删除指定的角色集
	 */
	public boolean delete(String strIDsString) throws WCMException {
		if (strIDsString == null || strIDsString.length() == 0) {
			throw new WCMException(10,
					I18NMessage.get(RoleService.class, "RoleService.label8", "无效的id序列!"));
		}
		// Lookup goes through the login user, and an id string matching no role is refused with
		// code 200006 rather than treated as success.
		Roles roles = Roles.findByIds(getLoginUser(), strIDsString);
		if (roles.isEmpty()) {
			throw new WCMException(200006, I18NMessage.get(RoleService.class,
					"RoleService.label9", "没有找到指定的角色,无法完成删除!"));
		}
		return this.delete(roles);
	}

	/**
	 * 通过角色集删除指定的角色
	 */
	public boolean delete(Roles roles) throws WCMException {
		if (roles == null) {
			throw new WCMException(10, I18NMessage.get(RoleService.class,
					"RoleService.label10", "角色集合为空！"));
		}
		// Unlike the id-string overload, an empty collection is a successful no-op.
		if (roles.isEmpty()) {
			return true;
		}
		// Roles are deleted one at a time; if the third of five fails its right check, the first
		// two stay deleted and the exception ends the loop.
		for (int i = 0; i < roles.size(); i++) {
			Role role = (Role) roles.getAt(i);
			this.delete(role);
		}
		return true;
	}

	/**
	 * 删除角色
	 */
	public boolean delete(Role role) throws WCMException {
		// 判断操作的合法性
		if (!AuthServer.hasRight(getLoginUser(), role, 12)) {
			throw new WCMException(1002, I18NMessage.get(RoleService.class,
					"RoleService.label11", "对不起,您无权删除角色!"));
		}
		// 删除所有依赖于角色的及附属于角色的对象
		String strDesc = I18NMessage.get(RoleService.class, "RoleService.label12", "删除") + "[" + role
				+ "]";
		// Logged under ROLE_DEL, with the description built above naming the role through its
		// string form.
		long lLogID = LogServer.startRecord(this.getLoginUser().getName(), "ROLE_DEL", strDesc, role);
		try {
			// The second argument is passed to RoleMgr unchanged.
			getRoleMgr().delete(role, true);
		} catch (Throwable theE) {
			LogServer.endRecordFailedOperation(lLogID, theE);
			throw new WCMException(1100, I18NMessage.get(RoleService.class,
					"RoleService.label13", "删除角色失败!"), theE);
		}
		LogServer.endRecordSucceedOperation(lLogID);
		return true;
	}

	/**
	 * 把一个用户加入一个角色下
	 */
	public User addUser(User User, Role Role) throws WCMException {
		IUserService userService = (IUserService) DreamFactory.createObjectById("IUserService");
		User loginUser = getLoginUser();
		// Adding a member needs the security administrator flag or role manager status; the
		// per-role right code used by save is not consulted here.
		if (!loginUser.isSecurityAdmin() && !userService.isManagerOfRole(loginUser)) {
			throw new WCMException(1002, I18NMessage.get(RoleService.class,
					"RoleService.label14", "对不起,您无权为角色添加用户!"));
		}
		User theUser = User;
		String str;
		str = CMyString.format(
				I18NMessage.get(RoleService.class, "RoleService.label21", "添加{0}担任的角色:{1}"),
				new Object[] { User, Role });

		// This log record is attached to the role, whereas removeUser attaches its record to the
		// user.
		long lLogID = LogServer.startRecord(this.getLoginUser().getName(), "ROLEUSER_ADD", str, Role);
		try {
			getRoleMgr().addUser(User, Role);
		} catch (Throwable theE) {
			LogServer.endRecordFailedOperation(lLogID, theE);
			throw new WCMException(1100, I18NMessage.get(RoleService.class,
					"RoleService.label16", "添加用户担任的角色失败!"), theE);
		}
		LogServer.endRecordSucceedOperation(lLogID);
		// Returns the same user object that was passed in.
		return theUser;
	}

	/**
	 * 从一个角色中把用户删除
	 */
	public boolean removeUser(User User, Role Role) throws WCMException {
		IUserService userService = (IUserService) DreamFactory.createObjectById("IUserService");
		User loginUser = getLoginUser();
		if (!loginUser.isSecurityAdmin() && !userService.isManagerOfRole(loginUser)) {
			throw new WCMException(1002, I18NMessage.get(RoleService.class,
					"RoleService.label17", "对不起,您无权从角色中删除用户!"));
		}
		String str;
		str = CMyString.format(
				I18NMessage.get(RoleService.class, "RoleService.label22", "取消{0}担任的角色:{1}"),
				new Object[] { User, Role });
		// Here the logged object is the user, not the role.
		long lLogID = LogServer.startRecord(loginUser.getName(), "ROLEUSER_DEL", str, User);
		try {
			getRoleMgr().removeUser(User, Role);
		} catch (Throwable theE) {
			LogServer.endRecordFailedOperation(lLogID, theE);
			throw new WCMException(1100, I18NMessage.get(RoleService.class,
					"RoleService.label20", "取消用户的角色失败!"), theE);
		}
		LogServer.endRecordSucceedOperation(lLogID);
		return true;
	}

	/**
	 * 获得角色业务对象RoleMgr
	 * 
	 * @return RoleMgr
	 */
	private RoleMgr getRoleMgr() {
		// A RoleMgr is requested from DreamFactory on every call instead of being held in a field.
		return (RoleMgr) DreamFactory.createObjectById("RoleMgr");
	}

	/**
	 * 给角色设置用户
	 */
	public void setRoleUsers(int nRoleID, String strUserIds) throws WCMException {
		// The work is done entirely by RoleUserIdsMan built for this role id; this method adds no
		// right check or log record of its own.
		RoleUserIdsMan man = new RoleUserIdsMan(nRoleID);
		man.dowithIds(strUserIds);
	}

}
