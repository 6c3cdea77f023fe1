package com.calbedor.idm.interact.agent;

import com.calbedor.idm.client.IWebCoAppActor;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.filter.VerifyReqInfo;
import com.calbedor.idm.client.filter.VerifyResult;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * IAgent 代理IDS所有功能的抽象接口
 *
 */
public interface IAgent {
	/**
	 * Initialises the agent and starts it, returning the agent so calls can be chained.
	 */
	public IAgent initAndStart();
	
	public IAgent restart();

	public void start();

	public void stop();
		
	public Properties findUserInSession(String sessionId) throws IOException,IdMException;

	/**
	 * 通过IDS Server获得的用户变更信息(<B>纯用户信息变更:修改用户属性</B>)<BR>
	 *
	 * @param ssoId
	 * @return user information, null if not found
	 */
	public Properties getUpdateUser(String ssoId);
	/**
	 * IDMProperties Keys see {@link AgentProperties AgentProperties}
	 * @param ssoId
	 * @return
	 */
	public SSOUser getUpdateSSOUser(String ssoId);
	
	/**
	 * IDMProperties Keys see {@link AgentProperties AgentProperties}
	 * @param ssoId
	 * @return
	 */
	public Properties getNewUser(String ssoId);
	
	/**
	 * IDMProperties Keys see {@link AgentProperties AgentProperties}
	 * @param ssoId
	 * @return
	 */
	public SSOUser getNewSSOUser(String ssoId);
	
	/**
	 * IDMProperties Keys see {@link AgentProperties AgentProperties}
	 * @param ssoId
	 * @return
	 */

	public Properties getDelUser(String ssoId);
	/**
	 * IDMProperties Keys see {@link AgentProperties AgentProperties}
	 * @param ssoId
	 * @return
	 */
	public SSOUser getDelSSOUser(String ssoId);
	
	public SSOGroup getNewSSOGroup(String groupName);
	
	public SSOGroup getUpdSSOGroup(String groupName);
	
	public SSOGroup getDelSSOGroup(String groupId);
	
	public SSOGroup getDelSSOGroup(String groupId, String domainName, String ssoId);
	
	public boolean notifyTimeout(String sessionId);
	
	public void asyncNotifyTimeout(String sessionId);

	public String getGlobalLoginUrl();
	
	public String getProxyGlobalLoginUrl();
	/**
	 * 允许匿名用户访问（<B>is anonymous allowed to this coApp,not judge by single user</B>)
	 *
	 * @return true:allow anonymous; false there should be no anonymous
	 */
	public boolean isAllowAnonymous();

	public String getCoAppActorClassName();

	public String getAgentName();

	public IWebCoAppActor getWebAppActor();

	public IServletAppActorV2 getServletAppActorV2();
	
	public String[] getIgnoreUrlPrefixes();
	
	public String getLoginActionUri();
	
	public String toString();

	/**
	 * Ends the given session on the IDS server; an IOException means the server could not be
	 * reached.
	 */
	boolean logout(String sessionId) throws IOException;

	void setServerInfo(String printTxt);
	
	public void setSSOSwitch(boolean ssoSwitchOn);

	/**
	 * 设置配置属性
	 *
	 * @param props
	 */
	public void setProperties(Properties props);

	/**
	 * 单点登录模式下，通过远程IDS Server获得用户属性信息(<B>一步式SSO登录时使用</B>)
	 *
	 * @param ssoSessionId
	 *            单点登录的SessionId(字符串sid==)
	 * @param appName
	 *            应用名称
	 * @param localSessionId
	 *            本地HttpSession的Id(字符串JSESSIONID)
	 * @return 用户属性信息，如果未找到则返回null
	 */
	public Properties findUserBySSOSessionId(String ssoSessionId, String appName, String localSessionId) throws IOException, IdMException;
	
	/**
	 * identity server 单点联邦登录
	 * @param userName
	 * @param password
	 * @param fromDomain
	 * @param toDomain
	 * @return
	 */
	public boolean federalLogin(String userName, String password, String fromDomain, String toDomain);
	
