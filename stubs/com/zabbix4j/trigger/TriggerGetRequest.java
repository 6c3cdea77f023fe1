// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.trigger;

import java.util.List;

/**
 * Parameters of a trigger request.
 */
public class TriggerGetRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private List<Integer> hostids;

		public void setHostids(List<Integer> hostids) {
			this.hostids = hostids;
		}
	}
}
