/*
 * Implements the V2 actor contract by forwarding login, logout and user add, update and delete
 * requests to pages inside the servlet app, and those pages do the actual work. The constructor
 * loads /trsids-agent.properties and reads the page paths and the session attribute name, each
 * with a default given in loadProps. Before forwarding, a method puts the SSOUser on the request,
 * plus an action tag for user changes, and the page reads them from there. Login state is judged
 * only by whether the session holds the configured attribute, so some code, such as the login
 * page, has to set it. Group, enable, disable, exist and unremove calls do nothing and report
 * success.
 */
package com.calbedor.idm.client.actor.v2;

import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * PagedServletActor. 
 *
 */
public class PagedServletAppActor implements IServletAppActorV2 {
    /**
     * log.
     */
    private static final Logger LOG = 
        Logger.getLogger(PagedServletAppActor.class);

    /**
     * HTTPSESION存储用户登录信息标签.
     */
    public static final String SESSION_LOGIN_FLAG = "pageActor.sessionLoginFlag";

    /**
     * 更改用户页面.
     */
    public static final String HANDLE_UPDATE_USER_PAGE = "pageActor.handleUpdateUserPage";

    /**
     * 删除用户页面.
     */
    public static final String HANDLE_DEL_USER_PAGE = "pageActor.handleDelUserPage";

    /**
     * 添加用户页面.
     */
    public static final String HANDLE_ADD_USER_PAGE = "pageActor.handleAddUserPage";

    /**
     * 注销页面.
     */
    public static final String  HANDLE_LOGOUT_PAGE = "pageActor.handleLogoutPage";

    /**
     * 登录页面.
     */
    public static final String  HANDLE_LOGIN_PAGE = "pageActor.handleLoginPage";

    /**
     * 自定义登录页面用户名input名称标签.
     */
    public static final String LOGIN_INPUT_NAME_KEY = 
        "sso.selfLoginPage.userName.field";

    /**
     * 自定义登录页面intput password名称标签.
     */
    public static final String LOGIN_INPUT_PASSWORD_KEY =
        "sso.selfLoginPage.password.field";


    /**
     * 页面回填标签.
     * 
     *
     */
    public static final  String PAGE_ACTION_RESULT = "trsids_pageActionResult";

    /**
     * 默认HTTPSESION存储用户登录信息标签.
     */
    public static final String DEFAULT_LOGIN_FLAG = "loginUser";

    /**
     * 用户在页面请求中标签. 
     */
    public static final String SSOUSER_FLAG = "ssoUser";

    /**
     * 登录页面地址.
     */
    private String handleLoginPage;

    /**
     * 注销页面地址.
     */
    private String handleLogoutPage;

    /**
     * 添加用户页面地址.
     */
    private String handleAddUserPage;

    /**
     * 删除用户页面地址.
     */
    private String handleDelUserPage;
    
    /**
     * 修改用户页面地址.
     */
    private String handleUpdateUserPage;
    
    /**
     * agentName.
     */
    private String agentName;

    /**
     * 配置项属性.
     */
    private Properties props;

    /**
     * HTTPSESION存储用户登录信息标签.
     */
    private  String sessionLoginFlag;


    /**
     * 构造函数.
     * @throws Exception 如果trsids-agent.properties读取错误.
     */
    public PagedServletAppActor() throws Exception {
        // Configuration is loaded during construction, so any failure while loading or parsing the
        // properties propagates out of the constructor and no actor is created.
        loadProps();
    }

    /**
     * 加载配置文件，读取servletActor相关属性.
     * @throws Exception 配置项解析错误.
     */
    private void loadProps() throws Exception {
        String propFileName = "/trsids-agent.properties";
        props = PropertyUtil.assertAndLoadFromResource(
                PagedServletAppActor.class, propFileName);

        // Each page path is used as a request dispatcher path within this web app. The defaults
        // put every page under /pageactor/.
        handleLoginPage = PropertyUtil.getTrimString(props, HANDLE_LOGIN_PAGE
                , "/pageactor/handleLoginPage.jsp");
        handleLogoutPage = PropertyUtil.getTrimString(props, HANDLE_LOGOUT_PAGE
                , "/pageactor/handleLogoutPage.jsp");
        handleAddUserPage = PropertyUtil.getTrimString(props
                , HANDLE_ADD_USER_PAGE
                , "/pageactor/handleAddUserPage.jsp");
        handleDelUserPage = PropertyUtil.getTrimString(props
                , HANDLE_DEL_USER_PAGE
                , "/pageactor/handleDelUserPage.jsp");
        handleUpdateUserPage = PropertyUtil.getTrimString(props
                , HANDLE_UPDATE_USER_PAGE
                , "/pageactor/handleUpdateUserPage.jsp");
        // This is the session attribute that checkLocalLogin looks for; the default is loginUser.
        sessionLoginFlag = PropertyUtil.getTrimString(props, SESSION_LOGIN_FLAG
                , DEFAULT_LOGIN_FLAG);

        LOG.info("page actor info: handleLoginPage:" + handleLoginPage
                + ", handleLogoutPage:" + handleLogoutPage
                + ", handleAddUserPage:" + handleAddUserPage
                + ", handleDelUserPage:" + handleDelUserPage
                + ",handleUpdateUserPage:" + handleUpdateUserPage 
                + ", sessionLoginFlag:" + sessionLoginFlag);
    }

