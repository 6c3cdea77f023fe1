/*
 * Chooses as receivers the non-deleted users who belong to any department group of the node's
 * sending user. IDepartmentMgr, created through DreamFactory, supplies the groups. Their IDs are
 * bound as placeholders in a GroupId IN list inside a WCMGrpUser subquery. Any Throwable is logged
 * and turned into a null result, and null is also returned when the user has no department groups.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * {@link IToUsersCreator 流程接收用户创建器}的实现，获取流程节点发送用户所处部门组的组成员为流程接收用户。
 */

public class GroupMembersAsToUsersCreator extends AbstractToUsersCreator {
	protected static Logger logger = Logger.getLogger(GroupMembersAsToUsersCreator.class);

	@Override
	public Users createToUsers(FlowContext context, ToUsersCreatorConfig config) {
		try {
			IDepartmentMgr mgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
			User postUser = context.getPostUser();
			logger.debug("postUser:"+postUser);
			Groups groupsDept = mgr.getDeptGroups(postUser);// 取得用户所属的部门组

			logger.debug("groupsDept:"+groupsDept);
			if (groupsDept == null || groupsDept.isEmpty()) {
				return null;
			}

			// The where clause starts empty and is set only after the placeholder list and its
			// values are complete.
			WCMFilter f = new WCMFilter("", "", "UserName");

			StringBuffer sqlBuffer = new StringBuffer(20 + groupsDept.size()*2);
			sqlBuffer.append("GroupId in(");
			int groupNum = groupsDept.size();
			for(int i=0;i<groupNum;i++){
				Group group = (Group) groupsDept.getAt(i);
				// Null entries are skipped for both the value and the mark, so each ? always has
				// exactly one bound ID.
				if (group != null){
					f.addSearchValues(group.getId());
					sqlBuffer.append( "?," );
				}
			}
			// Drops the trailing comma. For groups 10 and 20 the list reads GroupId in(?,?), bound
			// to 10 and 20.
			sqlBuffer.setLength(sqlBuffer.length() - 1);
			sqlBuffer.append(")");
			// 查询这些组中没有被删除的用户
			String strSQL = "UserId in(select UserId from WCMGrpUser where " + sqlBuffer + ") and isdeleted = 0";
			f.setWhere(strSQL);
			logger.debug("Where of query dept users:"+strSQL);
			return Users.openWCMObjs(null, f);
		} catch (Throwable e) {
			logger.error(I18NMessage.get(GroupMembersAsToUsersCreator.class,
					"GroupMembersAsToUsersCreator.label1", "获取用户所属的部门失败！"), e);
		}
		return null;
	}

	@Override
	public boolean isRangedFromGroup() {
		return false;
	}

	@Override
	public Group getGroupRange(FlowContext context, ToUsersCreatorConfig config) throws WCMException {
		return null;
	}
}
