/*
 * Decides whether a user may act on a role for one of four action codes. A system administrator is
 * always allowed. Otherwise, codes 13 and 14 need only that the user manages roles. Codes 11 and
 * 12 also need every group linked to the role to be under the user's administration, and the role
 * must not have been created by an administrator.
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
 * <p>Title: 角色授权服务类</p>
 * <p>Description:判断用户对角色是否拥有指定类型的管理权限</p>
 */
public class RoleAuthServer {

	/**
	 * 给定权限类型，判断用户对角色是否拥有该权限
	 * @param user
	 * @param role 需要判断权限的角色
	 * @param objType 权限类型，取值为11、12、13、14，其他值返回false
	 * @return boolean
	 * @throws WCMException
	 */
	public static boolean hasRight(User user, Role role, int objType) throws WCMException {
		
		if(user==null){
			return false;
		}
		IUserService theUS=(IUserService)DreamFactory.createObjectById("IUserService");
		GroupRoleMgr theRM = new GroupRoleMgr();
		boolean bIsLogonUserSysAdmin = user.isAdministrator();
		if (bIsLogonUserSysAdmin)//如果是系统管理员
		{
			// Because of this early return, the later bIsLogonUserSysAdmin terms are false
			// whenever they are evaluated.
			return true;
		}
		
		boolean bIsUserRoleManager = theUS.isManagerOfRole(user);
		boolean bAnyUnderLogonUser = true;		
		boolean bIsUserCreateRole = role.getCrUser().isAdministrator();
		
		Groups theSaveGroup = theRM.getGroups(Role.findById(role.getId()), null);
		Group tempGroup = new Group();
		if (theSaveGroup == null) {
			return false;//角色没有关联的组时视为无权限
		}
		Group parent = null;
		// A group passes if the user administers it or administers its parent. A root group the
		// user does not administer fails at once. An empty group list leaves bAnyUnderLogonUser
		// true.
		for (int i = 0; i < theSaveGroup.size(); i++) {
			tempGroup =(Group) theSaveGroup.getAt(i);
			if (tempGroup.isAdministrator(user)) {
				continue;
			}
			
			parent = tempGroup.getParent();
			if (parent == null) {/*root*/
				bAnyUnderLogonUser = false;
				break;
			}
			
			if (!parent.isAdministrator(user))
			{
				bAnyUnderLogonUser = false;
				break;
			}

		}
		//最终确定 是否有权限
		boolean bHasGrantRightPri = (bIsLogonUserSysAdmin || (bIsUserRoleManager && bAnyUnderLogonUser && !bIsUserCreateRole)) ? true:false;
		// This uses the same condition as the grant check, so codes 11 and 12 always give the same
		// answer.
		boolean bHasDelRightPri = (bIsLogonUserSysAdmin || (bIsUserRoleManager && bAnyUnderLogonUser && !bIsUserCreateRole)) ? true:false;
		boolean bHasEditFlowPri = bIsLogonUserSysAdmin || bIsUserRoleManager;
		switch (objType) {
		case 11:
			if (bHasGrantRightPri) {
				return true;
			}
			break;			
		case 12:
			if (bHasDelRightPri) {
				return true;
			}
			break;
		case 13:
		case 14:
			if (bHasEditFlowPri) {
				return true;
			}
			break;
		// Any code other than 11 to 14 is refused.
		default:
			return false;
		}

		return false;
	}

}
