/*
 * Treats a request as logged in exactly when ContextHelper already holds a login user, without
 * reading the request itself.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;

import javax.servlet.http.HttpServletRequest;

/**
 * 依赖于ThreadLocal模式的登录方式
 *
 */
public class LoginValidatorThreadLocalImpl implements ILoginValidator {

	public boolean isLogin(HttpServletRequest request) {
		User user = null;
		try {
			user = ContextHelper.getLoginUser();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
		if (user == null)
			return false;
		else
			return true;
	}

}