    /**
     * @see IServletAppActorV2#getSessionId
     */
    public String getSessionId(final HttpServletRequest req
            , final HttpServletResponse resp, final boolean b)
            throws ActorException {
        // The create flag is ignored. getSession() with no argument creates a session when none
        // exists, so this returns an id rather than null even when create is false.
        String sessionId = req.getSession().getId();
        return sessionId;
    }

    public boolean checkLocalLogin(final HttpServletRequest req
            , final HttpServletResponse resp) throws ActorException {
        try {
            // getSession() creates a session if none exists, so an anonymous request gets false
            // and leaves a new, empty session behind.
            if (req.getSession().
                    getAttribute(sessionLoginFlag) != null) {
                return true;
            } else {
                return false;
            }
        } catch (IllegalStateException isex) {
            // getAttribute on an invalidated session throws IllegalStateException, as does
            // creating a session after the response is committed; both cases count as not logged
            // in.
            return false;
        }
    }

    public void loadLoginUser(final HttpServletRequest request
            , final HttpServletResponse response
            , final SSOUser ssoUser) throws ActorException {
        // The login page reads the user from the request attribute ssoUser, so it has to be set
        // before the forward.
        request.setAttribute(SSOUSER_FLAG,ssoUser);

        LOG.info("user begin login by pageActor, userInfo:" + ssoUser
                + ", is committed?" + response.isCommitted());

        try {
            // forward throws IllegalStateException if the response is already committed. That, and
            // any error from the page, is caught below.
            request.getRequestDispatcher(handleLoginPage).
                    forward(request, response);
            LOG.info("user login success by pageActor, userInfo:" + ssoUser
                    + ", is committed?" + response.isCommitted());
        } catch (Exception e) {
            // Errors are only logged, never rethrown, so the caller sees a normal return whether
            // or not the page ran. The request.getSession() call here may itself create a session.
            LOG.error("coapp login, session id: " 
                    + request.getSession().getId() + "ssoUser:" + ssoUser 
                    + ",error:",e);
        }
    } 

    public void logout(HttpServletRequest request
            , final HttpServletResponse response) throws ActorException {

        LOG.info("user begin logout by pageActor" 
                + ", HttpResponse is committed? "  
                + response.isCommitted());

        try {
            // This method changes no session state itself; any logout effect comes from the
            // forwarded page.
            request.getRequestDispatcher(handleLogoutPage).
                    forward(request, response);

            LOG.info("user begin logout by pageActor" 
                    + ", HttpResponse is committed? " 
                    + response.isCommitted());

        } catch (Exception e) {
            // As in loadLoginUser, a failing forward is logged and swallowed.
            LOG.error("coapp logout, error:",e);
        }

        if(response.isCommitted()){
            return ;
        }
    }

    public FormValues extractExtraInput(HttpServletRequest request,
            HttpServletResponse response) throws ActorException {
        // Returns null rather than an empty FormValues, unlike StdHttpSessionBasedActor, which
        // always builds a non-null one.
        return null;
    }

    public String extractUserName(final HttpServletRequest req
            , final HttpServletResponse resp) throws ActorException {

        // The form can name its own username field. If the request carries
        // sso.selfLoginPage.userName.field=acct, the name is read from the parameter acct; when
        // StringHelper.isEmpty judges that value empty, the fixed name userName is used instead.
        String selfNameKey = req.getParameter(LOGIN_INPUT_NAME_KEY);
        String result = req.getParameter(
                StringHelper.isEmpty(selfNameKey)? "userName" : selfNameKey);

        LOG.info("extract submitted userName, userName : " + result
                + ", name key:" + selfNameKey);
        // A missing parameter yields an empty string, never null.
        return result == null ? "" : result; 
    }

    public String extractUserPwd(final HttpServletRequest req
            , final HttpServletResponse resp) throws ActorException {

        // Uses the same indirection as extractUserName, with password as the fixed field name.
        String selfPasswordKey = req.getParameter(LOGIN_INPUT_PASSWORD_KEY);
        String result = req.getParameter(
                StringHelper.isEmpty(selfPasswordKey)? "password"
                        : selfPasswordKey);

        // Only the field name is logged; the password value stays out of the log.
        LOG.info("extract submitted password, password: notVisible"
                + ", password key:" + selfPasswordKey);
        return result == null ? "" : result;
    }

