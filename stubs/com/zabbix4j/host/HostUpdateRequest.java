// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.host;

/**
 * Parameters of a host request.
 */
public class HostUpdateRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private Integer hostid;
		private String name;

		public void setHostid(Integer hostid) {
			this.hostid = hostid;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
