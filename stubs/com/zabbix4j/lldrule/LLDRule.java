// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.lldrule;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "lldrule" API object.
 */
public class LLDRule extends ZabbixApiMethod {

	public LLDRule(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
