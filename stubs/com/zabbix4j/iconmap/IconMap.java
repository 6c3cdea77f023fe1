// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.iconmap;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "iconmap" API object.
 */
public class IconMap extends ZabbixApiMethod {

	public IconMap(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
