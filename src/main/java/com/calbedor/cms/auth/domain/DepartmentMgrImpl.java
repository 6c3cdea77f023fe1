/*
 * Finds which of a user's groups sit under one top-level department root group, caches that root,
 * and derives department paths, ancestor lists and an admin check from them. The root is looked up
 * lazily by a configured name and, if absent, created as a system-owned group; reload clears and
 * re-reads it. getDeptGroups feeds the user-facing methods, and each of them uses only its first
 * entry.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

public class DepartmentMgrImpl implements IDepartmentMgr {

	private Group m_oRootGroup = null;

	public DepartmentMgrImpl() {
	}

	/**
	 * Keeps the user's group order and skips null entries, so getAt(0) elsewhere is the first
	 * department group the user holds.
	 */
	public Groups getDeptGroups(User user) throws WCMException {
		Groups grounpsOfUser = user.getGroups();
		Groups deptGroups = new Groups(null, grounpsOfUser.size(), 1);
		for (int i = 0, size = grounpsOfUser.size(); i < size; i++) {
			Group group = (Group) grounpsOfUser.getAt(i);
			if (group == null)
				continue;
			if (isDeptGroup(group))
				deptGroups.addElement(group);
		}

		Groups groups = deptGroups;
		return groups;
	}

	public String getDepartmentInfo(User user) throws WCMException {
		return getDepartmentInfo(user, null);
	}

	public String getDepartmentInfo(User user, String separator) throws WCMException {
		if (user == null)
			throw new WCMException(I18NMessage.get(DepartmentMgrImpl.class, "DepartmentMgrImpl.label1", "没有指定用户"));
		separator = CMyString.showNull(separator, "\\");
		Groups deptGroups = getDeptGroups(user);
		if (deptGroups.isEmpty())
			return "";
		// Only an initial capacity: a one-character separator gives 210 chars, room for about ten
		// 20-character names, and longer paths grow the buffer.
		StringBuffer buffer = new StringBuffer((separator.length() + 20) * 10);
		Group cg = (Group) deptGroups.getAt(0);
		// A non-empty result from getDeptGroups means isDeptGroup has already loaded the root, so
		// the field is set here. Each step prepends the name and then the separator, so with a
		// backslash and group B under A the text goes "B\" then "A\B\", ending with a separator.
		for (; cg != null && !cg.equals(m_oRootGroup.getId()); cg = cg.getParent()) {
			buffer.insert(0, separator);
			buffer.insert(0, cg.getName());
		}

		return buffer.toString();
	}

	public Group getRootDepartmentGroup() throws WCMException {
		if (m_oRootGroup == null)
			initRootDepartmentGroup();
		return m_oRootGroup;
	}

	private synchronized void initRootDepartmentGroup() throws WCMException {
		// Re-checked under the lock so two callers racing past getRootDepartmentGroup do not both
		// create a root.
		if (m_oRootGroup != null)
			return;
		ConfigServer config = ConfigServer.getServer();
		String sDepName = config.getSysConfigValue("GROUP_NAME_DEPARTMENT", I18NMessage.get(DepartmentMgrImpl.class, "DepartmentMgrImpl.label2", "组织机构"));
		// Only top-level groups (ParentId=0) with the configured name match; if several do, the
		// first returned is used.
		WCMFilter filter = new WCMFilter("", "ParentId=0 and GName=?", "");
		filter.addSearchValues(sDepName);
		Groups deptgroups = Groups.openWCMObjs(null, filter);
		if (deptgroups.isEmpty()) {
			Group group = Group.createNewInstance();
			group.setParent(0);
			group.setName(sDepName);
			group.setDesc(sDepName);
			group.setCrUser(User.getSystem());
			group.save(User.getSystem());
			m_oRootGroup = group;
		} else {
			m_oRootGroup = (Group) deptgroups.getAt(0);
		}
		if (m_oRootGroup == null)
			throw new WCMException(I18NMessage.get(DepartmentMgrImpl.class, "DepartmentMgrImpl.label3", "系统Cache有问题，指定的组织[Name=")
					+ sDepName + I18NMessage.get(DepartmentMgrImpl.class, "DepartmentMgrImpl.label4", "]不存在！"));
	}

	public void reload() throws WCMException {
		m_oRootGroup = null;
		initRootDepartmentGroup();
	}

	/**
	 * Climbs parent ids recursively. With root id 5, group 9 under 7 and 7 under 5: 9's parent 7
	 * is not 5, so 7 is loaded and its parent 5 gives true. Top-level groups, the root included,
	 * give false, as does a parent that cannot be found.
	 */
	private boolean isDeptGroup(Group group) throws WCMException {
		if (group == null)
			return false;
		int parentGroupId = group.getParentId();
		if (parentGroupId == 0)
			return false;
		if (parentGroupId == getRootDepartmentGroup().getId())
			return true;
		Group parentGroup = Group.findById(parentGroupId);
		return isDeptGroup(parentGroup);
	}

	public boolean isDepartmentAdmin(User user) throws WCMException {
		if (user == null)
			throw new WCMException(I18NMessage.get(DepartmentMgrImpl.class, "DepartmentMgrImpl.label1", "没有指定用户"));
		Groups deptGroups = getDeptGroups(user);
		if (deptGroups.isEmpty())
			return false;
		else
			return ((Group) deptGroups.getAt(0)).isAdministrator(user);
	}

	public Groups getDeptGroupTree(User user) throws WCMException {
		Groups deptGroups = getDeptGroups(user);
		if (deptGroups.isEmpty())
			return new Groups(null);
		Group rootDeptGroup = getRootDepartmentGroup();
		Groups result = new Groups(null);
		Group group = (Group) deptGroups.getAt(0);
		result.addElement(group);
		// Adds ancestors of the first department group, nearest first, and stops before the group
		// equal to the root or when a parent cannot be found.
		for (Group parentGroup = Group.findById(group.getParentId()); parentGroup != null
				&& !parentGroup.equals(rootDeptGroup); parentGroup = Group.findById(parentGroup.getParentId()))
			result.addElement(parentGroup);

		return result;
	}
}
