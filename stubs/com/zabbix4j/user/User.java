// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.user;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "user" API object (login before any other call).
 */
public class User extends ZabbixApiMethod {

	public User(String apiUrl) {
		super(apiUrl, null);
	}

	/**
	 * user.login: returns the session token for the user and password of the request.
	 */
	public UserLoginResponse login(UserLoginRequest request) throws ZabbixApiException {
		String sToken = call("user.login", request.getParams(), String.class, false);
		if (sToken == null || sToken.length() == 0) {
			throw new ZabbixApiException("user.login returned no session");
		}
		return new UserLoginResponse(sToken);
	}
}
