/*
 * Expected service-execution error, marked as IExpectError, whose constructor stores the message
 * and then sets error code 0001 through the private helper.
 */
package com.calbedor.webframework.exception;

import com.calbedor.infra.common.IExpectError;

/**
 * 服务执行时错误，非异常。
 */
public class ServiceException extends ServiceInvocationException implements IExpectError{
	private static final long serialVersionUID = 4499378251493807570L;

	private void setErrorCode(){
		this.setErrorCode("0001");
	}
	
	/**
	 * @param message
	 *            错误信息
	 */
	public ServiceException(String message){
		super(message);
		this.setErrorCode();
	}
}
