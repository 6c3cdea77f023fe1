package com.calbedor.gov.sysmgmt.user;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 用户处理逻辑
 */

public interface IGovUserMgr {


	/**
	 * 保存用户角色
	 * @param user
	 * @param roles
	 * @param loginUser
	 */
	public void saveUserRoles(User user, Roles roles, User loginUser) throws Exception;
	
	/**
	 * 保存用户所在组
	 * @param user
	 * @param groups
	 * @param loginUser
	 * @throws WCMException
	 */
	public void saveUserGroups(User user, Groups groups, User loginUser) throws WCMException;
	
	/**
	 * 停用用户
	 * 
	 * @param users
	 * @throws WCMException
	 */
	public void disableUsers(Users users, User loginUser)
			throws WCMException;

	/**
	 * 启用用户
	 * 
	 * @param users
	 * @throws WCMException
	 */
	public void enableUsers(Users users, User loginUser) throws WCMException;

	/**
	 * 重置用户密码
	 * 
	 * @param user
	 * @param newPassword
	 * @throws WCMException
	 */
	public void resetPassword(User user, String newPassword,User loginUser) throws WCMException;

	/**
	 * 查询用户
	 * 
	 * @param filter
	 * @param role
	 * @param group
	 * @param status
	 *            -1 为所有的用户
	 * @return
	 * @throws WCMException
	 */
	public Users findUsers(WCMFilter filter, Role role, Group group, int status)
			throws WCMException;

	/**
	 * 查询用户
	 * 
	 * @param filter
	 * @param role
	 * @param group
	 * @param roleAuthorizer
	 *            角色管理员
	 * @param groupAuthorizer
	 *            组织机构管理员
	 * @param status
	 *            -1 为所有的用户
	 * @return
	 * @throws WCMException
	 */
	public Users findUsers(WCMFilter filter, Role role, Group group,
			User roleAuthorizer, User groupAuthorizer, int status) throws WCMException;

	/**
	 * Looks up users by true name within wcmFilter. Unlike findUsers, it takes no role, group or
	 * status argument, so it has no -1 switch for all users. It also takes no operating user.
	 */
	public Users queryUserByTrueName(WCMFilter wcmFilter, String trueName)
			throws WCMException;
}
