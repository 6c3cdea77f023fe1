// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a hostgroup.delete request: the ids of the groups to delete.
 */
public class HostgroupDeleteRequest {
	private List<Integer> params = new ArrayList<Integer>();

	public List<Integer> getParams() {
		return params;
	}

	public void setParams(List<Integer> params) {
		this.params = params;
	}
}
