/*
 * Authentication failure, marked as IExpectError, whose constructor stores the message and then
 * sets error code 0002 through the private helper.
 */
package com.calbedor.webframework.exception;

import com.calbedor.infra.common.IExpectError;

/**
 * 认证失败错误
 */
public class AuthError extends ServiceInvocationException implements IExpectError {

	private static final long serialVersionUID = -3815481458932649092L;

	private void setErrorCode(){
		this.setErrorCode("0002");
	}
	
	/**
	 * @param message
	 *            错误信息
	 */
	public AuthError(String message) {
		super(message);
		this.setErrorCode();
	}

}
