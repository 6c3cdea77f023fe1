// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.discoveredhost;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "discoveredhost" API object.
 */
public class DiscoveredHosts extends ZabbixApiMethod {

	public DiscoveredHosts(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
