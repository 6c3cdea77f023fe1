// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a hostgroup.get request: the objects found.
 */
public class HostgroupGetResponse {
	private List<HostgroupObject> result = new ArrayList<HostgroupObject>();

	public HostgroupGetResponse(List<HostgroupObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<HostgroupObject> getResult() {
		return result;
	}
}
