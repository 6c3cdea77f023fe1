package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 用户登录信息（UserLoginInfo）的管理接口，由DreamFactory以Id"IUserLoginInfoMgr"创建
 */
public interface IUserLoginInfoMgr {

	/**
	 * Intended for filters built by the getSearch and getCurrUser methods below.
	 */
	public UserLoginInfos query(User oUser, WCMFilter oFilter) throws WCMException;

	/**
	 * The user comes second here, unlike the save methods of IBonusRuleMgr.
	 */
	public UserLoginInfo save(UserLoginInfo oUserLoginInfo, User oUser) throws WCMException;

	/**
	 * 按用户名模糊查询的条件
	 */
	public WCMFilter getSearchUserName(String sUserName);

	/**
	 * 按组名模糊查询的条件
	 */
	public WCMFilter getSearchGroupName(String sGroupName);

	/**
	 * 组管理员可以查看的用户的条件
	 */
	public WCMFilter getUsersForGrpAdmin(User oUser);

	/**
	 * 只查看当前用户的条件
	 */
	public WCMFilter getCurrUser(User oUser) throws WCMException;
}
