/*
 * Exposes user management operations to the web service layer: querying users, creating and
 * editing them, enabling and disabling accounts, and resetting passwords. Most public methods read
 * request values from a MethodContext under the keys in Parameters. Guarded methods then require
 * the login user to be an administrator or to hold the operation right, checked both against the
 * system-management right object and as a plain key. The work is then handed to IGovUserMgr or the
 * persistent User, Users, Roles and Groups classes. User saves and admin password resets are also
 * pushed to IDS through one shared static IDSUserServices, and many methods set WCMJSONHelper
 * flags that shape how the returned objects are serialized.
 */
package com.calbedor.gov.sysmgmt.user;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.gov.sysmgmt.user.idsutil.IDSUserServices;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.Base64Util;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.UUID;

import org.apache.log4j.Logger;

public class GovUserServiceProvider implements ISelfDefinedServiceProvider {

	private static Logger logger = Logger.getLogger(GovUserServiceProvider.class);
	/**
	 * Manager looked up by id from DreamFactory when the provider is built; it does the user
	 * queries, role and group links, enable and disable, and local password resets.
	 */
	private IGovUserMgr iGovUserMgr = (IGovUserMgr) DreamFactory.createObjectById("IGovUserMgr");
	/**
	 * Used by every right check here; each check tries the module-scoped right first and then the
	 * same operation key with no object.
	 */
	private IAuthServer oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
	//同步用户到IDS
	private static IDSUserServices idsUserServices = new IDSUserServices();
	
	/**
	 * Request parameter names read from MethodContext; USERANDOMPASSWORD is the only mixed-case
	 * key, so the client must send exactly "useRandomPassword", and REGTIME doubles as the user
	 * property name written when a user is created.
	 */
	public static class Parameters {
		public static final String USERID = "USERID";
		public static final String USERIDS = "USERIDS";
		public static final String USERNAME = "USERNAME";
		public static final String TRUENAME = "TRUENAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String USERANDOMPASSWORD="useRandomPassword";
		
		public static final String NEWPASSWORD = "NEWPASSWORD";
		public static final String OLDPASSWORD = "OLDPASSWORD";
		public static final String AGAINPASSWORD = "AGAINPASSWORD";
		public static final String ADDRESS = "ADDRESS";
		public static final String TEL = "TEL";
		public static final String MOBILE = "MOBILE";
		public static final String EMAIL = "EMAIL";
		public static final String ROLEIDS = "ROLEIDS";
		public static final String GROUPIDS = "GROUPIDS";
		public static final String STATUS = "STATUS";
		public static final String ROLEID = "ROLEID";
		public static final String ROLEAUTHORIZERID = "ROLEAUTHORIZERID";
		public static final String GROUPID = "GROUPID";
		public static final String GROUPAUTHORIZERID = "GROUPAUTHORIZERID";
		public static final String STATUSNAME = "STATUSNAME";
		public static final String KEYWORD = "KEYWORD";
		public static final String WXNAME="WXNAME";//微信名称
		public static final String REGTIME="REGTIME";//注册时间
		
		public static final String HEADIMG = "HEADIMG";
	}

	public Users queryUsers(MethodContext _methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		String oprKey = "usermgmt.user";
		//如果用户拥有：用户管理-查看用户 权限 或 用户管理-角色 权限组 或 权限管理-角色  权限组 或 用户管理-组 权限组 中均有其中任一个权限均可查看
		if (!loginUser.isAdministrator()
				&& !oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !oAuthServer.hasRight(loginUser, oprKey)
				&& !oAuthServer.hasRight(loginUser,getModuleRightObj(), "rightmgmt.role")
				&& !oAuthServer.hasRight(loginUser, "rightmgmt.role")
				&& !oAuthServer.hasRight(loginUser, getModuleRightObj(), "usermgmt.group")
				&& !oAuthServer.hasRight(loginUser, "usermgmt.group")) {
			// The failure is recorded against a blank new User, not a real target, together with
			// the three operation keys that were tried.
			LogAuthUtil.logAuthError(User.createNewInstance(), oprKey, "rightmgmt.role",
					"usermgmt.group");
			throw new AuthError(I18NMessageProperties.get(
					"GovUserServiceProvider.no.right.query.users"));
		}
		return findUsers(_methodContext);
	}

