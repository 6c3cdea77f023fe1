/*
 * Declares the department lookups for users: the root department group, reloading, department text
 * for a user with or without a group name, the user's department groups or group tree, and a
 * department-admin check.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

public abstract interface IDepartmentMgr
{
	public abstract Group getRootDepartmentGroup()
			throws WCMException;

	public abstract void reload()
			throws WCMException;

	public abstract String getDepartmentInfo(User user)
			throws WCMException;

	public abstract String getDepartmentInfo(User user, String group)
			throws WCMException;

	public abstract Groups getDeptGroups(User user)
			throws WCMException;

	public abstract Groups getDeptGroupTree(User user)
			throws WCMException;

	public abstract boolean isDepartmentAdmin(User user)
			throws WCMException;
}
