// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.triggerprototype;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "triggerprototype" API object.
 */
public class TriggerPrototype extends ZabbixApiMethod {

	public TriggerPrototype(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
