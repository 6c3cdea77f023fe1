/*
 * Exposes SCM workflow operations as service methods that each take a MethodContext. They read the
 * allowed workflows and the default workflow from two system config keys, read and write a group's
 * workflow, list groups by whether they set one, and list micro-contents a user has reviewed or
 * still has to review. WORKFLOWS_FOR_SCM holds a comma-separated list of flow IDs and
 * DEFAULT_WORKFLOW_FOR_SCM holds one ID. A group's WORKFLOW value is negative for no workflow, 0
 * to fall back to the default, and positive for a chosen flow. Both micro-content queries hand an
 * IFlowContent array to setValue, which builds SCMCheckedMicroContent results with group, account
 * and retweet details.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.QueryFlowDocContext;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.Flows;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.process.FlowContentSCMMicroContentImpl;
import com.calbedor.scm.sdk.model.SCMCheckedMicroContent;
import com.calbedor.scm.sdk.model.SCMCheckedMicroContents;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import t4j.TBlogException;

import weibo4j.model.WeiboException;

/**
 * <p>
 * 平台自定义服务处理类，处理SCM工作流相关操作
 * </p>
 */

public class SCMWorkFlowServiceProvider implements ISelfDefinedServiceProvider {
    /**
     * Shared by every method for debug and error logging.
     */
    private static Logger logger = Logger.getLogger(SCMWorkFlowServiceProvider.class);

    /**
     * SCM可配置工作流列表查询.
     * 
     * @param MC MethodContext上下文
     * @return 处理结果（工作流配置信息列表）
     */
    public Flows queryWorkFlowList(MethodContext MC) throws Exception {
        // Only users that SCMAuthServer accepts as SCM group admins may read the configured
        // workflow list; others get a WCMException before any config is read.
        User loginUser = getCurrUser();

        //验证是否是SCM用户
        if (!SCMAuthServer.isGroupAdminOfSCM(loginUser))
            throw new WCMException("当前用户不是SCM用户，不能查看SCM工作流配置！");

        //从CMS配置中获取配置的工作流ID序列
        String sWorkFlowIds = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");

        // An unset or empty WORKFLOWS_FOR_SCM value yields null rather than an exception, so
        // callers must handle a null list.
        if (CMyString.isEmpty(sWorkFlowIds)) {
            logger.debug("未找到SCM配置的工作流！");
            return null;
        }

        //从工作流ID配置序列中获取ID，判断ID是否合法
        String[] arrWorkFlows = sWorkFlowIds.split(",");
        // Each comma-separated entry must parse as an int and must not be -1, or the whole call
        // fails. For example, "3,7" passes, but "3, 7" fails because Integer.parseInt rejects the
        // leading space in " 7".
        int i = 0, flowId = -1;
        for (i = 0; i < arrWorkFlows.length; i++) {
            flowId = -1;
            try {
                flowId = Integer.parseInt(arrWorkFlows[i]);
            } catch (Exception e) {
                String sError = "当前配置的SCM工作流ID出现异常：工作流ID[" + arrWorkFlows[i] + "]";
                logger.error(sError, e);
                throw new WCMException(sError, e);
            }
            if (flowId == -1) {
                String sError = "当前配置的SCM工作流ID出现异常：工作流ID[" + arrWorkFlows[i] + "]";
                logger.error(sError);
                throw new WCMException(sError);
            }

        }

        // After validation, the raw ID string is passed unchanged to Flows.findByIds. An empty
        // result is treated as a configuration error, not as an empty list.
        Flows cmsFlows = Flows.findByIds(getCurrUser(), sWorkFlowIds);

        if (cmsFlows == null || cmsFlows.size() == 0)
            throw new WCMException("未查找到ID序列对应的工作流！WORKFLOWS_FOR_SCM: [" + sWorkFlowIds + "]!");
        return cmsFlows;
    }

