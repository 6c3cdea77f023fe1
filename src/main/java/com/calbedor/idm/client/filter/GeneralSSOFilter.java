/*
 * Runs every request of a web application through single sign-on against an IDS server, using an
 * IAgent created once in init. doFilter works through a fixed order of checks: IDS URLs and agent
 * debug pages pass or are forwarded first, then a switch command from the IDS host is handled.
 * After that come lazy set-up of the actor, a periodic SSO session refresh, and dispatch to
 * handlers for IDS commands, registration, local-page login, verify-only, logout, same-domain SSO,
 * or the default flow. The default flow loads the SSO user or redirects to the global login URL.
 * The agent, idsAgentAccessHelper, servletAppActor and the command map are shared by all requests,
 * and init must run before doFilter.
 */
package com.calbedor.idm.client.filter;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.filter.logicProcessor.AddGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.AddUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.DelGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.DelUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.DisableUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.EnableUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.IDSCmdProcessor;
import com.calbedor.idm.client.filter.logicProcessor.LoginProcessor;
import com.calbedor.idm.client.filter.logicProcessor.LogoutProcessor;
import com.calbedor.idm.client.filter.logicProcessor.MoveToGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.NullProcessor;
import com.calbedor.idm.client.filter.logicProcessor.PingProcessor;
import com.calbedor.idm.client.filter.logicProcessor.RemoveFromGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.UpdateGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.UpdateSSOUrlProcessor;
import com.calbedor.idm.client.filter.logicProcessor.UpdateUserProcessor;
import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.exception.NoSuchSSOIDException;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.interact.agent.LoginResult;
import com.calbedor.idm.model.sso.samedomain.SameDomainSSOHelper;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.LoginEncoder;
import com.calbedor.idm.util.P3PUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 通用的SSO Filter，对于Servlet和JSP/Servlet应用均适用，如Struts，Spring等。
 */

public class GeneralSSOFilter implements Filter {

	//*************************************************************************
	/** valueString="true"|"false", 规定了当从session中检查到存在是否有匿名用户时，是否能让匿名用户访问其它非受保护的URL */
	public static final String APP_GUEST_FLG = "com.calbedor.ids.guest";

	private static final Logger LOG = Logger.getLogger( GeneralSSOFilter.class );
	//*************************************************************************
	
	protected String encryptAgentName;
	
	/**
	 * Filled by getAgentProperty from processUrl.prefix, split on commas.
	 */
	protected String[] onlyProcessPrefixes;
	
	/**
	 * Filled by getAgentProperty from verifyButNotLogin.uri, split on commas.
	 */
	protected String[] justVerifyPrefixes;
	
	/**
	 * Name of the request parameter that getVerifyReqInfo reads as the user name for verify-only
	 * requests.
	 */
	protected String userParamOfJustVerify;
	
	/**
	 * Name of the request parameter that getVerifyReqInfo reads as the password for verify-only
	 * requests.
	 */
	protected String pwdParamOfJustVerify;
	
	/**
	 * Target that processVerifyNotLoginRequest forwards to when verification fails.
	 */
	protected String verifyFailUri;
	
	/**
	 * Set once in init from AgentFactory; if it is null, doFilter throws on every request.
	 */
	protected IAgent agent;

	/** 保存IDS命令的处理实例 */
	protected Map idsCmdProcessors;

	/** 顶级域名下的域名级别级数,例如com.cn 是顶级域名,kz.com.cn为2级,bj.kz.com.cn为3级,www.server.bj.kz.com.cn为4级 */
	private int domainLevel;
	
	/**
	 * A null value means initFilterByAgent has not run; init fills it when the agent has already
	 * started, otherwise the first request that reaches the set-up step does.
	 */
	private IServletAppActorV2 servletAppActor;	//it will be initialized while first request!
	/**
	 * Stays null when the agent was null at init or when constructing it threw; doFilter then
	 * passes every request straight through.
	 */
	private IdsAgentAccessHelper idsAgentAccessHelper;
	
	/**
	 * Each branch below either writes the response or calls the chain and then returns, so at most
	 * one handler acts per request. The order of the checks is what decides which handler wins
	 * when a URL matches several rules.
	 */
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		HttpServletRequest req = (HttpServletRequest)servletRequest;
		HttpServletResponse resp = (HttpServletResponse)servletResponse;
		
        // This path plus query string is what every URL rule below is matched against.
        String relativePathWithPara = RequestUtil.getRelativePathWithPara(req);
        String method = req.getMethod();
        if(LOG.isDebugEnabled()) {
        	LOG.debug("relativePathWithPara: " + relativePathWithPara + "; method: " + method);
        }
        
        // A null agent means AgentFactory failed during init, so no request can be served.
        if(agent==null) {
        	throw new ServletException("IDS Agent启动失败：请检查系统日志，以获得准确的启动失败原因！");
        }
        
        // Without the access helper no URL rule can be evaluated, so the filter gives up
        // protecting and lets the request through.
        if(idsAgentAccessHelper==null) {
        	LOG.error("idsAgentAccessHelper is null ,so let it go directly. agent info ["+agent+"]");
        	filterChain.doFilter(servletRequest, servletResponse);
        	return;
        }
        
