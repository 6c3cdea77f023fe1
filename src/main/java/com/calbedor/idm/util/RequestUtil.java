package com.calbedor.idm.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Request helpers of the agent: URLs of the current request, parameters, client address.
 */
public class RequestUtil {
	private static final Logger LOG = Logger.getLogger(RequestUtil.class);

	/** the context path, "" for the root application */
	public static String getContextRoot(HttpServletRequest req) {
		return req.getContextPath();
	}

	/** scheme://host:port/context */
	public static String getAppBaseURL(HttpServletRequest req) {
		StringBuffer sb = new StringBuffer(64);
		sb.append(req.getScheme()).append("://").append(req.getServerName());
		int port = req.getServerPort();
		if (!(("http".equals(req.getScheme()) && port == 80) || ("https".equals(req.getScheme()) && port == 443))) {
			sb.append(':').append(port);
		}
		return sb.append(req.getContextPath()).toString();
	}

	/** the request URI without the context path, e.g. /doc/list.jsp */
	public static String getRelativePath(HttpServletRequest req) {
		String uri = req.getRequestURI();
		String ctx = req.getContextPath();
		// The root application has an empty context path, so its URI comes back unchanged.
		if (ctx != null && ctx.length() > 0 && uri.startsWith(ctx)) {
			return uri.substring(ctx.length());
		}
		return uri;
	}

	public static String getRelativePathWithPara(HttpServletRequest req) {
		String qry = req.getQueryString();
		String path = getRelativePath(req);
		return StringHelper.isEmpty(qry) ? path : path + "?" + qry;
	}

	/** the last segment of the request URI, e.g. checkAgent.jsp */
	public static String getCurrentPage(HttpServletRequest req) {
		String uri = req.getRequestURI();
		// A URI ending in / gives "".
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/** the full request URL with its query string */
	public static String getFullGetStr(HttpServletRequest req) {
		// getRequestURL builds a new buffer on each call, so appending to it leaves the request as
		// it was.
		StringBuffer url = req.getRequestURL();
		String qry = req.getQueryString();
		if (!StringHelper.isEmpty(qry)) {
			url.append('?').append(qry);
		}
		return url.toString();
	}

	public static boolean isReverseProxyRequest(HttpServletRequest req, String originalHostHeader) {
		// True only when a header name is configured and the request carries that header with a
		// non-blank value.
		return !StringHelper.isEmpty(originalHostHeader) && !StringHelper.isEmpty(req.getHeader(originalHostHeader));
	}

	/** the full request URL as the client asked it through the reverse proxy named host */
	public static String getOriginalUrlWithParam(HttpServletRequest req, String originalHostHeader) {
		String host = req.getHeader(originalHostHeader);
		if (StringHelper.isEmpty(host)) {
			return getFullGetStr(req);
		}
		StringBuffer sb = new StringBuffer(128);
		// Host from the header, scheme from this request; getRequestURI already holds the context
		// path.
		sb.append(req.getScheme()).append("://").append(host.trim()).append(req.getRequestURI());
		String qry = req.getQueryString();
		if (!StringHelper.isEmpty(qry)) {
			sb.append('?').append(qry);
		}
		return sb.toString();
	}

	public static String getServerName(HttpServletRequest req) {
		return req.getServerName();
	}

	public static String getParameterAndTrim(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		return value == null ? null : value.trim();
	}

	public static boolean getParameterAsBool(HttpServletRequest req, String name) {
		return StringHelper.parseBoolean(req.getParameter(name));
	}

	/**
	 * a parameter with the characters that could break out of an HTML attribute or a header
	 * removed
	 */
	public static String getParameterSafe(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		if (value == null) {
			return null;
		}
		// The characters are dropped, not escaped, and the trim comes after, e.g. " a\"b " gives
		// "ab".
		return value.replaceAll("[<>\"'\\r\\n]", "").trim();
	}

	/** the form parameters as name=value&... (URL-encoded) */
	public static String getPostParametersAsString(HttpServletRequest req) {
		// getParameterNames merges query-string and body parameters, so query parameters of a POST
		// are included too. Non-POST requests give "".
		if (!"POST".equalsIgnoreCase(req.getMethod())) {
			return "";
		}
		StringBuffer sb = new StringBuffer(128);
		for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String[] values = req.getParameterValues(name);
			for (int i = 0; values != null && i < values.length; i++) {
				// & only between pairs: a=1&b=2&b=3 when b has two values.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(UrlUtil.encode(name)).append('=').append(UrlUtil.encode(values[i]));
			}
		}
		return sb.toString();
	}

