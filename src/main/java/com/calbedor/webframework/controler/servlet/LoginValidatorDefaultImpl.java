/*
 * Decides login through LoginHelper on the request and, on success, rebuilds the shared
 * ContextHelper context around the logged-in user.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.presentation.util.LoginHelper;

import javax.servlet.http.HttpServletRequest;

/**
 * 基于LoginHelper的登录校验,登录成功后初始化上下文
 */
public class LoginValidatorDefaultImpl implements ILoginValidator {
	/**
	 * Constructor.
	 */
	public LoginValidatorDefaultImpl() {
	}


	public boolean isLogin(HttpServletRequest request){
		User user = null;
		LoginHelper loginHelper = new LoginHelper(request, null);
		if (!loginHelper.checkLogin()) {
			return false;
		} else {
			user = loginHelper.getLoginUser();
			// Clearing first drops any context left from earlier use before the current user is
			// installed.
			ContextHelper.clear();
			ContextHelper.initContext(user);		
			return true;
		}
	}
}
