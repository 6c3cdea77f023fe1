package com.calbedor.webframework.controler.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * 网站与CMS系统间的登录接口类
 *
 */
public interface ILoginValidator {
	/**
	 * 判断是否登录
	 * @param request
	 * @return
	 */
	public boolean isLogin(HttpServletRequest request);
}
