/*
 * Checks, for each inherit-info entry, whether the rights that listed users inherit on a channel
 * would give other, unlisted users more than they already hold there, and logs an error for each
 * such case. assertResult drives the work: for each entry and listed user, makeInheritRights finds
 * the nearest ancestor rights, makeUsersInSameGroupOrRole or the full user list supplies
 * candidates, and assertEnlargeRightOfUser compares values. makeRightValue reads every value from
 * the shared right cache and masks off the low 11 bits. Administrators are loaded into m_oAdmins
 * at the start of each assertResult call and excluded from the check.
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

public class InheritResultAssertor
{
    /** 权限缓存管理对象 */
    private RightCacheMgr rightCacheMgr =
        (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");

    /** 日志句柄 */
    private static Logger logger = Logger.getLogger(InheritResultAssertor.class);

    /** 继承信息 */
    private List m_listInheritInfo = null;
    
    /** 是否绝大部分用户的权限计算都是同样的结果 */
    public static boolean ALL_USER_IS_SAME_MODE = false;
    
    /** 系统中的管理员列表 */
    private Users m_oAdmins = null;

    /**
     * The list is kept as given and must hold InheritInfo objects, because assertResult casts each
     * element.
     */
    public InheritResultAssertor(List inheritInfo)
    {
        m_listInheritInfo = inheritInfo;
    }

    /**
     * 判断结果中，是否有用户的权限比继承权限大
     */
    public void assertResult() throws WCMException
    {
        // Loaded here rather than in the constructor, so each run sees the current administrators;
        // the inner loop skips any candidate whose id is in this list.
        m_oAdmins = Users.findAdministrators();
        // All users, with no filter; used for the total count below and as the candidate set in
        // same mode.
        Users users = Users.openWCMObjs(null, null);
        int nAllUserCount = users.size();
        DebugTimer timer = new DebugTimer();

        int iSize = m_listInheritInfo.size();
        InheritInfo eachInheritInfo = null; // 一个循环里的继承信息
        Users usersInOneRid = null; // 一个循环里，继承权限相关的用户对象
        for (int iRid = 0; iRid < iSize; iRid++)
        { // 对于每个权限id
            eachInheritInfo = (InheritInfo) m_listInheritInfo.get(iRid);
            usersInOneRid = eachInheritInfo.getUsers();
            // Integer division truncates before the comparison with 1.2, so this holds only when
            // the quotient is 0 or 1, that is, when the entry covers more than half of all users.
            // With 100 users, 60 listed gives 1 (same mode) and 50 listed gives 2 (not same mode).
            // In same mode the whole user list is scanned instead of running one query per user.
            // An entry with no users makes this division throw ArithmeticException.
            boolean isSameMode = (nAllUserCount/usersInOneRid.size() <= 1.2);
            
            timer.start();
            logger.debug("dowith "+eachInheritInfo.getChannel()+".....");

            int iSizeUser = usersInOneRid.size();
            User eachUser = null; // 一个循环里的用户对象
            for (int iUser = 0; iUser < iSizeUser; iUser++)
            { // 对于每个用户
                eachUser = (User) usersInOneRid.getAt(iUser);
                
                DebugTimer t = new DebugTimer();
                t.start();
                // These are the rights the user inherits from the nearest ancestor channel that
                // has any; the call throws if no ancestor has any, which ends the whole run.
                List listInheritRight = makeInheritRights(eachUser, eachInheritInfo
                    .getChannel());
                t.stop();
                
                // The block below is skipped when the single inherited right has the user as its
                // operator. Such a right is not carried by any group or role, so no other user can
                // gain from it.
                t.start();
                // 只继承到用户自身权限（操作者类型204）时无需检查
                if (!(listInheritRight.size() == 1 && ((Right) listInheritRight.get(0))
                    .getOperatorType() == User.OBJ_TYPE))
                { 
                    // 计算出继承权限涉及的组（201）和角色（203）
                    String newGroupIds = makeNewRightOpratorIds(listInheritRight, Group.OBJ_TYPE);
                    // Comma-separated operator ids. An empty string removes the id restriction
                    // from the matching clause of the candidate query.
                    String newRoleIds = makeNewRightOpratorIds(listInheritRight, Role.OBJ_TYPE);
                    
                    // 得到有相同组或者角色继承权限的用户
                    Users sameUsers = null;
                    if(isSameMode)
                    {
                        sameUsers = users;
                    }
                    else
                    {
                        // These are users who share at least one group or role with eachUser,
                        // limited to the inherited groups and roles when their id strings are
                        // non-empty; the result can include eachUser.
                        sameUsers = makeUsersInSameGroupOrRole(eachUser, newGroupIds, newRoleIds);
                    }
                    
                    t.stop();
                    t.start();
                    
                    int iSizeSameUser = sameUsers.size();
                    for (int iSU = 0; iSU < iSizeSameUser; iSU++)
                    {
                        int userid = sameUsers.getIdAt(iSU);
                        // Users in the entry's own list already receive this inherit right, so
                        // only users outside it are checked.
                        if(usersInOneRid.indexOf(userid) < 0)
                        {// 必须是没列在有该继承权限的用户列表
                            if(m_oAdmins.indexOf(userid) < 0)
                            {// 不是管理员
                                User currUser = (User)sameUsers.getAt(iSU);
                                // In same mode the full list is not narrowed by a query, so
                                // candidates sharing no group or role with eachUser are dropped
                                // here. This test accepts any shared group or role, not only those
                                // that carry inherited rights.
                                if(isSameMode && !shareGroupOrRole(eachUser, currUser))
                                {
                                    continue;
                                }
                                // True means that the rights reaching the candidate through its
                                // own groups and roles exceed what those memberships grant on the
                                // channel now; the result is only logged.
                                boolean isEnlarge = assertEnlargeRightOfUser(eachInheritInfo, currUser, listInheritRight);
                                if(isEnlarge)
                                {
                                    logger.error("!!!!!!!!!!! The "+eachUser+" enlarge the  "+currUser+"'s right on "+eachInheritInfo.getChannel()+" !!!!!!!!!!! ");
                                }
                                
                            }
                        }
                    }
                    
                    t.stop();
                    t.start();
                }
            }
            
            timer.stop();
            logger.debug("dowith "+eachInheritInfo.getChannel()+" us["+timer.getTime()+"]ms!");
        }
    }

    // 判断两个用户是否有相同的组或角色
    private boolean shareGroupOrRole(User user, User other) throws WCMException
    {
        Groups groups = user.getGroups();
        Groups otherGroups = other.getGroups();
        for (int i = 0; i < otherGroups.size(); i++)
        {
            if (groups.indexOf(((CMSObj) otherGroups.getAt(i)).getId()) >= 0)
            {
                return true;
            }
        }
        Roles roles = user.getRoles();
        Roles otherRoles = other.getRoles();
        for (int i = 0; i < otherRoles.size(); i++)
        {
            if (roles.indexOf(((CMSObj) otherRoles.getAt(i)).getId()) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    // 将指定操作者类型的权限的操作者id拼成以逗号分隔的字符串
    private String makeNewRightOpratorIds(List listInheritRight, int type)
    {
        StringBuffer sb = new StringBuffer(4*listInheritRight.size());
        int iSizeRight = listInheritRight.size();
        Right eachRight = null; // 一个循环里的权限对象
        for (int iR = 0; iR < iSizeRight; iR++)
        {
            eachRight = (Right) listInheritRight.get(iR);
            if (eachRight.getOperatorType() == type)
            {
                sb.append(eachRight.getOperatorId());
                sb.append(",");
            }
        }
        
        // Drops the trailing comma. For example, group operators 5 and 9 give 5,9, and no matching
        // rights give an empty string.
        if(sb.length()>0)
        {
            sb.setLength(sb.length()-1);
        }

        return sb.toString();
    }
    
    private boolean assertEnlargeRightOfUser(InheritInfo info, User user, List listInheritRight) throws WCMException
    {
        DebugTimer timer = new DebugTimer();
        timer.start();

        Channel channel = info.getChannel();
        // Values are read on the channel itself, not on its ancestors. A candidate with its own
        // user right there returns false at once, just as a user right ends the search in
        // makeInheritRights.
        long userRightValue = makeRightValue(channel, user);
        // 若具有用户自己权限，也已设过
        if (userRightValue != -1)
        {
            timer.stop();
            return false;
        }

        Groups groups = user.getGroups();
        Roles roles = user.getRoles();
        
        timer.stop();
        timer.start();
        
        // Despite its name, this collects the union of every group and every role value the
        // candidate has on the channel; a -1 result means no right and is left out.
        long rightValueInGroup = 0;
        int iSize = groups.size();
        for (int iG = 0; iG < iSize; iG++)
        {
            long groupRightValue = makeRightValue(channel, (Group) groups.getAt(iG));
            if (groupRightValue != -1)
            { // 具有组权限
                rightValueInGroup |= groupRightValue; // 按位加
            }
        }
        
        timer.stop();
        timer.start();
        
        iSize = roles.size();
        for (int iR = 0; iR < iSize; iR++)
        {
            long roleRightValue = makeRightValue(channel, (Role) roles.getAt(iR));
            if (roleRightValue != -1)
            { // 具有角色权限
                rightValueInGroup |= roleRightValue; // 按位加
            }
        }
        
        timer.stop();
        timer.start();

        // A candidate with no group or role right on the channel is not reported.
        if (rightValueInGroup == 0)
        {
            return false;
        }
        
        // This is the union of the inherited rights whose operator is a group or role the
        // candidate belongs to. Other operators are passed over by continue, which moves to the
        // next loop pass rather than leaving the switch.
        long rightValueNotInGroup = 0;
        iSize = listInheritRight.size();
        Right eachRight = null;
        for (int iR = 0; iR < iSize; iR++)
        {
            eachRight = (Right) listInheritRight.get(iR);
            switch (eachRight.getOperatorType())
            {
                case Group.OBJ_TYPE:
                    if(groups.indexOf(eachRight.getOperatorId()) < 0)
                    {
                        continue;
                    }
                    break;
                    
                case Role.OBJ_TYPE:
                    if(roles.indexOf(eachRight.getOperatorId()) < 0)
                    {
                        continue;
                    }
                    break;
                    
                default:
                    continue;
            }
            rightValueNotInGroup |= eachRight.getValueAsLong(); // 本继承表达式的权限值
        }
        
        timer.stop();
        timer.start();
        
        // Enlargement is reported when the inherited union has a bit that the current union lacks.
        // With a current value of 0x1800, an inherited 0x0800 gives false and an inherited 0x2800
        // gives true.
        return !RightUpdaterHelper.containsValue(rightValueInGroup, rightValueNotInGroup);
    }
    
    /**
     * 计算用户在频道上继承来的权限
     * @throws WCMException 当计算出现异常时，会抛出该异常
     * */
    private List makeInheritRights(User objUser, Channel objChannel) throws WCMException
    {
        List listInheritRight = new ArrayList();
        
        Groups groups = objUser.getGroups();
        Roles roles = objUser.getRoles();

        // The search starts at the channel's host, not at the channel itself, and climbs host by
        // host until getHost returns null.
        BaseChannel curChannel = objChannel.getHost();
        while (curChannel != null)
        {// 对各层频道进行权限继承检查
            
            // 若具有用户自己权限
            long userRightValue = makeRightValue(curChannel, objUser);
            // A user's own right on a level ends the search at once and is returned alone; group
            // and role rights on that same level are ignored.
            if (userRightValue != -1)
            {
                Right rightUser = new Right();
                rightUser.setValue(userRightValue);
                rightUser.setOperator(objUser);
                listInheritRight.add(rightUser);
                return listInheritRight;
            }

            // 若具有组权限
            int iSize = groups.size();
            for(int iG = 0; iG < iSize; iG++)
            {
                Group group = (Group)groups.getAt(iG);
                long groupRightValue = makeRightValue(curChannel, group);
                if (groupRightValue != -1)
                {
                    Right rightGroup = new Right();
                    rightGroup.setValue(groupRightValue);
                    rightGroup.setOperator(group);

                    listInheritRight.add(rightGroup);
                }
            }
            
            // 若具有角色权限
            iSize = roles.size();
            for(int iR = 0; iR < iSize; iR++)
            { 
                Role role = (Role)roles.getAt(iR);
                // Rights held by role id 1 are never counted as inherited.
                if(role.getId()==1) // administrator
                {
                    continue;
                }
                long roleRightValue = makeRightValue(curChannel, role);
                if (roleRightValue != -1)
                {
                    Right rightRole = new Right();
                    rightRole.setValue(roleRightValue);
                    rightRole.setOperator(role);

                    listInheritRight.add(rightRole);
                }
            }

            // 从本频道继承到权限
            if(!listInheritRight.isEmpty())
            {
                // Group and role rights found on one level end the search. All of them from that
                // level are returned together, and nothing from higher levels is added.
                return listInheritRight;
            }
            
            curChannel = curChannel.getHost();
        }

        // 一直到基本权限，仍然没有得到有效的权限，会出现该异常
        throw new WCMException("计算错误，不可能没有任何继承的权限！"
            +"User=["+objUser+"] Channel=["+objChannel+"]");
    }

    // 取权限值并清除低11位，若该CMSObj在该频道上没有权限或清除后为0，则返回-1
    private long makeRightValue(BaseChannel objChannel, CMSObj obj)
        throws WCMException
    {
        // The value -1 serves both as the cache default for a missing entry and as the result for
        // no usable right. For example, a stored 0x7FF is cleared to 0 and reported as -1, while
        // 0x1801 becomes 0x1800.
        long iDefaultValue = -1;
        long value = rightCacheMgr.getRightValue(objChannel.getWCMType(), objChannel
            .getId(), obj.getWCMType(), obj.getId(), iDefaultValue); // 原有的权限
        if (value == -1)
        {
            return value;
        }
        CMyBitsValue rightValue = new CMyBitsValue(value);

        for (int i = 0; i < 11; i++)
        {
            rightValue.setBit(i, false);
        }
        
        value = rightValue.getValue();
        if(value == 0)
        {
            return -1;
        }
        
        return value;
    }

    private Users makeUsersInSameGroupOrRole(User user, String newGroupIds, String newRoleIds)
        throws WCMException
    {
        // In each clause, row b belongs to the candidate and row c to the given user, so a
        // candidate matches when both share a group. The group ids restrict that match when the
        // string is non-empty. The role clause below works the same way through roles.
        String sqlByGroup = "exists(select 1 from WCMGrpUser b where b.UserId=WCMUser.UserId"
            +((newGroupIds.length() > 0)?" and b.GroupId in("+newGroupIds+") ":"")
            +" and exists("
            +" select 1 from WCMGrpUser c"
            +" where b.GroupId=c.GroupId and c.UserId=?"
            +")"
            +")";
            
        String sqlByRole = "exists(select 1 from WCMRoleUser b where b.UserId=WCMUser.UserId"
            +((newRoleIds.length() > 0)?" and b.RoleId in("+newRoleIds+") ":"")
            +" and exists("
            +" select 1 from WCMRoleUser c"
            +" where b.RoleId=c.RoleId and c.UserId=?"
            +")"
            +")";
        
        WCMFilter filter = new WCMFilter("", sqlByGroup + " or " + sqlByRole, "");
        // Each clause has one placeholder, bound in order, so the same user id is added twice.
        filter.addSearchValues(user.getId());
        filter.addSearchValues(user.getId());

        // The two clauses are joined with or, so a user who matches through either groups or roles
        // is returned.
        return Users.openWCMObjs(null,filter);
    }
}
