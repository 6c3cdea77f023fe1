// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.discoveryrule;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "discoveryrule" API object.
 */
public class DiscoveryRule extends ZabbixApiMethod {

	public DiscoveryRule(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
