/*
 * Declares the monitoring service contract. It reads host groups, hosts, interfaces, status and
 * history as zabbix4j objects or plain maps, queries alarms and logs with paging and time filters,
 * and creates, renames or deletes host groups and updates hosts. Query methods return lists or
 * string-keyed maps, and write methods report their outcome as a boolean. Every method may throw
 * Exception.
 */
package com.calbedor.gov.operationcenter.systemMonitor.service;

import com.zabbix4j.host.HostObject;
import com.zabbix4j.hostgroup.HostgroupObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ISystemMonitorMgr {

	public List<HostgroupObject> getAllGroup() throws Exception;

	public List<HostObject> getHostsByGroupIds(List<Integer> groupIds)
			throws Exception;

	public List<HostObject> getHostByIds(List<Integer> hostIds)
			throws Exception;

	public Map<String, Object> getHostInfo(List<Integer> hostId)
			throws Exception;

	public List<Map<String, Object>> getHostInterface(List<Integer> hosts)
			throws Exception;

	public Map<String, List> getCpuUtilization(List<Integer> hostIds,
			int HistoryType) throws Exception;

	public Map<String, Map<String, List>> getNetworkTraffic(List<Integer> host,
			int HistoryType) throws Exception;

	public Map<String, Object> getHistoryByHositIdAndKey(int HostId, String Key,
			int HistoryType) throws Exception;

	public Map<String, Object> getHostStatusByHostId(int HostId)
			throws Exception;

	public Map<String, Object> getHosts() throws Exception;

	public List<Map<String, Object>> queryServers() throws Exception;

	public Map<String, Object> getPlatformalarm(String logType, int count,
			int index, Map<String, Object> params) throws Exception;

	/**
	 * This no-argument overload differs from the list-taking getHostInfo above and returns its
	 * results as lists keyed by string.
	 */
	public Map<String, List<Object>> getHostInfo() throws Exception;

	public Map<String, Object> getMonitorLogInfo(String sort,
			Map<String, Object> filters, String keyword, int pageNo,
			String startTime, String endTime) throws Exception;

	public boolean creatHostGroup(String groupName) throws Exception;

	public boolean updateHostGroup(int groupId, String groupName)
			throws Exception;

	/**
	 * Takes a list of ids, so several groups can be removed in one call.
	 */
	public boolean deleteHostGroup(ArrayList<Integer> groupId) throws Exception;

	public boolean updateHost(int hostId, int groupId, String hostName)
			throws Exception;
}
