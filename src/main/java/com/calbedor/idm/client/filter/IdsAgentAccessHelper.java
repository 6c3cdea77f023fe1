/*
 * Classifies servlet request paths for the agent filter: which to let through untouched, and which
 * the agent must handle as configured process URLs, registration, local-page login, verify-only,
 * logout or its own pages. The constructor copies prefix lists and match modes from the IAgent
 * once, so later changes to the agent's configuration are not seen. The one exception is the
 * verify-only prefixes, which are read again on every call. needIgnore is the coarse skip test,
 * while isMustProcessUrls combines the finer checks and returns true as soon as one matches. All
 * checks are string comparisons on the path passed in, so that path must be non-null.
 */
package com.calbedor.idm.client.filter;

import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * accessPoint辅助工具类
 *
 */
public class IdsAgentAccessHelper {
	private static final Logger LOG  = Logger.getLogger(IdsAgentAccessHelper.class);
	//配置
	private IAgent agent;
	/**
	 * 不需要处理的URL前缀
	 */
	private String[] ignoreUrlPrefixes;
	/**
	 * 必须处理的URL前缀(processUrl.prefix)
	 */
	protected String[] onlyProcessPrefixes;
	/**
	 * SSO统一注册用户URI模式
	 */
	protected String[] regUserURIs;
	
	/**
	 * SSO统一注销登陆URI模式
	 */
	protected String[] logoutURIs;
	
	/**
	 * SSO统一登陆URI模式
	 */
	protected String[] loginActionURIs;
	
	/**
	 * SSO统一登陆URI模式的http表单提交方式，如果有值，则必须和http提交方式匹配 POST|GET
	 */
	protected String loginActionMethod;
	/**
	 * SSO统一登陆URI模式的匹配模式
	 */
	protected String loginActionURIMode;
	
	/**
	 * SSO统一注销URI模式的匹配模式
	 */
	protected String logoutURIMode;
	
	/**
	 * Paths under these fixed prefixes are reported by isIDSURL; unlike the other lists, they are
	 * not read from the agent.
	 */
	protected String[] ignoreIDSUrls = new String[]{"/TRSIdSSSOProxyServlet", "/idsAgents/GetLongUrlServlet"};
	
