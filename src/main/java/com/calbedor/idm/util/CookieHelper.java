package com.calbedor.idm.util;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and writes the agent's cookies. With a domain level n &gt; 0 cookies are set on the last
 * n+1 labels of the server name (level 2 for bj.kz.com.cn gives .kz.com.cn); level 0 leaves the
 * domain unset.
 */
public class CookieHelper {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private String domain;

	public CookieHelper(ServletRequest request, ServletResponse response) {
		this(request, response, 0);
	}

	public CookieHelper(ServletRequest request, ServletResponse response, int domainLevel) {
		this(request, response, request.getServerName(), domainLevel);
	}

	/**
	 * serverName may differ from the request's own name; the domain is built from it once, here.
	 */
	public CookieHelper(ServletRequest request, ServletResponse response, String serverName, int domainLevel) {
		this.request = (HttpServletRequest) request;
		this.response = (HttpServletResponse) response;
		this.domain = buildDomain(serverName, domainLevel);
	}

	private static String buildDomain(String serverName, int domainLevel) {
		if (domainLevel <= 0 || StringHelper.isEmpty(serverName) || Character.isDigit(serverName.charAt(serverName.length() - 1))) {
			return null;
		}
		String[] labels = serverName.split("\\.");
		// There must be more labels than the domain keeps: level 2 needs at least four, so
		// kz.com.cn gets no domain.
		if (labels.length <= domainLevel + 1) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = labels.length - domainLevel - 1; i < labels.length; i++) {
			sb.append('.').append(labels[i]);
		}
		return sb.toString();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public Cookie getCookie(String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (int i = 0; i < cookies.length; i++) {
			// The first cookie with this name wins; when the browser sends the name twice
			// (different paths or domains), the others are not seen.
			if (cookies[i].getName().equals(name)) {
				return cookies[i];
			}
		}
		return null;
	}

	public String getValue(String name) {
		Cookie cookie = getCookie(name);
		return cookie == null ? null : cookie.getValue();
	}

	/** a session cookie on the path "/" */
	public void addCookie(String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		if (domain != null) {
			cookie.setDomain(domain);
		}
		response.addCookie(cookie);
	}

	public void removeCookie(String name) {
		// Same path and domain as addCookie; a browser deletes a cookie only when both match.
		removeCookie(name, "/", domain);
	}

	public void removeCookie(String name, String path, String cookieDomain) {
		Cookie cookie = new Cookie(name, "");
		// Max age 0 tells the browser to delete the cookie at once.
		cookie.setMaxAge(0);
		cookie.setPath(StringHelper.isEmpty(path) ? "/" : path);
		if (!StringHelper.isEmpty(cookieDomain)) {
			cookie.setDomain(cookieDomain);
		}
		response.addCookie(cookie);
	}
}
