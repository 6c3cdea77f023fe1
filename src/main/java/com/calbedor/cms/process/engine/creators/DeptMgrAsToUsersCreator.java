/*
 * Chooses as receivers the department managers of the node's sending user, delegating the lookup
 * to FlowUserHelper.getDeptMgrsOfUserx.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.infra.common.WCMException;

/**
 * <p> 以流程节点的发送用户所处部门的经理为流程接收用户 </p>
 *
 * {@link IToUsersCreator 流程接收用户创建器}的实现。
 * @see IToUsersCreator
 */

public class DeptMgrAsToUsersCreator extends AbstractToUsersCreator {

	@Override
	public Users createToUsers(FlowContext context,
			ToUsersCreatorConfig config) throws WCMException {
		// 获得流程的发送用户
		User postUser = context.getPostUser();
		// Without a sending user there is nobody whose department can be looked up, so a new Users
		// with nothing added is returned and the helper is never called.
		if(postUser == null)// 没有发送用户时返回空用户集合
			return new Users(null, 1, 1);

		return FlowUserHelper.getDeptMgrsOfUserx(postUser);
	}
}
