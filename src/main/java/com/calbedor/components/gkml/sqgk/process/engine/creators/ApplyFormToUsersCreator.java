/*
 * Picks the receivers of an application-form workflow step from the step's configuration
 * attributes. createToUsers reads Type and FieldName, and getTrueGrpName resolves FieldName to a
 * group description taken from the form in the flow context. That group is found by name, or by a
 * colon-separated path below the root organisation, and a dealer name is derived from it. Type 1
 * looks up one user by dealer name plus a suffix; Type 2 selects configured user ids that are also
 * members of the group. Every gap in configuration or lookup returns an empty Users set rather
 * than null.
 */
package com.calbedor.components.gkml.sqgk.process.engine.creators;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 依申请工作流,拟稿人的创建器
 *
 */
public class ApplyFormToUsersCreator extends AbstractToUsersCreator {

    /**
     * log4j的运行时输出对象
     */
    protected static Logger logger = Logger.getLogger(ApplyFormToUsersCreator.class);

    public Users createToUsers(FlowContext flowContext, ToUsersCreatorConfig toUsersCreatorConfig) throws WCMException {

        String sType = toUsersCreatorConfig.getAttribute("Type");
        if (sType == null) {
            // An empty list with page 1 and size 1 is the same empty result used on every failure
            // path below.
            return new Users(null, 1, 1);
        }

        sType = sType.trim();
        if (sType.length() <= 0)// 错误的配置
        {
            return new Users(null, 1, 1);
        }

        String sAppFieldName = getTrueGrpName(flowContext, toUsersCreatorConfig);
        if (sAppFieldName == null) {
            return new Users(null, 1, 1);
        }

        Group oGroup = getGroup(sAppFieldName);
        if (oGroup == null) {
            return new Users(null, 1, 1);
        }
        String sDealerName = getDealerName(oGroup, sAppFieldName);

        // A non-numeric Type throws NumberFormatException; it is parsed only after the group
        // lookup succeeds.
        int nType = Integer.parseInt(sType);
        switch (nType) {
            case 1: {// 指定用户[按处理人名称加后缀]
                String sSuffix = CMyString.showNull(toUsersCreatorConfig.getAttribute("Suffix"), "");
                Users oUsers = new Users(null, 1, 1);
                // Example: FieldName resolving to path "A:B" with no user named B gives dealer
                // "A_B", and Suffix "_x" then looks up user "A_B_x".
                User oU = User.findByName(sDealerName + sSuffix);
                if (oU != null) {
                    oUsers.addElement(oU);
                }
                return oUsers;
            }
            case 2: {// 指定用户[来自本部门所定义的固定用户列表：以逗号分隔！
                String sUUList = toUsersCreatorConfig.getAttribute("UserIds");
                if (sUUList == null) {
                    return new Users(null, 1, 1);
                }
                sUUList = sUUList.trim();
                if (sUUList.length() <= 0)// 错误的配置
                {
                    return new Users(null, 1, 1);
                }
                Users oUsers = Users.createNewInstance(null);

                // UserIds is placed as written into the IN list, so it must already be a
                // comma-separated list of ids; the subquery keeps only ids that wcmgrpuser links
                // to this group.
                String sWhere = "userid in(" + sUUList + ") and userid in("
                        + "select wcmgrpuser.userid from wcmgrpuser "
                        + "where wcmgrpuser.groupid=" + oGroup.getId() + ")";

                oUsers.open(new WCMFilter("", sWhere, ""));
                return oUsers;
            }
            default:
                return new Users(null, 1, 1);
        }
    }

    /**
     * 根据上下文为拟稿人构建的源对象确定部门与处理人的信息
     *
     * @param flowContext
     * @param oConfig
     * @return
     */
    private String getTrueGrpName(FlowContext flowContext, ToUsersCreatorConfig oConfig) throws WCMException {
        // 先检测配置信息
        String sTmp = oConfig.getAttribute("FieldName");
        // A missing or blank FieldName returns null, which createToUsers turns into an empty
        // result.
        if (sTmp == null) {
            return null;
        }

        sTmp = sTmp.trim();
        if (sTmp.length() <= 0)// 错误的配置
        {
            return null;
        }
        String sAppFieldName = sTmp;
        String sGrpName = null;

        // The do-while(false) runs once and uses break to fall back to the field name itself when
        // there is no context or content.
        do {
            if (flowContext == null) {
                sGrpName = sAppFieldName;
                break;
            }
            IFlowContent iFlowContent = flowContext.getFlowContent();
            if (iFlowContent == null) {
                sGrpName = sAppFieldName;
                break;
            }
            CMSObj oObj = null;
            try {
                // 获取部门名称信息
                oObj = iFlowContent.getSubinstance();
                // Only a substance that is not an ApplyForm returns null; any exception inside,
                // including the two thrown below, is caught and falls back to FieldName as the
                // group description.
                if (oObj instanceof ApplyForm) {

                } else {
                    return null;
                }
                ApplyForm applyForm = (ApplyForm) oObj;
                if (applyForm == null) {
                    throw new WCMException("没有获取到上下文环境中的ApplyForm对象！");
                }
                sGrpName = applyForm.getPropertyAsString(sAppFieldName);

                if (CMyString.isEmpty(sGrpName)) {
                    throw new WCMException("没有从上下文环境中的ApplyForm对象上，获取到名为[" + sAppFieldName
                            + "]的组织字段信息！（是否正确填写了该字段？）");
                }
                // Example: FieldName "DEPT" with the form's DEPT property "X:Y" returns "X:Y"; if
                // DEPT is empty, the thrown exception is caught and "DEPT" itself is returned.
                if (true)
                    return sGrpName;
            } catch (Exception ex) {
                sGrpName = sAppFieldName;
                break;
            }
        } while (false);

        return sGrpName;
    }

