/*
 * Chooses as receivers the department managers of the organization named by the config attribute
 * FieldName, read straight from the config and not from any form.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.FlowUserHelper;
import com.calbedor.infra.common.WCMException;

/**
 * {@link IToUsersCreator 流程接收用户创建器}的实现，以配置属性"FieldName"的值为组织名，查找该组织的部门管理员为流程接收用户。
 */

public class GroupAdminsFromSupportPartAsToUsersCreator extends
		AbstractToUsersCreator {

	@Override
	public Users createToUsers(FlowContext context,
			ToUsersCreatorConfig config) throws WCMException {

		String groupName = config.getAttribute("FieldName");
		// The name is trimmed before the lookup; a null or blank value falls through to a new
		// Users with nothing added.
		if (groupName != null && (groupName = groupName.trim()).length() > 0) {
			return FlowUserHelper.getDeptMgrsByGrpName(groupName);
		}

		return new Users(null, 1, 1);
	}

}
