// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.trigger;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "trigger" API object.
 */
public class Trigger extends ZabbixApiMethod {

	public Trigger(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * trigger.get: the objects matching the request's params.
	 */
	public TriggerGetResponse get(TriggerGetRequest request) throws ZabbixApiException {
		TriggerObject[] result = call("trigger.get", request.getParams(), TriggerObject[].class);
		return new TriggerGetResponse(result == null ? null : new java.util.ArrayList<TriggerObject>(Arrays.asList(result)));
	}
}
