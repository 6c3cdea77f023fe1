/*
 * Servlet filter that limits how often one client IP may request configured paths. init reads the
 * mode, time unit, click limit, client IP header name, semicolon-separated paths and excluded IPs,
 * and expiry seconds from filter parameters, then passes the expiry in milliseconds to a
 * DosAttackJudger. doFilter wraps the request to resolve the client IP and lets the request
 * through when the judger says it should pass. It answers with an HTML hint page when the judger
 * flags too many clicks, and otherwise continues the chain. Protected getters and hooks let
 * subclasses turn the filter off, change the page or hint, or override settings.
 */
package com.calbedor.dev4.security.dos;

import com.calbedor.dev4.security.http.HttpServletRequestWrapper;
import com.calbedor.dev4.util.StringHelperInDev4CompJDK14;

import java.io.IOException;
import java.util.Set;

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
 * 阻止Dos拒绝服务攻击的过滤器<br>
 * 
 * 同一客户端在设定的时间单位内点击次数过多时拒绝其请求
 */
public class DosAttackFilter implements Filter {

	private static final Logger logger = Logger
			.getLogger(DosAttackFilter.class);
	/**
	 * Default used when the timeUnit parameter is missing or not numeric.
	 */
	private int timeUnit = 1;
	/**
	 * Default used when the maxClickPerTimeUnit parameter is missing or not numeric.
	 */
	private int maxClickPerTimeUnit = 5;
	private String httpHeaderOfOriginalClientIp;
	private Set pathSet;
	private Set excludeIpSet;
	private String filterMode;
	private DosAttackJudger dosJudger;
	/**
	 * Left at 0 when the expiryTime parameter is absent or not numeric, giving the judger an
	 * expiry of 0 ms.
	 */
	private int expiryTimeAsSecond;

	public void init(FilterConfig chain) throws ServletException {
		dosJudger = new DosAttackJudger();
		filterMode = chain.getInitParameter("mode");
		String timeUnitString = chain.getInitParameter("timeUnit");
		String maxClickPerTimeUnitString = chain.getInitParameter("maxClickPerTimeUnit");
		httpHeaderOfOriginalClientIp = chain.getInitParameter("httpHeaderOfOriginalClientIp");
		String pathString = chain.getInitParameter("path");
		String excludeIpString = chain.getInitParameter("excludeIp");
		String expiryTimeString = chain.getInitParameter("expiryTime");
		// Integer.parseInt throws on null or non-numeric text; each catch only logs, so the field
		// keeps its default and a bad parameter does not stop init.
		try {
			timeUnit = Integer.parseInt(timeUnitString);
		} catch (Throwable t) {
			logger.warn(new StringBuffer("error while convert timeUnitString[").append(timeUnitString).append("] to Integer").toString(), t);
		}
		try {
			maxClickPerTimeUnit = Integer.parseInt(maxClickPerTimeUnitString);
		} catch (Throwable t) {
			logger.warn(new StringBuffer("error while convert maxClickPerSecondString[").append(maxClickPerTimeUnitString).append("] to Integer").toString(), t);
		}
		try {
			expiryTimeAsSecond = Integer.parseInt(expiryTimeString);
		} catch (Throwable e) {
			logger.warn(new StringBuffer("error while convert expiryTimeString[").append(expiryTimeString).append("] to Integer").toString(), e);
		}
		// Paths are separated by ";", so "/a.jsp;/b.jsp" becomes a two-element set; excluded IPs
		// below use the same format.
		String[] pathArray = StringHelperInDev4CompJDK14.split(pathString, ";");
		pathSet = StringHelperInDev4CompJDK14.StringArrayToSet(pathArray);
		String[] excludeIpArray = StringHelperInDev4CompJDK14.split(excludeIpString, ";");
		excludeIpSet = StringHelperInDev4CompJDK14.StringArrayToSet(excludeIpArray);
		logger.info(new StringBuffer("filterMode: ").append(filterMode)
				.append(", timeUnit: ").append(timeUnit)
				.append(", maxClickPerTimeUnit: ").append(maxClickPerTimeUnit)
				.append(", httpHeaderOfOriginalClientIp: ").append(httpHeaderOfOriginalClientIp)
				.append("; pathSet: ").append(pathSet)
				.append(", excludeIpSet: ").append(excludeIpSet)
				.append(", expiryTimeAsSecond: ").append(expiryTimeAsSecond).toString());
		// Converts seconds to milliseconds, for example 60 becomes 60000.
		dosJudger.setExpiryTime(expiryTimeAsSecond*1000);
	}

