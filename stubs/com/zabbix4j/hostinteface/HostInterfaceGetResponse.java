// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostinteface;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a hostinteface.get request: the objects found.
 */
public class HostInterfaceGetResponse {
	private List<HostInterfaceObject> result = new ArrayList<HostInterfaceObject>();

	public HostInterfaceGetResponse(List<HostInterfaceObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<HostInterfaceObject> getResult() {
		return result;
	}
}
