/*
 * Maintains the links between groups and roles, stored as GroupRole records. It can add or remove
 * one group–role pair, list the groups of a role or the roles of a group through EXISTS subqueries
 * on WCMGrpRole, and bring a role's groups into line with a given collection. Add and remove both
 * look up the pair through getGroupRole first, so they report whether anything changed instead of
 * failing on duplicate or absent links. All queries and writes run as the login user from
 * ContextHelper.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupRole;
import com.calbedor.cms.auth.persistent.GroupRoles;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class GroupRoleMgr
{
	/**
	 * Returns false without writing when the pair already exists, and true after inserting a new
	 * record. Validation errors are thrown with code 10 before the try block; any later failure,
	 * including the lookup, is rethrown with code 0 and the original cause.
	 */
	public boolean addGroup(Group gDelegate, Role role) throws WCMException
	{
		if ((gDelegate == null) || (!(gDelegate.isValidInstance())))
		{
			throw new WCMException("要加入角色的组织对象无效");
		}

		// The login user is both the creator set on the new record and the user the insert runs
		// as, so it must be valid before any work starts.
		if ((ContextHelper.getLoginUser() == null) || (!(ContextHelper.getLoginUser().isValidInstance())))
		{
			throw new WCMException(10, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label2", "执行添加操作的用户对象无效"));
		}

		if ((role == null) || (!(role.isValidInstance())))
		{
			throw new WCMException(10, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label3", "指定的角色无效!"));
		}
		try
		{
			GroupRole existsGr = getGroupRole(gDelegate, role);
			if (existsGr != null)
			{
				return false;
			}
			GroupRole gr = GroupRole.createNewInstance();
			gr.setRoleId(role.getId());
			gr.setGroupId(gDelegate.getId());
			gr.setCrUser(ContextHelper.getLoginUser());
			gr.insert(ContextHelper.getLoginUser());

			return true;
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label4", "添加指定用户到角色时出错!"), ex);
		}
	}

	/**
	 * Matches on both the group id and the role id, and returns only the first record found, or
	 * null when the result is empty.
	 */
	private GroupRole getGroupRole(Group g, Role r) throws WCMException
	{
		WCMFilter filter = new WCMFilter("WCMGRPROLE", "GroupId=" + 
			g.getId() + " AND RoleId=" + r.getId(), "", "", 1);

		GroupRoles grs = GroupRoles.openWCMObjs(ContextHelper.getLoginUser(), filter);
		if (grs.isEmpty())
			return null;
		return ((GroupRole)grs.getAt(0));
	}

	/**
	 * Mirrors addGroup: returns false when no link exists, otherwise deletes the record found and
	 * returns true.
	 */
	public boolean removeGroup(Group group, Role role) throws WCMException
	{
		if ((group == null) || (!(group.isValidInstance())))
		{
			throw new WCMException(10, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label5", "要从角色中删除的组织对象无效（GroupRoleMgr.removeUser）"));
		}

		if ((ContextHelper.getLoginUser() == null) || (!(ContextHelper.getLoginUser().isValidInstance())))
		{
			throw new WCMException(10, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label6", "执行删除操作的用户无效（GroupRoleMgr.removeUser）"));
		}

		if ((role == null) || (!(role.isValidInstance())))
		{
			throw new WCMException(10, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label3", "指定的角色无效!"));
		}
		try
		{
			GroupRole existsGr = getGroupRole(group, role);
			if (existsGr == null)
			{
				return false;
			}
			existsGr.delete(ContextHelper.getLoginUser());
			return true;
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(GroupRoleMgr.class, "GroupRoleMgr.label7", "从角色中删除指定用户时失败"), ex);
		}
	}

	public Groups getGroups(Role roleDelegate, WCMFilter filter)
			throws WCMException
	{
		if (roleDelegate == null) {
			throw new WCMException("无效的角色对象,无法获取该角色的所属组织!");
		}
		// The subquery keeps only groups that have a WCMGrpRole row for the role, and the role id
		// is bound to the placeholder. The caller's filter is merged on top; setGroups passes null
		// here.
		WCMFilter systemFilter = new WCMFilter(null, "exists(select RoleId FROM WCMGrpRole WHERE WCMGrpRole.GroupId=WCMGroup.GroupId AND RoleId=?)", null);

		systemFilter.addSearchValues(roleDelegate.getId());

		systemFilter.mergeWith(filter);

		return Groups.openWCMObjs(ContextHelper.getLoginUser(), systemFilter);
	}

	public Roles getRoles(Group gDelegate, WCMFilter filter) throws WCMException
	{
		if (gDelegate == null) {
			throw new WCMException("无效的组织对象,无法获取属于该组织的角色!");
		}
		// Unlike getGroups, the group id is written into the subquery text instead of being bound
		// as a search value.
		WCMFilter systemFilter = new WCMFilter("", "EXISTS(SELECT GroupId FROM WCMGrpRole WHERE WCMGrpRole.RoleId=WCMRole.RoleId AND GroupId=" + 
			gDelegate.getId() + ")", 
			"", "RoleId");

		systemFilter.mergeWith(filter);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), systemFilter);
	}

	/**
	 * Makes the role's groups match setGroups in two passes, using the linked list read once at
	 * the start. Unlinked groups from setGroups are added, then linked groups missing from
	 * setGroups are removed. Example: linked {1,2} and setGroups {2,3} adds 3, then removes 1.
	 * Null entries are skipped in both lists.
	 */
	public void setGroups(Role roleDelegate, Groups setGroups)
			throws WCMException
	{
		Groups existGroups = getGroups(roleDelegate, null);

		int size = setGroups.size();
		for (int i = 0; i < size; ++i)
		{
			Group g = (Group)setGroups.getAt(i);
			if (g == null) {
				continue;
			}
			// A group already linked is kept, and the second loop only removes groups that are
			// absent from setGroups.
			int existIndex = existGroups.indexOf(g.getId());
			if (existIndex >= 0)
			{
				continue;
			}
			else
			{
				addGroup(g, roleDelegate);
			}

		}

		size = existGroups.size();
		for (int i = 0; i < size; ++i)
		{
			Group e = (Group)existGroups.getAt(i);
			if ((e == null) || (setGroups.indexOf(e.getId()) >= 0)) {
				continue;
			}
			removeGroup(e, roleDelegate);
		}
	}
}
