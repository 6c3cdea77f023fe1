// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.usergroup;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "usergroup" API object.
 */
public class UserGroup extends ZabbixApiMethod {

	public UserGroup(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
