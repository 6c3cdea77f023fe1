/*
 * Checks, for each InheritInfo in a list, whether the rights a user would inherit on a channel
 * from its ancestor channels would enlarge the rights of other users who share a group or role
 * with that user, and logs an error for each case found. assertResult drives the work: for every
 * user of an entry it calls makeInheritRights, builds group and role id lists with
 * makeNewRightOpratorIds, picks comparison users either from all users or through
 * makeUsersInSameGroupOrRole, and tests each one with assertEnlargeRightOfUser. Every right value
 * is read through makeRightValue, which queries the shared RightCacheMgr and drops the low 11
 * bits. Results are reported only through the logger.
 */
package com.quanetor;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class InheritResultAssertor {

    /**
     * Cache of right values keyed by channel type and id plus operator type and id; makeRightValue
     * reads it and passes -1 as the value for a missing entry.
     */
    private RightCacheMgr rightCacheMgr = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
    private static Logger logger = Logger.getLogger(InheritResultAssertor.class);
    /**
     * Each element is cast to InheritInfo, and its channel and users drive one pass of the outer
     * loop in assertResult.
     */
    private List m_listInheritInfo = null;

    public static boolean ALL_USER_IS_SAME_MODE = false;

    private Users m_oAdmins = null;

    public InheritResultAssertor(List _listInheritInfo) {
        m_listInheritInfo = _listInheritInfo;
    }

    public void assertResult() throws WCMException {
        // Loaded once per call so that administrators can be skipped as comparison users.
        m_oAdmins = Users.findAdministrators();
        Users allUsers = Users.openWCMObjs(null, null);
        int nAllUserCount = allUsers.size();
        DebugTimer timer = new DebugTimer();
        for (int i = 0, nSize = m_listInheritInfo.size(); i < nSize; ++i) {
            InheritInfo oInheritInfo = (InheritInfo) m_listInheritInfo.get(i);
            Users users = oInheritInfo.getUsers();
            // The quotient is an integer. With 100 users in total and 60 in this entry, 100/60 = 1
            // ≤ 1.2, so the full user list is reused instead of running a query per user. With 40
            // users, 100/40 = 2 and the query runs.
            boolean bAllUserMode = (nAllUserCount / users.size()
                    <= 1.2);
            timer.start();
            logger.debug("dowith " + oInheritInfo.getChannel() + ".....");

            for (int nUserIndex = 0, nUserCount = users.size(); nUserIndex < nUserCount; ++nUserIndex) {
                User user = (User) users.getAt(nUserIndex);
                DebugTimer tempTimer = new DebugTimer();
                tempTimer.start();
// 1、先求出User的在该频道上的继承权限
                List arNewRights = makeInheritRights(user, oInheritInfo.getChannel());
                tempTimer.stop();
                tempTimer.start();
                Right right = null;
                // When the only inherited right has operator type 204, nothing is compared for
                // this user.
                if (arNewRights.size() == 1 && (right = (Right) arNewRights.get(0)).getOperatorType() == 204) {
                    continue;
                }
// 2、从数据库中找到与User同组或同角色的用户1~N
                String sGroupIds = makeNewRightOpratorIds(arNewRights, 201);
                String sRoleIds = makeNewRightOpratorIds(arNewRights, 203);
                Users oUsersInSameGroupOrRole = null;
                if (bAllUserMode) {
                    oUsersInSameGroupOrRole = allUsers;
                } else {
                    oUsersInSameGroupOrRole = makeUsersInSameGroupOrRole(user, sGroupIds, sRoleIds);
                }
                tempTimer.stop();
                tempTimer.start();
                for (int nUserIndexOnSameGroupOrRole = 0, nUserCountOnSameGroupOrRole
                        = oUsersInSameGroupOrRole.size(); nUserIndexOnSameGroupOrRole < nUserCountOnSameGroupOrRole;
                        ++nUserIndexOnSameGroupOrRole) {
                    int nUserIdOnSameGroupOrRole = oUsersInSameGroupOrRole.getIdAt(nUserIndexOnSameGroupOrRole);

                    // Users of the same entry are not compared with each other. This also skips
                    // the current user, whom the same-group query returns as well.
                    if (users.indexOf(nUserIdOnSameGroupOrRole) >= 0) {
                        continue;
                    }
                    if (m_oAdmins.indexOf(nUserIdOnSameGroupOrRole) >= 0) {
                        continue;
                    }
// 3、比较1~N号用户的权限与User号用户的权限，看是否扩大权限
                    User oSameUser = (User) oUsersInSameGroupOrRole.getAt(nUserIndexOnSameGroupOrRole);
                    boolean bExpand = assertEnlargeRightOfUser(oInheritInfo, oSameUser, arNewRights);
                    if (bExpand) {
                        logger.error("!!!!!!!!!!! The " + user + " enlarge the  " + oSameUser + "'s right on " + oInheritInfo.getChannel() + " !!!!!!!!!!! ");
                    }
                }
                tempTimer.stop();
                tempTimer.start();
            }
            timer.stop();
            logger.debug("dowith " + oInheritInfo.getChannel() + " us["
                    + timer.getTime() + "]ms!");
        }//for
    }//assert

    /**
     * Joins the operator ids of the rights of one operator type with commas; ids 3 and 7 give
     * "3,7". The trailing comma is trimmed, and when nothing matches the result is an empty
     * string.
     */
    private String makeNewRightOpratorIds(List _oNewRights, int _nOpertorType) {
        StringBuffer sbOpertorIds = new StringBuffer(_oNewRights.size() * 4);
        Right right = null;
        for (int j = 0, nRightSize = _oNewRights.size(); j < nRightSize; ++j) {
            right = (Right) _oNewRights.get(j);
            if (right.getOperatorType() != _nOpertorType) {
                continue;
            }
            sbOpertorIds.append(right.getOperatorId());
            sbOpertorIds.append(",");
        }
        if (sbOpertorIds.length() > 0) {
            sbOpertorIds.setLength(sbOpertorIds.length() - 1);
        }
        return sbOpertorIds.toString();
    }

    /**
     *
     * @param oInheritInfo
     * @param _oUserOnSameGroupOrRole
     * @param _arNewRights
     * @return 新的继承权限是否扩大了该用户原有的权限
     * @throws WCMException
     * @操作步骤： 1、找到User的权限VO旧，若User本身有直接授权则返回
     * @ 2、找到User所属所有组和角色的权限并“或”计算，最后生成权限VO旧
     * @ 3、判断权限VO旧是否包含权限VO新
     */
    private boolean assertEnlargeRightOfUser(InheritInfo oInheritInfo, User _oUserOnSameGroupOrRole, List _arNewRights) throws WCMException {
        DebugTimer timer = new DebugTimer();
        timer.start();
        Channel channel = oInheritInfo.getChannel();
        long lOldRightValue = makeRightValue(channel, _oUserOnSameGroupOrRole);
        // A direct right for the user on the channel settles that user's rights, so no group or
        // role right can enlarge them and the method returns false.
        if (lOldRightValue != -1) {
            timer.stop();
            return false;
        }

        Groups groups = _oUserOnSameGroupOrRole.getGroups();
        Roles roles = _oUserOnSameGroupOrRole.getRoles();
        timer.stop();
        timer.start();
        // ORs the trimmed values of the user's groups and roles on the channel; a group with 0x800
        // and a role with 0x1000 give 0x1800. Entries without a record are skipped.
        lOldRightValue = 0;
        Group group = null;
        long lTemp = -1;
        for (int nGroupIndex = 0, nGroupSize = groups.size(); nGroupIndex < nGroupSize;
                ++nGroupIndex) {
            group = (Group) groups.getAt(nGroupIndex);
            lTemp = makeRightValue(channel, group);
            if (lTemp == -1) {
                continue;
            }
            lOldRightValue |= lTemp;
        }
        timer.stop();
        timer.start();
        Role role = null;
        for (int nRoleIndex = 0, nRoleSize = roles.size(); nRoleIndex < nRoleSize;
                ++nRoleIndex) {
            role = (Role) roles.getAt(nRoleIndex);
            lTemp = makeRightValue(channel, role);
            if (lTemp == -1) {
                continue;
            }
            lOldRightValue |= lTemp;
        }
        timer.stop();
        timer.start();
        // With no group or role right on the channel there is nothing to compare against, so the
        // result is false.
        if (lOldRightValue == 0) {
            return false;
        }

        long lNewRightValue = 0;
        Right right = null;
        // Only inherited rights whose operator id is one of this user's groups (type 201) or roles
        // (type 203) go into the new value. For other types, the continue inside the switch skips
        // to the next right of the for loop.
        for (int j = 0, nRightSize = _arNewRights.size(); j < nRightSize; ++j) {
            right = (Right) _arNewRights.get(j);
            switch (right.getOperatorType()) {
                case 201:
                    if (groups.indexOf(right.getOperatorId()) < 0) {
                        continue;
                    }
                    ;
                    break;
                case 203:
                    if (roles.indexOf(right.getOperatorId()) < 0) {
                        continue;
                    }
                    ;
                    break;
                default:
                    continue;
            }
            lNewRightValue |= right.getValueAsLong();
        }
        timer.stop();
        timer.start();
        // Returns true when RightUpdaterHelper.containsValue reports that the old value does not
        // contain the new one.
        return !RightUpdaterHelper.containsValue(lOldRightValue, lNewRightValue);
    }

// 从父频道开始逐级向上，求出指定用户在当前频道上继承的权限
    private List makeInheritRights(User _currUser, Channel _currChannel) throws WCMException {
//第一条原则：从当前频道的父频道开始逐级向上查找；
//第二条原则：如果用户本身在该父频道上有授权权限，则直接以此为准；
//第三条原则：否则收集用户所属组和角色（ID为1的角色除外）在该父频道上的授权权限；
//第四条原则：当找到了有权限设置的频道，更上层父频道的权限设置不再考虑；
//第五条原则：所有父频道都找不到授权权限时，抛出异常。

        List arRights = new ArrayList();
        Groups groups = _currUser.getGroups();
        Roles roles = _currUser.getRoles();
        BaseChannel parent = _currChannel.getHost();
        for (; parent != null; parent = parent.getHost()) {
            long lRightValue = makeRightValue(parent, _currUser);
            if (lRightValue != -1) {
                // The user's own right replaces everything else, so the list holds only this one
                // entry.
                Right right = new Right();
                right.setValue(lRightValue);
                right.setOperator(_currUser);
                arRights.add(right);
                return arRights;
            }
            for (int nGroupIndex = 0, nGroupSize = groups.size(); nGroupIndex < nGroupSize;
                    ++nGroupIndex) {
                Group group = (Group) groups.getAt(nGroupIndex);
                lRightValue = makeRightValue(parent, group);
                if (lRightValue == -1) {
                    continue;
                }
                Right right = new Right();
                right.setValue(lRightValue);
                right.setOperator(group);
                arRights.add(right);
            }
            for (int nRoleIndex = 0, nRoleSize = roles.size(); nRoleIndex < nRoleSize;
                    ++nRoleIndex) {
                Role role = (Role) roles.getAt(nRoleIndex);
                if (role.getId() == 1) {
                    continue;
                }
                lRightValue = makeRightValue(parent, role);
                if (lRightValue == -1) {
                    continue;
                }
                Right right = new Right();
                right.setValue(lRightValue);
                right.setOperator(role);
                arRights.add(right);
            }
            // When this ancestor has no matching rights, the search moves one level up with the
            // list still empty.
            if (arRights.isEmpty()) {
                continue;
            }
            return arRights;
        }
        throw new WCMException("计算错误，不可能没有任何继承的权限！" + "User=[" + _currUser + "] " + "Channel=[" + _currChannel + "]");
    }

// 从权限缓存中取操作者在频道上的权限值，无记录时返回-1
    private long makeRightValue(BaseChannel _parent, CMSObj _currOperator) throws WCMException {
        long lRightValue = rightCacheMgr.getRightValue(_parent.getWCMType(), _parent.getId(), _currOperator.getWCMType(), _currOperator.getId(), -1);
        if (lRightValue == -1) {
            return lRightValue;
        }
// 清除低11位权限位，如果剩余的权限位都是False的话，则忽略本条记录
        CMyBitsValue oBitsValue = new CMyBitsValue(lRightValue);
        // For example, 0x801 becomes 0x800 (2048), while 0x7FF becomes 0 and is reported as -1,
        // the same as having no record.
        for (int i = 0; i < 11; ++i) {
            oBitsValue.setBit(i, false);
        }
        long lValue = oBitsValue.getValue();
        if (lValue == 0) {
            return -1;
        }
        return lValue;
    }

    private Users makeUsersInSameGroupOrRole(User _user, String _sGroupIds, String _sRoleIds) throws WCMException {
        // Matches users who share any group with _user, limited to the given group ids when there
        // are any; the inner placeholder takes _user's id, so _user also matches.
        String sSameGroupUserWhere
                = "exists(select 1 from WCMGrpUser b where b.UserId=WCMUser.UserId"
                + (_sGroupIds.length() > 0 ? " and b.GroupId in(" + _sGroupIds + ") " : "")
                + " and exists("
                + " select 1 from WCMGrpUser c"
                + " where b.GroupId=c.GroupId and c.UserId=?"
                + ")"
                + ")";//存在指定用户的查询
        String sSameRoleUserWhere
                = "exists(select 1 from WCMRoleUser b where b.UserId=WCMUser.UserId"
                + (_sRoleIds.length() > 0 ? " and b.RoleId in(" + _sRoleIds + ") " : "")
                + " and exists("
                + " select 1 from WCMRoleUser c"
                + " where b.RoleId=c.RoleId and c.UserId=?"
                + ")"
                + ")";//存在指定用户的查询
        // OR-ing the two clauses selects users who share a group or a role. The group and role ids
        // are placed straight into the SQL text, while the user id is a bound value.
        WCMFilter filter = new WCMFilter("", (sSameGroupUserWhere + " or " + sSameRoleUserWhere), "");
        filter.addSearchValues(_user.getId());//sSameGroupUserWhere
        filter.addSearchValues(_user.getId());//sSameRoleUserWhere
        return Users.openWCMObjs(null, filter);
    }
}
