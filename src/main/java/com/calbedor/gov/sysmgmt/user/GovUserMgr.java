/*
 * Manages user accounts: it adds role and group memberships, enables or disables accounts in an
 * external IDS service and locally, and queries users by status, role, group or true name. Role
 * and group changes are passed to the site role manager and the group manager obtained in the
 * constructor. A status change first checks permission (security admin or the user's creator),
 * then makes the IDS call, and only after that updates the local record through updateStatus.
 * findUsers builds a parameterized WHERE clause whose search values must be added in the same
 * order as its placeholders.
 */
package com.calbedor.gov.sysmgmt.user;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.GroupUsers;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.editorcenter.auth.ISiteRoleMgr;
import com.calbedor.gov.sysmgmt.user.idsutil.IDSUserServices;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.exception.AuthError;

import org.apache.log4j.Logger;

public class GovUserMgr implements IGovUserMgr{

	private static final Logger logger = Logger.getLogger(GovUserMgr.class.getName());

	private IGovGroupMgr iGovGroupMgr;

	private ISiteRoleMgr siteRoleMgr;

	/**
	 * Both collaborators are looked up by id from DreamFactory once per instance and shared by
	 * every method.
	 */
	public GovUserMgr(){
		iGovGroupMgr = (IGovGroupMgr) DreamFactory.createObjectById("IGovGroupMgr");
		siteRoleMgr = (ISiteRoleMgr) DreamFactory.createObjectById("ISiteRoleMgr");
	}

	/**
	 * 保存用户角色
	 * 
	 * @param user
	 * @param roles
	 * @param loginUser
	 */
	public void saveUserRoles(User user, Roles roles, User loginUser) throws Exception {
		// This only adds each given role, so roles the user already holds but that are not in this
		// list stay in place.
		for (int i = 0; i < roles.size(); i++) {
			Role role = (Role) roles.getAt(i);
			this.siteRoleMgr.addRoleUser(role, user);
		}
	}
	
	/**
	 * 保存用户所在组
	 * 
	 * @param user
	 * @param groups
	 * @throws WCMException
	 */
	public void saveUserGroups(User user, Groups groups, User loginUser) throws WCMException {
		// Memberships in old groups that are absent from the new list are deleted, then every new
		// group is saved; e.g. old {A,B} and new {B,C}: A matches nothing and is deleted at j = 1,
		// B breaks at j = 0, then B and C are saved.
		Groups oldGroups = user.getGroups();
		for (int i = 0; i < oldGroups.size(); i++) {
			Group oldGroup = (Group) oldGroups.getAt(i);
			// With an empty new list the inner loop never runs, so this is the only line that can
			// delete in that case.
			if (groups.size() == 0)
				this.iGovGroupMgr.deleteGroupUser(oldGroup, user);
			for (int j = 0; j < groups.size(); j++) {
				Group newGroup = (Group) groups.getAt(j);
				if (oldGroup.equals(newGroup))
					break;
				// Reaching the last index without a break means no new group equals this old one.
				if (j == groups.size() - 1)
					this.iGovGroupMgr.deleteGroupUser(oldGroup, user);
			}
		}

		for (int i = 0; i < groups.size(); i++) {
			Group group = (Group) groups.getAt(i);
			this.iGovGroupMgr.saveGroupUser(group, user, loginUser);
		}
	}
	
	/**
	 * 检查状态是否已被锁定及设置用户的状态
	 * 
	 * @param user
	 * @param newStatus
	 * @throws WCMException
	 */
	private void updateStatus(User user, int newStatus, User loginUser)
			throws WCMException {

		User crUser = user.getCrUser();
		// When a user has no recorded creator, only a security admin passes the check below.
		boolean isCrUser = crUser == null ? false : (loginUser.getId() == crUser.getId());// 是否用户的创建人
		
		// 1、系统口令员
		// 2、新建用户的时候，创建人可以进行其他操作
		if (!loginUser.isSecurityAdmin() && !(isCrUser)) {
			throw new AuthError("对不起，您没有权限操作!");
		}
		
		// A user locked by someone else is refused before anything is written.
		if (!user.canEdit(loginUser)) {
			throw new AuthError("当前对象可能已被其他用户锁定，请稍后再试!");
		}

		// An unchanged status returns early, so no update is written.
		if (newStatus == user.getStatus())
			return;

		user.setStatus(newStatus);
		user.update(loginUser);
	}

