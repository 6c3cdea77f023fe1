// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.trigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a trigger.get request: the objects found.
 */
public class TriggerGetResponse {
	private List<TriggerObject> result = new ArrayList<TriggerObject>();

	public TriggerGetResponse(List<TriggerObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<TriggerObject> getResult() {
		return result;
	}
}
