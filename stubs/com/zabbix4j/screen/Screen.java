// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.screen;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "screen" API object.
 */
public class Screen extends ZabbixApiMethod {

	public Screen(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
