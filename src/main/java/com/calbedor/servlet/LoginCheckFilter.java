/*
 * Requires a login for every request except excluded pages and directories. init loads the
 * exclusion lists through FilterContentCollector and reads the target page from the "redictPage"
 * init parameter, so it must run before doFilter. doFilter builds the path relative to the context
 * and marks the response as not cacheable. Excluded requests are passed on. Otherwise LoginHelper
 * decides, and a request that is not logged in is redirected to the context path plus that page.
 */
package com.calbedor.servlet;

import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.LoginHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter:登录检查.
 */
public class LoginCheckFilter implements Filter {

	private String aJspLoginExclude[]; // 不拦截的JSP(文件名))
	private String aJspWithPathLoginExclude[]; // 不拦截的JSP(JSP+URL)
	private String aExcludeDirsLoginExclude[]; // 不拦截的目录
	private String sRedictPageValue = null;
	private String sRedictPage = "redictPage";//初始化属性名
	FilterContentCollector oFilterContentCollector;
	
	public LoginCheckFilter() {

	}

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Casts without checking, so the filter assumes it only sees HTTP requests.
		HttpServletRequest sRequest = (HttpServletRequest) request;
		HttpServletResponse sResponse = (HttpServletResponse) response;
		// getSession() creates a session when none exists, so even excluded pages get one.
		ServletContext context = sRequest.getSession().getServletContext();
		//系统应用程序路径
		String contextPath = sRequest.getContextPath();
		String authAppName = CMyString
				.setStrEndWith(CMyString.showNull(contextPath, "/wcm"), '/');
		
		String path = getRequestPath(sRequest);
		//当前页面名称
		String pageName = path.substring(path.lastIndexOf("/") + 1);
		//添加禁止缓存标记
		addNoCacheHeader(sResponse);
		// The lists are read on each request from the collector's static arrays rather than kept
		// from init.
		aExcludeDirsLoginExclude = oFilterContentCollector.getPathExclude();
		aJspLoginExclude = oFilterContentCollector.getJspExclude();
		aJspWithPathLoginExclude = oFilterContentCollector.getPathJspExclude();
		if(isExcludeDirs(aExcludeDirsLoginExclude, path)){
			chain.doFilter(request, response);
			return;
		}
		// A page name matches in any directory, while the second list needs the full path without
		// a leading '/'.
		if(bArrIncludeStr(aJspLoginExclude, pageName)
				|| bArrIncludeStr(aJspWithPathLoginExclude, path)){
			chain.doFilter(request, response);
			return;
		}
		LoginHelper helper = new LoginHelper((HttpServletRequest) request,
				context);
		if (!helper.checkLogin()) {
			sResponse.sendRedirect(authAppName+sRedictPageValue);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * 取得相对于应用程序路径的请求路径(不以'/'开头).
	 * @param request
	 * @return 请求路径
	 */
	private String getRequestPath(HttpServletRequest request) {
		String path = CMyString.showNull(request.getServletPath(), "");
		String pathInfo = request.getPathInfo();
		if (pathInfo != null) {
			// Example: servlet path "/admin" with path info "/list.jsp" gives "admin/list.jsp",
			// whose page name is "list.jsp".
			path += pathInfo;
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * 添加HTTP报头属性,避免缓存.
	 * @param response
	 */
	private void addNoCacheHeader(HttpServletResponse response) {
		response.addHeader("Cache-Control", "no-cache");
		response.addHeader("Pragma", "no-cache");
		response.addHeader("Expires", "-1");
		response.addHeader("max-age", "0");
	}
	
	public void init(FilterConfig cfg) throws ServletException {
		oFilterContentCollector = new FilterContentCollector();
		oFilterContentCollector.loadFilterContent();
		sRedictPageValue = cfg.getInitParameter(sRedictPage);
	}

	/**
	 * 检查arr中是否包含str字符串.(相等情况下判断)
	 * @param arr 数组
	 * @param str 字符串
	 * @return true-包含 false-不包含
	 */
	private boolean bArrIncludeStr(String arr[], String str) {
		if (arr == null || arr.length == 0 || CMyString.isEmpty(str))
			return false;

		for (int i = 0; i < arr.length; i++) {
			if (str.equals(arr[i]))
				return true;
		}
		return false;
	}
	
	// 路径为空或以任一排除目录开头时视为不拦截
	private boolean isExcludeDirs(String arr[], String path) {
		if (arr != null && arr.length > 0) {
			if (CMyString.isEmpty(path))
				return true;
			else {
				for (int i = 0; i < arr.length; i++) {
					// Entries are compared with a path that has no leading '/'. So "admin/"
					// matches "admin/list.jsp", but "/admin/" never matches.
					if (path.startsWith(arr[i]))
						return true;
				}
				return false;
			}
		} else
			return false;
	}

}