    /**
     * 查询SCM默认工作流.
     * 
     * @param MC MethodContext上下文
     * @return 处理结果
     */
    public Flow queryDefaultWorkFlow(MethodContext MC) throws Exception {
        //获取当前系统用户
        User loginUser = getCurrUser();
        //验证是否是SCM用户
        if (!SCMAuthServer.isGroupAdminOfSCM(loginUser))
            throw new WCMException("当前用户不是SCM用户，不能查看SCM工作流配置！");

        //在SCM配制文件中找到当前设置的SCM默认工作流ID
        String sSCMDefaultWorkFlow = ConfigServer.getServer().getSysConfigValue("DEFAULT_WORKFLOW_FOR_SCM", "");
        // An empty DEFAULT_WORKFLOW_FOR_SCM means no default is set, and the method returns null.
        // setDefaultWorkFlow writes exactly this empty string when given workflow ID 0.
        if (CMyString.isEmpty(sSCMDefaultWorkFlow)) {
            logger.debug("未找到SCM配置的默认工作流！");
            return null;
        }

        int flowId = -1;
        try {
            // Integer.valueOf returns an Integer that is unboxed into flowId. A non-numeric value
            // throws and is rewrapped as a WCMException with the offending text.
            flowId = Integer.valueOf(sSCMDefaultWorkFlow);
        } catch (Exception e) {
            String sError = "当前配置的SCM默认工作流ID出现异常：默认工作流ID[" + sSCMDefaultWorkFlow + "]";
            logger.error(sError, e);
            throw new WCMException(sError, e);
        }

        // A configured value of -1 parses successfully but is still rejected here, because -1 is
        // the "unset" marker.
        if (flowId == -1) {
            String sError = "当前配置的SCM默认工作流ID出现异常：默认工作流ID[" + sSCMDefaultWorkFlow + "]";
            logger.error(sError);
            throw new WCMException(sError);
        }

        //通过ID查询工作流
        Flow cmsFlow = Flow.findById(flowId);
        // A valid number that matches no Flow is also an error, so a non-null return always refers
        // to an existing flow.
        if (cmsFlow == null)
            throw new WCMException("未查找到ID对应的工作流！[" + sSCMDefaultWorkFlow + "]!");
        return cmsFlow;
    }

    /**
     * 设置SCM默认工作流.
     * 
     * @param MC MethodContext上下文，传入工作流ID
     */
    public void setDefaultWorkFlow(MethodContext MC) throws Exception {

        // Both values default to 0 when missing. A missing group ID then fails the lookup below,
        // and a missing workflow ID clears the default.
        int wid = MC.getValue("WorkFlowId", 0);
        int nSCMgoupId = MC.getValue("SCMGroupId", 0);

        //获取到界面传入的SCM分组，先检测当前用户是否拥有设置权限
        SCMGroup scmGroup = SCMGroup.findById(nSCMgoupId);
        // The group is needed only for the permission check. The default itself is a single
        // system-wide config value, not stored per group.
        if (scmGroup == null)
            throw new WCMException("您设置工作流的分组不存在！");

        //验证当前用户是否有该分组的编辑权限
        //默认工作流对所有分组生效，还须是SCM管理员
        if (!SCMAuthServer.hasRight(getCurrUser(), scmGroup, 9) || !SCMAuthServer.isAdminOfSCM(getCurrUser()))
            throw new WCMException("当前用户不是SCM分组管理人员，不能修改SCM工作流配置！");

        //更新当前设置的默认SCM工作流
        String sWid = (wid == 0) ? "" : String.valueOf(wid);
        // Writes the system config directly. The ID is not checked against existing flows here, so
        // a stale ID surfaces later as an error in queryDefaultWorkFlow.
        ConfigServer.getServer().updateConfigValue("DEFAULT_WORKFLOW_FOR_SCM", sWid);
    }

