// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

/**
 * Parameters of a hostgroup request.
 */
public class HostgroupCreateRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private String name;

		public void setName(String name) {
			this.name = name;
		}
	}
}
