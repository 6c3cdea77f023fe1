package com.calbedor.idm.exception;

/**
 * SP处理请求失败
 */
public class ServiceProviderException extends IdMException {

	private static final long serialVersionUID = 1L;

	public ServiceProviderException(String msg) {
		super(msg);
	}

	/**
	 * errCode goes unchanged to the IdMException constructor.
	 */
	public ServiceProviderException(int errCode, String msg) {
		super(errCode, msg);
	}

	public ServiceProviderException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