    /**
     * SCM根分组下分组对应的工作流查询.
     * 
     * @param MC MethodContext上下文，传入分组ID
     * @return 处理结果（工作流信息）
     */
    public Flow queryWorkFlowForGroup(MethodContext MC) throws Exception {
        //验证是否是SCM用户
        User loginUser = getCurrUser();
        // Read access requires only SCM group admin status. Writing a group's workflow
        // additionally needs right code 9 on the group.
        if (!SCMAuthServer.isGroupAdminOfSCM(loginUser))
            throw new WCMException("当前用户不是SCM用户，不能查看SCM工作流配置！");

        //先获取SCM分组，检测当前用户是否能进行工作流查询操作
        int groupId = MC.getValue("GroupID", 0);
        // A missing or 0 GroupID falls through to the lookup and fails with the not-found
        // exception below.
        SCMGroup cmsGroup = SCMGroup.findById(groupId);
        if (cmsGroup == null)
            throw new WCMException("未找到分组ID对应的分组信息：[" + groupId + "]！");

        // The group's WORKFLOW value picks one of three branches: negative, zero or positive.
        int flowID = cmsGroup.getWorkFlow();
        Flow cmsFlow = null;
        if (flowID < 0) { //分组设置不走工作流流程
            logger.debug("该分组" + groupId + "：设置不走审核工作流！");
            return cmsFlow;
        } else if (flowID == 0) {
            //分组未定制工作流，则返回SCM配置的默认工作流
            logger.debug("分组未定制工作流：" + groupId + ", 现返回默认工作流！");
            // Delegating re-runs the group-admin check and may itself throw on a malformed
            // default. It returns null when no default is configured, and that null skips the
            // whitelist check below.
            cmsFlow = queryDefaultWorkFlow(MC);
        } else {
            //分组定制工作流，则返回分组定制的工作流
            cmsFlow = Flow.findById(flowID);

            // A positive but dangling flow ID is treated as an error rather than as "no workflow".
            if (cmsFlow == null)
                throw new WCMException("获取分组对应的工作流审核信息为空！分组ID:[" + groupId + "]，分组对应的工作流ID：[" + flowID + "]");
        }

        //判断当前工作流是否在SCM配置的有效工作流中，不在则返回null
        if (cmsFlow != null) {
            // Unlike queryWorkFlowList, malformed, -1 or unknown entries here are only logged and
            // skipped. If WORKFLOWS_FOR_SCM is empty, "".split(",") gives one empty entry that
            // fails to parse, so no flow matches and null is returned.
            String sWFIDs = ConfigServer.getServer().getSysConfigValue("WORKFLOWS_FOR_SCM", "");
            String[] sWFIDArr = sWFIDs.split(",");
            int iCurrWFID = -1;
            boolean bHasRights = false;
            // Example: a group with WORKFLOW 0, default 5 and WORKFLOWS_FOR_SCM "3,5" returns flow
            // 5. With WORKFLOWS_FOR_SCM "3" alone it returns null, even though flow 5 exists.
            for (int i = 0; i < sWFIDArr.length; i++) {
                iCurrWFID = -1;

                //获取当前用户配置的SCM工作流ID序列
                try {
                    iCurrWFID = Integer.parseInt(sWFIDArr[i]);
                } catch (Exception e) {
                    logger.error("用户配置的SCM工作流ID序列存在错误！错误工作流ID：[" + sWFIDArr[i] + "]");
                    continue;
                }

                //判断ID合理性
                if (iCurrWFID == -1) {
                    logger.error("用户配置的SCM工作流ID序列存在错误！错误工作流ID：[" + sWFIDArr[i] + "]");
                    continue;
                }

                //获取ID是否存在
                Flow cmsScmFlow = Flow.findById(iCurrWFID);
                if (cmsScmFlow == null) {
                    logger.error("用户配置的SCM工作流ID序列存在错误！错误工作流ID：[" + sWFIDArr[i] + "]");
                    continue;
                }

                //判断ID是否一致
                if (cmsFlow.getId() == cmsScmFlow.getId()) {
                    bHasRights = true;
                    break;
                }
            }
            //与SCM配置序列对比，如果不一致则返回null
            if (!bHasRights)
                cmsFlow = null;
        }

        // The result is null for a negative WORKFLOW, for a missing default, or for a flow not in
        // the whitelist. Otherwise it is the group's effective flow.
        return cmsFlow;
    }

    /**
     * 设置SCM分组关联的工作流.
     * 
     * @param MC MethodContext上下文，传入工作流ID和SCM分组ID
     */
    public void setWorkFlowForGroup(MethodContext MC) throws Exception {
        // Unlike setDefaultWorkFlow, only right code 9 on this group is required; SCM admin status
        // is not.
        int nSCMgoupId = MC.getValue("SCMGroupId", 0);

        //获取到界面传入的SCM分组，先检测当前用户是否拥有设置权限
        SCMGroup scmGroup = SCMGroup.findById(nSCMgoupId);
        if (scmGroup == null)
            throw new WCMException("您设置工作流的分组不存在！ID=【" + nSCMgoupId + "】");

        //验证当前用户是否有该分组的编辑权限
        if (!SCMAuthServer.hasRight(getCurrUser(), scmGroup, 9))
            throw new WCMException("当前用户不是SCM分组管理人员，不能修改SCM工作流配置！");

        //获取界面传入工作流ID
        int wflowId = MC.getValue("WorkFlowId", 0);

        // The group is loaded a second time. This second instance is the one that is locked,
        // changed and saved.
        SCMGroup cmsGroup = SCMGroup.findById(nSCMgoupId);
        if (cmsGroup == null)
            throw new WCMException("查找到的分组信息为空！[" + nSCMgoupId + "]");

        // Only positive IDs are checked for existence. 0 (use the default) and negative values (no
        // workflow) are stored as given, matching the three branches in queryWorkFlowForGroup.
        if (wflowId > 0) {
            Flow flow = Flow.findById(wflowId);
            if (flow == null)
                throw new WCMException("未找到对应的审核工作流！分组ID[" + nSCMgoupId + "]&工作流ID[" + wflowId + "]");
        }

        User loginUser = getCurrUser();

        //用户有权编辑分组时锁定分组
        if (cmsGroup.canEdit(loginUser)) {
            // Locking happens only when canEdit passes. The finally block below calls unlock in
            // every case, including when no lock was taken here.
            cmsGroup.validCanEditAndLock(loginUser);
        }

        try {
            // setWorkFlow and save run inside the try so that unlock in finally runs even when
            // saving fails. WCMExceptions are logged and rethrown unchanged.
            cmsGroup.setWorkFlow(wflowId);
            //保存，最后解锁
            cmsGroup.save();
        } catch (WCMException e) {
            logger.error(e.getMessage());
            throw e;
        } finally {
            cmsGroup.unlock();
        }
    }

