/*
 * Passes requests on to the inherited ServiceControler handler, but only once a login exists. A
 * request with no logged-in user is let in only when its remote address equals the APP_INFOGATE_IP
 * system setting. Such a request is logged in as "system" for the length of the call and logged
 * out afterward. Any other anonymous request gets a 401 and goes no further.
 */
package com.calbedor.components.infoview.filter;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.RemoteAddrUtil;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.webframework.controler.servlet.ServiceControler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 表单数据导入逻辑
 * 
 */
public class InfoviewDataImportFilter extends ServiceControler {
	private static final long serialVersionUID = 1L;
	private static final String APP_INFOGATE_IP = "APP_INFOGATE_IP";
	private static final Logger LOG = Logger
			.getLogger(InfoviewDataImportFilter.class);

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// The wrapped request, not the original, is used both for the login check and for the
		// inherited handler.
		Wrapper wrapper = new Wrapper(request);
		LoginHelper loginHelper = new LoginHelper(wrapper, null);
		boolean isVirtualLoggedIn = false;
		if (!loginHelper.checkLogin()) {
			if (accessAble(wrapper)) {
				// The flag is set before the login attempt, so the finally block still logs out
				// even when loginByIDS threw and only a warning was logged.
				isVirtualLoggedIn = true;
				try {
					loginHelper.loginByIDS("system");// 默认登录system
				} catch (WCMException e) {
					LOG.warn("virtually login failed", e);
				}
			} else {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}

		try {
			super.service(wrapper, response);
		} finally {
			if (isVirtualLoggedIn) {
				loginHelper.logout();
			}
		}
	}

	private boolean accessAble(HttpServletRequest request) {
		String remoteAddr = RemoteAddrUtil.getRemoteAddr(request);
		String infogateIp = "";
		try {
			infogateIp = ConfigServer.getServer().getSysConfigValue(
					APP_INFOGATE_IP, "");
		} catch (Exception ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Failed to check the infogate ip.", ex);
			}
		}
		return infogateIp.equals(remoteAddr);
	}

}
