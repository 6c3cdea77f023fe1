/*
 * Handles a login form posted from the application's own page by passing the credentials to the
 * IDS identity server through the agent, logging the returned user into the application, and then
 * forwarding or redirecting the browser. init loads the agent and reads its configuration into
 * fields that every request then uses. service picks one of two flows. The same-domain flow reuses
 * or plants shared SSO cookies. The cross-domain flow first redirects to IDS to obtain a global
 * session id, then returns to this servlet to finish the login. Both flows end in goToReturlUrl on
 * success or handleLoginFail on failure.
 */
package com.calbedor.idm.client.servlet;

import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.interact.agent.LoginResult;
import com.calbedor.idm.model.sso.samedomain.SameDomainSSOHelper;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.LoginEncoder;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 集成开发用的<code>LoginServlet</code>类<br>
 */
public class LoginProxyServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Keys read from the agent configuration in init; the two gotoUrl keys are also read as
     * request parameters, which can override the configured return URLs.
     */
    public static final String FORWARD_FOR_FAIL = "afterLoginFail.gotoType";
    public static final String FORWARD_FOR_OK = "afterLoginOk.gotoType";
    public static final String LOGIN_FAIL_URL = "afterLoginFail.gotoUrl";
    public static final String LOGIN_OK_URL = "afterLoginOk.gotoUrl";

    public static final String SESS_ATTRS_PASSWD = "com.calbedor.ids.sessAttrs.passwd";
    public static final String SESS_ATTRS_USERNAME = "com.calbedor.ids.sessAttrs.username";
    /**
     * In the code shown this is used as a cookie name, not a session attribute; it carries the
     * encoded source name across the cross-domain redirect.
     */
    public static final String SESS_ATTR_SOURCENAME = "com.calbedor.ids.sessAttrs.sourcename";

    /**
     * Cookie that carries the encoded user name and password across the redirect to IDS and back;
     * it is removed once the login succeeds.
     */
    public static final String CK_LOGIN_INFO = "com.calbedor.ids.app.lInfo";
    public static final String CK_POST_PARAM = "com.calbedor.ids.app.postParam";

    /**
     * Created once in init and shared by all requests; every flow below depends on it.
     */
    private IAgent agent;
    /**
     * Passed to every CookieHelper built here; comes from "cookie.domain.level", which defaults to
     * 0.
     */
    private int domainLevel;//Cookie域的级别

    /**
     * The four fields below are set in init. forwardForOk is true only when its property equals
     * "forward" (case ignored), while forwardForFail is forward when its property is missing.
     */
    private String loginOkUrl;
    private String loginFailUrl;
    private boolean forwardForOk;
    private boolean forwardForFail;

    /**
     * Checks first that the agent is connected to IDS, because both login flows below call IDS.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (!agent.isSocketAlive()) {
        	// Puts the failure text on the request so the fail page can display it, then forwards
        	// there; without a dispatcher it answers 500.
        	req.setAttribute("ids.ssoLogin.failInfo", "系统暂时无法提供认证服务，请稍候重试!");
            RequestDispatcher loginFailPage = req.getRequestDispatcher(loginFailUrl);
            if (loginFailPage != null) {
                loginFailPage.forward(req, resp);
            } else {
                resp.sendError(500, "cannot login, because agent not connected to ids!");
            }
            return;
        }

        // The same-domain flow runs only when the agent allows anonymous access and supports
        // same-domain SSO; every other combination takes the cross-domain flow.
        if (agent.isAllowAnonymous() && agent.supportSameDomainSSO()) {//同域登录
            processSameDomainSSOSelfPageLoginRequest(req, resp);
        } else {//跨域登录
            processCrossDomainSSOSelfPageLoginRequest(req, resp);
        }

    }

    /**
     * Tries three steps in order: reuse an unexpired SDToken cookie, log in with the SSO id from
     * the IDS cookie, and finally call loginUserForSameDomainSSO, which opens a session on IDS.
     * When the login succeeds it plants the same-domain, IDS and app cookies before it loads the
     * user locally.
     */
    private void processSameDomainSSOSelfPageLoginRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        LOG.debug("This is a same domain anonymous app, and this is a self page login request");
        // The application session id is passed to every IDS call in this method.
        String coSessionId = agent.getServletAppActorV2().getSessionId(req, resp, true);

        CookieHelper cookieHelper = new CookieHelper(req, resp, agent.getRequestServerName(req), domainLevel);

        //1.检查应用域是否有SDToken.
        String sdToken = cookieHelper.getValue("trsidssdssotoken");
        if (StringHelper.isEmpty(sdToken) == false) {
            LOG.debug("SDToken in Cookie: " + sdToken);

            // Both the SSO id and the expiry time are parsed from the token. A token whose
            // validTime is 1000 is already timed out when the clock reads 1000, so it is valid
            // only while now < validTime.
            String ssoId = SameDomainSSOHelper.getSSOIdFromSDToken(sdToken);
            long validTime = SameDomainSSOHelper.getValidTimeFromSDToken(sdToken);
            boolean timeout = (System.currentTimeMillis() >= validTime);
            if (!timeout) {
                SSOUser ssoUser = null;
                //根据共享ID获得SSOUser
                try {
                    // A lookup error is logged and leaves ssoUser null, so the code falls through
                    // to removing the cookie and then to a fresh credential login in the same
                    // request.
                    ssoUser = agent.findSSOUser(ssoId, coSessionId, RequestUtil.getRemoteAddr(req,agent.getOriginalClientIPHttpHeader()));
                } catch (IdMException e) {
                    LOG.error("Find SSOUser from IDS by SameDomain SSOSessionID error", e);
                }

                LOG.info("SSOUser found by SSOId[" + ssoId + "] in SDToken from IDS Server: " + ssoUser);
                if (ssoUser != null) {
                    //判断当前应用中是否存在该用户
                    if (!agent.getServletAppActorV2().userExist(req, resp, ssoUser)) {
                        //从应用服务器Session中添加登陆信息
                        agent.getServletAppActorV2().addUser(req, resp, ssoUser);
                    }

                	//种入当前应用对应IDS的SSOId
                    SameDomainSSOHelper.plantAppCurrentLoginedSSOIDCookie(req, resp,
                            true, ssoId, agent.getSDSSOCookieDomain(),
                            agent.getSDSSOIDSCookiePath(), agent.getAgentName());
                    //加载用户对象进行登陆，登陆到应用服务器上去
                    agent.getServletAppActorV2().loadLoginUser(req, resp, ssoUser);

                    LOG.info("User SSOUser[" + ssoUser.getUserName() + "] to do localLogin by actor.loadLoginUser finished");
                    //到这里应该可以认为是登陆成功了
                    handleLoginOK(req, resp, ssoUser.getUserName(), ssoUser
                            .getProperty("plainUserPwd"),null);
                    return;
                } else {
                	LOG.info("Can not find SSOUser by SDToken in Cookie: "+sdToken+", so clear same domain cookie");
                }
            }
            // Reached both on timeout and when no user was found. Removing the cookie keeps a
            // later request from retrying the same token, and this request goes on to the
            // credential login.
            if(timeout){
            	LOG.info("SDToken[" + sdToken + "] in Cookie is time out");
            }
            LOG.info("About to remove Same Domain Cookie, sdToken: "+sdToken);
            cookieHelper.removeCookie("trsidssdssotoken", agent.getSDSSOCookiePath(), agent.getSDSSOCookieDomain());
        }

        String userName = agent.getServletAppActorV2().extractUserName(req,
                resp);
        String passwd = agent.getServletAppActorV2()
                .extractUserPwd(req, resp);
        String sourceName = null;
        
        String isAutoLoginForApp = null;

        // sourceName defaults to "ids_internal" only when extra form values exist; with no extra
        // values, both sourceName and isAutoLoginForApp stay null.
        FormValues extraValues = agent.getServletAppActorV2().extractExtraInput(req, resp);
        if (extraValues != null) {
            sourceName = extraValues.getParamValue("sourceName");
            if (StringHelper.isEmpty(sourceName)) {
                sourceName = "ids_internal";
            }
            isAutoLoginForApp = extraValues.getParamValue("isAutoLogin");
        }
        //需要在无SDToken信息时，从应用服务器Cookie中获取IDSSOSessionId，去做自动登录的验证
        String ssoIdInIDSCookie = cookieHelper.getValue("trsidsssosessionid");
        
        // Without an IDS cookie, lr stays a fresh LoginResult, and the check below decides from
        // its state whether the fallback login runs.
        LoginResult lr = new LoginResult();
        if(!StringHelper.isEmpty(ssoIdInIDSCookie)){
        	LOG.info("Using SSOID["+ssoIdInIDSCookie+"] in IDS Cookie for globalLogin");
        	 lr = agent.loginUser(ssoIdInIDSCookie, coSessionId, userName,
                     passwd, sourceName, RequestUtil.getRemoteAddr(req,agent.getOriginalClientIPHttpHeader()),extraValues);
        }
        
        LOG.info("LoginResut : "+lr);
        
        // Retries with loginUserForSameDomainSSO when the first attempt did not succeed or
        // returned fail code 10.
        if (!lr.isSuccess() || lr.getFailCode() == 10) {
            /*
                *没有SDToken，或登录时SSOID不可用，则要先在IDS服务器上建立会话(包括IDS服务器Cookie)
                */
            LOG.info("Using loginUserForSameDomainSSO method for globalLogin, will create a ssoSession in IDS first and excute global login");
            lr = agent.loginUserForSameDomainSSO(userName, passwd, sourceName, coSessionId, RequestUtil.getRemoteAddr(req,agent.getOriginalClientIPHttpHeader()), extraValues);
        }
        //IDS服务器端登陆成功
        if(lr.isSuccess()){
        	// The SSO id is taken from the SDToken that IDS returned, and both cookies below are
        	// planted with it.
        	String sdTokenInLoginResult = lr.getSdToken();
            String ssoId = SameDomainSSOHelper.getSSOIdFromSDToken(sdTokenInLoginResult);

            LOG.info("User[" + userName + "] login in IDS ok, SDToken: "
                    + sdTokenInLoginResult + "; ssoId: " + ssoId);

            //种入同域下Token
            SameDomainSSOHelper.plantSameDomainCookie(req, resp,
                    sdTokenInLoginResult, true, agent.getSDSSOCookieDomain(),
                    agent.getSDSSOCookiePath(), agent.getOriginalHostHttpHeader());
            //种入当前IDS的SSOSessionId值。同域下
            SameDomainSSOHelper.plantIDSCookie(req, resp, true, ssoId,
                    agent.getSDSSOCookieDomain(), agent.getSDSSOIDSCookiePath(), agent.getOriginalHostHttpHeader());
            //种入自动登录Cookie信息
            String userInfoCookie = LoginEncoder.encodeInfo(userName,passwd);
            // The auto-login cookie is planted only when the isAutoLogin form value is exactly
            // "true", with a lifetime argument of 864000.
            if("true".equals(isAutoLoginForApp)){
            	SameDomainSSOHelper.plantAutoLoginCookie(req, resp, userInfoCookie, sourceName, 864000, agent.getSDSSOCookieDomain(), agent.getSDSSOIDSCookiePath());
            }            
            
            SSOUser ssoUser = lr.getSSOUser();

            // The cookies above are already planted at this point, yet a missing user is still
            // reported as a login failure.
            if (null == ssoUser) {
                LOG.error("Login in IDS OK, but SSOUser from IDS is null!");
                handleLoginFail(req, resp, lr,null,userName,passwd,coSessionId);
                return;
            }
            
            //种入当前应用对应IDS的SSOId
            SameDomainSSOHelper.plantAppCurrentLoginedSSOIDCookie(req, resp,
                    true, ssoId, agent.getSDSSOCookieDomain(),
                    agent.getSDSSOIDSCookiePath(), agent.getAgentName());
            // Unlike the token path, this path does not check userExist or call addUser before
            // loading the user.
            agent.getServletAppActorV2().loadLoginUser(req, resp, ssoUser);
            LOG.info("localLogin by actor done");
            handleLoginOK(req, resp, userName, passwd,lr);
        }        
        //IDS服务器端登陆失败。
        else{
        	LOG.info("Self page login in same domain sso app fail");
            handleLoginFail(req, resp, lr,null,userName,passwd,coSessionId);
        }
    }

    /**
     * Works out the success return URL and the referer, then delegates to goToReturlUrl; the
     * message is empty when lr is null, as on the token path.
     */
    private void handleLoginOK(HttpServletRequest req, HttpServletResponse resp, String userName, String passwd,LoginResult lr)
            throws ServletException, IOException {
        String loginOKReturnUrl = getLoginOkReturnUrl(req);
        String referUrl = RequestUtil.getReferUrl(req);
        LOG.info("localLogin OK,about to go to return url: "+loginOKReturnUrl); 
        String msg = "";
        if(lr != null){//lr如何为null,就空字符串。
        	msg = lr.getFailInfoMessage();
        } 
        goToReturlUrl(req,resp, loginOKReturnUrl, referUrl, userName, passwd, msg);
    }

    /**
     * Needs two requests. On the first, with no bound SSO id and no gSessionId parameter, the
     * credentials, source name and optional POST data are saved in cookies, and the browser is
     * sent to the IDS global login with askFrom set. IDS sends the browser back with
     * com.calbedor.idm.gSessionId; the credentials are then read back from the cookies and the
     * login is completed.
     */
    private void processCrossDomainSSOSelfPageLoginRequest(
            HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String referUrl = RequestUtil.getReferUrl(req);  //此referUrl在setCookie中不被使用。只在判断跳转页面时使用过
        String coSessionId = agent.getServletAppActorV2().getSessionId(req, resp, true);

        CookieHelper ckHelper = new CookieHelper(req, resp, agent
                .getRequestServerName(req), domainLevel);
        String userName = null;
        String passwd = null;
        String sourceName = null;

        // Null means no SSO id has been bound in the cookies yet for this agent.
        String gSessionId = AgentUtil.getBindSSOId(ckHelper, agent);
        FormValues extraValues = agent.getServletAppActorV2().extractExtraInput(req,resp);
        if (gSessionId == null) {
            //没有对应的ssoSessionId, 先去globalLogin向IDS申请全局SSOSessionId
            String fromUrl = getAskFromUrl(agent, req);

            String encryGlobalSessId = req.getParameter("com.calbedor.idm.gSessionId");
            if (encryGlobalSessId == null) { //用户还未在IDS上登录
                userName = agent.getServletAppActorV2().extractUserName(req,resp);
                passwd = agent.getServletAppActorV2().extractUserPwd(req,resp);
                
                if (extraValues != null) {
                    sourceName = extraValues.getParamValue("sourceName");
                    if (StringHelper.isEmpty(sourceName)) {
                        sourceName = "ids_internal";
                    }
                    //记录用户登录来源到cookie
                    ckHelper.addCookie(SESS_ATTR_SOURCENAME, UrlUtil.encode(LoginEncoder.encode(sourceName),"UTF-8")); 
                }  
              
                if (agent.needSavePostParamAndPostBack()) { //记录POST信息到cookie
					AgentUtil.savePostParamInCookie(req, ckHelper);
				}
                // Credentials are encoded with LoginEncoder and then URL-encoded, so they can be
                // read back on the return trip.
                ckHelper.addCookie(CK_LOGIN_INFO, UrlUtil.encode(LoginEncoder.encodeInfo(userName, passwd),"UTF-8")); //记录用户登录信息到cookie

                LOG.info("user login info saved before redirect. (user, sourceName, coSessionId)=" + userName + "," + sourceName + "," + coSessionId);

                resp.sendRedirect(getAskGSessIdUrl(fromUrl));
                return;
            }
            //用户已经在IDS上登录，重新带着SSOSession ID 跳转登录过来
            gSessionId = decry(encryGlobalSessId);

            // Binds the id in the cookies so that later requests find it through getBindSSOId;
            // removeSSOBind clears it after a successful login.
            AgentUtil.saveSSOId(gSessionId, ckHelper, agent);
            LOG.info("saved gSessId: " + gSessionId + ". coSessionId=" + coSessionId);
        }
        // The credential source depends only on whether the gSessionId parameter is present. When
        // an id was already bound but the parameter is absent, the credentials come from the
        // current request instead.
        if (req.getParameter("com.calbedor.idm.gSessionId") != null) { //reload login user info
        	String ckLoginInfo = UrlUtil.decode(ckHelper.getValue(CK_LOGIN_INFO), "UTF-8"); //cookie 存的，第一次登录在IDS的用户信息
            userName = LoginEncoder.decodeUser(ckLoginInfo);
            passwd = LoginEncoder.decodePwd(ckLoginInfo); 
            sourceName = LoginEncoder.decode(UrlUtil.decode(ckHelper.getValue(SESS_ATTR_SOURCENAME),"UTF-8")); 
            LOG.info("load user login info from cookie or session. (user, sourcename, sessId, gSessId)=" + userName + ", " + sourceName + ", " + coSessionId + ", " + gSessionId);
        } else {
            userName = agent.getServletAppActorV2().extractUserName(req, resp);
            passwd = agent.getServletAppActorV2().extractUserPwd(req, resp);
            if (extraValues != null) {
                sourceName = extraValues.getParamValue("sourceName");
                // Unlike the first-request branch, no "ids_internal" default is applied here.
                ckHelper.addCookie(SESS_ATTR_SOURCENAME, UrlUtil.encode(LoginEncoder.encode(sourceName),"UTF-8"));
            }
            LOG.info("load user and pwd from request params. (user, sessId, gSessId)=" + userName + ", " + coSessionId + ", " + gSessionId);
        }
        LoginResult lr = agent.loginUser(gSessionId, coSessionId, userName,
                passwd, sourceName, RequestUtil.getRemoteAddr(req,agent.getOriginalClientIPHttpHeader()), extraValues);

        String returnUrl = null;
        if (lr.isSuccess()) {
            // After success the saved login info, the source name and the SSO binding are cleared,
            // so the next login starts the round trip again.
            ckHelper.removeCookie(CK_LOGIN_INFO);
            ckHelper.removeCookie(SESS_ATTR_SOURCENAME);
            AgentUtil.removeSSOBind(ckHelper, agent);
            if(agent.idsServerSupportSameDomainSSO()){
            	String sdToken = lr.getSdToken();
            	SameDomainSSOHelper.isSDTokenValid(sdToken);
            }
            
            SSOUser ssoUser = lr.getSSOUser();
            LOG.info("Login finish, SSOUser is: " + ssoUser);

            try {
                // If IDS returned no user with the result, the user is looked up by the global and
                // application session ids.
                if (ssoUser == null) {
                    ssoUser = agent.findLoginSSOUser(gSessionId, coSessionId);
                }
                if (ssoUser != null) {
                    try {
                        if (!agent.getServletAppActorV2().userExist(req, resp, ssoUser)) {
                            agent.getServletAppActorV2().addUser(req, resp, ssoUser);
                            // addUser may write the response itself; once the response is
                            // committed, nothing more can be sent.
                            if (resp.isCommitted()) {
                                return;
                            }
                        }
                        agent.getServletAppActorV2().loadLoginUser(req, resp, ssoUser);
                    } catch (RuntimeException e) {
                        LOG.error(agent.getAgentName() + " actor addUser/loadLoginUser fail! sessId=" + coSessionId + ", user=" + ssoUser.getUserName(), e);
                    }
                } else {
                    LOG.error("agent.findLoginSSOUser(" + coSessionId + ") == null! ssoSessionId=" + gSessionId);
                }
            } catch (Exception e) {
                LOG.warn("load login user fail! (user, sessId, gSessId)=" + userName + ", " + coSessionId + ", " + gSessionId, e);
            }

            // Checked again because any of the actor calls above may have committed the response.
            if (resp.isCommitted()) {
                return;
            }

            returnUrl = getLoginOkReturnUrl(req);

            boolean needPostBackAfterLoginOK = agent.needSavePostParamAndPostBack();
			boolean hasPostParamInCookie = AgentUtil.havePostParamInCookie(ckHelper);
			LOG.debug("needPostBackAfterLoginOK: " + needPostBackAfterLoginOK + "; hasPostParamInCookie: " + hasPostParamInCookie);
			// When post-back is configured, the auto-submit page always replaces goToReturlUrl;
			// the cookie check above is only logged.
			if (needPostBackAfterLoginOK) {
				AgentUtil.forwardToAutosubmitPageWithPostParam(req, resp, ckHelper, returnUrl);
				return;
			}
            if(LOG.isDebugEnabled()){
                LOG.debug("loginOK! (user, sessId, gSessId)=" + userName + ", " + coSessionId + ", " + gSessionId +(forwardForOk ? ", forward to " : ", redirect to ") + returnUrl );
            }
            goToReturlUrl(req,resp, returnUrl, referUrl, userName, passwd, lr.getFailInfoMessage());
        } else { //login user fail
            handleLoginFail(req, resp, lr, gSessionId, userName, passwd, coSessionId);
        }
    }

    /**
     * Exposes the user name and failure details as request attributes, then takes one of three
     * exits. Code "2006" redirects to the IDS global login with an error page. Code "1011", when
     * the agent allows it, renders autoSubmit.jsp to post the credentials to the application's own
     * login action. Any other failure forwards to loginFail.jsp.
     */
    private void handleLoginFail(HttpServletRequest req,
            HttpServletResponse resp, LoginResult lr, String gSessionId,
            String userName, String passwd, String coSessionId) throws ServletException, IOException {
        String returnUrl = getLoginFailReturnUrl(req);

        LOG.info("loginFail! (user, sessId, gSessId)=" + userName + ", " + coSessionId + ", " + gSessionId + ". pwd=******"
                + (forwardForFail ? ", forward to " : ", redirect to ") + loginFailUrl+", returnUrl =" + returnUrl
                +"; (failCode=" + lr.getFailCode()+"(failInfo:"+lr.getFailCode()+");"+lr.getFailInfo()+" )"
                +"; (failInfoCode, failInfoMessage):"+"("+lr.getFailInfoCode()+", "+lr.getFailInfoMessage()+")");

        req.setAttribute(agent.getCoAppSelfLoginUserNameField(), userName);
        // Without a failure message only failInfo is shown; otherwise the message and its code are
        // both exposed to the page.
        if (StringHelper.isEmpty(lr.getFailInfoMessage())) {
            req.setAttribute("ids.ssoLogin.failInfo", lr.getFailInfo());
        } else {
            req.setAttribute("ids.ssoLogin.failInfo", lr.getFailInfoMessage());
            req.setAttribute("ids.ssoLogin.failInfoCode", lr.getFailInfoCode());
            req.setAttribute("ids.ssoLogin.failInfoMessage", lr.getFailInfoMessage());
        }
        if("2006".equals(lr.getFailInfoCode())){
            // The application name and the error page path are Base64-encoded before being placed
            // in the query string.
            String loginFailUrl = agent.getGlobalLoginUrl()+ "?errCode=" + lr.getFailInfoCode()+ "&coAppName=" + Base64Util.encode(agent.getAgentName())
                    + "&surl=" + Base64Util.encode("account/errorInfo.jsp?errCode=" + lr.getFailInfoCode())
                    + "&type=simpleRedirect";
            LOG.info("login fail because of user necessary attribute is empty with errCode["+lr.getFailInfoCode()+"], userName["+userName+"], " +
                    "so need to redirect to ids url["+loginFailUrl+"] and edit user info!");
            resp.sendRedirect(loginFailUrl);
        }else if(agent.continueLocalLoginIfUserNotFoundOnIDS()
                 && new Integer(1011).toString().equals(lr.getFailInfoCode())){
            String selfLoginActionUrl = agent.getCoAppSelfLoginActionURL();
            if(StringHelper.isEmpty(selfLoginActionUrl)){
                // Falls back to the first configured login action URI when no self-login action
                // URL is set.
                selfLoginActionUrl = agent.getLoginActionURIs()[0];
            }
            LOG.info("user["+userName+"] not exist in IDS, but agent.continueLocalLoginIfUserNotFoundOnIDS is true, so forwad to: "+selfLoginActionUrl+" directly!");

            String message = buildNotifyMessage(agent.getAgentName());
            req.setAttribute("message", message);

            // targetUrl is absolute: the application base URL followed by the action path.
            req.setAttribute("targetUrl", RequestUtil.getAppBaseURL(req) + selfLoginActionUrl);
            req.setAttribute("selfLoginPageUserNameField", agent.getCoAppSelfLoginUserNameField());
            req.setAttribute("selfLoginPagePasswordField", agent.getCoAppSelfLoginPagePasswordField());

            CookieHelper ckHelper = new CookieHelper(req, resp, agent.getRequestServerName(req), domainLevel);
			boolean needPostBackAfterLoginOK = agent.needSavePostParamAndPostBack();
			boolean hasPostParamInCookie = AgentUtil.havePostParamInCookie(ckHelper);
			LOG.debug("needPostBackAfterLoginOK: " + needPostBackAfterLoginOK + "; hasPostParamInCookie: " + hasPostParamInCookie);
			// With post-back enabled, the saved POST parameters are submitted to the login action
			// instead of rendering autoSubmit.jsp.
			if (needPostBackAfterLoginOK) {
				returnUrl = RequestUtil.getAppBaseURL(req) + selfLoginActionUrl;
				AgentUtil.forwardToAutosubmitPageWithPostParam(req, resp, ckHelper, returnUrl);
				return;
			}
            
            
			req.getRequestDispatcher("/WEB-INF/idsAgentPages/autoSubmit.jsp").forward(req, resp);
        }else{
            // The fail return URL (request parameter or configured value) is passed to
            // loginFail.jsp as its refer URL.
            req.setAttribute("ids.ssoLogin.referURL", returnUrl);
            RequestDispatcher loginFailHandler = req.getRequestDispatcher("/WEB-INF/idsAgentPages/loginFail.jsp");
            if (loginFailHandler != null) {
                loginFailHandler.forward(req, resp);
            } else {
                resp.sendError(500, "login fail! and returnUrl not found: " + returnUrl);
            }
        }
    }

    /**
     * In forward mode the user, password, referer and result message go to the target as request
     * attributes. In redirect mode, when IDS supports same-domain SSO but this application does
     * not, the redirect passes through the IDS global login with the target in surl. A non-empty
     * result message first shows the loginInfo page, which receives the final URL as
     * actualRedirectURL.
     */
    private void goToReturlUrl(HttpServletRequest req, HttpServletResponse resp, String returnUrl, String referUrl, String userName, String passwd, String loginResultMsg) throws ServletException, IOException {
        if (forwardForOk) {
            LOG.info("Self Page Login success, About to forward to:  " + returnUrl);
            req.setAttribute("usr", userName);
            req.setAttribute("pwd", passwd);
            req.setAttribute("url", referUrl);

            // The message is Base64-encoded as UTF-8 and then URL-encoded, so pages must undo both
            // steps in reverse order.
            req.setAttribute("loginResultMsg", UrlUtil.encode(Base64Util.encode(loginResultMsg, "utf-8")));
            req.getRequestDispatcher(returnUrl).forward(req, resp);
        }
        else {
            boolean idsSupportSameDomainSSO = agent.idsServerSupportSameDomainSSO();
            boolean appSupportSameDomainSSO = agent.supportSameDomainSSO();
            LOG.info("IDS SupportSameDomainSSO: " + idsSupportSameDomainSSO + "; appSupportSameDomainSSO: " + appSupportSameDomainSSO);
            
            LOG.info("Self Page Login success, About to redirect to:  " + returnUrl);
            if (idsSupportSameDomainSSO && !appSupportSameDomainSSO) {//IDS支持同域设定，而当前应用不支持
            	String actualRedirectUrl = (agent.getGlobalLoginUrl() + "?coAppName=" + Base64Util.encode(agent.getAgentName())
                        + "&surl=" + Base64Util.encode(returnUrl)
                        + "&type=simpleRedirect");
            	LOG.info("Because IDS Support same domain SSO, but app does not support , so redirect to IDS Server to plant same domain Cookie"
                        + ", redirect URL: "+actualRedirectUrl);
            	if (!StringHelper.isEmpty(loginResultMsg)) {
            		req.setAttribute("actualRedirectURL", actualRedirectUrl);
            		req.setAttribute("loginResultMsg", UrlUtil.encode(Base64Util.encode(loginResultMsg, "utf-8")));
            		// The page name comes from "loginInfo.uri", defaulting to "loginInfo.jsp",
            		// under /WEB-INF/idsAgentPages/.
            		String forwardURL = "/WEB-INF/idsAgentPages/" + agent.getProperty("loginInfo.uri", "loginInfo.jsp");
            		req.getRequestDispatcher(forwardURL).forward(req, resp);
            	}
                else {
                	resp.sendRedirect(actualRedirectUrl);
                }
            }
            else{
            	if(!StringHelper.isEmpty(loginResultMsg)){            		
            		req.setAttribute("actualRedirectURL", returnUrl);
            		req.setAttribute("loginResultMsg", UrlUtil.encode(Base64Util.encode(loginResultMsg, "utf-8")));
            		String forwardURL = "/WEB-INF/idsAgentPages/" + agent.getProperty("loginInfo.uri", "loginInfo.jsp");
            		req.getRequestDispatcher(forwardURL).forward(req, resp);
            	}
            	else{
            		resp.sendRedirect(returnUrl);
            	}
            }
        }
    }
    
    /**
     * Builds the confirmation text shown on autoSubmit.jsp, naming the application the user would
     * be logged into.
     */
    private String buildNotifyMessage(String coAppName) {
        StringBuffer message = new StringBuffer();
        message.append("用户在IDS上不存在! <br><br>");
        message.append("根据系统设定，IDS将会把您的用户名密码提交到应用的登录页面进行尝试登录，");
        message.append("但这可能造成您仅仅能登录" + coAppName + "应用，无法登录IDS和其他应用。<br><br>");
        message.append("您确定继续吗？<br>");
        return message.toString();
    }

    /**
     * Order of choice: the request parameter if isAllowedReturnUrl accepts it, then the configured
     * loginOkUrl, then the referer. For example, a parameter of "/WEB-INF/a.jsp" is rejected, so
     * loginOkUrl is used, or the referer if loginOkUrl is empty.
     */
    private String getLoginOkReturnUrl(HttpServletRequest request) {
        String returnUrl = RequestUtil.getParameterSafe(request,
                LOGIN_OK_URL);
        if (StringHelper.isEmpty(returnUrl) || !isAllowedReturnUrl(request, returnUrl)) {
            returnUrl = loginOkUrl;
        }
        if (StringHelper.isEmpty(returnUrl)) {
            returnUrl = RequestUtil.getReferUrl(request);
        }
        return returnUrl;
    }

    /**
     * A URL with neither scheme nor host is allowed unless its upper-cased path contains WEB-INF
     * or META-INF. Any other URL needs an http or https scheme and a host equal to the request
     * server name, ignoring case. For example, "//host/x" has a host but no scheme, so scheme
     * becomes "" and it is rejected; a syntax error also rejects it.
     */
    private boolean isAllowedReturnUrl(HttpServletRequest request, String url) {
        try {
            URI uri = new URI(url.trim());
            String path = uri.getPath() == null ? "" : uri.getPath().toUpperCase();
            if (uri.getScheme() == null && uri.getHost() == null) {
                return !path.contains("WEB-INF") && !path.contains("META-INF");
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            return ("http".equals(scheme) || "https".equals(scheme))
                    && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(agent.getRequestServerName(request));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Uses the request parameter when it is non-empty; otherwise it uses the configured
     * loginFailUrl.
     */
    private String getLoginFailReturnUrl(HttpServletRequest request) {
        String returnUrl = RequestUtil.getParameterSafe(request,
                LOGIN_FAIL_URL);
        if (StringHelper.isEmpty(returnUrl)) {
            returnUrl = loginFailUrl;
        }
        return returnUrl;
    }

    //askUrl
    private String getAskGSessIdUrl(String theFromUrl) {
        // Produces globalLoginUrl?askFrom=<fromUrl>&askGlobalSess=1, with fromUrl appended as
        // given.
        StringBuffer sb = new StringBuffer(256);
        sb.append(agent.getGlobalLoginUrl());
        sb.append('?').append("askFrom").append('=').append(theFromUrl);
        sb.append('&').append("askGlobalSess").append('=').append('1');
        if(LOG.isDebugEnabled()){
            LOG.debug("askUrl: " + sb);
        }
        return sb.toString();
    }

    private String getAskFromUrl(IAgent agent,HttpServletRequest request) {
        // Behind a reverse proxy the original URL, including its parameters, is rebuilt from the
        // configured header. Otherwise getRequestURL is used, which excludes the query string.
        if (RequestUtil.isReverseProxyRequest(request,agent.getOriginalHostHttpHeader())) {
            String askFromUrl = RequestUtil.getOriginalUrlWithParam(request,agent.getOriginalHostHttpHeader());
            LOG.info("This is an reverse proxy proxy, current requestURL: " + RequestUtil.getFullGetStr(request)+" ,originalURL: "+askFromUrl);
            return askFromUrl;
        } else {
            return request.getRequestURL().toString();
        }
    }

    //全局会话ID目前未加密，原样返回
    private String decry(String encryGlobalSessId) {
        return encryGlobalSessId;
    }

    /**
     * Starts the agent through AgentFactory and copies its settings into the fields. When the
     * agent is null it only logs and returns, leaving those fields at their defaults.
     */
    @Override
    public void init() throws ServletException {
        super.init();
        agent = AgentFactory.getInstance().initAndStart();
        if (agent == null) {
            LOG.error("get agent is null while LoginProxyServlet init!");
            return;
        }
        agent.setServerInfo(RequestUtil.getServletContainerInfo(getServletContext()));

        this.loginOkUrl = agent.getProperty(LOGIN_OK_URL);
        this.forwardForOk = "forward".equalsIgnoreCase(agent.getProperty(FORWARD_FOR_OK));
        this.loginFailUrl = agent.getProperty(LOGIN_FAIL_URL);
        this.forwardForFail = "forward".equalsIgnoreCase(agent.getProperty(FORWARD_FOR_FAIL, "forward"));
        // A non-numeric "cookie.domain.level" makes parseInt throw, which aborts init.
        this.domainLevel = Integer.parseInt(agent.getProperty("cookie.domain.level" , "0"));

        LOG.info("forward: (ok, fail)=" + forwardForOk + ", " + forwardForFail + ". url: (ok, fail)=" + loginOkUrl + ", " + loginFailUrl + ", domainLevel:"+domainLevel);
    }

    @Override
    public void destroy() {
        LOG.info(getServletName() + " destroying...");
        super.destroy();
    }

    private static final Logger LOG = Logger.getLogger(LoginProxyServlet.class);
}
