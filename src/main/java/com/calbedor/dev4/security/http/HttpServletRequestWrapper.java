package com.calbedor.dev4.security.http;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求包装：取客户端的原始IP，并对请求参数中的尖括号进行转义（防止XSS）
 */
public class HttpServletRequestWrapper extends
		javax.servlet.http.HttpServletRequestWrapper {

	public HttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * 取客户端的原始IP：请求带有指定的HTTP头（如经代理转发时的X-Forwarded-For）时取其中第一个地址，
	 * 否则取连接的远端地址
	 * 
	 * @param _sHttpHeaderOfOriginalClientIp
	 *            记录原始客户端IP的HTTP头名称，可为空
	 */
	public String getRemoteAddr(String _sHttpHeaderOfOriginalClientIp) {
		// With no header name given, or the header absent or blank, this falls back to the
		// connection's remote address.
		if (_sHttpHeaderOfOriginalClientIp == null
				|| _sHttpHeaderOfOriginalClientIp.trim().length() == 0) {
			return getRemoteAddr();
		}
		String sHeaderValue = getHeader(_sHttpHeaderOfOriginalClientIp.trim());
		if (sHeaderValue == null || sHeaderValue.trim().length() == 0) {
			return getRemoteAddr();
		}
		// For example, "a, b" gives "a". A value without a comma is returned trimmed.
		int nComma = sHeaderValue.indexOf(',');
		if (nComma >= 0) {
			sHeaderValue = sHeaderValue.substring(0, nComma);
		}
		return sHeaderValue.trim();
	}

	/**
	 * Only '<' and '>' are rewritten, to "&lt;" and "&gt;". Quotes and '&' pass through unchanged,
	 * and null stays null.
	 */
	public String getParameter(String name) {
		return escape(super.getParameter(name));
	}

	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null) {
			return null;
		}
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			escaped[i] = escape(values[i]);
		}
		return escaped;
	}

	private static String escape(String _sValue) {
		if (_sValue == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(_sValue.length());
		for (int i = 0; i < _sValue.length(); i++) {
			char c = _sValue.charAt(i);
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
