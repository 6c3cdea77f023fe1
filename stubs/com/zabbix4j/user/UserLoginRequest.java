// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.user;

/**
 * Parameters of a user request.
 */
public class UserLoginRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private String user;
		private String password;

		public void setUser(String user) {
			this.user = user;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
}
