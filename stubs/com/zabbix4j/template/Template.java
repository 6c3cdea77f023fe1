// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.template;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "template" API object.
 */
public class Template extends ZabbixApiMethod {

	public Template(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
