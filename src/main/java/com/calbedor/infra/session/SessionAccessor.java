package com.calbedor.infra.session;

import javax.servlet.http.HttpSession;

/**
 * 会话存取访问器
 */
public interface SessionAccessor {

	/**
	 * 设置内部Session会话，以HttpSession类型为参数
	 */
	public void setSession(HttpSession session);

	/**
	 * 清除内部Session会话，内部访问完毕后，设置为null
	 */
	public void clearSession();
}
