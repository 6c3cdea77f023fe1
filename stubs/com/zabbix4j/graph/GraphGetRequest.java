// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graph;

import java.util.List;

/**
 * Parameters of a graph request.
 */
public class GraphGetRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private List<Integer> graphids;
		private List<Integer> hostids;

		public void setGraphids(List<Integer> graphids) {
			this.graphids = graphids;
		}

		public void setHostids(List<Integer> hostids) {
			this.hostids = hostids;
		}
	}
}
