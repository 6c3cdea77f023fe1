/*
 * Decides whether the current request may go on. isAccessable puts the logged-in user, if there is
 * one, into the ContextHelper context and then calls check. By default check lets through only a
 * logged-in administrator.
 */
package com.calbedor.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.LoginHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Acl {

	boolean isAccessable(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		//取得当前登录用户并初始化上下文
		LoginHelper oLoginHelper = new LoginHelper(request, null);
		User loginUser = oLoginHelper.getLoginUser();
		if (loginUser != null) {
			ContextHelper.initContext(loginUser);
		}
		return check(request, response);
	}

	/**
	 * Subclasses override this. It reads the user from the context that isAccessable has just set
	 * up.
	 */
	protected boolean check(HttpServletRequest request,
			HttpServletResponse response) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser != null && loginUser.isAdministrator();
	}
}
