// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.templatescreenitem;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "templatescreenitem" API object.
 */
public class TemplateScreenItem extends ZabbixApiMethod {

	public TemplateScreenItem(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
