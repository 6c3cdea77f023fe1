/*
 * Decides whether a user may use the big-file services. Null users fail and administrators pass;
 * otherwise the user passes if any role id is listed in the comma-separated BIGFILE_ROLE_ID
 * setting or any group id in BIGFILE_GROUP_ID.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

/**
 * 用户角色以及用户组的权限判断
 * 
 */
public class BigFileRoleAuth {

	private static final String CONF_KEY_ROLE = "BIGFILE_ROLE_ID";
	private static final String CONF_KEY_GROUP = "BIGFILE_GROUP_ID";

	public static boolean hasRight(User user) throws WCMException {
		if (user == null) {
			return false;
		}
		if (user.isAdministrator()) {
			return true;
		}

		ConfigServer cs = ConfigServer.getServer();

		Roles roles = user.getRoles();
		if (roles != null && !roles.isEmpty()) {
			String rids = cs
					.getSysConfigValue(CONF_KEY_ROLE, "0");
			// For example, BIGFILE_ROLE_ID "3,7" admits a user who holds role 7, and the checks
			// stop at the first match; the "0" default only matches a role or group whose id is 0.
			for (int rid : CMyString.splitToInt(rids, ",")) {
				if (roles.indexOf(rid) != -1) {
					return true;
				}
			}
		}

		Groups groups = user.getGroups();
		if (groups != null && !groups.isEmpty()) {
			String gids = cs.getSysConfigValue(CONF_KEY_GROUP,
					"0");
			for (int gid : CMyString.splitToInt(gids, ",")) {
				if (groups.indexOf(gid) != -1) {
					return true;
				}
			}
		}

		return false;
	}
}
