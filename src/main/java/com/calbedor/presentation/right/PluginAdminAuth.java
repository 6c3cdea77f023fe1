/*
 * Decides whether a user may act as plugin administrator. Null users are refused and system
 * administrators pass; anyone else passes only if their roles include the role ID configured under
 * PLUGINADMIN_ROLE_ID.
 */
package com.calbedor.presentation.right;

import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

/**
 * <p>Title: 增加plugin_admin这个角色，作为扩展权限的场合,跟某个特定的角色判断相关。</p>
 */
public class PluginAdminAuth
{
    /** 角色配置项key */
    private static final String CONF_KEY = "PLUGINADMIN_ROLE_ID";

    /**
     *
     * <li>功能描述：	判断用户是否为管理员或拥有配置的插件管理角色
     * @param user
     * @return
     */
    public static boolean hasRight(User user) throws WCMException
    {
        if(user == null) return false;
        if(user.isAdministrator()) return true;

        Roles roles = user.getRoles();
        String sPluginRoleId = ConfigServer.getServer().getSysConfigValue(CONF_KEY, "0");
        int nRoleId = 0;
        try
        {
            // A missing setting defaults to "0", and a value that is not a number, such as "abc",
            // also leaves the ID at 0.
            nRoleId = Integer.parseInt(sPluginRoleId);
        }catch(Exception ex)
        {
            //不用处理
        }
        if(roles.indexOf(nRoleId) != -1)
            return true;

        return false;
    }

}
