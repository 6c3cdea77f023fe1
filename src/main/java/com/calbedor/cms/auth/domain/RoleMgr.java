/*
 * Manages roles and the RoleUser rows that link a user to a role, either on one site or
 * system-wide with SiteId -1. Adding or removing a member checks the target user, the logged-in
 * user from ContextHelper and the role. It then looks up the existing RoleUser row, so a repeated
 * add or a missing remove returns false instead of failing. Query methods build WCMFilter where
 * clauses from subqueries over WCMRoleUser, WCMGrpUser and WCMGrpRole, and open collections as the
 * logged-in user; users who are not security admins are limited to the groups that
 * GroupMgr.getOffspringGroups returns for them. The set methods compare a wanted collection with
 * the current one and call the site-aware addUser and removeUser for the difference. Saving a role
 * runs validate, then prepareSave, then persists it.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.RoleUsers;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 角色对象管理类。用于维护单个角色的操作、对角色集合的操作、已经各种 极其复杂的过滤器的设置
 */
public class RoleMgr {

	/**
	 * Used only by save, to log the start of a save at debug level.
	 */
	private static final Logger m_oLogger = Logger.getLogger(RoleMgr.class
			.getName());

	/**
	 * 将指定的用户添加为指定角色的所有者(LocalRole)
	 * 
	 * @warn 请注意，如果指定的用户已经为角色的所有者，则不再添加，也不会再这里引发异常。系统会直接退出
	 * @param _dstUser
	 *            PRE 要加入的用户
	 * @param _theRole
	 *            PRE 要加入的角色
	 * @return 如果添加成功，则返回true;否则返回false
	 * @throws WCMException
	 *             添加过程中的异常情况
	 */
	public boolean addUser(User _dstUser, Role _theRole) throws WCMException {
		// 完成合法性检查、各种系统异常情况处理等工作
		if (_dstUser == null || _dstUser.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label1",
							"要加入角色的用户对象无效（Role.addUser）"));
		// The logged-in user must be valid because it is recorded as the row's creator and is
		// passed to insert; it is fetched again from ContextHelper on each use.
		if (ContextHelper.getLoginUser() == null
				|| ContextHelper.getLoginUser().isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label2",
							"执行添加操作的用户对象无效（Role.addUser）"));
		if (_theRole == null || _theRole.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label3",
							"指定的角色无效!"));

		// 获取要添加的角色关联记录
		try {
			// This lookup matches only UserId and RoleId, with no SiteId, so a row for this role
			// on any site counts as existing and this overload returns false.
			RoleUser newRoleUser = getRoleUser(_dstUser, _theRole);
			// A false return, not an exception, lets callers tell "already a member" apart from a
			// failed insert.
			if (newRoleUser != null)
				return false; // 在已经存在的情况下，这里仍然需要返回，以避免无效操作再次执行

			// 如果该角色关联对象不存在，则需要添加
			newRoleUser = RoleUser.createNewInstance();
			newRoleUser.setRoleId(_theRole.getId());
			newRoleUser.setUserId(_dstUser.getId());
			newRoleUser.setCrUser(ContextHelper.getLoginUser());
			// The same logged-in user set as CrUser performs the insert.
			newRoleUser.insert(ContextHelper.getLoginUser());
		} catch (Exception ex) {
			// Any exception from the lookup or the insert, including a WCMException, is wrapped
			// with code 0 and keeps the original as its cause.
			throw new WCMException(
					0,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label4",
							"添加指定用户到角色时出错!"), ex);
		}
		// True is reached only when a new row was inserted.
		return true;
	}
	
	/**
	 * 给指定站点将指定的用户添加为指定角色的所有者(LocalRole)
	 * 
	 * @warn 请注意，如果指定的用户已经为角色的所有者，则不再添加，也不会再这里引发异常。系统会直接退出
	 * @param _theRole
	 *            PRE 要加入的角色
	 * @param _nSiteId
	 *            PRE 站点ID
	 * @param _dstUser
	 *            PRE 要加入的用户
	 * @return 如果添加成功，则返回true;否则返回false
	 * @throws WCMException
	 *             添加过程中的异常情况
	 */
	public boolean addUser(Role _theRole, int _nSiteId, User _dstUser) throws WCMException {
		// 完成合法性检查、各种系统异常情况处理等工作
		if (_dstUser == null || _dstUser.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label1",
							"要加入角色的用户对象无效（Role.addUser）"));
		if (ContextHelper.getLoginUser() == null
				|| ContextHelper.getLoginUser().isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label2",
							"执行添加操作的用户对象无效（Role.addUser）"));
		if (_theRole == null || _theRole.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label3",
							"指定的角色无效!"));

		// 获取要添加的角色关联记录
		try {
			// The lookup includes SiteId, so one user can hold the same role on several sites,
			// each as its own row; for example, user 7 with role 5 on site 3 does not stop role 5
			// being added on site 4.
			RoleUser newRoleUser = getRoleUser(_theRole, _nSiteId, _dstUser);
			if (newRoleUser != null)
				return false; // 在已经存在的情况下，这里仍然需要返回，以避免无效操作再次执行

			// 如果该角色关联对象不存在，则需要添加
			newRoleUser = RoleUser.createNewInstance();
			newRoleUser.setRoleId(_theRole.getId());
			newRoleUser.setUserId(_dstUser.getId());
			// Callers pass -1 here for system-level memberships (see setSpecailRolesOfUser).
			newRoleUser.setSiteId(_nSiteId);
			newRoleUser.setCrUser(ContextHelper.getLoginUser());
			// Insert and creator use the same logged-in user, as in the other overload.
			newRoleUser.insert(ContextHelper.getLoginUser());
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label4",
							"添加指定用户到角色时出错!"), ex);
		}
		return true;
	}
	
	/**
	 * 将指定的用户从指定角色中移除
	 * 
	 * @warn 请注意，如果指定的用户不是角色的所有者，则不再删除。系统会直接返回false
	 * @param _dstUser
	 *            PRE 从角色中要删除的成员用户
	 * @param _theRole
	 *            PRE 要删除的角色
	 * @return 如果删除成功，则返回true;否则返回false
	 * @throws WCMException
	 *             删除过程中的异常情况
	 */
	public boolean removeUser(User _dstUser, Role _theRole)
			throws WCMException {
		// 完成合法性检查、各种系统异常情况处理等工作
		if (_dstUser == null || _dstUser.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage
							.get(RoleMgr.class, "RoleMgr.label5",
									"要从角色中删除的用户对象无效（Role.removeUser）"));
		// The logged-in user is needed because the row is deleted as that user.
		if (ContextHelper.getLoginUser() == null
				|| ContextHelper.getLoginUser().isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label6",
							"执行删除操作的用户无效（Role.removeUser）"));
		
		// _theRole is null-checked here because this guard runs before the general role check
		// below. Removing the user named "admin" from role id 1, which the message names as the
		// system administrator role, throws code 10 instead of returning false.
		if("admin".equals(_dstUser.getName())&&_theRole != null&&_theRole.getId() == 1){
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label20",
							"不能将admin用户从系统管理员角色中移除（Role.removeUser）"));
		}
		
		if (_theRole == null || _theRole.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label3",
							"指定的角色无效!"));

		// 获取要删除的角色关联记录
		try {
			// With no SiteId in the filter, only the first matching row is taken, so when the user
			// holds this role on several sites only one of those rows is deleted, whichever site
			// it belongs to.
			RoleUser aRoleUser = getRoleUser(_dstUser, _theRole);
			if (aRoleUser == null) {
				// When there is no membership there is nothing to delete, so this returns false
				// and throws nothing.
				return false; // 关联不存在时直接返回
			}

			// 删除该角色关联对象
			aRoleUser.delete(ContextHelper.getLoginUser());
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label7",
							"从角色中删除指定用户时失败"), ex);
		}
		// True means exactly one RoleUser row was deleted.
		return true;
	}
	
	/**
	 * Same checks and admin guard as the other removeUser, but the lookup matches UserId, RoleId
	 * and SiteId, so only the membership on that one site is deleted; it returns false when that
	 * row is absent. setRoleUsers and both set…RolesOfUser methods use this overload.
	 */
	public boolean removeUser(Role _theRole, int _nSiteId,User _dstUser)
			throws WCMException {
		// 完成合法性检查、各种系统异常情况处理等工作
		if (_dstUser == null || _dstUser.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage
							.get(RoleMgr.class, "RoleMgr.label5",
									"要从角色中删除的用户对象无效（Role.removeUser）"));
		if (ContextHelper.getLoginUser() == null
				|| ContextHelper.getLoginUser().isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label6",
							"执行删除操作的用户无效（Role.removeUser）"));
		
		if("admin".equals(_dstUser.getName())&&_theRole != null&&_theRole.getId() == 1){
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label20",
							"不能将admin用户从系统管理员角色中移除（Role.removeUser）"));
		}
		
		if (_theRole == null || _theRole.isValidInstance() == false)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label3",
							"指定的角色无效!"));

		// 获取要删除的角色关联记录
		try {
			// The site id must equal the one stored at insert; system-level rows use -1.
			RoleUser aRoleUser = getRoleUser(_theRole,_nSiteId,_dstUser);
			if (aRoleUser == null) {
				return false; // 关联不存在时直接返回
			}

			// 删除该角色关联对象
			aRoleUser.delete(ContextHelper.getLoginUser());
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label7",
							"从角色中删除指定用户时失败"), ex);
		}
		return true;
	}
	

	/**
	 * 获取当前的所有角色列表,所有用户均调用该方法
	 * 
	 * @return 角色对象集合,如果未找到合适的角色对象，则为空。
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public Roles getRoles() throws WCMException {
		// Empty where and order clauses open every row of WCMROLE, read as the logged-in user.
		WCMFilter aFilter = new WCMFilter("WCMROLE", "", ""); // 不进行过滤，也不进行排序
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}

	/**
	 * 根据指定的角色对象，获取在指定站点下担任该角色的用户集合
	 * 
	 * @param _dstRole
	 *            PRE 作为基准的角色对象
	 * @param _nSiteId 
	 *            PRE 站点ID
	 * @return 用户对象集合
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public Users getUsers(Role _dstRole, int _nSiteId, WCMFilter _filter) throws WCMException {
		if (_dstRole == null)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label8",
							"无效的角色对象,无法获取担任该角色的用户!"));

		// The EXISTS subquery keeps users that have a WCMRoleUser row for this role on this site;
		// results are ordered by UserId.
		WCMFilter aFilter = new WCMFilter("",
				"EXISTS(SELECT RoleId FROM WCMRoleUser WHERE WCMRoleUser.UserId=WCMUser.UserId AND RoleId=? AND SITEID=?)", // 通过SQL子查询进行过滤
				"", "UserId");
		// Values are bound in the order of the ? placeholders: role id first, then site id.
		aFilter.addSearchValues(_dstRole.getId());
		aFilter.addSearchValues(_nSiteId);
		// The caller's filter is combined with the role condition; setRoleUsers passes null here.
		aFilter.mergeWith(_filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * 根据指定的角色对象，获取担任该系统级角色的用户集合
	 * 
	 * @param _dstRole
	 *            PRE 作为基准的角色对象
	 * @return 用户对象集合
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public Users getUsers(Role _dstRole, WCMFilter _filter) throws WCMException {
		if (_dstRole == null)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label8",
							"无效的角色对象,无法获取担任该角色的用户!"));

		// The role id is written straight into the SQL, and SiteId is fixed at -1, so only
		// system-level memberships count.
		WCMFilter aFilter = new WCMFilter("",
				"EXISTS(SELECT RoleId FROM WCMRoleUser WHERE WCMRoleUser.UserId=WCMUser.UserId AND RoleId="
						+ _dstRole.getId()+" and SiteId=-1)", // 通过SQL子查询进行过滤
				"", "UserId");
		aFilter.mergeWith(_filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * 根据指定的角色查找出进入角色用户管理界面中选择系统级用户的集合
	 * 
	 * @param _dstRole
	 *        PRE
	 * @param _filter
	 *            PRE SQL过滤器
	 * @return 用户对象集合
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public Users getUsersBySystemRoleForUser(Role _dstRole,int _nSiteId, WCMFilter _filter)
			throws WCMException {
		if (_dstRole == null)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label8",
							"无效的角色对象,无法获取担任该角色的用户!"));
		// The logged-in user, not a parameter, decides how wide the result may be.
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser.isSecurityAdmin()) {
			// Security admins get the plain site query, with the caller's filter only.
			return getUsers(_dstRole,_nSiteId, _filter); // 对于系统站点管理员，支持通过过滤器的过滤
		}
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		// Passing null as the filter gives all of the login user's offspring groups; their ids
		// become the group restriction below.
		Groups groups = groupMgr.getOffspringGroups(loginUser, null);
		String sGroupIds = groups.getIdListAsString();
		// An empty id list is replaced by "0", so IdFilterSqlUtil always receives a non-empty
		// list.
		if (CMyString.isEmpty(sGroupIds))
			sGroupIds = "0";
		String sSQL = IdFilterSqlUtil.makeAsString("GroupId", sGroupIds);
		
		//XX限制：XX用户只能获取XX组内成员中符合条件的用户
		String sWhere = "exists (select 1 from WCMRoleUser where RoleId=? and SiteId = ? and WCMRoleUser.UserId = WCMUser.UserId) and exists(select 1 from WCMGrpUser where "
				+ sSQL + " and WCMUser.UserId=WCMGrpUser.UserId)";
		// A user is returned only if both EXISTS clauses hold: membership of the role on the site,
		// and membership of one of the manageable groups.
		WCMFilter aFilter = new WCMFilter("", sWhere, "","UserId");
		// The group condition is already inlined in sWhere, so only the two role placeholders take
		// bound values, role id then site id.
		aFilter.addSearchValues(_dstRole.getId()); // 通过SQL子查询进行过滤
		aFilter.addSearchValues(_nSiteId);
		aFilter.mergeWith(_filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	/**
	 * 根据指定的角色查找出进入角色用户管理界面中选择站点级用户的集合
	 * 
	 * @param _dstRole
	 *            PRE 作为基准的角色
	 * @param _filter
	 *            PRE SQL过滤器
	 * @return 用户对象集合
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public Users getUsersBySpecailForUser(Role _dstRole, WCMFilter _filter)
			throws WCMException {
		if (_dstRole == null)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label8",
							"无效的角色对象,无法获取担任该角色的用户!"));
		// Same scoping as getUsersBySystemRoleForUser, but the site is always -1.
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser.isSecurityAdmin()) {
			// getUsers(Role, WCMFilter) also fixes SiteId at -1, so both branches return only
			// system-level holders.
			return getUsers(_dstRole, _filter); // 对于系统站点管理员，支持通过过滤器的过滤
		}
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Groups groups = groupMgr.getOffspringGroups(loginUser, null);
		String sGroupIds = groups.getIdListAsString();
		if (CMyString.isEmpty(sGroupIds))
			sGroupIds = "0";
		String sSQL = IdFilterSqlUtil.makeAsString("GroupId", sGroupIds);
		//XX限制：XX用户只能获取XX组内成员中符合条件的用户
		String sWhere = "exists (select 1 from WCMRoleUser where RoleId=? and SiteId=? and WCMRoleUser.UserId = WCMUser.UserId) and exists(select 1 from WCMGrpUser where "
				+ sSQL + " and WCMUser.UserId=WCMGrpUser.UserId)";
		WCMFilter aFilter = new WCMFilter("", sWhere, "","UserId");
		aFilter.addSearchValues(_dstRole.getId()); // 通过SQL子查询进行过滤
		// Binds the second placeholder, SiteId, to -1.
		aFilter.addSearchValues(-1); //系统级别角色
		aFilter.mergeWith(_filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * 删除指定的角色对象，如果该角色对象是系统预定义的角色，则不能删除。 在删除该角色对象之前，应该首先解除所有的上级关联关系。
	 * 
	 * @param _roleToDelete
	 *            要删除的对象
	 * @param _bDrop
	 *            是否彻底删除
	 * @return 是否删除成功
	 * @throws WCMException
	 *             在删除过程中发生的异常情况
	 */
	public boolean delete(Role _roleToDelete, boolean _bDrop)
			throws WCMException {
		if (_roleToDelete == null)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label9",
							"无效的角色对象,无法删除!"));

		// Only permanent deletion is supported; a false value always throws code 10.
		if (_bDrop == false)
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label10",
							"不支持将角色删除到回收站的操作！"));

		// 检查是否是系统预定义的角色
		if (_roleToDelete.isSysDefined()) // 系统的预定义角色,不能删除
			throw new WCMException(
					1100,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label11","角色[")
							+ _roleToDelete.getName() + I18NMessage.get(RoleMgr.class, "RoleMgr.label12","]是系统预定义的角色,不允许删除!"));

		// Every RoleUser row of this role, system-level and site-level alike, is removed before
		// the role itself is deleted.
		RoleUsers currRoleUsers = getRoleUsers(_roleToDelete, null);
		// A null filter gives every RoleUser row of the role, on every site and system-wide.
		if (currRoleUsers != null && !currRoleUsers.isEmpty()) {
			// Each link row is deleted first, so no RoleUser row is left pointing at the deleted
			// role id.
			for (int i = 0; i < currRoleUsers.size(); i++) {
				RoleUser aRoleUser = (RoleUser) currRoleUsers.getAt(i);
				// Role id 1 is expected to be system defined and already rejected above.
				if (aRoleUser != null)
					aRoleUser.delete(ContextHelper.getLoginUser());
			}
		}

		// 删除该角色对象
		_roleToDelete.delete(ContextHelper.getLoginUser());
		// Returns true whenever it completes; every failure surfaces as an exception.
		return true;
	}

	/**
	 * 保存(创建、修改)角色。
	 * 
	 * @param _currRole
	 *            PRE 要进行处理的对象
	 * @return 经过处理后的角色对象；如果操作失败，则会 抛出异常
	 * @throws WCMException
	 *             在求处理过程中遇到的异常情况
	 */
	public Role save(Role _currRole) throws WCMException {
		m_oLogger
				.debug(I18NMessage.get(RoleMgr.class, "RoleMgr.label13","【LOG】开始保存角色：RoleMgr.save"));
		if (_currRole == null)
			throw new WCMException(
					10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label14", "角色对象为空,无法保存!"));

		// validate sees the role as submitted, before prepareSave fills in defaults.
		validate(_currRole);
		_currRole = prepareSave(_currRole);
		// The role is persisted as the logged-in user, and the same instance is returned.
		_currRole.save(ContextHelper.getLoginUser());
		return _currRole;
	}

	/**
	 * 对角色属性进行必要的校验。包括 1、 规则 2、 角色名不能重复 3、 对于站点角色，需要特别检验,
	 * 
	 * @param _currRole
	 *            用户角色对象
	 * @throws WCMException
	 *             验证失败的情况
	 */
	private void validate(Role _currRole) throws WCMException {
		// Needed for the permission check on system-level roles just below.
		User loginUser = ContextHelper.getLoginUser();
		if (_currRole == null)
			throw new WCMException(20,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label15","角色为空！"));

		//系统级的角色只允许超级管理员创建
		if(!loginUser.isSecurityAdmin()&& _currRole.getRoleType() == -1){
			// The RoleType -1 check does not depend on isAddMode, so a non-security-admin cannot
			// save such a role even when editing it; this throws code 1002.
			throw new WCMException(1002,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label19","您没有权限创建系统级角色！"));
		}
		
		// A name of only whitespace is rejected, but the name is kept untrimmed for the duplicate
		// check and for saving.
		if (_currRole.getName() == null
				|| _currRole.getName().trim().length() == 0) {
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label16","角色名为空！"));
		}
		String sRoleName = _currRole.getName();
		// The duplicate-name check runs only in add mode, so renaming a role while editing is not
		// checked here.
		if (_currRole.isAddMode() && getByName(sRoleName) != null) {
			throw new WCMException(10,
					CMyString.format(I18NMessage.get(RoleMgr.class, "RoleMgr.label17",
									"角色名[{0}]已经存在！"),
							new String[] { sRoleName }));
		}

		// 新建站点级别的角色时必须指定所属站点
		String sRelateSiteIds = _currRole.getFinalPropertyAsString("RelateSiteIds");
		// A new RoleType -2 role, which the comment above calls site-level, must carry
		// RelateSiteIds, read through getFinalPropertyAsString; otherwise this throws code 1106.
		if (_currRole.isAddMode() && (_currRole.getRoleType() == -2)
				&& CMyString.isEmpty(sRelateSiteIds)) {
			throw new WCMException(1106,
					CMyString.format(I18NMessage.get(RoleMgr.class, "RoleMgr.label18",
									"站点级角色[{0}]所属站点为空！"),
							new String[] { sRoleName }));
		}
		sRelateSiteIds = null; // 不需要再次使用了
	}

	/**
	 * 对角色对象的值做进一步处理，使其符合自动化、默认化约定的要求
	 * 
	 * @param _currRole
	 *            用户角色对象
	 * @return 经过格式化处理后的对象
	 * @throws WCMException
	 *             在处理过程中遇到的异常情况
	 */
	private Role prepareSave(Role _currRole) throws WCMException {
		// A missing SYSDEFINED property is set explicitly to false; a value that is present is
		// left unchanged.
		if (_currRole.getProperty("SYSDEFINED") == null) // 创建时未选择该项，该值为空
			_currRole.setSysDefined(false);
		return _currRole;
	}

	/**
	 * 根据指定的名称获取角色对象
	 * 
	 * @param _sRoleName
	 *            PRE 要匹配的角色名
	 * @return 找到的对象；如果不存在，则为空，没有异常
	 * @throws WCMException
	 *             在查找过程中的异常情况
	 */
	private Role getByName(String _sRoleName) throws WCMException {
		// The name is escaped with CMyString.filterForSQL and then quoted into the where clause;
		// results are ordered by RoleId.
		WCMFilter aFilter = new WCMFilter("WCMROLE", "RoleName='"
				+ CMyString.filterForSQL(_sRoleName) + "'", "", "RoleId", 1);
		Roles aRoles = Roles
				.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
		// A missing role gives null, not an exception.
		if (aRoles.isEmpty())
			return null;
		else {
			try {
				// The return value is evaluated before the finally block, so the Role is read
				// before the collection is cleared.
				return (Role) aRoles.getAt(0);
			} finally { // 提前释放资源
				if (aRoles != null)
					aRoles.clear();
			}
		}
	}

	/**
	 * 根据指定的用户与角色，获取角色用户对象比如获取某用户担任某角色的对象
	 * 
	 * @param _dstUser
	 *            PRE 目标用户
	 * @param _theRole
	 *            PRE 所希望的角色
	 * @return 如果性对象没有找到合适的对象，则返回空
	 * @throws WCMException
	 *             获取过程中的异常情况
	 */
	private RoleUser getRoleUser(User _dstUser, Role _theRole)
			throws WCMException {
		// Matches on UserId and RoleId only; the other overload adds SiteId.
		WCMFilter aFilter = new WCMFilter("WCMROLEUSER", "UserId="
				+ _dstUser.getId() + " AND RoleId=" + _theRole.getId(), "",
				"", 1);
		RoleUsers aRoleUsers = RoleUsers.openWCMObjs(ContextHelper
				.getLoginUser(), aFilter);
		// The callers treat null as "no membership"; otherwise the first row is returned.
		if (aRoleUsers.isEmpty())
			return null;
		else
			return (RoleUser) aRoleUsers.getAt(0);
	}
	
	/**
	 * 根据指定的用户与角色和站点ID，获取角色用户对象比如获取某用户担任某角色的对象
	 * 
	 * @param _dstUser
	 *            PRE 目标用户
	 * @param _theRole
	 *            PRE 所希望的角色
	 * @param _nSiteId
	 * 			  PRE 所希望的站点ID
	 * @return 如果性对象没有找到合适的对象，则返回空
	 * @throws WCMException
	 *             获取过程中的异常情况
	 */
	private RoleUser getRoleUser(Role _theRole, int _nSiteId, User _dstUser)
			throws WCMException {
		// Adds SiteId to the match, so a system-level row (SiteId -1) does not match a site id
		// such as 3.
		WCMFilter aFilter = new WCMFilter("WCMROLEUSER", "UserId="
				+ _dstUser.getId() + " AND RoleId=" + _theRole.getId() + " AND SiteId=" + _nSiteId, "",
				"", 1);
		RoleUsers aRoleUsers = RoleUsers.openWCMObjs(ContextHelper
				.getLoginUser(), aFilter);
		if (aRoleUsers.isEmpty())
			return null;
		else
			return (RoleUser) aRoleUsers.getAt(0);
	}

	/**
	 * 获取该角色担任关联关系的对象列表
	 * 
	 * @param _theRole
	 *            PRE 角色
	 * @param _filter
	 *            PRE 条件过滤对象
	 * @return 结果集
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public RoleUsers getRoleUsers(Role _theRole, WCMFilter _filter)
			throws WCMException {
		// Matches by role only, so rows from every site are included; delete depends on this.
		WCMFilter aFilter = new WCMFilter("WCMROLEUSER", "RoleId="
				+ _theRole.getId(), "");
		aFilter.mergeWith(_filter);
		return RoleUsers.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}

	/**
	 * 获取该用户拥有的角色关联关系的对象列表
	 * 
	 * @param _theUser
	 *            PRE 用户
	 * @param _filter
	 *            PRE 条件过滤器
	 * @return 结果集
	 * @throws WCMException
	 *             执行过程中的异常情况
	 */
	public RoleUsers getRoleUsers(User _theUser, WCMFilter _filter)
			throws WCMException {
		// Matches by user only, across all roles and sites, before the caller's filter is merged
		// in.
		WCMFilter aFilter = new WCMFilter("WCMROLEUSER", "UserId="
				+ _theUser.getId(), "");
		aFilter.mergeWith(_filter);
		return RoleUsers.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * 判断用户是否有角色管理员
	 * @param _user
	 * @return
	 * @throws WCMException
	 */
	public boolean isRoleManagers(User _user) throws WCMException {
		// A null user gives false, not an exception.
		if(_user==null)
			return false;
		// Looks for the role named by the first bound value, RoleManagers, that the user belongs
		// to; there is no SiteId condition, so a membership on any site counts.
		String sWhere = "ROLENAME=? and exists(select 1 from WCMRoleUser where WCMRoleUser.UserId=? and WCMRoleUser.RoleId=WCMRole.RoleId)";
		WCMFilter aFilter = new WCMFilter(null,sWhere,null);
		aFilter.addSearchValues("RoleManagers");
		aFilter.addSearchValues(_user.getId());
		Roles oRoles = Roles.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
		// True when at least one such role row is found.
		return oRoles!=null&&!oRoles.isEmpty();
	}
	
	/**
	 * 根据用户获取用户能够管理的系统角色集合
	 * @param _user
	 * @return
	 * @throws WCMException
	 */
	public Roles getRolesForUser(User _user, WCMFilter _filter) throws WCMException {
		// A null user gives an empty collection, not null.
		if (_user == null) {
			return Roles.createNewInstance(null);
		}
		/* IF 超级管理员用户 */
		if (_user.isSecurityAdmin()) {
			// Security admins get every role allowed by the caller's filter alone.
			return Roles.openWCMObjs(ContextHelper.getLoginUser(), _filter);
		}
		/* ELSE 非系统管理员 */
		WCMFilter aFilter = makeRoleFilterForOthers(_user,_filter, false);

		return Roles.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	/**
	 * Builds an OR of three conditions for a user who is not a security admin: roles with
	 * RoleRange 1, roles linked through WCMGrpRole to any of the user's offspring groups, and,
	 * when asked, role id 2. It throws for a null user or a security admin, so callers must send
	 * admins down another path first. For example, groups 3 and 5 with the flag set give
	 * "WCMRole.RoleRange=1 or exists(...groups 3,5...) or WCMRole.RoleId=2".
	 */
	private WCMFilter makeRoleFilterForOthers(User _user, WCMFilter _filter, boolean _bIncludeEveryone) throws WCMException {
		//非系统管理员取能管理的角色，方法与用户中取可管理组采用组范围权限公式类似
		if(_user ==null || _user.isSecurityAdmin()){
			throw new WCMException("接口调用错误，此接口只供非系统管理员用户使用");
		}
		String sWhere = "WCMRole.RoleRange=1";
		GroupMgr groupMgr = (GroupMgr)DreamFactory.createObjectById("GroupMgr");
		Groups groups = groupMgr.getOffspringGroups(_user,null);
		String sGroupIds = groups.getIdListAsString();
		// "0" keeps the group id list non-empty when the user has no offspring groups.
		if(CMyString.isEmpty(sGroupIds))
			sGroupIds = "0";
		String sSQL = IdFilterSqlUtil.makeAsString("WCMGrpRole.GroupId",sGroupIds);
		sWhere +=" or exists(select 1 from WCMGrpRole where WCMGrpRole.RoleId=WCMRole.RoleId and "+sSQL+")";
		
		// 需要时一并包含Everyone角色
		if(_bIncludeEveryone){
			// The local comment calls this the Everyone role; it is added only when
			// _bIncludeEveryone is true.
			sWhere += " or WCMRole.RoleId=2";			
		}
		WCMFilter aFilter = new WCMFilter(null,sWhere,null);
		aFilter.mergeWith(_filter);
		
		return aFilter;
	}
	
	/**
	 * 根据用户获取用户能够管理的系统角色集合
	 * @param _user
	 * @return
	 * @throws WCMException
	 */
	public Roles getRolesForUser(User _user, WCMFilter _filter, boolean _bIncludeEveryone) throws WCMException {
		// Same as the two-argument overload, except that the caller decides whether role id 2 is
		// included; that overload always passes false.
		if (_user == null) {
			return Roles.createNewInstance(null);
		}
		/* IF 超级管理员用户 */
		if (_user.isSecurityAdmin()) {
			return Roles.openWCMObjs(ContextHelper.getLoginUser(), _filter);
		}
		/* ELSE 非系统管理员 */
		WCMFilter aFilter = makeRoleFilterForOthers(_user,_filter,_bIncludeEveryone);

		return Roles.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/*
	 * 设置角色与用户的拥有关系 人员管理中站点角色(或系统角色)管理表格提交后，需要重置其关系
	 * 
	 * @param role
	 * 			  角色
	 * @param _nSiteId
	 *            角色所属站点ID
	 * @param _users
	 *            需要颁发角色的用户
	 */
	public void setRoleUsers(Role role, int _nSiteId ,Users _users) throws WCMException{
		// The current holders of the role on this site are the starting set that is compared with
		// _users.
		Users originalUsers = getUsers(role,_nSiteId,null);
		UserMgr userMgr = (UserMgr) DreamFactory.createObjectById("UserMgr");//获取用户管理器
		User loginUser = ContextHelper.getLoginUser(); 
		/* IF 非系统管理员 */
		if(!loginUser.isSecurityAdmin()){
			// For a user who is not a security admin, current holders that user cannot manage are
			// dropped from the set, so they are never removed below.
			Users oCanMgrUsers = userMgr.getCanManagerUsers(loginUser);
			// The loop walks backwards, so removing an entry does not move entries that have not
			// been visited yet.
			for(int i = originalUsers.size()-1; i >=0; i --){
				User oOriginalUser = (User)originalUsers.getAt(i);
				if(oOriginalUser!=null && oCanMgrUsers.indexOf(oOriginalUser.getId())<0){
					originalUsers.remove(oOriginalUser,false);
				}
			}
		}
		
		int length = _users.size();
		// Each wanted user already holding the role is crossed off the set; every other wanted
		// user is added on this site.
		for(int i = 0; i < length; i++){
			User user = (User)_users.getAt(i);
			if (user != null){
				int nIndex = originalUsers.indexOf(user.getId());
				if(nIndex>=0){
					originalUsers.removeAt(nIndex,false);
				}else{
					addUser(role,_nSiteId,user);
				}
			}
		}
		
		// Users left in the set were not in _users and are removed. For example, holders {4,7,9}
		// and wanted {7,8} add 8 and remove 4 and 9; if the login user cannot manage 9, then 9
		// stays.
		int length1 = originalUsers.size();
		for(int i = 0; i < length1; i++){
			User user = (User)originalUsers.getAt(i);
			if (user != null){
				removeUser(role, _nSiteId, user);
			}
		}
	}
	
	/**
	 * 获取用户在指定站点下的系统级角色
	 * @param _user
	 * @param nSiteId
	 * @return
	 * @throws WCMException
	 */
	public Roles getSystemRolesOfUser(User _user,int nSiteId,WCMFilter _filter) throws WCMException {
		if (_user == null) {
			return Roles.createNewInstance(null);
		}
		// Only roles with RoleType -1 count, and only when the user holds them on the given site.
		String sWhere = "WCMRole.RoleType=-1 and exists(select 1 from WCMRoleUser where WCMRoleUser.RoleId=WCMRole.RoleId and  WCMRoleUser.UserId=? and WCMRoleUser.SiteId=?)";
		WCMFilter aFilter = new WCMFilter(null,sWhere,null);
		aFilter.addSearchValues(_user.getId());
		aFilter.addSearchValues(nSiteId);
		aFilter.mergeWith(_filter);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * 获取用户的特殊角色（SpecialRole）
	 * @param _user
	 * @return
	 * @throws WCMException
	 */
	public Roles getSpecialRolesOfUser(User _user , WCMFilter _filter) throws WCMException {
		if (_user == null) {
			return Roles.createNewInstance(null);
		}
		// Only roles with RoleType 0 count, and only system-level memberships, since SiteId is
		// bound to -1.
		String sWhere = "WCMRole.RoleType=0 and exists(select 1 from WCMRoleUser where WCMRoleUser.RoleId=WCMRole.RoleId and  WCMRoleUser.UserId=? and WCMRoleUser.SiteId=?)";
		WCMFilter aFilter = new WCMFilter(null,sWhere,null);
		aFilter.addSearchValues(_user.getId());
		aFilter.addSearchValues(-1); //系统级别角色
		aFilter.mergeWith(_filter);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), aFilter);
	}
	
	/**
	 * Applies the same compare-and-update as setRoleUsers to the user's RoleType -1 roles on one
	 * site, without the manageable-user filter. For example, current {2,6} and wanted {6,9} add 9
	 * and remove 2; a wanted role that the query would not return is added each time and is never
	 * seen as current.
	 */
	public void setSystemRolesOfUser(User _user,int _nSiteId,Roles roles) throws WCMException{
		Roles originalRoles = getSystemRolesOfUser(_user,_nSiteId,null);
		int length = roles.size();
		for(int i = 0; i < length; i++){
			Role role = (Role)roles.getAt(i);
			if (role != null){
				int nIndex = originalRoles.indexOf(role.getId());
				if(nIndex>=0){
					originalRoles.removeAt(nIndex,false);
				}else{
					addUser(role,_nSiteId,_user);
				}
			}
		}
		
		int length1 = originalRoles.size();
		for(int i = 0; i < length1; i++){
			Role role = (Role)originalRoles.getAt(i);
			if (role != null){
				removeUser(role, _nSiteId, _user);
			}
		}
	}
	
	/**
	 * Same compare-and-update as setSystemRolesOfUser, but over RoleType 0 roles held at SiteId
	 * -1, and it adds and removes with site -1.
	 */
	public void setSpecailRolesOfUser(User _user,Roles _roles) throws WCMException{
		Roles originalRoles = getSpecialRolesOfUser(_user,null);
		int length = _roles.size();
		for(int i = 0; i < length; i++){
			Role role = (Role)_roles.getAt(i);
			if (role != null){
				int nIndex = originalRoles.indexOf(role.getId());
				if(nIndex>=0){
					originalRoles.removeAt(nIndex,false);
				}else{
					addUser(role,-1,_user);
				}
			}
		}
		
		int length1 = originalRoles.size();
		for(int i = 0; i < length1; i++){
			Role role = (Role)originalRoles.getAt(i);
			if (role != null){
				removeUser(role, -1, _user);
			}
		}
	}
	
	/**
	 * Unlike getByName, the name is passed as a bound value with no escaping, results are ordered
	 * by ROLEID descending, and the first non-null entry is returned, which is the matching role
	 * with the highest id; it returns null when nothing matches.
	 */
	public Role findRoleByName(String sRoleName) throws WCMException{
		WCMFilter filter = new WCMFilter(null,"ROLENAME=?","ROLEID desc");
		filter.addSearchValues(sRoleName);
		Roles oRoles = Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
		int nSize = oRoles.size();
		// The loop only skips null entries; it returns at the first role it finds.
		for(int i=0;i<nSize;i++){
			Role oRole = (Role)oRoles.getAt(i);
			if(oRole!=null){
				return oRole;
			}
		}
		return null;
	}
}