	/**
	 * 构造函数
	 * @param agent
	 */
	public IdsAgentAccessHelper(IAgent agent){
		this.agent = agent;
		// init reads this.agent, so the field has to be assigned first; a null agent fails here
		// with a NullPointerException.
		this.init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {

		this.ignoreUrlPrefixes = this.agent.getIgnoreUrlPrefixes();
		
		// A comma-separated value such as "/app/,/api/" gives two prefixes;
		// isUrlInProcessUrlPrefix skips its loop when the resulting array is null.
		this.onlyProcessPrefixes = StringHelper.split(
				this.agent.getProperty("processUrl.prefix", null), ",");
		
		//ids 注册用户URI
		this.regUserURIs = this.agent.getRegUserURIs();
		this.logoutURIs = this.agent.getLogoutURIs();
		this.loginActionURIs = this.agent.getLoginActionURIs();
		this.loginActionMethod = this.agent.getLoginActionMethod();
		
		// Any value other than "contains" or "endWith", including a differently cased one, falls
		// back to prefix matching in isSSOLoginReqByLocalPage.
		this.loginActionURIMode = this.agent.getProperty("loginAction.uri.matchPattern" , "startWith");
		
		// The same fallback to prefix matching applies in isLogoutRequest.
		this.logoutURIMode = this.agent.getProperty("logout.uri.matchPattern", "startWith");
	}
	
	
	/**
	 * 判断是否是注册请求URI (isRegRequest)
	 * @param relativePathWithPara
	 * @return
	 */
	protected boolean isRegRequest(String relativePathWithPara){
		// Only prefix matching is used here, whatever the login and logout match modes say; a null
		// list means no path is a registration request.
		if(null != this.regUserURIs){
		 for (int j = 0; j < this.regUserURIs.length; j++) {
			if(relativePathWithPara.startsWith(this.regUserURIs[j])){
			  return true;
			}
		 }

		 return false;
		}

		return false;
	 }

	/**
	 * 判断是否需要忽略IdsAgent的过滤：空路径、/WEB-INF/下的路径以及匹配忽略前缀的路径
	 * @param servletPath
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean needIgnore(String servletPath) throws ServletException,
			IOException {
		String fullPath = servletPath;
		
		// Whitespace-only paths count as empty, so " " is let through just like "".
		if(StringHelper.isEmpty(fullPath.trim())){
			return true;//空路径不需要处理直接通过
		}
		
		if(fullPath.startsWith("/WEB-INF/")){
			LOG.info("ignore /WEB-INF/*. fullPath=" + fullPath);
			return true; //目录WEB-INF 不需要处理，直接通过
		}

		if (null != this.ignoreUrlPrefixes) {
			for (int i = 0; i < this.ignoreUrlPrefixes.length; i++) {
				if (fullPath.startsWith(this.ignoreUrlPrefixes[i])) {
					LOG.debug("actualPathWithParamter[" + fullPath
							+ "] matches [" + this.ignoreUrlPrefixes[i]
							+ "]; it will be ignore.");
					return true;
				}
			}
		}

		LOG.debug("actualPathWithParamter[" + fullPath
				+ "] should not be ignored");
		return false;
	}
	
	/**
	 * 判断是否是注销请求
	 * @param relativePathWithPara
	 * @return
	 */
	public boolean isLogoutRequest(String relativePathWithPara) {
        boolean isSSOlogoutReq = false;

        if (null != this.logoutURIs) {
            for (int j = 0; j < this.logoutURIs.length; j++) {
                // The mode is compared case-sensitively. Example: with logout URI "/logout" and
                // mode "contains", "/app/logout?x=1" matches; in the default prefix mode it does
                // not, since the path starts with "/app".
                if ("contains".equals(this.logoutURIMode)) {
                    if (relativePathWithPara.indexOf(this.logoutURIs[j]) >= 0) {
                        isSSOlogoutReq = true;

                        break;
                    }
                	
                } else if ("endWith".equals(this.logoutURIMode)) {
                    if (relativePathWithPara.endsWith(this.logoutURIs[j])) {
                        isSSOlogoutReq = true;

                        break;
                    }
                } else { //startswith
                    if (relativePathWithPara.startsWith(this.logoutURIs[j])) {
                        isSSOlogoutReq = true;

                        break;
                    }
                } 
            }
        }

        return isSSOlogoutReq;
    }

	
	/**
	 * 判断是否是IDS免登陆验证URI
	 * @param relativePathWithPara
	 * @return
	 */
	protected boolean isVerifyButNotLoginRequest(String relativePathWithPara) {
		// A blank path returns false without reading the property.
		if(relativePathWithPara.trim().length() == 0)
			return false;
		
		// The property is read and split on every call, so the current agent value is used rather
		// than a copy taken in init.
		String[] justVerifyPrefixes = StringHelper.split(this.agent
				.getProperty("verifyButNotLogin.uri", null), ",");

		if (null != justVerifyPrefixes) {
			for (int i = 0; i < justVerifyPrefixes.length; i++) {
				if (relativePathWithPara.startsWith(justVerifyPrefixes[i])) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("needVerifyButNotLogin(req), servletPath="
								+ relativePathWithPara);
					}

					return true;
				}
			}
		}

