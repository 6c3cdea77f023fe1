// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.item;

/**
 * One item object as the API returns it.
 */
public class ItemObject {
	private Integer itemid;
	private String lastvalue;

	public Integer getItemid() {
		return itemid;
	}

	public String getLastvalue() {
		return lastvalue;
	}
}
