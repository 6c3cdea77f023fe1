// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.discoveredservice;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "discoveredservice" API object.
 */
public class DiscoveredService extends ZabbixApiMethod {

	public DiscoveredService(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
