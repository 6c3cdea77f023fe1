// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graphprototype;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "graphprototype" API object.
 */
public class GraphPrototype extends ZabbixApiMethod {

	public GraphPrototype(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
