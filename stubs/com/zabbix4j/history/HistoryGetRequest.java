// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.history;

import java.util.List;

/**
 * Parameters of a history request.
 */
public class HistoryGetRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private Integer history;
		private List<Integer> hostids;
		private List<Integer> itemids;
		private Long time_from;
		private Long time_till;
		private String sortfield;

		public void setHistory(Integer history) {
			this.history = history;
		}

		public void setHostids(List<Integer> hostids) {
			this.hostids = hostids;
		}

		public void setItemids(List<Integer> itemids) {
			this.itemids = itemids;
		}

		public void setTime_from(Long time_from) {
			this.time_from = time_from;
		}

		public void setTime_till(Long time_till) {
			this.time_till = time_till;
		}

		public void setSortField(String sortfield) {
			this.sortfield = sortfield;
		}
	}
}