	//不做权限校验的用户查询
	public Users queryUsersNoAuth(MethodContext _methodContext) throws Exception {
		// Still writes the same query log entry as queryUsers, because both go through findUsers.
		return findUsers(_methodContext);
	}
	
	//根据条件及角色信息和组信息查询满足条件的用户集合
	private Users findUsers(MethodContext _methodContext) throws Exception {
		// Missing parameters fall back to status -1 and ids 0, and these are handed on unchanged,
		// so how IGovUserMgr treats them decides whether a status, role, group or authorizer
		// criterion is applied.
		int status = _methodContext.getValue(Parameters.STATUS, -1);
		int roleId = _methodContext.getValue(Parameters.ROLEID, 0);
		int groupId = _methodContext.getValue(Parameters.GROUPID, 0);

		Role role = Role.findById(roleId);
		Group group = Group.findById(groupId);
		
		int roleAuthorizerId = _methodContext.getValue(Parameters.ROLEAUTHORIZERID, 0);
		int groupAuthorizerId = _methodContext.getValue(Parameters.GROUPAUTHORIZERID, 0);

		User roleAuthorizer = User.findById(roleAuthorizerId);
		User groupAuthorizer = User.findById(groupAuthorizerId);
		
		// Base filter built from the request context for the WCMUSER table; the role, group,
		// authorizer and status criteria are passed separately to the manager.
		WCMFilter queryFilter = WCMServiceHelper.makeExtraWCMFilter(_methodContext, "WCMUSER");
		// Set before the query so the serialized users in this response carry their role names.
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.ROLENAMES, Boolean.TRUE.toString());
		Users users = iGovUserMgr.findUsers(queryFilter, role, group, roleAuthorizer, groupAuthorizer, status);
		// Every query is logged, including one that matches no users.
		addLog(users);
		return users;
	}

	/**
	 * Joins the true names with commas, skipping null entries, then drops the trailing comma;
	 * users "A" and "B" give "A,B", and an empty result leaves the name list blank while the id
	 * list comes from getIdListAsString.
	 */
	private void addLog(Users users) {
		StringBuilder userTrueNames = new StringBuilder();
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			if (user != null) {
				userTrueNames.append(user.getTrueName()).append(",");
			}
		}
		if (userTrueNames.length() > 0) {
			userTrueNames = userTrueNames.deleteCharAt(userTrueNames.length() - 1);
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查询用户", "查询结果[用户IDs="
				+ CMyString.showNull(users.getIdListAsString()) + "][用户真实姓名=" + userTrueNames + "]", "");

	}
	
	/**
	 * 根据关键字查找用户的接口
	 */
	public Users queryUsersByName(MethodContext methodContext) throws Exception {
		// KEYWORD goes to the same true-name query that queryUsersByTrueName uses; neither method
		// checks rights or writes a log entry.
		String keyword = methodContext.getValue(Parameters.KEYWORD);
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMUSER");
		return iGovUserMgr.queryUserByTrueName(wcmFilter, keyword);
	}
	
	/**
	 * 根据真实姓名查找用户的接口
	 */
	public Users queryUsersByTrueName(MethodContext methodContext) throws Exception {
		String trueName = methodContext.getValue(Parameters.TRUENAME);
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMUSER");
		return iGovUserMgr.queryUserByTrueName(wcmFilter, trueName);
	}
	
	/**
	 * USERID above 0 edits an existing user and 0 or a missing value creates one; the user object
	 * is filled in before the right check because the auth error log is given that object.
	 */
	public User saveUser(MethodContext _methodContext) throws Exception {
		int userId = _methodContext.getValue(Parameters.USERID, 0);
		// 统一编码后的用户名，可以认为是登录用户的登录名，也可以叫账号。
		String userName = _methodContext.getValue(Parameters.USERNAME);
		String trueName = _methodContext.getValue(Parameters.TRUENAME);
		// PASSWORD arrives Base64-encoded and is decoded here; it is stored locally only on the
		// create path but is sent to IDS on both paths.
		String password = CMyString.showNull(_methodContext.getValue(Parameters.PASSWORD));
		password = Base64Util.decode(password);
		String address = CMyString.showNull(_methodContext.getValue(Parameters.ADDRESS));
		String tel = CMyString.showNull(_methodContext.getValue(Parameters.TEL));
		String mobile = CMyString.showNull(_methodContext.getValue(Parameters.MOBILE));
		String email = CMyString.showNull(_methodContext.getValue(Parameters.EMAIL));
		String roleIds = _methodContext.getValue(Parameters.ROLEIDS);
		String groupIds = _methodContext.getValue(Parameters.GROUPIDS);
		String wxname = CMyString.showNull(_methodContext.getValue(Parameters.WXNAME));
		String headImg = CMyString.showNull(_methodContext.getValue(Parameters.HEADIMG));
		
		//若是用户id大于0，表明是修改-用户信息修改，等于0表明是新建
		User user;
		String oprKey;
		if (userId > 0) {
			// Edit path: name and password keep their stored values and only the true name and
			// contact fields are overwritten; the head image is handled after the right check.
			user = User.findById(userId);
			user.setTrueName(trueName);
			user.setAddress(address);
			user.setTel(tel);
			user.setMobile(mobile);
			user.setEmail(email);
			user.setWxname(wxname);
			oprKey = "usermgmt.user.modify";
		} else {
			user = User.createNewInstance();
			user.setName(userName);
			user.setTrueName(trueName);
			user.setPassword(password);
			user.setAddress(address);
			user.setTel(tel);
			user.setMobile(mobile);
			user.setEmail(email);
			user.setWxname(wxname);
			// Registration time is stamped only when a user is created, stored as the REGTIME
			// property.
			user.setProperty(Parameters.REGTIME, CMyDateTime.now());
			oprKey = "usermgmt.user.create";
		}

		// 权限校验
		User loginUser = ContextHelper.getLoginUser();
		if (!loginUser.isAdministrator() && !oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !oAuthServer.hasRight(loginUser, oprKey)) {
			LogAuthUtil.logAuthError(user, oprKey);
			throw new AuthError(I18NMessageProperties.get(
					"GovUserServiceProvider.no.right.save.user"));
		}
		
		//将用户同步到IDS并分配应用
		idsUserServices.addUserManageService(userName, trueName, password);
		// The user is granted every application name that IDS reports from getAllCoAppsNames.
		idsUserServices.assignAppsForUsers(userName,idsUserServices.getAllCoAppsNames());
		
		if(!CMyString.isEmpty(headImg)){//判断是否存在头像，如存在，则移动头像图片						
			FilesMan filesMan = FilesMan.getFilesMan();
			String fileName = headImg;
			// Only an uploaded file whose flag is "U0" is copied to a "W0" file and the copy's
			// name stored; any other flag leaves the head image as it was.
			if(filesMan.getFileFlag(fileName).equals("U0")){				
				String newFileName = filesMan.copyWCMFile(fileName, "W0");
				user.setHeadImg(newFileName);
			}
		}
		
		//保存用户
		user.save(loginUser);
		
		// 设置用户关联的角色
		Roles roles = Roles.findByIds(loginUser, roleIds);
		// 设置用户关联的用户组
		Groups groups = Groups.findByIds(loginUser, groupIds);
		// Roles and groups are resolved from the id lists through the login user and linked only
		// after user.save, so a new user is persisted before links to it are written.
		iGovUserMgr.saveUserRoles(user, roles, loginUser);
		iGovUserMgr.saveUserGroups(user, groups, loginUser);
		
		// Set before returning so the serialized user in this response is shaped by the password
		// and scaled head image URL flags.
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.IGONREPASSWORD, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.SCALEDHEADIMGURL, Boolean.TRUE.toString());
		
		// The log wording follows the userId test made at the start: edit above 0, create
		// otherwise.
		if (userId > 0) {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "修改用户",
					"修改了用户[" + user.getName() + "][用户ID=" + user.getId() + "]", "");
		} else {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "新建用户",
					"新建了用户[" + user.getName() + "][用户ID=" + user.getId() + "]", "");
		}

		return user;
	}
	
	/**
	 * 修改保存当前用户信息
	 */
	public User saveCurrentUser(MethodContext _methodContext) throws Exception {
		// Edits the login user itself with no right check; name and password are left unchanged,
		// and the user is saved with itself as the operator.
		String trueName = _methodContext.getValue(Parameters.TRUENAME);
		String address = CMyString.showNull(_methodContext.getValue(Parameters.ADDRESS));
		String tel = CMyString.showNull(_methodContext.getValue(Parameters.TEL));
		String mobile = CMyString.showNull(_methodContext.getValue(Parameters.MOBILE));
		String email = CMyString.showNull(_methodContext.getValue(Parameters.EMAIL));
		String wxname = CMyString.showNull(_methodContext.getValue(Parameters.WXNAME));
		String headImg = CMyString.showNull(_methodContext.getValue(Parameters.HEADIMG));
		
		User user = ContextHelper.getLoginUser();
		user.setTrueName(trueName);
		user.setAddress(address);
		user.setTel(tel);
		user.setMobile(mobile);
		user.setEmail(email);
		user.setWxname(wxname);
		
		if(!CMyString.isEmpty(headImg)){//判断是否存在头像，如存在，则移动头像图片									
			FilesMan filesMan = FilesMan.getFilesMan();
			String fileName = headImg;
			if(filesMan.getFileFlag(fileName).equals("U0")){				
				String newFileName = filesMan.copyWCMFile(fileName, "W0");
				user.setHeadImg(newFileName);
			}
		}
		user.save(user);	
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.IGONREPASSWORD, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.SCALEDHEADIMGURL, Boolean.TRUE.toString());
		
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "修改用户",
				"修改了用户[" + user.getName() + "][用户ID=" + user.getId() + "]", "");
		return user;
	}

	/**
	 * 根据用户ID查找用户信息的接口
	 */
	public User findUserById(MethodContext _methodContext) throws Exception {
		// A missing USERID becomes 0 and goes through the same filtered lookup as any other id.
		int userId = _methodContext.getValue(Parameters.USERID, 0);
		return findUser(_methodContext, userId);
	}
	
	/**
	 * 根据userId查找用户信息
	 */
	private User findUser(MethodContext _methodContext, int userId) throws Exception {
		// Combines a USERID=? condition with the request-context filter and opens the result as
		// the login user; it returns null when nothing matches, and the JSON flags are set even in
		// that case.
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_methodContext, "WCMUSER");
		// Only the where clause is given; the user id is bound as its search value on the next
		// line.
		WCMFilter filter1 = new WCMFilter("", Parameters.USERID + "=?", "",
				"");
		filter1.addSearchValues(userId);
		// 合并过滤器
		filter1.mergeWith(filter);
		
		Users users = Users.openWCMObjs(ContextHelper.getLoginUser(), filter1);
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.IGONREPASSWORD, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.ROLES, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.GROUPS, Boolean.TRUE.toString());
		if (users.isEmpty()) {
			return null;
		}
		User user = (User) users.getAt(0);
		// A log entry is written only when the found user is the login user, so lookups of other
		// users leave no operation log.
		if (user != null && user.equals(ContextHelper.getLoginUser())) {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查找用户",
					"查找结果[用户ID=" + userId + "][用户真实姓名=" + user.getTrueName() + "]", "");
		}
		return user;
	}

	/**
	 * 根据userName查找用户信息的接口
	 */
	public User findUserByUserName(MethodContext _methodContext) throws Exception {
		// Does no right check and writes no log; the JSON flags are set before the name lookup so
		// they apply to whatever it returns.
		String userName = _methodContext.getValue(Parameters.USERNAME);
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.IGONREPASSWORD, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.ROLES, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(UserConstants.FieldName.GROUPS, Boolean.TRUE.toString());
		return User.findByName(userName);
	}

	/**
	 * 获取当前用户的信息
	 */
	public User getCurrentUser(MethodContext _methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		// Going through findUser means a found current user always takes its self-lookup log
		// branch.
		return findUser(_methodContext, loginUser.getId());
	}
	
	//禁用用户
	public boolean disableUsers(MethodContext methodContext) throws WCMException, ParameterError {
		// USERIDS is a comma-separated id list; an empty result raises a parameter error before
		// rights are checked, so a caller with no rights and bad ids gets the parameter error.
		String userIds = methodContext.getValue(Parameters.USERIDS);
		User loginUser = ContextHelper.getLoginUser();
		Users users = Users.findByIds(ContextHelper.getLoginUser(), userIds);
		if (users.isEmpty()) {
			throw new ParameterError(I18NMessageProperties.get(
					"GovUserServiceProvider.invalid.parameter"));
		}
		String oprKey = "usermgmt.user.disable";
		if (!loginUser.isAdministrator() && !oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !oAuthServer.hasRight(loginUser, oprKey)) {
			LogAuthUtil.logAuthError(users, oprKey);
			throw new AuthError(I18NMessageProperties.get(
					"GovUserServiceProvider.no.right.disable.user"));
		}
		// Disabling happens before the log strings are built, so the log lists the users that were
		// passed to the manager.
		iGovUserMgr.disableUsers(users, ContextHelper.getLoginUser());
		String userNames = "";
		String usersIds = "";
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			userNames += user.getName() + ",";
			usersIds += user.getId() + ",";
		}
		if (!userNames.isEmpty()) {
			// Removes the trailing comma; ids 3 and 5 become "3,5" and the log reads
			// 停用了用户[a,b][用户IDs=3,5].
			userNames = userNames.substring(0, userNames.length() - 1);
		}
		if (!usersIds.isEmpty()) {
			usersIds = usersIds.substring(0, usersIds.length() - 1);
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "停用用户",
				"停用了用户[" + userNames + "][用户IDs=" + usersIds + "]", "");
		return true;
	}

	//启用用户 
	public boolean enableUsers(MethodContext methodContext) throws WCMException, ParameterError {
		// Same flow as disableUsers with the enable operation key and message; only the log text
		// differs, labelling the ids 用户ID.
		String userIds = methodContext.getValue(Parameters.USERIDS);
		User loginUser = ContextHelper.getLoginUser();
		Users users = Users.findByIds(ContextHelper.getLoginUser(), userIds);
		if (users.isEmpty()) {
			throw new ParameterError(I18NMessageProperties.get(
					"GovUserServiceProvider.invalid.parameter"));
		}
		String oprKey = "usermgmt.user.enable";
		if (!loginUser.isAdministrator() && !oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !oAuthServer.hasRight(loginUser, oprKey)) {
			LogAuthUtil.logAuthError(users, oprKey);
			throw new AuthError(I18NMessageProperties.get(
					"GovUserServiceProvider.no.right.enable.user"));
		}
		iGovUserMgr.enableUsers(users, ContextHelper.getLoginUser());
		String userNames = "";
		String usersIds = "";
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			userNames += user.getName() + ",";
			usersIds += user.getId() + ",";
		}
		if (!userNames.isEmpty()) {
			userNames = userNames.substring(0, userNames.length() - 1);
		}
		if (!usersIds.isEmpty()) {
			usersIds = usersIds.substring(0, usersIds.length() - 1);
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "启用用户",
				"启用了用户[" + userNames + "][用户ID=" + usersIds + "]", "");
		return true;
	}

	public Reports resetPassword(MethodContext methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		String userIds = methodContext.getValue(Parameters.USERIDS);
		// Unlike enable and disable there is no empty check here; an empty list reaches
		// resetPasswordByAdmin, which returns a report with no entries and logs blank names.
		Users users = Users.findByIds(loginUser, userIds);

		String oprKey = "usermgmt.user.resetpassword";
		if (!loginUser.isAdministrator() && !oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !oAuthServer.hasRight(loginUser, oprKey)) {
			LogAuthUtil.logAuthError(users, oprKey);
			throw new AuthError(I18NMessageProperties.get(
					"GovUserServiceProvider.no.right.user.password.reset"));
		}
		return resetPasswordByAdmin(methodContext,users);
	}
	
	//重置当前用户的密码
	public Reports resetPasswordByCurrUser(MethodContext methodContext) throws Exception {
		// No right check; the current user's old password is passed to IDS along with the new one.
		User user = ContextHelper.getLoginUser();
		return resetPasswordByCurrentUser(methodContext,user);
	}
	
	private Reports resetPasswordByAdmin (MethodContext methodContext,Users users) throws Exception{
		// With useRandomPassword true the NEWPASSWORD pair is not validated; otherwise both must
		// be non-empty and equal, so "abc" with "abd" throws before any user is touched.
		boolean useDefaultPassword=methodContext.getValue(Parameters.USERANDOMPASSWORD,false);
		String newPassword = Base64Util.decode(methodContext.getValue(Parameters.NEWPASSWORD));
		String againPassword = Base64Util.decode(methodContext.getValue(Parameters.AGAINPASSWORD));
		if (!useDefaultPassword && (CMyString.isEmpty(newPassword) || CMyString.isEmpty(againPassword) || !newPassword.equals(againPassword))) {
			throw new ParameterError("输入的密码不符合要求");
		}
		Reports reports = new Reports("重置密码");
		String userNames = "";
		String usersIds = "";
		// user为空时记录失败报告
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.getAt(i);
			// A missing user is reported as failed using its id from getIdAt(i), and the loop
			// carries on with the rest.
			if (user == null) {
				reports.addFailedReport(
						I18NMessageProperties.get("GovUserServiceProvider.fail.find.user",
								users.getIdAt(i)), null);
			} else {
				Report report;
				if (useDefaultPassword) {
					//截取UUID的前16位作为随机密码
					String randomPassword = UUID.randomUUID().toString().substring(0, 16);
					// IDS is reset first; only "-14" is acted on, creating the IDS account with
					// the login name as true name and granting all applications, and the local
					// reset runs whatever code comes back.
					String idsCode = idsUserServices.resetUserPwd(user.getName(), randomPassword, randomPassword);
					//返回-14时先在IDS中创建用户并分配应用
					if("-14".equals(idsCode)){
						idsUserServices.addUserManageService(user.getName(),user.getName(),randomPassword);
						idsUserServices.assignAppsForUsers(user.getName(),idsUserServices.getAllCoAppsNames());
					}
					report = resetPassword(user, randomPassword);
				} else {
					//不使用随机密码，则同步到IDS
					String idsCode = idsUserServices.resetUserPwd(user.getName(), newPassword, againPassword);
					//返回-14时先在IDS中创建用户并分配应用
					if("-14".equals(idsCode)){
						idsUserServices.addUserManageService(user.getName(),user.getName(),newPassword);
						idsUserServices.assignAppsForUsers(user.getName(),idsUserServices.getAllCoAppsNames());
					}
					report = resetPassword(user, newPassword);
				}
				// Only users found in the list are added to the report's success entries and to
				// the logged names and ids.
				reports.addReport(report);
				userNames += user.getName() + ",";
				usersIds += user.getId() + ",";
			}
		}
		if (!userNames.isEmpty()) {
			userNames = userNames.substring(0, userNames.length() - 1);
		}
		if (!usersIds.isEmpty()) {
			usersIds = usersIds.substring(0, usersIds.length() - 1);
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "重置密码",
				"重置了用户[" + userNames + "][用户ID=" + usersIds + "]的密码", "");
		return reports;
	}
	
	//当前用户重置密码
	private Reports resetPasswordByCurrentUser (MethodContext methodContext,User user) throws Exception{
		// Applies the same new-password rule as resetPasswordByAdmin; OLDPASSWORD is decoded and
		// handed only to IDS pwdReset.
		boolean useDefaultPassword=methodContext.getValue(Parameters.USERANDOMPASSWORD,false);
		String oldPassword = Base64Util.decode(methodContext.getValue(Parameters.OLDPASSWORD));
		String newPassword = Base64Util.decode(methodContext.getValue(Parameters.NEWPASSWORD));
		String againPassword = Base64Util.decode(methodContext.getValue(Parameters.AGAINPASSWORD));
		
		if (!useDefaultPassword && (CMyString.isEmpty(newPassword) || CMyString.isEmpty(againPassword) || !newPassword.equals(againPassword))) {
			throw new ParameterError("输入的密码不符合要求");
		}
		Reports reports = new Reports("重置密码");
		if (user == null) {
			reports.addFailedReport(
					I18NMessageProperties.get("GovUserServiceProvider.fail.find.user",
							user.getId()), null);
		}
		Report report;
		if (useDefaultPassword) {
			//截取UUID的前16位作为随机密码
			String randomPassword = UUID.randomUUID().toString().substring(0, 16);
			// The return value of pwdReset is not read, so the local reset on the next line runs
			// whatever IDS answered.
			idsUserServices.pwdReset(user.getName(), oldPassword,randomPassword,randomPassword);
			report = resetPassword(user, randomPassword);
		} else {
			//不使用随机密码，则同步到IDS
			idsUserServices.pwdReset(user.getName(), oldPassword, newPassword, againPassword);
			report = resetPassword(user, newPassword);
		}
		reports.addReport(report);
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "重置密码",
				"重置了用户[" + user.getName() + "][用户ID=" + user.getId() + "]的密码", "");
		return reports;
	}
	
	
	/**
	 * Local-only variant that makes a 16-character random password and resets it through the
	 * manager without contacting IDS.
	 */
	@SuppressWarnings("unused")
	private Report resetPasswordAsRandom(User user) throws WCMException {
		//截取UUID的前16位作为随机密码
		String randomPassword = UUID.randomUUID().toString().substring(0, 16);
		iGovUserMgr.resetPassword(user, randomPassword, ContextHelper.getLoginUser());
		Report report = new Report(I18NMessageProperties.get(
				"GovUserServiceProvider.reset.password.successfully", user.getName(),
				user.getTrueName()));
		report.setRportDetail(Base64Util.encode(randomPassword));
		return report;
	}
	
	//用户使用自定义密码设置
	private Report resetPassword(User user, String newPassword) throws WCMException {
		iGovUserMgr.resetPassword(user, newPassword, ContextHelper.getLoginUser());
		Report report = new Report(I18NMessageProperties.get(
				"GovUserServiceProvider.reset.password.successfully", user.getName(),
				user.getTrueName()));
		report.setRportDetail(Base64Util.encode(newPassword));
		return report;
	}
	
	/**
	 * A new RightSysMgmtObj is built for each call and used as the object for module-scoped right
	 * checks.
	 */
	private CMSObj getModuleRightObj() throws WCMException {
		return RightSysMgmtObj.createNewInstance();
	}
}
