// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.templatescreen;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "templatescreen" API object.
 */
public class TemplateScreen extends ZabbixApiMethod {

	public TemplateScreen(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