		return false;
	} 
	
	
	/**
	 * 判断是否SSO的统一登陆URI模式
	 * @param relativePathWithPara
	 * @param method
	 * @return
	 */
	public boolean isSSOLoginReqByLocalPage(String relativePathWithPara, String method) {
        boolean isSSOLoginReq = false;
        // isValid is true only for "POST" or "GET" in any case; any other configured value turns
        // off the method check below.
        boolean isValid = !StringHelper.isEmpty(this.loginActionMethod) && ("POST".equalsIgnoreCase(this.loginActionMethod) || "GET".equalsIgnoreCase(this.loginActionMethod));

        if (null != this.loginActionURIs) {
            for (int j = 0; j < this.loginActionURIs.length; j++) {
                if ("contains".equals(this.loginActionURIMode)) {
                    if (relativePathWithPara.indexOf(this.loginActionURIs[j]) >= 0) {
                        isSSOLoginReq = true;

                        break;
                    }
                	
                } else if ("endWith".equals(this.loginActionURIMode)) {
                    if (relativePathWithPara.endsWith(this.loginActionURIs[j])) {
                        isSSOLoginReq = true;

                        break;
                    }
                } else { //startswith
                    if (relativePathWithPara.startsWith(this.loginActionURIs[j])) {
                        isSSOLoginReq = true;

                        break;
                    }
                } 
            }
        }
        
        //比较提交方式
        if(isSSOLoginReq && isValid && !StringHelper.isEmpty(method)) {
        	isSSOLoginReq = this.loginActionMethod.equalsIgnoreCase(method);
        }

        return isSSOLoginReq;
    }

	/**
	 * 判断URL是否是过滤URL
	 * @param relativePathWithPara
	 * @return
	 */
	protected boolean isUrlInProcessUrlPrefix(String relativePathWithPara) {
		if (null != this.onlyProcessPrefixes) {
			for (int i = 0; i < this.onlyProcessPrefixes.length; i++) {
				if (relativePathWithPara.startsWith(this.onlyProcessPrefixes[i])) {
					if(LOG.isDebugEnabled()){
						LOG.debug("matchProcessUrl=true. servletPath="	+ relativePathWithPara);
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 判断请求是否是IdsAgent必须处理的URL：
	 * 过滤URL、注册、本地页面登陆、免登陆验证、注销、Agent调试jsp页面以及Agent配置检查请求
	 */
	public boolean isMustProcessUrls(String relativePathWithPara, String method){
			//过滤URL
			if(isUrlInProcessUrlPrefix(relativePathWithPara)){
				return true;
			}
			
			//注册请求
			if (isRegRequest(relativePathWithPara)) {
				 return true;
			}
			
			//从本地登陆页面提交的SSO登陆请求
			if(isSSOLoginReqByLocalPage(relativePathWithPara, method)) {
				return true;
				
			}
			
			//免登陆
			if (isVerifyButNotLoginRequest(relativePathWithPara)) {
				return true;
			}
			
			//注销登陆
			if (isLogoutRequest(relativePathWithPara)) {
				return true;
			}
			
			//Agent的调试jsp页面
			if(isAgentDebugJsp(relativePathWithPara)) {
				return true;
				
			}
			//Agent配置检查请求
			if(isCheckAgentPropertiesRequest(relativePathWithPara)) {
				return true;
			}
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("matchProcessUrl=false. servletPath="	+ relativePathWithPara);
			}			
			
			return false;
	}

	/**
	 * 判断请求是否是IDSAgents独有jsp页面
	 * @param relativePathWithPara
	 * @return
	 */
	protected boolean isAgentDebugJsp(String relativePathWithPara) {
		//去参数部分
		String servletPath  = relativePathWithPara;
		// Everything from the last '?' on is dropped before testing, so "/idsAgents/debug.jsp?x=1"
		// becomes "/idsAgents/debug.jsp" and matches.
		if(relativePathWithPara.contains("?")){
			servletPath = relativePathWithPara.substring(0,relativePathWithPara.lastIndexOf("?"));
		}
		
		if(servletPath.startsWith("/idsAgents/") && servletPath.endsWith(".jsp")){			
			return true;
		}
		
		return false;
	}


	/**
	 * 判断请求是否是IDS的Agent配置检查请求
	 * @param requestUrl
	 * @return
	 */
	protected boolean isCheckAgentPropertiesRequest(String requestUrl) {
		// The name has to occur past index 0. Example: "/idsAgents/checkIDSAgentConfig.jsp" gives
		// index 10 and returns true.
		if (requestUrl.indexOf("/checkIDSAgentConfig.jsp") > 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * 判断请求是否是IDS请求
	 * @param header 请求的User-Agent头
	 * @return
	 */
	protected boolean isIDSRequest(String header) {
		// Compares the whole header value exactly and case-sensitively; a null header gives false.
		boolean isIDSRequest = "TRS Identity Server".equals(header);
		LOG.debug( "isIDSRequest:" + isIDSRequest + ", req.getHeader(HttpConst.HEADER_USER_AGENT):" + header );
		return isIDSRequest;
	}
	
	/**
	 * 判断请求的URL是否是IDS的URL
	 * @param requestUrl
	 * @return
	 */
	protected boolean isIDSURL(String requestUrl) {
		for (int i = 0; i < ignoreIDSUrls.length; i++) {
			if(requestUrl.startsWith(ignoreIDSUrls[i])) {
				return true;
			}
		}
		return false;
	}

}