    /**
     * Name of the organisation root; colon paths are resolved from the group with this name and
     * parent id 0, and it is looked up once per instance and cached.
     */
    private String sRootGroupDesc = "组织机构";
    private Group rootGroup = null;

    /**
     * @return 获取组织根节点对象,如果找不到则返回null
     * @throws WCMException
     */
    private Group getRootGroup() throws WCMException {
        if (rootGroup == null) {
            rootGroup = getGroup(sRootGroupDesc, 0);
        }
        return rootGroup;
    }

    /**
     * @param sGrpDesc
     *            组织描述，上下级之间以冒号分隔
     * @return 找到的组织，找不到时返回null
     */
    private Group getGroup(String sGrpDesc) throws WCMException {
        // Without a colon, the name is matched under any parent.
        if (sGrpDesc.indexOf(":") < 0) {// 并没有包含上下级关系的描述
            Group oGroup = getGroup(sGrpDesc, -1);
            return oGroup;
        }
        /*
         * 有上下级关系存在,需要在组织机构的级联中获一个Group对象来返回
         */
        Group oRootGroup = getRootGroup();// 组织机构根节点是必须的
        if (oRootGroup == null) {
            throw new WCMException("系统不存在名称为[" + sRootGroupDesc + "]的组织");
        }
        int nLastGrpId = oRootGroup.getId();
        Group oGroup = null;
        String[] grpDescs = sGrpDesc.split(":");
        // Each segment must be a child of the previous one; the first missing segment ends the
        // walk with null, so "A:B:C" with no B under A returns null even if a C exists elsewhere.
        for (int i = 0; i < grpDescs.length; i++) {
            oGroup = getGroup(grpDescs[i], nLastGrpId);
            if (oGroup == null) {
                break;
            } else {
                nLastGrpId = oGroup.getId();
            }
        }
        return oGroup;
    }

    /**
     * @param sGroupDesc
     *            组织名称
     * @param nParentGroupId
     *            父组织ID，为-1时不限制父组织
     * @return 找到的组织，找不到时返回null
     * @throws WCMException
     */
    private Group getGroup(String sGroupDesc, int nParentGroupId) throws WCMException {
        // The name and parent id are bound as search values rather than written into the where
        // clause.
        WCMFilter oFilter = new WCMFilter();
        StringBuffer sbWhere = new StringBuffer("gname=?");
        oFilter.addSearchValues(sGroupDesc);
        if (nParentGroupId != -1) {
            sbWhere.append(" and parentid=?");
            oFilter.addSearchValues(nParentGroupId);
        }
        oFilter.setWhere(sbWhere.toString());
        Groups oGroups = Groups.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
        // When several groups match, getAt(0) takes the first in the set's order.
        if (oGroups != null && oGroups.size() > 0) {
            return (Group) oGroups.getAt(0);
        }
        return null;
    }

    private String getDealerName(Group oGroup, String sAppFieldName) {
        if (sAppFieldName.indexOf(":") < 0) {// 并没有包含上下级关系的描述
            return sAppFieldName;
        }
        // Only for colon paths: a user named exactly after the final group wins; otherwise the
        // first path segment, an underscore and the group name form the name.
        User oUser = User.findByName(oGroup.getName());// 找组织机构部门名称下面是否存在这个用户
        // 存在的话就直接使用这个执行
        if (oUser != null) {
            return oGroup.getName();
        }
        /*
         * 否则以首级名称加部门名称拼成用户名
         */
        String[] grpDescs = sAppFieldName.split(":");
        return grpDescs[0] + "_" + oGroup.getName();
    }
}
