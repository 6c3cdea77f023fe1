// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j;

/**
 * Error of a call to the monitoring server's API (transport failure or an "error" member in the answer).
 */
public class ZabbixApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZabbixApiException(String _sMessage) {
		super(_sMessage);
	}

	public ZabbixApiException(String _sMessage, Throwable _cause) {
		super(_sMessage, _cause);
	}
}
