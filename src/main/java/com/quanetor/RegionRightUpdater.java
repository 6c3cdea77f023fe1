/*
 * Adds bit 48 to existing right records and roles that already hold a related right, and saves
 * each changed record as the current user. Rights on websites qualify through bit 1 and rights on
 * channels through bit 13; roles with ROLETYPE -1 qualify through either bit. Rights are processed
 * first, then roles. Records that already have bit 48 are left untouched, so a second run changes
 * nothing more.
 */
package com.quanetor;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.DebugTimer;

import org.apache.log4j.Logger;

/**
 * 地区权限更新器
 */
public class RegionRightUpdater
{
    /** 日志句柄 */
    private static Logger logger = Logger.getLogger(RegionRightUpdater.class);

    /** 当前更新地区权限的用户 */
    private User m_oCurrUser = null;

    public RegionRightUpdater(User currUser)
    {
        m_oCurrUser = currUser;
    }

    /**
     * 权限器进行更新
     */
    public void updateRegionRight() throws WCMException
    {
        logger.warn("The system begin to add region right....");
        DebugTimer timer = new DebugTimer();
        timer.start();

        // Loads all right records the current user can open, with no filter.
        Rights rights = Rights.openWCMObjs(m_oCurrUser, null);
        int iSize = rights.size();
        for (int iR = 0; iR < iSize; iR++)
        {
            Right right = (Right)rights.getAt(iR);
            if (right == null)
            {
                continue;
            }

            RightValue rightValue = right.getValue();
            // Captured before setBit, so the log line below shows the value from before the
            // change.
            long iRightValue = right.getValueAsLong();
            int iChannelType = right.getObjType();
            // 尚无地区管理权限（第48位），且在该类型对象上具有相应的权限时，补上地区管理权限
            if(!AuthServer.hasRight(iRightValue, 48) 
                && ((iChannelType == WebSite.OBJ_TYPE && AuthServer.hasRight(iRightValue, 1))
                    || (iChannelType == Channel.OBJ_TYPE && AuthServer.hasRight(iRightValue, 13))))
            {
                // Changes the RightValue object taken from the right, then writes it back before
                // saving.
                rightValue.setBit(48, true);
                right.setValue(rightValue);

                //保存权限
                right.save(m_oCurrUser);
                logger.info(right.getOperator() + "在" + BaseChannel.findById(iChannelType, right.getObjId())
                    + "上的权限值改变。改变前：" + iRightValue + "; 改变后：" + rightValue.getValue());
            }
        }
        
        //加入到角色权限中
        WCMFilter filter = new WCMFilter("WCMROLE", "ROLETYPE=?", "");
        // Only roles whose ROLETYPE is -1 are loaded.
        filter.addSearchValues(-1);
        Roles roles = Roles.openWCMObjs(m_oCurrUser, filter);
        iSize = roles.size();
        for (int iR = 0; iR < iSize; iR++)
        {
            Role role = (Role)roles.getAt(iR);
            if (role == null)
            {
                continue;
            }

            long iRightValue = role.getRightValue();
            if(!AuthServer.hasRight(iRightValue, 48) 
                && (AuthServer.hasRight(iRightValue, 1)
                    || AuthServer.hasRight(iRightValue, 13)))
            {
                // A role's value is a plain long, so the bit is set through a new CMyBitsValue.
                CMyBitsValue rightValue = new CMyBitsValue();
                rightValue.setValue(iRightValue);
                rightValue.setBit(48, true);
                role.setRightValue(rightValue.getValue());

                //保存权限
                role.save(m_oCurrUser);
                logger.info(role + "的权限值改变，改变前：" + iRightValue + "; 改变后：" + rightValue.getValue());
            }
        }        
        
        timer.stop();
        logger.warn("The system end to add region right!use[" + timer.getTime() + "]ms");
    }

    public static void main(String args[])
    {
        try
        {
            // Runs the update as the user named admin; any failure is only printed.
            User adminUser = User.findByName("admin");
            RegionRightUpdater updater = new RegionRightUpdater(adminUser);
            updater.updateRegionRight();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
