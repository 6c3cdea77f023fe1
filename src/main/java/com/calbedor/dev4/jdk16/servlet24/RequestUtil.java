package com.calbedor.dev4.jdk16.servlet24;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求信息的工具，用于日志输出
 */
public class RequestUtil {

	/**
	 * 请求的概要信息：方法、完整URL、远端地址
	 */
	public static String getRequestInfo(HttpServletRequest request) {
		if (request == null) {
			return "null request";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(request.getMethod()).append(" ").append(request.getRequestURL());
		if (request.getQueryString() != null) {
			sb.append('?').append(request.getQueryString());
		}
		sb.append("; remoteAddr: ").append(request.getRemoteAddr());
		return sb.toString();
	}

	/**
	 * 全部HTTP头，形如{name1=value1; name2=value2}
	 */
	public static String getAllHeadersStr(HttpServletRequest request) {
		// A header that has several values shows up as one name=value entry per value.
		if (request == null) {
			return "null request";
		}
		StringBuffer sb = new StringBuffer("{");
		Enumeration names = request.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String sName = (String) names.nextElement();
			Enumeration values = request.getHeaders(sName);
			while (values != null && values.hasMoreElements()) {
				// The buffer holds just "{" until the first entry, so "; " only goes in front of
				// the second and later entries.
				if (sb.length() > 1) {
					sb.append("; ");
				}
				sb.append(sName).append('=').append(values.nextElement());
			}
		}
		return sb.append('}').toString();
	}

}
