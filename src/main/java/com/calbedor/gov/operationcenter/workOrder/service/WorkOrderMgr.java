/*
 * Implements work order operations on top of persistent WorkOrder objects: loading by filter or id
 * list, soft removal and recovery, hard deletion, and a chain of workflow steps that each stamp
 * the operation time, set a numeric status id and save. Batch methods resolve an id string through
 * WorkOrders.findByIds and loop over the result. Statistics methods build WCMFilter queries by
 * department or month, and two exports hand the rows to ExcelUtil to write to a servlet output
 * stream. checkOrdersFields combines field validation with status changes and operation records
 * from an IOperRecordMgr obtained through DreamFactory. updateKpiWoStatus pushes status changes to
 * a remote service over HTTP, and the class holds no state between calls.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.gov.operationcenter.workOrder.WorkOrderConstans;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecord;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrder;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrders;
import com.calbedor.gov.operationcenter.workOrder.util.ExcelUtil;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.HttpClientBuddy;
import com.calbedor.webframework.context.MethodContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;

/**
 * 工单业务实现类
 **/
public class WorkOrderMgr implements IWorkOrderMgr {

    /**
     * Passes the caller's filter straight to the persistence layer, so paging, ordering and
     * conditions are entirely the caller's.
     */
    @Override
    public WorkOrders queryOrders(WCMFilter _filter) throws WCMException {
        return WorkOrders.openWCMObjs(_filter);
    }

    /**
     * The ids string goes to findByIds unchanged, and the loaded orders are written as an Excel
     * workbook to the given stream.
     */
    @Override
    public void exportOrders(String ids, ServletOutputStream outputStream) throws Exception {
        WorkOrders workOrders = WorkOrders.findByIds(ids);
        ExcelUtil.exportWorkOrderExcel(workOrders,outputStream);
    }

    /**
     * Soft removal: each order gets status 10 and the remove flag 1 but stays in storage. It
     * returns false only when findByIds yields null, and an empty result still returns true.
     */
    @Override
    public boolean removeOrders(User _crrUser, String ids) throws WCMException {
        WorkOrders workOrders = WorkOrders.findByIds(ids);
        if(workOrders!=null){
            for(int i=0;i<workOrders.size();i++){
                WorkOrder wo = (WorkOrder) workOrders.getAt(i);
                wo.setStatusId(10);
                wo.setIsRemove(1);
                wo.setOperTime(CMyDateTime.now());
                wo.save(_crrUser);
            }
            return true;
        }
        return false;
    }

    /**
     * Permanently deletes each matched order through its own delete call, with the same true/false
     * rule as removeOrders.
     */
    @Override
    public boolean deleteOrders(User _crrUser, String ids) throws WCMException {
        WorkOrders workOrders = WorkOrders.findByIds(ids);
        if(workOrders!=null){
            for(int i=0;i<workOrders.size();i++){
                WorkOrder wo = (WorkOrder) workOrders.getAt(i);
                wo.delete(_crrUser);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the remove flag but leaves the status id as it was, so an order removed earlier keeps
     * status 10 after recovery.
     */
    @Override
    public boolean recoverOrders(User _crrUser, String ids) throws WCMException {
        WorkOrders workOrders = WorkOrders.findByIds(ids);
        if(workOrders!=null){
            for(int i=0;i<workOrders.size();i++){
                WorkOrder wo = (WorkOrder) workOrders.getAt(i);
                wo.setIsRemove(0);
                wo.setOperTime(CMyDateTime.now());
                wo.save(_crrUser);
            }
            return true;
        }
        return false;
    }

    @Override
    public void saveOrder(User _crrUser,WorkOrder order) throws WCMException {
         order.save(_crrUser);
    }

    /**
     * Moves the order to status 11, the same value checkOrdersFields uses for the submit
     * operation.
     */
    @Override
    public void sendToAudit(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(11);
        order.save(_crrUser);
    }

    /**
     * Sets status 12. breakSuspendOrder and the deruse branch of checkOrdersFields also lead back
     * to this value.
     */
    @Override
    public void auditOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(12);
        order.save(_crrUser);
    }

    /**
     * Refreshes only the operation time and leaves the status id unchanged.
     */
    @Override
    public void untreadOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.save();
    }

    @Override
    public Users queryOperators(User _crrUser) throws WCMException {
        return null;
    }

    /**
     * Records the solver's user name together with status 13 in one save, so both change together.
     */
    @Override
    public void distributeOrder(User _crrUser, String solveUserName,WorkOrder order) throws WCMException {
        order.setStatusId(13);
        order.setSolveUserName(solveUserName);
        order.setOperTime(CMyDateTime.now());
        order.save(_crrUser);
    }

    /**
     * The suspension steps follow this order: apply to suspend gives 16, suspend gives 18, apply
     * to end the suspension gives 17, and ending it returns the order to 12.
     */
    @Override
    public void applySuspendOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(16);
        order.save(_crrUser);
    }

