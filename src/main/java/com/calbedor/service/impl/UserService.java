/*
 * Provides user operations on top of managers looked up by id through the object factory on each
 * use: listing the logged-in user's documents, reading groups and roles, saving, enabling,
 * disabling, restoring and deleting users, resetting passwords, and listing users by status. Each
 * write method first checks the logged-in user from the context against the target, then opens an
 * operation log record, delegates to the user manager, and closes the record as succeeded or
 * failed before returning or rethrowing. Batch and id-based overloads funnel into the single-User
 * methods, so every user gets its own permission check and log record. The list methods turn a
 * status code into a WHERE clause, merge the caller's filter into it and open the matching users.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.domain.UserMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.wcm.content.domain.UserDocumentMgr;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.IdFilterSqlUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IGroupService;
import com.calbedor.service.IUserService;

import org.apache.log4j.Logger;

public class UserService implements IUserService {
	/**
	 * Used only to log a failed e-mail notice and null entries met during batch deletion.
	 */
	private static final Logger m_oLogger = Logger.getLogger(UserService.class
			.getName());

	/**
	 * Many methods dereference this result directly and so assume a user is logged in; only
	 * changeUserRegStatus and the three list methods test it for null.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * The no-argument forms pass a null filter, leaving it to the document manager to decide what
	 * a missing filter means.
	 */
	public Documents getDocuments() throws WCMException {
		return this.getDocuments(null);
	}
	public Documents getDocuments(WCMFilter filter) throws WCMException {
		return this.getUserDocumentMgr().getDocuments(filter);
	}
	public Documents getDraft() throws WCMException {
		return this.getDraft(null);
	}
	public Documents getDraft(WCMFilter filter) throws WCMException{
		return this.getUserDocumentMgr().getDraft(filter);
	}
	public Documents getRecycleDocuments() throws WCMException {
		return this.getRecycleDocuments(null);
	}
	public Documents getRecycleDocuments(WCMFilter filter) throws WCMException {
		return this.getUserDocumentMgr().getRecycleDocuments(filter);
	}

	public Groups getGroups(User user) throws WCMException {
		return this.getUserMgr().getGroups(user);
	}

	/**
	 * Same as getGroups(User), but for the user bound to the current context.
	 */
	public Groups getGroups() throws WCMException {
		return this.getUserMgr().getGroups(this.getLoginUser());
	}
	
	public Roles getRoles(User user) throws WCMException {
		return this.getUserMgr().getRoles(user);
	}

	public Roles getRoles() throws WCMException {
		return this.getUserMgr().getRoles(this.getLoginUser());
	}
	
	/**
	 * @see IUserService#save(User)
	 */
	public User save(User user) throws WCMException {
		User savedUser = user;
		//用户自己只能修改自己的用户信息(user.save)
		User loginUser = this.getLoginUser();
		// Self is decided by comparing names, not by object identity.
		boolean isOnself = loginUser.getName().equals(savedUser.getName());
		// Saving is allowed when any one of three holds: the caller is a security admin, is the
		// user being saved, or the user manager reports the caller as that user's manager;
		// otherwise error code 1002 is thrown before any log record is opened.
		if (!loginUser.isSecurityAdmin() && !isOnself && 
			!this.getUserMgr().isManagerOfUser(savedUser)) {
			throw new WCMException(1002, 
				I18NMessage.get(UserService.class, "UserService.label1", 
						"您无权保存用户！只有系统管理员或用户自身或用户创建者才可以更改保存用户信息."));
		}

		String sourceDesc = I18NMessage.get(UserService.class, "UserService.label2", "保存") + wrapObj(savedUser);
		// The log type comes from the user's add mode, so the log tells a creation from an edit.
		String opType = (savedUser.isAddMode() ? 
			"USER_ADD" : "USER_EDIT");

		// The returned id must be closed by exactly one of endRecordFailedOperation or
		// endRecordSucceedOperation on every path after this point.
		long logId = LogServer.startRecord(loginUser.getName(), opType,
				sourceDesc, savedUser);
		User result;
		try {
			result = this.getUserMgr().save(savedUser);
		} catch (WCMException e) {
			// The failure is recorded and the same exception is rethrown, so callers still see the
			// manager's original error code.
			LogServer.endRecordFailedOperation(logId, e);
			throw e;
		}
		LogServer.endRecordSucceedOperation(logId);
		return result;
	}
	
	/**
	 * @see IUserService#save(User, Group)
	 */
	public User save(User user, Group toGroup) throws WCMException {
		// The group service is looked up before the null check, so it is fetched even when the
		// call falls back to save(User).
		IGroupService service = (IGroupService)DreamFactory.createObjectById("IGroupService");

		// With no target group the plain save applies, with its own self, creator and admin rule
		// and its own log type.
		if(toGroup == null){
			return this.save(user);
		}
		User savedUser = user;
		User loginUser = this.getLoginUser();
		// Here permission is checked against the target group only; the self and manager rules of
		// save(User) do not apply.
		if (!AuthServer.hasRight(loginUser, toGroup)) {
			throw new WCMException(1002, 
					I18NMessage.get(UserService.class, "UserService.label3", "您无权保存用户！"));
		}
		String sourceDesc = CMyString.format(
				I18NMessage.get(UserService.class, "UserService.label42", "在{0}中新建{1}"),
					new Object[]{toGroup, user});
		
		// Logged as GROUPUSER_ADD even if the user is in edit mode.
		long logId = LogServer.startRecord(loginUser.getName(), "GROUPUSER_ADD",
				sourceDesc, user);
		User result;
		try {
			// The user is saved first so that addUser receives the saved result rather than the
			// caller's object.
			result = this.getUserMgr().save(savedUser);
			service.addUser(result ,toGroup);
		} catch (Exception e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1104, I18NMessage.get(UserService.class,
					"UserService.label6", "添加到组失败中止！"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return result;
	}
	

	/**
	 * A null from the factory means the id is not configured, and it is turned into a WCMException
	 * instead of a later NullPointerException.
	 */
	private UserMgr getUserMgr() throws WCMException {
		UserMgr mgr = (UserMgr)DreamFactory.createObjectById("UserMgr");
		if(mgr == null){
			throw new WCMException(I18NMessage.get(UserService.class,"UserService.label7", "UserMgr在工厂中配置错误！"));
		}
		return mgr;
	}
	
	/**
	 * Used only by getCanMgrUsers to find a group admin's offspring groups.
	 */
	private GroupMgr getGroupMgr() throws WCMException {
		GroupMgr mgr = (GroupMgr)DreamFactory.createObjectById("GroupMgr");
		if(mgr == null){
			throw new WCMException(I18NMessage.get(UserService.class,"UserService.label7", "UserMgr在工厂中配置错误！"));
		}
		return mgr;
	}
	
	private UserDocumentMgr getUserDocumentMgr() throws WCMException {
		UserDocumentMgr mgr = (UserDocumentMgr)DreamFactory.createObjectById("UserDocumentMgr");
		if(mgr == null){
			throw new WCMException(I18NMessage.get(UserService.class,"UserService.label8", "UserDocumentMgr在工厂中配置错误！"));
		}
		return mgr;
	}
	/**
	 * @see IUserService#enable(User)
	 */
	public boolean enable(User user) throws WCMException {
		// The creator test compares names; when the user has no creator, only a security admin may
		// enable it.
		User crUser = user.getCrUser();
		boolean isContentManager = (crUser != null) ? this.getLoginUser()
				.getName().equals(crUser.getName()) : false;
		if (!this.getLoginUser().isSecurityAdmin() && !isContentManager) {
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label9", "对不起,您无权开通用户!"));
		}
		boolean result = false;
		String sourceDesc = CMyString.format(
				I18NMessage.get(UserService.class, "UserService.label43", "开通{0}的帐号."),
					new Object[]{user});
		
		long logId = LogServer.startRecord(this.getLoginUser().getName(), 
			"USER_ENABLE", sourceDesc, user);
		try {
		// Status 30 is passed through changeUserRegStatus, which also rejects a call with nobody
		// logged in.
		result = this.changeUserRegStatus(user, 30);
		} catch (WCMException e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw e;
		}
		// The record is closed as succeeded whenever no exception was thrown, even if the manager
		// returned false; only a true result leads to the notice below.
		LogServer.endRecordSucceedOperation(logId);
		
		if (result) {
			// Both users are captured as finals for the anonymous thread; the thread first
			// initializes the context with the operator, and enable returns without waiting for
			// it.
			final User currUser = user;
			final User opUser = this.getLoginUser();
			// notify the user by e-mail in the background
			new Thread() {
				public void run() {
					ContextHelper.initContext(opUser);
					String email = currUser.getEmail();
					// Users without an e-mail address, null or empty, get no notice.
					if (email != null && email.length() > 0) {
						sendEmailNotice(currUser);
					}
				}
			}.start();
		}
		return result;
	}
	/**
	 * Send failures are logged and swallowed, since this runs on the background thread where no
	 * caller would receive the exception.
	 */
	void sendEmailNotice(User user) {
		try {
			MessageServer.send(createNotice(user));
		} catch (WCMException e) {
			m_oLogger.error("failed to send email to notice the user!", e);
		}
	}
	/**
	 * The body is a greeting with the user's name, a sentence that carries a link when WCM_URL is
	 * configured or a generic sentence when it is not, and a closing line; it is sent by Email to
	 * the user's type and numeric id.
	 */
	private Message createNotice(User user) throws WCMException {
		Message message = new Message();

		message.setTitle(I18NMessage.get(UserService.class, "UserService.label12", "帐号开通"));

		StringBuffer buffer = new StringBuffer(I18NMessage.get(UserService.class, "UserService.label44", " "));
		buffer.append(" " + user.getName());
		buffer.append(I18NMessage.get(UserService.class, "UserService.label13", ",您好!\n\n\t\t您申请的用户帐号已经开通,"));
		String wcmUrl = "";
		try {
			// Any config lookup error is printed and leaves the URL empty, so the generic sentence
			// is used.
			wcmUrl = ConfigServer.getServer().getSysConfigValue("WCM_URL", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The configured URL is inserted as both the href and the visible link text.
		if (!"".equals(wcmUrl)) {
			buffer.append(I18NMessage.get(UserService.class, "UserService.label14", "\n可以通过")).append(
					"<a href=" + wcmUrl + ">" + wcmUrl + "</a>").
					append(I18NMessage.get(UserService.class, "UserService.label15", "访问系统.\n"));
		}
		else {
			buffer.append( I18NMessage.get(UserService.class, "UserService.label45", "可以登录/使用系统了.\n"));
		}
		buffer.append(I18NMessage.get(UserService.class, "UserService.label16", "\n祝您工作愉快."));
		message.setBody(buffer.toString());
		message.setSendTypes("Email");
		message.setReceivers(user.getWCMType(), String.valueOf(user.getId()));
		return message;
	}

	/**
	 * @see IUserService#disable(User)
	 */
	public boolean disable(User user) throws WCMException {
		// Same rule as enable: a security admin, or the user's creator matched by name.
		User crUser = user.getCrUser();
		boolean isContentManager = (crUser != null) ? this.getLoginUser()
				.getName().equals(crUser.getName()) : false;
		if (!this.getLoginUser().isSecurityAdmin() && !isContentManager) {
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label17", "对不起,您无权停用用户!"));
		}

		String desc = I18NMessage.get(UserService.class, "UserService.label18", "停用:")
				+ wrapObj(user);
		long logId = LogServer.startRecord(this.getLoginUser().getName(),
				"USER_DISABLE", desc, user);
			try {
			// Status 20; the manager's boolean is ignored, so this method returns true whenever
			// nothing was thrown.
			this.changeUserRegStatus(user, 20);
		} catch (Throwable e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1100, I18NMessage.get(UserService.class,
					"UserService.label19", "停用用户失败!"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return true;
	}

	/**
	 * @see IUserService#restore(User)
	 */
	public boolean restore(User user) throws WCMException {
		// Same admin-or-creator rule as enable and disable.
		User crUser = user.getCrUser();
		boolean isContentManager = (crUser != null) ? this.getLoginUser()
				.getName().equals(crUser.getName()) : false;
		if (!this.getLoginUser().isSecurityAdmin() && !isContentManager) {
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label20", "对不起,您无权恢复已停用的用户!"));
		}
		String desc = I18NMessage.get(UserService.class, "UserService.label21", "恢复已删除的")
				+ wrapObj(user);
		long logId = LogServer.startRecord(this.getLoginUser().getName(),
				"USER_RESTORE", desc, user);
		try {
			user.canEdit(this.getLoginUser());
			// The deleted flag is cleared and then save(User) is called, which runs its own
			// permission check and opens its own USER_EDIT log record, so a restore yields two
			// records and must pass both checks.
			user.setDeleted(false);
			this.save(user);
		} catch (Throwable e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1100, I18NMessage.get(UserService.class,
					"UserService.label22", "恢复删除的用户失败!"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return true;
	}

	/**
	 * A null or empty collection throws code 10, and null entries are skipped; the first failing
	 * user stops the loop, while users restored before it stay restored.
	 */
	public boolean restore(Users users) throws WCMException {
		if (users == null || users.isEmpty())
			throw new WCMException(10, I18NMessage.get(UserService.class,
					"UserService.label23", "无效的用户集合!"));
		User user = null;
		Users userList = users;
		for (int i = 0; i < userList.size(); i++) {
			user = (User) userList.getAt(i);
			if (user != null) {
				this.restore(user);
			}
		}
		return true;
	}

	/**
	 * @see IUserService#resetPassword(User, String, String)
	 */
	public boolean resetPassword(User user, String oldPass, String newPass)
			throws WCMException {
		// Only the user themself may change their password; unlike save, this compares with equals
		// rather than by name.
		if (!this.getLoginUser().equals(user)) {
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label24", "对不起,您无权修改用户的密码!"));
		}
		String desc = I18NMessage.get(UserService.class, "UserService.label25", "修改密码");
		long logId = LogServer.startRecord(this.getLoginUser().getName(),
				"USER_EDIT", desc, user);
			try {
			this.getUserMgr().resetPassword(user, oldPass, newPass);
		} catch (Throwable e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1100, I18NMessage.get(UserService.class,
					"UserService.label26", "修改密码失败"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return true;
	}

	/**
	 * @see IUserService#resetPassword(User)
	 */
	public boolean resetPassword(User user) throws WCMException {
		// Only a security admin may reset a password without supplying a new one; the manager
		// decides the resulting value.
		if (!this.getLoginUser().isSecurityAdmin()) {
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label24", "对不起,您无权修改用户的密码!"));
		}
		String desc = I18NMessage.get(UserService.class, "UserService.label27", "重设") + wrapObj(user) + 
					  I18NMessage.get(UserService.class, "UserService.label28", "的密码");
		long logId = LogServer.startRecord(this.getLoginUser().getName(),
				"USER_EDIT", desc, user);
			try {
			this.getUserMgr().resetPassword(user);
		} catch (Throwable e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1100, I18NMessage.get(UserService.class,
					"UserService.label29", "重设密码失败"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return true;
	}

	/**
	 * @see IUserService#resetPassword(User, String)
	 */
	public boolean resetPassword(User user, String newPass) throws WCMException {
		// With ENABLE_GADMIN_RESETPASSWORD set to "true", a non-admin caller must be a group
		// admin, the target must not be a security admin, and the caller must manage the target;
		// for example, a group admin resetting another security admin's password is refused even
		// if they manage that user.
		if("true".equals(ConfigServer.getServer().getSysConfigValue("ENABLE_GADMIN_RESETPASSWORD", "false"))){
			if (!this.getLoginUser().isSecurityAdmin()) {
				if(!isAdminOfGroup(this.getLoginUser()) || user.isSecurityAdmin()
						|| !this.getUserMgr().isManagerOfUser(user)){
					throw new WCMException(1002,
							I18NMessage.get(UserService.class, "UserService.label24", "对不起,您无权修改用户的密码!"));
				}
			}
		}else{
			
			// With the flag off or unset, a non-admin caller must be a group admin and also the
			// target's creator, compared with equals.
			if (!this.getLoginUser().isSecurityAdmin()) {
				if(!( isAdminOfGroup(this.getLoginUser()) && user.getCrUser().equals(this.getLoginUser()))){
				throw new WCMException(1002,
						I18NMessage.get(UserService.class, "UserService.label24", "对不起,您无权修改用户的密码!"));
				}
			}
		}
		String desc = I18NMessage.get(UserService.class, "UserService.label27", "重设") + 
					  wrapObj(user) + I18NMessage.get(UserService.class, "UserService.label28", "的密码");
		long logId = LogServer.startRecord(this.getLoginUser().getName(),
				"USER_EDIT", desc, user);
		try {
			this.getUserMgr().resetPassword(user, newPass);
		} catch (Throwable e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1100, I18NMessage.get(UserService.class,
					"UserService.label29", "重设密码失败"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return true;
	}

	/**
	 * Wraps the user's string form in brackets with a trailing space, for example "[name] ", to be
	 * glued into log descriptions.
	 */
	private String wrapObj(User user) {
		return "[" + user + "] ";
	}

	/**
	 * @see IUserService#delete(String, boolean)
	 */
	public boolean delete(String sIds,   boolean thorough)
			throws WCMException {
		// An empty id string returns true at once, without a permission check or log record.
		if (sIds == null || sIds.length() == 0) {
			return true;
		}
		// The login user is passed to findByIds, and when none of the ids match, nothing is
		// deleted and true is returned.
		Users users = Users.findByIds(this.getLoginUser(), sIds);
		if(users.isEmpty())
			return true;
		return this.delete(users, thorough);
	}

	/**
	 * @see IUserService#delete(Users, boolean)
	 */
	public boolean delete(Users users,   boolean thorough)
			throws WCMException {
		User user;
		// A null collection throws code 20; null entries are only logged, and the first exception
		// from a single delete stops the loop.
		if (users == null) {
			throw new WCMException(20, I18NMessage.get(UserService.class,
					"UserService.label30", "用户为空，无法删除！"));
		}
		Users userList = users;
		for (int i = 0; i < userList.size(); i++) {
			user = (User) userList.getAt(i);
			if (user != null) {
				this.delete(user,   thorough);
			} else {
				m_oLogger.error(I18NMessage.get(UserService.class,
								"UserService.label31", "从用户集合中取用户时，用户为空！"));
			}
		}
		// Returns true regardless of what each single delete returned.
		return true;
	}

	/**
	 * @see IUserService#delete(int, boolean)
	 */
	public boolean delete(int userId, boolean thorough) throws WCMException {
		// Ids of zero or below are rejected with code 10, and an id with no user gives code
		// 200006.
		if (userId <= 0)
			throw new WCMException(10, I18NMessage.get(UserService.class,
					"UserService.label32", "无效的用户Id[") + userId + "]");
		User user = User.findById(userId);
		if (user == null) {
			throw new WCMException(200006,I18NMessage.get(
					UserService.class, "UserService.label33", "没有找到Id为[")
					+ userId + I18NMessage.get(UserService.class, "UserService.label34", "]的用户!"));
		}
		return this.delete(user, thorough);
	}

	/**
	 * @see IUserService#delete(User, boolean)
	 */
	public boolean delete(User user, boolean thorough) throws WCMException {
		if (user == null) {
			throw new WCMException(20, I18NMessage.get(UserService.class,
					"UserService.label30", "用户为空，无法删除！"));
		}
		User targetUser = user;
		// Deletion is allowed either when AuthServer grants right 12 on the target or when the
		// caller is the target's creator by name.
		boolean bDel = AuthServer.hasRight(this.getLoginUser(), targetUser,
				12);
		User crUser = user.getCrUser();
		boolean isContentManager = (crUser != null) ? this.getLoginUser()
				.getName().equals(crUser.getName()) : false;
		if (!bDel && !isContentManager) {
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label35", "您无权删除用户！"));
		}
		String desc = I18NMessage.get(UserService.class, "UserService.label36", "删除") + wrapObj(targetUser);
		// A thorough delete gets a prefix on the log description so it can be told apart from a
		// plain delete.
		if (thorough) {
			desc = "彻底" + desc;
		}
		long logId = LogServer.startRecord(this.getLoginUser().getName(),
				"USER_DEL", desc, user);
		boolean result = false;
		try {
			// Unlike the batch forms, the manager's result is returned to the caller.
			result = this.getUserMgr().delete(targetUser, thorough);
		} catch (Throwable e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw new WCMException(1100, I18NMessage.get(UserService.class,
					"UserService.label37", "删除用户失败！"), e);
		}
		LogServer.endRecordSucceedOperation(logId);
		return result;
	}

	/**
	 * @see IUserService#disable(int)
	 */
	public boolean disable(int userId) throws WCMException {
		User user = User.findById(userId);
		return this.disable(user);
	}

	/**
	 * @see IUserService#enable(int)
	 */
	public boolean enable(int userId) throws WCMException {
		// A missing user gives code 200006 before any permission check.
		User user = User.findById(userId);
		if (user == null) {
			throw new WCMException(200006, I18NMessage.get(UserService.class,
					"UserService.label38", "没有找到用户[") + userId + "]!");
		}
		return this.enable(user);
	}

	/**
	 * 改变用户注册状态
	 */
	private boolean changeUserRegStatus(User user, int iStatus)
			throws WCMException {
		// Without a login user this throws code 20 rather than passing a null operator to the
		// manager.
		if (this.getLoginUser() == null)
			throw new WCMException(20,
					I18NMessage.get(UserService.class, "UserService.label39", "用户没有登陆!"));
		boolean bSuccess = this.getUserMgr().changeUserRegStatus(user, iStatus);
		return bSuccess;
	}
	
	/*
	 *  只有系统管理员可以查看全部的用户信息，其他用户不可以查看用户信息
	 */
	public Users getUsers(int status,WCMFilter filter) throws WCMException{
		// Only security admins may list users here; others get code 1002.
		if(getLoginUser()==null||!getLoginUser().isSecurityAdmin()){
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label40", "只有系统管理员可以管理所有用户!"));
		}
		WCMFilter innerFilter = new WCMFilter("","","");
		StringBuffer clause = new StringBuffer(64);
		// Status -1 selects STATUS<=30 with no ISDELETED condition, 10 selects deleted users of
		// any status, and any other value selects that exact status among users not deleted; for
		// example, status 20 gives "STATUS=? and ISDELETED=?" with the values 20 and 0, added in
		// placeholder order.
		if(-1==status)
			clause.append("STATUS<=").append(30);  
		else if(10==status)//回收站    
		{
			clause.append("ISDELETED=?");
			innerFilter.addSearchValues(1);
		}
		else{
			clause.append("STATUS=? and ISDELETED=?");
			innerFilter.addSearchValues(status);
			innerFilter.addSearchValues(0);
		}
		innerFilter.setWhere(clause.toString());
		// The caller's filter is merged only after the WHERE clause and its values are set.
		innerFilter.mergeWith(filter);
		Users users = Users.openWCMObjs(getLoginUser(), innerFilter);
		return users;
	}
	
	public Users getMyUsers(int status,WCMFilter filter) throws WCMException{
		User loginUser = getLoginUser();
		if(loginUser == null 
				|| (!loginUser.isSecurityAdmin() && !isAdminOfGroup(loginUser))){
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label41", "只有系统管理员或者组管理员可以管理自身创建的用户!"));
		}
		WCMFilter innerFilter = new WCMFilter("","","");
		StringBuffer clause = new StringBuffer(64);
		if(-1==status)
			clause.append("STATUS<=").append(30);
		else if(10==status)//回收站    
		{
			clause.append("ISDELETED=?");
			innerFilter.addSearchValues(1);
		}
		else{
			clause.append("STATUS=? and ISDELETED=?");
			innerFilter.addSearchValues(status);
			innerFilter.addSearchValues(0);
		}
		// The creator condition is appended in every branch, so its value is added last to match
		// the final placeholder; with status -1 this gives "STATUS<=30 and CRUSER=?" with just the
		// login name.
		clause.append(" and CRUSER=?");
		innerFilter.addSearchValues(loginUser.getName());
		innerFilter.setWhere(clause.toString());
		innerFilter.mergeWith(filter);
		Users users = Users.openWCMObjs(loginUser, innerFilter);
		return users;
	}
	
	public Users getCanMgrUsers(int status,WCMFilter filter) throws WCMException{
		User loginUser = getLoginUser();
		// Security admins and group admins may list; anyone else gets code 1002.
		if(loginUser == null || (!loginUser.isSecurityAdmin() && !isAdminOfGroup(loginUser))){
			throw new WCMException(1002,
					I18NMessage.get(UserService.class, "UserService.label41", "只有系统管理员或者组管理员可以管理用户!"));
		}
		WCMFilter innerFilter = new WCMFilter("","","");
		StringBuffer clause = new StringBuffer(64);
		if(-1==status)
			clause.append("STATUS<=").append(30);
		else if(10==status)//回收站
		{
			clause.append("ISDELETED=?");
			innerFilter.addSearchValues(1);
		}
		else{
			clause.append("STATUS=? and ISDELETED=?");
			innerFilter.addSearchValues(status);
			innerFilter.addSearchValues(0);
		}
		innerFilter.setWhere(clause.toString());
		innerFilter.mergeWith(filter);
		Users users;
		// Security admins get every user matching the status clause and the caller's filter.
		if(loginUser.isSecurityAdmin()){
			users = Users.openWCMObjs(loginUser, innerFilter);
		}else{
		// group admins only see users belonging to their offspring groups
		String inClause = this.getGroupMgr().getOffspringGroups(loginUser, null).getIdListAsString();
		String existsClause="";
		 if(!CMyString.isEmpty(inClause))
			 existsClause = " and " + IdFilterSqlUtil.makeAsString("WCMGrpUser.GroupId", inClause);
		 String sql = "exists(select 1 from WCMGrpUser where WCMGrpUser.UserId = WCMUser.UserId " + existsClause + ")" ;
		// The exists condition becomes the WHERE of a new filter, into which the status filter,
		// already merged with the caller's, is merged.
		WCMFilter filter2 = new WCMFilter(null, sql, null);
		 filter2.mergeWith(innerFilter);
		 users = Users.openWCMObjs(loginUser, filter2);
		}
		
		return users;
	}
	
	/**
	 * Delegates to the user manager; used by the reset and list methods to admit group admins.
	 */
	public boolean isAdminOfGroup(User user) throws WCMException {
		return this.getUserMgr().isAdminOfGroup(user);
	}
	
	/**
	 * Delegates to the user manager.
	 */
	public boolean isManagerOfRole(User user) throws WCMException {
		return this.getUserMgr().isManagerOfRole(user);
	}
}
