/*
 * Turns inherit info into stored right records. For each entry's channel and each listed user, it
 * finds the rights the user inherits from the nearest ancestor channel and inserts copies of them
 * on the channel itself. update drives the loop and collects every new Right in one list, which it
 * returns; makeInheritRights walks up the ancestors, saveRight does the insert, and makeRightValue
 * reads cached values with bits 0 to 10 cleared. A group or role gets at most one new right per
 * channel, however many users reach it.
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
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WCM52InheritRight2WCM65Updater
{
    /** 权限缓存管理对象 */
    private RightCacheMgr rightCacheMgr =
        (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr");
    
    /** 继承信息 */
    private List m_listInheritInfo = null;

    /** 日志句柄 */
    private static Logger logger = Logger.getLogger(WCM52InheritRight2WCM65Updater.class);
    
    /** 用于操作的用户 */
    private User m_oUser = null;
    
    /** 是否需要写入数据库 */
    private boolean m_bInsertDB = true;
    
    /**
     * The list must hold InheritInfo objects, because update casts each element.
     */
    public WCM52InheritRight2WCM65Updater(List inheritInfo)
    {
        m_listInheritInfo = inheritInfo;
    }
    
    /**
     * 根据继承信息创建权限记录并保存到数据库中
     * @throws WCMException 当更新出现异常时，则抛出改异常
     */
    public List update() throws WCMException
    {
        logger.warn("The system begin to create rights.....");
        
        // Every insert is made as the user named admin, looked up once per update call.
        m_oUser = User.findByName("admin");
        
        ArrayList listInherit = new ArrayList();

        DebugTimer timer = new DebugTimer();
        timer.start();

        DebugTimer timer1 = new DebugTimer();
        
        int iSize = m_listInheritInfo.size();
        InheritInfo eachInheritInfo = null; // 一个循环里的继承信息
        Users usersInOneInfo = null; // 一个循环里，继承权限相关的用户对象
        for (int iInfo = 0; iInfo < iSize; iInfo++)
        { // 对于每个权限id
            eachInheritInfo = (InheritInfo) m_listInheritInfo.get(iInfo);
            usersInOneInfo = eachInheritInfo.getUsers();

            timer1.start();

            // A new set is made for each entry, so a group or role gets one new right per channel
            // but may get rights on several channels.
            Roles listRightItem4RoleOfOneUser = new Roles(null);
            Groups listRightItem4GrpOfOneUser = new Groups(null);
            int iSizeUser = usersInOneInfo.size();
            User eachUser = null; // 一个循环里的用户对象
            for (int iUser = 0; iUser < iSizeUser; iUser++)
            { // 对于每个用户
                eachUser = (User) usersInOneInfo.getAt(iUser);
                // A user whose ancestors hold no right makes this call throw, which ends the whole
                // update without returning the list.
                makeInheritRights(eachUser, eachInheritInfo.getChannel(), listInherit,listRightItem4RoleOfOneUser,listRightItem4GrpOfOneUser);
            }
            
            timer1.stop();
        }

        timer.stop();
        logger.warn("The system end to create rights!use[" + timer.getTime() + "]ms");
        
        return listInherit;
    }

    /**
     * 计算用户在频道上继承来的权限，并作为新的权限记录保存，
     * 同一频道上已创建过权限的组和角色不再重复创建
     * @throws WCMException 当计算出现异常时，会抛出该异常
     * */
    private List makeInheritRights(
        User objUser, Channel objChannel, List listInherit,Roles listRightItem4RoleOfOneUser,Groups listRightItem4GrpOfOneUser) 
        throws WCMException
    {
        Groups groups = objUser.getGroups();
        Roles roles = objUser.getRoles();

        // Starts at the channel's host and climbs until getHost returns null.
        BaseChannel curChannel = objChannel.getHost();
        while (curChannel != null)
        {// 对各层频道进行权限继承检查
            
            // 若具有用户自己权限
            long userRightValue = makeRightValue(curChannel, objUser);
            // A user's own right on a level takes priority: it is copied to the target channel and
            // the search ends, without looking at that level's group or role rights.
            if (userRightValue != -1)
            {
                Right rightUser = new Right();
                rightUser.setValue(userRightValue);
                rightUser.setOperator(objUser);
                
                saveRight(rightUser, objChannel);
                listInherit.add(rightUser);
                return listInherit;
            }
            
            // Set for any group or role right found on this level, even one already created for
            // the channel, so the climb stops here in either case.
            boolean isInheritRight = false; // 是否从本频道继承到权限

            // 若具有组权限
            int iSize = groups.size();
            for(int iG = 0; iG < iSize; iG++)
            {
                Group group = (Group)groups.getAt(iG);
                long groupRightValue = makeRightValue(curChannel, group);
                if (groupRightValue != -1)
                {
                    isInheritRight = true;
                    // Only the first user who reaches this group on the channel creates its right;
                    // later users skip the insert.
                    if(listRightItem4GrpOfOneUser.indexOf(group)<0)
                    {
                        listRightItem4GrpOfOneUser.addElement(group);
                        
                        Right rightGroup = new Right();
                        rightGroup.setValue(groupRightValue);
                        rightGroup.setOperator(group);
    
                        saveRight(rightGroup, objChannel);
                        listInherit.add(rightGroup);
                    }
                }
            }
            
            // 若具有角色权限
            iSize = roles.size();
            for(int iR = 0; iR < iSize; iR++)
            { 
                Role role = (Role)roles.getAt(iR);
                // Unlike InheritResultAssertor.makeInheritRights, role id 1 is not skipped here.
                long roleRightValue = makeRightValue(curChannel, role);
                if (roleRightValue != -1)
                {
                    isInheritRight = true;
                    if(listRightItem4RoleOfOneUser.indexOf(role)<0)
                    {
                        listRightItem4RoleOfOneUser.addElement(role);
                        
                        Right rightRole = new Right();
                        rightRole.setValue(roleRightValue);
                        rightRole.setOperator(role);
    
                        saveRight(rightRole, objChannel);
                        listInherit.add(rightRole);
                    }
                }
            }

            if(isInheritRight)
            {
                return listInherit;
            }
            
            curChannel = curChannel.getHost();
        }

        // 一直到基本权限，仍然没有得到有效的权限，会出现该异常
        throw new WCMException("计算错误，不可能没有任何继承的权限！"
            +"User=["+objUser+"] Channel=["+objChannel+"]");
    }

    private void saveRight(Right rightGroup,Channel objChannel)
            throws WCMException
        {
        // Initialized to true and not changed in this class; when false, nothing is written.
        if(m_bInsertDB)
        {
            try
            {
                // The right is attached to the target channel, not to the ancestor it was read
                // from.
                rightGroup.setObject(Channel.OBJ_TYPE, objChannel.getId());
                rightGroup.insert(m_oUser);
            } catch (Exception e)
            {
                // Insert failures are only logged, and the caller still adds the Right to the
                // returned list.
                logger.error("Error to save right![ChannelId="+objChannel.getId()
                    +"][OprType"+rightGroup.getOperatorType()+", OprId="+rightGroup.getOperatorId()+"]", e);
            }
        }
    }

    // 取权限值并清除低11位，若该CMSObj在该频道上没有权限或清除后为0，则返回-1
    private long makeRightValue(BaseChannel objChannel, CMSObj obj)
        throws WCMException
    {
        // The value -1 serves both as the cache default and as the no-right result. For example, a
        // stored 0x400 has only bit 10 set, so it is cleared to 0 and gives -1.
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
}
