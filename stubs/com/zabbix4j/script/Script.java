// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.script;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "script" API object.
 */
public class Script extends ZabbixApiMethod {

	public Script(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
