// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graphitem;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a graphitem.get request: the objects found.
 */
public class GraphItemGetResponse {
	private List<GraphItemObject> result = new ArrayList<GraphItemObject>();

	public GraphItemGetResponse(List<GraphItemObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<GraphItemObject> getResult() {
		return result;
	}
}
