/*
 * Lets requests from allow-listed addresses in without a login by putting a configured user's key
 * into the session for one forwarded request only. init reads the comma-separated
 * SERVICE_ALLOW_IPS patterns and the forward target once, and concurrent requests share them after
 * that. service builds an address path from the remote address and at most one validated
 * X-Forwarded-For value. It checks that path with isAllowIPPath and isAllowIP, then sets the
 * login-user session attribute, forwards, and removes the attribute again in finally.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.exception.ServiceInvocationException;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * IP识别，免登陆Servlet入口
 */
public class NoLoginServiceControler extends HttpServlet {
	private static Logger logger = Logger.getLogger(NoLoginServiceControler.class); 
	private static final long serialVersionUID = -2124220278229482688L;
	/**
	 * Always begins with "/" after init and defaults to "/center.do".
	 */
	private String m_sRedirectURI = null;
	/**
	 * Each entry is a pattern of dot-separated parts where "*" matches any part. A "/" in an entry
	 * separates the pattern for the remote address from the pattern for the forwarded address.
	 */
	private String[] m_pAllowIPPaths = null;

	public void init() throws ServletException {
		//白名单主机地址设置名称，逗号分割，如：127.*.*.*,*.*.*.*
		String sServiceAllowIPs = CMyString.showEmpty(ConfigServer.getServer().getInitProperty("SERVICE_ALLOW_IPS"));
		// If the setting is an empty string, split yields a single empty entry, which
		// isAllowIPPath skips, so no address matches.
		m_pAllowIPPaths = sServiceAllowIPs.split(",");
		this.m_sRedirectURI = CMyString.showNull(getInitParameter("RedirectURI"),
				"/center.do");
		// ServletContext.getRequestDispatcher needs a context-relative path starting with "/", so
		// "center.do" becomes "/center.do".
		if(!m_sRedirectURI.startsWith("/")) {
			m_sRedirectURI = new StringBuffer("/").append(m_sRedirectURI).toString();
		}
		super.init();
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String sRemoteAddress = request.getRemoteAddr();
		logger.info(new StringBuffer("IP[").append(sRemoteAddress).append("]于[")
				.append(CMyDateTime.now()).append("]访问系统！").toString());
		//获取IP path
		String sAccessIPPath = sRemoteAddress;
		//获取X-Forwarded-For属性，设置第一个有效的X-Forwarded-For为可信IP，不支持可信IP白名单
		String sXForwardedFor = getXForwardedFor(request, response);
		//如果X-Forwarded-For属性不为空，则认为是可信任的IP地址已加入访问的IP串。
		if(!CMyString.isEmpty(sXForwardedFor)) {
			sAccessIPPath = new StringBuffer(String.valueOf(sAccessIPPath)).append("/").append(sXForwardedFor).toString();
		}

		//用户远端地址在允许访问IP列表中，则允许访问，才免登陆
		if(!isAllowIPPath(sAccessIPPath)) {
			logger.error(new StringBuffer("您的IP[").append(sAccessIPPath).append("]不在允许访问的IP列表中！").toString());
			throw new ServletException("非法访问！");
		}
		
		//取配置文件中的免密登录用户，若未找到则默认为system
		String sCurrUser = ConfigServer.getServer().getInitProperty("SERVICE_CURR_USER");
		// When SERVICE_CURR_USER is not set, the user named "system" is looked up instead.
		if (CMyString.isEmpty(sCurrUser)) {
			sCurrUser = "system";
		}
		User currUser = User.findByName(sCurrUser);
		
		//设置免密登录的用户session信息
		request.getSession().setAttribute("WCM52.loginUser", currUser.getKey());

		//此处直接跳转到配置的资源地址 如center.do
		RequestDispatcher dispatcher = getServletContext()
				.getRequestDispatcher(m_sRedirectURI);
		if (dispatcher == null) {
			throw new ServiceInvocationException(
					new StringBuffer("无法获取页面[").append(m_sRedirectURI).append("]!")
							.toString());
		}
		try {
			// Both exception types are rethrown unchanged; the catch blocks only ensure that the
			// finally cleanup runs first.
			dispatcher.forward(request, response);
		}catch (IOException ex) {
			throw ex;
		}catch (ServletException ex) {
			throw ex;
		} finally {
			// Removing the attribute here means the login lasts only for this forward and does not
			// stay in the session.
			ContextHelper.clear();
			//移除免密登录用户的session信息
			request.getSession().removeAttribute("WCM52.loginUser");
		}
	}
	