	private void checkStatusRight(User user, User loginUser) throws WCMException {
		User crUser = user.getCrUser();
		boolean isCrUser = crUser == null ? false : (loginUser.getId() == crUser.getId());
		if (!loginUser.isSecurityAdmin() && !(isCrUser)) {
			throw new AuthError("对不起，您没有权限操作!");
		}
	}

	/**
	 * 停用用户
	 * 
	 * @param users
	 * @throws WCMException
	 */
	public void disableUsers(Users users, User loginUser)
			throws WCMException {
		
		Reports reports = new Reports("UserInfoToIDS");
		
		for (int i = 0; i < users.size(); i++) {		
			User user = (User)users.getAt(i);	

			IDSUserServices idsUserServices=new IDSUserServices();	
			
			// This check sits outside the try, so an AuthError aborts the whole batch, and users
			// earlier in the list keep their new status.
			this.checkStatusRight(user, loginUser);
			//IDS中尚无该用户时添加用户，停用用户，赋予应用
			try{
				// The IDS call runs before the local update; if it throws, this user is skipped
				// and its local status stays as it was.
				String idsCode = idsUserServices.activeOrStopUser(user.getName(),false);
				
				// For the code -14 the user is created in IDS, stopped again and assigned all
				// applications.
				if("-14".equals(idsCode)){
					idsUserServices.addUserManageService(user.getName(), user.getName(), "123456789");
					idsUserServices.activeOrStopUser(user.getName(),false);
					idsUserServices.assignAppsForUsers(user.getName(), idsUserServices.getAllCoAppsNames());
				}
			} catch (Exception e) {
				reports.addReport(new Report(5, "信息同步失败", "[用户名"+user.getName()+"][用户ID:"+user.getId()+"]") );
				continue;
			}					
		
			// Disabled users get status 20 and enableUsers sets 30; findUsers with status -1
			// matches 0, 20 and 30.
			this.updateStatus((User)users.getAt(i), 20,loginUser);
		}
	}

	/**
	 * 启用用户
	 * 
	 * @param users
	 * @throws WCMException
	 */
	public void enableUsers(Users users, User loginUser) throws WCMException {	
		// Unlike disableUsers, this method reuses one IDS client for every user in the batch.
		IDSUserServices idsUserServices=new IDSUserServices();	
		Reports reports = new Reports("UserInfoToIDS");		

		for (int i = 0; i < users.size(); i++) {		
			User user = (User)users.getAt(i);	

			this.checkStatusRight(user, loginUser);
			//IDS中尚无该用户时添加用户，赋予应用
			try{				
				String idsCode = idsUserServices.activeOrStopUser(user.getName(),true);
				if("-14".equals(idsCode)){
					idsUserServices.addUserManageService(user.getName(), user.getName(), "123456789");
					idsUserServices.assignAppsForUsers(user.getName(), idsUserServices.getAllCoAppsNames());
				}
			} catch (Exception e) {
				reports.addReport(new Report(5, "信息同步失败", "[用户名"+user.getName()+"][用户ID:"+user.getId()+"]") );		
				logger.error(e.getMessage());
				continue;
			}			
			this.updateStatus((User)users.getAt(i), 30,loginUser);			
		}
	
	}

	/**
	 * 重置用户密码
	 * 
	 * @param user
	 * @param newPassword
	 * @throws WCMException
	 */
	public void resetPassword(User user, String newPassword, User loginUser) throws WCMException {
		user.setPassword(newPassword);

		user.canEdit(loginUser);
		user.update(loginUser);
	}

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
	public Users findUsers(WCMFilter filter, Role role, Group group, int status) throws WCMException {
		// This overload delegates with no role or group authorizer filter.
		return this.findUsers(filter, role, group, null, null, status);
	}

