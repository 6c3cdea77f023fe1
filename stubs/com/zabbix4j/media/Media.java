// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.media;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "media" API object.
 */
public class Media extends ZabbixApiMethod {

	public Media(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
