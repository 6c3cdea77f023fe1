/*
 * Servlet filter that decides for each request whether the caller must be logged in. init creates
 * a FilterContentCollector, loads it, and reads the redirect target from the "redictPage"
 * init-param. doFilter clears ContextHelper, builds the path below the servlet root and adds
 * no-cache headers. Paths under an excluded folder prefix, or matching an excluded file name or
 * path, pass through as the system user. Every other request goes to LoginHelper: without a login
 * it is redirected, a login named "system" gets 401, and any other user is stored in ContextHelper
 * before the chain runs.
 */
package com.calbedor.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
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
 *检查是否登录的Filter
 */

public class LoginCheckFilter implements Filter{

	/**
	 * 不需要进行登陆判断的文件名(包含JSP和其它类型的文件)
	 */
	private String[] aJspLoginExclude;
	private String[] aJspWithPathLoginExclude;

	/**
	 * 不需要进行登陆判断的文件夹，以这些路径开头的内容将不进行登陆判断
	 */
	private String[] aExcludeDirsLoginExclude;

	/**
	 * LoginCheckFilter的init-param中设置的跳转页面
	 */
	private String sRedictPageValue = null;
	
	/**
	 * LoginCheckFilter用于记载登录后跳转页面的属性名
	 */
	private String sRedictPage = "redictPage";
	
	FilterContentCollector oFilterContentCollector;
	
	public void destroy(){
		
	}
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// Reset before any branch so no earlier login user remains in ContextHelper; each branch
		// that calls chain.doFilter sets a user again first.
		ContextHelper.clear();
		
		HttpServletRequest  httpRequest  = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		// HttpServletRequest.getSession() creates a session when none exists, so even excluded
		// requests get one.
		ServletContext application = httpRequest.getSession().getServletContext();
		
		//使用容器解码并规范化后的路径（不含上下文路径和路径参数）
		String sFileNameWithPath = getRequestPath(httpRequest);
		// For "wcm/main/content_frame.jsp", nIdx is 8 and sFileName is "content_frame.jsp"; a path
		// with no slash gives nIdx -1, and the whole path becomes the file name.
		int nIdx = sFileNameWithPath.lastIndexOf("/");
		String sFileName = sFileNameWithPath.substring(nIdx + 1);
		
		// Added before branching, so pass-through, redirect and 401 responses all carry these
		// headers.
		addNoCacheHeader(httpResponse);

		// The three lists are fetched again from the collector on every request and overwrite
		// these fields.
		aExcludeDirsLoginExclude = this.oFilterContentCollector.getPathExclude();
		aJspLoginExclude = this.oFilterContentCollector.getJspExclude();
		aJspWithPathLoginExclude = this.oFilterContentCollector.getPathJspExclude();
		
		//例如:需要检测如下这个jsp是否登陆时
		//	 /wcm/wcm/main/content_frame.jsp
		//那么sFileNameWithPath为wcm/main/content_frame.jsp
		
		//过滤包含这些文件夹下的内容
		if( isExcludeDirs(aExcludeDirsLoginExclude, sFileNameWithPath) ){
			// Excluded content still runs with a login user, the system user, instead of none.
			ContextHelper.setLoginUser(User.getSystem());
			chain.doFilter(request, response);
			return;
		}

		//过滤不需要进行登陆判断的页面
		if( bArrIncludeStr(aJspLoginExclude, sFileName) 
		 || bArrIncludeStr(aJspWithPathLoginExclude, sFileNameWithPath))
		{
			ContextHelper.setLoginUser(User.getSystem());
			chain.doFilter(request, response);
			return;
		}
		
		//对于所有其它的页面，将进行登陆判断
		LoginHelper currLoginHelper = new LoginHelper(httpRequest, application);

		//如果检查没有登陆则转向配置的跳转页面
		if(!currLoginHelper.checkLogin()) {
			//如果没有登录，则设置无登录的标记
			httpResponse.setHeader("TRSNoLogin", "1");
			// sRedictPageValue comes from init; returning without chain.doFilter means the
			// requested page is never served.
			httpResponse.sendRedirect(sRedictPageValue);
			return;
		}else{
			// system用户不允许通过此方式访问，返回401
			User loginUser = currLoginHelper.getLoginUser();
			// A valid login named "system" is refused with status 401 and an empty body.
			if("system".equals(loginUser.getName())){
				httpResponse.setStatus(401);
				return;
			}
			//如果检查已经登陆了，那么设置ContextHelper中的登陆用户
			ContextHelper.setLoginUser(loginUser);
			chain.doFilter(request, response);
			return;
		}
	}
	
	 /**
	  * Joins servlet path and path info and strips every leading slash, so "/main/x.jsp" becomes
	  * "main/x.jsp"; the context path is not included.
	  */
	 private String getRequestPath(HttpServletRequest req){
		 String sPath = req.getServletPath();
		 if (sPath == null)
			 sPath = "";
		 String sPathInfo = req.getPathInfo();
		 if (sPathInfo != null)
			 sPath += sPathInfo;
		 while (sPath.startsWith("/"))
			 sPath = sPath.substring(1);
		 return sPath;
	 }
	
	 private void addNoCacheHeader(HttpServletResponse resp){
		 resp.addHeader("Cache-Control", "no-cache");
		 resp.addHeader("Pragma", "no-cache");
		 //定义Expires为-1表示网页在转入该页面时即已过期
		 resp.addHeader("Expires", "-1");
		 resp.addHeader("max-age", "0");
	 }
	
	/**
	 * The collector is built and loaded once here; if the init-param is absent, sRedictPageValue
	 * stays null.
	 */
	public void init(FilterConfig filterConfig) throws ServletException{
		this.oFilterContentCollector = new FilterContentCollector();
		this.oFilterContentCollector.loadFilterContent();

		sRedictPageValue = filterConfig.getInitParameter(sRedictPage);
	}
	
	/**
	 * Exact, case-sensitive match; a null or empty list, or an empty name, never matches.
	 */
	private boolean bArrIncludeStr(String[] aValue, String sFileName){
		if (aValue == null || aValue.length == 0||CMyString.isEmpty(sFileName))
			return false;
		
		for (int i = 0; i < aValue.length; i++) {
			if (sFileName.equals(aValue[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * 判断当前页面是否需要登陆判断
	 * @param aValue
	 * @param sFileNameWithPath
	 * @return
	 */
	private boolean isExcludeDirs(String[] aValue, String sFileNameWithPath){
		// Plain string prefix test, so "main" matches "main/a.jsp" and also "mainx/a.jsp"; an
		// empty path counts as excluded only when the list is non-empty.
		if (aValue != null && aValue.length > 0){
			//当前查找的路径为空，则一定不需要登陆判断
			if( CMyString.isEmpty(sFileNameWithPath) ){
				return true;
			}
			
			for (int i = 0; i < aValue.length; i++) {
				//如果当前路径是需要过滤的文件夹
				if (sFileNameWithPath.startsWith(aValue[i])){
					return true;
				}
			}
		}
		return false;
	}
}
