/*
 * Serves INFOVIEW.DO requests and lets callers who are not logged in through only from configured
 * addresses. The request is tagged with the filter identifier "INFOVIEW.DO", the key
 * InfoviewServiceRequestFilter registers under. An allowed caller without a login is logged in as
 * "system" for this request only, then logged out in the finally block after the controller runs.
 * Any other caller gets 401.
 */
package com.calbedor.components.infoview.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.RemoteAddrUtil;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.webframework.controler.servlet.ServiceControler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 授权导入
 */
public class InfoviewDataImportFilter extends ServiceControler {
    private static final long serialVersionUID = 1L;
    private static final String APP_INFOGATE_IP = "APP_INFOGATE_IP";
    private static final Logger LOG = Logger.getLogger(InfoviewDataImportFilter.class);

    @Override
    protected void service(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
    	request.setAttribute("RequestFilterIdentify","INFOVIEW.DO");
        boolean virtualLogin = false;

        LoginHelper helper = new LoginHelper(request, null);
        if (!helper.checkLogin()) {
            if (!accessAble(request)) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);//401
                return;
            }

            virtualLogin = true;
            try {
                // A failed virtual login is only logged, and because virtualLogin is already set,
                // logout still runs afterwards.
                helper.loginByIDS("system");
            } catch (WCMException e) {
                LOG.warn("virtually login failed", e);
            }
        }

        try {
            super.service(request, response);
        } finally {
            if (virtualLogin) {
                helper.logout();
            }
        }
    }

    private boolean accessAble(HttpServletRequest request) {
        String ip = RemoteAddrUtil.getRemoteAddr(request);
        try {
            // APP_INFOGATE_IP holds a comma-separated address list and is read as "" when unset;
            // any error during the check denies access.
            return CMyString.isAllowIP(ConfigServer.getServer().getSysConfigValue(APP_INFOGATE_IP, "").split(","), ip);
        } catch (Exception e) {
            LOG.error("Failed to check the infogate ip.", e);
            return false;
        }
    }
}
