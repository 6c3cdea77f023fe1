/*
 * Decides whether the login user may read or change a connector setting. Administrators pass and
 * anonymous requests are refused. For every other user, the connector named by EntryConfigId is
 * loaded, and its type decides which extended right the user must hold.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 读取/设置连接器 Servlet 的权限控制
 * 管理员有权限
 * 当前用户拥有与连接器类型对应的扩展权限
 */


public class PluginSetting extends Acl {

    @Override
    protected boolean check(HttpServletRequest request,
                            HttpServletResponse response) throws WCMException {

        User loginUser = ContextHelper.getLoginUser();
        if (loginUser == null) {
            return false;
        }
        if (loginUser.isAdministrator()) {
            return true;
        }
        RequestHelper rh = new RequestHelper(request, response, request.getSession().getServletContext());
        int nEntryConfigId = rh.getInt("EntryConfigId", 0);
        EntryConfig entryConfig = EntryConfig
                .findById(nEntryConfigId);
        // A missing connector is treated as type 0, so it falls to the default branch.
        int nEntryConfigType = (entryConfig == null) ? 0 : entryConfig.getType();

        // 按连接器类型映射到对应的扩展权限
        switch (nEntryConfigType) {
            // Types 3 to 8 each map to their own right id; for example, type 4 checks extended
            // right 53 and type 8 checks right 60.
            case 3: {
                return AuthServer.hasExtendedRight(loginUser, 54);
            }
            case 4: {
                return AuthServer.hasExtendedRight(loginUser,
                        53);
            }
            case 5: {
                return AuthServer.hasExtendedRight(loginUser,
                        55);
            }
            case 6: {
                return AuthServer.hasExtendedRight(loginUser,
                        58);
            }
            case 7: {
                return AuthServer.hasExtendedRight(loginUser,
                        59);
            }
            case 8: {
                return AuthServer.hasExtendedRight(loginUser,
                        60);
            }
            // Every other type, including 0 for a missing connector, requires extended right 56.
            default:
                return AuthServer.hasExtendedRight(loginUser,
                        56);
        }
    }
}
