// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a host.get request: the objects found.
 */
public class HostGetResponse {
	private List<HostObject> result = new ArrayList<HostObject>();

	public HostGetResponse(List<HostObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<HostObject> getResult() {
		return result;
	}
}