	public String findSSOID(String userName) throws IOException, IdMException;
	
	public String getProperty(String name);

	public String getProperty(String name, String defaultValue);

	public int getPropertyAsInt(String name, int defaultValue);
	
	/**
	 * Checks a request's user against the IDS server and returns the outcome as a VerifyResult.
	 */
	public VerifyResult verifyUser(VerifyReqInfo reqInfo);

	public VerifyResult verifyUser(String sessionId, String userName,
			String appName);
	
	/**
	 * Returns a LoginResult rather than throwing; see its success flag and fail codes for why a
	 * login was refused.
	 */
	public LoginResult loginUser(String userName, String password,
			String ipAddr, String appName, String resource);
	
	public LoginResult loginUser(String userName, String password,
			String ipAddr, String appName, String resource, String sourceUrl);
	
	public LoginResult loginUserForSameDomainSSO(String userName, String password,
			String ipAddr, String appName, String resource);
	
	public String buildParamsForSSOUrl(boolean packOriginalUrl, String originalUrl, HttpServletRequest request);
	
	/**
	 * coApp自己配置的注销Url(uri)和 首页默认注销Url(&lt;idm_home&gt;/logout.jsp) 作为数组并集 返回
	 * @return coApp配置的uri和IDS默认的注销uri 的并集, 用于前置过滤器调用
	 */
	public String[] getLogoutURIs();

	/**
	 * 从登录成功的Url中抽取uri, 数组并集作为返回, 用于前置过滤器调用
	 * @return 当前登录成功的Url, 不包括参数
	 */
	public String[] getLoginActionURIs();

	/**
	 * 从注册用户的Url中抽取uri, 数组并集作为返回, 用于前置过滤器调用
	 * @return 当前注册用户的Url, 不包括参数
	 */
	public String[] getRegUserURIs();
	
	/**
	 * @return 注册用户的完整Url
	 */
	public String getRegUserFullUrl();
	
	public SSOUser findSSOUser(String ssoSessionId, String appName, String localSessionId) throws IdMException, IOException;
	
	public SSOUser findSSOUserByLocalSessionId(String localSessionId) throws IOException, IdMException;
	
	public String getIdsContextPath();
	
	public String buildSSOUrlWithSign(String preSignedUrl, String appName, String handbackurl, String remoteAddress, String localSessionId);

	/**
	 * Upper bound on concurrent clients this agent allows toward the IDS server.
	 */
	public int getMaxClients();
	
	/**
	 * Reports whether the transport holds a connection object; an HTTP transport always answers
	 * true, so this is not a liveness probe.
	 */
	public boolean isSocketAlive();
	
	/**
	 * Whether the IDS server itself is reachable, which is separate from whether a local socket
	 * object exists.
	 */
	public boolean isSSOServerAlive();
	
	public SSOUser findSSOUserFromNode(String resource, String nodeString) throws IdMException, IOException;
	
	public SSOUser findLoginSSOUser(String userName, String password) throws IdMException, IOException;
	
	public String getAnonymousFlag();
	
	public boolean continueLocalLoginIfUserNotFoundOnIDS();
	
	public String getCoAppSelfLoginUserNameField();
	
	public String getCoAppSelfLoginActionURL();
	
	public String getCoAppSelfLoginPagePasswordField();
	
	public boolean needSavePostParamAndPostBack();
	
	public boolean isStarted();
	
	public IAgentPropertiesValidator getPropertiesValidator();
	
	public String getCoSessionIdFlag();
	
	/**
	 * identity server客户端是否需要使用单点功能
	 * @return
	 */
	public boolean useSSO();
	
	/**
	 * identity server服务端当前版本数据库是否支持系统间同域单点功能
	 * @return 当前版本数据库是否支持系统间同域单点功能
	 */
	public boolean idsServerSupportSameDomainSSO();
	
	/**
	 * identity server客户端是否支持系统间同域单点功能
	 * @return
	 */
	public boolean supportSameDomainSSO();
	
