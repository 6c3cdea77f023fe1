/*
 * After the inherited permission check, allows deleting the configurations listed in ConfigIds
 * only when every one found has type 20. The first one found with any other type throws a
 * WCMException with code 1002 that names that type.
 */
package com.calbedor.servlet.acl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.Configs;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 只能删除类型为20的配置，其它类型的不能删除。
 */
public class SysConfigDelete extends Acl {
    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response) throws WCMException {
        boolean bAllow = super.check(request, response); //权限验证
        if (!bAllow) {
            return bAllow;
        }
        RequestHelper rh = new RequestHelper(request, response,request.getSession().getServletContext());
        String sConfigIds = rh.getString("ConfigIds");
        Configs configs = Configs.findByIds(sConfigIds);
        // When no configurations are found, there is nothing to guard and the delete is allowed.
        if (configs.isEmpty()) {
            return true;
        }
        int nLength = configs.size();
        Config config;
        for (int i = 0; i < nLength; i++) {
            config = (Config) configs.getAt(i);
            // Null entries are skipped, so ids that resolve to nothing do not block the batch.
            if (config != null) {
                if (config.getType() != 20) {
                    throw new WCMException(1002, config.getTypeName() + "类型的配置不允许删除!");
                }
            }
        }
        return true;
    }
}
