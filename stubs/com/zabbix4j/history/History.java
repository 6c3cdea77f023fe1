// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.history;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "history" API object.
 */
public class History extends ZabbixApiMethod {

	public History(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * history.get: the objects matching the request's params.
	 */
	public HistoryGetResponse get(HistoryGetRequest request) throws ZabbixApiException {
		HistoryObject[] result = call("history.get", request.getParams(), HistoryObject[].class);
		return new HistoryGetResponse(result == null ? null : new java.util.ArrayList<HistoryObject>(Arrays.asList(result)));
	}
}
