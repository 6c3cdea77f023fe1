// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a graph.get request: the objects found.
 */
public class GraphGetResponse {
	private List<GraphObject> result = new ArrayList<GraphObject>();

	public GraphGetResponse(List<GraphObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<GraphObject> getResult() {
		return result;
	}
}
