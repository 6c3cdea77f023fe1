/*
 * Decides whether a user holds one right flag on a role. A security admin passes at once.
 * Otherwise three inputs are combined: the user service's role-manager check, whether the role's
 * creator is a security admin, and whether the user administers every group the role belongs to,
 * either directly or through that group's parent. These give edit, delete and auth flags, and the
 * switch returns the one matching nRight.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.service.IUserService;

/**
 * 权限管理器<br>
 * 用于角色管理时，判断用户对角色的编辑/授权权限.
 */
public class RoleAuthServer {
	/**
	 * 检查用户对此角色是否具有某项权限
	 * 
	 * @param user
	 *            用户
	 * @param role
	 *            角色
	 * @param nRight
	 *            权限Flag
	 * @return boolean
	 * @throws WCMException
	 */
	public static boolean hasRight(User user, Role role, int nRight)
			throws WCMException {
		if (user == null)
			return false;
		IUserService userService = (IUserService) DreamFactory
				.createObjectById("IUserService");
		GroupRoleMgr groupRoleMgr = new GroupRoleMgr();

		boolean bIsSecurityAdmin = user.isSecurityAdmin();
		if (bIsSecurityAdmin)
			// 安全管理员以上的人有全部权限
			return true;
		boolean bIsManagerOfRole = userService.isManagerOfRole(user);
		// Starts true, so a role whose group list is empty counts as managed. Only a group the
		// user cannot administer turns it false.
		boolean bIsManagerOfGroups = true;
		boolean bIsSecurityAdminOfCreateUser = role.getCrUser()
				.isSecurityAdmin();
		// 获取该角色的隶属组
		Groups groups = groupRoleMgr
				.getGroups(Role.findById(role.getId()), null);
		Group group = new Group();

		if (groups == null) {
			// 若此角色不隶属于任何组, 角色可能有问题
			return false;
		}
		// 判断用户是否是此角色隶属组（或其父组）的管理员
		for (int i = 0; i < groups.size(); i++) {
			group = (Group) groups.getAt(i);
			// Each group passes if the user administers it or its immediate parent. The first
			// group failing both, or failing with no parent, ends the loop.
			if (!group.isAdministrator(user)) {
				Group pgroup = group.getParent();
				if (pgroup != null) {
					if (!pgroup.isAdministrator(user)) {
						bIsManagerOfGroups = false;
						break;
					}
				} else {
					bIsManagerOfGroups = false;
					break;
				}
			}
		}
		// 默认都没有权限
		boolean bCanEdit = bIsSecurityAdmin
				|| (bIsManagerOfRole && bIsManagerOfGroups && !bIsSecurityAdminOfCreateUser);
		boolean bCanDelete = bIsSecurityAdmin
				|| (bIsManagerOfRole && bIsManagerOfGroups && !bIsSecurityAdminOfCreateUser);
		boolean bCanAuth = bIsSecurityAdmin || bIsManagerOfRole;

		// 11 reads bCanEdit, 12 reads bCanDelete, and 13 and 14 share bCanAuth. Any other flag
		// returns false. For example, a role manager who administers only a group's parent gets
		// true for 11, provided the role's creator is not a security admin.
		switch (nRight) {
		case 11:
			if (bCanEdit) {
				return true;
			}
			return false;
		case 12:
			if (bCanDelete) {
				return true;
			}
			return false;
		case 13:
		case 14:
			if (bCanAuth) {
				return true;
			}
			return false;
		default:
			break;
		}
		return false;
	}

}
