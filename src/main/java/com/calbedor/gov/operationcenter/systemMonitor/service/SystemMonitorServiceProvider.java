/*
 * Serves the system-monitoring requests: each public method reads named parameters from the
 * MethodContext, checks them, and hands them to one ISystemMonitorMgr. Any failed check throws
 * ParameterError before the manager is called. Query results are wrapped as ApiResult data. The
 * host-group create, update and delete calls instead return a success flag and a failure message.
 * Where the manager takes a list of host ids, a single id is wrapped in a one-element list. Paged
 * queries pass currPage and pageSize in a map under the same keys that
 * SystemMonitorPageUtil.pagingTheList reads.
 */
package com.calbedor.gov.operationcenter.systemMonitor.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.gov.operationcenter.systemMonitor.util.StrUtil;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;
import com.zabbix4j.hostgroup.HostgroupObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 系统运维首页ServiceProvider
 */
public class SystemMonitorServiceProvider implements ISelfDefinedServiceProvider {

    /**
     * The one manager used by every handler. It is set only in the constructor and no method
     * reassigns it.
     */
    private ISystemMonitorMgr systemMonitorMgr;

    public SystemMonitorServiceProvider(){
        // The object is looked up by the id "ISystemMonitorMgr" and cast, so a factory entry of
        // another type fails with ClassCastException when the provider is built.
        systemMonitorMgr = (ISystemMonitorMgr) DreamFactory.createObjectById("ISystemMonitorMgr");
    }

