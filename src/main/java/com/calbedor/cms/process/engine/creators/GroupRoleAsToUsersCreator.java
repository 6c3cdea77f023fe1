/*
 * Chooses as receivers the non-deleted users who hold a role listed under RoleIds in the next
 * node's ToUsersCreatorParams and who also belong to a department group of the sending user. Role
 * IDs come from the semicolon-separated attributes, and the groups come from IDepartmentMgr. Both
 * sets become placeholder IN lists joined with AND in one filter. A missing role list, or a
 * sending user without department groups, gives a new Users with nothing added.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.config.ToUsersCreatorConfig;
import com.calbedor.cms.process.engine.AbstractToUsersCreator;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.AttributesString;

import org.apache.log4j.Logger;

/**
 * {@link IToUsersCreator 流程接收用户创建器}的实现：
 * 接收用户为配置角色下的用户，且为发送用户所在部门组的成员。
 */

public class GroupRoleAsToUsersCreator extends AbstractToUsersCreator {

    private static Logger logger = Logger
            .getLogger(GroupRoleAsToUsersCreator.class);

    @Override
    public Users createToUsers(FlowContext context,
            ToUsersCreatorConfig config) throws WCMException {

        String roleIds = "";
        String nextToUserParam = context.getNextNode().getPropertyAsString("ToUsersCreatorParams");
        if (nextToUserParam != null) {
            // 格式化配置属性
            AttributesString params = new AttributesString();
            params.setDelim(";");
            params.setAttributes(nextToUserParam);
            // 获取角色id节点参数
            roleIds = params.getAttributeValue("RoleIds");
        }
        // 未配置角色id
        if (roleIds == null || (roleIds = roleIds.trim()).length() == 0)
            return new Users(null, 1, 1);
        WCMFilter f = new WCMFilter("", "", "UserName");
        String[] roles = roleIds.split(",");

        StringBuffer roleBuffer = new StringBuffer(roleIds.length() * 2 + 300);
        // 获取配置的角色下的用户
        roleBuffer.append("ROLEID IN(");
        for (String roleId : roles) {
            // Each comma-separated entry is trimmed and parsed as an int, so a non-numeric entry
            // throws NumberFormatException out of the method. Zero IDs are skipped without adding
            // a placeholder.
            int rid = Integer.parseInt(roleId.trim());
            if (rid == 0)
                continue;
            roleBuffer.append("?,");
            f.addSearchValues(rid);
        }
        // Cutting the last character removes the trailing comma of the ?, sequence.
        roleBuffer.setLength(roleBuffer.length() - 1);
        roleBuffer.append(")");

        String roleWhere = "USERID IN (SELECT RU.USERID FROM WCMROLEUSER RU WHERE " + roleBuffer + ")";
        logger.debug("ROLEWHERE:" + roleWhere);

        IDepartmentMgr mgr = (IDepartmentMgr) DreamFactory
                .createObjectById("IDepartmentMgr");
        User postUser = context.getPostUser();
        logger.debug("postUser:" + postUser);
        Groups groupsDept = mgr.getDeptGroups(postUser);// 取得用户所在组
        logger.debug("groupsDept:" + groupsDept);
        if (groupsDept == null || groupsDept.isEmpty()) {
            return new Users(null, 1, 1);
        }
        StringBuffer sqlBuffer = new StringBuffer(20 + groupsDept.size() * 2);
        sqlBuffer.append("GROUPID in(");
        int groupNum = groupsDept.size();
        // Role values were added to the filter before these group values, matching the order in
        // which their placeholders appear in the final where clause. Swapping the clauses or the
        // loops would bind IDs to the wrong list.
        for (int i = 0; i < groupNum; i++) {
            Group group = (Group) groupsDept.getAt(i);
            if (group != null) {
                f.addSearchValues(group.getId());
                sqlBuffer.append("?,");
            }
        }
        sqlBuffer.setLength(sqlBuffer.length() - 1);
        sqlBuffer.append(")");
        // 限定为发送用户所在组的成员
        String strSQL = "USERID in(select GU.USERID from WCMGRPUSER GU where "
                + sqlBuffer + ")";

        // For RoleIds 2,7 and department groups 10 and 11, the where clause is the ROLEID IN(?,?)
        // subquery, AND the GROUPID in(?,?) subquery, AND ISDELETED=0, bound in turn to 2, 7, 10
        // and 11.
        String hql = roleWhere + " AND " + strSQL + " AND ISDELETED=0";
        logger.debug("Where of query users:" + hql);

        f.setWhere(hql.toString());
        logger.debug("sql:" + f.toSQL());

        return Users.openWCMObjs(null, f);
    }

}
