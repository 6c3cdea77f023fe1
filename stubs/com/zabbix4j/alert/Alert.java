// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.alert;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "alert" API object.
 */
public class Alert extends ZabbixApiMethod {

	public Alert(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
