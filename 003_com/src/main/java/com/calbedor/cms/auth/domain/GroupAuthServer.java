/*
 * Decides a group right for a user. The result is true only when the user is a security
 * administrator, or an administrator of the group or of any ancestor group, whatever rightIndex
 * is.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

public class GroupAuthServer {

	public static boolean hasRight(User user, Group group, int rightIndex) throws WCMException {
		if (user == null) { return false; }
		boolean isSecurityAdmin = user.isSecurityAdmin();
		boolean isGroupAdmin = group.isAdministrator(user);
		boolean isParentAdmin = false;
		Group parent = group.getParent();
		// Walks up the parent chain and stops at the first ancestor the user administers; reaching
		// a root group leaves the flag false.
		while (parent != null) {
			if (parent.isAdministrator(user)) {
				isParentAdmin = true;
				break;
			}
			parent = parent.getParent();
		}

		boolean canHasRight = isSecurityAdmin || isParentAdmin || isGroupAdmin;
		switch (rightIndex) {
		case 11:
			if (canHasRight) { return true; }
			break;
		case 12:
			if (canHasRight) { return true; }
			break;
		case 13:
		case 14:
			if (canHasRight) { return true; }
			break;
		}
		if(isSecurityAdmin || isParentAdmin || isGroupAdmin){
			return true;
		}
		return false;
	}
	
}