        // 通判断将请求地址判断是否为IDS提供的功能
  	    if (idsAgentAccessHelper.isIDSURL(relativePathWithPara)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("RequestUrl ["
                        + relativePathWithPara
                        + "] is a request for IDS, let it go .");
            }
            // Requests for the IDS's own functions must not be intercepted again, or they would
            // loop through SSO.
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        } 
  	    else if(idsAgentAccessHelper.isAgentDebugJsp(relativePathWithPara)) {
			// The debug pages live under /WEB-INF, which clients cannot reach directly, so the
			// filter forwards to them by the current page name.
			String agentJsp = "/WEB-INF/idsAgentPages/"+RequestUtil.getCurrentPage(req);
			RequestDispatcher rdDug = req.getRequestDispatcher(agentJsp);
			if(rdDug!=null) {
				rdDug.forward(req, resp);
			}
			else {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[IDSAgent]page not found: " + agentJsp);
			}
			return;
		} else if ("TRS Identity Server"
				.equals(req.getHeader("user-agent"))
				&& "updAgentSsoSwitch".equals(req.getHeader("trs-ids-cmd"))
				// the switch is taken only from the address of the IDS (idm.server.host)
				&& Arrays.asList(InetAddress.getAllByName(agent.getProperty("idm.server.host"))).contains(InetAddress.getByName(req.getRemoteAddr()))) {
			// This branch is taken only when the user-agent and command headers match and the
			// remote address is one of the addresses resolved for idm.server.host. It sits before
			// the useSSO check, so the switch can be turned back on while SSO is off.
			this.updateSsoSwitch(req, resp);
			return;
  	    }
        /*如果协作应用集成开关关闭状态，直接放行*/
        if(!agent.useSSO()){
        	if(LOG.isDebugEnabled()){
        		LOG.debug("IDS SSO Feature is stop now, so pass directly");
        	}
        	 // With the switch off, the request is passed before any session or cookie handling
        	 // happens.
        	 filterChain.doFilter(servletRequest, servletResponse);
             return;
        }
        
		if (isFilterNotInited()) {
			// 初始化agent
			ServletContext servletContext = req.getSession().getServletContext();
			// Lazy set-up covers an agent that had not started when init ran. Calling getSession()
			// here creates a session if none exists.
			initFilterByAgent(servletContext);
		}
        /** 初始化客户端发起请求的IP头，用于获得特殊用户的实际IP */
        String clientIPHttpHeader = agent.getOriginalClientIPHttpHeader();
        // The header names are kept as request attributes so later code can read the real client
        // address behind a proxy.
        if (!StringHelper.isEmpty(clientIPHttpHeader)) {
        	req.setAttribute("XForwardedFor-Name", clientIPHttpHeader);
        }
        String hostHttpHeader = agent.getOriginalHostHttpHeader();
        if (!StringHelper.isEmpty(hostHttpHeader)) {
        	req.setAttribute("XForwardedHost-Name", hostHttpHeader);
        }
        // 获取CoApp的SessionId，此Id应该是全局唯一的，包括获取匿名用户的Session，以免加载信息时候造成Session不同而数据出现异常
        String coSessionId = servletAppActor.getSessionId(req, resp, true);
        // 刷新IDS的SSO SESSION，保持SSO SESSION与应用Session一致
        refreshSSOSession((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse, coSessionId);
        
        // A must-process URL overrides the ignore list: a URL that matches both rules is still run
        // through SSO.
        boolean mustProcessUrls = idsAgentAccessHelper.isMustProcessUrls(relativePathWithPara, method);
        
        if (!mustProcessUrls&& idsAgentAccessHelper.needIgnore(relativePathWithPara)) {
        	// The request details are only written when the logger has debug enabled; the string
        	// is built either way.
        	logRequestInfoForDeBug(req);
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        } else if(idsAgentAccessHelper.isCheckAgentPropertiesRequest(req.getRequestURI())) {
        	filterChain.doFilter(req, resp);
        	return;
        }
		// 提示IDS Agent的配置参数
		if (!agent.isStarted()) {
			// 配置验证未通过时直接提示现在的配置出错
			if (!agent.getPropertiesValidator().check()) {
				// The relative path resolves against the current request path, not the web
				// application root.
				req.getRequestDispatcher("checkIDSAgentConfig.jsp").forward(
						req, resp);
				return;
			} else {
				// Agent启动失败后抛异常
				throw new ServletException("IDS Agent启动失败：请检查系统日志，以获得准确的启动失败原因！");
			}
		}

		// cookie.Domain is optional; a null value makes the same-domain flag false.
		String appDomain = agent.getProperty("cookie.Domain", null);
		boolean sameDomainForPeopleDotCom = appDomain != null
				&& RequestUtil.getServerName(req).endsWith(appDomain);

		// domainLevel comes from cookie.domain.level and controls the domain that the SSO binding
		// cookies are written for.
		CookieHelper ckHelper = new CookieHelper(req, resp,domainLevel);

		// When the IDS is unreachable, every remaining request passes unprotected rather than
		// failing.
		if (!agent.isSocketAlive()) {
			LOG.warn("IDS is down, pass all request!");
			filterChain.doFilter(req, resp);
			return;
		}
		// 通判断将请求地址判断是否来源于IDS
			if (idsAgentAccessHelper.isIDSRequest(req
					.getHeader("user-agent"))) {
				// A request whose user-agent marks it as coming from the IDS carries a command in
				// a header and is handled by a processor from the command map.
				LOG.info("IDS Server send Request to Agent,header:"
						+ req.getHeader("user-agent"));
				processIDSRequest(req, resp);
				return;
			} 
			
			//判断是否为用户注册url
			else if(idsAgentAccessHelper.isRegRequest(relativePathWithPara)) {
				// Registration requests are redirected to the IDS registration URL and never reach
				// the application.
				processRegRequest(req, resp);
		        return;
			}
			else {
		        // The P3P header is set so browsers keep the third-party cookies used during SSO
		        // redirects.
		        P3PUtil.accept3rdPartyCookie(resp);
		        
		        if(idsAgentAccessHelper.isSSOLoginReqByLocalPage(relativePathWithPara, method) ) {
		            if(LOG.isDebugEnabled()) {
		                LOG.debug("isSSOLoginReqByLocalPage=true, so forward. relativePathWithPara=" + relativePathWithPara + ",loginAction.uri=" + StringHelper.toString(agent.getLoginActionURIs()) );
		            }
		            // The stale SSO binding is cleared before the login form is proxied, so a dead
		            // IDS session is not reused.
		            checkIsSSOAlive(coSessionId,ckHelper);
		            processSSOLoginByLocalPage(filterChain, (HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
		            return;
		        }
		        else if(idsAgentAccessHelper.isVerifyButNotLoginRequest(relativePathWithPara)) {                           
		            // Verify-only requests check credentials against the IDS without creating a
		            // login.
		            processVerifyNotLoginRequest(filterChain, (HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
		            return;
		        }
		        else if (idsAgentAccessHelper.isLogoutRequest(relativePathWithPara)) {
		        	if (LOG.isDebugEnabled()) {
		                LOG.debug("isLogoutRequest=true, so forward. relativePathWithPara="
		                        + relativePathWithPara + ",logout.uri="
		                        + StringHelper.toString(agent.getLogoutURIs()));
		            }        
		        	// Logout removes the binding, ends the IDS session and the local login, then
		        	// redirects the browser.
		        	processLogouRequest(req, resp, servletAppActor, coSessionId,
		                    sameDomainForPeopleDotCom, ckHelper);
		            return;
		        }
		        else if(agent.supportSameDomainSSO()){
		        	// When same-domain SSO is enabled, every request that reaches this point goes
		        	// to that handler and the flow below is skipped.
		        	processSameDomainSSOAccessing((HttpServletRequest) servletRequest, (HttpServletResponse)servletResponse , filterChain, coSessionId);
		        	return;
		        }
		        else {
			        // An application that already has a local login needs no SSO lookup, and the
			        // pending binding cookie is dropped.
			        if(servletAppActor.checkLocalLogin((HttpServletRequest) servletRequest, (HttpServletResponse)servletResponse)) {
			        	if(LOG.isDebugEnabled()) LOG.debug("coSessId="  + coSessionId + ", checkLocalLogin() return  true" );
			            AgentUtil.removeSSOBind(ckHelper, agent);
			            filterChain.doFilter(servletRequest, servletResponse);
			            return;
			        } 
			        
			        if(sameDomainForPeopleDotCom) {
			            // Users are matched through the shared domain cookie instead of redirects.
			            processSameDomainRequest(filterChain, (HttpServletRequest) servletRequest, (HttpServletResponse)servletResponse, coSessionId, ckHelper);
			            return;
			        }
			        else {
			            // 检测是否已绑定了SSO系统
			            boolean alreadyBindSSO = AgentUtil.alreadyBindSSO(ckHelper, agent);

			            // matchProcessUrl forces the IDS login page, and allowGuest then refuses
			            // anonymous access for that URL.
			            boolean matchProcessUrl = idsAgentAccessHelper.isUrlInProcessUrlPrefix(relativePathWithPara);
			            boolean allowGuest = allowGuest(matchProcessUrl);
			            if(LOG.isDebugEnabled()) LOG.debug("alreadyBindSSO: " + alreadyBindSSO + "; allowGuest: " + allowGuest);

			            // The guest path is taken only when a binding exists, guests are allowed
			            // and getAuthBy() returns 0.
			            if(alreadyBindSSO && allowGuest && agent.getAuthBy() == 0) {
			                // An SSO id in the URL marks a return from the IDS. It is stored in a
			                // cookie and the browser is sent back to the original URL, rebuilding
			                // a saved POST form when there is one.
			                String ssoIdInUrl = AgentUtil.getBindSSOIdInUrl( (HttpServletRequest)servletRequest );
			                if(LOG.isDebugEnabled()) LOG.debug("ssoIdInUrl: " + ssoIdInUrl);
			                
			                if(ssoIdInUrl!=null && ssoIdInUrl.length()>0) {
			                    AgentUtil.saveSSOId(ssoIdInUrl, ckHelper, agent);

			                    String originUrl = agent.restoreOriginAccessUrl((HttpServletRequest)servletRequest);
			                    if(LOG.isDebugEnabled()) LOG.debug("originUrl: " + originUrl);

			                    // 若cookie中保存有原始请求的post表单参数，则通过自动提交页面重新提交
			                    if ( agent.needSavePostParamAndPostBack()
			                            && AgentUtil.havePostParamInCookie(ckHelper)
			                    ) {
			                        AgentUtil.forwardToAutosubmitPageWithPostParam((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse,ckHelper,originUrl);
			                    }
			                    else {
			                        RequestUtil.sendRedirectSecure((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse, originUrl, null, true);
			                    }
			                    return;
			                }

			                // loadAnonymous may write the response itself, such as a redirect, and
			                // in that case the chain must not run.
			                servletAppActor.loadAnonymous((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse );
			                if(resp.isCommitted()) {
			                	return;
			                }
			                
			                filterChain.doFilter(servletRequest, servletResponse);
			                return;
			            }
			            
			            // 从IDS Server将SSOUser拿出来
			            String ssoSessionId = AgentUtil.getBindSSOId(ckHelper, agent);
			            SSOUser ssoUser = null;
			            try {
			                if (ssoSessionId == null) {
			                   ssoUser = agent.findSSOUserByLocalSessionId(coSessionId);
			                } else {
			                   ssoUser = agent.findLoginSSOUser(ssoSessionId, coSessionId);
			                }
			                LOG.info("find ssoUser from server: " + getSSOUserInfoForLOG(ssoUser));
			             } catch (ClientTransferException ex) {
			                 // Both catch clauses show the halt page; a ClientTransferException
			                 // with code -102 is sent instead to a page the application can serve
			                 // without the IDS.
			                 handleServerException((HttpServletRequest) servletRequest, resp, ex, coSessionId, ssoSessionId);
			                 return;
			             } catch (Exception e) {
			                 handleServerException((HttpServletRequest) servletRequest, resp, e, coSessionId, ssoSessionId);
			                 return;
			             }
			             
			            // After a successful lookup the binding cookie is removed, since the user
			            // is now logged in locally.
			            if (ssoUser != null) {
			                AgentUtil.removeSSOBind(ckHelper, agent);
			                try {
			                    servletAppActor.loadLoginUser((HttpServletRequest) servletRequest,(HttpServletResponse)servletResponse, ssoUser);
			                    if(LOG.isDebugEnabled()) LOG.debug("actor loadLoginUser ok. coSessId=" + coSessionId + ", user=" + ssoUser.getUserName());
			                    
			                    // A form saved in a cookie before the login redirect is re-posted
			                    // through an auto-submit page aimed at the current URL.
			                    if ( AgentUtil.havePostParamInCookie(ckHelper)
			                    ) { //continue on to process post parameter
			                        AgentUtil.forwardToAutosubmitPageWithPostParam((HttpServletRequest)servletRequest, resp,ckHelper, ((HttpServletRequest)servletRequest).getRequestURL().toString());
			                    }
			                    else {
			                        filterChain.doFilter(req, resp);
			                    }
			                } catch (RuntimeException e) {
			                    // 调用协作应用的AddUser方法出现异常的时候，应该在客户界面上显示错误，具体处理。
						        LOG.error(agent.getAgentName()+" actor addUser/loadLoginUser fail! sessId=" + coSessionId + ", user=" + ssoUser.getUserName(), e);
			                    // A failure inside the application's own login hook is shown to
			                    // the user as an error page that includes the stack trace.
			                    handleServerException(resp, e);
			                }
			                return;
			            }
			            // findSSOUser calls may already have committed a response, in which case
			            // no redirect can be sent.
			            if (resp.isCommitted()) {
			            	return;
			            }
			            
			            // An empty global login URL means no login page exists. Anonymous access
			            // is then allowed only when the application permits it, and otherwise an
			            // error message is shown.
			            String ssoLoginUrl = agent.getGlobalLoginUrl();
			            if (StringHelper.isEmpty(ssoLoginUrl)) {
			                // 为空则表示匿名用户访问
			                if (agent.isAllowAnonymous()) {
			                    filterChain.doFilter(req, resp);
			                    return;
			                }
			                StringBuffer sb = new StringBuffer();
			                sb.append("<p>由于现在无法连接TRS身份服务器, 用户现在不能登录和访问协作应用"+agent.getAgentName()+", 请稍候再试");
			                sb.append("<p>原因: " + "IDS能够连接，但是无法从IDS中获取必要的SSO URL参数，请联系IDS管理员确定SSO URL是否正确配置" + "</BR>");
			                RequestUtil.outPrintMessage(resp, sb.toString());
			                return;
			            }

			            // The POST parameters are saved in a cookie before redirecting, so the
			            // form can be replayed after login.
			            if ( agent.needSavePostParamAndPostBack() ) {
			                //当恢复原始URL的过程中，如果发现原始URL表单为post，则需要保存表单参数到浏览器cookie中去
			                AgentUtil.savePostParamInCookie( (HttpServletRequest)servletRequest,ckHelper);
			            }

			            // The local session id is kept in a cookie so the binding can be matched
			            // when the browser comes back from the IDS login.
			            AgentUtil.saveCoSessionIdInCookie(ckHelper, agent);
			            // Redirects to the IDS login URL built from the local session id and
			            // whether this URL forces a login.
			            resp.sendRedirect(agent.buildParamsForSSOUrl(matchProcessUrl, coSessionId, req));
	            
		        }
	       }
	 }
     return;
	}
	
	/**
	 * Keeps the IDS SSO session alive while the local session is in use, at most once per five
	 * minutes per browser, tracked through a timestamp cookie.
	 */
	private void refreshSSOSession(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String coSessionId) {
		// 增加是否需要进行刷新的配置
		String needRefreshStr = agent.getProperty("coapp.need.refresh",String.valueOf(true));
        if (!StringHelper.parseBoolean(needRefreshStr)) {
        	if (LOG.isDebugEnabled()) {
                LOG.debug("get needRefreshStr[" + needRefreshStr + "] is false, so return!");
            }
        	return;
        }
		String cookieFreshedName = "refreshedTimestamp";
		CookieHelper refreshedTimestampCookie = new CookieHelper(
				servletRequest, servletResponse);
		long refreshedTimestamp = StringHelper
				.parseLong(refreshedTimestampCookie
						.getValue(cookieFreshedName));
		long currentTimeMillis = System.currentTimeMillis();
		// 5分钟刷新一次SSOSession
		if (currentTimeMillis - refreshedTimestamp < 300000l) {
			return;
		}

		try {
			// With no SSO id bound to this local session there is nothing to refresh, and the
			// timestamp cookie is left unchanged.
			String ssoId = agent.findSSOID(coSessionId);
			if (StringHelper.isEmpty(ssoId)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("ssoId is null by agent.findSSOID("
							+ coSessionId + "). no need to refresh .");
				}
				return;
			}
			// The cookie is written before agent.refresh, so even if refresh throws, the next
			// attempt waits another five minutes.
			refreshedTimestampCookie.addCookie(cookieFreshedName, String
					.valueOf(currentTimeMillis));
			agent.refresh(ssoId, servletAppActor.getSessionId(servletRequest,
					servletResponse, true), RequestUtil.getRemoteAddr(servletRequest, agent.getOriginalClientIPHttpHeader()));
		} catch (ActorException e) {
			LOG.error(e.getMessage(), e);
		}catch (Throwable e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Tests servletAppActor because initServletAppActor assigns it first and throws when it is
	 * null.
	 */
	private boolean isFilterNotInited() {
		if(servletAppActor==null) {	//check if Filter has initialized
			return true;
		}
		return false;
	}

	/** 根据coSessionId检查IDS上的SSO会话是否存在，不存在则解除SSO绑定 */
	private void checkIsSSOAlive(String coSessionId, CookieHelper ckHelper) {
		String ssoId = null;
		// If the lookup itself fails, the binding is removed as well, the same as when the SSO id
		// is missing.
		try {
			ssoId = agent.findSSOID(coSessionId);
		} catch (Throwable e) {
			LOG.error("failed to find SSOID from IDS by coSession[" + coSessionId + "], remove the agent's SSOBind.", e);
			AgentUtil.removeSSOBind(ckHelper, agent);
			return;
		}
		if (ssoId == null) {
			if (LOG.isDebugEnabled()) {
		        LOG.debug("SSOId from IDS by coSession [" + coSessionId + "] is null, remove the SSOBind.");
			}
			// 因为此结果已经出现了ssoid在IDS不存在的情况
			AgentUtil.removeSSOBind(ckHelper, agent);
		}
	}

	/**
	 * Sets the exception as a request attribute so the halt page can show it, then delegates to
	 * showHaltPage.
	 */
	private void handleServerException(HttpServletRequest req, HttpServletResponse resp, Exception e, String coSessionId, String ssoSessionId) {
		LOG.error("Error while finding SSOUser from IDSServer using socket, current ssoid["+ssoSessionId+"] or coSessionId["+coSessionId+"], this might happen because network error or IDS is stopped." , e);
		req.setAttribute("com.calbedor.ids.agent.exception", e);
		showHaltPage(req, resp, e);
	}

	/**
	 * Boolean parsing gives true only for the text "true" in any case; a missing header gives
	 * false. The agent name is written back as the reply body.
	 */
	private void updateSsoSwitch(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		LOG.debug("update sso switch request!" + "trs-ids-cmd" + " : " +  req.getHeader("trs-ids-cmd"));
		String ssoSwitchValue = req.getHeader("agentSsoSwitchValue");
		LOG.debug("ssoSwitchValue:" + ssoSwitchValue);
		boolean isUseSSO = new Boolean(ssoSwitchValue).booleanValue();
		agent.setSSOSwitch(isUseSSO);
		resp.getOutputStream().print(agent.getProperty("agent.name"));
	}
	
	/**
	 * Writes the servlet path, path info and query string of an ignored request to the debug log.
	 */
	private void logRequestInfoForDeBug(HttpServletRequest req) {
		StringBuffer debugStr = new StringBuffer( 256 );
	    debugStr.append( "original serletPath: " ).append( req.getServletPath() ).append( "; " );
	    debugStr.append( "pathInfo: " ).append( req.getPathInfo() ).append( "; " );
	    debugStr.append( "queryString: " ).append( req.getQueryString() ).append( "; " );
	    debugStr.append( "actualFullPath: " ).append( req.getServletPath() );
	    LOG.debug( debugStr.toString() );
	}

	/*===SameDomain Begin===*/
	private void processSameDomainSSOAccessing(HttpServletRequest req,
			HttpServletResponse resp, FilterChain filterChain, String coSessionId) throws IOException, ServletException 
	{
	    // The local login state is read once before any logout, and excuteAutoLogin receives this
	    // earlier value.
	    boolean isAlreadyLocalLogin = agent.getServletAppActorV2().checkLocalLogin(req, resp);
        CookieHelper sdCookieHelper = new CookieHelper(req, resp);
		// The same-domain token carries the SSO id and a validity time, which SameDomainSSOHelper
		// extracts.
		String sdToken = sdCookieHelper.getValue("trsidssdssotoken");	//取得SameDomainCookie
		LOG.debug("SDToken in Cookie: "+ sdToken + "; isAlreadyLocalLogin: " + isAlreadyLocalLogin);
		
		// Without a token there is no shared SSO session, so any local login is ended before
		// auto-login is tried.
		if ( sdToken == null ) {	//没有取得SameDomainCookie
			if ( isAlreadyLocalLogin ) {	//如果该CoApp已经本地登录，则执行localLogout
				LOG.warn("SameDomainCookie is not found, but App is already localLogin, so excute local logout method in actor");
				agent.getServletAppActorV2().logout(req, resp);
			}
			// Auto-login may redirect; a committed response means the chain must not run.
			excuteAutoLogin(req,resp,filterChain,
					coSessionId, isAlreadyLocalLogin,
					sdCookieHelper);
			if (resp.isCommitted()) {
				return;
			}
			LOG.debug("SameDomainCookie is not found, and localLogin status now is:[" + agent.getServletAppActorV2().checkLocalLogin(req, resp) +"], so this is an anonymous access, pass directly");
			filterChain.doFilter(req, resp);
		} else {
			String ssoIdInSDToken = SameDomainSSOHelper.getSSOIdFromSDToken(sdToken);
			long tokenValidTime = SameDomainSSOHelper.getValidTimeFromSDToken(sdToken);
			// A token past its validity time is removed and the local login is ended, since the
			// IDS session may be gone.
			if ( System.currentTimeMillis() >= tokenValidTime ) { //if now is greater than validTime the session maybe timeout at IDS or the server is not the same
				sdCookieHelper.removeCookie("trsidssdssotoken", agent.getSDSSOCookiePath(), agent.getSDSSOCookieDomain());
				LOG.info("SSOSession["+ssoIdInSDToken+"] is already timeout or not exist in IDS, so clear SameDomain Cookie");
                agent.getServletAppActorV2().logout(req, resp);
                excuteAutoLogin(req,resp,filterChain,
    					coSessionId, isAlreadyLocalLogin,
    					sdCookieHelper);
                if (resp.isCommitted()) {
                	return;
                }
                LOG.info("Excute logout method in Actor Done");
                filterChain.doFilter(req, resp);
			} else {
				// The request passes only when the local login belongs to the same SSO id as the
				// token; a different id forces a fresh lookup.
				if (isAlreadyLocalLogin
						&& ssoIdInSDToken.equals(SameDomainSSOHelper
								.getAppCurrentLoginedSSOID(req, resp,
										agent.getAgentName()))) {	//单点登录状态(是否已经为登录状态、登录身份是否匹配)正常，放行
					LOG.debug("SameDomainCookie is found, and App is already localLogoin, so pass directly");
					filterChain.doFilter(req, resp);
					return;
				}
				SSOUser ssoUser = null;
				try {
					// Lookup errors are logged and treated the same as a user not found.
					ssoUser = agent.findSSOUser(ssoIdInSDToken, coSessionId, RequestUtil.getRemoteAddr(req, agent.getOriginalClientIPHttpHeader()));
				} catch(Exception e) {
					LOG.error("Find SSOUser from IDS by SameDomain SSOSessionID error", e);
				}
				
				LOG.info("ssoUser found by SSOId["+ssoIdInSDToken+"] in SDToken from IDS Server: " + ssoUser);
				if ( ssoUser == null ) {	//通过SSOId找不到SSOUser
					LOG.warn("Can not find SSOUser by SSOId["+ssoIdInSDToken+"]");
					// A token whose SSO id the IDS does not know is deleted, so later requests do
					// not repeat the lookup.
					sdCookieHelper.removeCookie("trsidssdssotoken", agent.getSDSSOCookiePath(), agent.getSDSSOCookieDomain());	//清除SameDomainCookie
					LOG.info("clear samedomain cookie");
					if (isAlreadyLocalLogin) {	//如果App已经localLogin
						LOG.warn("Can not find SSOUser by sso SSOId["+ssoIdInSDToken+"], but App is already localLogin, so excute localLogout method in actor");
						agent.getServletAppActorV2().logout(req, resp);	
					}
					LOG.info("localLogin status now is:[" + agent.getServletAppActorV2().checkLocalLogin(req, resp) + "], pass directly");
					filterChain.doFilter(req, resp);
				} else {
					//重新为APP生成Cookie,依据sameDomain的cookie,由应用系统自动处理
					SameDomainSSOHelper.plantAppCurrentLoginedSSOIDCookie(req, resp, true, ssoIdInSDToken, agent.getSDSSOCookieDomain(), agent.getSDSSOIDSCookiePath(), agent.getAgentName());
					
					/*同步组织结构和权限*/
					agent.getServletAppActorV2().loadLoginUser(req, resp, ssoUser);
					// The application cookie recording the logged-in SSO id is written before
					// loadLoginUser, so the next request matches it at the earlier check.
					LOG.info("user SSOUser["+ssoUser.getUserName()+"] to do localLogin by actor.loadLoginUser finished");
					LOG.info("localLogin status now is:["+ agent.getServletAppActorV2().checkLocalLogin(req, resp) + "], pass directly");
					filterChain.doFilter(req, resp);
				}
			}
		}
	}

	/**
	 * Tries to log in through the IDS using the auto-login cookies. Without those cookies it still
	 * calls the agent with a null user and password.
	 */
	private void excuteAutoLogin(HttpServletRequest req,
			HttpServletResponse resp, FilterChain filterChain,
			String coSessionId, boolean isAlreadyLocalLogin,
			CookieHelper sdCookieHelper)
			throws UnsupportedEncodingException, IOException, ServletException {
		// The cookie value is URL-decoded as GBK and '*' is turned back into '='; for example
		// "abc*" becomes "abc=".
		String ckAutoLoginInfo = sdCookieHelper.getValue("idsALInfo");

		if (!StringHelper.isEmpty(ckAutoLoginInfo)) {
			ckAutoLoginInfo = URLDecoder.decode(ckAutoLoginInfo, "GBK");
			ckAutoLoginInfo = ckAutoLoginInfo.replace('*', '=');
		}

		String ckSourceName = sdCookieHelper.getValue("idsALUserSource");

		String ckUsr = null;
		String ckPwd = null;
		// A present auto-login cookie with an existing local login needs no new login, so the
		// method returns without touching cookies.
		if ((ckAutoLoginInfo != null) && (ckAutoLoginInfo.trim().length() > 0)) {
			if (isAlreadyLocalLogin) {
				LOG.debug("autoLoginCookie is found, and App is already localLogoin, so pass directly");
				return;
			}
			ckUsr = LoginEncoder.decodeUser(ckAutoLoginInfo);
			ckPwd = LoginEncoder.decodePwd(ckAutoLoginInfo);
			if (LOG.isDebugEnabled()) {
				LOG.debug("(usr, sourceName)="
						+ ckUsr
						+ ", sourceName: " + ckSourceName);
			}
		}
		LoginResult lr = new LoginResult();
		// The LoginResult built on the line above is replaced by the agent's result.
		lr = agent.loginUserForSameDomainSSO(ckUsr, ckPwd, ckSourceName,
				coSessionId, RequestUtil.getRemoteAddr(req, agent.getOriginalClientIPHttpHeader()));

		// On success the same-domain, IDS and application cookies are written, the user is loaded
		// locally, and the browser is redirected to the same URL so the next request carries the
		// new cookies.
		if (lr.isSuccess()) {
			String sdTokenInLoginResult = lr.getSdToken();
			String ssoId = SameDomainSSOHelper
					.getSSOIdFromSDToken(sdTokenInLoginResult);
			// 重新为IDS和APP生成Cookie,依据sameDomain的cookie,由应用系统自动处理
			SameDomainSSOHelper.plantSameDomainCookie(req, resp,
					sdTokenInLoginResult, true, agent.getSDSSOCookieDomain(),
					agent.getSDSSOCookiePath(), agent.getOriginalHostHttpHeader());
			SameDomainSSOHelper.plantIDSCookie(req, resp, true, ssoId,
					agent.getSDSSOCookieDomain(),
					agent.getSDSSOIDSCookiePath(), agent.getOriginalHostHttpHeader());
			
			SSOUser ssoUser = lr.getSSOUser();
			// A null user is only logged and is still passed to loadLoginUser.
			if (ssoUser == null){
				LOG.warn("Login in IDS OK, but SSOUser from IDS is null!");
			}
			SameDomainSSOHelper.plantAppCurrentLoginedSSOIDCookie(req, resp,
					true, ssoId, agent.getSDSSOCookieDomain(),
					agent.getSDSSOIDSCookiePath(), agent.getAgentName());

			/** 同步组织结构和权限 */
			agent.getServletAppActorV2().loadLoginUser(req, resp, ssoUser);
			LOG.info("localLogin by actor done with autoLoing");

			resp.sendRedirect(req.getRequestURL().toString());
			return;
		}
		// A failed auto-login clears both auto-login cookies so the attempt is not repeated on
		// every request.
		clearAutoLoginCookie(req,resp);
		LOG.warn("AutoLogin with auto login cookie fail");
		return;
	}
	
	/**
	 * A cookie is only deleted when the new cookie has the same domain and path as the original,
	 * so both are set to the same-domain SSO values along with max age 0.
	 */
	public void clearAutoLoginCookie(HttpServletRequest req, HttpServletResponse resp) {
		Cookie cookieUser = new Cookie("idsALInfo", "");
		Cookie cookieSource = new Cookie("idsALUserSource","");
		if(cookieUser != null) {
			cookieUser.setMaxAge(0);
			cookieUser.setDomain(agent.getSDSSOCookieDomain());
			cookieUser.setPath(agent.getSDSSOCookiePath());
			resp.addCookie(cookieUser);
		}
	
		if(cookieSource != null) {
			cookieSource.setMaxAge(0);
			cookieSource.setDomain(agent.getSDSSOCookieDomain());
			cookieSource.setPath(agent.getSDSSOCookiePath());
			resp.addCookie(cookieSource);
		}
	}
	/*===SameDomain End===*/
	
    private void processSSOLoginByLocalPage(FilterChain filterChain,
            HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // Proxying the login form only applies to applications that allow anonymous access; others
        // let the application handle the request.
        if(!agent.isAllowAnonymous()) {
        	LOG.info("this request is SSOLoginReqByLocalPage,but this is an notAllowAnonymous CoApp, so pass directly");
    		filterChain.doFilter(req, resp);
    		return;
    	}
    	/* 来自IDS自动提交页面且配置为IDS上找不到用户时继续本地登录，则交给本地登录处理 */
    	boolean isFromIDSAutoSubmitPage = RequestUtil.getParameterAsBool(req, "isFromIDSAutoSubmitPage");
		LOG.info("isFromIDSAutoSubmitPage: " + isFromIDSAutoSubmitPage);
		LOG.info("agent.continueLocalLoginIfUserNotFoundOnIDS(): " + agent.continueLocalLoginIfUserNotFoundOnIDS());
		if(isFromIDSAutoSubmitPage && agent.continueLocalLoginIfUserNotFoundOnIDS()) {
			filterChain.doFilter(req, resp);
			return;
		} else {
	        // The login form is forwarded to the proxy servlet, which must be mapped at this path.
	        RequestDispatcher rdProxy = req.getRequestDispatcher( "/TRSIdSSSOProxyServlet" );	//该URL需要与web.xml配置的一致
	        if(rdProxy!=null) {
	            rdProxy.forward(req, resp);
	        }
	        else {
	            throw new ServletException("The Servlet Not Found: /TRSIdSSSOProxyServlet");
	        }
		}
    }
    
    /**
     * Reads the user name and password from the parameters named in the agent properties, and the
     * client address through the configured forwarding header.
     */
    protected VerifyReqInfo getVerifyReqInfo(HttpServletRequest req) {
		VerifyReqInfo vrInfo = new VerifyReqInfo();
		vrInfo.setUserName(req.getParameter(userParamOfJustVerify));
		vrInfo.setPassword(req.getParameter(pwdParamOfJustVerify));
		vrInfo.setClientIP(RequestUtil.getRemoteAddr(req, agent.getOriginalClientIPHttpHeader()));
		return vrInfo;
	}
    
	/**
	 * An agent that failed to start leaves the filter with a null agent, and doFilter then throws.
	 * When the agent has started, the configuration is read here; otherwise the first request
	 * reads it.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.agent = AgentFactory.getInstance().initAndStart();

		if(agent==null) {
			LOG.error("get agent is null while GeneralSSOFilter init!");
			return;
		}
		// 将agent放到ServletContext的属性中
		ServletContext application = filterConfig.getServletContext();
		// Other parts of the web application can fetch the agent from the context attribute
		// "IDSAgent".
		application.setAttribute("IDSAgent", agent);
		
        String appServerInfo = RequestUtil.getServletContainerInfo(application); 
        LOG.info("appServer: " + appServerInfo);
        agent.setServerInfo(appServerInfo);
        
		if (agent.isStarted()) {
			initFilterByAgent(filterConfig.getServletContext());	//如果agent已经启动则根据配置信息设置filter
			LOG.info("encryptAgentName="+encryptAgentName+"; ignoreUrl.prefix="+agent.getIgnoreUrlPrefixes()+", servletAppActor["+servletAppActor+"]");
		}
		try{
			// Built last and guarded, so a failure here leaves the helper null and doFilter passes
			// requests through instead of failing init.
			this.idsAgentAccessHelper = new IdsAgentAccessHelper(agent);
		}catch(Throwable t){
			LOG.error("failed to init idsAgentAccessHelper by agent["+agent+"]", t);
		}
	}
		
	/**
	 * 主要完成客户代理的属性内容设置
	 */
	private void initFilterByAgent(ServletContext servletContext) {
		// The properties are read first; the actor is set last and throws when the agent supplies
		// none.
		this.getAgentProperty();
		this.initIDSCmdProcessors();
		this.initServletAppActor( servletContext );
	}

	private void initServletAppActor( ServletContext servletContext ) {
		servletAppActor = agent.getServletAppActorV2();
		if(servletAppActor==null) {
			// A missing actor fails set-up with an exception, which leaves the filter
			// uninitialised, so the next request tries again.
			throw new NullPointerException("协作应用没有正确集成! agent.getServletAppActor() returns null!");
		}
		try {
			servletAppActor.start(servletContext);
		}catch (AbstractMethodError e) {
			LOG.error("Error while IDS GeneralSSOFilter start , please check you Actor["+agent.getCoAppActorClassName()+"] implements start(ServletContext) and stop methods, whick is added in IDS Agent version v4.0", e);
		}
	}

	private void getAgentProperty() {
		// An absent property is passed to split as null.
		onlyProcessPrefixes = StringHelper.split(agent.getProperty("processUrl.prefix", null), ",");
		justVerifyPrefixes = StringHelper.split(agent.getProperty("verifyButNotLogin.uri", null), ",");
		userParamOfJustVerify = agent.getProperty("verifyButNotLogin.paramName.userName");
		pwdParamOfJustVerify = agent.getProperty("verifyButNotLogin.paramName.password");
		verifyFailUri = agent.getProperty("verifyButNotLogin.fail.uri");
		// The agent name is Base64-encoded, not encrypted.
		encryptAgentName = encryStr(agent.getAgentName());

		// 解析域名级别
		domainLevel = Integer.parseInt(agent.getProperty("cookie.domain.level", "0"));
	}

	/**
	 * Builds the map of all 14 processors keyed by the command each one reports; if two report the
	 * same command, the later put wins.
	 */
	protected void initIDSCmdProcessors() {
		LogoutProcessor logoutProcessor = new LogoutProcessor(agent);
		LoginProcessor loginProcessor= new LoginProcessor(agent);
		AddUserProcessor addUserProcessor = new AddUserProcessor(agent);
		DelUserProcessor delUserProcessor = new DelUserProcessor(agent);
		UpdateUserProcessor updateUserProcessor = new UpdateUserProcessor(agent);
		UpdateSSOUrlProcessor updateSSOUrlProcessor = new UpdateSSOUrlProcessor(agent);
		PingProcessor pingProcessor = new PingProcessor(agent);
		
		EnableUserProcessor enableUserProcessor = new EnableUserProcessor(agent);
		DisableUserProcessor disableUserProcessor = new DisableUserProcessor(agent);
		AddGroupProcessor addGroupProcessor = new AddGroupProcessor(agent);
		UpdateGroupProcessor updateGroupProcessor = new UpdateGroupProcessor(agent);
		DelGroupProcessor deleteGroupProcessor = new DelGroupProcessor(agent);	
		MoveToGroupProcessor moveToGroupProcessor = new MoveToGroupProcessor(agent);
		RemoveFromGroupProcessor removeFromGroupProcessor = new RemoveFromGroupProcessor(agent);	
		   
		idsCmdProcessors = new HashMap();
		idsCmdProcessors.put(logoutProcessor.getIDSCmd(), logoutProcessor);
		idsCmdProcessors.put(loginProcessor.getIDSCmd(), loginProcessor);
		idsCmdProcessors.put(addUserProcessor.getIDSCmd(), addUserProcessor);
		idsCmdProcessors.put(delUserProcessor.getIDSCmd(), delUserProcessor);
		idsCmdProcessors.put(updateUserProcessor.getIDSCmd(), updateUserProcessor);
		idsCmdProcessors.put(updateSSOUrlProcessor.getIDSCmd(), updateSSOUrlProcessor);
		idsCmdProcessors.put(pingProcessor.getIDSCmd(), pingProcessor);
		idsCmdProcessors.put(enableUserProcessor.getIDSCmd(), enableUserProcessor);
		idsCmdProcessors.put(disableUserProcessor.getIDSCmd(), disableUserProcessor);
		
		idsCmdProcessors.put(addGroupProcessor.getIDSCmd(), addGroupProcessor);
		idsCmdProcessors.put(updateGroupProcessor.getIDSCmd(), updateGroupProcessor);
		idsCmdProcessors.put(deleteGroupProcessor.getIDSCmd(), deleteGroupProcessor);
		
		idsCmdProcessors.put(moveToGroupProcessor.getIDSCmd(), moveToGroupProcessor);
		idsCmdProcessors.put(removeFromGroupProcessor.getIDSCmd(), removeFromGroupProcessor);
	}

	/**
	 * Stops the actor first, then the agent, then empties the command map; an actor lacking stop()
	 * is only logged.
	 */
	public void destroy() {
	        if(servletAppActor!=null) {
	            try {
	                servletAppActor.stop();
	            }catch (AbstractMethodError e) {
	    			LOG.error("Error while IDS GeneralSSOFilter start , please check you Actor["+agent.getCoAppActorClassName()+"] implements start(ServletContext) and stop methods, whick is added  in IDS Agent version 3.5.3500", e);
	            }
	        }
	        
	        if(agent!=null) {
	        	agent.stop();
	        }
	        
	        clearIDSCmdProcessors();

			LOG.info("Filter Destoryed!");
	}

	protected void clearIDSCmdProcessors() {
		if (idsCmdProcessors != null) {
			idsCmdProcessors.clear();
		}
	}
	
	/**
	 * An unbuilt map, an unknown command or a null command all give a NullProcessor, so
	 * processIDSRequest never receives null.
	 */
	protected IDSCmdProcessor getIDSCmdProcesser(String cmd) {
		if(idsCmdProcessors==null) {
			return new NullProcessor("not yet init!");
		}
		
		Object obj = idsCmdProcessors.get(cmd);
		if(obj instanceof IDSCmdProcessor) {
			return (IDSCmdProcessor) obj;
		}
		
		return new NullProcessor("nosuch idscmd: "+cmd);
	}
	
	/**
	 * Error code -102 redirects to a page of the application that does not need the IDS. Any other
	 * error, or a failed redirect, forwards to the halt JSP, and if that also fails a plain
	 * message page is written.
	 */
	protected void showHaltPage( HttpServletRequest req, HttpServletResponse resp, Exception ex) {
		// 如果连接IDS发生错误,则返回到CoApp应用的某个可以直接访问的地址
		
		if (ex instanceof ClientTransferException) {
			int errCode = ((ClientTransferException) ex).getErrCode();
			if (errCode == -102) {	//跳转到CoApp的URL,该URL可以不通过IDS
				String coAppUrlNotConnectIds = this.buildCoAppUrlNotConnectIds(req, ex);
				try {
					resp.sendRedirect(coAppUrlNotConnectIds);
					return;
				}catch (Exception e) {
					LOG.error("fail on sendRedirect to coAppUrlNotConnectIds[" + coAppUrlNotConnectIds + "]", e);
				}
			}
		}
		
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("run error， and forward to halt error page",ex);
		}
		//将默认的error页面不显示的情况考虑在内
		try{
			// The halt page lives under /WEB-INF, so it can only be reached by a forward.
			RequestDispatcher rdErr = req.getRequestDispatcher( "/WEB-INF/idsHalt.jsp" );
			if(rdErr!=null) {
				rdErr.forward(req, resp);
			}
			else {
				throw new Exception( "the page not exist: " + "/WEB-INF/idsHalt.jsp" );
			}
		}catch (Exception e) {
			// Forwarding fails when the response is already committed or the page cannot be
			// dispatched, and the inline message is the last fallback.
			LOG.warn("fail! use DefaultHaltResponse.",e);
			try {
				showMessagePage(resp, "TRS身份服务器停止运行或网络连接存在故障!");
			} catch (IOException e1) {
				LOG.error("fail on showDefaultHaltPage!",e1);
			}
		}
	}
	
	/**
	 * Uses coApp.url.not_connect_ids when it is set, and otherwise the original access URL
	 * restored by the agent.
	 */
	private String buildCoAppUrlNotConnectIds(HttpServletRequest req, Exception e) {
		String coAppUrlNotConnectIds = this.agent.getProperty("coApp.url.not_connect_ids");
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("get coAppUrlNotConnectIds[" + coAppUrlNotConnectIds + "] by agentConfig[" + "coApp.url.not_connect_ids" + "]");
		}
		
		//兼容性处理,如果获取到的值为空,则采用restoreOriginAccessUrl()方法生成的路径
		if (StringHelper.isEmpty(coAppUrlNotConnectIds)) {
			coAppUrlNotConnectIds = this.agent.restoreOriginAccessUrl(req);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("get coAppUrlNotConnectIds[" + coAppUrlNotConnectIds + "] to sendRedirect", e);
		}
		return coAppUrlNotConnectIds;
	}
	
	/**
	 * 判断匿名用户是否被允许访问当前请求
	 * 
	 * @param matchProcessUrl 是否为必须转向到IDS登录界面的地址。
	 * @return true：允许；false：拒绝
	 */
	protected boolean allowGuest(boolean matchProcessUrl) {
		// 若当前应用不允许匿名用户访问，则匿名用户被拒绝访问该应用
		if (!agent.isAllowAnonymous()) {
			// An application that refuses anonymous users refuses guests on every URL.
			return false;
		}
		// 若请求地址强制转向到IDS登录界面，则必须强制用户输入用户名密码，此时不允许匿名用户访问
		if (matchProcessUrl) {
			// A URL that forces the IDS login never admits guests, even in an application that
			// allows them.
			return false;
		}
		return true;
	}

	/**
	 * Writes a GBK HTML page naming the agent, the exception and its stack trace, for errors
	 * raised after the IDS login already succeeded.
	 */
	protected void handleServerException(HttpServletResponse resp, Exception e)
		throws IOException {
			resp.setContentType("text/html; charset=GBK");
			PrintWriter pw = resp.getWriter();
			StringBuffer sb = new StringBuffer(256);
			sb.append("<html><head><title>TRS IDS Agent 提示信息</title><body>");
			sb.append("<p>您已成功登录了协作应用").append(agent.getAgentName()).append(", 但是该应用内部发生了错误!");
			sb.append("错误信息: ").append(e).append("</br>");
			pw.println(sb);
			e.printStackTrace(pw);
			pw.println("</body></html>");
	}

	/**
	 * Wraps the given HTML in a GBK page titled with the agent name; htmlMsg is inserted without
	 * escaping.
	 */
	protected void showMessagePage(HttpServletResponse resp, String htmlMsg)
			throws IOException {
		resp.setContentType("text/html; charset=GBK");
		PrintWriter pw = resp.getWriter();
		StringBuffer sb = new StringBuffer(256);
		sb.append("<HTML><HEAD><TITLE>TRS身份服务器，").append(agent.getAgentName()).append("应用</TITLE><body>");
		sb.append(htmlMsg);
		pw.println(sb);
		pw.println("</body></html>");
	}
	
    /**
     * Base64 encoding only; the result can be decoded back to the original text.
     */
    protected String encryStr(String origin) {
        return Base64Util.encode(origin);
    }
    
	/**
	 * The binding cookie is removed before the IDS call, so even a failed logout drops the local
	 * link to the SSO session.
	 */
	private void processLogouRequest(HttpServletRequest req, HttpServletResponse resp, IServletAppActorV2 servletAppActor, 
			String coSessionId, boolean sameDomain, CookieHelper ckHelper) throws IOException{
		String actualRetUrl = AgentUtil.getLogoutReturnUrl(req);
		String referURL = RequestUtil.getReferUrl( req );
		
		LOG.info("isLogoutRequest(req)=true, actualRetUrl="
				+ actualRetUrl);
		// In same-domain mode the shared token cookie is also deleted, using the configured
		// cookie.Domain.
		if (sameDomain) {
			ckHelper.removeCookie("idsSDToken", "/",
					agent.getProperty("cookie.Domain", null));
		}

		AgentUtil.removeSSOBind(ckHelper, agent);
		boolean logoutSuccess = true;
		try {
			// On an I/O error the exception is stored as an attribute and the method returns
			// without writing a response.
			logoutSuccess = agent.logout(coSessionId);
		} catch (IOException e) {
			LOG.error("I/O error", e);
			req.setAttribute("com.calbedor.ids.agent.exception", e);
			return;
		}
		if (logoutSuccess) {
			// The local logout runs only when the IDS confirms the logout, and the actor may
			// commit a response itself.
			servletAppActor.logout(req, resp);
			if (resp.isCommitted()) {
				return;
			}

			// The IDS is told the local session is gone, which keeps the two sessions in step.
			agent.notifyTimeout(coSessionId);
			
			String ssoUrl = agent.getGlobalLoginUrl();
			// With no global login URL the browser goes straight to the return URL; otherwise the
			// IDS login page receives the return URL, the referrer and the application name.
			if (ssoUrl==null) {
				resp.sendRedirect(actualRetUrl);
			} else {
				StringBuffer sb = new StringBuffer(160);		
				sb.append(agent.getGlobalLoginUrl());
				// clearAL=1 is sent with the return and referrer URLs, both URL-encoded.
				sb.append("?clearAL=1&r=").append(UrlUtil.encode(actualRetUrl)) 
					.append("&referURL=").append(UrlUtil.encode(referURL))
					.append("&appName=").append(agent.getAgentName());
				resp.sendRedirect(sb.toString());
			}
		} else {
			LOG.warn("logout fail(by user)! sessId=" + coSessionId);
		}
	}
	
	/**
	 * The command header picks a processor; any throwable during processing becomes a 500 error
	 * carrying the message and the exception type.
	 */
	private void processIDSRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String cmd = req.getHeader("trs-ids-cmd");
		LOG.debug("processIDSRequest cmd:" + cmd + ", by HttpConst.HEADER_IDS_CMD:" + "trs-ids-cmd");
		IDSCmdProcessor processor = getIDSCmdProcesser(cmd);
		LOG.debug("getIDSCmdProcesser processor.getIDSCmd():" + processor.getIDSCmd() + ", by cmd:" + cmd);
		try {
			processor.process(req, resp);
		} catch (Throwable e) {
			LOG.error(processor+" process IDSCmd fail,cmd=" + req.getHeader("trs-ids-cmd"), e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "process ids request(cmd=) fail ,error:" + e.getMessage() + ", errro type:" + e.getClass());
		}
	}
	
	/**
	 * An empty registration URL yields a 500 error naming the registration servlet path; otherwise
	 * the browser is redirected to the registration page.
	 */
	private void processRegRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (StringHelper.isEmpty(agent.getRegUserFullUrl() )) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[IDSAgent]servlet not found: " + req.getContextPath() + "/idsAgents/CoAppUserRegServlet");
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("regist user from " + agent.getAgentName());
			}
			resp.sendRedirect(agent.getRegUserFullUrl());
		}
	}
	
	/**
	 * Credentials are checked by the agent. A legal result continues the chain; otherwise the fail
	 * info is stored as a request attribute and the request is forwarded to verifyFailUri.
	 */
	private void processVerifyNotLoginRequest(FilterChain filterChain, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		VerifyReqInfo vrInfo = getVerifyReqInfo(req);
		VerifyResult vrResult = agent.verifyUser(vrInfo);
		if( vrResult.isLegal() ) {
			filterChain.doFilter(req, resp);
		}
		else {
			LOG.info(vrResult);
			req.setAttribute("ids.verifyUser.failInfo", vrResult.getFailInfo());
			req.getRequestDispatcher(verifyFailUri).forward(req, resp);	//注意此处的verifyFailUri以"/"开头,因此是相对于webapp的
		}
		return;
	}
	
	/**
	 * Reads the SSO id from the shared domain cookie. If the IDS knows the user, it is logged in
	 * locally, and in every case the chain runs unless the response was committed.
	 */
	private void processSameDomainRequest(FilterChain filterChain, HttpServletRequest req, HttpServletResponse resp, String coSessionId, CookieHelper ckHelper) throws IOException, ServletException {
		SSOUser ssoUser = null;
		String ssoId = ckHelper.getValue("idsSDToken");
		// 协同版的同域单点登录
		if (LOG.isDebugEnabled()) {
			LOG.debug("sameDomain. ssoId=" + ssoId);
		}
		if (ssoId != null && ssoId.trim().length() > 0) {
			try {
				ssoUser = agent.findSSOUser(ssoId, coSessionId, RequestUtil.getRemoteAddr(req, agent.getOriginalClientIPHttpHeader()));
			} catch (NoSuchSSOIDException e) {
				// An SSO id the IDS does not recognise is removed from the cookie so later
				// requests skip the lookup; other errors keep the cookie.
				ckHelper.removeCookie("idsSDToken", "/", agent.getProperty("cookie.Domain", null));
			} catch (Exception e) {
				LOG.error("agent.findUserBySSOSessionId(" + ssoId + ", "
						+ coSessionId + ") fail!", e);
			}
			if (ssoUser != null) {
				servletAppActor.loadLoginUser(req, resp, ssoUser);
				if (resp.isCommitted()) {
					return;
				}
			}
		}
		// Reached with no cookie, an unknown id, or a loaded user whose login did not commit the
		// response.
		filterChain.doFilter(req, resp);
	}
	
	/**
	 * 为日志输出准备的对于SSOUser toString的方法，其中不会包含用户密码属性
	 * @param ssoUser
	 * @return 
	 *   | ssoUser为非null时,放回该SSOUser的Bean描述,且不包含密码属性<br>
	 *   | 为null时,放回null
	 */
	private String getSSOUserInfoForLOG(SSOUser ssoUser) {
		// Example: toString "U[name=a, plainUserPwd=xyz, mail=m]" gives keyIndex at "plainUserPwd"
		// and pwdIndex at "xyz". The result is "U[name=a, " plus everything after "xyz" and the
		// one following character, giving "U[name=a,  mail=m]".
		String ssoUserWithoutPwd = null;
		if(ssoUser != null) {
			String ssoUserStr = ssoUser.toString();
			if(ssoUserStr != null && ssoUserStr.indexOf("plainUserPwd") >= 0) {
				int keyIndex = ssoUserStr.indexOf("plainUserPwd");
				String plainUserPwd = ssoUser.getProperty("plainUserPwd");
				// The search for the password starts after "plainUserPwd=", so an identical text
				// earlier in the string is not matched.
				int pwdIndex = plainUserPwd == null ? -1 : ssoUserStr.indexOf(plainUserPwd, keyIndex + "plainUserPwd=".length());
				ssoUserWithoutPwd = ssoUserStr.substring(0, keyIndex);
				// The +1 skips one character after the password; when the password ends the
				// string, nothing past it is appended.
				if (pwdIndex >= 0 && pwdIndex + plainUserPwd.length() + 1 <= ssoUserStr.length()) {
					ssoUserWithoutPwd += ssoUserStr.substring(pwdIndex + plainUserPwd.length() + 1);
				}
			}else {
				// Strings with no password key are returned unchanged.
				ssoUserWithoutPwd = ssoUserStr;
			}
		}
		return ssoUserWithoutPwd;
	}

}
