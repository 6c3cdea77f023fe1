// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.event;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "event" API object.
 */
public class Event extends ZabbixApiMethod {

	public Event(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