    /**
     * 获取所有的服务器组信息
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getAllGroup(MethodContext methodContext) throws Exception{
        List<HostgroupObject> groups = systemMonitorMgr.getAllGroup();
        return new ApiResult().data(groups);
    }
    /**
     * 获取监控中心的相关信息
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult queryAppState(MethodContext methodContext) throws Exception{
        // Because hostid defaults to 1, a request without hostid still passes the check and
        // queries host 1. _key has no default, so leaving it out fails the check.
        int hostid = methodContext.getValue("hostid",1);
        String key = methodContext.getValue("_key");
        int hour = methodContext.getValue("hour",0);
        // All three must hold together: a positive host id, a present key and a non-negative hour
        // window.
        if(hostid>0&&key!=null&&hour>=0){
            Map<String,Object> map = systemMonitorMgr.getHistoryByHositIdAndKey(hostid,key,hour);
            return new ApiResult().data(map);
        }else {
            throw new ParameterError("参数异常...");
        }
    }
    /**
     * 获取服务器组数据
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult queryServerGroup(MethodContext methodContext) throws Exception{
        return new ApiResult().data(systemMonitorMgr.getHosts());
    }
    /**
     * 获取选中服务器组的运行状态
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getServerStatus(MethodContext methodContext) throws Exception{
        // The default of 0 fails the check, so hostid is required and must be positive.
        int hostid = methodContext.getValue("hostid",0);
        if(hostid<=0){
            throw new ParameterError("参数异常...");
        }
        return new ApiResult().data(systemMonitorMgr.getHostStatusByHostId(hostid));
    }
    /**
     * 获取服务器信息
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult queryServers(MethodContext methodContext) throws Exception{
        return new ApiResult().data(systemMonitorMgr.queryServers());
    }
    /**
     * 通过主机id获取服务器的详细信息
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getServerInfo(MethodContext methodContext) throws Exception{
        int hostid = methodContext.getValue("hostid",0);
        if(hostid<=0){
            throw new ParameterError("参数异常...");
        }
        // getHostInfo takes a list of ids, so the single id is wrapped in a one-element list.
        List<Integer> hostids = new ArrayList<Integer>();
        hostids.add(hostid);
        return new ApiResult().data(systemMonitorMgr.getHostInfo(hostids));
    }
    /**
     * 获取平台监控信息的告警信息
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getPlatformalarm(MethodContext methodContext) throws Exception{
        // level defaults to 1 and is accepted only as 0 or 1. currPage and pageSize default to 0,
        // so both must be supplied and positive.
        int level = methodContext.getValue("level",1);
        String hostName = methodContext.getValue("hostName");
        int hours = methodContext.getValue("hours",0);
        int currPage = methodContext.getValue("currPage",0);
        int pageSize = methodContext.getValue("pageSize",0);
        if((level!=1&&level!=0)||hours<0||currPage<=0||pageSize<=0||hostName==null){
            throw new ParameterError("参数异常...");
        }
        // Paging is passed as a map keyed "currPage" and "pageSize", not as separate arguments.
        Map<String,Object> page = new HashMap<String, Object>();
        page.put("currPage",currPage);
        page.put("pageSize",pageSize);
        return new ApiResult().data(systemMonitorMgr.getPlatformalarm(hostName,hours,level,page));
    }
    /**
     * 获取CPU使用率
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getCpuUtilization(MethodContext methodContext) throws Exception{
        // Same checks as getNetworkTraffic: hostid is required and positive, and hour defaults to
        // 0 but may not be negative.
        int hostid = methodContext.getValue("hostid",0);
        int hour = methodContext.getValue("hour",0);
        if(hostid>0&&hour>=0){
            List<Integer> hostids = new ArrayList<Integer>();
            hostids.add(hostid);
            return new ApiResult().data(systemMonitorMgr.getCpuUtilization(hostids,hour));
        }else {
            throw new ParameterError("参数异常...");
        }
    }
    /**
     * 获取服务器的网络流量
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getNetworkTraffic(MethodContext methodContext) throws Exception{
        int hostid = methodContext.getValue("hostid",0);
        int hour = methodContext.getValue("hour",0);
        if(hostid>0&&hour>=0){
            List<Integer> hostids = new ArrayList<Integer>();
            hostids.add(hostid);
            return new ApiResult().data(systemMonitorMgr.getNetworkTraffic(hostids,hour));
        }else {
            throw new ParameterError("参数异常...");
        }
    }

    /**
     * 获取系统运维管理中所有主机
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getHostSelect(MethodContext methodContext) throws Exception{
        // Calls the no-argument getHostInfo overload, unlike getServerInfo, which passes a list of
        // ids.
        return new ApiResult().data(systemMonitorMgr.getHostInfo());
    }
    /**
     * 获取系统运维管理的日志
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult getLogHistory(MethodContext methodContext) throws Exception {
        String logKey = methodContext.getValue("logKey");
        // Unlike getPlatformalarm, paging is optional here: currPage defaults to 1 and pageSize to
        // 10.
        int currPage = methodContext.getValue("currPage",1);
        int pageSize = methodContext.getValue("pageSize",10);
        String hostName = methodContext.getValue("hostName");
        // hostName is trimmed only when present, so a whitespace-only name becomes empty and still
        // passes the null check below.
        if(hostName != null){
            hostName = hostName.trim();
        }
        // startTime and endTime are not checked and are passed through as given, null included.
        String starTime = methodContext.getValue("startTime");
        String endTime = methodContext.getValue("endTime");
        // operaResult defaults to 2, and only values from 0 to 2 are accepted.
        int operaResult = methodContext.getValue("operaResult", 2);
        if(logKey == null || currPage <= 0 || pageSize <= 0 || hostName == null || (operaResult < 0 || operaResult > 2)){
            throw new ParameterError("参数异常...");
        }
        Map<String,Object> page = new HashMap<String, Object>();
        page.put("currPage",currPage);
        page.put("pageSize",pageSize);
        return new ApiResult().data(systemMonitorMgr.getMonitorLogInfo(logKey,page,hostName,operaResult, starTime, endTime));
    }

    /**
     * 创建主机组
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult creatHostGroup(MethodContext methodContext) throws Exception{
        String hostGroupName = methodContext.getValue("hostGroupName");
        if(hostGroupName==null){
            throw new ParameterError("参数异常...");
        }
        // A false result comes back as a normal ApiResult with isSuccess false and a message, not
        // as an exception.
        boolean result = systemMonitorMgr.creatHostGroup(hostGroupName);
        ApiResult apiResult = new ApiResult();
        apiResult.setIsSuccess(result);
        if(result!=true){
            apiResult.setMsg("操作失败，服务器群组名称已存在...");
        }
        return apiResult;
    }

    /**
     * 修改主机组名称
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult updateHostGroup(MethodContext methodContext) throws Exception{
        String hostGroupName = methodContext.getValue("hostGroupName");
        int hostGroupId = methodContext.getValue("hostGroupId",0);
        // Only negative ids are rejected, so a hostGroupId of 0, which is also the default,
        // reaches the manager.
        if(hostGroupName==null||hostGroupId<0){
            throw new ParameterError("参数异常...");
        }
        boolean result = systemMonitorMgr.updateHostGroup(hostGroupId,hostGroupName);
        ApiResult apiResult = new ApiResult();
        apiResult.setIsSuccess(result);
        if(result!=true) {
            apiResult.setMsg("操作失败，服务器群组id不存在或服务器群组名称已存在...");
        }
        return apiResult;
    }

    /**
     * 删除主机组
     * @param methodContext
     * @return
     * @throws Exception
     */
    public ApiResult deleteHostGroup(MethodContext methodContext) throws Exception{
        String hostGroupIds = methodContext.getValue("hostGroupIds");
        // The ids come as a comma-separated string. A non-numeric token throws ParameterError
        // inside StrUtil, and an empty string gives an empty list, which is rejected below. The
        // cast holds because strToHostIdList builds an ArrayList.
        ArrayList<Integer> groupIds = (ArrayList)StrUtil.strToHostIdList(hostGroupIds);
        if(groupIds.size() == 0){
            throw new ParameterError("参数异常...");
        }
        boolean result = systemMonitorMgr.deleteHostGroup(groupIds);
        ApiResult apiResult = new ApiResult();
        apiResult.setIsSuccess(result);
        if(result!=true) {
            apiResult.setMsg("操作失败，服务器群组id不存在...");
        }
        return apiResult;
    }

}
