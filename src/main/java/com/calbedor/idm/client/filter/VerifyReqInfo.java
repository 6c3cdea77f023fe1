package com.calbedor.idm.client.filter;

/**
 * The credentials of a "verify but not login" request.
 */
public class VerifyReqInfo {

	private String userName;

	private String password;

	/**
	 * Client address of the request. This is a plain holder: no field is validated, trimmed or
	 * defaulted here.
	 */
	private String clientIP;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
}
