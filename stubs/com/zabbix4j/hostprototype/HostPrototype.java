// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostprototype;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "hostprototype" API object.
 */
public class HostPrototype extends ZabbixApiMethod {

	public HostPrototype(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
