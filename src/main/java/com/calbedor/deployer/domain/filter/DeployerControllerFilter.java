/*
 * Servlet filter that lets every request through once the "WCM" deployment is complete and no fix
 * upgrade is running, and otherwise passes only excluded directories and file names, redirecting
 * the rest. init reads the exclusion lists and the redirect page from filter init parameters, and
 * doFilter queries the deploy and upgrade status on each request. A running upgrade switches the
 * redirect target to the update page, and a status-check exception redirects to the error page.
 */
package com.calbedor.deployer.domain.filter;

import com.calbedor.deployer.domain.IDeployCompletedInfoMgr;
import com.calbedor.deployer.domain.impl.DeployCompletedInfoMgr;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.update.wcm.IUpdateFixStatus;
import com.calbedor.update.wcm.UpdateFixStatus;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 部署未完成或正在更新fix时，对访问请求进行控制
 *
 */
public class DeployerControllerFilter implements Filter
{
	private static Logger logger = Logger.getLogger(DeployerControllerFilter.class);
	/**
	 * Exact file names, compared against the last segment of the request URI.
	 */
	private String[] aExcludeFiles;
	/**
	 * Path prefixes, matched against the URI with the context path removed.
	 */
	private String[] aExcludeDirs;
	/**
	 * Redirect target for blocked requests, read from the accessRedictPage init parameter and
	 * overwritten with the update page when an upgrade is detected.
	 */
	private String sRedictPageValue = null;//重定向的页面 
	private String sRedictPage4UpdateFix = "app/installdeployer/updating_info.html";//更新页面
	private String sRedictPage4Error = "app/installdeployer/error_info.html";//错误页面
	private String sFilterParameter = "notAccessFilterJsp";
	private String sFilterparameterWithDir = "notAccessFilterPath";
	private String sRedictPage = "accessRedictPage";

	public void destroy()
	{
		// empty 
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse httpResponse = (HttpServletResponse) res;
		String sContextPath = CMyString.showNull(httpRequest.getContextPath(),
				"/wcm");
		// The trailing slash lets page paths be appended directly, e.g. "/wcm" becomes "/wcm/" and
		// then "/wcm/app/installdeployer/updating_info.html".
		sContextPath = CMyString.setStrEndWith(sContextPath, '/');
		IDeployCompletedInfoMgr deployerComInfo = new DeployCompletedInfoMgr();
		IUpdateFixStatus updateFixStatus = new UpdateFixStatus();
		boolean bDeployerComplate = true;
		boolean bUpgradeFix = false;
		try
		{
			// 1. 判断是否部署完成
			bDeployerComplate = deployerComInfo.isCompleted("WCM");

			// 2. 判断是否存在需要同步升级，部署已完成且不存在升级时，直接请求
			bUpgradeFix = updateFixStatus.isUpgrading();
			if (bDeployerComplate && !bUpgradeFix)
			{
				chain.doFilter(req, res);
				return;
			}
			if(bUpgradeFix)
			{
				sRedictPageValue = sRedictPage4UpdateFix;
			}
		}
		catch (CMyException e)
		{
			// A status failure goes straight to the error page without consulting the exclusion
			// lists.
			logger.error("判断升级后是否部署完成的过程中出现异常！",e);
			httpResponse
			.sendRedirect(sContextPath + sRedictPage4Error);
			return;
		}
		String sUri = httpRequest.getRequestURI();
		// With context "/wcm/" and URI "/wcm/app/login.jsp", this gives "app/login.jsp" and the
		// file name "login.jsp".
		String sFileNameWithPath = sUri.substring(sContextPath.length());
		int nIdx = sUri.lastIndexOf("/");
		String sFileName = "";
		if (sUri.length() < nIdx + 1)
		{
			httpResponse
					.sendRedirect(sContextPath + sRedictPageValue);
			return;
		}
		sFileName = sUri.substring(nIdx + 1);
		// Matching either list is enough for the request to pass.
		if (isExcludeDirs(aExcludeDirs, sFileNameWithPath)
				|| bArrIncludeStr(aExcludeFiles, sFileName))
		{
			chain.doFilter(req, res);
		}
		else
		{
			if(bUpgradeFix)
			{
				logger.info("更新fix尚未完成，如果要强行解除访问控制，可手工删除classes目录下的[updatefix.txt]");
			}
			httpResponse
					.sendRedirect(sContextPath + sRedictPageValue);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
		String sExcludeDirs = filterConfig.getInitParameter(sFilterparameterWithDir);
		aExcludeDirs = CMyString.isEmpty(sExcludeDirs) ? null : sExcludeDirs
				.split(",");
		sRedictPageValue = filterConfig.getInitParameter(sRedictPage);
		// 要排除的的文件  
		String sNotFilterJspValue = filterConfig.getInitParameter(sFilterParameter);
		// Entries are not trimmed, so spaces after commas become part of the names.
		aExcludeFiles = sNotFilterJspValue.split(",");

	}

	/**
	 * 判断是否是排除的文件夹 
	 */
	private boolean isExcludeDirs(String[] aValue, String sFileNameWithPath)
	{
		// With no directories configured, no path is excluded by directory.
		if (aValue == null || aValue.length <= 0) return false;
		// An empty relative path, such as a request for the context root, counts as excluded.
		if (CMyString.isEmpty(sFileNameWithPath)) return true;

		for (int i = 0; i < aValue.length; i++)
		{
			// This is a plain prefix test, so an entry "app" also matches "application/x.jsp".
			if (sFileNameWithPath.startsWith(aValue[i])) return true;
		}
		return false;
	}

	/**
	 * 判断是否是排除的文件 
	 */
	private boolean bArrIncludeStr(String[] aValue, String sFileName)
	{
		// A null list, or an empty file name from a URI ending in "/", counts as excluded and lets
		// the request through.
		if (aValue == null || CMyString.isEmpty(sFileName)) return true;
		for (int i = 0; i < aValue.length; i++)
		{
			if (sFileName.equals(aValue[i])) return true;
		}
		return false;
	}
}
