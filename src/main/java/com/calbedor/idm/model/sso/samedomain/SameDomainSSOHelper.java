package com.calbedor.idm.model.sso.samedomain;

import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Same-domain SSO: the IDS and the applications share a cookie domain. The same-domain token is
 * "ssoSessionId_validUntilMillis".
 */
public class SameDomainSSOHelper {

	/** cookie of the same-domain token */
	public static final String SD_TOKEN_COOKIE = "trsidssdssotoken";

	/** cookie of the IDS's SSO session id */
	public static final String IDS_SSOID_COOKIE = "trsidsssosessionid";

	/** cookie of the auto-login info */
	public static final String AUTO_LOGIN_INFO_COOKIE = "idsALInfo";

	/** cookie of the auto-login user source */
	public static final String AUTO_LOGIN_SOURCE_COOKIE = "idsALUserSource";

	/** prefix of the cookie naming the SSO session an application is logged in with */
	public static final String APP_SSOID_COOKIE_PREFIX = "trsidsappssoid_";

	public static boolean isSDTokenValid(String sdToken) {
		if (StringHelper.isEmpty(sdToken)) {
			return false;
		}
		// Splits at the last underscore so the session id may itself contain underscores:
		// "ab_cd_99" gives id "ab_cd" and time 99.
		int pos = sdToken.lastIndexOf('_');
		// Needs a non-empty id before the underscore and only digits after it.
		return pos > 0 && pos < sdToken.length() - 1 && sdToken.substring(pos + 1).matches("\\d+");
	}

	public static String getSSOIdFromSDToken(String sdToken) {
		if (!isSDTokenValid(sdToken)) {
			return null;
		}
		return sdToken.substring(0, sdToken.lastIndexOf('_'));
	}

	/** @return the time (ms) until which the token is valid, 0 for an invalid token */
	public static long getValidTimeFromSDToken(String sdToken) {
		if (!isSDTokenValid(sdToken)) {
			return 0L;
		}
		return Long.parseLong(sdToken.substring(sdToken.lastIndexOf('_') + 1));
	}

	public static void plantSameDomainCookie(HttpServletRequest req, HttpServletResponse resp, String sdToken, boolean sessionOnly,
			String domain, String path, String originalHostHeader) {
		// A session-only cookie uses max age -1, so the browser drops it when it closes. Otherwise
		// Integer.MAX_VALUE seconds keeps it for about 68 years.
		resp.addCookie(buildCookie(SD_TOKEN_COOKIE, sdToken, sessionOnly ? -1 : Integer.MAX_VALUE, domain, path));
	}

	public static void plantIDSCookie(HttpServletRequest req, HttpServletResponse resp, boolean sessionOnly, String ssoId, String domain,
			String path, String originalHostHeader) {
		resp.addCookie(buildCookie(IDS_SSOID_COOKIE, ssoId, sessionOnly ? -1 : Integer.MAX_VALUE, domain, path));
	}

	public static void plantAppCurrentLoginedSSOIDCookie(HttpServletRequest req, HttpServletResponse resp, boolean sessionOnly, String ssoId,
			String domain, String path, String agentName) {
		// One cookie per agent, named by the prefix plus the agent name, so applications sharing a
		// domain keep separate values.
		resp.addCookie(buildCookie(APP_SSOID_COOKIE_PREFIX + agentName, ssoId, sessionOnly ? -1 : Integer.MAX_VALUE, domain, path));
	}

	/** the SSO session id the application is logged in with, from its cookie */
	public static String getAppCurrentLoginedSSOID(HttpServletRequest req, HttpServletResponse resp, String agentName) {
		Cookie[] cookies = req.getCookies();
		// getCookies gives null when the request carries no cookies.
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			// The first cookie with the exact name wins. Browsers send no domain or path that
			// could tell same-named cookies apart.
			if ((APP_SSOID_COOKIE_PREFIX + agentName).equals(cookies[i].getName())) {
				return cookies[i].getValue();
			}
		}
		return null;
	}

	public static void plantAutoLoginCookie(HttpServletRequest req, HttpServletResponse resp, String loginInfo, String sourceName,
			int maxAgeSeconds, String domain, String path) {
		// Both cookies share max age, domain and path, so they expire together. A max age of 0
		// deletes them, and a negative one keeps them for the browser session.
		resp.addCookie(buildCookie(AUTO_LOGIN_INFO_COOKIE, loginInfo, maxAgeSeconds, domain, path));
		// A null source is written as an empty value, so this cookie is still set alongside the
		// login info.
		resp.addCookie(buildCookie(AUTO_LOGIN_SOURCE_COOKIE, sourceName == null ? "" : sourceName, maxAgeSeconds, domain, path));
	}

	private static Cookie buildCookie(String name, String value, int maxAge, String domain, String path) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		// An empty path becomes "/", so the cookie reaches every path of the host.
		cookie.setPath(StringHelper.isEmpty(path) ? "/" : path);
		// Without a domain, the cookie belongs only to the host that set it.
		if (!StringHelper.isEmpty(domain)) {
			cookie.setDomain(domain);
		}
		return cookie;
	}
}
