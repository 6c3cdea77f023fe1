// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a item.get request: the objects found.
 */
public class ItemGetResponse {
	private List<ItemObject> result = new ArrayList<ItemObject>();

	public ItemGetResponse(List<ItemObject> result) {
		if (result != null) {
			this.result = result;
		}
	}

	public List<ItemObject> getResult() {
		return result;
	}
}
