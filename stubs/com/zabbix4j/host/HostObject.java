// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.host;

/**
 * One host object as the API returns it.
 */
public class HostObject {
	private Integer hostid;
	private String name;
	private Integer available;

	public Integer getHostid() {
		return hostid;
	}

	public String getName() {
		return name;
	}

	public Integer getAvailable() {
		return available;
	}
}
