// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

/**
 * One hostgroup object as the API returns it.
 */
public class HostgroupObject {
	private Integer groupid;
	private String name;

	public Integer getGroupid() {
		return groupid;
	}

	public String getName() {
		return name;
	}
}
