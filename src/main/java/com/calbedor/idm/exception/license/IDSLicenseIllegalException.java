/*
 * License-illegal case, a sibling of the expired one. Both keep code UNKNOWN, so a handler that
 * must tell them apart has to test the subclass.
 */
package com.calbedor.idm.exception.license;

/**
 * 系统许可非法异常。
 * 
 */
public class IDSLicenseIllegalException extends IDSLicenseException {
	private static final long serialVersionUID = 1L;

	public IDSLicenseIllegalException(String msg) {
		super(msg);
	}

	public IDSLicenseIllegalException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public IDSLicenseIllegalException(Throwable cause) {
		super(cause);
	}
}
