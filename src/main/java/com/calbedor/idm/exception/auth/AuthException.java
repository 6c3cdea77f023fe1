/*
 * Authentication failure exception. The one-argument form keeps the UNKNOWN code, and the other
 * takes an ErrCode value such as USER_PASS_FAIL.
 */
package com.calbedor.idm.exception.auth;

import com.calbedor.idm.exception.IdMException;

public class AuthException extends IdMException {

	private static final long serialVersionUID = 1L;

	public AuthException(String msg) {
		super(msg);
	}

	public AuthException(int errCode, String msg) {
		super(errCode, msg);
	}
}
