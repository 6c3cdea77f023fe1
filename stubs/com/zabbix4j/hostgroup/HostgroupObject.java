// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.hostgroup;

/**
 * One hostgroup object as the API returns it: its JSON members (groupid, name, ...) as they came, so that the
 * program's JSON writer, which writes maps and no other beans, passes it on as an object.
 */
public class HostgroupObject extends java.util.LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Integer getGroupid() {
		Object oId = get("groupid");
		return oId == null ? null : Integer.valueOf(oId.toString());
	}

	public String getName() {
		Object oName = get("name");
		return oName == null ? null : oName.toString();
	}
}
