// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.history;

/**
 * One history object as the API returns it.
 */
public class HistoryObject {
	private Long clock;
	private String value;

	public Long getClock() {
		return clock;
	}

	public String getValue() {
		return value;
	}
}
