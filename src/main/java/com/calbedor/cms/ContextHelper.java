package com.calbedor.cms;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.BaseContextHelper;

/**
 * 当前线程的上下文：登录用户（位置0，BaseContextHelper.getNextIndex从1开始分配）及其他变量
 */
public class ContextHelper extends BaseContextHelper {

	/** 登录用户在ContextTL中的位置 */
	private static final int INDEX_LOGIN_USER = 0;

	/**
	 * 当前线程的登录用户
	 * @return 没有设置时返回null
	 */
	public static User getLoginUser() {
		// Slot 0 is only ever set through setLoginUser, so the cast holds as long as nothing else
		// writes index 0.
		return (User) getArg(INDEX_LOGIN_USER);
	}

	/**
	 * 设置当前线程的登录用户，其他变量不变
	 */
	public static void setLoginUser(User _oLoginUser) {
		setArg(INDEX_LOGIN_USER, _oLoginUser);
	}

	/**
	 * 以指定用户作为当前线程的登录用户（先清空上下文时调用clear）
	 */
	public static void initContext(User _oLoginUser) {
		// Only slot 0 changes, and values left in other slots stay.
		setLoginUser(_oLoginUser);
	}
}
