/*
 * Finds department administrators for a user, for a group name, or for a comma-separated list of
 * group ids. Each lookup builds a where clause on WCMUser that checks WCMGrpUser for
 * IsAdministrator=1, then opens the matching Users. Null or blank input returns an empty Users
 * built with (null, 1, 1). For a user, the groups the user belongs to are tried first; if none has
 * an administrator, their parent groups are tried.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class FlowUserHelper {
	public static Users getDeptMgrsOfUserx(User _user) throws WCMException {
		if (_user == null)
			return new Users(null, 1, 1);

		// 先到自己所属的部门中去寻找
		// 用户所在部门管理员的语句
		String sWhere = "exists(select A.UserId from WCMGrpUser A where "
				+ "A.IsAdministrator=1 and WCMUser.UserId=A.UserId and "
				+ "exists(select B.GroupId from WCMGrpUser B where "
				+ "B.UserId=? and A.GroupId=B.GroupId))";
		WCMFilter filter = new WCMFilter("WCMUser", sWhere, "");
		filter.addSearchValues(_user.getId());
		Users users = Users.openWCMObjs(null, filter);
		if (!users.isEmpty())
			return users;

		// 找不到则到用户所属部门的上级部门中找
		Groups groups = _user.getGroups();
		Groups parentGroups = new Groups(null);
		int nSize = groups.size(), nParentId;
		Group group;
		for (int i = 0; i < nSize; i++) {
			group = (Group) groups.getAt(i);
			if (group == null)
				continue;
			nParentId = group.getParentId();
			// Each parent id is added only once. For example, two groups under parent 7 add 7 a
			// single time.
			if (parentGroups.indexOf(nParentId) < 0) {
				parentGroups.addElement(nParentId);
			}
		}
		// With no parent ids, this returns the empty result of the first query.
		if (parentGroups.isEmpty())
			return users; // 此时users为空

		// 找到用户所属部门的上级部门管理员
		sWhere = "exists(select A.UserId from WCMGrpUser A where "
				+ "A.IsAdministrator=1 and WCMUser.UserId=A.UserId and "
				+ "A.GroupId in(" + parentGroups.getIdListAsString() + ")"
				+ ")";
		filter = new WCMFilter("WCMUser", sWhere, "");
		return Users.openWCMObjs(null, filter);
	}

	public static Users getDeptMgrsByGrpName(String _sGroupName)
			throws WCMException {
		// 查找部门管理员
		if (_sGroupName == null
				|| (_sGroupName = _sGroupName.trim()).length() == 0)
			return new Users(null, 1, 1);

		String sWhere = "exists(select A.UserId from WCMGrpUser A where "
				+ "A.IsAdministrator=1 and WCMUser.UserId=A.UserId and exists("
				+ "select B.GroupId from WCMGroup B where "
				+ "B.GName=? and A.GroupId=B.GroupId))";
		WCMFilter filter = new WCMFilter("", sWhere, "");
		filter.addSearchValues(_sGroupName);
		return Users.openWCMObjs(null, filter);
	}

	/**
	 * 查找一组部门的管理员
	 * 
	 * @param _sGroupIds
	 *            多个Groupid以“,”分隔
	 */
	public static Users getDeptMgrsByGrpIds(String _sGroupIds)
			throws WCMException {
		if (_sGroupIds == null
				|| (_sGroupIds = _sGroupIds.trim()).length() == 0)
			return new Users(null, 1, 1);

		WCMFilter filter = new WCMFilter("", "", "");
		String[] nGroupIds = _sGroupIds.split(",");
		StringBuffer sbGroups = new StringBuffer(nGroupIds.length * 2 + 300);
		sbGroups.append("exists(select GU.UserId");
		sbGroups.append(" from WCMGrpUser GU");
		sbGroups
				.append(" where GU.IsAdministrator=1 and WCMUser.UserId=GU.UserId and GU.GroupId IN(");
		int nSize = nGroupIds.length;
		int iId;
		for (int i = 0; i < nSize; i++) {
			// Integer.parseInt throws on any part that is not a plain integer. This includes an
			// empty part, as in "3,,5", and a part with a leading space, as in "3, 5".
			iId = Integer.parseInt(nGroupIds[i]);
			if (iId == 0)
				continue;
			sbGroups.append("?,");
			filter.addSearchValues(iId);
		}
		// This turns the trailing comma of the last "?," into the list's closing parenthesis. For
		// "3,5" it yields "IN(?,?)", and the next line closes the exists clause.
		sbGroups.setCharAt(sbGroups.length() - 1, ')');
		sbGroups.append(")");
		filter.setWhere(sbGroups.toString());
		return Users.openWCMObjs(null, filter);
	}
}
