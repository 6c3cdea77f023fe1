// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostinteface;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "hostinteface" API object.
 */
public class HostInterface extends ZabbixApiMethod {

	public HostInterface(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * hostinteface.get: the objects matching the request's params.
	 */
	public HostInterfaceGetResponse get(HostInterfaceGetRequest request) throws ZabbixApiException {
		HostInterfaceObject[] result = call("hostinteface.get", request.getParams(), HostInterfaceObject[].class);
		return new HostInterfaceGetResponse(result == null ? null : new java.util.ArrayList<HostInterfaceObject>(Arrays.asList(result)));
	}
}
