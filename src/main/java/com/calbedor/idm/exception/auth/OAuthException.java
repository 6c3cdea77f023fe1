/*
 * OAuth login failure exception that also keeps its message in errMsg. No constructor sets an int
 * code, so getErrCode() stays at UNKNOWN.
 */
package com.calbedor.idm.exception.auth;

import com.calbedor.idm.exception.IdMException;

public class OAuthException extends IdMException {
	private String errMsg;
	private static final long serialVersionUID = 3036664267804485093L;
	
	public OAuthException(String msg) {
		super(msg);
		this.errMsg = msg;
	}
	public OAuthException(String msg, Throwable cause){
		super(msg, cause);
		this.errMsg = msg;
	}
	public String getErrMsg() {
		return errMsg;
	}

}
