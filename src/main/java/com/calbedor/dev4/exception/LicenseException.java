package com.calbedor.dev4.exception;

/**
 * 注册码（License）相关的异常，不强制捕获
 */
public class LicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need no throws clause.
	 */
	public LicenseException(String string) {
		super(string);
	}

}
