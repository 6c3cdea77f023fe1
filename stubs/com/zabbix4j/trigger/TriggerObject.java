// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.trigger;

/**
 * One trigger object as the API returns it.
 */
public class TriggerObject {
	private String description;
	private Integer priority;
	private Integer value;
	private Long lastchange;

	public String getDescription() {
		return description;
	}

	public Integer getPriority() {
		return priority;
	}

	public Integer getValue() {
		return value;
	}

	public Long getLastchange() {
		return lastchange;
	}
}
