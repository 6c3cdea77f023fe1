package com.calbedor.service;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 用户API：用户的保存、开通、停用、恢复、删除、密码修改，用户的组、角色和文档的查询。
 * 实现类由DreamFactory以"IUserService"创建。
 */
public interface IUserService {
	/** 当前用户创建的文档 */
	public Documents getDocuments() throws WCMException;

	/**
	 * Filtered form of the call above.
	 */
	public Documents getDocuments(WCMFilter filter) throws WCMException;

	/** 当前用户的草稿 */
	public Documents getDraft() throws WCMException;

	public Documents getDraft(WCMFilter filter) throws WCMException;

	/** 当前用户回收站中的文档 */
	public Documents getRecycleDocuments() throws WCMException;

	public Documents getRecycleDocuments(WCMFilter filter) throws WCMException;

	/**
	 * Groups of the given user; the no-argument overload takes no user.
	 */
	public Groups getGroups(User user) throws WCMException;

	public Groups getGroups() throws WCMException;

	public Roles getRoles(User user) throws WCMException;

	public Roles getRoles() throws WCMException;

	/** 保存用户（新建或修改） */
	public User save(User user) throws WCMException;

	/** 保存用户并加入到指定的组中 */
	public User save(User user, Group toGroup) throws WCMException;

	/** 开通用户 */
	public boolean enable(User user) throws WCMException;

	/**
	 * Takes a user id instead of a User.
	 */
	public boolean enable(int userId) throws WCMException;

	/** 停用用户 */
	public boolean disable(User user) throws WCMException;

	public boolean disable(int userId) throws WCMException;

	/** 恢复已删除的用户 */
	public boolean restore(User user) throws WCMException;

	/**
	 * Restores a whole Users set in one call.
	 */
	public boolean restore(Users users) throws WCMException;

	/** 用户自己修改密码 */
	public boolean resetPassword(User user, String oldPass, String newPass)
			throws WCMException;

	/** 管理员重设用户的密码 */
	public boolean resetPassword(User user) throws WCMException;

	/**
	 * Sets the given new password without an old password argument, unlike the three-argument
	 * form.
	 */
	public boolean resetPassword(User user, String newPass) throws WCMException;

	/** 删除用户，thorough为true时彻底删除 */
	public boolean delete(String sIds, boolean thorough) throws WCMException;

	/**
	 * Same thorough flag as the String-id overload above.
	 */
	public boolean delete(Users users, boolean thorough) throws WCMException;

	public boolean delete(int userId, boolean thorough) throws WCMException;

	public boolean delete(User user, boolean thorough) throws WCMException;

	/** 指定状态的全部用户（只有系统管理员） */
	public Users getUsers(int status, WCMFilter filter) throws WCMException;

	/** 当前用户创建的用户 */
	public Users getMyUsers(int status, WCMFilter filter) throws WCMException;

	/** 当前用户可以管理的用户 */
	public Users getCanMgrUsers(int status, WCMFilter filter) throws WCMException;

	/** 用户是否是某个组的管理员 */
	public boolean isAdminOfGroup(User user) throws WCMException;

	/** 用户是否是某个角色的管理员 */
	public boolean isManagerOfRole(User user) throws WCMException;
}
