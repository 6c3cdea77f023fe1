/*
 * License-expired case of IDSLicenseException. Catching the base type also catches it, and its
 * constructors only forward to the base ones.
 */
package com.calbedor.idm.exception.license;

/**
 * 系统许可过期异常。
 * 
 */
public class IDSLicenseExpiredException extends IDSLicenseException {
	private static final long serialVersionUID = 1L;

	public IDSLicenseExpiredException(String msg) {
		super(msg);
	}

	public IDSLicenseExpiredException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public IDSLicenseExpiredException(Throwable cause) {
		super(cause);
	}
}
