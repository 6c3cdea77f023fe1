// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.item;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a item request.
 */
public class ItemGetRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private List<Integer> hostids;
		private List<Integer> itemids;
		private Map<String, String> search;

		public void setHostids(List<Integer> hostids) {
			this.hostids = hostids;
		}

		public void setItemids(List<Integer> itemids) {
			this.itemids = itemids;
		}

		public void setSearch(Map<String, String> search) {
			this.search = search;
		}
	}
}
