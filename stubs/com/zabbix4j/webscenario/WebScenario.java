// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.webscenario;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "webscenario" API object.
 */
public class WebScenario extends ZabbixApiMethod {

	public WebScenario(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