	/**
	 * 获取第一个有效的客户端IP地址
	 * @param request
	 * @param response
	 * @return 有效:String;无效:null
	 * @throws ServletException 
	 */
	private String getXForwardedFor(HttpServletRequest request,HttpServletResponse response) throws ServletException {
		String sForwardedFor = null;
		Enumeration oForwardedFors = request.getHeaders("X-Forwarded-For");
		if(oForwardedFors == null) {
			return sForwardedFor;
		}
		int index = 0;
		// A second header line brings index to 1 and is rejected, so at most one X-Forwarded-For
		// value is accepted.
		while(oForwardedFors.hasMoreElements()) {
			sForwardedFor = (String)  oForwardedFors.nextElement();
			if(logger.isDebugEnabled()) {
				logger.debug(new StringBuffer("ForwardedFors-").append(index).append(":").append(sForwardedFor).toString());
			}
			if(index == 1) {
				throw new ServletException("非法访问！");
			} else {
				index++;
			}
		}
		if(sForwardedFor == null) {
			return null;
		}
		String sIps[] = sForwardedFor.trim().split("\\.");
		for(int i = 0;i < sIps.length;i ++) {
			try {
				Integer.parseInt(sIps[i]);
			}catch(Exception err) {
				throw new ServletException("非法访问！");
			}
		}
		return sForwardedFor;
	}

	/**
	 * 判断远端主机地址是否在允许访问地址列表中
	 * @param sAccessIPPath IPv4的地址集合，如1.2.3.4/4.3.2.1
	 * @return true:允许访问;false:不允许访问
	 */
	private boolean isAllowIPPath(String sAccessIPPath) {
		// A setting made only of commas, such as ",", splits into an empty array, and then nothing
		// is allowed.
		if(m_pAllowIPPaths.length == 0) {
			return false;
		}
		String sAccessIPs[] = sAccessIPPath.split("/");
		for (int i = 0; i < m_pAllowIPPaths.length; i++) {
			String sAllowIPPath = m_pAllowIPPaths[i].trim();
			if(CMyString.isEmpty(sAllowIPPath)) {
				continue;
			}
			String sAllowIPs[] = sAllowIPPath.split("/");
			// The part counts must agree, so "127.*.*.*" matches only requests without a forwarded
			// address.
			if(sAllowIPs.length != sAccessIPs.length) {
				continue;
			}
			boolean bInnerResult = true;
			// Every address in the path must match the part at the same position in the entry.
			for(int j = 0;j < sAccessIPs.length;j ++) {
				if(!isAllowIP(sAllowIPs[j], sAccessIPs[j])) {
					bInnerResult = false;
					break;
				}
			}
			if(bInnerResult) {
				return true;
			}
		}
		return false;
	}

	/**
	 * IP是否允许远程访问
	 * @param _sStandardAddr 基准远程IP
	 * @param _sRemoteAddr 当前远程IP
	 * @return true:允许访问;false:不允许访问
	 */
	private boolean isAllowIP(String _sStandardAddr, String _sRemoteAddr) {
		if(CMyString.isEmpty(_sStandardAddr)) {
			return false;
		}
		if(logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("_sStandardAddr:").append(_sStandardAddr).append(
					";_sRemoteAddr:").append(_sRemoteAddr).toString());
		}
		
		//TODO 此处只管IPv4，忽略IPv6的判断
		
		String pAllowIPList[] = _sStandardAddr.split("\\.");
		String pRemoteIPList[] = _sRemoteAddr.split("\\.");
		if(pAllowIPList.length != pRemoteIPList.length) {
			return false;
		}
		for(int i=0;i<pRemoteIPList.length;i++){
			if(pAllowIPList[i].equals("*"))	continue;
			if(!pRemoteIPList[i].equals(pAllowIPList[i])){
				return false;	
			}
		}
		return true;
	}
}
