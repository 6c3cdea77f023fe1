/*
 * Wraps a Zabbix JSON-RPC client for a monitoring console and turns Zabbix host, group, trigger,
 * item and history results into lists of string-keyed maps. Every remote call goes through one
 * shared static ZabbixApi, which getZabbixCon logs into only while it holds no auth token; most
 * methods call getZabbixCon first and then use the field directly. Host status comes from open
 * triggers and feeds the grouping into normal and abnormal hosts. Fault rows from triggers are
 * matched against stored AlertRecords on the pair serverName/alarmdesc, to split out new alerts
 * and mark vanished ones handled. sshd log lines read from item history are filtered by result and
 * time and parsed into rows.
 */
package com.calbedor.gov.operationcenter.systemMonitor.util;

import com.calbedor.gov.operationcenter.systemMonitor.persistent.AlertRecord;
import com.calbedor.gov.operationcenter.systemMonitor.persistent.AlertRecords;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.support.ApplicationProperties;
import com.zabbix4j.ZabbixApiParamter;
import com.zabbix4j.graph.GraphGetRequest;
import com.zabbix4j.graph.GraphGetResponse;
import com.zabbix4j.graphitem.GraphItemGetRequest;
import com.zabbix4j.graphitem.GraphItemGetResponse;
import com.zabbix4j.history.HistoryGetRequest;
import com.zabbix4j.history.HistoryGetResponse;
import com.zabbix4j.history.HistoryObject;
import com.zabbix4j.host.HostGetRequest;
import com.zabbix4j.host.HostGetResponse;
import com.zabbix4j.host.HostObject;
import com.zabbix4j.hostgroup.HostgroupGetRequest;
import com.zabbix4j.hostgroup.HostgroupGetResponse;
import com.zabbix4j.hostgroup.HostgroupObject;
import com.zabbix4j.hostinteface.HostInterfaceGetRequest;
import com.zabbix4j.hostinteface.HostInterfaceObject;
import com.zabbix4j.item.ItemGetRequest;
import com.zabbix4j.item.ItemGetResponse;
import com.zabbix4j.item.ItemObject;
import com.zabbix4j.trigger.TriggerGetRequest;
import com.zabbix4j.trigger.TriggerObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and share the single zabbixApi field, so a login done by one call serves
 * every later call in the same class loader.
 */
public class ZabbixUtil {

    //初始化zabbix登录对象
    private static ZabbixApi zabbixApi = new ZabbixApi(ApplicationProperties.get("zabbix.ApiUrl"));

    /**
     * 功能描述：得到zabbixAPI,执行登录操作
     *
     * @return ZabbixApi
     * @throws Exception
     */
    public static ZabbixApi getZabbixCon() throws Exception{
        // The URL comes from the zabbix.ApiUrl property when the class loads; the login only
        // happens here, lazily, the first time the auth token is empty.
        if(CMyString.isEmpty(zabbixApi.getAuth())){
            doLogin();
        }
        return zabbixApi;
    }// getZabbixCon()
    
    
    /** 
     * 功能描述：登录zabbix
     * @throws Exception
     */
    public static void doLogin() throws Exception{
        String username = ApplicationProperties.get("zabbix.username");
        String password = ApplicationProperties.get("zabbix.password");
        try {
            // Any login failure is rethrown unchecked, so callers of getZabbixCon see a
            // RuntimeException even though it declares Exception.
            zabbixApi.login(username, password);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }// try catch
    }// doLogin()
    
