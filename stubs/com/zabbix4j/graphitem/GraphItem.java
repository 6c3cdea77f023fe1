// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graphitem;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "graphitem" API object.
 */
public class GraphItem extends ZabbixApiMethod {

	public GraphItem(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * graphitem.get: the objects matching the request's params.
	 */
	public GraphItemGetResponse get(GraphItemGetRequest request) throws ZabbixApiException {
		GraphItemObject[] result = call("graphitem.get", request.getParams(), GraphItemObject[].class);
		return new GraphItemGetResponse(result == null ? null : new java.util.ArrayList<GraphItemObject>(Arrays.asList(result)));
	}
}
