// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.itservice;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "itservice" API object.
 */
public class ITService extends ZabbixApiMethod {

	public ITService(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
