// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.user;

/**
 * Answer of user.login: the session token.
 */
public class UserLoginResponse {
	private String result;

	public UserLoginResponse(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
