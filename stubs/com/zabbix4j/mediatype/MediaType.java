// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.mediatype;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "mediatype" API object.
 */
public class MediaType extends ZabbixApiMethod {

	public MediaType(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
