package com.calbedor.service;

import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 角色相关的服务接口
 */
public interface IRoleService {
	public Role save(Role role) throws WCMException;

	public Users getUsers(Role role, WCMFilter filter) throws WCMException;

	public boolean delete(int nRoleID) throws WCMException;

	/**
	 * Delete overloads accept an int id, an ids String, a Roles set or a Role, and return boolean.
	 */
	public boolean delete(String strIDsString) throws WCMException;

	public boolean delete(Roles roles) throws WCMException;

	public boolean delete(Role role) throws WCMException;

	public User addUser(User User, Role Role) throws WCMException;

	public boolean removeUser(User User, Role Role) throws WCMException;

	/**
	 * The role is given by int id and the users by one String of ids.
	 */
	public void setRoleUsers(int nRoleID, String strUserIds) throws WCMException;
}
