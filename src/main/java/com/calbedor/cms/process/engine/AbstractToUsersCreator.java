/*
 * Base for IToUsersCreator implementations that use no group range: getGroupRange returns null,
 * and throws only if a subclass turns isRangedFromGroup on without overriding getGroupRange.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public abstract class AbstractToUsersCreator implements IToUsersCreator {

	public boolean isRangedFromGroup() {
		return false;
	}

	public Group getGroupRange(FlowContext context,
			ToUsersCreatorConfig oConfig) throws WCMException {
		if (this.isRangedFromGroup()) {
			throw new WCMException(I18NMessage.get(
					AbstractToUsersCreator.class,
					"AbstractToUsersCreator.label1", "在设置了isRangedFromGroup方法返回true时，需要实现getGroupRange方法！"));
		}
		return null;
	}
}