	/**
	 * identity server客户端配置的Cookie域名
	 * @return identity server客户端配置的Cookie域名
	 */
	public String getSDSSOCookieDomain();
	
	/**
	 * identity server客户端配置的Cookie Path
	 * @return identity server客户端配置的Cookie Path
	 */
	public String getSDSSOCookiePath();
	
	/**
	 * identity server客户端配置的IDS Cookie Path
	 * @return identity server客户端配置的IDS Cookie Path
	 */
	public String getSDSSOIDSCookiePath();
	
	/**
	 * 根据用户组id查询单点组信息
	 * @return 单点组信息
	 */
	public SSOGroup getNewSSOGroup(String groupName, String appName, String acutualGroupId);
	
	/**
	 * 根据用户组id查询单点组信息
	 * @return 单点组信息
	 */
	public SSOGroup getUpdSSOGroup(String groupName, String appName, String acutualGroupId);
	
	/**
	 * 根据用户id查询单点用户信息
	 * @return 单点用户信息
	 */
	public SSOUser getNewSSOUser(String ssoId, String appName);
	
	/**
	 * 根据用户id查询单点用户信息
	 * @return 单点用户信息
	 */
	public SSOUser getUpdateSSOUser(String ssoId, String appName);
	
	/**
	 * 根据用户id查询单点用户信息
	 * @return 单点用户信息
	 */
	public SSOUser getDelSSOUser(String ssoId, String appName);

	/**
	 * identity server socket通信客户端是否需要粘性连接
	 * @return identity server socket通信客户端是否需要粘性连接
	 */
	public boolean isSocketCommunicationSessionSticky();
	
	/**
	 * 获取原始client ip配置的token，用于overwrite inetaddr等
	 * @return
	 */
	public String getOriginalClientIPHttpHeader();

	/**
	 * 获取原始域名配置的token，用于overwrite serverName
	 * @return
	 */
	public String getOriginalHostHttpHeader();
	
	/**
	 * 通过远程IDS 服务器获取代理认证时需要的用户名和密码。
	 * @return
	 */
	public String findProxyUserNameAndPwd(String host, String userName, String password) throws IOException, IdMException ;
	
	/**
	 * GET or POST
	 * @return
	 */
	public String getLoginActionMethod();
	/**
	 *  由何种方式对用户进行认证。
	 * @return
	 */
	public int getAuthBy();

	public boolean isInitAndStarted();

	public Properties getProperties();

	/**
	 * Applies the given property changes; throws when the IDS server cannot be reached or rejects
	 * them.
	 */
	public boolean updateProperties(Map props) throws IOException, IdMException;

	/**
	 * 用户是否存在
	 * @param userName
	 * @return
	 */
    public boolean exist(String userName)throws IOException,IdMException;

    /**
     * 当前coApp的字符集
     * @return
     */
	public String getAppCharset();

	/**
	 * idm服务端的字符集
	 * @return
	 */
	public String getIdmServerCharset();

	public boolean refresh(String sessionId, String userName, String appName)
			throws IdMException;

	/**
	 * This overload returns a String, not a LoginResult, and reports failure by throwing
	 * IdMException.
	 */
	public String loginUser(String userName, String password, String appName)
			throws IdMException;

	public String getAllowedCoApps(String userName) throws IdMException;

	public String getCoAppInfo(String addrWithPort, String callStack,
			int onThreadId, int invokeType) throws IdMException;

	public boolean addReminder(
			Map<String, Object> reminder) throws IdMException;

	public LoginResult loginUser(String ssoSessionId, String coSessionId, String userName, String passwd, String sourceName,
			String clientIP, FormValues extraValues);

	public LoginResult loginUserForSameDomainSSO(String userName, String password, String sourceName, String coSessionId,
			String clientIP, FormValues extraValues);

	public String getRequestServerName(HttpServletRequest request);

	public String restoreOriginAccessUrl(HttpServletRequest request);

	public void updateSSOURL(String ssoUrl);
}
