// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.action;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "action" API object.
 */
public class Action extends ZabbixApiMethod {

	public Action(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