    /**
     * SCM已定制工作流的分组查询.
     * 
     * @param MC MethodContext上下文
     * @return 处理结果（SCM定制工作流分组列表）
     */
    public SCMGroups queryCustomizedGroups(MethodContext MC) throws Exception {
        //验证是否是SCM用户
        User loginUser = getCurrUser();
        if (!SCMAuthServer.isGroupAdminOfSCM(loginUser))
            throw new WCMException("当前用户不是SCM用户，不能查看SCM工作流配置！");

        //查找全部符合条件的SCM分组
        WCMFilter filter = new WCMFilter("", "WORKFLOW != ?", "");
        // Selects groups whose WORKFLOW differs from 0. This includes negative values, so groups
        // set to skip review count as customized.
        filter.addSearchValues(0);

        return SCMGroups.openWCMObjs(getCurrUser(), filter);
    }

    /**
     * SCM未定制工作流的分组查询.
     * 
     * @param MC MethodContext上下文
     * @return 处理结果（SCM未定制工作流分组列表）
     */
    public SCMGroups queryUnCustomizedGroups(MethodContext MC) throws Exception {
        //验证是否是SCM用户
        User loginUser = getCurrUser();
        if (!SCMAuthServer.isGroupAdminOfSCM(loginUser))
            throw new WCMException("当前用户不是SCM用户，不能查看SCM工作流配置！");

        //查找全部符合条件的SCM分组
        WCMFilter filter = new WCMFilter("", "WORKFLOW = ?", "");
        // Selects only groups with WORKFLOW exactly 0, meaning groups that fall back to the
        // default workflow.
        filter.addSearchValues(0);

        return SCMGroups.openWCMObjs(getCurrUser(), filter);
    }

    /**
     * 判断是否是SCM审核人员.
     * 
     * @param MC MethodContext上下文
     * @return 处理结果（true/false）
     */
    public boolean isAuditorOfSCM(MethodContext MC) throws WCMException {
        //判断是否已经申请SCM注册码
        if (!SCMAuthServer.isStartSCM()) {
            // Without a started SCM option, this returns false for any user instead of throwing.
            logger.debug("无法访问！未申请SCM选件注册码！");
            return false;
        }
        // Reads the login user directly instead of through getCurrUser, with the same result. The
        // null-user case is left to SCMAuthServer.isAuditorOfSCM.
        User user = ContextHelper.getLoginUser();

        return SCMAuthServer.isAuditorOfSCM(user);
    }

    /**
     * 获取当前登录用户.
     * 
     * @return User 当前登录用户
     */
    private User getCurrUser() {
        // Every permission check in this class relies on this login user from the current request
        // context.
        return ContextHelper.getLoginUser();
    }

