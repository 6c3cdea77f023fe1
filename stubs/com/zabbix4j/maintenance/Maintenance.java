// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.maintenance;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "maintenance" API object.
 */
public class Maintenance extends ZabbixApiMethod {

	public Maintenance(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
