package com.calbedor.gov.sysmgmt.user;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;

/**
 * 用户组的设置逻辑
 */
public interface IGovGroupMgr {

	/**
	 * 给用户组批量添加管理员
	 * 
	 * @param group
	 * @param users
	 * @return
	 * @throws WCMException
	 */
	public Reports saveGroupAdmin(Group group, Users users, User loginUser) throws WCMException;

	/**
	 * 从用户组批量取消管理员
	 * 
	 * @param group
	 * @param users
	 * @return
	 * @throws WCMException
	 */
	public Reports cancelGroupAdmin(Group group, Users users, User loginUser) throws WCMException;

	/**
	 * 用户组下是否有成员
	 * 
	 * @param group
	 * @return
	 * @throws WCMException
	 */
	boolean hasUsers(Group group) throws WCMException;

	/**
	 * 用户加入用户组
	 * 
	 * @param group
	 * @param users
	 * @return
	 */
	public Reports addUsers(Group group, Users users, User loginUser) throws WCMException;

	/**
	 * 将用户从用户组中删除
	 * 
	 * @param group
	 * @param users
	 * @return
	 */
	public Reports removeUsers(Group group, Users users) throws WCMException;

	/**
	 * 批量移动组织机构
	 * 
	 * @param groups
	 * @param parentGroup
	 * @throws WCMException
	 */
	public void moveGroups(Groups groups, Group parentGroup, User loginUser) throws WCMException;

	/**
	 * 移动组织机构
	 * 
	 * @param group
	 * @param parentGroup
	 * @throws WCMException
	 */
	public void moveGroup(Group group, Group parentGroup,User loginUser) throws WCMException;

	/**
	 * 保存组织机构
	 * 
	 * @param group
	 *            组织机构
	 * @param loginUser
	 *            当前操作用户
	 * @throws WCMException
	 */
	public void saveGroup(Group group, User loginUser) throws WCMException;
	/**
	 * Unlike saveGroup and moveGroup, this takes no operating user.
	 */
	public void setPosition(Group group,int i) throws WCMException;
	/**
	 * 用户添加到组
	 * @param group 组
	 * @param user 用户
	 * @param loginUser 操作用户
	 * @throws WCMException 操作异常
	 */
	public Report saveGroupUser(Group group, User user, User loginUser) throws WCMException;
	
	/**
	 * Batch removal returns Reports, while removeGroup returns a single Report. Neither takes an
	 * operating user, unlike moveGroups.
	 */
	public Reports removeGroups(Groups groups) throws WCMException;
	
	/**
	 * Single-group form of removeGroups, returning one Report rather than Reports.
	 */
	public Report removeGroup(Group group) throws WCMException;
	
	/**
	 * Single-user counterpart of removeUsers. Like removeUsers it takes no operating user, whereas
	 * the adding side, saveGroupUser, does.
	 */
	public Report deleteGroupUser(Group group, User user) throws WCMException;
	
}
