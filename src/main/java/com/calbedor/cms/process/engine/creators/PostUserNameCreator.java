/*
 * Supplies the sending user's name as a flow initial value, or an empty string when the context
 * has no sending user.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IInitValueCreator;

/**
 * 获得流程发送用户名的IInitValueCreator实现
 */
public class PostUserNameCreator implements IInitValueCreator {

	@Override
	public String createInitValue(FlowContext context) {
		User postUser = null;
		if((postUser = context.getPostUser()) == null)
			return "";
		return postUser.getName();
	}

}