    /**
     * 查询指定用户处理的微内容.
     *
     * @param MC <ul>
     * MC的格式为：<br>
     * [<br>
     * &nbsp;{"UserId":数据类型int，用户ID},<br>
     * ]<br>
     * [UserId]必须指定，否则抛出异常。<br>
     * </ul>
     * 
     * @return 微内容数组（当前页以外的位置为null）
     */
    public IFlowContent[] queryFlowContentsDoneByUser(MethodContext MC) throws WCMException {
        // 0 is both the default and the rejected value, so a missing UserId fails immediately.
        int nUserId = MC.getValue("UserId", 0);
        if (nUserId == 0) {
            throw new WCMException("请输入合法用户ID！");
        }
        //判断用户是否存在
        User user = User.findById(nUserId);
        if (user == null)
            throw new WCMException("您请求的用户[" + nUserId + "]不存在！");
        User loginUser = getCurrUser();
        // Users may view their own review records. Viewing another user's records requires SCM
        // admin status, and a missing login user is always refused.
        if (loginUser == null || (loginUser.getId() != nUserId && !SCMAuthServer.isAdminOfSCM(loginUser)))
            throw new WCMException("无权查看该用户的审核记录！");

        // Targets the WCMFlowDoc table, newest flow doc first, matching PostUser by the user's
        // name rather than ID. Because the select is distinct on OBJID and FLOWDOCID together, one
        // micro-content can appear once per flow doc.
        WCMFilter filter = new WCMFilter(
                "WCMFlowDoc",
                "PostUser=? and flag <> 0 and ParentId=0 and isObjDeleted <> 1 and ObjType = 1844552626",
                "FLOWDOCID DESC",
                "distinct OBJID,FLOWDOCID");
        filter.addSearchValues(user.getName());

        Connection conn = null;
        PreparedStatement pstmt = null;
        DBManager dbMgr = null;
        ResultSet rs = null;
        List<IFlowContent> flowContentList = new ArrayList<IFlowContent>();

        // A missing or unstarted DBManager fails with code 10 before any query runs.
        dbMgr = DBManager.getDBManager();
        if (dbMgr == null)
            throw new WCMException(
                    10,
                    I18NMessage
                            .get(BaseObjs.class, "BaseObjs.label30", "DBManaer配置不正确！"));
        // 检查DBManager是否已经被启动
        if (!dbMgr.isStarted()) {
            throw new WCMException(
                    10,
                    I18NMessage.get(BaseObjs.class, "BaseObjs.label31", "DBManaer没有启动！"));
        }
        try {
            // Counts all matching rows first. The returned array always has this many slots, so
            // callers can page by index.
            int listSize = dbMgr.sqlExecuteCountQuery(filter);

            conn = dbMgr.getConnection();
            pstmt = conn.prepareStatement(filter.toSQL());
            DBManager.setParameters(pstmt, filter.getSearchValues());
            rs = pstmt.executeQuery();

            //计算记录起始的范围
            int pageSize = MC.getPageSize();
            // pageIndex is 1-based. Example: 25 matching rows, page size 10 and page index 2 give
            // fromIndex 10 and toIndex 20; toIndex is capped at 25 for the last page.
            int pageIndex = (MC.getPageIndex() - 1) * pageSize;
            int fromIndex = pageIndex;
            int toIndex = pageIndex + pageSize >= listSize ? listSize : pageIndex + pageSize;

            int counter = 0, kk;
            // Rows before fromIndex become null placeholders, and rows in [fromIndex, toIndex)
            // become flow contents. The loop stops at toIndex, so later rows are never read from
            // the result set.
            while (rs.next()) {
                if (counter < fromIndex) {
                    flowContentList.add(null);
                    counter++;
                } else if (counter >= toIndex) {
                    break;
                } else {
                    IFlowContent fc = FlowContentFactory.makeFlowContent(
                            SCMMicroContent.OBJ_TYPE, rs.getInt("OBJID"));
                    flowContentList.add(fc);
                    counter++;
                }
            }
            // The result set is closed here inside the try. The finally block closes only the
            // statement and returns the connection.
            rs.close();
            rs = null;

            // Pads from the last position read up to listSize. In the example above, slots 20
            // through 24 become null, giving a 25-slot array with only slots 10 to 19 filled.
            for (kk = counter; kk < listSize; kk++)
                flowContentList.add(null);
        } catch (SQLException e) {
            // Database errors are rewrapped with code 40 and the filter text. Any other failure,
            // including from FlowContentFactory, is rewrapped with code 0.
            throw new WCMException(
                    40,
                    I18NMessage.get(BaseObjs.class, "BaseObjs.label11", "刷新集合数据时发生数据库异常（")
                            + getClass().getName() + ".refresh)：\n" + filter, e);
        } catch (Exception e) {
            throw new WCMException(0, I18NMessage.get(
                    BaseObjs.class, "BaseObjs.label10", "刷新集合数据时失败（")
                    + getClass().getName() + ".refresh)", e);
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the connection to DBManager instead of closing it, so it can be pooled.
            if (conn != null)
                dbMgr.freeConnection(conn);
        }
        // Copies the list into an array whose length equals the row count from the count query,
        // not the number of filled entries.
        IFlowContent[] flowContentArr = new IFlowContent[flowContentList.size()];
        flowContentList.toArray(flowContentArr);
        return flowContentArr;
    }

