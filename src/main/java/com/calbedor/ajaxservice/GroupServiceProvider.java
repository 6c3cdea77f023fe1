/*
 * Serves AJAX requests for user groups: deleting, saving, querying and listing them, and changing
 * which groups a user belongs to. Every write first reads the logged-in user from ContextHelper; a
 * security admin passes all checks, while other users must administer the group concerned through
 * GroupMgr.isAdministrator. Managers are created per call through DreamFactory, except for RoleMgr
 * and GroupRoleMgr, which are constructed directly. Refusals are thrown as WCMException.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.GroupRoleMgr;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 用户组服务类 
 */
public class GroupServiceProvider implements IGlueServiceProvider{

	public void delete(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		Groups groups = Groups.findByIds(loginUser, _methodContext.getObjectIds());
		// The permission check runs inside the loop, so groups earlier in the list are already
		// deleted when a later refusal throws.
		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			// 非系统管理员只能删除自己管理的组织
			if (!loginUser.isSecurityAdmin() && !groupMgr.isAdministrator(group, loginUser, true))
				throw new WCMException("你没有权限删除组织[" + group.getName() + "]！");
			groupMgr.delete(group);
		}
	}

	
	/**
	 * 更新用户的组织信息
	 * 
	 * @throws Throwable
	 */
	public void saveGroups(MethodContext _methodContext) throws Throwable{
		
		// 当前登陆用户
		User loginUser = ContextHelper.getLoginUser();		
		
		// 获取参数
		int nUserId = _methodContext.getValue("UserId", 0);
		
		// 获取选择的用户组列表
		Groups currGroups = Groups.findByIds(loginUser,
						_methodContext.getValue("CurrGroupIds"));
		
		// 当前用户
		User currUser = null;
		// Non-positive ids are refused before any lookup.
		if( nUserId>0 ){
			currUser = User.findById(nUserId);
		}else
			throw new WCMException(I18NMessage.get(
					GroupServiceProvider.class,
					"UserServiceProvider.label8",
					"获取的用户ID不正确！"));
		
		// 判断是否存在
		if (currUser == null)
				throw new WCMException(I18NMessage.get(
					GroupServiceProvider.class,
					"UserServiceProvider.label4",
					"没有找到ID为[")
					+ nUserId
					+ "]"
					+ I18NMessage.get(
							GroupServiceProvider.class,
							"UserServiceProvider.label3",
							"的用户！"));
		
		// 判断是否有权限更新
		UserMgr userMgr = (UserMgr) DreamFactory
					.createObjectById("UserMgr");
		// The user-level check runs before any membership change, so a refusal here changes
		// nothing.
		if (!loginUser.isSecurityAdmin()&&!userMgr.isManagerOfUser(currUser))
				throw new WCMException("你没有权限修改该用户的组织信息！");
		
		Groups origGroups = currUser.getGroups();
		GroupMgr groupMgr = (GroupMgr) DreamFactory
		.createObjectById("GroupMgr");
		// Adds groups that are selected but not held yet, then removes held groups that are not
		// selected; non security admins may only change groups they administer.
		for (int i = 0; i < currGroups.size(); i++) {
			// A group being added needs admin rights over that group; a refusal throws after
			// earlier additions were saved.
			if (origGroups.indexOf(currGroups.getAt(i)) < 0) {
				if (!loginUser.isSecurityAdmin() && !groupMgr.isAdministrator((Group) currGroups.getAt(i), loginUser, true))
					throw new WCMException("你没有权限修改该用户的组织信息！");
				groupMgr.addUser(currUser, (Group) currGroups
						.getAt(i));
			}
		}
		
		for (int i = 0; i < origGroups.size(); i++) {
			// Unlike additions, a held group the login user does not administer is kept silently
			// instead of causing an error.
			if (currGroups.indexOf(origGroups.getAt(i)) < 0
					&& (loginUser.isSecurityAdmin() || groupMgr.isAdministrator((Group) origGroups.getAt(i), loginUser, true))) {
				groupMgr.removeUser(currUser,
						(Group) origGroups.getAt(i));
			}
		}
	}
	
	
	/**
	 * 获取组织的列表信息
	 * 
	 * @return
	 * @throws Throwable
	 */
	public Object query(MethodContext context) throws Throwable {
		// 当前登陆用户
		User loginUser = ContextHelper.getLoginUser();		
		UserMgr userMgr = (UserMgr) DreamFactory
				.createObjectById("UserMgr");
		GroupMgr groupMgr = (GroupMgr) DreamFactory
				.createObjectById("GroupMgr");
		
		// 判断权限
		if (!loginUser.isSecurityAdmin()&&!userMgr.isAdminOfGroup(loginUser))
			throw new WCMException("你没有权限查询系统中的组织！");
		
		// 获取所有的组织信息
		WCMFilter extraFilter = new WCMFilter(context.getQueryFilter());
		// The filter wraps the request's query filter, so paging and conditions from the request
		// apply before the permission pass.
		Groups allGroups = Groups.openWCMObjs(ContextHelper.getLoginUser(),extraFilter);
		// 需要过滤掉登陆用户没有权限操作的组织
		
		if(!loginUser.isSecurityAdmin()){		
			// Walking from the end lets removals proceed without shifting entries that have not
			// been checked yet.
			for (int i = allGroups.size() - 1; i >= 0; i--) {
				if(!groupMgr.isAdministrator((Group)allGroups.getAt(i),loginUser,true))
					allGroups.remove(allGroups.getAt(i),false);
			}
		}
		return allGroups;
	}

	
	

	public int save(MethodContext context) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		GroupMgr groupMgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		int nGroupId = context.getObjectId();
		// An id of zero or less creates a new group; a positive id that finds nothing is an error.
		Group group = nGroupId > 0 ? Group.findById(nGroupId) : Group.createNewInstance();
		if (group == null)
			throw new WCMException("没有找到ID为[" + nGroupId + "]的组织！");
		// 非系统管理员只能修改自己管理的组织，或在自己管理的组织下新建组织
		Group rightGroup = group.isAddMode() ? Group.findById(context.getValue("ParentId", 0)) : group;
		if (!loginUser.isSecurityAdmin() && (rightGroup == null || !groupMgr.isAdministrator(rightGroup, loginUser, true)))
			throw new WCMException("你没有权限保存该组织！");
		// ObjectId is excluded so request values cannot overwrite the group's identity.
		group = (Group) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, group, new String[] {"ObjectId"});
		return groupMgr.save(group).getId();
	}
	
	public Object findById(MethodContext context) throws Throwable {
		Group group = Group.findById(context.getObjectId());
		if (group == null)
			throw new WCMException("没有找到ID为[" + context.getObjectId() + "]的组织！");
		return group;
	}

	public Object findByIds(MethodContext context) throws Throwable {
		return Groups.findByIds(ContextHelper.getLoginUser(), context.getObjectIds());
	}
	
	/**
	 * 获取当前用户的系统组织列表
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public Groups getGroupsForCurrUser(MethodContext context) throws Throwable{
		// 当前用户
		User loginUser = ContextHelper.getLoginUser();
		GroupMgr groupMgr = (GroupMgr)DreamFactory.createObjectById("GroupMgr");
		// The null second argument requests the user's groups with no extra filter.
		return groupMgr.getGroups(loginUser,null);
	}
	
	
	/**
	 * 获取当前选定角色所关联的组织列表
	 * 
	 * @param context
	 * 					MethodContext
	 * @return
	 * 					Groups
	 * @throws Throwable
	 */
	public Groups getGroupsForRole(
			MethodContext context) throws Throwable {
		
		int nRoleId = context.getValue("roleId",0);
		// A missing roleId reads as 0 and is refused.
		if(nRoleId==0)
			throw new WCMException("没有传入指定的roleId参数");
		
		User loginUser = ContextHelper.getLoginUser();
		// 非系统管理员必须是角色管理员才能查看
		if(!loginUser.isSecurityAdmin()){
			RoleMgr roleMgr = new RoleMgr();
			// Any role manager passes this check; it is not tied to the requested role.
			if(!roleMgr.isRoleManagers(loginUser))
				throw new WCMException("你没有权限查看角色id为["+nRoleId+"]关联的组织信息" );
		}
		GroupRoleMgr groupRoleMgr = new GroupRoleMgr();
		
		return groupRoleMgr.getGroups(Role.findById(nRoleId), null);
	}
	
}
