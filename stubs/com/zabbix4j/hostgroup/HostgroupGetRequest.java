// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

import java.util.List;

/**
 * Parameters of a hostgroup request.
 */
public class HostgroupGetRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private List<Integer> groupids;
		private List<Integer> hostids;
		private Boolean templated_hosts;
		private Boolean real_hosts;

		public void setGroupids(List<Integer> groupids) {
			this.groupids = groupids;
		}

		public void setHostids(List<Integer> hostids) {
			this.hostids = hostids;
		}

		public void setTemplated_hosts(Boolean templated_hosts) {
			this.templated_hosts = templated_hosts;
		}

		public void setReal_hosts(Boolean real_hosts) {
			this.real_hosts = real_hosts;
		}
	}
}
