// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.proxy;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "proxy" API object.
 */
public class Proxy extends ZabbixApiMethod {

	public Proxy(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