    /** 
     * 功能描述：获取主机信息，hostId为0时获取所有主机
     * @param hostId
     */
    public static  HostGetResponse getHost(int hostId){
        HostGetRequest hostGetRequest = new HostGetRequest();
        try {
            getZabbixCon();
            // Set paramter
            HostGetRequest.Params params = hostGetRequest.getParams();
            // A hostId of 0 leaves hostids null, so no host filter is sent and every host is
            // returned; any other value limits the result to that single id.
            if (hostId==0) {
                params.setHostids(null);
            } else {
                List<Integer> hostids = new ArrayList<>();
                hostids.add(hostId);
                params.setHostids(hostids);
            }
            // Each select is set to extend so the returned hosts carry their groups, items,
            // triggers, interfaces and the other linked objects with all fields.
            params.setSelectDiscoveryRule(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectGroups(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectItems(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectApplications(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectDiscoveries(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectGraphs(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectHostDiscovery(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectHttpTests(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectInterfaces(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectInventory(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectMacros(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectParentTemplates(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectScreens(ZabbixApiParamter.QUERY.extend.name());
            params.setSelectTriggers(ZabbixApiParamter.QUERY.extend.name());

            return zabbixApi.host().get(hostGetRequest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }// try catch
    }// getHost()
    
    
    /** 
     * 功能描述：获取所有主机组信息
     * @return HostgroupGetResponse
     */
    public static HostgroupGetResponse getHostGroup(){
        HostgroupGetRequest hostgroupGetRequest = new HostgroupGetRequest();
        try {
           getZabbixCon();
           HostgroupGetRequest.Params params = hostgroupGetRequest.getParams();
           // Null group ids mean no id filter; real_hosts true together with templated_hosts false
           // keeps only groups that contain real hosts.
           params.setGroupids(null);
            params.setTemplated_hosts(false);
            params.setReal_hosts(true);
            System.out.println("parames setting complete...");
            return zabbixApi.hostgroup().get(hostgroupGetRequest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }// try catch
    }// getHostGroup()
    
    
    /** 
     * 功能描述：获取CPU利用率
     * @return
     */
    public static GraphGetResponse getHostCpuUtilization(){
        GraphGetRequest graphGetRequest = new GraphGetRequest();
        try {
            getZabbixCon();
            GraphGetRequest.Params params = graphGetRequest.getParams();
            List<Integer> hostIds = new ArrayList<>();
            // The host and graph ids are fixed in the code, so this always asks for the same
            // single graph.
            hostIds.add(10084);
            List<Integer> graphids = new ArrayList<>();
            graphids.add(525);
            params.setGraphids(graphids);
            params.setHostids(hostIds);
            return zabbixApi.graph().get(graphGetRequest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }// try catch
    }// getHostCpuUtilization()
    
    
    /** 
     * 功能描述：获取图形项
     * @return
     */
    public static GraphItemGetResponse getGraphItem(){
        GraphItemGetRequest graphItemGetRequest = new GraphItemGetRequest();
        try {
            getZabbixCon();
            GraphItemGetRequest.Params params = graphItemGetRequest.getParams();
            List<Integer> hostIds = new ArrayList<>();
            hostIds.add(10084);
            List<Integer> graphids = new ArrayList<>();
            graphids.add(525);
            // Only the graph id filter is set on the request.
            params.setGraphids(graphids);
            return zabbixApi.graphItem().get(graphItemGetRequest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }// try catch
    }// getGraphItem()
    
    
    /** 
     * 功能描述：根据HostID和key查询Item对象
     * @param hostId
     * @param _key
     * @return
     */
    public static ItemObject getItemByHostIdAndKey(int hostId,String _key) throws Exception{
        try {
            getZabbixCon();
            ItemGetRequest itemGetRequest = new ItemGetRequest();
            ItemGetRequest.Params params = itemGetRequest.getParams();
            List<Integer> hostIds = new ArrayList<>();
            hostIds.add(hostId);
            params.setHostids(hostIds);
            Map<String,String> map = new HashMap<>();
            // search uses Zabbix's partial match on key_, so a key that is a prefix or part of
            // several keys can match more than one item; only the first returned item is used and
            // null means no match.
            map.put("key_",_key);
            params.setSearch(map);
            ItemGetResponse response = zabbixApi.item().get(itemGetRequest);
            if(response.getResult().size()<=0){
                return null;
            }
            return  response.getResult().get(0);
        } catch (Exception e) {
            // Any failure, including login or network errors, is replaced by a WCMException with a
            // fixed message.
            throw new WCMException("获取对象失败...");
        }// try catch
    }// getItemByHostIdAndKey()
    
    
    
    
    /** 
     * 功能描述：根据名字筛选出符合条件的主机组
     * @param groups
     * @param names
     * @return
     */
    public static List<HostgroupObject> getGroupByName(List<HostgroupObject> groups,String[] names){
        List<HostgroupObject> newGroup = new ArrayList<HostgroupObject>();
        // Output order follows names, not groups: for names {"B","A"} and groups [A,B] the result
        // is [B,A]. Each name adds at most the first group with that exact name, names without a
        // match add nothing, and a name given twice adds its group twice.
        for(String name:names){
            for(HostgroupObject hostgroupObject:groups){
                if(name.equals(hostgroupObject.getName())){
                    newGroup.add(hostgroupObject);
                    break;
                }// if
            }// for HostgroupObject
        }// for name
        return newGroup;
    }// getGroupByName()
    
    
    /**
     * 功能描述：将同一主机组的主机信息添加到List集合中去
     * @param hosts
     * @param groupName
     * @return Map<String,Object>
     */
    public static Map<String,Object> addGroupToList(List<HostObject> hosts,String groupName) throws Exception{
        Map<String,Object> dataMap = new HashMap<String, Object>();
        List<Map<String, String>> normalDataList = new ArrayList<Map<String, String>>();
        List<Map<String, String>> excepDataList = new ArrayList<Map<String, String>>();
        // setHostParam calls judgeHostStatus, so this loop makes one trigger query per host.
        for(HostObject host:hosts){
            Map<String,String> data = setHostParam(host, groupName);
            if(data.get("serverStatus").equals("正常")){
                normalDataList.add(data);
            }else{
                excepDataList.add(data);
            }
        }// for
        // The map holds the group name under hostGroupName and the two row lists under normal and
        // excep.
        dataMap.put("hostGroupName",groupName);
        dataMap.put("normal",normalDataList);
        dataMap.put("excep",excepDataList);
        return dataMap;
    }// addGroupToList()
    
    
    /** 
     * 功能描述：获取错误日志信息
     * @param triggerObjects
     * @param host
     * @param level
     * @param hours
     * @param dataList
     */
    public static void getTriggerInfo(List<TriggerObject> triggerObjects,HostObject host,int level,int hours,List<Map<String, Object>> dataList){
        for(TriggerObject triggerObject:triggerObjects){
            Date date = new Date();
            // sec is the age in seconds of the trigger's last state change, from the current epoch
            // seconds minus lastchange.
            long sec = date.getTime()/1000 - triggerObject.getLastchange();
            // With hours above 0, triggers older than hours*3600 seconds are skipped; for hours=24
            // a trigger changed 90000 seconds ago is dropped since 90000 > 86400. With hours 0 or
            // below there is no age limit.
            if((sec>hours*3600L&&hours>0)||level!=0){
                continue;
            }
            // Only triggers in the problem state (value 1) are kept, with priority 2 or any higher
            // priority; lower priorities and triggers in the OK state add no row.
            if(triggerObject.getValue().intValue()==1 && triggerObject.getPriority().intValue() == 2){
                if(triggerObject.getPriority().intValue() == 2){
                    dataList.add(getHostErrorInfo(host, triggerObject, sec));
                }
            }else if(triggerObject.getValue().intValue()==1&&triggerObject.getPriority().intValue()>2){
                dataList.add(getHostErrorInfo(host, triggerObject, sec));
            }
        }// for
        // The sort runs over the whole dataList, rows added by earlier calls included, so callers
        // can gather several hosts into one list and get it ordered after each call.
        StrUtil.sort(dataList,0,dataList.size()-1);
    }// getTriggerInfo()
    
    
    /**
     * 功能描述：根据主机返回主机组
     * @param hostids
     * @return
     * @throws Exception 
     */
    public static HostgroupObject getGroupByHostId(List<Integer> hostids) throws Exception{
        // Only the first group is returned; if the hosts belong to several groups the rest are
        // ignored, and an empty result makes get(0) throw IndexOutOfBoundsException.
        getZabbixCon();
        HostgroupGetRequest hostgroupGetRequest = new HostgroupGetRequest();
        HostgroupGetRequest.Params params = hostgroupGetRequest.getParams();
        params.setHostids(hostids);
        HostgroupGetResponse hostgroupGetResponse = zabbixApi.hostgroup().get(hostgroupGetRequest);
        return hostgroupGetResponse.getResult().get(0);
    }// getGroupByHostId()
    
    /**
     * 功能描述：根据主机返回主机IP
     * @param hostids
     * @return 
     * @throws Exception 
     */
    public static HostInterfaceObject getInterfaceByHostId(List<Integer> hostids) throws Exception{
        getZabbixCon();
        HostInterfaceGetRequest hostInterfaceGetRequest = new HostInterfaceGetRequest();
        HostInterfaceGetRequest.Params params = hostInterfaceGetRequest.getParams();
        params.setHostids(hostids);
        // As with groups, only the first interface of the hosts is returned, and an empty result
        // throws.
        return zabbixApi.hostInterface().get(hostInterfaceGetRequest).getResult().get(0);
    }// getInterfaceByHostId()
    
    
    
    /**
     * 功能描述：判断单个主机状态
     * @param host
     * @return
     */
    public static boolean judgeHostStatus(HostObject host) throws Exception{
        try {
            getZabbixCon();
            List<Integer> hostids = new ArrayList<Integer>();
            hostids.add(host.getHostid());
            TriggerGetRequest pageTriggerGetRequest = new TriggerGetRequest();
            TriggerGetRequest.Params paramsTrigger = pageTriggerGetRequest.getParams();
            paramsTrigger.setHostids(hostids);
            List<TriggerObject> triggerObjects = new ArrayList<TriggerObject>();
            triggerObjects.addAll(zabbixApi.trigger().get(pageTriggerGetRequest).getResult());
            for(TriggerObject triggerObject:triggerObjects){
                // A single trigger in the problem state (value 1), whatever its priority, makes
                // the host abnormal; true means none is firing, which includes a host with no
                // triggers.
                if(triggerObject.getValue().intValue()==1)
                    return false;
            }// for
            return true;
        } catch (Exception e) {
            throw new WCMException("判断主机状态失败...");
        }// try catch
    }// judgeHostStatus()

    /**
     * 功能描述：设置主机信息参数
     * @param host
     * @return
     */
    private static Map<String, String> setHostParam(HostObject host,String groupName) throws Exception{
        Map<String, String> data = new HashMap<String, String>();
        data.put("serverName",host.getName());
        data.put("groupName",groupName);
        data.put("serverId",host.getHostid().toString());
        // The Chinese words for normal and abnormal are the exact values addGroupToList compares
        // against, so both places must change together.
        data.put("serverStatus",judgeHostStatus(host)?"正常":"异常");
        return data;
    }// setHostParam()


    /** 
     * 功能描述：获取故障信息
     * @param host
     * @param triggerObject
     * @return
     */
    private static Map<String,Object> getHostErrorInfo(HostObject host,TriggerObject triggerObject,long sec){
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("serverName",host.getName());
        // lastchange is in epoch seconds and is multiplied by 1000 for the millisecond time value.
        data.put("errorTime",new CMyDateTime(triggerObject.getLastchange()*1000));
        // time is the age in whole minutes, truncated: a sec of 3725 gives 62.
        data.put("time",sec/60);
        // The {HOST.NAME} macro in the trigger text is replaced with the host's visible name, so
        // the stored alarmdesc used by removal and setHandle holds the expanded text.
        data.put("alarmdesc",triggerObject.getDescription().replace("{HOST.NAME}",host.getName()));
        // Notice type and status are fixed values: message center and unhandled.
        data.put("noticetype","消息中心");
        data.put("status", "未处理");
        return data;
    }
    
    /** 
     * 功能描述：添加符合条件的主机日志信息到dataList中
     * @param hostIds
     * @param dataList
     */
    public static void addLogInfoByHostId(List<Integer> hostIds,List<Map<String, Object>> dataList,String logKey,int operaResult,String startTime,String endTime) throws Exception{
        for(int hostId:hostIds){
            HostGetResponse hostGetResponse = getHost(hostId);
            // Hosts that no longer exist, or that have no item matching logKey, are skipped
            // without error.
            if(hostGetResponse.getResult().size()==0)
                continue;
            HostObject host = hostGetResponse.getResult().get(0);
            ItemObject itemObject = getItemByHostIdAndKey(hostId, logKey);
            if(itemObject==null){
                continue;
            }
            HistoryGetRequest historyGetRequest = new HistoryGetRequest();
            HistoryGetRequest.Params params = historyGetRequest.getParams();
            // History type 2 is the Zabbix log type, which matches the sshd text lines addLogInfo
            // parses.
            params.setHistory(2);
            List<Integer> queryHost = new ArrayList<Integer>();
            queryHost.add(hostId);
            params.setHostids(queryHost);
            List<Integer> qureyItem = new ArrayList<Integer>();
            qureyItem.add(itemObject.getItemid());
            params.setItemids(qureyItem);
            params.setSortField("clock");
            // The return value of getZabbixCon is used here instead of the field; both refer to
            // the same shared client.
            HistoryGetResponse response = getZabbixCon().history().get(historyGetRequest);
            List<HistoryObject> historys = new ArrayList<HistoryObject>();
            historys.addAll(response.getResult());
            // The rows are reordered by StrUtil.descSortList before filtering, so rows reach
            // dataList in the order it returns.
            historys = StrUtil.descSortList(historys);
            addLogInfo(dataList, historys, host, operaResult, startTime, endTime);
        }// for
    }// addLogInfoByHostId()
    
    
    /** 
     * 功能描述：添加日志信息
     * @param dataList
     * @param historys
     * @param host
     * @param operaResult
     * @param startTime
     * @param endTime
     */
    public static void addLogInfo(List<Map<String, Object>> dataList, List<HistoryObject> historys,HostObject host,int operaResult,String startTime,String endTime)
            throws Exception {
        /**
         * 日志格式示例：
         * ... sshd[<pid>]: Accepted password for <user> from <ip> port <port> ssh2
         **/
        for (HistoryObject history : historys) {
            // 处理日志信息
            String value = history.getValue();
            // operaResult 0 keeps only lines containing Failed and 1 keeps only lines without it;
            // any other value keeps every line.
            if((operaResult == 0 && !value.contains("Failed"))||(operaResult == 1 && value.contains("Failed")))// 筛选操作结果 operaResult 0：失败；1：成功
                continue;
            // 获取日志日期
            String operationDate = DateUtil.changeDateType(value.substring(0, value.indexOf(" ", 8)), history.getClock());
            // 筛选开始时间与结束时间
            if((startTime.length()>0&&DateUtil.compareDate(startTime, operationDate, false))||(endTime.length()>0&&!DateUtil.compareDate(endTime, operationDate, true)))
                continue;
            // 获取日志详细信息
            value = value.substring(value.indexOf("]:") + 2);// 获取主要信息
            // 获取操作IP
            String operationIP = value.substring(value.indexOf(" from ") + " from ".length(), value.indexOf(" port"));

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("operationDate", operationDate);// 操作日期
            data.put("hostName", host.getName());// 主机名
            data.put("logDetails", value);// 日志详细信息
            // The result is worked out again from the trimmed message, with the same Failed test
            // as the filter above.
            data.put("operationResult", value.contains("Failed")?"失败":"成功");// 操作结果
            data.put("operationIP", operationIP);// 操作IP
            dataList.add(data);
        }// for HistoryObject
    }// addLogInfo()
    
    
    /** 
     * 功能描述：去掉已经存在的报警记录，返回本次新增的报警集合
     * @param dataList
     * @param records
     * @return
     */
    public static List<Map<String, Object>> removal(List<Map<String, Object>> dataList,AlertRecords records){
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // With no stored records the input list itself is returned, not a copy, so later changes
        // to either affect both.
        if(records.size()==0){
            return dataList;
        }// if
        // A row counts as new when no stored record has the same host name and fault description;
        // other fields such as time are not compared, and the cost is rows times records
        // comparisons.
        for(int i=0;i<dataList.size();i++){
            boolean isNew = true;
            Map<String, Object> data = dataList.get(i);
            for(int j=0;j<records.size();j++){
                AlertRecord alertRecord = (AlertRecord)records.getAt(j);
                // data.get is called on the row, so every row must hold serverName and alarmdesc,
                // as the rows from getHostErrorInfo do.
                if(data.get("serverName").equals(alertRecord.getHostName())&&data.get("alarmdesc").equals(alertRecord.getFaultDescr())){
                    isNew=false;
                    break;
                }// if
            }// for AlertRecord
            if(isNew){
                result.add(data);
            }// if
        }// for Map
        return result;
    }// removal()
    
    
    /**
     * 功能描述：设置已经处理且本次不存在的报警记录
     * @param dataList
     * @param records
     * @return
     * @throws Exception
     */
    public static AlertRecords setHandle(List<Map<String, Object>> dataList,AlertRecords records) throws Exception{
        AlertRecords alertRecords = new AlertRecords();
        // With no current faults, every stored record is marked handled; the loop below would give
        // the same result, since no record could find a match.
        if(dataList.size()==0){
            for(int j=0;j<records.size();j++){
                AlertRecord alertRecord = (AlertRecord)records.getAt(j);
                alertRecord.setStatus(1);
                alertRecords.addElement(alertRecord);
            }// for AlertRecord
            return alertRecords;
        }// if
        // Each stored record whose host and description pair is absent from the current rows is
        // marked handled (status 1) and collected. setStatus changes the caller's record objects
        // in place, so records also sees the new status.
        for(int j=0;j<records.size();j++){
            boolean isSetHandle = true;
            AlertRecord alertRecord = (AlertRecord)records.getAt(j);
            for(int i=0;i<dataList.size();i++){
                Map<String, Object> data = dataList.get(i);
                if(data.get("serverName").equals(alertRecord.getHostName())&&data.get("alarmdesc").equals(alertRecord.getFaultDescr())){
                    isSetHandle=false;
                    break;
                }// if
            }// for Map
            if(isSetHandle){
                alertRecord.setStatus(1);
                alertRecords.addElement(alertRecord);
            }// if
        }// for AlertRecord
        return alertRecords;
    }// setHandle()
    
    
    /**
     * 功能描述：获得所有未处理和已处理的报警记录并返回
     * @param handleRecords 未处理报警记录
     * @param setHandleRecords 已处理报警记录
     * @param dataList 用于组合数据的dataList
     * @return
     */
    public static List<Map<String,Object>> getTheAllAlertRecords(AlertRecords handleRecords, AlertRecords setHandleRecords,List<Map<String,Object>> dataList){
        // AlertRecords -> dataList
        handleRecords.addElements(setHandleRecords);// 将未处理与已处理的数据组合起来
        // addElements appends the handled records into handleRecords itself, so that argument is
        // changed by this call and a second call would add them again.
        for(int i=0;i<handleRecords.size();i++){
            Map<String, Object> data = new HashMap<String, Object>();
            AlertRecord alertRecord = (AlertRecord)handleRecords.getAt(i);
            // Each record becomes a row with the same keys as getHostErrorInfo, so current and
            // stored alerts can be shown in one list.
            data.put("serverName",alertRecord.getHostName());
            data.put("errorTime",alertRecord.getOccTime());
            data.put("time",alertRecord.getDurTime());
            data.put("alarmdesc",alertRecord.getFaultDescr());
            data.put("noticetype",alertRecord.getNorifiMode());
            // Only status 0 is shown as unhandled; 1 and any other value are shown as handled.
            data.put("status",(alertRecord.getStatus()==0?"未处理":"已处理"));
            dataList.add(data);
        }// for AlertRecord
        // The rows are appended to the caller's dataList, and that same list is returned.
        return dataList;
    }// getTheAllAlertRecords
}// class ZabbixUtil
