package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.service.IGroupService;

/**
 * 组API的实现：把用户加入到组中（权限检查、操作日志，由GroupMgr完成）。
 */
public class GroupService implements IGroupService {

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Fails with a localized WCMException when the factory returns no GroupMgr, instead of a
	 * NullPointerException at the call site.
	 */
	private GroupMgr getGroupMgr() throws WCMException {
		GroupMgr mgr = (GroupMgr) DreamFactory.createObjectById("GroupMgr");
		if (mgr == null) {
			throw new WCMException(I18NMessage.get(GroupService.class,
					"GroupService.label1", "GroupMgr在工厂中配置错误！"));
		}
		return mgr;
	}

	/**
	 * @see IGroupService#addUser(User, Group)
	 */
	public User addUser(User user, Group group) throws WCMException {
		// Null arguments are rejected with code 10 before the permission check, and no log record
		// is opened for them.
		if (user == null || group == null) {
			throw new WCMException(10, I18NMessage.get(GroupService.class,
					"GroupService.label2", "无效的用户或组！"));
		}
		User loginUser = this.getLoginUser();
		if (loginUser == null || !AuthServer.hasRight(loginUser, group)) {
			throw new WCMException(1002, I18NMessage.get(GroupService.class,
					"GroupService.label3", "您无权向组中添加用户！"));
		}
		String sDesc = I18NMessage.get(GroupService.class, "GroupService.label4",
				"添加用户") + "[" + user + "]"
				+ I18NMessage.get(GroupService.class, "GroupService.label5", "到")
				+ "[" + group + "]";
		// The log record opens only after both checks pass, so rejected calls leave no record.
		long logId = LogServer.startRecord(loginUser.getName(), "GROUPUSER_ADD",
				sDesc, group);
		try {
			// A WCMException closes the record as failed and is rethrown unchanged; success is
			// recorded only after the manager returns.
			this.getGroupMgr().addUser(user, group);
		} catch (WCMException e) {
			LogServer.endRecordFailedOperation(logId, e);
			throw e;
		}
		LogServer.endRecordSucceedOperation(logId);
		return user;
	}
}
