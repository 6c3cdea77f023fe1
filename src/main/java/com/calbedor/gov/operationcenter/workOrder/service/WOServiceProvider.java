/*
 * Exposes the operation-center work-order workflow and the self-assessment report features as
 * service methods that each take a MethodContext and act for the user returned by
 * ContextHelper.getLoginUser. Most work-order actions load a WorkOrder by the request's object id,
 * change it, pass it to IWorkOrderMgr for the state change, then store an OperRecord through
 * IOperRecordMgr and write a SimpleLogServer entry, so the operation history follows the
 * transition. Users, roles and groups are fetched through JSPRequestProcessor calls to the
 * gov_user, gov_role and gov_group services, and the role names found decide which orders query
 * returns. Report methods read channel, template, group and date settings from
 * IOperationCenterConfigMgr and save or read MetaViewData records in the configured channel.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightOperationCenterObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.IMetaViewDataMgr;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.gov.editorcenter.document.IGovDocumentMgr;
import com.calbedor.gov.operationcenter.configmgmt.persistent.OperationCenterConfig;
import com.calbedor.gov.operationcenter.configmgmt.service.IOperationCenterConfigMgr;
import com.calbedor.gov.operationcenter.enums.OperationStatusEnum;
import com.calbedor.gov.operationcenter.enums.OperationTypeEnum;
import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecord;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrder;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrders;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogServer;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class WOServiceProvider implements ISelfDefinedServiceProvider, ISaveServiceProvider, IQueryServiceProvider {
    private IWorkOrderMgr workOrderMgr;
    private IOperRecordMgr operRecordMgr;
    /**
     * Used only by addLog, which writes per-order operation entries separate from the
     * SimpleLogServer lines the public methods write.
     */
    private LogServer oLoggerServer;
    private IAuthServer iAuthServer;
    /**
     * Source of every configuration value read here: SUSPENDTIME, DELAYTIME, GROUPPARENTID and the
     * ZPBG keys for report channel, template and reporting period.
     */
    private IOperationCenterConfigMgr operationCenterConfigMgr;
    private IMetaViewEmployerMgr moEmployerMgr;
    private IGovDocumentMgr moGovDocumentMgr;
    private DocumentMgr moDocumentMgr;
    private IMetaViewDataMgr moViewDataMgr;

    /**
     * Looks up each collaborator once by its factory id and keeps it for the life of this
     * instance. A failed lookup leaves a field null, and the first method that uses that field
     * then fails.
     */
    public WOServiceProvider() {
        this.workOrderMgr = (IWorkOrderMgr) DreamFactory.createObjectById("IWorkOrderMgr");
        this.operRecordMgr = (IOperRecordMgr) DreamFactory.createObjectById("IOperRecordMgr");
        this.oLoggerServer = (LogServer) DreamFactory.createObjectById("ILogServer");
        this.iAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
        this.operationCenterConfigMgr = (IOperationCenterConfigMgr) DreamFactory.createObjectById("IOperationCenterConfigMgr");
        this.moEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
        this.moGovDocumentMgr = (IGovDocumentMgr) DreamFactory.createObjectById("IGovDocumentMgr");
        this.moDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        this.moViewDataMgr = (IMetaViewDataMgr) DreamFactory.createObjectById("IMetaViewDataMgr");
    }


    /**
     * Builds a flat map of the login user's name, nickname, mobile, group names and roles. Roles
     * are joined into one comma-separated value rather than returned as objects.
     */
    public Map<String, Object> getUserInfo(MethodContext methodContext) throws WCMException {

        User user = ContextHelper.getLoginUser();
        Map<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("username", user.getName());
        userInfoMap.put("nickname", user.getNickName());
        userInfoMap.put("mobile", user.getMobile());

        userInfoMap.put("group", user.getGroupNames());
        Roles roles = user.getRoles();

        StringBuilder userRoles = new StringBuilder();
        // Walks the roles from the last index down to zero, so the names come out in reverse
        // order. With roles A, B, C the result is "C,B,A": a comma follows every name while length
        // is still above 1, so none trails the last one.
        for (int length = roles.size(); length > 0; length--) {
            Role role = (Role) roles.getAt(length - 1);
            userRoles.append(role.getName());
            if (length > 1) {
                userRoles.append(",");
            }

        }
        // The StringBuilder itself is stored, not a String, so callers receive whatever its
        // serialisation yields.
        userInfoMap.put("roles", userRoles);

        return userInfoMap;

    }

    /**
     * Delegates to the gov_right service to list the operation keys the login user is authorised
     * for, limited to the operation-center module value from AuthConstants.
     */
    public List<Map<String, Object>> getModules(MethodContext methodContext) throws WCMException {

        User user = ContextHelper.getLoginUser();

        JSPRequestProcessor processor = new JSPRequestProcessor();
        HashMap<String, Object> hParameters = new HashMap<>();
        hParameters.put("UserId", user.getId());
        hParameters.put("SysModule", AuthConstants.WcmModule.OPERATIONCENTER.value);
        return (List<Map<String, Object>>) processor.excute("gov_right", "queryAuthorizedOprKeysByUser", hParameters);

    }

    /**
     * Adds the users in the USERIDS request value to the dispatcher role "工单分派员", found by name
     * through getRoleByName. Any failure, including a missing role, is rethrown as a WCMException
     * carrying the original message.
     */
    public Reports authorization(MethodContext methodContext) throws WCMException {
        try {
            JSPRequestProcessor processor = new JSPRequestProcessor();
            HashMap<String, Object> hParameters = new HashMap<>();
            Role role = getRoleByName("工单分派员");
            hParameters.put("ROLEID", role.getId());
            hParameters.put("USERIDS", methodContext.getValue("USERIDS"));
            return (Reports) processor.excute("gov_role", "addUsers", hParameters);
        } catch (Exception e) {
            throw new WCMException("授权失败！" + e.getMessage());
        }
    }


    /**
     * Mirror of authorization: removes the USERIDS users from the same dispatcher role, with the
     * same wrapping of every failure.
     */
    public Reports removeAuthorization(MethodContext methodContext) throws WCMException {
        try {
            JSPRequestProcessor processor = new JSPRequestProcessor();
            HashMap<String, Object> hParameters = new HashMap<>();
            Role role = getRoleByName("工单分派员");
            hParameters.put("ROLEID", role.getId());
            hParameters.put("USERIDS", methodContext.getValue("USERIDS"));
            return (Reports) processor.excute("gov_role", "removeUsers", hParameters);
        } catch (Exception e) {
            throw new WCMException("解除授权失败！" + e.getMessage());
        }
    }


    /**
     * Lists the users in the login user's group who hold the dispatcher role and whose role grant
     * was made by this user, passed as ROLEAUTHORIZERID. The user is reloaded through gov_user so
     * its groups are read from that service's result.
     */
    public Users getAuthorizedUsers(MethodContext methodContext) throws WCMException {

        User loginUser = ContextHelper.getLoginUser();
        try {
            JSPRequestProcessor processor = new JSPRequestProcessor();
            HashMap<String, Object> hParameters = new HashMap<>();
            hParameters.put("USERID", loginUser.getId());
            User userInfo = (User) processor.excute("gov_user", "findUserById", hParameters);

            if (userInfo.getGroups().size() <= 0) {
                throw new WCMException("当前用户没有分组!");
            }

            // Only the first group counts; a user in several groups is treated as belonging to
            // that one alone.
            int groupId = userInfo.getGroups().getAt(0).getId();

            hParameters.clear();
            hParameters.put("GROUPID", groupId);
            hParameters.put("ROLEAUTHORIZERID", userInfo.getId());

            Role role = getRoleByName("工单分派员");
            hParameters.put("ROLEID", role.getId());
            // Turns off page info in the JSON result before the query, so the response carries the
            // user list without paging data.
            WCMJSONHelper.setJSONResultContainsPageInfo(false);
            return (Users) processor.excute("gov_user", "queryUsersNoAuth", hParameters);
        } catch (Exception e) {
            throw new WCMException("获取用户失败！" + e.getMessage());
        }
    }


    /**
     * Starts from every user in the login user's first group and filters the list in memory,
     * returning those who may be given the dispatcher role.
     */
    public Users getCanAuthorizeUsers(MethodContext methodContext) throws WCMException {

        User loginUser = ContextHelper.getLoginUser();
        try {
            JSPRequestProcessor processor = new JSPRequestProcessor();
            HashMap<String, Object> hParameters = new HashMap<>();
            hParameters.put("USERID", loginUser.getId());
            User userInfo = (User) processor.excute("gov_user", "findUserById", hParameters);

            if (userInfo.getGroups().size() <= 0) {
                throw new WCMException("当前用户没有分组!");
            }

            int groupId = userInfo.getGroups().getAt(0).getId();

            hParameters.clear();
            hParameters.put("GROUPID", groupId);
            Users users = (Users) processor.excute("gov_user", "queryUsersNoAuth", hParameters);
            // 只保留本组中是工单处理员、不是工单分派员且不是当前用户的用户
            for (int size = users.size(); size > 0; size--) {
                // Iterates from the end so that removing the current user never shifts an element
                // that has not been checked yet.
                User user = (User) users.getAt(size - 1);
                Roles roles = user.getRoles();
                // Role names are concatenated with no separator, so the contains checks below test
                // substrings of one joined string. A user with roles "工单处理员" and "工单录入员" yields
                // "工单处理员工单录入员", which passes the first check.
                String roleNames = "";
                for (int j = 0; j < roles.size(); j++) {
                    Role role = (Role) roles.getAt(j);
                    String roleName = role.getName();
                    roleNames = roleNames + roleName;
                }
                // A user is dropped when the handler role is absent, when the dispatcher role is
                // already present, or when the name equals the login user's name.
                if (!roleNames.contains("工单处理员") || roleNames.contains("工单分派员") || userInfo.getName().equals(user.getName())) {
                    users.remove(user, false);
                }
            }

            WCMJSONHelper.setJSONResultContainsPageInfo(false);
            return users;
        } catch (Exception e) {
            throw new WCMException("获取用户失败！" + e.getMessage());
        }
    }



    /**
     * Creates or updates an order from the request and returns its id. The order is saved before
     * generateAndSaveOrderNo runs, so the number is produced for a persisted order that already
     * has an id.
     */
    @Override
    public int save(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        WorkOrder workOrder = setWorkOrderByMethodContext(loginUser, methodContext);
        workOrder.setOperTime(CMyDateTime.now());
        workOrder.save(loginUser);
        workOrderMgr.generateAndSaveOrderNo(loginUser, workOrder);
        // Only an order with stype "更新监测" sets its linked KPI work-order status to "1" here;
        // saveOrder and deruse also cover "敏感信息".
        if ("更新监测".equals(workOrder.getStype())) {
            this.workOrderMgr.updateKpiWoStatus(String.valueOf(workOrder.getKpiWoId()), "1");
        }
        int id = workOrder.getId();
        // The log entry records the id read after saving, so a new order is logged with its
        // assigned id.
        SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                "保存工单", "保存ID为[" + id + "]的工单", workOrder.getClass().getName());
        return id;
    }

    /**
     * Same sequence as save, but returns the saved WorkOrder and also updates the KPI status for
     * stype "敏感信息".
     */
    public WorkOrder saveOrder(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        WorkOrder workOrder = setWorkOrderByMethodContext(loginUser, methodContext);
        workOrder.setOperTime(CMyDateTime.now());
        workOrder.save(loginUser);
        workOrderMgr.generateAndSaveOrderNo(loginUser, workOrder);
        if ("更新监测".equals(workOrder.getStype()) || "敏感信息".equals(workOrder.getStype())) {
            workOrderMgr.updateKpiWoStatus(String.valueOf(workOrder.getKpiWoId()), "1");
        }
        int id = workOrder.getId();
        SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                "保存工单", "保存ID为[" + id + "]的工单", workOrder.getClass().getName());
        return workOrder;
    }

    /**
     * Returns the orders visible to the login user. It first builds one WCMFilter from the request
     * plus default conditions, then either runs it as is (administrators and auditors) or narrows
     * it per role and merges the results.
     */
    @Override
    public WorkOrders query(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        // 检验按状态查询时的模块权限
        int statusId = 0;
        // A blank statusId leaves statusId at 0, which later lets the dispatcher branch add its
        // own status exclusion. A non-numeric value throws NumberFormatException.
        if (StringUtils.isNotBlank(methodContext.getValue("statusId"))) {
            statusId = Integer.valueOf(methodContext.getValue("statusId"));
            // Only statuses 11 to 20 inclusive are guarded. Each maps to an operation key through
            // OperationStatusEnum, and the user passes as administrator or with that right granted
            // either directly or on the default operation-center right object.
            if (statusId > 10 && statusId < 21) {
                String operationKey = findOperkeysByStatusId(statusId);
                if (!loginUser.isAdministrator() && !iAuthServer.hasRight(loginUser, operationKey) && !iAuthServer.hasRight(loginUser, getDefaultRightObj(), operationKey)) {
                    throw new AuthError("您没有查看此模块的权限！！！");
                }
            }
        }

        WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWORKORDER");
        // Unless the request sends isRemove, only rows with isRemove = 0 are returned, so removed
        // orders appear only when the caller asks for them.
        if (StringUtils.isBlank(methodContext.getValue("isRemove"))) {
            if (StringUtils.isNotBlank(filter.getWhere())) {
                filter.setWhere(filter.getWhere() + " and isRemove = 0 ");
            } else {
                filter.setWhere(" isRemove = 0 ");
            }
        }
        // When no orderBy is sent, newest-created first is appended after any order the filter
        // already has.
        if (StringUtils.isBlank(methodContext.getValue("orderBy"))) {
            if (StringUtils.isNotBlank(filter.getOrder())) {
                filter.setOrder(filter.getOrder() + ",crTime desc");
            } else {
                filter.setOrder(" crTime desc ");
            }
        }

        // This tests for null, not blank. With no statusId parameter, status 10, the status
        // setWorkOrderByMethodContext gives to new orders, is hidden; a blank but present value
        // adds no status condition at all.
        if (methodContext.getValue("statusId") == null) {
            if (StringUtils.isNotBlank(filter.getWhere())) {
                filter.setWhere(filter.getWhere() + " and statusId != 10 ");
            } else {
                filter.setWhere(" statusId != 10 ");
            }
        }

        WorkOrders workOrders = null;
        //系统管理员直接返回所有的数据
        if (!loginUser.isAdministrator()) {
            //获取现在的角色
            Roles roles = loginUser.getRoles();
            String[] roleNames = new String[roles.size()];
            for (int i = 0; i < roles.size(); i++) {
                Role role = (Role) roles.getAt(i);
                roleNames[i] = role.getName();
            }
            // Arrays.toString turns the names into one string such as "[工单录入员, 工单处理员]", and each
            // role check below is a substring match on it.
            String roleNameStr = Arrays.toString(roleNames);

            //用户是工单审核员，不区分部门
            if (roleNameStr.contains("工单审核员")) {
                // An auditor sees every order matching the base filter across departments and
                // returns before the department condition is added.
                workOrders = workOrderMgr.queryOrders(filter);
                return workOrders;
            }

            // The department condition uses the user's first group name, matched against the
            // department column of the order.
            Group group = (Group) loginUser.getGroups().getAt(0);

            if (group != null) {
                filter.setWhere(filter.getWhere() + " and department = '" + group.getName() + "' ");
            }

            boolean exist = false;
            //用户是工单录入员
            if (roleNameStr.contains("工单录入员")) {
                // The clerk query runs on a clone, so its creator condition does not leak into the
                // dispatcher and handler filters. exist becomes true only if it found at least one
                // order.
                WCMFilter tempFilter = (WCMFilter) filter.clone();
                tempFilter.setWhere(tempFilter.getWhere() + " AND CRUSER = '" + loginUser.getName() + "' ");
                workOrders = workOrderMgr.queryOrders(tempFilter);
                if (workOrders.size() > 0) {
                    exist = true;
                }
            }

            //用户工单分派员
            if (roleNameStr.contains("工单分派员")) {
                // With no statusId requested, a dispatcher does not see orders in status 11. This
                // clause is added to the shared filter, so the handler clone below inherits it
                // when the user also has the dispatcher role.
                if (statusId == 0) {
                    filter.setWhere(filter.getWhere() + " and statusId != " + "'" + 11 + "'");
                }
                // If earlier branches already produced rows, this role's rows are appended to that
                // collection; otherwise they become the result. An empty clerk result is replaced,
                // not merged.
                if (exist) {
                    workOrders.addElements(workOrderMgr.queryOrders(filter));
                } else {
                    workOrders = workOrderMgr.queryOrders(filter);
                    exist = true;
                }
            }

            //用户是工单处理员
            if (roleNameStr.contains("工单处理员")) {
                // Handlers see only orders assigned to them by SOLVEUSERNAME, still within the
                // user's department.
                WCMFilter tempFilter = (WCMFilter) filter.clone();
                tempFilter.setWhere(tempFilter.getWhere() + " AND SOLVEUSERNAME = '" + loginUser.getName() + "' ");
                if (exist) {
                    workOrders.addElements(workOrderMgr.queryOrders(tempFilter));
                } else {
                    workOrders = workOrderMgr.queryOrders(tempFilter);
                }
            }
        } else {
            workOrders = workOrderMgr.queryOrders(filter);
        }

        // A non-administrator who has none of the auditor, clerk, dispatcher or handler role names
        // reaches here with workOrders still null.
        return workOrders;
    }

    /**
     * Loads one order by a positive object id and adds display labels for its parent question
     * type, question type and source type into its properties. Ids of zero or below and unknown
     * ids raise ParameterError.
     */
    public WorkOrder findOrderById(MethodContext methodContext) throws Exception {
        int objectId = methodContext.getObjectId();
        if (objectId > 0) {
            WorkOrder workOrder = WorkOrder.findById(objectId);
            if (workOrder != null) {

                // QParentType and Qtype are stored as numeric strings; a non-numeric or null value
                // throws NumberFormatException before the order is returned.
                int qParentTypeIndex = Integer.parseInt(workOrder.getQParentType());
                if (StringUtils.isNotBlank(WorkOrder.questionTypeEnum.getValue(qParentTypeIndex))) {
                    workOrder.getProperties().put("QPARENTTYPE", WorkOrder.questionParentTypeEnum.getValue(qParentTypeIndex));
                }

                int qTypeIndex = Integer.parseInt(workOrder.getQtype());
                if (StringUtils.isNotBlank(WorkOrder.questionTypeEnum.getValue(qTypeIndex))) {
                    workOrder.getProperties().put("QTYPE", WorkOrder.questionTypeEnum.getValue(qTypeIndex));
                }
                workOrder.getProperties().put("sType", workOrder.getStype());
                return workOrder;
            } else {
                throw new ParameterError("您查询的ID不存在![ObjectId=" + methodContext.getObjectId() + "]");
            }
        } else {
            throw new ParameterError("请输入有效的ID![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }


    /**
     * Passes the comma-separated id list straight to the manager. Only a null list is rejected; an
     * empty string goes through.
     */
    public ApiResult removeOrders(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String objectIds = methodContext.getObjectIds();
        if (objectIds != null) {
            workOrderMgr.removeOrders(loginUser, objectIds);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "删除工单", "删除了id为[" + objectIds + "]的工单", "");
            return new ApiResult();
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectIds() + "]");
        }
    }

    /**
     * Restores the listed orders through the manager; validation matches removeOrders.
     */
    public ApiResult recoverOrders(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String objectIds = methodContext.getObjectIds();
        if (objectIds != null) {
            workOrderMgr.recoverOrders(loginUser, objectIds);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "还原工单", "还原了id为[" + objectIds + "]条工单", "");
            return new ApiResult();
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectIds() + "]");
        }
    }

    /**
     * Permanent deletion through deleteOrders, as distinct from removeOrders; the same null-only
     * check applies.
     */
    public ApiResult deleteOrders(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String objectIds = methodContext.getObjectIds();
        if (objectIds != null) {
            workOrderMgr.deleteOrders(loginUser, objectIds);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "彻底删除工单", "彻底删除了id为[" + objectIds + "]的工单", "");
            return new ApiResult();
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectIds() + "]");
        }
    }


    /**
     * Streams a spreadsheet of the listed orders to the response. Any failure is rethrown as
     * IOException with the original message, and the output stream is closed in the finally block
     * on success and failure alike.
     */
    public void exportOrders(MethodContext methodContext) throws IOException {
        HttpServletResponse response = methodContext.getServiceContext().getResponse();
        ServletOutputStream outputStream = response.getOutputStream();
        try {
            String objectIds = methodContext.getObjectIds();
            response.setContentType("application/x-execl");
            // The file name bytes come from the platform default charset and are read back as
            // UTF-8 for the header.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String("工单列表.xls".getBytes(), "UTF-8"));
            workOrderMgr.exportOrders(objectIds, outputStream);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "导出工单", "导出了id为[" + objectIds + "]的工单", "");
        } catch (Exception e) {
            throw new IOException("导出工单失败！" + e.getMessage());
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }


    /**
     * Sends an order to audit and records the "采用送审" operation. An object id of 0 first runs save
     * with the same context, so a new order is created at status 10 and then sent.
     */
    public ApiResult sendToAudit(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();
        if (orderId == 0) {
            orderId = save(methodContext);
        }
        WorkOrder workOrder = WorkOrder.findById(orderId);
        if (workOrder != null) {
            workOrderMgr.sendToAudit(loginUser, workOrder);
            OperRecord op = new OperRecord("采用送审", "采用送审");
            operRecordMgr.saveRecord(op, workOrder);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "工单采用送审", "采用送审了id为[" + orderId + "]的工单", "");
            return new ApiResult();
        } else {
            throw new WCMException("工单不存在！[ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Returns the handler-role users in the login user's first group as a map from user id string
     * to user name, suited to a selection list for distribute.
     */
    public Map<String, Object> queryOperators(MethodContext methodContext) throws WCMException {

        User loginUser = ContextHelper.getLoginUser();
        try {
            JSPRequestProcessor processor = new JSPRequestProcessor();
            HashMap<String, Object> hParameters = new HashMap<>();
            hParameters.put("USERID", loginUser.getId());
            User userInfo = (User) processor.excute("gov_user", "findUserById", hParameters);

            if (userInfo.getGroups().size() <= 0) {
                throw new WCMException("当前用户没有分组!");
            }

            int groupId = userInfo.getGroups().getAt(0).getId();
            hParameters.clear();
            hParameters.put("GROUPID", groupId);
            Role role = getRoleByName("工单处理员");
            hParameters.put("ROLEID", role.getId());
            // Asks the JSON helper to leave role and group details out of the serialised users.
            WCMJSONHelper.setJSONSpecial("ROLES", "false");
            WCMJSONHelper.setJSONSpecial("GROUPS", "false");
            Users users = (Users) processor.excute("gov_user", "queryUsersNoAuth", hParameters);
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < users.size(); i++) {
                User user = (User) users.getAt(i);
                map.put(String.valueOf(user.getId()), user.getName());
            }
            return map;
        } catch (Exception e) {
            throw new WCMException("获取用户失败！" + e.getMessage());
        }
    }


    /**
     * Assigns an order to the user named in solveUserName. The dispatcher name is set on the order
     * before distributeOrder, so the manager receives it together with the assignee.
     */
    public ApiResult distribute(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();
        String solveUserName = methodContext.getValue("solveUserName");

        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {
                workOrder.setDistributeUserName(loginUser.getName());
                workOrderMgr.distributeOrder(loginUser, solveUserName, workOrder);

                OperRecord op = new OperRecord("分派工单", methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "分派工单", "分派了id为[" + orderId + "]的工单到" + solveUserName + "这个用户", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Records a request to suspend the order; the manager performs the state change and the
     * OperDesc text becomes the record's description.
     */
    public ApiResult applySuspend(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();

        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {

                workOrderMgr.applySuspendOrder(loginUser, workOrder);
                OperRecord op = new OperRecord("申请挂起工单", methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "申请挂起工单", "申请挂起了id为[" + orderId + "]的工单", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Abandons every order in ObjectIds and writes one OperRecord and one addLog entry per order
     * found. The orders are looked up before the blank check, and a blank list ends in the
     * not-found exception.
     */
    public ApiResult abandon(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String objectIds = methodContext.getObjectIds();
        WorkOrders workOrders = WorkOrders.findByIds(objectIds);
        if (StringUtils.isNotBlank(objectIds)) {
            if (workOrders != null) {
                workOrderMgr.abondonOrder(loginUser, methodContext.getObjectIds());
                // A single OperRecord instance is passed to saveRecord for each order in the loop.
                OperRecord op = new OperRecord("废置", "废置成功！");
                for (int i = 0; i < workOrders.size(); i++) {
                    WorkOrder workOrder = (WorkOrder) workOrders.getAt(i);
                    operRecordMgr.saveRecord(op, workOrder);
                    addLog("workorder.wangminjiance.abandon", workOrder);
                }
            }
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "废置工单", "废置了id为[" + objectIds + "]的工单", "");
            return new ApiResult();
        } else {
            throw new WCMException("您查询的工单不存在！");
        }
    }

    /**
     * Suspends an order and pushes its deadline later by the SUSPENDTIME setting. The setting is
     * read before the id is checked, and a non-numeric value throws NumberFormatException.
     */
    public ApiResult suspend(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();
        String delayDays = operationCenterConfigMgr.findValueByConfigKey("SUSPENDTIME");
        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {
                CMyDateTime limitSolveTime = workOrder.getLimitSolveTime();
                // dateAdd with field code 3 and the configured count; with SUSPENDTIME "5" the
                // call is dateAdd(3, 5) on the current deadline. A null deadline fails here.
                limitSolveTime = limitSolveTime.dateAdd(3, Integer.parseInt(delayDays));
                workOrder.setLimitSolveTime(limitSolveTime);
                workOrderMgr.suspendOrder(loginUser, workOrder);
                OperRecord op = new OperRecord("挂起工单", methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "挂起工单", "挂起了id为[" + orderId + "]的工单", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Records a request to end a suspension; the manager changes the state and the OperDesc text
     * is stored with the record.
     */
    public ApiResult applyBreakSuspend(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();

        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {

                workOrderMgr.applyBreakSuspendOrder(loginUser, workOrder);
                OperRecord op = new OperRecord("申请结束挂起工单", methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "申请结束挂起工单", "申请结束挂起了id为[" + orderId + "]的工单", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Approves ending a suspension; unlike suspend it leaves the deadline unchanged.
     */
    public ApiResult breakSuspend(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();

        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {
                workOrderMgr.breakSuspendOrder(loginUser, workOrder);
                OperRecord op = new OperRecord("同意结束挂起工单", methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "结束挂起工单", "结束挂起了id为[" + orderId + "]的工单", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Marks an order solved through the manager and stores the OperDesc text with the record.
     */
    public ApiResult solve(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();

        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {
                workOrderMgr.solveOrder(loginUser, workOrder);
                OperRecord op = new OperRecord("解决工单", methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "解决工单", "解决了id为[" + orderId + "]的工单", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Re-audits an order. IsQualified 1 records "复审合格", any other number "复审不合格", and a missing or
     * non-numeric value throws NumberFormatException. The linked KPI status is then set to "2",
     * where saving sets "1".
     */
    public ApiResult reAudit(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        int orderId = methodContext.getObjectId();
        if (orderId > 0) {
            WorkOrder workOrder = WorkOrder.findById(orderId);
            if (workOrder != null) {
                int isQualified = Integer.parseInt(methodContext.getValue("IsQualified"));
                String operName;
                if (isQualified == 1) {
                    operName = "复审合格";
                } else {
                    operName = "复审不合格";
                }
                // The flag is put on the order before reAudit so the manager receives the verdict
                // with the object.
                workOrder.setProperty("ISQUALIFIED", isQualified);
                workOrderMgr.reAudit(loginUser, workOrder);
                OperRecord op = new OperRecord(operName,
                        methodContext.getValue("OperDesc"));
                operRecordMgr.saveRecord(op, workOrder);
                workOrderMgr.updateKpiWoStatus(String.valueOf(workOrder.getKpiWoId()), "2");
                SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                        "复审工单", "复审了id为[" + orderId + "]的工单", "");
                return new ApiResult();
            } else {
                throw new WCMException("您查询的工单不存在！");
            }
        } else {
            throw new WCMException("工单ID为空![ObjectId=" + methodContext.getObjectId() + "]");
        }
    }

    /**
     * Approves an order and sets its deadline from the creation time, not the audit time. A
     * missing ObjectId defaults to 0, which finds no order and ends in the not-found exception.
     */
    public ApiResult audit(MethodContext methodContext) throws CMyException {
        User loginUser = ContextHelper.getLoginUser();
        int nOrderId = methodContext.getValue("ObjectId", 0);
        WorkOrder order = WorkOrder.findById(nOrderId);
        if (order != null) {


            // Same dateAdd field code 3 as suspend, with a fixed count of 7 applied to getCrTime.
            order.setLimitSolveTime(order.getCrTime().dateAdd(3, 7));
            OperRecord record = new OperRecord("审核通过", methodContext.getValue("OperDesc"));
            order.setAuditUserName(loginUser.getName());
            workOrderMgr.auditOrder(loginUser, order);
            operRecordMgr.saveRecord(record, order);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "审核工单", "审核了id为[" + nOrderId + "]的工单", "");
            return new ApiResult();
        } else {
            throw new WCMException("您查询的工单不存在");
        }
    }

    /**
     * Sends an order back along one of seven paths chosen by Node, each setting a new status and
     * operation name, then saves through untreadOrder and records the step.
     */
    public ApiResult untread(MethodContext methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        int nOrderId = methodContext.getValue("ObjectId", 0);
        //操作名称
        String nOperName = "";
        //状态节点
        String nNode = methodContext.getValue("Node");
        //操作类型
        String operKeys = "";
        WorkOrder order = WorkOrder.findById(nOrderId);
        if (order != null) {
            // Switching on a null String throws NullPointerException, so a request without Node
            // fails here.
            switch (nNode) {
                case "1"://审核不通过
                    // Orders entered by hand ("人工录入") go back to status 21, all others to 20.
                    if (order.getStype().equals("人工录入")) {
                        order.setStatusId(21);
                    } else {
                        order.setStatusId(20);
                    }
                    order.setAuditUserName("");
                    nOperName = "审核不通过";
                    operKeys = "daifenpai.daijiejue";
                    break;
                case "2"://申请退回
                    order.setStatusId(15);
                    order.setDistributeUserName("");
                    nOperName = "申请退回";
                    operKeys = "daifenpai.shenqingtuihui";
                    break;
                case "3"://审核不通过
                    order.setStatusId(12);
                    nOperName = "审核不通过";
                    operKeys = "shenqingtuihui.daifenpai";
                    break;
                case "4"://拒绝挂起
                    order.setStatusId(12);
                    nOperName = "拒绝挂起工单";
                    operKeys = "daiguaqi.daifenpai";
                    break;
                case "5"://拒绝结束挂起
                    order.setStatusId(18);
                    nOperName = "拒绝结束挂起工单";
                    operKeys = "shenqingjieshuguaqi.yiguaqi";
                    break;
                case "6"://退回重新分派
                    order.setStatusId(12);
                    order.setSolveUserName("");
                    nOperName = "退回重新分派";
                    operKeys = "daijiejue.daifenpai";
                    break;
                case "7"://复审不合格，退回解决
                    order.setStatusId(13);
                    order.setIsOnePass(1);
                    nOperName = "退回解决";
                    operKeys = "daifushen.daijiejue";
                    break;
                // An unknown Node leaves the status untouched and the operation name empty, yet
                // the order is still saved, recorded and logged.
                default:
                    break;
            }

            OperRecord record = new OperRecord(nOperName, methodContext.getValue("OperDesc"));
            workOrderMgr.untreadOrder(loginUser, order);
            operRecordMgr.saveRecord(record, order);
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "退回工单", "退回了id为[" + nOrderId + "]的工单，退回操作为[" + operKeys + "]", "");
            return new ApiResult();
        } else {
            throw new WCMException("您查询的工单不存在");
        }
    }

    /**
     * Writes an operation entry through the injected log server, describing the order by id and
     * order number and using the type description for code 1 from OperationTypeEnum.
     */
    private void addLog(String sOprKey, WorkOrder order) {
        String sOprDesc = "[工单信息ID=" + order.getId() + "][工单编码=" + order.getOrderNO() + "]";
        User loginUser = ContextHelper.getLoginUser();
        String sOperationTypeDesc = OperationTypeEnum.getOperationTypeDesc(1);
        this.oLoggerServer.operation(loginUser, CMyDateTime.now(), sOprKey, sOprDesc, sOperationTypeDesc);
    }


    /**
     * Returns two counts: departments with orders from queryOrderDeptNum and all departments from
     * queryAllDept.
     */
    public Map<String, Object> queryInQuestionCount(MethodContext methodContext) throws WCMException {
        int nSize = this.workOrderMgr.queryOrderDeptNum();
        Groups groups = this.workOrderMgr.queryAllDept();
        int size = groups.size();
        Map<String, Object> map = new HashMap<>();
        map.put("questionDeptNum", nSize);
        map.put("allDeptNum", size);
        return map;
    }


    /**
     * Produces one entry per month of the current year, from 1 up to the month value CMyDateTime
     * returns, each counting the distinct departments with orders in that month.
     */
    public List<Map<String, Object>> queryInNumMonitor(MethodContext methodContext) throws Exception {
        CMyDateTime time = CMyDateTime.now();
        int nowYear = time.getYear();
        int nowMonth = time.getMonth();

        List<Map<String, Object>> listMonitor = new ArrayList();
        String selectValue = "DISTINCT  Department";
        for (int i = 1; i <= nowMonth; i++) {
            int nSize = 0;
            WorkOrders workOrders = this.workOrderMgr.queryOrderByMonth(selectValue, nowYear, i);
            nSize = workOrders.size();
            Map<String, Object> map = new HashMap();
            map.put("questionDeptNum", Integer.valueOf(nSize));
            map.put("month", Integer.valueOf(i));
            listMonitor.add(map);
        }
        return listMonitor;
    }


    /**
     * Lists each department with at least one order, giving id, name and order count; departments
     * without orders are left out.
     */
    public List<Map<String, Object>> queryInQuestionDept(MethodContext methodContext) throws WCMException {
        Groups groups = this.workOrderMgr.queryAllDept();
        List<Map<String, Object>> listQuestion = new ArrayList();
        int nSize = groups.size();
        for (int i = 0; i < nSize; i++) {
            Group group = (Group) groups.getAt(i);
            String deptName = group.getName();
            int deptId = group.getId();
            WorkOrders workOrders = this.workOrderMgr.queryOrderByDept(deptName);
            if (workOrders.size() > 0) {
                int questionDeptNum = workOrders.size();

                Map<String, Object> map = new HashMap();
                if (questionDeptNum > 0) {
                    map.put("deptId", Integer.valueOf(deptId));
                    map.put("questionDeptName", deptName);
                    map.put("questionNum", Integer.valueOf(questionDeptNum));
                }
                listQuestion.add(map);
            }
        }
        return listQuestion;
    }


    /**
     * Streams the department order statistics as a spreadsheet. The stream is closed only after a
     * successful export, since no finally block surrounds it.
     */
    public ApiResult exportAllDeptNum(MethodContext methodContext) throws Exception {
        HttpServletResponse response = methodContext.getServiceContext().getResponse();
        response.setContentType("application/x-execl");
        response.setHeader("Content-Disposition", "attachment;filename=" + new String("检测发现问题单位工单数量统计.xls".getBytes(), "ISO-8859-1"));
        ServletOutputStream outputStream = response.getOutputStream();
        this.workOrderMgr.exportAllDeptNum(outputStream);
        if (outputStream != null) {
            outputStream.close();
        }
        return new ApiResult();
    }

    /**
     * Adopts orders and returns the manager's field check results. A single id (no comma) is
     * loaded, or for id 0 or below a new order is built from the request and saved, then numbered.
     * A list with commas goes straight to the check.
     */
    public ApiResult deruse(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        WorkOrder workOrder;
        String objectIds = methodContext.getObjectIds();
        // A null ObjectIds throws NullPointerException here, and a blank single value fails in
        // parseInt.
        if (!objectIds.contains(",")) {
            int orderId = Integer.parseInt(objectIds);
            if (orderId > 0) {
                workOrder = WorkOrder.findById(orderId);
            } else {
                workOrder = new WorkOrder();
                methodContext.setObjectId(orderId);
                String[] pLogicFields = new String[]{"ObjectId"};
                WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, workOrder, pLogicFields);
                workOrder.save(loginUser);
            }
            if (workOrder != null) {
                if ("更新监测".equals(workOrder.getStype()) || "敏感信息".equals(workOrder.getStype())) {
                    this.workOrderMgr.updateKpiWoStatus(String.valueOf(workOrder.getKpiWoId()), "1");
                }
                workOrderMgr.generateAndSaveOrderNo(loginUser, workOrder);
                // The id list is replaced with the saved order's id, so a newly created order is
                // the one checked and logged.
                objectIds = String.valueOf(workOrder.getId());
            }
        }
        if (StringUtils.isNotBlank(objectIds)) {
            List<Map<String, Object>> listMap = workOrderMgr.checkOrdersFields(loginUser, objectIds, "deruse");
            SimpleLogServer.operation(LogConstant.Module.OPERATIONCENTER.desc, LogUserUtil.getLogUser(),
                    "采用工单", "采用了id为[" + objectIds + "]的工单", "");
            return new ApiResult().data(listMap);
        } else {
            throw new WCMException("工单ID为空![ObjectIds=" + methodContext.getObjectIds() + "]");

        }
    }


    /**
     * Runs only the manager's field check with mode "submit"; it makes no state change and writes
     * no log entry here.
     */
    public ApiResult submit(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        String objectIds = methodContext.getObjectIds();
        if (StringUtils.isNotBlank(objectIds)) {
            List<Map<String, Object>> listMap = workOrderMgr.checkOrdersFields(loginUser, objectIds, "submit");
            return new ApiResult().data(listMap);
        } else {
            throw new WCMException("工单ID为空![ObjectIds=" + methodContext.getObjectIds() + "]");
        }
    }


    /**
     * Maps a source parent type (1 to 5) to its subtypes, keyed by subtype code. LinkedHashMap
     * keeps the insertion order for display. Any other parent type gives an empty map, and a
     * missing value throws NumberFormatException.
     */
    public Map<String, Object> getSourceType(MethodContext methodContext) {
        int sParentType = Integer.parseInt(methodContext.getValue("sParentType"));
        Map<String, Object> sTypeMap = new LinkedHashMap<String, Object>();
        switch (sParentType) {
            case 1:
                sTypeMap.put("1", "链接失效");
                sTypeMap.put("2", "图片失效");
                sTypeMap.put("3", "附件失效");
                sTypeMap.put("4", "连接超时");
                break;
            case 2:
                sTypeMap.put("5", "更新不及时");
                break;
            case 3:
                sTypeMap.put("7", "答复不及时");
                sTypeMap.put("8", "反馈不及时");
                break;
            case 4:
                sTypeMap.put("9", "要素缺失");
                sTypeMap.put("10", "信息欠缺");
                sTypeMap.put("11", "信息不准确");
                sTypeMap.put("12", "信息不易用");
                sTypeMap.put("13", "内容不规范");
                break;
            case 5:
                sTypeMap.put("14", "敏感信息");
                sTypeMap.put("15", "错别字");
                break;
            default:
                break;
        }
        return sTypeMap;

    }

    /**
     * Looks up the operation key for a status; ids of zero or below return null.
     */
    private String findOperkeysByStatusId(int id) {
        if (id > 0) {
            return OperationStatusEnum.getValue(id);
        } else {
            return null;
        }
    }

    /**
     * Queries roles whose name matches roleName with ROLETYPE 0 and returns the first match.
     * Callers depend on at least one role existing.
     */
    private Role getRoleByName(String roleName) throws WCMException {

        JSPRequestProcessor processor = new JSPRequestProcessor();

        HashMap<String, Object> hParameters = new HashMap<String, Object>();
        hParameters.put("SEARCHFIELDS", "ROLENAME");
        hParameters.put("SEARCHVALUE", roleName);
        hParameters.put("ROLETYPE", 0);
        Roles roles = (Roles) processor.excute("gov_role", "queryRolesNoAuth", hParameters);

        return (Role) roles.getAt(0);
    }

    /**
     * Builds the order to save. Object id 0 means a new order filled from the request, with
     * ObjectId listed as a logic field, and given status 10. Any other id loads the existing order
     * and fills it from the request.
     */
    private WorkOrder setWorkOrderByMethodContext(User loginUser, MethodContext methodContext) throws WCMException {
        int objectId = methodContext.getObjectId();
        WorkOrder workOrder;
        if (objectId == 0) {
            workOrder = new WorkOrder();
            String[] pLogicFields = new String[]{"ObjectId"};
            workOrder = (WorkOrder) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, workOrder, pLogicFields);
            workOrder.setStatusId(10);
        } else {
            workOrder = WorkOrder.findById(objectId);
            String[] pLogicFields = new String[]{""};
            workOrder = (WorkOrder) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, workOrder, pLogicFields);
            if (workOrder == null) {
                throw new WCMException("指定的工单不存在![ObjectId=" + methodContext.getObjectId() + "]");
            }
        }
        return workOrder;
    }


    /**
     * Lists the child groups of the parent group set under GROUPPARENTID; a blank setting raises
     * an error asking for configuration.
     */
    public Groups getDeptGroupsFromConfig(MethodContext methodContext) throws WCMException {
        JSPRequestProcessor processor = new JSPRequestProcessor();
        HashMap<String, Object> params = new HashMap<>();
        String configValue = this.operationCenterConfigMgr.findValueByConfigKey("GROUPPARENTID");

        if (StringUtils.isNotBlank(configValue)) {
            params.put("PARENTID", configValue);
            return (Groups) processor.excute("gov_group", "queryGroupsNoAuth", params);
        } else {
            throw new WCMException("请在配置管理中配置正确的父组织ID！！");
        }

    }

    /**
     * Returns the name of the GROUPPARENTID group. An empty setting returns null, while a setting
     * that matches no group throws; a non-numeric one throws NumberFormatException.
     */
    public String getExistDeptName(MethodContext methodContext) throws WCMException {
        String configValue = this.operationCenterConfigMgr.findValueByConfigKey("GROUPPARENTID");
        if (!CMyString.isEmpty(configValue)) {
            Group group = Group.findById(Integer.parseInt(configValue));
            if (group != null) {
                return group.getName();
            } else {
                throw new WCMException("请在配置管理中配置正确的父组织ID！！");
            }
        } else {
            return null;
        }
    }

    /**
     * Wraps any failure from creating the default operation-center right object in a WCMException;
     * query uses the object for its second right check.
     */
    private CMSObj getDefaultRightObj() throws WCMException {
        try {
            return RightOperationCenterObj.createNewInstance();
        } catch (Exception e) {
            throw new WCMException("创建默认权限对象失败！");
        }
    }


    /**
     * Suggests a deadline as now plus DELAYTIME using the same dateAdd field code 3 as suspend; a
     * missing setting throws.
     */
    public String getLimitSolveTime(MethodContext methodContext) throws CMyException {
        OperationCenterConfig delayTime = this.operationCenterConfigMgr.findConfigByKey("DELAYTIME");
        if (delayTime != null) {
            CMyDateTime limitSolveTime = CMyDateTime.now().dateAdd(3, Integer.parseInt(delayTime.getConfigValue()));
            return limitSolveTime.toString();
        }
        throw new WCMException("请配置正确的逾期时间！！");
    }


    /**
     * Stores the request's delayTime as the DELAYTIME setting and persists it. It fails only when
     * the setting record itself is absent.
     */
    public ApiResult setDelayTimeAndRunSchedule(MethodContext methodContext) throws WCMException {
        String delayTime = methodContext.getValue("delayTime");
        OperationCenterConfig config = this.operationCenterConfigMgr.findConfigByKey("DELAYTIME");
        if (config != null) {
            config.setConfigValue(String.valueOf(delayTime));
            this.operationCenterConfigMgr.updateConfig(config);
            return new ApiResult();
        }
        throw new WCMException("没有初始化配置管理的默认数据！！");
    }


    /**
     * Returns the configured reporting start and end dates after checking both parse as
     * yyyy-MM-dd. Empty values raise one error, unparsable ones another.
     */
    public Map<String, Object> reportTimes(MethodContext methodContext) throws Exception {
        String startTime = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGSTARTTIME");
        String endTime = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGENDTIME");
        if ((startTime.equals("")) || (endTime.equals(""))) {
            throw new WCMException("配置填报的开始时间或结束时间为空！");
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date startDate = dateFormat.parse(startTime);
            Date endDate = dateFormat.parse(endTime);
            Map<String, Object> timeMap = new HashMap();
            if ((startDate != null) && (endDate != null)) {
                timeMap.put("startTime", startTime);
                timeMap.put("endTime", endTime);
            }
            return timeMap;
        } catch (ParseException e) {
            throw new WCMException("配置的日期格式不符合要求！");
        }
    }


    /**
     * Queries self-assessment reports in the host channel's data table, limited to a creation-time
     * range and, for non-administrators, to their own department.
     */
    public MetaViewDatas queryReport(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        String deptName = methodContext.getValue("SearchFields");
        String startCrtime = methodContext.getValue("StartCrtime");
        String endCrtime = methodContext.getValue("EndCrtime");
        BaseChannel oSiteOrChannel = WCMAJAXServiceHelper.makeHost(methodContext);
        WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(methodContext, this.moViewDataMgr.findDataTableName(oSiteOrChannel));
        // Request dates are used only when both are sent; otherwise the configured reporting
        // period applies.
        if ((startCrtime != null) && (endCrtime != null)) {
            // 请求参数拼入SQL前转义单引号
            startCrtime = startCrtime.replace("'", "''");
            endCrtime = endCrtime.replace("'", "''");
            if (StringUtils.isNotBlank(filter.getWhere())) {
                filter.setWhere(filter.getWhere() + " and CrTime >= '" + startCrtime + "'");
            } else {
                filter.setWhere(new StringBuilder().append("CrTime >= '").append(startCrtime).append("'").toString());
            }
            if (StringUtils.isNotBlank(filter.getWhere())) {
                filter.setWhere(filter.getWhere() + " and CrTime <= '" + endCrtime + "'");
            } else {
                filter.setWhere(new StringBuilder().append("CrTime <= '").append(endCrtime).append("'").toString());
            }
        } else {
            // The configured period is applied only after both dates parse, so malformed settings
            // raise an error instead of querying an unbounded range.
            String startTime = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGSTARTTIME");
            String endTime = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGENDTIME");
            if ((startTime.equals("")) || (endTime.equals(""))) {
                throw new WCMException("配置填报的开始时间或结束时间为空！");
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date startDate = dateFormat.parse(startTime);
                Date endDate = dateFormat.parse(endTime);
                if ((startDate != null) && (endDate != null)) {
                    if (StringUtils.isNotBlank(filter.getWhere())) {
                        filter.setWhere(filter.getWhere() + " and CrTime >= '" + startTime + "'");
                    } else {
                        filter.setWhere(new StringBuilder().append("CrTime >= '").append(startTime).append("'").toString());
                    }
                    if (StringUtils.isNotBlank(filter.getWhere())) {
                        filter.setWhere(filter.getWhere() + " and CrTime <= '" + endTime + "'");
                    } else {
                        filter.setWhere(new StringBuilder().append("CrTime <= '").append(endTime).append("'").toString());
                    }
                }
            } catch (ParseException e) {
                throw new WCMException("配置的日期格式不符合要求！");
            }
        }
        // A non-administrator is limited to the first group's name. A date range is always added
        // above, so the where clause is never blank here and the branch using that group name is
        // the one taken.
        if (!loginUser.isAdministrator()) {
            Group group = (Group) loginUser.getGroups().getAt(0);
            if (group != null) {
                if (StringUtils.isNotBlank(filter.getWhere())) {
                    filter.setWhere(filter.getWhere() + " and deptName = '" + group.getName() + "' ");
                } else {
                    String escapedDeptName = deptName == null ? null : deptName.replace("'", "''");
                    filter.setWhere(" deptName = '" + escapedDeptName + "'");
                }
            }
        } else if ((deptName != null) && (!deptName.equals(""))) {
            // An administrator may narrow by the SearchFields value, with single quotes doubled
            // before it joins the SQL condition.
            String safeDeptName = deptName.replace("'", "''");
            if (StringUtils.isNotBlank(filter.getWhere())) {
                filter.setWhere(filter.getWhere() + " and deptName = '" + safeDeptName + "' ");
            } else {
                filter.setWhere(" deptName = '" + safeDeptName + "'");
            }
        }

        // Asks the JSON output to include the thumbnail files field for the returned data.
        WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.THUMBFILES, Boolean.TRUE.toString());
        MetaViewDatas ometaViewDatas = MetaViewDatas.openWCMObjs(this.moViewDataMgr.findDataTableName(oSiteOrChannel), filter);
        return ometaViewDatas;
    }


    /**
     * Deletes a self-assessment report identified by DocId. The same id loads the metadata record,
     * the document and its channel link, and the link's recid is what the delete call receives.
     */
    public ApiResult removeReport(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        String objectId = methodContext.getValue("DocId");
        if (objectId != null) {
            MetaViewData metaViewData = MetaViewData.findById(Integer.parseInt(objectId));
            Document document = Document.findById(Integer.parseInt(objectId));
            ChnlDoc chnlDoc = ChnlDoc.findByDocument(document);
            int recId = chnlDoc.getPropertyAsInt("recid", 0);
            JSPRequestProcessor processor = new JSPRequestProcessor();
            HashMap hParameters = new HashMap();
            hParameters.put("ObjectIds", Integer.valueOf(recId));
            hParameters.put("Drop", "true");
            // A non-administrator may delete only a report in state "已保存" that belongs to their
            // own department. If no metadata record exists, nothing is deleted, yet a success
            // result is still returned.
            if (!loginUser.isAdministrator()) {
                if (metaViewData != null) {
                    if (!metaViewData.getPropertyAsString("sType").equals("已保存")) {
                        throw new WCMException("自评报告ID序列[ObjectId=" + objectId + "]已经提交无法删除！");
                    }
                    Group group = (Group) loginUser.getGroups().getAt(0);
                    if (group == null || !group.getName().equals(metaViewData.getPropertyAsString("deptName"))) {
                        throw new WCMException("您没有删除自评报告[ObjectId=" + objectId + "]的权限！");
                    }
                    processor.excute("wcm61_viewdocument", "delete", hParameters);
                }
            } else {
                processor.excute("wcm61_viewdocument", "delete", hParameters);
            }
            return new ApiResult();
        }
        throw new WCMException("自评报告ID为空!");
    }


    /**
     * Saves a draft report: docStatus 1 and sType "已保存", with channel and template from
     * configuration. A null deptName or webName throws NullPointerException, and empty values
     * raise the error below.
     */
    public MetaViewData saveReport(MethodContext methodContext) throws Exception {
        String deptName = methodContext.getValue("deptName");
        String webName = methodContext.getValue("webName");
        if ((!deptName.equals("")) && (!webName.equals(""))) {
            String selfAssessmentChid = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGCHANNELID");
            String templateid = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGTEMPLATEID");

            Calendar nYear = Calendar.getInstance();
            // Calendar field 1 is Calendar.YEAR, so the current year is stored as year_zp.
            methodContext.setValue("year_zp", Integer.valueOf(nYear.get(1)));
            methodContext.setValue("ChannelId", selfAssessmentChid);
            methodContext.setValue("docStatus", Integer.valueOf(1));
            methodContext.setValue("templateid", templateid);
            methodContext.setValue("sType", "已保存");
            return saveDocument(methodContext);
        }
        throw new WCMException("自评报告的单位名称：" + deptName + "或者网站名称" + webName + "为空！");
    }


    /**
     * Same as saveReport except docStatus 2 and sType "已提交", which marks the report submitted;
     * removeReport then refuses non-administrators and the commit lists count it.
     */
    public MetaViewData submitReport(MethodContext methodContext) throws Exception {
        String deptName = methodContext.getValue("deptName");
        String webName = methodContext.getValue("webName");
        if ((!deptName.equals("")) && (!webName.equals(""))) {
            String selfAssessmentChid = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGCHANNELID");

            String templateId = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGTEMPLATEID");
            Calendar yearZp = Calendar.getInstance();
            methodContext.setValue("year_zp", Integer.valueOf(yearZp.get(1)));
            methodContext.setValue("ChannelId", selfAssessmentChid);
            methodContext.setValue("docStatus", Integer.valueOf(2));
            methodContext.setValue("templateid", templateId);
            methodContext.setValue("sType", "已提交");
            return saveDocument(methodContext);
        } else {
            throw new WCMException("自评报告的单位名称：" + deptName + "或者网站名称" + webName + "为空！");
        }
    }


    /**
     * Streams the self-assessment list as a spreadsheet. The configured channel ids and login user
     * are put into the context for the manager to read. Every failure becomes the single message
     * "导出失败！".
     */
    public void exportOnField(MethodContext methodContext) throws Exception {
        try {

            User loginUser = ContextHelper.getLoginUser();

            HttpServletResponse response = methodContext.getServiceContext().getResponse();
            response.setContentType("application/x-execl");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String("自评报告列表.xls".getBytes(), "ISO-8859-1"));
            ServletOutputStream outputStream = response.getOutputStream();
            String selfAssessmentChids = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGCHANNELID");

            methodContext.setValue("selfAssessmentChids", selfAssessmentChids);
            methodContext.setValue("loginUser", loginUser);
            this.workOrderMgr.exportSelfAssessmentExcel(methodContext, loginUser, outputStream);
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            throw new WCMException("导出失败！");
        }
    }

    /**
     * Reads a report through findDocumentById, so DocID and ChannelID must both be sent.
     */
    public CMSObj findAssessmentById(MethodContext methodContext) throws Exception {
        return findDocumentById(methodContext);
    }


    /**
     * Renders one report as a Word download with FreeMarker. Its selected fields become a model
     * keyed by upper-case field name, and the template is chosen from the template channel by
     * matching template id.
     */
    public ApiResult generateOnWord(MethodContext methodContext) throws Exception {
        Configuration configuration = new Configuration();
        configuration.setDefaultEncoding("UTF-8");

        int nMetaDataId = methodContext.getObjectId();
        MetaViewData ometaViewData = MetaViewData.findById(nMetaDataId);
        MetaViewData metaViewData;
        if (ometaViewData != null) {
            // Each listed field is read from the record; a null value becomes "无" so the template
            // never receives a missing key for these fields.
            String fieldNames = ometaViewData.getSelectFields();
            String[] sourceStrArray = fieldNames.split(",");
            HashMap hashMap = new HashMap();
            for (int j = 0; j < sourceStrArray.length; j++) {
                String fieldName = ometaViewData.getPropertyAsString(sourceStrArray[j]);
                if (fieldName == null) {
                    fieldName =  "无";
                }

                hashMap.put(sourceStrArray[j].toUpperCase(), fieldName);
            }

            // TEMPLATEID exists in the model only when templateid is among the selected fields.
            String pathId = (String) hashMap.get("TEMPLATEID");

            JSPRequestProcessor processor = new JSPRequestProcessor();
            String selfAssessmentChid = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGTEMPLATECHANNELID");

            HashMap hParameters = new HashMap();
            hParameters.put("ChannelId", selfAssessmentChid);
            MetaViewDatas metaViewDatas = (MetaViewDatas) processor.excute("wcm61_metaviewdata", "queryViewDatas", hParameters);
            String filePath = "";
            String template = "";
            for (int i = 0; i < metaViewDatas.size(); i++) {
                metaViewData = (MetaViewData) metaViewDatas.getAt(i);
                String templateId = metaViewData.getPropertyAsString("templateid");
                template = metaViewData.getPropertyAsString("template");
                if (templateId.equals(pathId)) {
                    // Drops everything from the last comma on; the remaining value is both mapped
                    // to the directory for template loading and used as the template name.
                    template = template.substring(0, template.lastIndexOf(","));
                    filePath = FilesMan.getFilesMan().mapFilePath(template, 0);
                    break;
                }
            }
            File curFilePath = new File(filePath);
            configuration.setDirectoryForTemplateLoading(curFilePath);
            try {
                Template sTemplate = configuration.getTemplate(template, "UTF-8");
                HttpServletResponse response = methodContext.getServiceContext().getResponse();
                response.setContentType("application/msword; charset=UTF-8");
                // The file name is encoded as GB2312 bytes and rebuilt as ISO8859_1 characters, so
                // the header carries those bytes one-to-one.
                response.setHeader("Content-Disposition", "Attachment;filename= " + new String("自评报告.doc".getBytes("gb2312"), "ISO8859_1"));
                PrintWriter out = response.getWriter();
                sTemplate.process(hashMap, out);
                if (out != null) {
                    out.close();
                }

            } catch (Exception e) {
                throw new WCMException("导出失败！！");
            }
        }
        // An unknown object id skips rendering and returns an empty success result.
        return new ApiResult();
    }

    /**
     * Lists the department of each submitted report. Each row's full record is reloaded by
     * MetaDataId, and a missing record stops the whole call. Two submitted reports from one
     * department give two entries.
     */
    public List<Map<String, Object>> queryCommitDept(MethodContext methodContext) throws Exception {
        List<Map<String, Object>> dataList = new ArrayList();
        MetaViewDatas metaViewDatas = queryAssessmentBychanl();
        for (int i = 0; i < metaViewDatas.size(); i++) {
            HashMap hashMap = new HashMap();
            MetaViewData metaViewData = (MetaViewData) metaViewDatas.getAt(i);
            String metaDataId = metaViewData.getPropertyAsString("MetaDataId");
            MetaViewData metaViewData1 = MetaViewData.findById(Integer.parseInt(metaDataId));
            if (metaViewData1 == null) {
                throw new WCMException("查询数据字段信息失败！ ");
            }

            String deptName = metaViewData1.getPropertyAsString("deptName");
            String sType = metaViewData1.getPropertyAsString("sType");
            if (sType.equals("已提交")) {
                hashMap.put("deptName", deptName);
                dataList.add(hashMap);
            }
        }

        return dataList;
    }

    /**
     * Same walk as queryCommitDept, collecting the web name of each submitted report instead.
     */
    public List<Map<String, Object>> queryCommitWeb(MethodContext methodContext) throws Exception {
        List<Map<String, Object>> dataList = new ArrayList();
        MetaViewDatas metaViewDatas = queryAssessmentBychanl();
        for (int i = 0; i < metaViewDatas.size(); i++) {
            HashMap hashMap = new HashMap();
            MetaViewData metaViewData = (MetaViewData) metaViewDatas.getAt(i);
            String metaDataId = metaViewData.getPropertyAsString("MetaDataId");
            MetaViewData metaViewData1 = MetaViewData.findById(Integer.parseInt(metaDataId));
            if (metaViewData1 == null) {
                throw new WCMException("查询数据字段信息失败！ ");
            }
            String webName = metaViewData1.getPropertyAsString("webName");
            String sType = metaViewData1.getPropertyAsString("sType");
            if (sType.equals("已提交")) {
                hashMap.put("webName", webName);
                dataList.add(hashMap);
            }
        }
        return dataList;
    }


    /**
     * Lists child groups of GROUPPARENTID whose names appear in no submitted report, by first
     * joining the submitted department names and then testing each group name against that string.
     */
    public List<Map<String, Object>> queryUnCommitDept(MethodContext methodContext) throws Exception {
        List<Map<String, Object>> dataList = new ArrayList();
        MetaViewDatas assessmentMetaViewDatas = queryAssessmentBychanl();
        String commitDept = "";
        for (int i = 0; i < assessmentMetaViewDatas.size(); i++) {
            MetaViewData metaViewData = (MetaViewData) assessmentMetaViewDatas.getAt(i);
            String metaDataId = metaViewData.getPropertyAsString("MetaDataId");
            MetaViewData metaViewData1 = MetaViewData.findById(Integer.parseInt(metaDataId));
            if (metaViewData1 == null) {
                throw new WCMException("查询数据字段信息失败！ ");
            }
            String deptName = metaViewData1.getPropertyAsString("deptName");
            String sType = metaViewData1.getPropertyAsString("sType");
            if (sType.equals("已提交")) {
                // Names are joined with a trailing comma: submissions from "A" and "B" give
                // "A,B,", and a group is skipped when its name occurs anywhere in that string.
                commitDept = commitDept + deptName + ",";
            }
        }

        JSPRequestProcessor processor = new JSPRequestProcessor();
        String parentId = this.operationCenterConfigMgr.findValueByConfigKey("GROUPPARENTID");

        HashMap parameters = new HashMap();
        parameters.put("PARENTID", parentId);
        Groups groups = (Groups) processor.excute("gov_group", "queryGroups", parameters);
        for (int j = 0; j < groups.size(); j++) {
            HashMap hashMap = new HashMap();
            Group group = (Group) groups.getAt(j);
            String deptName = group.getPropertyAsString("GNAME");
            if ((deptName != null) && (!commitDept.contains(deptName))) {
                hashMap.put("deptName", deptName);
                dataList.add(hashMap);
            }
        }
        return dataList;
    }


    /**
     * Queries all metadata records in the ZPBGCHANNELID channel, the shared source of the three
     * commit lists.
     */
    private MetaViewDatas queryAssessmentBychanl() throws WCMException {
        JSPRequestProcessor processor = new JSPRequestProcessor();
        String selfAssessmentChid = this.operationCenterConfigMgr.findValueByConfigKey("ZPBGCHANNELID");
        HashMap hParameters = new HashMap();
        hParameters.put("ChannelId", selfAssessmentChid);
        return (MetaViewDatas) processor.excute("wcm61_metaviewdata", "queryViewDatas", hParameters);
    }

    /**
     * Creates or updates a report in the configured report channel. An existing id must be linked
     * to that channel and takes its host channel from the link's DocChannel; a new one uses the
     * configured channel directly.
     */
    private MetaViewData saveDocument(MethodContext methodContext) throws WCMException, ParameterError {
        User loginUser = ContextHelper.getLoginUser();
        int nMetaDataId = methodContext.getObjectId();
        int nChannelId = Integer.parseInt(this.operationCenterConfigMgr.findValueByConfigKey("ZPBGCHANNELID"));

        ChnlDoc oChnlDoc = null;
        Channel oHostChannel;
        if (nMetaDataId > 0) {
            oChnlDoc = ChnlDoc.findByDocAndChnl(nMetaDataId, nChannelId);
            // Rejects an id with no link in the configured channel, or a link that points at a
            // different document.
            if ((oChnlDoc == null) || (oChnlDoc.getDocId() != nMetaDataId)) {
                throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc", nMetaDataId));
            }
            oHostChannel = Channel.findById(oChnlDoc.getPropertyAsInt("DocChannel", 0));
        } else {
            Channel oCurrChannel = Channel.findById(nChannelId);
            if (oCurrChannel == null) {
                throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.fail.find.channel", nChannelId));
            }
            oHostChannel = oCurrChannel;
        }

        MetaViewData oViewData = makeViewData(nMetaDataId, oHostChannel);

        // For an existing report the link's properties are merged in and the release time is reset
        // to now before the request values are applied.
        if (oChnlDoc != null) {
            oViewData.putAllChnlDocProperty(oChnlDoc.getProperties());

            CMyDateTime docRelTime = CMyDateTime.now();
            oViewData.setProperty("DOCRELTIME", docRelTime.toString());
        }

        // These names are passed as logic fields to setWCMObjectProperties along with the request
        // values.
        String[] pLogicFields = {
                "ObjectId", "RecId",
                "DocRelNews",
                "DocRelPic",
                "DocRelVideo",
                "DocRelFile",
                "OtherPublish"};

        oViewData = (MetaViewData) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
                methodContext, oViewData, pLogicFields);
        oViewData.save(loginUser);
        return oViewData;
    }

    /**
     * Builds a record for the metadata view assigned to the channel and fails when the channel has
     * none. A positive id loads all fields of that record; otherwise only ChannelId is set on the
     * new record.
     */
    private MetaViewData makeViewData(int metaDataId, Channel oHostChannel) throws ParameterError, WCMException {
        MetaView view = this.moEmployerMgr.getViewOfEmployer(oHostChannel);
        if (view == null) {
            throw new ParameterError(new StringBuilder().append("栏目没有设置视图！[").append(oHostChannel).append("]").toString());
        }

        MetaViewData oViewData = new MetaViewData(view);
        if (metaDataId > 0)
            oViewData.loadById(metaDataId, "*");
        else {
            oViewData.setProperty("ChannelId", oHostChannel.getId());
        }
        return oViewData;
    }

    /**
     * Reads one document as seen in one channel. The document, the channel and the link between
     * them must all exist, each failure giving its own ParameterError.
     */
    private CMSObj findDocumentById(MethodContext methodContext) throws Exception {
        int nDocId = methodContext.getValue("DocID", 0);
        Document document = Document.findById(nDocId, "DocId,DocKind,DocChannel");
        if (document == null) {
            throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.document", nDocId));
        }

        int nChannelId = methodContext.getValue("ChannelID", 0);
        Channel channel = Channel.findById(nChannelId);
        if (channel == null) {
            throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.channel", nChannelId));
        }

        ChnlDoc chnlDoc = this.moDocumentMgr.findChnlDoc(document, channel);
        if (chnlDoc == null) {
            throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.doc.vs.channel", nDocId, nChannelId));
        }

        // A positive DocKind is a view id, so the data is read through that metadata view;
        // otherwise the plain channel-link query is used. Both return the first row.
        int nViewId = document.getPropertyAsInt("DocKind", 0);
        if (nViewId > 0) {
            MetaView view = MetaView.findById(nViewId);
            return (MetaViewData) this.moGovDocumentMgr.queryDatas(view, chnlDoc).getAt(0);
        }

        return (CMSObj) this.moGovDocumentMgr.queryDatas(chnlDoc).getAt(0);
    }
}
