/*
 * Reads host groups, hosts, interfaces, item values, history and triggers from a Zabbix server and
 * reshapes them into maps and lists under fixed string keys for display. Each method opens its own
 * connection through ZabbixUtil.getZabbixCon, so no connection is held between calls; the only
 * shared state is the alert record service created with the instance. The group-level methods
 * build on getAllGroup and getHostsByGroupIds, walking each group and counting or listing its
 * hosts. The chart methods share one pattern: find one item by host and key, request its history
 * for a span of hours, filter it through StrUtil.delTheHistoryResponse, and collect parallel time
 * and value lists.
 */
package com.calbedor.gov.operationcenter.systemMonitor.service;

import com.calbedor.DreamFactory;
import com.calbedor.gov.operationcenter.systemMonitor.persistent.AlertRecord;
import com.calbedor.gov.operationcenter.systemMonitor.persistent.AlertRecords;
import com.calbedor.gov.operationcenter.systemMonitor.util.DateUtil;
import com.calbedor.gov.operationcenter.systemMonitor.util.StrUtil;
import com.calbedor.gov.operationcenter.systemMonitor.util.SystemMonitorPageUtil;
import com.calbedor.gov.operationcenter.systemMonitor.util.ZabbixApi;
import com.calbedor.gov.operationcenter.systemMonitor.util.ZabbixUtil;
import com.zabbix4j.history.HistoryGetRequest;
import com.zabbix4j.history.HistoryGetResponse;
import com.zabbix4j.history.HistoryObject;
import com.zabbix4j.host.HostGetRequest;
import com.zabbix4j.host.HostGetResponse;
import com.zabbix4j.host.HostObject;
import com.zabbix4j.host.HostUpdateRequest;
import com.zabbix4j.hostgroup.HostgroupCreateRequest;
import com.zabbix4j.hostgroup.HostgroupDeleteRequest;
import com.zabbix4j.hostgroup.HostgroupGetRequest;
import com.zabbix4j.hostgroup.HostgroupGetResponse;
import com.zabbix4j.hostgroup.HostgroupObject;
import com.zabbix4j.hostgroup.HostgroupUpdateRequest;
import com.zabbix4j.hostinteface.HostInterfaceGetRequest;
import com.zabbix4j.hostinteface.HostInterfaceGetResponse;
import com.zabbix4j.hostinteface.HostInterfaceObject;
import com.zabbix4j.item.ItemObject;
import com.zabbix4j.trigger.TriggerGetRequest;
import com.zabbix4j.trigger.TriggerGetResponse;
import com.zabbix4j.trigger.TriggerObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no per-call state besides the alert record service, so one instance can serve successive
 * calls. No method catches exceptions, so any failure from the server or a helper reaches the
 * caller unchanged.
 */
public class SystemMonitorMgr implements ISystemMonitorMgr {
    /**
     * 告警信息Service服务类
     */
    protected IAlertRecordMgr alertRecordMgr = (IAlertRecordMgr) DreamFactory
            .createObjectById("IAlertRecordMgr");

    /**
     * Asks for host groups with real_hosts set, which in the Zabbix API limits the answer to
     * groups that contain at least one host. The result is copied into a new ArrayList, so callers
     * may change the returned list.
     */
    @Override
    public List<HostgroupObject> getAllGroup() throws Exception {
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostgroupGetRequest request = new HostgroupGetRequest();
        HostgroupGetRequest.Params params = request.getParams();
        // A null group id list leaves the id filter off, so every group that passes the real_hosts
        // filter is returned.
        params.setGroupids(null);
        params.setReal_hosts(true);
        HostgroupGetResponse response = zabbixApi.hostgroup().get(request);
        List<HostgroupObject> hostGroupList = new ArrayList<HostgroupObject>();
        hostGroupList.addAll(response.getResult());
        return hostGroupList;
    }

    /**
     * 通过群组id获取组内主机
     *
     * @param groupIds
     * @return
     * @throws Exception
     */
    @Override
    public List<HostObject> getHostsByGroupIds(List<Integer> groupIds)
            throws Exception {
        // Hosts of every listed group are fetched in one request. A null response yields an empty
        // list rather than null, which lets the per-group loops in getHosts, queryServers and
        // getHostInfo() iterate without their own check.
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostGetRequest request = new HostGetRequest();
        HostGetRequest.Params params = request.getParams();
        params.setGroupids(groupIds);
        HostGetResponse response = zabbixApi.host().get(request);
        List<HostObject> hostList = new ArrayList<HostObject>();
        if (response != null) {
            hostList.addAll(response.getResult());
        }
        return hostList;
    }


