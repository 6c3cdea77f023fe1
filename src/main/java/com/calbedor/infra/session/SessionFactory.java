package com.calbedor.infra.session;

/**
 * 会话工厂
 */
public interface SessionFactory {

	/**
	 * 创建新的会话
	 */
	public Session newSession();
}
