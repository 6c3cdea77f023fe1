// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.map;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "map" API object.
 */
public class Map extends ZabbixApiMethod {

	public Map(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
