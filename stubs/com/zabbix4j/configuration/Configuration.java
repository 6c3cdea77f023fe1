// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.configuration;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "configuration" API object.
 */
public class Configuration extends ZabbixApiMethod {

	public Configuration(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
