// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graph;

/**
 * One graph object as the API returns it.
 */
public class GraphObject {
	private Integer graphid;

	public Integer getGraphid() {
		return graphid;
	}
}
