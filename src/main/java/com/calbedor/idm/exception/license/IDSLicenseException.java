/*
 * Base type for license failures. Each constructor passes straight to IdMException, so
 * getErrCode() returns UNKNOWN (1000) for this type and its subclasses.
 */
package com.calbedor.idm.exception.license;

import com.calbedor.idm.exception.IdMException;

/**
 * 系统许可相关异常的基类。
 * 
 */
public class IDSLicenseException extends IdMException {
	private static final long serialVersionUID = 1L;

	public IDSLicenseException(String msg) {
		super(msg);
	}

	public IDSLicenseException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public IDSLicenseException(Throwable cause) {
		super(cause);
	}
}
