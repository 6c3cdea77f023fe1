/*
 * Screens each request before it reaches the rest of the chain. When full-URL checking is enabled
 * in init, the request URL plus query string goes to XSSUtil.checkRequestURLIsLegal, and a failing
 * URL gets a fixed GBK error page while the chain is never called. Requests that pass are wrapped
 * in HttpServletRequestWrapper unless their servlet path is listed in the ignorePaths init
 * parameter. Both settings are read once in init and only read afterwards.
 */
package com.calbedor.dev4.security.filter;

import com.calbedor.dev4.security.http.HttpServletRequestWrapper;
import com.calbedor.dev4.security.util.XSSUtil;
import com.calbedor.dev4.util.StringHelperInDev4CompJDK14;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter{

	boolean isFilterFullRequestURL = false;

	private List ignorePaths = new ArrayList();

	public void  init(FilterConfig filterConfig) throws ServletException{
		
		// Only the exact lowercase string enables the check; a missing parameter or "TRUE" leaves
		// it off.
		if("true".equals(filterConfig.getInitParameter("isFilterFullRequestURL"))){
			isFilterFullRequestURL = true;
		}
		
		String ignoreServlvetPathStr = filterConfig.getInitParameter("ignorePaths");
		// Paths are separated by semicolons and compared whole against getServletPath, so "/a;/b"
		// skips wrapping for exactly those two paths.
		ignorePaths  = StringHelperInDev4CompJDK14.splitToList(ignoreServlvetPathStr, ";");
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, 
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest currentRequest = (HttpServletRequest) servletRequest;
		
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		if(!checkRequestURLIsLegal(currentRequest, response)){
			
			// The error page is already written and closed, so the chain is skipped.
			return;
			
		}
		
//		不在忽略路径中的请求才进行参数过滤包装
		if(!ignorePaths.contains(currentRequest.getServletPath())){
			
			currentRequest = new HttpServletRequestWrapper(currentRequest);
			
		}
		
		// When the wrapper is applied, it replaces the request for downstream filters, but the
		// original response object is passed on.
		chain.doFilter(currentRequest, servletResponse);
		
	}
	
	private boolean checkRequestURLIsLegal(HttpServletRequest request, HttpServletResponse response) throws IOException{
		
		if (isFilterFullRequestURL) {

			String requestFullURL = null;
			String qryStr = request.getQueryString();
			if (qryStr == null) {
				requestFullURL = request.getRequestURL().toString();
			} else {
				// getRequestURL omits the query string, so it is appended back: path /app/a.do
				// with query x=1 becomes .../app/a.do?x=1.
				requestFullURL = request.getRequestURL().append('?').append(qryStr).toString();
			}
			if(!XSSUtil.checkRequestURLIsLegal(requestFullURL)){
				
				buildResponseContent(response);
				
				return false;
			}	
		} 
		
		return true;
	}
	
	private void buildResponseContent(HttpServletResponse response) throws IOException{
		// This is set before the first getWriter call, since the writer's encoding is fixed once
		// it is obtained.
		response.setCharacterEncoding("GBK");
		response.getWriter().write("<html><head>");
		response.getWriter().write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\" />");
		response.getWriter().write("<title>错误信息提示</title>");
		response.getWriter().write("</head>");
		response.getWriter().write("<body bgcolor=\"#F7F7F7\">");
		response.getWriter().write("<table width=\"100%\" height=\"100%\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		response.getWriter().write(" <tr><td><table width=\"600\"  border=\"0\" align=\"center\" cellpadding=\"20\" cellspacing=\"0\" style=\"border:4px solid #D4E2EE\">");
		response.getWriter().write("<tr><td align=\"left\"><p><br>");
		response.getWriter().write("<span style=\"font-size:18px; font-weight:bold; color:#000000\">错误提示信息</span>：<font color=\"#FF0000\"><b>请求的URL含有恶意代码，请检查!</b></font></p>");
		response.getWriter().write("<p>&nbsp;</p><p>&nbsp;</p><div align=\"center\">");
		response.getWriter().write("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" height=\"20\">");
		response.getWriter().write("<tr><td height=\"20\" align=\"right\"><b></b> </td></tr></table></div></td></tr></table></td></tr></table>");
		response.getWriter().write("</body>");
		response.getWriter().write("</html>");
		// Closing the writer commits the response.
		response.getWriter().close();
	}

	public void destroy() {
		
	}

}
