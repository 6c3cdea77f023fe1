/*
 * Tracks, per request, whether the browser is bound to an SSO anonymous session id or a guest-mode
 * flag. That state lives either in the HttpSession or in cookies, depending on whether the agent's
 * servlet app actor uses the standard HttpSession. The public check, save, read and remove methods
 * each choose the session or cookie branch the same way. The check also copies flags found in the
 * query string into that store. In cookie mode a binding counts only if the coSessionId cookie,
 * written by saveCoSessionIdInCookie, matches the current session id. The class also carries
 * original POST parameters through a Base64 cookie to an auto-submit page, and resolves the logout
 * return URL.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AgentUtil {

	private static final Logger LOG = Logger.getLogger(AgentUtil.class);
		
	/**
	 * 判断<b>当前的</b>http session或cookie是否已经绑定过anonymous session id或agMode标记。
	 */
	public static boolean alreadyBindSSO(CookieHelper ckHelper, IAgent agent) {
		// The storage choice is read from the actor on every call rather than cached, so all
		// public methods here follow the same session-or-cookie branch for a given actor setting.
		boolean useStdHttpSession = agent.getServletAppActorV2().useStandardHttpSession();
		LOG.debug("useStdHttpSession: " + useStdHttpSession);
		
		return useStdHttpSession ?
				alreadyBindSSOFromSession(ckHelper, agent) : alreadyBindSSOFromCookie(ckHelper, agent);
	}
	
	public static void removeSSOBind(CookieHelper ckHelper, IAgent agent) {
		if (agent.getServletAppActorV2().useStandardHttpSession()) {
			removeSSOBindFromSession(ckHelper, agent);
		} else {
			removeSSOBindFromCookie(ckHelper, agent);
		}
	}
	
	/**
	 * 判断当前已存在的http session中或url中是否有anonymous session id或agMode=1参数，
	 * 不会创建新的session。找到的url参数会保存到session中。
	 */
	private static boolean alreadyBindSSOFromSession(CookieHelper ckHelper, IAgent agent) {
		// getSession(false) means a request with no session is reported as unbound, and no session
		// is created as a side effect.
		HttpSession session = ckHelper.getRequest().getSession(false);
		LOG.debug("HttpSession from ckHelper.getRequest().getSession(false): " + session);
		if (session == null) {
			return false;
		}
		LOG.debug("HttpSession ID: " + session.getId());
		String ssoIdInUrl = getBindSSOIdInUrl(ckHelper.getRequest());
		String ssoIdInSession = null;
		try {
			// In the servlet API, reading an attribute of an invalidated session throws
			// IllegalStateException; that case is treated as unbound.
			ssoIdInSession = (String) session.getAttribute(agent.getAnonymousFlag());
		} catch (Exception e) {
			LOG.warn("the ERROR can ignore: " + e.toString());
			return false;
		}
		String agModeInUrl = getBindAgModeInUrl(ckHelper.getRequest().getQueryString());
		String agModeInSession = (String) session.getAttribute("com.calbedor.ids.guest");
		// Any one of the four sources is enough, so a guest flag alone, with no session id, still
		// counts as bound.
		boolean mayGuest = ssoIdInSession != null || ssoIdInUrl != null || agModeInSession != null|| agModeInUrl != null;
		LOG.debug("Already bind ssoId in httpSession: " + mayGuest
				+ "; httpSessionId is: " + session
				+ "; ssoIdInSession: " + ssoIdInSession
				+ "; ssoIdInUrl: " + ssoIdInUrl
				+ "; agModeInSession: " + agModeInSession
				+ "; agModeInUrl: " + agModeInUrl);
		
		if (mayGuest) {
			// save the flags found in url
			if (ssoIdInSession == null && ssoIdInUrl != null) {
				session.setAttribute(agent.getAnonymousFlag(), ssoIdInUrl);
			}
			if(agModeInSession == null && agModeInUrl != null) {
				// The stored value is the literal "1", not the matched query text.
				session.setAttribute("com.calbedor.ids.guest", "1");
			}
		}
		return mayGuest;
	}

	/**
	 * 将sso的sessionId保存到当前已存在的http session或cookie中。
	 * @param ssoIdInUrl
	 * @param ckHelper
	 * @param agent
	 */
	public static void saveSSOId(String ssoIdInUrl, CookieHelper ckHelper, IAgent agent) {
		if (agent.getServletAppActorV2().useStandardHttpSession()) {			
			HttpSession session = ckHelper.getRequest().getSession(false);
			if (session != null) {
				// With no existing session the id is silently dropped in this branch, while the
				// cookie branch always writes.
				session.setAttribute(agent.getAnonymousFlag(), ssoIdInUrl);
			}
		} else {
			ckHelper.addCookie(agent.getAnonymousFlag(), ssoIdInUrl);
		}
	}
	
	/**
	 * 判断cookie或url中是否有anonymous session id或agMode标记，且cookie中记录的coSessionId与当前sessionId一致。
	 * 找到的url参数会保存到cookie中。
	 */
	private static boolean alreadyBindSSOFromCookie(CookieHelper ckHelper, IAgent agent) {
		String ssoIdInUrl = getBindSSOIdInUrl(ckHelper.getRequest());
		String ssoIdInCookie = ckHelper.getValue(agent.getAnonymousFlag());
		LOG.debug("ssoIdInUrl: " + ssoIdInUrl + "; ssoIdInCookie: " + ssoIdInCookie);
		// url中获取到了安全sessionId、安全模式或cookie中获取到guest模式
		String agModeInUrl = getBindAgModeInUrl(ckHelper.getRequest().getQueryString());
		String agModeInCookie = ckHelper.getValue("com.calbedor.ids.guest");
		// This is the same four-source test as the session variant, but below it is further gated
		// on the coSessionId cookie.
		boolean mayGuest =  ssoIdInCookie != null || ssoIdInUrl != null || agModeInCookie != null || agModeInUrl != null;
		
		String currentCoSessionId = agent.getServletAppActorV2().getSessionId(
				ckHelper.getRequest(), ckHelper.getResponse(), true);
		String coSessionIdInCookie = ckHelper.getValue(agent.getCoSessionIdFlag());
		LOG.debug("currentCoSessionId: " + currentCoSessionId + "; " +
				"coSessionIdInCookie: " + coSessionIdInCookie);
		
		// equals is called on the current id, so a missing coSessionId cookie (null) simply yields
		// false. Example: current id "s2" with a cookie holding "s1" from an earlier session makes
		// even a present guest flag count as unbound.
		boolean coSessionIdInCookieEqualsCurrentSessionId = currentCoSessionId.equals(coSessionIdInCookie);
		// cookie中的coSessionId必须属于当前session
		boolean alreadyBindSSO = mayGuest && coSessionIdInCookieEqualsCurrentSessionId;
		LOG.debug("alreadyBindSSO: " + alreadyBindSSO 
				+ "; mayGuest: " + mayGuest
				+ "; coSessionId in Cookie equals current sessionId: " + coSessionIdInCookieEqualsCurrentSessionId);
		if(alreadyBindSSO) {
			// URL values are persisted only after the binding is confirmed, so flags arriving
			// alongside a stale coSessionId cookie are not written into cookies.
			if(ssoIdInCookie == null && ssoIdInUrl != null) {
				// save the session id found in url
				ckHelper.addCookie(agent.getAnonymousFlag(), ssoIdInUrl);
			}
			
			if (agModeInCookie == null && agModeInUrl != null) {
				// save the agMode found in url
				ckHelper.addCookie("com.calbedor.ids.guest", "1");
			}
		}
		return alreadyBindSSO;
	}
	
	private static void removeSSOBindFromCookie(CookieHelper ckHelper, IAgent agent) {
		// Both cookies read by alreadyBindSSOFromCookie are removed; the coSessionId cookie is
		// left in place.
		ckHelper.removeCookie("com.calbedor.ids.guest");
		ckHelper.removeCookie(agent.getAnonymousFlag());
	}
	
	private static void removeSSOBindFromSession(CookieHelper ckHelper, IAgent agent) {
		HttpSession session = ckHelper.getRequest().getSession(false);
		if (session != null) {
			try {
				// removeAttribute on an invalidated session throws IllegalStateException; it is
				// logged at debug and ignored, since invalidation already unbinds all attributes.
				session.removeAttribute(agent.getAnonymousFlag());
				session.removeAttribute("com.calbedor.ids.guest");
			} catch(IllegalStateException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("the ERROR can ignore. session.removeAttribute fail: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * 返回当前的http session或cookie已经绑定过的anonymous session id，未绑定时返回null。
	 * 
	 * @see #alreadyBindSSO(CookieHelper, IAgent)
	 */
	public static String getBindSSOId(CookieHelper ckHelper, IAgent agent) {
		// Unlike alreadyBindSSO, this reads only the stored id: there is no URL lookup and, in
		// cookie mode, no coSessionId check.
		if (agent.getServletAppActorV2().useStandardHttpSession()) {						
			return getBindSSOIdFromSession(ckHelper, agent);
		} else {
			return getBindSSOIdFromCookie(ckHelper, agent);
		}
	}
		
	/**
	 * 从{@link HttpServletRequest#getQueryString()}中获取最后一个com.trs.idm.gSessionId参数之后的内容，
	 * 该参数须位于开头或紧跟在'&'之后，否则返回null。
	 */
	public static String getBindSSOIdInUrl(HttpServletRequest request) {
		String qryStr = request.getQueryString();
		if (qryStr == null) {
			return null;
		}
		
		// lastIndexOf means only the last occurrence is tested; if it is neither at the start nor
		// after '&', null is returned even when an earlier occurrence would qualify.
		int pos = qryStr.lastIndexOf("com.calbedor.idm.gSessionId" + "=");
		if (pos == -1) {
			return null;
		}
		
		if (pos == 0) {
			// Example: "com.calbedor.idm.gSessionId=abc" returns "abc".
			return qryStr.substring("com.calbedor.idm.gSessionId".length() + 1);
		} else {
			if (qryStr.charAt(pos - 1) != '&') {
				return null;
			}
			// Everything after '=' is returned, including later parameters:
			// "a=1&com.calbedor.idm.gSessionId=abc&b=2" yields "abc&b=2".
			return qryStr.substring(pos + "com.calbedor.idm.gSessionId".length() + 1);
		}		
	}

	private static String getBindSSOIdFromCookie(CookieHelper ckHelper, IAgent agent) {
		return ckHelper.getValue(agent.getAnonymousFlag());
	}
	
	/**
	 * Returns "agMode=1" if the query string contains it at the start or right after '&' or '?', otherwise null.
	 */
	static String getBindAgModeInUrl(String reqQueryString) {
		String agModeFlag = "agMode=1";
		if (StringHelper.isEmpty(reqQueryString)) {
			return null;
		}
		
		// Unlike the session id lookup, '?' is also accepted as the preceding character, and only
		// the character before the last match is examined.
		int pos = reqQueryString.lastIndexOf(agModeFlag);
		if (pos < 0) {
			return null;
		}

		if (pos == 0) {
			return agModeFlag;
		} else {
			char preChar = reqQueryString.charAt(pos - 1);
			if (preChar != '&' & preChar !='?') {
				return null;
			}
			return agModeFlag;
		}		
	}

	private static String getBindSSOIdFromSession(CookieHelper ckHelper, IAgent agent) {
		HttpSession session = ckHelper.getRequest().getSession(false);
		if (session == null) {
			return null;
		}
		try {
			// Handles an invalidated session the same way as alreadyBindSSOFromSession: any
			// exception yields null.
			return (String) session.getAttribute(agent.getAnonymousFlag());
		} catch(Exception e) {
			LOG.warn("the ERROR can ignore: " + e.toString());
			return null;
		}
	}

	public static void processHttpServeltResponse(HttpServletResponse response) {
		if (response == null) {
			return;
		}
		
		if (response.isCommitted()) {
			LOG.info("call page actor, response has been commited");
			return;
		}
	}

	/**
	 * 获取注销后的返回地址：优先使用参数"targeturl"，其次"retUrl"，都为空时返回应用根路径。
	 * <p><b>! 注意：此处直接使用request中的参数，没有对返回地址做安全性检查</b></p>
	 * @param request
	 * @return
	 */
	public static String getLogoutReturnUrl(HttpServletRequest request) {
		String oldReturnUrl = request.getParameter("retUrl");
		// 新的返回页面参数名，优先于retUrl
		String newReturnUrl = request.getParameter("targeturl");
		String actualRetUrl;
		// An empty targeturl falls back to retUrl rather than being used.
		if (!StringHelper.isEmpty(newReturnUrl)) {
			actualRetUrl = newReturnUrl;
		} else {
			actualRetUrl = oldReturnUrl;
		}
		
		if (StringHelper.isEmpty(actualRetUrl)) {
			// 默认返回应用根路径
			actualRetUrl = RequestUtil.getContextRoot(request);
		}
		return actualRetUrl;
	}
	
	public static void forwardToAutosubmitPageWithPostParam(
			HttpServletRequest request,
			HttpServletResponse response, CookieHelper ckHelper, String originUrl) throws ServletException, IOException {
		// Parameters held in the cookie, saved earlier by savePostParamInCookie, take precedence
		// over the POST parameters of the current request.
		boolean hasPostParamInCookie = havePostParamInCookie(ckHelper);
		LOG.debug("hasPostParamInCookie with cookie name[" + "com.calbedor.ids.app.postParam" + "]: "
				+ hasPostParamInCookie);
		
		String appOriginalpostPrameters = "";
		if (hasPostParamInCookie) {
			// Decoding mirrors the Base64 UTF-8 encoding done in savePostParamInCookie.
			appOriginalpostPrameters = Base64Util.decode(
					ckHelper.getValue("com.calbedor.ids.app.postParam"), "UTF-8");
			LOG.debug("originUrl: " + originUrl
					+ "; appOriginalpostPrameters: " + appOriginalpostPrameters
					+ "; encodedPostParam in Cookie: " + ckHelper.getValue("com.calbedor.ids.app.postParam"));
			// 使用后立即清理掉此类参数，避免遗留
			ckHelper.removeCookie("com.calbedor.ids.app.postParam");
		} else {
			String postPrametersInRequest = RequestUtil.getPostParametersAsString(request);
			LOG.debug("hasPostParam in current request: " + StringHelper.isEmpty(postPrametersInRequest));
			if (!StringHelper.isEmpty(postPrametersInRequest)) {
				LOG.debug("postPrametersInRequest: " + postPrametersInRequest);
				appOriginalpostPrameters = postPrametersInRequest;
			}
		}
		// autoSubmit.jsp receives these two attributes; when no parameters are found,
		// postParameters is the empty string, not null.
		request.setAttribute("targetUrl", originUrl);
		request.setAttribute("postParameters", appOriginalpostPrameters);		
		// RequestDispatcher.forward requires an uncommitted response and hands rendering to the
		// JSP, so callers must not write output after this returns.
		request.getRequestDispatcher("/WEB-INF/idsAgentPages/autoSubmit.jsp").forward(request, response);
	}

	/**
	 * 检查当前的Cookie中是否有记录app的原始post参数。
	 * @param ckHelper
	 * @return
	 */
	public static boolean havePostParamInCookie(CookieHelper ckHelper) {
		// Only the cookie's presence matters; a cookie with an empty value still returns true.
		if (ckHelper.getCookie("com.calbedor.ids.app.postParam") != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void savePostParamInCookie(HttpServletRequest request, CookieHelper ckHelper) {
		String appOriginalPostParams = RequestUtil.getPostParametersAsString(request); 
		// Encoding happens before the emptiness check, but the cookie is written only when there
		// are parameters, so an empty POST leaves any earlier cookie untouched.
		String encodedPostParams = Base64Util.encode(appOriginalPostParams,  "UTF-8");
		LOG.debug("appOriginalPostParams: " + appOriginalPostParams
				+ "; encodedPostParams: " + encodedPostParams);
		if (!StringHelper.isEmpty(appOriginalPostParams)) {
			// save it in cookie
			LOG.info("has appOriginalPostParams in request, save it into cookie");
			ckHelper.addCookie("com.calbedor.ids.app.postParam", encodedPostParams);
		}
	}

	/**
	 * 将coSessionId保存在cookie中；coSessionId为空时使用当前的sessionId。
	 * @param ckHelper
	 * @param agent
	 */
	public static void saveCoSessionIdInCookie(CookieHelper ckHelper, IAgent agent, String coSessionId) {
		// The existing cookie value is only logged; the new value always overwrites it.
		String valueInCookie = ckHelper.getValue(agent.getCoSessionIdFlag());
		if(StringHelper.isEmpty(coSessionId)) {
			// This falls back to the actor's current session id, the same value
			// alreadyBindSSOFromCookie compares against, so writing it lets the cookie-mode check
			// pass on later requests in that session.
			coSessionId = 
					agent.getServletAppActorV2().getSessionId(ckHelper.getRequest(), ckHelper.getResponse(), true);
		}
		LOG.debug("already has " + agent.getCoSessionIdFlag() + ": "
				+ valueInCookie + " in cookie, current coSessionId :" + coSessionId + ".");
		ckHelper.addCookie(agent.getCoSessionIdFlag(), coSessionId);
	}
	
	/**
	 * 将当前的sessionId作为coSessionId保存在cookie中。
	 * @param ckHelper
	 * @param agent
	 */
	public static void saveCoSessionIdInCookie(CookieHelper ckHelper, IAgent agent) {
		// Passing null takes the session-id fallback in the overload above.
		saveCoSessionIdInCookie(ckHelper, agent, null);
	}
}
