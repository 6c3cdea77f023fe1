// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.application;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "application" API object.
 */
public class Application extends ZabbixApiMethod {

	public Application(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
