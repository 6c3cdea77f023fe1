/*
 * Raised when a service cannot be created through a Context; each constructor only passes its
 * message and root cause up to ServiceInvocationException.
 */
package com.calbedor.webframework.exception;

/**
 * 通过Context创建服务时出错
 */
public class ServiceCreationFailException extends ServiceInvocationException {

	private static final long serialVersionUID = 4360361362146148196L;

	public ServiceCreationFailException(){
		super();
	}

	public ServiceCreationFailException(String _sMessage){
		super(_sMessage);
	}
		
	public ServiceCreationFailException(Throwable _rootCause){
		super(_rootCause);
	}
		
	public ServiceCreationFailException(String _sMessage, Throwable _rootCause){
		super(_sMessage,_rootCause);
	}
}
