/*
 * Contract for exceptions whose message is meant for the client, each carrying its own error code
 * such as the three defined here.
 */
package com.calbedor.infra.common;

/**
 * 客户端友好提示的异常
 */
public interface IExpectError {
	
	/**
	 * 表示WCM基础架构错误
	 */
	public static final String ERROR_CODE_DEFINE = "0001";
	/**
	 * 表示权限鉴权错误（401，403）
	 */
	public static final String ERROR_CODE_AUTH = "0002";
	/**
	 * 表示请求参数错误（400）
	 */
	public static final String ERROR_CODE_PARAM = "0003";
	
	/**
     * 自定义的异常编号。
	 *
	 * @return
	 */
	public String getErrorCode();

	public String getMessage();
}
