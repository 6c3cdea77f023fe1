/*
 * Supplies the name of the context's current user as an initial value, or an empty string when the
 * context has no current user.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IInitValueCreator;

/**
 * 获得当前用户名的IInitValueCreator实现
 */
public class CurrentUserNameCreator implements IInitValueCreator {

	@Override
	public String createInitValue(FlowContext context) {
		User currUser = null;
		if ((currUser = context.getCurrUser()) == null)
			return "";
		return currUser.getName();
	}

}
