package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

public class UserLoginInfoMgr implements IUserLoginInfoMgr {

	/**
	 * UserLoginInfoMgr默认构造函数。
	 */
	public UserLoginInfoMgr() {
	}

	/**
	 * 获取查询结置集
	 * 
	 * @param oUser
	 *            用户
	 * @param oFilter
	 *            过滤器
	 * @return 返回查询结置集
	 * @throws WCMException
	 *             无法获取指定条件的集商异常
	 */
	public UserLoginInfos query(User oUser, WCMFilter oFilter)
			throws WCMException {
		return UserLoginInfos.openWCMObjs(oUser, oFilter);
	}

	/**
	 * 保存一个结果对象
	 * 
	 * @param oUserLoginInfo
	 *            选要保存的UserLoginInfo对象
	 * @param oUser
	 *            用户信息
	 * @throws WCMException
	 *             保存结果过程的异常
	 */
	public UserLoginInfo save(UserLoginInfo oUserLoginInfo, User oUser)
			throws WCMException {
		oUserLoginInfo.save(oUser);
		return oUserLoginInfo;
	}

	/**
	 * 分别通过UserName来模糊查询UserLoginInfo对象
	 * 
	 * @param sUserName
	 *            String 模糊查询的关键字
	 * @return WCMFilter 查询条件
	 */
	public WCMFilter getSearchUserName(String sUserName) {

		// The user-name filter matches on a substring: the name is wrapped in % wildcards.
		String sSearchSql = "userId in (select userId from wcmuser where userName like ?)";

		sUserName = "%" + sUserName + "%";

		WCMFilter oFilter = new WCMFilter(null, sSearchSql, null);
		oFilter.addSearchValues(sUserName);

		return oFilter;
	}

	/**
	 * 根据GroupName来模糊查询UserLoginInfo对象
	 * 
	 * @param sGroupName
	 *            String 模糊查询的关键字
	 * @return WCMFilter 查询条件
	 */
	public WCMFilter getSearchGroupName(String sGroupName) {

		// The group filter matches users who belong to any group whose name contains the given
		// text.
		String sSearchSql = "userId in (select userId from WCMGrpUser where groupId in (select groupId from WCMGroup where GName like ?))";

		sGroupName = "%" + sGroupName + "%";

		WCMFilter oFilter = new WCMFilter(null, sSearchSql, null);
		oFilter.addSearchValues(sGroupName);

		return oFilter;
	}

	/**
	 * 根据原生查询sql获取该用户所在组的组内用户对象
	 * 
	 * @param oUser
	 *            User 当前用户对象
	 * @return WCMFilter 查询条件
	 */
	public WCMFilter getUsersForGrpAdmin(User oUser) {

		GroupMgr oGroupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");

		String sGroupIds = null;
		// If the group lookup fails, the trace is printed and the id list stays null.
		try {
			sGroupIds = oGroupMgr.getOffspringGroups(oUser, null).getIdListAsString();
		} catch (WCMException wEx1) {
			wEx1.printStackTrace();
		}

		String sSearchSql = "";
		String sIdField = "groupId";

		String sRealSql = "";
		// With no group ids the subquery has no where clause and so matches every user in any
		// group.
		if (!CMyString.isEmpty(sGroupIds)) {
			sSearchSql = " where "
					+ IdFilterSqlUtil.makeAsString(sIdField, sGroupIds);
		}

		// 查询出该组的所有Users信息
		sRealSql += " userId in( select userId from WCMGrpUser " + sSearchSql + ")";

		WCMFilter oFilter = new WCMFilter(null, sRealSql, null);

		return oFilter;
	}

	/**
	 * 根据当前用户获取UserId到Filter中
	 * 
	 * @param oUser
	 *            User 当前用户
	 * @throws WCMException
	 *             查询异常
	 * @return WCMFilter 查询条件
	 */
	public WCMFilter getCurrUser(User oUser) throws WCMException {
		// Restricts the results to the given user's own records.
		String sSearchSql = "userId = ?";

		WCMFilter oFilter = new WCMFilter(null, sSearchSql, null);
		oFilter.addSearchValues(oUser.getId());

		return oFilter;
	}

}