	public static String getReferUrl(HttpServletRequest req) {
		String refer = req.getHeader("referer");
		return refer == null ? "" : refer;
	}

	/**
	 * the client address: the first address of the header named by the agent settings (e.g.
	 * X-Forwarded-For) when present, otherwise the peer address
	 */
	public static String getRemoteAddr(ServletRequest req, String clientIPHeader) {
		if (!StringHelper.isEmpty(clientIPHeader) && req instanceof HttpServletRequest) {
			String ip = ((HttpServletRequest) req).getHeader(clientIPHeader);
			// A header of "unknown" counts as absent, and the peer address is used.
			if (!StringHelper.isEmpty(ip) && !"unknown".equalsIgnoreCase(ip.trim())) {
				int pos = ip.indexOf(',');
				return (pos > 0 ? ip.substring(0, pos) : ip).trim();
			}
		}
		return req.getRemoteAddr();
	}

	public static String getServletContainerInfo(ServletContext application) {
		return application.getServerInfo() + " (Servlet " + application.getMajorVersion() + "." + application.getMinorVersion() + ")";
	}

	public static String addQryParam(String url, String param) {
		if (StringHelper.isEmpty(param)) {
			return url;
		}
		// The param is appended as given, not encoded: /a?x=1 plus y=2 gives /a?x=1&y=2, /a plus
		// y=2 gives /a?y=2.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + param;
	}

	public static void outPrintMessage(HttpServletResponse resp, String msg) throws IOException {
		// The content type is set before getWriter so the writer uses UTF-8.
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter pw = resp.getWriter();
		pw.println("<html><body>");
		pw.println(msg);
		pw.println("</body></html>");
		pw.flush();
	}

	/**
	 * redirects only to a URL of this application or a relative one; an absolute URL to another
	 * host goes to the default URL (or the application root) instead.
	 * @param sameHostOnly whether an absolute URL must name the request's host
	 */
	public static void sendRedirectSecure(HttpServletRequest req, HttpServletResponse resp, String url, String defaultUrl,
			boolean sameHostOnly) throws IOException {
		String target = url;
		// An empty url is always refused; with sameHostOnly false, any non-empty url is used as
		// given.
		if (StringHelper.isEmpty(target) || (sameHostOnly && !isSameHost(req, target))) {
			LOG.warn("refuse to redirect to [" + url + "]");
			// Fallback: the default URL, or the context root with a trailing slash ("/" for the
			// root application).
			target = StringHelper.isEmpty(defaultUrl) ? getContextRoot(req) + "/" : defaultUrl;
		}
		resp.sendRedirect(target);
	}

	private static boolean isSameHost(HttpServletRequest req, String url) {
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			// Without "://" the URL counts as relative unless it starts with // (another host).
			// Tabs, CR and LF are dropped and backslashes become / first, as browsers do with
			// them.
			return !url.trim().replaceAll("[\\t\\r\\n]", "").replace('\\', '/').startsWith("//");
		}
		String rest = url.substring(schemeEnd + 3);
		int end = rest.length();
		for (int i = 0; i < rest.length(); i++) {
			char c = rest.charAt(i);
			if (c == ':' || c == '/' || c == '?') {
				end = i;
				break;
			}
		}
		return rest.substring(0, end).equalsIgnoreCase(req.getServerName());
	}
}