    /**
     * SCM判断已审核微内容.
     * 
     * @param context MethodContext上下文，传入PageSize和PageIndex
     * @return 处理结果
     */
    public SCMCheckedMicroContents queryCheckedMicrocontent(MethodContext context) {
        /*
         * Desc
         * 页面接受参数：（url中接受）
         * 返回值：
         * 已审核的体内容
         * 其中主体内容（包括已判断的）下的数据有：
         * 主体内容所属的分组Id:nPubGroupId
         * 分组名称:pPubGroup
         * 主体内容要发布到的账号（已发布的响应列表):pPubAccounts<SCMAccount>
         * 主体内容的审核消息：（与审核人员相关）
         * 主体内容所属的分组对应的父分组路径：sParentPath
         */
        User user = ContextHelper.getLoginUser(); // 获取当前用户
        // No login user yields null instead of an empty result.
        if (user == null) {
            logger.error("当前登录用户为空！");
            return null;
        }

        // Defaults are page size 10 and page index 1. These values drive only the local pager;
        // queryFlowContentsDoneByUser takes its paging from MC.getPageSize and MC.getPageIndex.
        int nPageSize = context.getValue("PageSize", 10);
        int nPageIndex = context.getValue("PageIndex", 1);
        CPager pager = new CPager();
        pager.setPageSize(nPageSize);
        pager.setCurrentPageIndex(nPageIndex);
        SCMCheckedMicroContents sCheckedMicroContents = new SCMCheckedMicroContents();
        try {
            // Setting UserId to the login user's own ID makes the permission check in
            // queryFlowContentsDoneByUser pass without admin rights.
            context.setValue("UserId", user.getId());
            IFlowContent[] flowContents = this.queryFlowContentsDoneByUser(context);
            if (flowContents == null)
                return null;
            int iCount = flowContents.length;
            // The item count is the full padded length, not the number of non-null entries.
            pager.setItemCount(iCount);
            int iNullCount = 0;
            List<IFlowContent> flowContentList = new ArrayList<IFlowContent>();
            // Starts at the index the pager gives for the page's first item, minus one, and keeps
            // at most one page of non-null entries. Despite its name, iNullCount counts kept
            // entries.
            for (int i = pager.getFirstItemIndex() - 1; i < iCount; i++) {
                if (flowContents[i] != null) {
                    flowContentList.add(flowContents[i]);
                    iNullCount++;
                    if (iNullCount >= pager.getPageSize()) {
                        break;
                    }
                }
            }
            IFlowContent[] flowContentsTemp = new IFlowContent[flowContentList.size()];
            int i = 0;
            Iterator<IFlowContent> iterator = flowContentList.iterator();
            while (iterator.hasNext()) {
                flowContentsTemp[i++] = iterator.next();
            }
            // The whole padded array is passed on. setValue skips null slots, so only the entries
            // filled for the requested page become results.
            return setValue(flowContents, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sCheckedMicroContents;
    }

    /**
     * SCM判断未审核微内容.
     * 
     * @param context MethodContext上下文，传入PageSize和PageIndex
     * @return 处理结果
     */
    public SCMCheckedMicroContents queryCheckingMicrocontent(MethodContext context) {
        /*
         * Desc
         * 页面接受参数：（url中接受）
         * 返回值：
         * 待审核的体内容
         * 其中主体内容下的数据有：
         * 主体内容所属的分组Id:nPubGroupId
         * 分组名称:pPubGroup
         * 主体内容要发布到的账号（已发布的响应列表):pPubAccounts<SCMAccount>
         * 主体内容的审核消息：（与审核人员相关）
         * 主体内容所属的分组对应的父分组路径：sParentPath
         */
        User user = ContextHelper.getLoginUser(); // 获取当前用户
        if (user == null) {
            logger.error("当前登录用户为空！");
            return null;
        }
        int nPageSize = context.getValue("PageSize", 10);
        int nPageIndex = context.getValue("PageIndex", 1);
        IFlowContent[] flowContents = null;
        try {
            // The pager, login user and micro-content object type tell the flow server which of
            // the user's pending flow contents to return.
            CPager pager = new CPager();
            pager.setPageSize(nPageSize);
            pager.setCurrentPageIndex(nPageIndex);
            QueryFlowDocContext queryFlowDocContext = new QueryFlowDocContext();
            queryFlowDocContext.setCurrUser(user);
            queryFlowDocContext.setPager(pager);
            queryFlowDocContext.setContentType(SCMMicroContent.OBJ_TYPE);
            // The flow server is created by ID through DreamFactory. Any failure here is printed,
            // leaves flowContents null and makes the method return null.
            flowContents = ((IFlowServer) DreamFactory.createObjectById("IFlowServer"))
                    .getFlowContentsOfUser(queryFlowDocContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (flowContents == null)
            return null;
        return setValue(flowContents, context);
    }

    /**
     * 根据传入微内容集合来设置返回的审核微内容.
     * 
     * @param flowContents 微内容
     * @return 审核微内容
     */
    private SCMCheckedMicroContents setValue(IFlowContent[] flowContents, MethodContext context) {
        // The login user is read again here. It decides which flow doc counts as the current
        // user's and owns the new Accounts collections below.
        User user = ContextHelper.getLoginUser(); // 获取当前用户
        SCMCheckedMicroContents sCheckedMicroContents = new SCMCheckedMicroContents();
        int iCount = flowContents.length;
        try {
            // Each item that is null, not an SCM micro-content flow content, has no substance or
            // has no existing group is skipped. Any exception ends the whole loop through the
            // outer catch, and the items added so far are returned.
            for (int i = 0; i < iCount; i++) {
                if (flowContents[i] == null)
                    continue;
                if (!(flowContents[i] instanceof FlowContentSCMMicroContentImpl))
                    continue;
                SCMCheckedMicroContent sCheckedMicroContent = new SCMCheckedMicroContent();
                FlowDocs flowDocs = null;
                FlowDoc flowDoc = null;
                FlowContentSCMMicroContentImpl fcSmc = (FlowContentSCMMicroContentImpl) flowContents[i];
                SCMMicroContent smc = (SCMMicroContent) fcSmc.getSubstance();
                if (smc == null)
                    continue;

                //根据分组ID获取分组信息
                int groupId = smc.getGroupId();
                SCMGroup group = SCMGroup.findById(groupId);
                if (group == null) {
                    logger.error("微博待发布的分组不存在！[分组ID=" + groupId + "]");
                    continue;
                }
                int id = smc.getId();
                String sReviewTime = CMyDateTime.getStr(smc.getReviewTime(), "yyyy-MM-dd HH:mm:ss");
                // The flow docs are all audit records of this content and are attached to the
                // result as its audit message.
                flowDocs = ((IFlowServer) DreamFactory.createObjectById("IFlowServer"))
                        .getFlowDocs(fcSmc, null); // 获取微内容的审核信息
                sCheckedMicroContent.setAuditMessage(flowDocs);

                //根据微内容对应的账号ID，依次获取账号
                String sAccountIds = smc.getPublishAccountIds();
                // The publish account IDs are split on commas. Each entry is later parsed with
                // Integer.parseInt, so a non-numeric entry throws and stops processing of every
                // remaining item.
                String sIds[] = sAccountIds.split(",");
                //获取微内容具体信息
                SCMMicroContent microContent = SCMMicroContent.findById(id);
                if (microContent == null)
                    throw new WCMException("微博不存在！[ID=" + id + "]");
                ISCMMicroContentMgr microContentMgr = (ISCMMicroContentMgr) DreamFactory
                        .createObjectById("ISCMMicroContentMgr");
                // Posted accounts come from the micro-content manager. A null result throws and
                // ends the loop.
                Accounts postedAccounts = microContentMgr.findPostedAccounts(microContent);
                if (postedAccounts == null)
                    throw new WCMException("获取微博发布到的账号失败，微博id=[" + id + "]");
                //查找当前用户提交的审核记录
                int iFlowDocsCount = flowDocs.size();
                // Keeps the first flow doc posted by the current user. Entries that are null are
                // skipped.
                for (int k = 0; k < iFlowDocsCount; k++) {
                    FlowDoc flowDocTemp = (FlowDoc) flowDocs.getAt(k);
                    if (flowDocTemp != null) {
                        User tempUser = flowDocTemp.getPostUser();
                        if (flowDoc == null) {
                            if (tempUser.getId() == user.getId()) {
                                flowDoc = flowDocTemp;
                                break;
                            }
                        }
                    }
                }
                //判断微内容的审核状态（-10未经工作流审核）
                int nGID = smc.getGroupId();
                SCMGroup newGroup = null;
                if (nGID > 0) {
                    newGroup = SCMGroup.findById(nGID);
                }
                if (newGroup != null && newGroup.getWorkFlow() < 1) { //分组工作流设置小于1
                    sCheckedMicroContent.setAuditStatus(-10 + "");
                } else {
                    sCheckedMicroContent.setAuditStatus(smc.getStatusId() + "");
                }
                sCheckedMicroContent.setAuditStatus(smc.getStatusId() + "");
                sCheckedMicroContent.setAuditTime(sReviewTime);
                if (smc != null)
                    sCheckedMicroContent.setsMicrocontent(smc);
                // Whether the content is a retweet decides the extra lookup of the original
                // content below.
                sCheckedMicroContent.setbHasReMC(smc.isRetweeted());
                Accounts wait = Accounts.createNewInstance(user);
                Accounts pub = Accounts.createNewInstance(user);
                int sIdsCount = sIds.length;
                // Accounts that are missing or have status 0 or below are left out. The rest are
                // split by whether postedAccounts contains the ID. Example: IDs "4,8" with 4
                // posted give pub [4] and wait [8].
                for (int j = 0; j < sIdsCount; j++) {
                    Account account = Account.findById(Integer.parseInt(sIds[j]));
                    if (account == null || account.getStatus() <= 0)
                        continue;
                    //该账号不在微内容发布到的账号列表中，则该账号是没有发布的
                    if (postedAccounts.indexOf(Integer.valueOf(sIds[j])) < 0) {
                        wait.addElement(account);
                    } else {
                        pub.addElement(account);
                    }
                }
                //设置微内容对应的分组信息
                sCheckedMicroContent.setnPubGroupId(group.getId());

                //分组对应的父分组路径及分组名称
                sCheckedMicroContent.setsParentPath(group.getParentPath());
                sCheckedMicroContent.setsPubGroup(group.getGroupName());

                //已发布和待发布的账号
                sCheckedMicroContent.setpPubAccounts(pub);
                sCheckedMicroContent.setpWaitPubAccounts(wait);
                sCheckedMicroContent.setpSCMMCCrtime(smc.getCrTime().toString());
                //处理转推问题
                if (smc.isRetweeted()) {
                    String reMCId = smc.getRetweetedID();
                    // Loads the publish accounts again as a collection that can be filtered by the
                    // creator's rights.
                    Accounts scmAccounbts = Accounts.findByIds(user, smc.getPublishAccountIds());
                    Account scmAccount = null;
                    // Iterates from the end, so removing an account does not shift the indexes
                    // still to be visited. Plat ends up holding the platform of the lowest-index
                    // non-null account.
                    for (int j = scmAccounbts.size() - 1; j >= 0; j--) {
                    	scmAccount = (Account) scmAccounbts.getAt(j);
                        if (scmAccount != null) {
                            sCheckedMicroContent.setPlat(scmAccount.getPlatform());
                            //判断微内容创建者对该账号是否有相应权限
                            boolean hasRight = false;

                            try {
                                // The creator must hold right code 44 on the account. A failing
                                // check is printed and counts as no right, so the account is
                                // removed.
                                hasRight = SCMAuthServer.hasRight(smc.getCrUser(), scmAccount, 44);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!hasRight) {
                                scmAccounbts.remove(scmAccount, false);
                            }
                        }
                    }
                    scmAccount = null;
                    if (scmAccounbts != null && scmAccounbts.size() > 0) {
                        // The first remaining account is used to fetch the original content. A
                        // null entry raises a NullPointerException that ends the loop through the
                        // outer catch.
                        Object obj = scmAccounbts.getAt(0);
                        if (obj == null) {
                            throw new NullPointerException("获取到的Account为空！");
                        }
                        scmAccount = (Account) obj;
                        try {
                            com.calbedor.scm.sdk.model.MicroContent reMC = microContentMgr
                                    .findById(scmAccount, reMCId);
                            sCheckedMicroContent.setReMicrocontent(reMC);
                        } catch (Exception ex) {
                            //新浪或腾讯转博信息已经不存在时忽略异常，其他异常抛出
                            if (((ex instanceof WeiboException) && ((WeiboException) ex)
                                    .getErrorCode() != 20101)
                                    || ((ex instanceof TBlogException) && ((TBlogException) ex)
                                            .getMessageCode() != 40402))
                            {
                                // Only a WeiboException whose code is not 20101, or a
                                // TBlogException whose message code is not 40402, is rethrown,
                                // ending the loop. Any other exception, of any type, is ignored
                                // and the item is still added without its original content.
                                throw ex;
                            }
                        }
                    }

                }
                // The item is added only when every lookup above completed without an exception.
                sCheckedMicroContents.addMicroContent(sCheckedMicroContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns everything gathered before any exception, which may be an empty collection.
        return sCheckedMicroContents;
    }

}
