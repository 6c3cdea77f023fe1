// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.history;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a history.get request: the objects found.
 */
public class HistoryGetResponse {
	private List<HistoryObject> result = new ArrayList<HistoryObject>();

	public HistoryGetResponse(List<HistoryObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<HistoryObject> getResult() {
		return result;
	}
}