    //对元素信任采取缺省设置，用户在调用此模块时候处理特殊需求.
    public void loadAnonymous(HttpServletRequest request
            , HttpServletResponse response) throws ActorException {
        // Nothing is loaded for anonymous requests, and the guard skips building the debug call
        // when debug is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug("load anonymous");
        }
    }

    public boolean addUser(HttpServletRequest request, HttpServletResponse response
            , SSOUser ssoUser) throws ActorException {
        
        LOG.info("coapp begin add user by pageActor" 
                + ",userInfo:" + ssoUser
                + ", HttpResponse is committed? " + response.isCommitted());
        // Starts true and becomes false only when the forward throws. So true means the page was
        // reached, not that it added the user.
        boolean result = true;

        request.setAttribute(SSOUSER_FLAG, ssoUser);
        // The page gets an action tag under trsids_pageActionResult, built by appending addUser to
        // agentName.
        request.setAttribute(PAGE_ACTION_RESULT,agentName + "addUser");
        try {
            request.getRequestDispatcher(handleAddUserPage).
                    forward(request, response);
            LOG.info("coapp add user success by pageActor" 
                    + ",userInfo:" + ssoUser
                    + ", HttpResponse is committed? " + response.isCommitted());
        } catch (Exception e) {
            result = false;
            LOG.error("add user fail ,error:",e);
        }

        return result;
    }

    public boolean updateUser(HttpServletRequest request
            , HttpServletResponse response, SSOUser ssoUser) 
        throws ActorException {
        
        LOG.info("coapp begin update user by pageActor" 
                + ",userInfo:" + ssoUser
                + ", HttpResponse is committed? " + response.isCommitted());
        boolean result = true;
        
        request.setAttribute(SSOUSER_FLAG, ssoUser);
        // Follows the same pattern as addUser, using the update page and the tag suffix updUser.
        request.setAttribute(PAGE_ACTION_RESULT, agentName + "updUser");
        try {
            request.getRequestDispatcher(handleUpdateUserPage).
            forward(request, response);
            LOG.info("coapp update user success by pageActor" 
                    + ",userInfo:" + ssoUser
                    + ", HttpResponse is committed? " + response.isCommitted());
        } catch (Exception e) {
            result = false;
            LOG.error("update user fail ,error:",e);
        }

        return result;
    }

    public boolean removeUser(HttpServletRequest request
            , HttpServletResponse response, SSOUser ssoUser) 
    throws ActorException {
       
        LOG.info("coapp begin delete user by pageActor" 
                + ",userInfo:" + ssoUser
                + ", HttpResponse is committed? " + response.isCommitted());

        boolean result = true;
        request.setAttribute(SSOUSER_FLAG, ssoUser);
        // Uses the tag suffix delUser and the delete page; otherwise it matches addUser and
        // updateUser.
        request.setAttribute(PAGE_ACTION_RESULT ,agentName + "delUser");
        try {
            request.getRequestDispatcher(handleDelUserPage).
            forward(request, response);
            LOG.info("coapp delete user success by pageActor" 
                    + ",userInfo:" + ssoUser
                    + ", HttpResponse is committed? " + response.isCommitted());
        } catch (Exception e) {
            result = false;
            LOG.error("remove user fail ,error:",e);
        }

        return result;
    }
    
    public boolean unremoveUser(final HttpServletRequest request
                                        , final HttpServletResponse response
                                        , final SSOUser ssoUser) 
                                throws ActorException {

        // Reports success without doing anything, since no page is configured for unremove.
        return true;
    }

    /**
     * NOT NEEDED FOR PAGEACTOR---NULL SUBMIT METHOD.
     */
    public boolean disableUser(final HttpServletRequest request
            , final HttpServletResponse response, final SSOUser ssoUser) 
    throws ActorException {
        // Returns true without forwarding, so disabling never fails from the caller's point of
        // view.
        return true;
    }

    /**
     * NOT NEEDED FOR PAGEACTOR---NULL SUBMIT METHOD .
     */
    public boolean enableUser(final HttpServletRequest request
            , final HttpServletResponse response, final SSOUser ssoUser) 
    throws ActorException {
       
        return true;
    }

    /**
     * Always true, so every user is reported as existing in this app.
     */
    public boolean userExist(final HttpServletRequest request
            , final HttpServletResponse response, final SSOUser ssoUser) 
    throws ActorException {
        return true;
    }

    /**
     * Sessions are the container's standard HttpSession, which every session call in this class
     * relies on.
     */
    public boolean useStandardHttpSession() {
        return true;
    }

    /**
     * Group operations are not forwarded to any page and always report success.
     */
    public boolean addGroup(final HttpServletRequest request
            , final HttpServletResponse response, final SSOGroup group) {
        return true;
    }

    public boolean updateGroup(final HttpServletRequest request
            , final HttpServletResponse response, final SSOGroup group) {
        return true;
    }

    public boolean delGroup(final HttpServletRequest request
            , final HttpServletResponse response, final SSOGroup group) {
        return true;
    }

    public boolean moveToGroup(final HttpServletRequest request, 
            final HttpServletResponse response, final SSOUser user
            , final SSOGroup toGroup) throws ActorException {
        return true;
    }

    public boolean removeFromGroup(final HttpServletRequest request
            , final HttpServletResponse response, final SSOUser user
            , final SSOGroup group) throws ActorException {
        return true;
    }

	/**
	 * No start or stop work is done, because configuration is already loaded in the constructor.
	 */
	public void start(final ServletContext application) {
	}

	public void stop() {
	}
}
