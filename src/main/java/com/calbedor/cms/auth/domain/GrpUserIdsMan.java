/*
 * Adapts a group's user memberships to BaseIdsMan. The constructor loads the group, a GroupMgr
 * from DreamFactory and the group's current GroupUser records. The overrides read those records by
 * index, delete one, or add a user by id. Each delete and add opens a LogServer record before the
 * change and closes it as succeeded or failed, and failures are rethrown as WCMException 1100.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.GroupUsers;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.BaseIdsMan;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyString;

public class GrpUserIdsMan extends BaseIdsMan
{
	/**
	 * Memberships read once in the constructor; deleteExists removes entries from this same
	 * collection by index.
	 */
	private GroupUsers m_oGroupUsers = null;
	private GroupMgr m_oMgr = null;
	private Group m_oGroup = null;

	public GrpUserIdsMan(int groupId)
			throws WCMException
	{
		this.m_oGroup = Group.findById(groupId);
		this.m_oMgr = ((GroupMgr)DreamFactory.createObjectById("GroupMgr"));
		this.m_oGroupUsers = this.m_oMgr.getGroupUsers(this.m_oGroup, null);
	}

	protected int getExistsSize()
	{
		return this.m_oGroupUsers.size();
	}

	protected int getExistsIdAt(int i)
	{
		return ((GroupUser)this.m_oGroupUsers.getAt(i)).getUserId();
	}

	protected void deleteExists(int i) throws WCMException
	{
		User u = User.findById(((GroupUser)this.m_oGroupUsers.getAt(i)).getUserId());
		String content = CMyString.format("删除{0}的用户{1}", new String[] { this.m_oGroup
				.toString(), u
				.toString() });
		long nLog = LogServer.startRecord(ContextHelper.getLoginUser().getName(), "GROUPUSER_DEL", content, this.m_oGroup);
		try
		{
			// The index i must refer to the same snapshot that getExistsIdAt read, since removal
			// goes through this collection.
			this.m_oGroupUsers.removeAt(i);
		}
		catch (Throwable error)
		{
			LogServer.endRecordFailedOperation(nLog, error);
			throw new WCMException(1100, "从组织中删除用户失败!", error);
		}
		LogServer.endRecordSucceedOperation(nLog);
	}

	protected void addRelation(int id) throws WCMException
	{
		User u = User.findById(id);
		String content = CMyString.format("向{0}添加{1}", new String[] { this.m_oGroup
				.toString(), u.toString() });
		long nLog = LogServer.startRecord(ContextHelper.getLoginUser().getName(), "GROUPUSER_ADD", content, this.m_oGroup);
		try
		{
			// Adding goes through GroupMgr rather than the snapshot, so m_oGroupUsers does not
			// gain the new user.
			this.m_oMgr.addUser(u, this.m_oGroup);
		}
		catch (Throwable error)
		{
			LogServer.endRecordFailedOperation(nLog, error);
			throw new WCMException(1100, "往组织添加用户失败!", error);
		}
		LogServer.endRecordSucceedOperation(nLog);
	}
}