	public void doFilter(ServletRequest srq, ServletResponse sresp,
			FilterChain chain) throws IOException, ServletException {
		// Checked on every request, so a subclass can switch the filter off without removing it
		// from the configuration.
		if(!isEnable()){
			chain.doFilter(srq, sresp);
			return;
		}	
		HttpServletRequest request = (HttpServletRequest) srq;
		HttpServletResponse response = (HttpServletResponse) sresp;
		// 包装现有请求，以获取客户端的原始IP
		HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(
				request);
		String currentPath = request.getServletPath();
		String clientIp = requestWrapper.getRemoteAddr(getHttpHeaderOfOrigialClientIp());
		// Two empty debug lines separate each request's entries in the log.
		logger.debug("");
		logger.debug("");
		logger.debug(new StringBuffer("Requesting path: ").append(currentPath).append("; clientIp: ").append(clientIp).toString());
		// When the judger passes the request by path, excluded IP and mode, the rate check is
		// skipped entirely.
		if (dosJudger.shouldPass(getPathSet(), getExcludeIpSet(), getFilterMode(),
				currentPath, clientIp)) {
			chain.doFilter(request, response);
			return;
		}
		// Counts this IP's clicks against the limit per time unit; on denial only the hint page is
		// written and the chain is not called.
		if (dosJudger.shouldDenyBySuspect(getTimeUnit(), getMaxClickPerTimeUnit(), clientIp)) {
			writeErrorMsgToResponse(response, "GBK", getHint());
			return;
		}
		chain.doFilter(request, response);
	}

	/**
	 * Stops the judger and drops it, so init must run again before this filter can handle more
	 * requests.
	 */
	public void destroy() {
		dosJudger.stop();
		dosJudger = null;
	}

	/**
	 * something which can be replace by subclasses
	 */
	
	protected boolean isEnable() {
		return true;
	}

	/**
	 * Declares the encoding in both the response header and a meta tag, centres the hint in a
	 * bordered table, then closes the writer so nothing else is written.
	 */
	protected void writeErrorMsgToResponse(HttpServletResponse response,
			String encoding, String hint) throws IOException {
		response.setCharacterEncoding(encoding);
		response.setContentType(new StringBuffer("text/html; charset=")
				.append(encoding).toString());
		response.getWriter().write("<html><head>");
		response.getWriter().write(new StringBuffer("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
				.append(encoding)
				.append("\" />").toString());
		response.getWriter().write("<title>错误信息提示</title>");
		response.getWriter().write("</head>");
		response.getWriter().write("<body bgcolor=\"#F7F7F7\">");
		response.getWriter().write("<table width=\"100%\" height=\"100%\"  border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		response.getWriter().write(" <tr><td><table width=\"600\"  border=\"0\" align=\"center\" cellpadding=\"20\" cellspacing=\"0\" style=\"border:4px solid #D4E2EE\">");
		response.getWriter().write("<tr><td align=\"center\"><p><br>");
		response.getWriter().write(new StringBuffer("<font color=\"#FF0000\"><b>").append(hint).append("</b></font></p>").toString());
		response.getWriter().write("<p>&nbsp;</p><p>&nbsp;</p><div align=\"center\">");
		response.getWriter().write("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" height=\"20\">");
		response.getWriter().write("<tr><td height=\"20\" align=\"right\"><b></b> </td></tr></table></div></td></tr></table></td></tr></table>");
		response.getWriter().write("</body>");
		response.getWriter().write("</html>");
		response.getWriter().close();
	}

	/**
	 * Default message shown on denial; subclasses can override it.
	 */
	protected String getHint() {
		return "您访问过于频繁，请稍后重试!";
	}
	
	protected String getHttpHeaderOfOrigialClientIp(){
		return httpHeaderOfOriginalClientIp;
	}
	
	protected Set getExcludeIpSet() {
		return excludeIpSet ;
	}

	protected String getFilterMode() {
		return filterMode;
	}

	protected Set getPathSet() {
		return pathSet;
	}

	protected int getTimeUnit() {
		return timeUnit;
	}

	protected int getMaxClickPerTimeUnit() {
		return maxClickPerTimeUnit;
	}
}
