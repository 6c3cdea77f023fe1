// Stand-in for the zabbix4j client library (com.zabbix4j): JSON-RPC client of a monitoring server's web API; only the members this project calls.
package com.zabbix4j.host;

import java.util.List;

/**
 * Parameters of a host request.
 */
public class HostGetRequest {
	private Params params = new Params();

	public Params getParams() {
		return params;
	}

	public static class Params {
		private List<Integer> hostids;
		private List<Integer> groupids;
		private String selectDiscoveryRule;
		private String selectGroups;
		private String selectItems;
		private String selectApplications;
		private String selectDiscoveries;
		private String selectGraphs;
		private String selectHostDiscovery;
		private String selectHttpTests;
		private String selectInterfaces;
		private String selectInventory;
		private String selectMacros;
		private String selectParentTemplates;
		private String selectScreens;
		private String selectTriggers;

		public void setHostids(List<Integer> hostids) {
			this.hostids = hostids;
		}

		public void setGroupids(List<Integer> groupids) {
			this.groupids = groupids;
		}

		public void setSelectDiscoveryRule(String selectDiscoveryRule) {
			this.selectDiscoveryRule = selectDiscoveryRule;
		}

		public void setSelectGroups(String selectGroups) {
			this.selectGroups = selectGroups;
		}

		public void setSelectItems(String selectItems) {
			this.selectItems = selectItems;
		}

		public void setSelectApplications(String selectApplications) {
			this.selectApplications = selectApplications;
		}

		public void setSelectDiscoveries(String selectDiscoveries) {
			this.selectDiscoveries = selectDiscoveries;
		}

		public void setSelectGraphs(String selectGraphs) {
			this.selectGraphs = selectGraphs;
		}

		public void setSelectHostDiscovery(String selectHostDiscovery) {
			this.selectHostDiscovery = selectHostDiscovery;
		}

		public void setSelectHttpTests(String selectHttpTests) {
			this.selectHttpTests = selectHttpTests;
		}

		public void setSelectInterfaces(String selectInterfaces) {
			this.selectInterfaces = selectInterfaces;
		}

		public void setSelectInventory(String selectInventory) {
			this.selectInventory = selectInventory;
		}

		public void setSelectMacros(String selectMacros) {
			this.selectMacros = selectMacros;
		}

		public void setSelectParentTemplates(String selectParentTemplates) {
			this.selectParentTemplates = selectParentTemplates;
		}

		public void setSelectScreens(String selectScreens) {
			this.selectScreens = selectScreens;
		}

		public void setSelectTriggers(String selectTriggers) {
			this.selectTriggers = selectTriggers;
		}
	}
}
