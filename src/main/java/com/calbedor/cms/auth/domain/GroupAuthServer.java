/*
 * Decides whether a user may act on a group: the system administrator, an administrator of the
 * group, or an administrator of any of its ancestors passes, and a null user never does.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

/**
 * @功能：这个类负责进行“组”对象的各种权限计算。 <br>
 * 
 */
public class GroupAuthServer {
	/**
	 * 根据当前传入的用户来判断在指定 group 下的权限是否足够
	 * 
	 * @param user
	 * @param group
	 * @param rightValue
	 * @return true——有权限，false——无权限。
	 * @throws WCMException
	 */
	public static boolean hasRight(User user, Group group, int rightValue) throws WCMException {
		if (user == null)
			return false;
		boolean bIsSystem = user.isAdministrator();
		boolean bIsAdministrator = group.isAdministrator(user);
		boolean bIsAdministratorOfAnchestor = false;
		Group anchestorGroup;
		// Walks getParent to the top and stops at the first ancestor the user administers.
		for (anchestorGroup = group.getParent(); anchestorGroup != null; anchestorGroup = anchestorGroup.getParent())
			if (anchestorGroup.isAdministrator(user)) {
				bIsAdministratorOfAnchestor = true;
				break;
			}

		boolean bCREATE = bIsSystem || bIsAdministratorOfAnchestor || bIsAdministrator;
		boolean bUPDATE = bIsSystem || bIsAdministratorOfAnchestor || bIsAdministrator;
		boolean bDELETE = bIsSystem || bIsAdministratorOfAnchestor || bIsAdministrator;
		// All three flags hold the same expression and the fallback at the end tests it again, so
		// every rightValue, listed or not, yields the same answer.
		switch (rightValue) {
		case 11:
			if (bCREATE)
				return true;
			break;

		case 12:
			if (bUPDATE)
				return true;
			break;

		case 13:
		case 14:
			if (bDELETE)
				return true;
			break;
		}
		if (!(bIsSystem || bIsAdministratorOfAnchestor || bIsAdministrator))
			return false;
		else
			return true;
	}
}
