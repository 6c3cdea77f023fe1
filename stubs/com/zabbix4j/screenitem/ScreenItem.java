// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.screenitem;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "screenitem" API object.
 */
public class ScreenItem extends ZabbixApiMethod {

	public ScreenItem(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
