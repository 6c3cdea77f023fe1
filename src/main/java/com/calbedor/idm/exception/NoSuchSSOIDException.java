package com.calbedor.idm.exception;

/**
 * IDS上不存在该SSO会话ID(已注销、已超时或伪造)
 */
public class NoSuchSSOIDException extends IdMException {

	private static final long serialVersionUID = 1L;

	public NoSuchSSOIDException(String ssoSessionId) {
		// Error code 10 is fixed, and the session id becomes part of the message.
		super(10, "no such SSO session id: " + ssoSessionId);
	}
}
