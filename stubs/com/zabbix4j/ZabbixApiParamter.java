// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j;

/**
 * Constant values of the API's request parameters.
 */
public class ZabbixApiParamter {
	/** values of the "output" / "selectXxx" parameters */
	public enum QUERY {
		extend, count, shorten, refer
	}
}
