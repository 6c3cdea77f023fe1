// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.image;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "image" API object.
 */
public class Image extends ZabbixApiMethod {

	public Image(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
