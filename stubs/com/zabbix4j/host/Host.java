// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.host;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "host" API object.
 */
public class Host extends ZabbixApiMethod {

	public Host(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * host.get: the objects matching the request's params.
	 */
	public HostGetResponse get(HostGetRequest request) throws ZabbixApiException {
		HostObject[] result = call("host.get", request.getParams(), HostObject[].class);
		return new HostGetResponse(result == null ? null : new java.util.ArrayList<HostObject>(Arrays.asList(result)));
	}
}