    @Override
    public void suspendOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(18);
        order.save(_crrUser);
    }

    @Override
    public void applyBreakSuspendOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(17);
        order.save(_crrUser);
    }

    @Override
    public void breakSuspendOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(12);
        order.save(_crrUser);
    }

    /**
     * Sets status 14.
     */
    @Override
    public void solveOrder(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(14);
        order.save(_crrUser);
    }

    /**
     * Unlike the other batch methods, this one returns nothing, and a null lookup result simply
     * does nothing.
     */
    @Override
    public void abondonOrder(User _crrUser, String ids) throws WCMException {
        WorkOrders workOrders = WorkOrders.findByIds(ids);
        if(workOrders!=null){
            for(int i=0;i<workOrders.size();i++){
                WorkOrder wo = (WorkOrder) workOrders.getAt(i);
                wo.setOperTime(CMyDateTime.now());
                wo.setStatusId(20);//已放弃
                wo.save(_crrUser);
            }
        }
    }

    /**
     * Sets status 19.
     */
    @Override
    public void reAudit(User _crrUser, WorkOrder order) throws WCMException {
        order.setOperTime(CMyDateTime.now());
        order.setStatusId(19);
        order.save(_crrUser);
    }
    /**
     * 方法功能描述:查询所有部门
     */
    @Override
    public Groups queryAllDept() throws WCMException {
        // The empty where clause loads every group, and the fourth argument limits the columns
        // read to name, id and description.
        WCMFilter filteralldept = new WCMFilter("", "", "", "GNAME,GROUPID,GDESC");
        Groups groups = Groups.openWCMObjs(null, filteralldept);
        return  groups;
    }
    /**
     * @return int
     * 方法功能描述:查询当前问题表中的问题部门数
     */
    @Override
    public int queryOrderDeptNum() throws WCMException {
        // Selecting distinct Department values makes each returned row one department, so the
        // collection size is the number of departments found in the orders.
        WCMFilter filterquestiondept = new WCMFilter("", "", "", "DISTINCT  Department");
        WorkOrders workOrders = WorkOrders.openWCMObjs(filterquestiondept);
        int questiondeptnum= workOrders.size();
        return questiondeptnum;
    }
    /**
     * @param deptname
     * @return workOrders
     * @throws WCMException 方法功能描述: 根据部门名字获取问题列表
     * 数据
     */
    @Override
    public WorkOrders queryOrderByDept(String deptname) throws WCMException {
        // The department name is bound to the placeholder rather than joined into the SQL, and the
        // match is on the exact stored name.
        WCMFilter filterquestiondept = new WCMFilter("", "Department=?", "", "");
        filterquestiondept.addSearchValues(deptname);
        WorkOrders workOrders = WorkOrders.openWCMObjs(filterquestiondept);
        return workOrders;
    }

    /**
     * @param selectvalue
     * @param nowyear
     * @param month
     * 方法功能描述:根据月份获取问题列表
     */
    @Override
    public WorkOrders queryOrderByMonth(String selectvalue, int nowyear, int month) throws Exception {
        // Both bounds are parsed with the same pattern in the default time zone, and the query
        // keeps start inclusive and end exclusive, so an order created exactly at the next month's
        // first instant is left out.
        SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd");
        long timeStart = formate.parse(nowyear + "-" + month + "-01").getTime();
        // 下月1日作为结束边界（宽松解析，13月即次年1月）
        long timeend = formate.parse(nowyear + "-" + (month + 1) + "-01").getTime();
        CMyDateTime stime = new CMyDateTime(timeStart);
        CMyDateTime etime = new CMyDateTime(timeend);
        // selectvalue is placed where the other queries put their column list, so the caller
        // decides which fields are loaded.
        WCMFilter filterquestiondept = new WCMFilter("", "Crtime >= ? and Crtime < ?", "", selectvalue);
        filterquestiondept.addSearchValues(stime);
        filterquestiondept.addSearchValues(etime);
        WorkOrders workOrders = WorkOrders.openWCMObjs(filterquestiondept);
        return workOrders;
    }
    /**
     * @param outputStream 方法功能描述: Excel导出各部门工单数
     */
    @Override
    public void exportAllDeptNum(ServletOutputStream outputStream) throws WCMException {
        // Runs one department query per group, matching an order's Department text against the
        // group name.
        Groups groups = queryAllDept();
        String deptname = "";
        int deptid=0;
        List<Map<String,Object>> listquestion = new ArrayList<>();
        int nSize =groups.size();
        for(int i=0;i<nSize;i++){
            Group group=(Group)groups.getAt(i);
             deptname = group.getName();
            int questiondeptnum = 0;
            WorkOrders workOrders = queryOrderByDept(deptname);
            // Groups with no orders are left out, so the sheet lists only departments that have at
            // least one order, for example 3 rows if 3 of 10 groups have orders.
            if (workOrders.size() > 0) {
                questiondeptnum = workOrders.size();
                Map<String, Object> map = new HashMap<>();
                map.put("questiondeptname", deptname);
                map.put("questionnum", questiondeptnum);
                listquestion.add(map);
            }
        }
        ExcelUtil.exportDeptNumExcel(listquestion, outputStream);
    }
    /**
     * 校验工单必填字段，通过的工单按操作类型更新状态并生成操作记录
     * @param ids
     */
    @Override
    public List<Map<String,Object>> checkOrdersFields(User _crrUser, String ids, String operate) throws WCMException {
        // Returns one map per loaded order with keys operationtype, orderno and deptname, or an
        // empty list when findByIds yields null.
        IOperRecordMgr recordMgr = (IOperRecordMgr) DreamFactory.createObjectById("IOperRecordMgr");
        WorkOrders workOrders=WorkOrders.findByIds(ids);
        List<Map<String,Object>> listmap = new ArrayList<>();
        if(workOrders!=null){
            int ctype = 0;
            String orderno ="";
            String Department ="";
            String SiteName ="";
            String ChannelName ="";
            String Qtype="";
            String Stype ="";
            CMyDateTime CrTime=null;
            int QuestionNum = 0;
            User CrUser= null;
            String LinkUrl="";
            String Description = "";
            for(int i=0;i<workOrders.size();i++) {
                Map<String,Object> map = new HashMap<>();
                WorkOrder wo = (WorkOrder) workOrders.getAt(i);
                orderno=wo.getOrderNO();
                ctype = wo.getCType(); //渠道
                // Null text fields become empty strings so the length checks below cannot throw,
                // and the map built from them never holds null for deptname.
                Department=wo.getDepartment() ==null ? "":wo.getDepartment();// 部门名称
                SiteName=wo.getSiteName()==null ? "":wo.getSiteName();// 站点名称
                ChannelName=wo.getChannelName()==null ? "":wo.getChannelName();// 栏目名称
                Qtype=wo.getQtype()==null ? "":wo.getQtype();//问题类型
                Stype=wo.getStype()==null ? "":wo.getStype();//问题二级分类
                CrTime=wo.getCrTime();//创建时间
                QuestionNum=wo.getQuestionNum();//问题数量
                CrUser=wo.getCrUser();//发起人
                LinkUrl=wo.getLinkUrl()==null ? "":wo.getLinkUrl();//工单链接
                Description=wo.getDescription()==null ? "":wo.getDescription();//问题描述
                //字段齐全时按操作类型变更状态，并生成操作记录
                if(ctype!=0&&Department.length()>0&&SiteName.length()>0&&ChannelName.length()>0&&!Qtype.equals("")&&Stype.length()>0&&CrTime!=null&&QuestionNum!=0&&CrUser!=null&&LinkUrl.length()>0&&Description.length()>0){
                    // The order is loaded again by id and changed in that copy, while the list
                    // entry keeps the values read from the batch.
                    WorkOrder workOrder = WorkOrder.findById(wo.getId());
                    // operate must not be null once an order passes the check. A value other than
                    // deruse or submit changes no status and writes no record, yet the time is
                    // still updated, the order is saved and the result is success.
                    if(operate.equals("deruse")){
                        workOrder.setStatusId(12);//采用送审 待处理==>待上报
                        OperRecord op = new OperRecord("采用送审", "网民监测采用");
                        recordMgr.saveRecord(op, workOrder);
                    }else if(operate.equals("submit")){
                        workOrder.setStatusId(11);//提交审核 待处理==>待审核
                        OperRecord op = new OperRecord("采用送审","提交审核");
                        recordMgr.saveRecord(op, workOrder);
                    }
                    workOrder.setOperTime(CMyDateTime.now());
                    workOrder.save(_crrUser);
                    map.put("operationtype","成功");
                }else{
                    map.put("operationtype","失败");
                }
                map.put("orderno",orderno);
                map.put("deptname",Department);
                listmap.add(map);
            }
        }
        return listmap;
    }

    @Override
    public void updateKpiWoStatus(String ids, String workOrderStatus) throws Exception {
        try {
            // Sends the ids and the new status as form parameters to the configured address.
            HttpClientBuddy httpClientBuddy = new HttpClientBuddy("utf-8");
            Map<String, Object> params = new HashMap<>();
            params.put("ids", ids);
            params.put("workOrderStatus", workOrderStatus);
            httpClientBuddy.doPost(WorkOrderConstans.kpiUpdateWoStatusUrl, params, true);
        } catch (Exception e) {
            // Any failure of the remote call, including a network error, is rethrown as
            // WCMException with the original as its cause.
            throw new WCMException("远程调用修改绩效考核工单状态失败！",e);
        }
    }

    @Override
    public void generateAndSaveOrderNo(User currUser, WorkOrder workOrder)throws Exception {
        try{
            // The order number is the current day as yyyyMMdd followed directly by the id with no
            // padding, so id 57 gives eight date digits then 57, and the id must already be set
            // when this runs.
            int id = workOrder.getId();
            CMyDateTime date=CMyDateTime.now();
            // 设置日期时间格式
            date.setDateTimeFormat("yyyyMMdd");
            String dateTimeAsString =  date.getDateTimeAsString()+ String.valueOf(id);
            workOrder.setOrderNO(dateTimeAsString);
            workOrder.save(currUser);
        }catch (Exception e){
            // Any failure in building or saving the number is wrapped the same way.
            throw new WCMException("保存工单编号失败！！",e);
        }
    }

    /**
     * @param loginUser
     * @param outputStream 方法功能描述: Excel导出自我评估统计数
     */
    @Override
    public void exportSelfAssessmentExcel(MethodContext methodContext, User loginUser, ServletOutputStream outputStream) throws Exception {
        // Delegates fully to ExcelUtil, which receives the request context and the login user to
        // build the self assessment figures.
        ExcelUtil.exportSelfAssessmentExcel(methodContext,loginUser,outputStream);
    }
}
