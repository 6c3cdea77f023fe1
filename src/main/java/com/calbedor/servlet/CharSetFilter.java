/*
 * Sets one request character encoding for every request. It comes from the "default" init
 * parameter, or is ISO-8859-1 when that parameter is absent.
 */
package com.calbedor.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 用来处理http请求中乱码问题。
 */
public class CharSetFilter implements Filter {

	private String m_sDefaultCharSet;

	public void init(FilterConfig filterconfig) {
		m_sDefaultCharSet = filterconfig.getInitParameter("default");
		if (m_sDefaultCharSet == null) {
			m_sDefaultCharSet = "ISO-8859-1";
		}
	}

	public void doFilter(ServletRequest servletrequest,
			ServletResponse servletresponse, FilterChain filterchain)
			throws IOException, ServletException {
		// This must run before anything reads the parameters or the body, because only later reads
		// use the encoding.
		servletrequest.setCharacterEncoding(m_sDefaultCharSet);
		filterchain.doFilter(servletrequest, servletresponse);
	}

	public void destroy() {
		m_sDefaultCharSet = null;
	}
}
