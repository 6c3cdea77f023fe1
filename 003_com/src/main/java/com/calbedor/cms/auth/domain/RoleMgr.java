/*
 * Manages roles and the role-user link rows that assign users to roles, either site-wide (site id
 * -1 or no site set) or for one site. Every query and write runs as the current login user from
 * ContextHelper, and the add and remove methods check that user, the target user and the role
 * before touching a link. Lookups build WCMFilter criteria, often an EXISTS subquery on
 * WCMRoleUser, and merge the caller's optional filter into them. Users who are not security
 * administrators are limited to roles and users reachable through their offspring groups. The set
 * methods sync a desired list against the stored one by calling the add and remove methods.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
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
 * 角色业务类
 * <p>Title: 角色业务类</p>
 * <p>Description: 支持角色信息、角色用户关系的管理和查询</p>
 */
public class RoleMgr 
{
	
	/**
	 * Shared by all instances; used only for the debug line in save.
	 */
	private static final Logger m_oLogger = Logger.getLogger( RoleMgr.class.getName() ); 

	/**
	 * 添加指定用户到指定角色中(缺省全站)
	 * @param toAdd
	 * @param role
	 * @return
	 * @throws WCMException
	 */
	public boolean addUser(User toAdd, Role role) throws WCMException
	{
		if (toAdd == null || (!toAdd.isValidInstance()))
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label1", "要加入角色的用户对象无效（Role.addUser）"));
		if (ContextHelper.getLoginUser() == null
				|| (!ContextHelper.getLoginUser().isValidInstance()))
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label2", "执行添加操作的用户对象无效（Role.addUser）"));
		if (role == null || (!role.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label3", "指定的角色无效!"));
		try
		{
			// The duplicate check uses the lookup without a site condition, so a link for this
			// user and role at any site counts as existing and returns false.
			RoleUser exists = getRoleUser(toAdd, role);
			if (exists != null)
			{
				return false;
			}
			// No site id is set on this link, unlike the site-aware overload below.
			RoleUser ru = RoleUser.createNewInstance();
			ru.setRoleId(role.getId());
			ru.setUserId(toAdd.getId());
			ru.setCrUser(ContextHelper.getLoginUser());
			ru.insert(ContextHelper.getLoginUser());
		}
		catch (Exception e)
		{
			// Any failure, including the checked lookup and the insert, is rewrapped with code 0
			// and the original cause attached.
			throw new WCMException(0, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label4","添加指定用户到角色时出错!"), e);
		}
		return true;

	}	
	
	/**
	 * 添加指定用户到指定角色中
	 * @param siteId 站点id
	 * @param toAdd
	 * @param role
	 * @return
	 * @throws WCMException
	 */
	public boolean addUser(Role role,int siteId,User toAdd) throws WCMException
	{
		if (toAdd == null || (!toAdd.isValidInstance()))
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label1", "要加入角色的用户对象无效（Role.addUser）"));
		if (ContextHelper.getLoginUser() == null
				|| (!ContextHelper.getLoginUser().isValidInstance()))
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class, "RoleMgr.label2", "执行添加操作的用户对象无效（Role.addUser）"));
		if (role == null || (!role.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label3", "指定的角色无效!"));
		try
		{
			// Only a link with the same user, role and site blocks the insert, so one user can
			// hold the same role at several sites.
			RoleUser exists = getRoleUser(role,siteId,toAdd);
			if (exists != null)
			{
				return false;
			}
			RoleUser ru = RoleUser.createNewInstance();
			ru.setRoleId(role.getId());
			ru.setUserId(toAdd.getId());
			ru.setSiteId(siteId);
			ru.setCrUser(ContextHelper.getLoginUser());
			ru.insert(ContextHelper.getLoginUser());
		}
		catch (Exception e)
		{
			throw new WCMException(0, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label4","添加指定用户到角色时出错!"), e);
		}
		return true;

	}
	
	/**
	 * 将指定用户从指定角色中移除
	 * @param toRemove
	 * @param role
	 * @return
	 * @throws WCMException
	 */
	public boolean removeUser(User toRemove, Role role) throws WCMException
	{
		if (toRemove == null || (!toRemove.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label5", "要从角色中删除的用户对象无效（Role.removeUser）"));
		if (ContextHelper.getLoginUser() == null
				|| (!ContextHelper.getLoginUser().isValidInstance()))
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class,"RoleMgr.label6", "执行删除操作的用户无效（Role.removeUser）"));
		// Runs before the role validity check, so a null role skips this guard and fails on the
		// next check instead; role id 1 paired with the user named "admin" cannot be unlinked.
		if ("admin".equals(toRemove.getName()) && role != null && role.getId() == 1)
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class,"RoleMgr.label20", "不能将admin用户从系统管理员角色中移除（Role.removeUser）"));
		if (role == null || (!role.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label3", "指定的角色无效!"));
		try
		{
			// Matches the link regardless of site and deletes only the first row found; false
			// means there was nothing to remove.
			RoleUser ru = getRoleUser(toRemove, role);
			if (ru == null)
				return false;
			ru.delete(ContextHelper.getLoginUser());
		}
		catch (Exception e)
		{
			throw new WCMException(0, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label7","从角色中删除指定用户时失败"), e);
		}
		return true;
	}
	

	/**
	 * 将指定用户从指定角色中移除
	 * @param role
	 * @param siteId
	 * @param toRemove
	 * @return
	 * @throws WCMException
	 */
	public boolean removeUser(Role role,int siteId,User toRemove) throws WCMException
	{
		if (toRemove == null || (!toRemove.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label5", "要从角色中删除的用户对象无效（Role.removeUser）"));
		if (ContextHelper.getLoginUser() == null
				|| (!ContextHelper.getLoginUser().isValidInstance()))
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class,"RoleMgr.label6", "执行删除操作的用户无效（Role.removeUser）"));
		if ("admin".equals(toRemove.getName()) && role != null && role.getId() == 1)
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class,"RoleMgr.label20", "不能将admin用户从系统管理员角色中移除（Role.removeUser）"));
		if (role == null || (!role.isValidInstance()))
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label3", "指定的角色无效!"));
		try
		{
			// Deletes only the link for this exact site, so links of the same user and role at
			// other sites stay.
			RoleUser ru = getRoleUser(role,siteId,toRemove);
			if (ru == null)
				return false;
			ru.delete(ContextHelper.getLoginUser());
		}
		catch (Exception e)
		{
			throw new WCMException(0, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label7","从角色中删除指定用户时失败"), e);
		}
		return true;
	}
	
	/**
	 * 获取所有用户可用的角色集合
	 * @return Roles 获取的角色
	 * @throws WCMException
	 */
	public Roles getRoles() throws WCMException {
		// Empty criteria and order, so every role row visible to the login user is returned.
		WCMFilter filter = new WCMFilter("WCMROLE", "", "");
		return (Roles) Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}
	/**
	 * 获取在指定站点拥有指定角色的用户集合
	 * 
	 * @param role
	 *            检索指定角色所拥有的用户
	 * @param siteId
	 *            站点id
	 * @param filter
	 *            检索的其他附加条件，该参数可指定 orderby 等，如果没有，则设置为null
	 * @return Users
	 * @throws WCMException
	 */
	public Users getUsers(Role role, int siteId, WCMFilter filter) throws WCMException
	{
		if (role == null)
		{
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label8","无效的角色对象,无法获取担任该角色的用户!"));
		}
		String searchField = "";// searchTerms
		// The two placeholders are positional: the first addSearchValues call must supply the role
		// id and the second the site id.
		String searchCriteria = "EXISTS(SELECT RoleId FROM WCMRoleUser WHERE WCMRoleUser.UserId=WCMUser.UserId "
				+ "AND RoleId=? AND SITEID=?)";
		String orderBy = "UserId";
		WCMFilter innerFilter = new WCMFilter(searchField, searchCriteria, "", orderBy);
		innerFilter.addSearchValues(role.getId());
		innerFilter.addSearchValues(siteId);
		// The caller's filter, which may be null, adds extra conditions or ordering on top of the
		// role and site condition.
		innerFilter.mergeWith(filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), innerFilter);
	}
	/**
	 * 获取拥有指定角色的用户集合（全站）
	 * 
	 * @param role
	 *            检索指定角色所拥有的用户
	 * @param filter
	 *            检索的其他附加条件，该参数可指定 orderby 等，如果没有，则设置为null
	 * @return Users
	 * @throws WCMException
	 */
	public Users getUsers(Role role,WCMFilter filter) throws WCMException
	{
		if (role == null)
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label8","无效的角色对象,无法获取担任该角色的用户!"));
		String searchField = "";// searchTerms
		// Site id -1 is written straight into the SQL, so only the site-wide links count; for role
		// 4 the criteria ends with "RoleId=4 and SiteId=-1)".
		String searchCriteria = "EXISTS(SELECT RoleId FROM WCMRoleUser WHERE WCMRoleUser.UserId="
				+ "WCMUser.UserId " + "AND RoleId=" + role.getId() +" and SiteId="+(-1)+")";
		String orderBy = "UserId";
		WCMFilter innerFilter = new WCMFilter(searchField, searchCriteria, "", orderBy);
		innerFilter.mergeWith(filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), innerFilter);
	}
	/**
	 * 根据操作用户的角色查询用户
	 * @param role
	 * @param siteId
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersBySystemRoleForUser(Role role,int siteId,WCMFilter filter) throws WCMException{
		if (role == null)
		{
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label8","无效的角色对象,无法获取担任该角色的用户!"));
		}
		User loginUser = ContextHelper.getLoginUser();
		// Security administrators see every holder of the role at the site; everyone else goes
		// through the group restriction below.
		if(loginUser.isSecurityAdmin()){
			return getUsers(role,siteId,filter);
		}
		GroupMgr mgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		// Ids of the groups returned for the login user by GroupMgr.getOffspringGroups; a user is
		// included only if a WCMGrpUser row puts them in one of these groups.
		String groupIds = mgr.getOffspringGroups(loginUser,null).getIdListAsString();
		if(CMyString.isEmpty(groupIds)){
			// Stands in for an empty list so that makeAsString always gets at least one id.
			groupIds="0";
		}
		String filterString = IdFilterSqlUtil.makeAsString("GroupId", groupIds);
		StringBuilder searchCriteria = new StringBuilder();
		// Holder of the role at the site AND member of an allowed group; the placeholders are
		// again role id first, site id second.
		searchCriteria.append("exists (select 1 from WCMRoleUser where RoleId=? and SiteId = ? and ").append("WCMRoleUser.UserId = WCMUser.UserId) and ");
		searchCriteria.append("exists(select 1 from WCMGrpUser where "+filterString+" and WCMUser.UserId=WCMGrpUser.UserId)");
		String orderBy = "UserId";
		WCMFilter innerFilter = new WCMFilter("", searchCriteria.toString(), "", orderBy);
		innerFilter.addSearchValues(role.getId());
		innerFilter.addSearchValues(siteId);
		innerFilter.mergeWith(filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), innerFilter);
	}
	/**
	 * 用户查用户组编辑角色时获取机构下用户
	 * @param role
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public Users getUsersBySpecailForUser(Role role,WCMFilter filter) throws WCMException{
		if (role == null)
		{
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label8","无效的角色对象,无法获取担任该角色的用户!"));
		}
		User loginUser = ContextHelper.getLoginUser();
		if(loginUser.isSecurityAdmin()){
			// For administrators this falls back to the site-wide listing, which also uses site
			// -1.
			return getUsers(role,filter);
		}
		GroupMgr mgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		String groupIds = mgr.getOffspringGroups(loginUser,null).getIdListAsString();
		if(CMyString.isEmpty(groupIds)){
			groupIds="0";
		}
		String filterString = IdFilterSqlUtil.makeAsString("GroupId", groupIds);
		StringBuilder searchCriteria = new StringBuilder();
		searchCriteria.append("exists (select 1 from WCMRoleUser where RoleId=? and SiteId=? and ").append("WCMRoleUser.UserId = WCMUser.UserId) and ");
		searchCriteria.append("exists(select 1 from WCMGrpUser where "+filterString+" and WCMUser.UserId=WCMGrpUser.UserId)");
		String orderBy = "UserId";
		WCMFilter innerFilter = new WCMFilter("", searchCriteria.toString(), "", orderBy);
		innerFilter.addSearchValues(role.getId());
		// Binds -1 to the SiteId placeholder, matching only site-wide links, the same as the
		// administrator path.
		innerFilter.addSearchValues(-1);
		innerFilter.mergeWith(filter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), innerFilter);
	}
	/**
	 * Deletes a role after unlinking its users; predefined roles are refused with code 1100, and
	 * the role row is removed only after every user unlink has finished without throwing.
	 */
	public boolean delete(Role toDel, boolean toRecycleBin) throws WCMException
	{
		if (toDel == null)
			throw new WCMException(10,I18NMessage.get(RoleMgr.class,
					"RoleMgr.label9", "无效的角色对象,无法删除!"));
		if (!toRecycleBin)
			throw new WCMException(10,
					I18NMessage.get(RoleMgr.class,"RoleMgr.label10", "不支持将角色删除到回收站的操作！"));
		if (toDel.isSysDefined())
			throw new WCMException(1100,
					I18NMessage.get(RoleMgr.class,
							"RoleMgr.label11","角色[")
							+ toDel.getName()
							+ I18NMessage.get(RoleMgr.class, "RoleMgr.label12","]是系统预定义的角色,不允许删除!"));
		// Lists only holders with site-wide links (site -1); removeUser then deletes the first
		// link found for each listed user, ignoring its site.
		Users users = getUsers(toDel, null);
		if (users != null && !users.isEmpty())
		{
			for (int i = 0; i < users.size(); i++)			
				removeUser((User) users.getAt(i), toDel);			
		}
		// Reached only after every listed user has been unlinked, since each removeUser failure
		// throws out of this method.
		toDel.delete(ContextHelper.getLoginUser());
		return true;
	}

	/**
	 * 保存角色对象
	 * 
	 * @param toSave
	 * @return
	 * @throws WCMException
	 */
	public Role save(Role toSave) throws WCMException
	{
		m_oLogger.debug(I18NMessage.get(RoleMgr.class, "RoleMgr.label13","【LOG】开始保存角色：RoleMgr.save"));
		if (toSave == null)
			throw new WCMException(10, I18NMessage.get(RoleMgr.class, "RoleMgr.label14","角色对象为空,无法保存!"));
		// Validation runs before defaults are applied, so the checks see the role exactly as the
		// caller built it.
		validate(toSave);
		toSave = prepareSave(toSave);
		// The saved object is the same one passed in, with SYSDEFINED defaulted if it was unset.
		toSave.save(ContextHelper.getLoginUser());
		return toSave;
	}

	/**
	 * 合法化验证
	 * <p>
	 * 
	 * @param toSave
	 * @throws WCMException
	 */
	private void validate(Role toSave) throws WCMException
	{
		User user = ContextHelper.getLoginUser();
		if (toSave == null)
			throw new WCMException(20, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label15","角色为空！"));
		// Only security administrators may save a role whose type is -1; this applies to both new
		// and existing roles.
		if (!user.isSecurityAdmin())
		{
			// 角色类型 -1 为系统级角色
			if (-1==toSave.getRoleType())
				throw new WCMException(1002, 
						I18NMessage.get(RoleMgr.class,"RoleMgr.label19","您沒有权限创建系统级角色！"));			
		}
		if (toSave.getName() == null || toSave.getName().trim().length() == 0)
			throw new WCMException(10, I18NMessage.get(RoleMgr.class,
					"RoleMgr.label16","角色名为空！"));
		String roleName = toSave.getName();
		// Name uniqueness is checked only when adding, so renaming an existing role to a taken
		// name is not caught here.
		if (toSave.isAddMode() && getByName(roleName) != null)
		{
			throw new WCMException(10, CMyString.format(I18NMessage
					.get(RoleMgr.class, "RoleMgr.label17","角色名[{0}]已经存在！"), new String[]
			{ roleName }));
		}
		String relsiteIdProp = null;
		// 角色类型 -2 为站点级角色
		if(toSave.isAddMode() && toSave.getRoleType()==-2){
			relsiteIdProp = toSave.getFinalPropertyAsString("RelateSiteIds");
			if(CMyString.isEmpty(relsiteIdProp))
				throw new WCMException(1106, CMyString.format(I18NMessage
						.get(RoleMgr.class, "RoleMgr.label18","站点级角色[{0}]所属站点为空！"), new String[]
				{ roleName }));
		}
	}

	private Role prepareSave(Role toSave) throws WCMException
	{
		// An unset SYSDEFINED property becomes false, so a new role is user-defined unless the
		// caller says otherwise; an explicit value is left alone.
		if (toSave.getProperty("SYSDEFINED") == null)
			toSave.setSysDefined(false);
		return toSave;
	}

	/**
	 * 根据角色名取得角色对象
	 * 
	 * @param roleName
	 * @throws WCMException
	 * @return
	 */
	private Role getByName(String roleName) throws WCMException
	{
		// The name is passed through CMyString.filterForSQL before being quoted into the criteria;
		// results are ordered by RoleId, so the lowest id comes first.
		WCMFilter filter = new WCMFilter("WCMROLE", "RoleName='" + CMyString.filterForSQL(roleName) + "'", "",
				"RoleId", 1);
		Roles roles = Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
		if (roles.isEmpty())
			return null;
		try
		{
			// The return value is read before the finally block clears the collection, so the
			// caller still receives the role reference.
			return (Role) roles.getAt(0);
		}
		finally
		{
			if (roles != null)
				roles.clear();
			roles = null;
		}
	}

	private RoleUser getRoleUser(User user, Role role) throws WCMException
	{
		// No site condition: the first matching link at any site is returned, which the site-less
		// add and remove methods depend on.
		WCMFilter filter = new WCMFilter("WCMROLEUSER", "UserId=" + user.getId() + " AND RoleId=" + role.getId(), "",
				"", 1);
		RoleUsers roleUsers = RoleUsers.openWCMObjs(ContextHelper.getLoginUser(), filter);
		if (roleUsers.isEmpty())
			return null;
		return (RoleUser) roleUsers.getAt(0);
	}
	
	private RoleUser getRoleUser(Role role,int siteId,User user) throws WCMException
	{
		// Adds the exact site, so this finds only the link for that one site.
		WCMFilter filter = new WCMFilter("WCMROLEUSER", "UserId=" + user.getId() + " AND RoleId=" + role.getId()+" AND SiteId="+siteId, "",
				"", 1);
		RoleUsers roleUsers = RoleUsers.openWCMObjs(ContextHelper.getLoginUser(), filter);
		if (roleUsers.isEmpty())
			return null;
		return (RoleUser) roleUsers.getAt(0);
	}
	
	/**
	 * All links of the role across every site, narrowed further by the caller's filter if one is
	 * given.
	 */
	public RoleUsers getRoleUsers(Role role,WCMFilter filter) throws WCMException{
		WCMFilter filter2=new WCMFilter("WCMROLEUSER","RoleId="+role.getId(),"");
		filter2.mergeWith(filter);
		return RoleUsers.openWCMObjs(ContextHelper.getLoginUser(), filter2);
	}
	/**
	 * All links of the user across every site and role, narrowed by the caller's filter.
	 */
	public RoleUsers getRoleUsers(User user,WCMFilter filter) throws WCMException{
		WCMFilter filter2=new WCMFilter("WCMROLEUSER","UserId="+user.getId(),"");
		filter2.mergeWith(filter);
		return RoleUsers.openWCMObjs(ContextHelper.getLoginUser(), filter2);
	}
	
	public boolean isRoleManagers(User user) throws WCMException{
		if(user==null)
			return false;
		// True when the user holds the role named RoleManagers through a link at any site.
		WCMFilter wf=new WCMFilter(null,"ROLENAME=? and exists(select 1 from WCMRoleUser where WCMRoleUser.UserId=? and "+
				"WCMRoleUser.RoleId=WCMRole.RoleId)",null);
		wf.addSearchValues("RoleManagers");
		wf.addSearchValues(user.getId());
		Roles roles=Roles.openWCMObjs(ContextHelper.getLoginUser(), wf);
		return roles!=null&&!roles.isEmpty();
	}
	
	/**
	 * 根据传入的用户获取可用角色 
	 * @param user
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public Roles getRolesForUser(User user,WCMFilter filter) throws WCMException{
		// A null user gets an empty collection rather than an exception.
		if(user==null)
			return Roles.createNewInstance(null);
		// Administrators get every role, filtered only by the caller's filter.
		if(user.isSecurityAdmin())
			return Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
		WCMFilter filter2 = makeRoleFilterForOthers(user, filter,false);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), filter2);
	}
	/**
	 * Builds the role visibility criteria for a non-administrator: shared roles (RoleRange=1), or
	 * roles granted through a WCMGrpRole row to one of the user's offspring groups, or optionally
	 * role id 2; calling it for an administrator or null user throws.
	 */
	private WCMFilter makeRoleFilterForOthers(User user,WCMFilter filter,boolean includeOrdinary) throws WCMException{
		if(user==null||user.isSecurityAdmin())		
			throw new WCMException("接口调用错误，此接口只供非系统管理员用户使用");
		String cCriteria = "WCMRole.RoleRange=1";		
		GroupMgr mgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		String groupIds = mgr.getOffspringGroups(user,null).getIdListAsString();
		// Without this fallback the group condition would be built from an empty id list.
		if(CMyString.isEmpty(groupIds)){
			groupIds="0";
		}
		String tm = IdFilterSqlUtil.makeAsString("WCMGrpRole.GroupId", groupIds);
		cCriteria += " or exists(select 1 from WCMGrpRole where WCMGrpRole.RoleId=WCMRole.RoleId and "+tm+")";
		if(includeOrdinary){
			cCriteria+=" or WCMRole.RoleId=2";
		}
		WCMFilter filter2 = new WCMFilter(null, cCriteria, null);
		// The three alternatives are joined with OR before the caller's filter is merged in.
		filter2.mergeWith(filter);
		return filter2;
	}
	/**
	 * 根据传入的用户获取可用角色 
	 * 取到的可用角色包括共享的、为用户所在用户组所共有的角色。
	 * @param user
	 * @param filter
	 * @param includeOrdinary
	 * @return
	 * @throws WCMException
	 */
	public Roles getRolesForUser(User user,WCMFilter filter,boolean includeOrdinary) throws WCMException{
		if(user==null)
			return Roles.createNewInstance(null);
		if(user.isSecurityAdmin())
			return Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
		WCMFilter filter2 = makeRoleFilterForOthers(user, filter,includeOrdinary);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), filter2);
	}
	/**
	 * 用来设置角色用户，即参数中传入的用户为设置后的用户（更新操作）
	 * @param role
	 * @param siteId
	 * @param users
	 * @throws WCMException
	 */
	public void setRoleUsers(Role role,int siteId,Users users) throws WCMException{	
		// Existing holders at this site; this list is trimmed as it is compared and, once the
		// loops finish, holds exactly the links to delete.
		Users existedUsers = getUsers(role, siteId, null);
		UserMgr mgr = (UserMgr) DreamFactory.createObjectById("UserMgr");
		User loginUser = ContextHelper.getLoginUser();
		// For non-administrators, holders outside the manageable users are dropped from the list
		// so they are never removed; the loop runs backwards so removals do not shift the indices
		// still to be visited.
		if(!loginUser.isSecurityAdmin()){
			Users canManagerUsers = mgr.getCanManagerUsers(loginUser);
			for(int k=existedUsers.size()-1;k>=0;k--){
				User u = (User) existedUsers.getAt(k);
				if(u==null)
					continue;
				if(canManagerUsers.indexOf(u.getId())<0)
					existedUsers.remove(u,false);
			}
		}
		int size = users.size();
		for(int i= 0;i<size;i++){
			User toUser = (User)users.getAt(i);
			if(toUser==null){
				continue;
			}
			// A user already holding the role is taken out of the removal list; a new one is
			// linked. With existing {3,5,7} and desired {5,9}: 5 is kept, 9 is added, and 3 and 7
			// are removed by the loop below.
			int indexOf = existedUsers.indexOf(toUser.getId());
			if(indexOf>=0)
				existedUsers.removeAt(indexOf,false);
			else
				addUser(role,siteId,toUser);
		}
		int ssize = existedUsers.size();
		// Whatever was not matched is no longer wanted; each removeUser call can still throw, for
		// example for admin in role 1.
		for(int k=0;k<ssize;k++){
			User toRemove = (User)existedUsers.getAt(k);
			if(toRemove==null)
				continue;
			removeUser(role,siteId,toRemove);
		}
	}
	/**
	 * 查找用户在指定站点拥有的系统级角色
	 * @param user
	 * @param siteId
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public Roles getSystemRolesOfUser(User user,int siteId,WCMFilter filter) throws WCMException{
		if(user==null)
			return Roles.createNewInstance(null);
		// Only roles of type -1 held by the user at exactly this site; the placeholders take user
		// id first, then site id.
		WCMFilter wf=new WCMFilter(null,"WCMRole.RoleType=-1 and exists(select 1 from WCMRoleUser where WCMRoleUser.RoleId=WCMRole.RoleId and "+
				" WCMRoleUser.UserId=? and WCMRoleUser.SiteId=?)",null);
		wf.addSearchValues(user.getId());
		wf.addSearchValues(siteId);
		wf.mergeWith(filter);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), wf);
	}
	/**
	 * 取得用户拥有的特殊角色
	 * @param user
	 * @param filter
	 * @return
	 * @throws WCMException
	 */
	public Roles getSpecialRolesOfUser(User user,WCMFilter filter) throws WCMException{
		if(user==null)
			return Roles.createNewInstance(null);
		// Roles of type 0 held through a site-wide link (site -1); the placeholders take user id,
		// then -1.
		WCMFilter wf=new WCMFilter(null,"WCMRole.RoleType=0 and exists(select 1 from WCMRoleUser where WCMRoleUser.RoleId=WCMRole.RoleId and "+
				" WCMRoleUser.UserId=? and WCMRoleUser.SiteId=?)",null);
		wf.addSearchValues(user.getId());
		wf.addSearchValues(-1);
		wf.mergeWith(filter);
		return Roles.openWCMObjs(ContextHelper.getLoginUser(), wf);
		
	}
	
	/**
	 * 设置用户在指定站点的系统级角色
	 * @param user
	 * @param siteId
	 * @param roles
	 * @throws WCMException
	 */
	public void setSystemRolesOfUser(User user,int siteId,Roles roles) throws WCMException{
		// Same sync as setRoleUsers but over the user's roles: matched roles are kept, new ones
		// linked at this site, and leftover type -1 roles unlinked at this site. There is no
		// administrator trimming here.
		Roles existedRoles = getSystemRolesOfUser(user, siteId, null);
		int size = roles.size();
		for(int i= 0;i<size;i++){
			Role role = (Role)roles.getAt(i);
			if(role==null){
				continue;
			}
			int indexOf = existedRoles.indexOf(role.getId());
			if(indexOf>=0)
				existedRoles.removeAt(indexOf,false);
			else{
				// Linking is not limited to type -1 roles, but only type -1 roles are fetched for
				// removal, so other role types added here are never removed by this method.
				addUser(role,siteId,user);
			}
		}
		int ssize = existedRoles.size();
		for(int k=0;k<ssize;k++){
			Role toRemove = (Role)existedRoles.getAt(k);
			if(toRemove==null)
				continue;
			removeUser(toRemove,siteId,user);
		}
	}
	/**
	 * Sync for type 0 roles, always at site -1; with held {10,11} and desired {11,12}, 12 is added
	 * and 10 is removed.
	 */
	public void setSpecailRolesOfUser(User user,Roles spacailRoles) throws WCMException{
		Roles specialRolesOfUser = getSpecialRolesOfUser(user,null);
		int size = spacailRoles.size();
		for(int i=0;i<size;i++){
			Role role = (Role) spacailRoles.getAt(i);
			if(role==null)
				continue;
			int indexOf = specialRolesOfUser.indexOf(role.getId());
			if(indexOf>=0)
				specialRolesOfUser.removeAt(indexOf, false);
			else
				addUser(role,-1,user);
		}
		int ssize = specialRolesOfUser.size();
		for(int k=0;k<ssize;k++){
			Role toRemove = (Role)specialRolesOfUser.getAt(k);
			if(toRemove==null)
				continue;
			removeUser(toRemove,-1,user);
		}		
	}
	
	
	/**
	 * 通过角色名获取角色
	 * @param roleName
	 * @return
	 * @throws WCMException
	 */
	public Role findRoleByName(String roleName) throws WCMException{
		// Bound parameter rather than concatenated text; ordering by ROLEID desc means the role
		// with the highest id among duplicates is returned.
		WCMFilter filter=new WCMFilter(null, "ROLENAME=?","ROLEID desc");
		filter.addSearchValues(roleName);
		Roles roles = Roles.openWCMObjs(ContextHelper.getLoginUser(), filter);
		int size = roles.size();
		for(int i=0;i<size;i++){
			Role role = (Role) roles.getAt(i);
			// Null entries are skipped, so null is returned only when no non-null role matched.
			if(role!=null)
				return role;
		}
		return null;
	}
	
}
