// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.graph;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "graph" API object.
 */
public class Graph extends ZabbixApiMethod {

	public Graph(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * graph.get: the objects matching the request's params.
	 */
	public GraphGetResponse get(GraphGetRequest request) throws ZabbixApiException {
		GraphObject[] result = call("graph.get", request.getParams(), GraphObject[].class);
		return new GraphGetResponse(result == null ? null : new java.util.ArrayList<GraphObject>(Arrays.asList(result)));
	}
}