    /**
     * 通过主机id获取主机对象
     *
     * @param hostIds
     * @return
     */
    @Override
    public List<HostObject> getHostByIds(List<Integer> hostIds) throws Exception {
        // Same request shape as getHostsByGroupIds, but filtered by host id instead of group id; a
        // null response again gives an empty list.
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostGetRequest request = new HostGetRequest();
        HostGetRequest.Params params = request.getParams();
        params.setHostids(hostIds);
        HostGetResponse response = zabbixApi.host().get(request);
        List<HostObject> hostList = new ArrayList<HostObject>();
        if (response != null) {
            hostList.addAll(response.getResult());
        }
        return hostList;
    }


    /**
     * 主机信息
     *
     * @param hostIds
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Object> getHostInfo(List<Integer> hostIds)
            throws Exception {
        // The '0' before the decimal point forces at least one integer digit and exactly two
        // decimals, e.g. 0.5 prints as "0.50" and 12.345 as "12.35".
        DecimalFormat df = new DecimalFormat("######0.00");
        List<HostObject> hosts = getHostByIds(hostIds);
        // Only the first host is described, and the first id also drives every item lookup below.
        // An empty result makes get(0) throw IndexOutOfBoundsException.
        HostObject host = hosts.get(0);
        Map<String, Object> hostInfoMap = new HashMap<String, Object>();
        // The group is used without a null check, while the interface may be absent; in that case
        // the ip key is left out of the map.
        HostgroupObject group = ZabbixUtil.getGroupByHostId(hostIds);
        HostInterfaceObject interfaceObject = ZabbixUtil
                .getInterfaceByHostId(hostIds);
        hostInfoMap.put("hostName", host.getName());
        hostInfoMap.put("groupName", group.getName());
        // Zabbix availability 1 means the agent is reachable and gives the connected text; any
        // other code, including 0 for unknown, gives the failure text.
        hostInfoMap.put("status", host.getAvailable() == 1 ? "连接可用" : "连接失败");
        if (interfaceObject != null) {
            hostInfoMap.put("ip", interfaceObject.getIp());
        }

        // Each hardware fact comes from the last value of one item key. A missing item leaves its
        // key (CPU, memory, OS or disk) out of the map, so callers must handle absent entries.
        ItemObject itemObject = ZabbixUtil.getItemByHostIdAndKey(
                hostIds.get(0), "system.cpu.num");
        if (itemObject != null) {
            hostInfoMap.put("CPU", itemObject.getLastvalue());
        }

        itemObject = ZabbixUtil.getItemByHostIdAndKey(hostIds.get(0),
                "vm.memory.size[total]");
        if (itemObject != null) {
            // The byte count is divided by 1000, then 1024 twice, e.g. 8589934592 / 1000 / 1024 /
            // 1024 = 8.192, stored as "8.19 G". A non-numeric last value makes parseDouble throw.
            hostInfoMap.put("memory",df
                    .format(Double.parseDouble(itemObject.getLastvalue()) / 1000 / 1024 / 1024).toString() + " G");
        }

        itemObject = ZabbixUtil.getItemByHostIdAndKey(hostIds.get(0),
                "system.sw.os[full]");
        if (itemObject != null) {
            hostInfoMap.put("OS", itemObject.getLastvalue());
        }

        itemObject = ZabbixUtil.getItemByHostIdAndKey(hostIds.get(0),
                "vfs.fs.size[/,total]");
        if (itemObject != null) {
            // Root filesystem size uses the same divisor chain, e.g. 107374182400 / 1000 / 1024 /
            // 1024 = 102.4, stored as "102.40 G".
            hostInfoMap.put("disk", df
                    .format(Double.parseDouble(itemObject.getLastvalue()) / 1000 / 1024 / 1024).toString() + " G");
        }
        return hostInfoMap;
    }


    /**
     * 获取主机的网络接口
     *
     * @param hostIds
     * @return
     * @throws Exception
     */
    @Override
    public List<Map<String, Object>> getHostInterface(List<Integer> hostIds)
            throws Exception {
        // Every interface of all listed hosts becomes one map of ip, dns and port, in server
        // order. Interfaces of several hosts end up in one flat list with no host marker.
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostInterfaceGetRequest request = new HostInterfaceGetRequest();
        HostInterfaceGetRequest.Params params = request.getParams();
        params.setHostids(hostIds);
        HostInterfaceGetResponse hostInterfaceGetResponse = zabbixApi
                .hostInterface().get(request);
        List<Map<String, Object>> hostInterfaceList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < hostInterfaceGetResponse.getResult().size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            HostInterfaceObject object = hostInterfaceGetResponse.getResult()
                    .get(i);
            map.put("ip", object.getIp());
            map.put("dns", object.getDns());
            map.put("port", object.getPort());
            hostInterfaceList.add(map);
        }
        return hostInterfaceList;
    }


    /**
     * 主机CPU使用率统计
     *
     * @param hostIds
     * @param hour    时间长度(小时)
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, List> getCpuUtilization(List<Integer> hostIds, int hour)
            throws Exception {
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HistoryGetRequest request = new HistoryGetRequest();
        HistoryGetRequest.Params params = request.getParams();
        // The host filter is set, but the item id filter added below narrows the query to the idle
        // CPU item of the first host only.
        params.setHostids(hostIds);
        List<Integer> itemIds = new ArrayList<Integer>();
        ItemObject itemObject = ZabbixUtil.getItemByHostIdAndKey(
                hostIds.get(0), "system.cpu.util[,idle]");
        Map<String, List> historyDataMap = new HashMap<String, List>();
        List<Object> timeList = new ArrayList<Object>();
        List<Object> valueList = new ArrayList<Object>();
        // With no idle CPU item both lists are returned empty, so the caller still finds the
        // valueList and timeList keys.
        if (itemObject == null) {
            historyDataMap.put("valueList", valueList);
            historyDataMap.put("timeList", timeList);
            return historyDataMap;
        }
        itemIds.add(itemObject.getItemid());
        params.setItemids(itemIds);
        // History type 0 selects numeric float values in the Zabbix API, which matches parsing
        // each value with Float.parseFloat below.
        params.setHistory(0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // A zero or negative hour falls back to one hour. Calendar.HOUR is the 12-hour field and
        // the default Calendar is lenient, so a negative result rolls back, e.g. HOUR 3 minus 5
        // sets -2, which resolves to 10 in the previous half-day.
        if (hour > 0) {
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - hour);
        } else {
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - 1);
        }
        // The start bound is sent in seconds since the epoch, hence the division of the
        // millisecond time by 1000.
        params.setTime_from(calendar.getTime().getTime() / 1000);
        params.setTime_till(new Date().getTime());
        params.setSortField("clock");
        HistoryGetResponse response = zabbixApi.history().get(request);
        // When the response is null the map gets no list keys at all, which differs from the
        // missing-item case above.
        if (response != null) {
            // The hour span is passed on so the helper can choose which history points to keep for
            // this span.
            List<HistoryObject> historys = StrUtil.delTheHistoryResponse(
                    response, hour);
            for (int i = 0; i < historys.size(); i++) {
                HistoryObject historyObject = historys.get(i);
                // The item reports idle percent, so usage is 100 minus idle, e.g. idle "87.5"
                // gives 12.5, stored as the string "12.5".
                float usage = 100 - Float.parseFloat(historyObject.getValue());
                // Clock is in seconds; multiplying by 1000 turns it into the millisecond value
                // given to DateUtil.getMonthAndDay.
                timeList.add(DateUtil.getMonthAndDay(historyObject.getClock()
                        * 1000));
                valueList.add(String.valueOf((usage)));
            }
            historyDataMap.put("valueList", valueList);
            historyDataMap.put("timeList", timeList);
        }
        return historyDataMap;
    }


    /**
     * 网络流量 in out
     *
     * @param hostIds
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Map<String, List>> getNetworkTraffic(
            List<Integer> hostIds, int hour) throws Exception {
        // Runs the history query twice, once per traffic key, reusing one request object. Each
        // pass sets the host ids, time bounds and sort field again before its query.
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HistoryGetRequest request = new HistoryGetRequest();
        HistoryGetRequest.Params params = request.getParams();
        // Only interface eth0 is read; a host without these two items gets empty in and out lists.
        String[] keys = { "net.if.in[eth0]", "net.if.out[eth0]" };
        Map<String, Map<String, List>> dataList = new HashMap<String, Map<String, List>>();
        for (String key : keys) {
            params.setHostids(hostIds);
            List<Integer> itemIds = new ArrayList<Integer>();
            Map<String, List> dataMap = new HashMap<String, List>();
            List<String> timeList = new ArrayList<String>();
            List<String> valueList = new ArrayList<String>();
            ItemObject item = ZabbixUtil.getItemByHostIdAndKey(
                    hostIds.get(0), key);
            // Even with no item an entry is stored under in or out, so the result always holds
            // both keys.
            if (item == null) {
                dataMap.put("valueList", valueList);
                dataMap.put("timeList", timeList);
                if (key.equals("net.if.in[eth0]")) {
                    dataList.put("in", dataMap);
                } else {
                    dataList.put("out", dataMap);
                }
                continue;
            }

            params.setItemids(itemIds);
            itemIds.add(item.getItemid());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Same one-hour fallback and lenient 12-hour rollback as in getCpuUtilization.
            if (hour > 0) {
                calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - hour);
            } else {
                calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - 1);
            }
            params.setTime_from(calendar.getTime().getTime() / 1000);
            params.setTime_till(new Date().getTime());
            params.setSortField("clock");
            HistoryGetResponse response = zabbixApi.history().get(request);
            if (response != null) {
                List<HistoryObject> historys = StrUtil
                        .delTheHistoryResponse(response, hour);
                for (int j = 0; j < historys.size(); j++) {
                    HistoryObject historyObject = historys.get(j);
                    timeList.add(DateUtil.getMonthAndDay(historyObject
                            .getClock() * 1000));
                    // Values are kept as the raw strings from the server, with no unit conversion,
                    // unlike the CPU chart, which derives usage.
                    valueList.add(historyObject.getValue());
                }
                dataMap.put("valueList", valueList);
                dataMap.put("timeList", timeList);
            }

            // The inbound key goes to in and any other key to out.
            if (key.equals("net.if.in[eth0]")) {
                dataList.put("in", dataMap);
            } else {
                dataList.put("out", dataMap);
            }
        }
        return dataList;
    }


    /**
     * 通过主机id和key获取单台主机的历史数据
     *
     * @param hostId
     * @param hour   时间长度(小时)
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Object> getHistoryByHositIdAndKey(int hostId,
                                                         String key, int hour) throws Exception {
        // General single-item chart: any item key on one host; only the item id is set on the
        // request, and it alone selects the data.
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HistoryGetRequest request = new HistoryGetRequest();
        HistoryGetRequest.Params params = request.getParams();
        List<Integer> hostIds = new ArrayList<Integer>();
        // LinkedHashMap keeps timeList ahead of valueList in iteration order; both lists are
        // stored as Object arrays, not lists.
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        List<String> timeList = new ArrayList<String>();
        List<String> valueList = new ArrayList<String>();
        hostIds.add(hostId);
        ItemObject item = ZabbixUtil.getItemByHostIdAndKey(hostId, key);
        // Without the item, both keys hold empty arrays.
        if (item == null) {
            data.put("timeList", timeList.toArray());
            data.put("valueList", valueList.toArray());
            return data;
        }
        List<Integer> itemIds = new ArrayList<Integer>();
        itemIds.add(item.getItemid());
        params.setItemids(itemIds);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        if (hour > 0) {
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - hour);
        } else {
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - 1);
        }
        params.setTime_from(calendar.getTime().getTime() / 1000);
        params.setTime_till(new Date().getTime());

        params.setSortField("clock");
        HistoryGetResponse response = zabbixApi.history().get(request);
        // The puts come after this block, so even a null response returns both keys with empty
        // arrays.
        if (response != null) {
            List<HistoryObject> historys = StrUtil.delTheHistoryResponse(
                    response, hour);
            for (int i = 0; i < historys.size(); i++) {
                HistoryObject historyObject = historys.get(i);
                timeList.add(DateUtil.getMonthAndDay(historyObject.getClock()
                        * 1000));
                valueList.add(historyObject.getValue());
            }
        }
        data.put("timeList", timeList.toArray());
        data.put("valueList", valueList.toArray());
        return data;
    }


    /**
     * 主机状态
     *
     * @return
     */
    @Override
    public Map<String, Object> getHostStatusByHostId(int hostId)
            throws Exception {
        // Counts firing triggers of one host by severity and rates the per-core five-minute CPU
        // load into a pressure label.
        int warn_num = 0;
        int error_num = 0;
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        Map<String, Object> dataList = new HashMap<String, Object>();
        List<Integer> hostIds = new ArrayList<Integer>();
        hostIds.add(hostId);
        TriggerGetRequest request = new TriggerGetRequest();
        TriggerGetRequest.Params params = request.getParams();
        params.setHostids(hostIds);
        List<TriggerObject> triggerObjects = new ArrayList<TriggerObject>();
        TriggerGetResponse response = zabbixApi.trigger().get(request);
        // With no triggers at all, every field, pressure included, is the unknown marker and no
        // load item is read.
        if (response.getResult().size() == 0) {
            dataList.put("warning", "未知");
            dataList.put("error", "未知");
            dataList.put("status", "未知");
            dataList.put("pressure", "未知");
            return dataList;
        }
        triggerObjects.addAll(response.getResult());
        for (TriggerObject triggerObject : triggerObjects) {
            // Trigger value 1 is the problem state. Priority 2 (warning) counts as a warning and 3
            // or higher as an error; priorities 0 and 1 are not counted.
            if (triggerObject.getValue() == 1) {
                if (triggerObject.getPriority() == 2) {
                    warn_num++;
                } else if (triggerObject.getPriority() > 2) {
                    error_num++;
                }
            }
        }
        dataList.put("warning", warn_num);
        dataList.put("error", error_num);
        // status holds the unknown marker on every path.
        dataList.put("status", "未知");
        ItemObject itemObject = ZabbixUtil.getItemByHostIdAndKey(hostId,
                "system.cpu.load[percpu,avg5]");
        if (itemObject == null) {
            dataList.put("pressure", "未知");
            return dataList;
        }
        // A non-numeric last value makes parseDouble throw.
        Double pressureValue = Double.parseDouble(itemObject.getLastvalue());
        // A load of exactly zero is read as no data rather than the best rating.
        if (pressureValue == 0.0) {
            dataList.put("pressure", "未知");
            return dataList;
        }
        // Bands per core: below 0.5 best, below 0.7 good, below 1.0 poor, 1.0 and above worst;
        // e.g. 0.65 lands in the second band.
        if (pressureValue < 0.5) {
            dataList.put("pressure", "优");
        } else if (pressureValue < 0.7) {
            dataList.put("pressure", "良");
        } else if (pressureValue < 1.0) {
            dataList.put("pressure", "差");
        } else {
            dataList.put("pressure", "极差");
        }
        return dataList;
    }

    /**
     * 获取全部的设备信息
     *
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Object> getHosts() throws Exception {
        // total and problem span all groups; a host that belongs to two groups is counted once for
        // each group.
        int total = 0;
        int problem = 0;
        Map<String, Object> dataTotal = new HashMap<String, Object>();
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        List<HostgroupObject> groups = getAllGroup();
        for (HostgroupObject group : groups) {
            int errorHostNum = 0;
            List<HostObject> hosts = new ArrayList<HostObject>();
            List<Integer> groupids = new ArrayList<Integer>();
            groupids.add(group.getGroupid());
            hosts.addAll(getHostsByGroupIds(groupids));
            Map<String, Object> data = new HashMap<String, Object>();
            for (HostObject host : hosts) {
                total++;
                // A false result from judgeHostStatus marks the host as faulty and raises both the
                // overall and the per-group count.
                if (!ZabbixUtil.judgeHostStatus(host)) {// 主机故障
                    problem++;
                    errorHostNum++;
                }
            }

            data.put("groupName", group.getName());
            data.put("errorNumber", errorHostNum);
            // A group is normal only when none of its hosts failed, so a group with no hosts is
            // reported as normal.
            if (errorHostNum == 0) {
                data.put("groupStatus", "正常");
            } else {
                data.put("groupStatus", "异常");
            }
            dataList.add(data);
        }
        Map<String, Integer> status_num = new HashMap<>();
        status_num.put("total", total);
        // normal is derived, not counted, e.g. 12 hosts with 3 faulty give normal 9.
        status_num.put("normal", total - problem);
        status_num.put("problem", problem);
        dataTotal.put("statusNumber", status_num);
        dataTotal.put("groupStatus", dataList);
        return dataTotal;
    }

    /**
     * 获取全部的设备信息
     */
    @Override
    public List<Map<String, Object>> queryServers() throws Exception {
        // Builds one entry per group with ZabbixUtil.addGroupToList from the group's hosts and
        // name, in the order getAllGroup returned the groups.
        List<Map<String, Object>> result = null;
        result = new ArrayList<Map<String, Object>>();
        List<HostgroupObject> groups = getAllGroup();
        for (HostgroupObject hostgroupObject : groups) {
            List<Integer> groupsids = new ArrayList<Integer>();
            groupsids.add(hostgroupObject.getGroupid());
            List<HostObject> hosts = this.getHostsByGroupIds(groupsids);
            result.add(ZabbixUtil.addGroupToList(hosts, hostgroupObject.getName()));
        }
        return result;
    }

    /**
     * Collects current triggers of the matching hosts at the given level and hour span, then
     * reconciles them with stored alert records before paging. Both record sets are read before
     * any save below, so setHandle, removal and getTheAllAlertRecords compare against the stored
     * state as it was when the call started.
     */
    @Override
    public Map<String, Object> getPlatformalarm(String hostName, int hours,int level,
                                                Map<String, Object> page) throws Exception {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        AlertRecords unHandleRecords = AlertRecords.findUnHandleByLevel(level);
        AlertRecords handleRecords = AlertRecords.findHandleByLevel(level);
        // One connection serves every per-host trigger query in the loop; ZabbixUtil.getHost(0)
        // supplies the candidate hosts.
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        List<HostObject> hosts = new ArrayList<>();
        hosts.addAll(ZabbixUtil.getHost(0).getResult());
        for (HostObject host : hosts) {
            // An empty hostName keeps every host. Otherwise a host is kept only when hostName
            // occurs inside its name. A null hostName throws.
            if (hostName.length() > 0 && host.getName().indexOf(hostName) < 0) {
                continue;
            }
            List<Integer> hostIds = new ArrayList<Integer>();
            hostIds.add(host.getHostid());
            TriggerGetRequest request = new TriggerGetRequest();
            TriggerGetRequest.Params params = request.getParams();
            params.setHostids(hostIds);
            List<TriggerObject> triggerObjects = new ArrayList<TriggerObject>();
            // A separate trigger request is sent for each kept host, so the number of server calls
            // grows with the number of hosts.
            triggerObjects.addAll(zabbixApi.trigger().get(request).getResult());
            // 将符合级别的主机数据加入到dataList中
            ZabbixUtil.getTriggerInfo(triggerObjects, host, level, hours, dataList);
        }
        // 将本次获取告警信息数据中已经存在在数据库中的且为未处理告警设置为已处理
        AlertRecords setHandleRecords = ZabbixUtil.setHandle(dataList,
                unHandleRecords);
        // 修改数据库中的记录
        for (int i = 0; i < setHandleRecords.size(); i++) {
            // 需要保存的类型对象
            alertRecordMgr.saveRecord((AlertRecord) setHandleRecords.getAt(i));
        }
        // 将获取到的告警信息数据中,不存在的数据表中的数据插入进入数据库,并修改为未处理,其状态为0
        List<Map<String, Object>> insertList = ZabbixUtil.removal(dataList,
                unHandleRecords);
        // 存入新的告警记录
        for (int i = 0; i < insertList.size(); i++) {
            // Each map must carry serverName, errorTime, time, alarmdesc and noticetype; a missing
            // key makes toString throw NullPointerException before the record is saved.
            Map<String, Object> insertData = insertList.get(i);
            // 创建新的告警记录AlertRecord对象
            AlertRecord newAlertRecord = AlertRecord.createNewInstance();
            // 将添加过的map中的对应属性值插入
            newAlertRecord.setHostName(insertData.get("serverName").toString());
            newAlertRecord.setStatus(0);
            newAlertRecord.setOccTime(insertData.get("errorTime").toString());
            newAlertRecord.setDurTime(insertData.get("time").toString());
            newAlertRecord.setFaultDescr(insertData.get("alarmdesc").toString());
            // The stored level is the level this request filtered on, not a value read from the
            // alert map.
            newAlertRecord.setLevel(level);
            newAlertRecord.setNorifiMode(insertData.get("noticetype").toString());
            // 提交
            alertRecordMgr.saveRecord(newAlertRecord);
        }
        // 将dataList中没有的数据库中的已处理填入 - 即将当前时间里未发生的,无告警的,已处理告警信息.放入dataList
        ZabbixUtil.getTheAllAlertRecords(handleRecords, setHandleRecords,
                dataList);
        // 对dataList进行过滤,并制定分页参数
        return SystemMonitorPageUtil
                .pagingTheList(dataList, page);
    }

    /**
     * 获取主机信息和主机组信息
     *
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, List<Object>> getHostInfo() throws Exception {
        // Two parallel lists: the group entry with index i and the host list at position i in host
        // both describe the same group, so the index links them.
        Map<String, List<Object>> hostInfo = new HashMap<String, List<Object>>();
        List<HostgroupObject> groups = getAllGroup();
        List<Object> groupsInfo = new ArrayList<Object>();
        for (int i = 0; i < groups.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("index", i);
            map.put("groupName", groups.get(i).getName());
            groupsInfo.add(map);
        }
        hostInfo.put("group", groupsInfo);
        // Each element is the list of hostName and hostId maps for one group, kept in group order.
        List<Object> dataList = new ArrayList<Object>();
        for (HostgroupObject group : groups) {
            List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
            List<Integer> groupIds = new ArrayList<Integer>();
            groupIds.add(group.getGroupid());
            List<HostObject> hosts = this.getHostsByGroupIds(groupIds);
            for (HostObject host : hosts) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("hostName", host.getName());
                data.put("hostId", host.getHostid());
                datas.add(data);
            }
            dataList.add(datas);
        }
        hostInfo.put("host", dataList);
        return hostInfo;
    }

    /**
     * 日志监控
     *
     * @param hostName
     * @param page
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Object> getMonitorLogInfo(String logKey,
                                                 Map<String, Object> page, String hostName, int operaResult,
                                                 String startTime, String endTime) throws Exception {
        // The name filter uses contains, so an empty hostName matches every host and a null one
        // throws NullPointerException.
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        List<Integer> hostIds = new ArrayList<Integer>();
        List<HostObject> hosts = new ArrayList<>();
        hosts.addAll(ZabbixUtil.getHost(0).getResult());
        for (HostObject host : hosts) {
            if (host.getName().contains(hostName)) {
                hostIds.add(host.getHostid());
            }
        }
        // The matching host ids, log key, result code and time range go to
        // ZabbixUtil.addLogInfoByHostId, which fills dataList before it is paged.
        ZabbixUtil.addLogInfoByHostId(hostIds, dataList, logKey, operaResult,
                startTime, endTime);
        return SystemMonitorPageUtil.pagingTheList(dataList, page);
    }

    /**
     * Returns true whenever the create call returns; the response is not inspected, so a failure
     * reaches the caller only as an exception.
     */
    @Override
    public boolean creatHostGroup(String hostGroupName) throws Exception {
        boolean result = false;
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostgroupCreateRequest request = new HostgroupCreateRequest();
        HostgroupCreateRequest.Params params = request.getParams();
        params.setName(hostGroupName);
        zabbixApi.hostgroup().create(request);
        result = true;
        return result;
    }

    /**
     * Renames the group with the given id. True means only that the update call returned without
     * an exception.
     */
    @Override
    public boolean updateHostGroup(int hostGroupId, String hostGroupName)
            throws Exception {
        boolean result = false;
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostgroupUpdateRequest request = new HostgroupUpdateRequest();
        HostgroupUpdateRequest.Params params = request.getParams();
        params.setGroupid(hostGroupId);
        params.setName(hostGroupName);
        zabbixApi.hostgroup().update(request);
        result = true;
        return result;
    }

    @Override
    public boolean deleteHostGroup(ArrayList<Integer> hostGroupIds) throws Exception {
        boolean result = false;
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostgroupDeleteRequest request = new HostgroupDeleteRequest();
        // The id list itself serves as the request parameters.
        request.setParams(hostGroupIds);
        zabbixApi.hostgroup().delete(request);
        result = true;
        return result;
    }

    @Override
    public boolean updateHost(int hostId,int groupId,String hostName) throws Exception {
        boolean result = true;
        ZabbixApi zabbixApi = ZabbixUtil.getZabbixCon();
        HostUpdateRequest request = new HostUpdateRequest();
        HostUpdateRequest.Params params = request.getParams();
        return result;
    }
}
