// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.item;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "item" API object.
 */
public class Item extends ZabbixApiMethod {

	public Item(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * item.get: the objects matching the request's params.
	 */
	public ItemGetResponse get(ItemGetRequest request) throws ZabbixApiException {
		ItemObject[] result = call("item.get", request.getParams(), ItemObject[].class);
		return new ItemGetResponse(result == null ? null : new java.util.ArrayList<ItemObject>(Arrays.asList(result)));
	}
}