	public Users findUsers(WCMFilter filter, Role role, Group group, User roleAuthorizer, User groupAuthorizer, int status) throws WCMException {
		WCMFilter wcmFilter = new WCMFilter("WCMUSER", "", "");

		// Starting with 1 = 1 lets every later condition be appended with AND.
		StringBuffer sWhere = new StringBuffer("1 = 1");

		if (status != -1) {
			sWhere.append(" AND WCMUSER.STATUS = ? ");
			// Each addSearchValues call must follow the order of the ? placeholders appended to
			// sWhere.
			wcmFilter.addSearchValues(status);
		} else {
			sWhere.append(" AND WCMUSER.STATUS in (?,?,?) ");
			wcmFilter.addSearchValues(0);
			wcmFilter.addSearchValues(20);
			wcmFilter.addSearchValues(30);
		}

		if (role != null) {
			sWhere.append(" AND EXISTS(SELECT 1 FROM WCMROLEUSER WHERE WCMROLEUSER.ROLEID=? AND WCMROLEUSER.USERID = WCMUSER.USERID ");
			wcmFilter.addSearchValues(role.getId());
			// An authorizer with id 0 or less is ignored, and the match is on the creator's name,
			// not the id.
			if (roleAuthorizer != null && roleAuthorizer.getId() > 0) {
				sWhere.append(" AND WCMROLEUSER.CRUSER = ?");
				wcmFilter.addSearchValues(roleAuthorizer.getName());
			}
			// This closes the EXISTS subquery whether or not the authorizer condition was added.
			sWhere.append(")");
		}

		if (group != null) {
			sWhere
					.append(" AND EXISTS(SELECT 1 FROM WCMGRPUSER WHERE WCMGRPUSER.GROUPID=? AND WCMGRPUSER.USERID = WCMUSER.USERID ");
			wcmFilter.addSearchValues(group.getId());
			if (groupAuthorizer != null && groupAuthorizer.getId() > 0) {			
				sWhere.append(" AND WCMGRPUSER.CRUSER = ?");
				wcmFilter.addSearchValues(groupAuthorizer.getName());
			}
			sWhere.append(")");
		}

		wcmFilter.setWhere(sWhere.toString());
		// The caller's filter is merged only after this WHERE clause is set.
		wcmFilter.mergeWith(filter);
		Users users = Users.openWCMObjs(ContextHelper.getLoginUser(),
				wcmFilter);

		// For a group search, each result gets ISADMIN from the first membership row found by a
		// separate query, so there is one extra query per user.
		if (group != null) {
			// 将用户是否为该组管理员设置到ExtProperty
			for (int i = 0; i < users.size(); i++) {
				User user = (User) users.getAt(i);
				// 查询用户与组的关系
				WCMFilter tempfilter = new WCMFilter("",
						"WCMGRPUSER.GROUPID = ? AND WCMGRPUSER.USERID = ?", "",
						"");
				tempfilter.addSearchValues(group.getId());
				tempfilter.addSearchValues(user.getId());
				GroupUsers groupUsers = GroupUsers.openWCMObjs(ContextHelper
						.getLoginUser(), tempfilter);
				user.setExtProperty(UserConstants.FieldName.ISADMIN,
						((GroupUser) groupUsers.getAt(0))
								.getIsAdministrator());
			}
		}
		
		
		return users;
	}

	public Users queryUserByTrueName(WCMFilter wcmFilter, String trueName)
			throws WCMException {
		WCMFilter filter = new WCMFilter("", " TRUENAME like ?", "");
		// Wrapping the value in % matches the true name anywhere in TRUENAME; e.g. "li" becomes
		// %li%.
		filter.addSearchValues("%" + trueName + "%");
		filter.mergeWith(wcmFilter);
		return Users.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}
}
