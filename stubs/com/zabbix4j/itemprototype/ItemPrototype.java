// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.itemprototype;

import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "itemprototype" API object.
 */
public class ItemPrototype extends ZabbixApiMethod {

	public ItemPrototype(String apiUrl, String auth) {
		super(apiUrl, auth);
	}
}
