/*
 * Guards the servlet that serves INFOVIEW.DO requests. A user who is already logged in passes
 * straight through. A request from an address listed in the APP_INFOGATE_IP system setting is
 * logged in as "system" for the span of the request, and every other caller gets HTTP 401. The
 * attribute set first holds the same string that InfoviewServiceRequestFilter returns as its key,
 * and a temporary login is undone in a finally block after ServiceControler has handled the
 * request.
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

public class InfoviewDataImportFilter extends ServiceControler {
	/**
	 * Name of the system setting that holds a comma-separated list of allowed addresses; it is
	 * read with an empty default.
	 */
	private final static String APP_INFOGATE_IP = "APP_INFOGATE_IP";
	private static final Logger LOG = Logger
			.getLogger(InfoviewDataImportFilter.class);
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		System.out.println("InfoviewDataImportFilter");

		request.setAttribute("RequestFilterIdentify", "INFOVIEW.DO");
		LoginHelper currLoginHelper = new LoginHelper(request, null);
		// Set only on the temporary-login path, so the finally block logs out only a session this
		// method opened and never a real user's.
		boolean zVirtuallyLogined = false;
		if (!currLoginHelper.checkLogin()) {
			if (!accessAble(request)) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else {
				zVirtuallyLogined = true;
				try {
					// If this login throws, the warning is logged and the request is still passed
					// on to super.service.
					currLoginHelper.loginByIDS("system");
				} catch (WCMException ex) {
					InfoviewDataImportFilter.LOG.warn(
							"virtually login failed", ex);
				}
			}
		}
		try {
			super.service(request, response);
		} finally {
			if (zVirtuallyLogined)
				currLoginHelper.logout();
		}
	}

	/**
	 * Returns true only when the client address matches an entry of the configured list; any
	 * exception while reading the setting or matching yields false, so the caller answers 401.
	 */
	private boolean accessAble(HttpServletRequest request) {
		String ip = RemoteAddrUtil.getRemoteAddr(request);
		try {
			String sAllowIP = ConfigServer.getServer().getSysConfigValue(
					APP_INFOGATE_IP, "");
			System.out.println("sAllowIP->" + sAllowIP);
			System.out.println("ip->" + ip);
			LOG.debug("sAllowIP->" + sAllowIP);
			LOG.debug("ip->" + ip);
			// A value such as "A,B" becomes the two entries A and B; how each entry is matched is
			// up to CMyString.isAllowIP.
			String[] pAllowIP = sAllowIP.split(",");
			return CMyString.isAllowIP(pAllowIP, ip);
		} catch (Exception e) {
			LOG.error("Failed to check the infogate ip.", e);
			return false;
		}
	}
}
