/*
 * Checks a user's rights on one CMS object against a list of right codes, granting access when
 * AuthServer allows any single code.
 */
package com.calbedor.presentation.right;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * <p>Title:       右键的判断管理</p>
 * <p>Description: 控制右键权限的问题</p>
 */
public class RightHelper
{
    /**
     * 功能描述：    判断当前用户是否有权对一对象在指定右键下操作
     * @param user    当前用户
     * @param obj     判断的对象
     * @param rights  右键配置信息
     * @return
     */
    public static boolean hasRight(User user, CMSObj obj, int[] rights) throws WCMException
    {
        if(user == null)
        {
            throw new WCMException(I18NMessage.get(RightHelper.class,"RightHelper.label1","用户为空，无法判断权限！"));
        }
        if(obj == null)
        {
            throw new WCMException(I18NMessage.get(RightHelper.class,"RightHelper.label2","对象为空，无法判断权限！"));
        }

        // A null user or object is an error, but an empty or null list of codes simply means no
        // right.
        if(rights == null || rights.length == 0)
            return false;

        boolean bFlag = false;
        for(int i=0; i<rights.length; i++)
        {
            // Because || short-circuits, AuthServer is not consulted for the remaining codes once
            // one is granted, though the loop still runs to the end.
            bFlag = bFlag || AuthServer.hasRight(user, obj, rights[i]);
        }

        return bFlag;
    }
}
