// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

import java.util.Arrays;

import com.zabbix4j.ZabbixApiException;
import com.zabbix4j.ZabbixApiMethod;

/**
 * Client of the "hostgroup" API object.
 */
public class Hostgroup extends ZabbixApiMethod {

	public Hostgroup(String apiUrl, String auth) {
		super(apiUrl, auth);
	}

	/**
	 * hostgroup.get: the objects matching the request's params.
	 */
	public HostgroupGetResponse get(HostgroupGetRequest request) throws ZabbixApiException {
		HostgroupObject[] result = call("hostgroup.get", request.getParams(), HostgroupObject[].class);
		return new HostgroupGetResponse(result == null ? null : new java.util.ArrayList<HostgroupObject>(Arrays.asList(result)));
	}

	/**
	 * hostgroup.create: creates a group with the name of the request.
	 */
	public void create(HostgroupCreateRequest request) throws ZabbixApiException {
		call("hostgroup.create", request.getParams(), Object.class);
	}

	/**
	 * hostgroup.update: renames the group of the request.
	 */
	public void update(HostgroupUpdateRequest request) throws ZabbixApiException {
		call("hostgroup.update", request.getParams(), Object.class);
	}

	/**
	 * hostgroup.delete: deletes the groups of the request.
	 */
	public void delete(HostgroupDeleteRequest request) throws ZabbixApiException {
		call("hostgroup.delete", request.getParams(), Object.class);
	}
}
