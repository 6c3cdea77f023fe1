// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostinteface;

/**
 * One hostinteface object as the API returns it.
 */
public class HostInterfaceObject {
	private String ip;
	private String dns;
	private String port;

	public String getIp() {
		return ip;
	}

	public String getDns() {
		return dns;
	}

	public String getPort() {
		return port;
	}
}
