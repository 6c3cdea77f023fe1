/*
 * Connects a web application to a central sign-on server over a binary request and response
 * protocol, and holds the agent's configuration. initAndStart loads the properties file and
 * honours the sso.on switch. start then validates, parses the configured file through
 * loadProperties and init, calls the subclass onStart hook and launches the timeout notifier
 * thread and the server status watcher. Every server call goes through getResponseResult, which
 * builds a RequestPacket, passes its bytes to the subclass doTransfer and parses the reply as a
 * ResponsePacket. The public methods each send one command byte and read the reply's error code
 * and data entries, while caching the login URL, server charset, auth type and known node keys in
 * fields.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.client.IWebCoAppActor;
import com.calbedor.idm.client.actor.FormValues;
import com.calbedor.idm.client.actor.IServletAppActor;
import com.calbedor.idm.client.actor.LegacyActorAdapter;
import com.calbedor.idm.client.actor.SSOGroup;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.actor.v2.LegacyActorAdapterV2;
import com.calbedor.idm.client.actor.v2.ServletAppActorV2Wrapper;
import com.calbedor.idm.client.filter.GeneralSSOFilter;
import com.calbedor.idm.client.filter.VerifyReqInfo;
import com.calbedor.idm.client.filter.VerifyResult;
import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.exception.FileReadException;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.NoSuchFileException;
import com.calbedor.idm.exception.NoSuchSSOIDException;
import com.calbedor.idm.interact.agent.validator.FilterAgentPropertiesValidator;
import com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator;
import com.calbedor.idm.interact.agent.watcher.ServerStatusWatcher;
import com.calbedor.idm.interact.protocol.PacketUtil;
import com.calbedor.idm.interact.protocol.ProtocolPacket;
import com.calbedor.idm.interact.protocol.RequestPacket;
import com.calbedor.idm.interact.protocol.ResponsePacket;
import com.calbedor.idm.model.sso.samedomain.SameDomainSSOHelper;
import com.calbedor.idm.security.DataSecurityFactory;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.ConfigFileModifier;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.ResourceUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Subclasses supply the transport through doTransfer, onStart, onStop and onLoadProperties;
 * everything else here builds and reads protocol packets on top of those four hooks, so a new
 * transport only needs to move bytes and report which node answered.
 */
public abstract class AgentBase implements IAgent {
    private static final Logger LOG = Logger.getLogger( AgentBase.class );

    /**agent log4j配置文件名*/
    protected static final String LOG4J_CFG_FILE = "/log4j_idsagent.properties";

    /**
     * Application name from agent.name. Most commands send it as their first data entry, and every
     * sync reply must echo it back as entry 0 or the reply is dropped.
     */
    protected String agentName;
    /**
     * Base64 form of the application name, set together with agentName in init and used as the
     * coAppName query parameter of the login redirect built by buildParamsForSSOUrl.
     */
    protected String encryptAgentName;
    /**
     * Raw idm.server.host value. parseConfigFromFile splits it on whitespace into hostIPs, so
     * several servers can be listed in one value, e.g. "hostA hostB" gives two addresses.
     */
    protected String host;
    /**
     * One port shared by every host in the list; init accepts 1025 to 65535, and the file default
     * is 2005 when idm.server.port is missing.
     */
    protected int port;
    /**
     * Connection count from idm.sockets.amount with a default of 5, clamped by loadProperties and
     * reported to callers through getMaxClients.
     */
    protected int nSocket;
    /**
     * Login page of the server. It stays null until the file supplies ssoUrl or getGlobalLoginUrl
     * fetches it with command 91; getIdsContextPath and getRegUserFullUrl derive other server URLs
     * from it.
     */
    protected String globalLoginUrl;
    /**
     * Optional ssoUrl.proxy value; when it is non-empty, buildParamsForSSOUrl redirects to it
     * instead of the global login URL and never asks the server for that URL.
     */
    protected String proxyGlobalLoginUrl;

    /** 是否允许匿名用户*/
    protected boolean allowAnonymous;

    /**外部协作应用角色actor类名称*/
    protected String coAppActorClassName;

    /**外部协作应用角色*/
    protected IWebCoAppActor appActor;
    /**
     * Adapter built in parseConfigFromFile from coAppActor.className; whichever actor interface
     * that class implements, callers always see the V2 interface through getServletAppActorV2.
     */
    protected IServletAppActorV2 actorV2;

    /**本Agent所对应的协作应用配置*/
    protected Properties props;

    /**
     * Set from outside through setServerInfo and only handed back by getServerInfo; nothing in
     * this class reads it otherwise.
     */
    protected String serverInfo;

    /**
     * True only after start has created the notifier thread and the watcher; stop clears it, and a
     * start that fails validation or parsing leaves it false.
     */
    protected boolean started;

    /**
     * Base URL from squid.baseUrl with one trailing slash removed; when non-empty,
     * buildParamsForSSOUrl joins it with the request's relative path to form the return URL.
     */
    protected String squidUrl;

    /**异步通知IDS超时*/
    protected AsyncTimeoutNotifier asyncNotifier;

    /**
     * Whitespace-separated parts of host in file order; each becomes one entry of socketAddrs, and
     * getHosts and getHostIPs both return this same array.
     */
    protected String[] hostIPs;

    /**
     * Starts as an empty array so getIDSConnectAddrs returns an array rather than null before the
     * first parse.
     */
    protected SocketAddr[] socketAddrs = new SocketAddr[0];

    protected boolean isHTTPSocket;

    boolean readSameDomainConfigFromLocal ; // true：同域登录config是从本地配置文件中读取；false：从IDS读取
    
    /**
     * 同域SSO相关配置
     */
    private boolean idsSupportSDSSO ;//IDS是否支持同域SSO
    private boolean appSupportSDSSO;//协作应用是否支持同域SSO
    private String sdSSOCommonCookieDomain; //同域SSO的Cookie域
    /**
     * Cookie path for the shared same-domain cookie, taken from sso.samedomain.cookie_path when
     * the file carries the same-domain settings, otherwise from entry 3 of the command 92 reply.
     */
    private String sdSSOCommonCookiePath;
    /**
     * Cookie path on the server side, taken from sso.samedomain.ids_cookie_path or from entry 4 of
     * the command 92 reply, by the same rule as the shared cookie settings.
     */
    private String sdSSOIDSCookiePath;
    private String originalClientIPHttpHeaderToken; //get current client ip from HTTP Header
    private String originalHostHttpHeader ;//get current host from HTTP Header
    /**
     * Runs the asyncNotifier. It is null until start gets past validation and parsing, which is
     * why stop checks it before interrupting.
     */
    private Thread notifyThread;
    //匿名Session标志
    String anonymousFlag;

    boolean continueLocalLoginIfUserNotFoundOnIDS; //如果通过IDS Server无法找到用户，是否继续使用原来的登陆/验证逻辑

    String selfLoginPageUserNameField;//用户扭送到IDS Server的用户名变量名
    String coAppSelfLoginActionURL; //协作应用自己的登陆action,选配参数
    String selfLoginPagePasswordField;//用户扭送到IDS Server的密码变量名
    boolean needSavePostParamAndPostBack;//是否当用户的Post数据后，登陆成功后将原有Post数据Post回来器Action

    /**
     * 应用在首次访问跳转到IDS时返回的URL前缀
     */
    String appFirstRedirectToIDSReturnUrlPrefix ;
    /**
     * Created and started at the end of start; isSSOServerAlive reads it, so that getter only
     * works once a start has got this far.
     */
    ServerStatusWatcher serverStatusWatcher;

    //标志配置文件是否已经加载完毕
    private boolean inited;
    
    private int appAuthBy; //首次从IDS获取后缓存
    private String appCharset;
    /**
     * Charset the server uses for packet text. It is empty until getIdmServerCharset stores the
     * server's answer or the GBK fallback, after which every request is built with it.
     */
    private String idmServerCharset;

    //added for coapp autoregister
    protected String coAppVersion;
    /**
     * Application type sent with the registration and sync commands; only "portal" and "portalpub"
     * let shouldNotifyIdsToAddCoApp return true.
     */
    protected String coAppType;
    /**
     * Root URL of the application, sent only with command 101 when the application registers
     * itself on first start.
     */
    protected String coAppRootUrl;
    /**
     * Callback URL sent to the server with commands 101, 102 and 103, read from coApp.notifyUrl
     * with no default.
     */
    protected String notifyUrl;
    /**
     * From agent.first.start. It gates notifyIdsToAddCoApp, which writes the key back as false to
     * the file once the server confirms the registration.
     */
    private boolean agentFirstStart;
    /**
     * From coApp.group.synchronization; notifyIdsToConfigGroupSync refuses to send command 102
     * while it is false.
     */
    private boolean groupSynchronize;
    private boolean userSynchronize;
    
    /**
     * Classpath resource name given to the constructor. parseConfigFromFile loads this name, while
     * initAndStart, resetRTProps and the file-writing methods use the fixed
     * /trsids-agent.properties instead.
     */
    private String configFile;
    
    /**
     * Replaced on every start and returned by getPropertiesValidator, so callers see the validator
     * of the latest start attempt, or null before any start.
     */
    private IAgentPropertiesValidator agentPropertiesValidator;
    
    /**
     * sso总开关。
     */
	protected boolean switchOn;
    
    /**
     * Read by loginUser to decide whether a login request is pinned to the node named in the SSO
     * token.
     */
    private boolean socketCommunicationSessionSticky; //Socket通道配置是否支持session sticky

    String loginActionMethod;

    private static final String PLAIN_SOCKET = "plain";
    private static final String DUMMY_SSL = "dummySSL";
    private static final int EOF_CHAR = 25;

	public boolean isHTTPSocket() {
        return isHTTPSocket;
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public IAgent initAndStart() {
        // Once started, repeated calls return this without reloading; restart clears the flag
        // first.
        if(inited){
            return this;
        }
        // The agent's own log4j file is loaded before the first log line of this method, so the
        // messages that follow already use it.
        AgentBase.appendAgentLog4JConfig( LOG4J_CFG_FILE );

        LOG.info("begin to init and start agent with inited status["+inited+"]");

        // If the properties file cannot be read, props stays null and the switch stays off, so the
        // agent is returned unstarted and holds null properties.
        boolean switchOn = false;
        Properties props = null;
        // A missing or unreadable file is only logged here, unlike parseConfigFromFile, which
        // passes the same errors on to start.
        try {
            props = PropertyUtil.assertAndLoadFromResource(GeneralSSOFilter.class, "/trsids-agent.properties" );
        } catch (NoSuchFileException e) {
            LOG.error(e.getMessage(), e);
        } catch (FileReadException e) {
            LOG.error(e.getMessage(), e);
        }
        if(props != null){
        	//sso.on的默认值为true
        	switchOn = PropertyUtil.getPropertyAsBool(props, "sso.on", true);
        	LOG.debug("sso.on: " + switchOn);
        }

        // The factory may return another object than this. The host, port and name fields set
        // below are written on this object, while the switch, the properties and start go to the
        // returned agent; both are the same only when the factory returns this.
        IAgent agent = null;
        try {
            agent = AgentFactory.getInstance();
            LOG.info("TRSIDS Agent: " + agent);
        } catch (Exception e) {
            LOG.error("get TRSIDS Agent fail!", e);
        }
        // A factory failure is logged and becomes a null return, so callers of initAndStart must
        // check for null.
        if (agent == null) {
        	LOG.warn("agent is null!");
            return agent;
        }
        // With SSO switched off the agent keeps its properties for readers but start() is never
        // run, so no threads or sockets exist.
        if (!switchOn) {
        	agent.setProperties(props);
        	agent.setSSOSwitch(switchOn);
        	//此时的agent对象的props是有内容的。
            return agent; //sso.on=n，所以直接返回，不在执行agent的启动操作。
        }
        agent.setSSOSwitch(switchOn);

        //在成功获得agent实例后，填写成员信息，以备在部分方法（如agentInterface）中使用
        host = props.getProperty( "idm.server.host" );
        // 2005 is the default port when the key is missing or, depending on PropertyUtil, not a
        // number.
        port = PropertyUtil.getPropertyAsInt( props, "idm.server.port", 2005 );
        agentName = props.getProperty("agent.name");
        
        agent.start();
        // inited is set even when start() returned early on a failed check or parse; isStarted
        // tells the two apart.
        inited = true;

        LOG.info("init and start agent["+agent+"] successfully, with inited status["+inited+"]");
        return agent;
    }

    /** 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常 */
    public IAgent restart() {
        // inited must be cleared before initAndStart, otherwise it returns at once and nothing
        // restarts.
        this.inited = false;
        // stop() skips the notifier thread when start never reached it, so restart also works
        // after a failed start.
        this.stop();
        LOG.debug("init and restart agent!");
        return this.initAndStart();
    }

    /**子类开启Socket会话及维护线程*/
    protected abstract void onStart();
    /**子类最终关闭Socket会话及线程*/
    protected abstract void onStop();

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public final void start() {
        // A started agent ignores further calls; started is set only at the end, after threads
        // exist.
        if( started ) return;
        // A fresh validator is created before any parsing, so a failed check stops start before
        // configFile is read or any thread is started.
        agentPropertiesValidator = new FilterAgentPropertiesValidator();
        if(!agentPropertiesValidator.check()){
        	LOG.error("IDS Agent properties is not correct, Agent start failed !!!!!!!");
        	started = false;
        	return ;
        }
        try{
        	// Parsing loads configFile, applies loadProperties, builds the actor and splits the
        	// host list. Only IdMException is caught; a RuntimeException from init or from the
        	// actor creation leaves start and leaves started false.
        	parseConfigFromFile();
        }catch(IdMException idme){
        	LOG.error("parse trsids-agent.properties error, IDS Agent start failed!!!!!!", idme);
        	return;
        }
        
        LOG.info("TRS IDS Agent starting, connecting IDS Server: "+ host + ":"+ port + ", nSocket=" + nSocket );
        // An onStart failure is only logged; startup goes on, the notifier and watcher still run,
        // and started still becomes true.
        try {
            //子类开启Socket会话及线程
            onStart();
        } catch (Exception e) { //防御性编程
            LOG.error("onStart() fail! Maybe IDS Server not start yet!", e);
        }
        //通知超时线程
        asyncNotifier = new AsyncTimeoutNotifier(this);
        notifyThread = new Thread( asyncNotifier );
        // The thread name carries the agent name so several agents in one JVM can be told apart in
        // thread dumps.
        notifyThread.setName("TRSIDSAgent.AsyncTimeoutNotifier."+ agentName );
        notifyThread.start();
        
        serverStatusWatcher = new ServerStatusWatcher(this);
        serverStatusWatcher.start();
        
        started = true;
    }

    /**
     * The steps run in a fixed order: load the file, apply the settings, build the actor, then
     * split the hosts. The actor needs coAppActorClassName and the split needs host, and both are
     * set by loadProperties.
     */
    void parseConfigFromFile() throws IdMException{
        try {
            props = PropertyUtil.assertAndLoadFromResource( AgentBase.class, configFile);
        } catch (NoSuchFileException e) {
        	throw e;
        } catch (FileReadException e) {
        	throw e;
        }

        loadProperties( props );
        actorV2 = createServletAppActorV2();
        LOG.info("Create IServletApppActorV2 instance: " + actorV2);

        StringTokenizer hosts = new StringTokenizer(host);
        hostIPs = new String[hosts.countTokens()];
        int i = 0;
        while (hosts.hasMoreTokens()) {
            hostIPs[i] = hosts.nextToken();
            i++;
        }
        // socketAddrs is rebuilt as a new array here, so a second parse replaces the whole list
        // instead of adding to it.
        socketAddrs = new SocketAddr[hostIPs.length];
        for(int j =0;j<hostIPs.length;j++){
        	socketAddrs[j] = new SocketAddr(hostIPs[j], port);
        }
        // Only a case-insensitive "true" enables the HTTP socket mode; the default is "false".
        isHTTPSocket = "true".equals(props.getProperty("protocol.http","false").toLowerCase());
    
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public final void stop() {
        // started is cleared first so workers checking it stop taking new work before the subclass
        // closes its sockets.
        started = false;
        // interrupt only asks the notifier thread to end; stop does not wait for it, and the
        // thread field is not cleared, so a restart simply makes a new one.
        if (notifyThread != null) notifyThread.interrupt();
        //子类关闭
        onStop();
    }

    /**
     * Returns null on any failure (no response, error code, name mismatch or exception), so
     * callers cannot tell failure from no pending change.
     */
    public Properties getUpdateUser(String userName) {
        // With an empty name the request carries only the agent name; otherwise the agent name and
        // the user name. Both forms use command 7.
        try {
            ResponsePacket resp = null;
            if (StringHelper.isEmpty(userName)) {
                resp = getResponsePacket((byte) 7, new String[]{agentName});
            } else {
                resp = getResponsePacket((byte) 7, new String[]{agentName, userName});
            }
            if (resp == null) return null;
            // Only code 1 counts as success; every other code returns null without a log line,
            // which makes a refused request look like an empty answer.
            if (resp.getErrCode() != 1) return null;

            String revCoAppName = resp.getData((byte) 0);
            // Every sync reply echoes the application name first; a reply meant for another
            // application is discarded.
            if (!agentName.equals(revCoAppName)) {
                LOG.warn("expect coAppName="+ agentName + ", but recevd=" + revCoAppName);
                return null;
            }
            // Attributes come from entries 1 onward as key:value pairs, e.g. "email:a@b" gives key
            // email and value a@b.
            Properties props = getResponseProperties(resp);
            if (LOG.isDebugEnabled()) LOG.debug("get update user info: " + props);
            return props;
        } catch (Exception e) {
            LOG.error("auto sync_add user fail!", e);
            return null;
        }
    }
   @Override
    public SSOUser getUpdateSSOUser(String userName) {
        // A null lookup result passes through props2SSOUser as null, so callers receive null on
        // every failure path.
        Properties props = getUpdateUser(userName);
        return props2SSOUser(props);
    }
    
   @Override
   public SSOUser getUpdateSSOUser(String userName,String sourceName) {
       Properties props = getUpdateUser(userName,sourceName);
       return props2SSOUser(props);
   }
    
   private Properties getUpdateUser(String userName,String sourceName) {
       try {
           ResponsePacket resp = null;
           if (StringHelper.isEmpty(userName)) {
               resp = getResponsePacket((byte) 7, new String[]{agentName});
           } else {
               // sourceName is only sent together with a user name; with an empty name only the
               // agent name goes out and sourceName is dropped.
               resp = getResponsePacket((byte) 7, new String[]{agentName, userName,sourceName});
           }
           if (resp == null) return null;
           if (resp.getErrCode() != 1) return null;

           String revCoAppName = resp.getData((byte) 0);
           if (!agentName.equals(revCoAppName)) {
               LOG.warn("expect coAppName="+ agentName + ", but recevd=" + revCoAppName);
               return null;
           }
           Properties props = getResponseProperties(resp);
           if (LOG.isDebugEnabled()) LOG.debug("get update user info: " + props);
           return props;
       } catch (Exception e) {
           LOG.error("auto sync_add user fail!", e);
           return null;
       }
   }
   
    /**
     * Same flow as getUpdateUser but with command 5; unlike the update lookup, a null response is
     * logged before null is returned.
     */
    public Properties getNewUser(String userName) {
        try {
            ResponsePacket resp = null;
            if (StringHelper.isEmpty(userName)) {
                resp = getResponsePacket((byte) 5, new String[]{agentName});
            } else {
                resp = getResponsePacket((byte) 5, new String[]{agentName, userName});
            }
            if (resp == null) {
                LOG.warn("resp=null! skip.");
                return null;
            }
            if (resp.getErrCode() != 1) return null;
            String revCoAppName = resp.getData((byte) 0);
            if (!agentName.equals(revCoAppName)) {
                // The stack of a fresh Exception is logged with the mismatch, so the log shows
                // which caller asked for the user.
                LOG.warn("expect coAppName="+ agentName + ", but recevd=" + revCoAppName, new Exception());
                return null;
            }
            Properties props = getResponseProperties(resp);
            // Logged at info level but only when debug is enabled.
            if (LOG.isDebugEnabled()) LOG.info("new user info: " + props);
            return props;
        } catch (Exception e) {
            LOG.error("auto sync_add user fail!", e);
            return null;
        }
    }
    @Override
    public SSOUser getNewSSOUser(String userName) {
        Properties props = getNewUser(userName);
        return props2SSOUser(props);
    }
    
   @Override
   public SSOUser getNewSSOUser(String userName,String sourceName) {
       Properties props = getNewUser(userName,sourceName);
       return props2SSOUser(props);
   }
   
   private Properties getNewUser(String userName,String sourceName) {
       try {
           ResponsePacket resp = null;
           if (StringHelper.isEmpty(userName)) {
               resp = getResponsePacket((byte) 5, new String[]{agentName});
           } else {
               // The source name follows the user name as a third entry and is sent only together
               // with a user name.
               resp = getResponsePacket((byte) 5, new String[]{agentName, userName,sourceName});
           }
           if (resp == null) {
               LOG.warn("resp=null! skip.");
               return null;
           }
           if (resp.getErrCode() != 1) return null;
           String revCoAppName = resp.getData((byte) 0);
           if (!agentName.equals(revCoAppName)) {
               LOG.warn("expect coAppName="+ agentName + ", but recevd=" + revCoAppName, new Exception());
               return null;
           }
           Properties props = getResponseProperties(resp);
           if (LOG.isDebugEnabled()) LOG.info("new user info: " + props);
           return props;
       } catch (Exception e) {
           LOG.error("auto sync_add user fail!", e);
           return null;
       }
   }
   
   /**
    * Shared conversion for every user lookup: null in gives null out, otherwise an SSOUser is
    * built from the properties and logged at debug level.
    */
   private SSOUser props2SSOUser(Properties props){
       if(props == null){
           return null;
       }
       SSOUser  ssoUser = new SSOUser(props);
       LOG.debug("SSOUser: "+ssoUser);
       return ssoUser;
   }
   
   /**
    * Group counterpart of props2SSOUser, with the same null rule and no logging.
    */
   private SSOGroup props2SSOGroup(Properties props){
       if(props == null){
           return null;
       }
       return new SSOGroup(props);
   }

   /**
    * Command 6; unlike the add and update lookups, the reply is read by
    * getResponsePropertiesByDelUser, so a reply holding only a bare user name still yields a
    * property.
    */
   public Properties getDelUser(String userName) {
       try {
           ResponsePacket resp = null;
           if (StringHelper.isEmpty(userName)) {
               resp = getResponsePacket((byte) 6, new String[]{agentName});
           } else {
               resp = getResponsePacket((byte) 6, new String[]{agentName, userName});
           }
           if (resp == null) return null;
           if (resp.getErrCode() != 1) return null;
           String revCoAppName = resp.getData((byte) 0);
           if (!agentName.equals(revCoAppName)) {
               LOG.warn("expect coAppName="+ agentName + ", but recevd=" + revCoAppName);
               return null;
           }
           Properties props = getResponsePropertiesByDelUser(resp);

           if (LOG.isDebugEnabled()) LOG.debug("del user info: " + props);
           return props;
       } catch (Exception e) {
           LOG.error("auto sync_del user fail!", e);
           return null;
       }
   }
   
   private Properties getResponsePropertiesByDelUser(ResponsePacket responsePacket){
       Properties props = new Properties();
       int tokenIndex = 0;
       int dataCount = responsePacket.getDataCountAsInt();
       // Index 0 is the echoed application name. With exactly two entries the second is taken as a
       // bare user name; otherwise entries are "key:value" pairs as in getResponseProperties.
       for(int i=1;i<dataCount; i++){
           //若只返回用户名，则传递参数为userName，否则按照用户属性传递
           if(dataCount == 2){
               // E.g. entries ["oa","alice"] give userName=alice, while
               // ["oa","userName:alice","email:x"] give the keys userName and email.
               props.setProperty( "userName", responsePacket.getData(i));
           }else{
               tokenIndex = responsePacket.getData(i).indexOf(':');
               if( tokenIndex > 0){
                   props.setProperty(responsePacket.getData(i).substring(0, tokenIndex), 
                           responsePacket.getData(i).substring(tokenIndex+1));
               }
           }
       }
       return props;
   }
   
   /**
    * Builds the user locally from the given name; no command is sent to the server, and the result
    * carries only userName.
    */
   @Override
   public SSOUser getDelSSOUser(String userName){
       Properties props = new Properties();
       // A null name throws NullPointerException here, since Properties, a Hashtable, rejects null
       // values.
       props.put("userName", userName);
       return props2SSOUser(props);
   }
   
   @Override
   public SSOUser getDelSSOUser(String userName,String sourceName){
       Properties props = new Properties();
       // The puts are wrapped because a null name or source makes Properties throw; the error is
       // only logged, and the user is built from whatever was stored before the failing put.
       try{
           props.put("userName", userName);
           props.put("sourceName", sourceName);
       }catch(Exception e){
           LOG.error("Put userName["+userName+"] and sourceName["+sourceName+"]" +
           		" to properties fail! ", e);
       }

       return props2SSOUser(props);
   }
   
   /**
    * 根据组名获取新增的组
    */
   @Override
   public SSOGroup getNewSSOGroup(String groupName) {
       // Short form sending only the agent and group names with command 21.
       Properties props = getNewGroup(groupName);
       return props2SSOGroup(props);
   }

   /**
    * 根据组名,用户源名称及组DN获取新增的组
    */
   @Override
   public SSOGroup getNewSSOGroup(String groupName,String sourceName, String groupDN) {
       Properties props = getNewGroup(groupName,sourceName, groupDN);
       return props2SSOGroup(props);
   }
   
   /**
    * Command 21 carrying the group name, source name and DN as entries 1 to 3 after the agent
    * name.
    */
   private Properties getNewGroup(String groupName, String sourceName, String groupDN){
       try {
           ResponsePacket resp = getResponsePacket((byte) 21, new String[]{agentName, groupName, sourceName, groupDN});
           if(resp == null){
                   // A null reply is logged with the command number and all arguments before null
                   // is returned, unlike the update and delete group lookups.
                   LOG.error("Group:"+groupName+","+21+",agentName:"+
                         agentName+", sourceName: "+sourceName +", groupDN: "+groupDN+" is failed(resp == null).");
                return null;
              }
           if (resp.getErrCode() != 1) return null;
           String revCoAppName = resp.getData((byte) 0);
           if (!agentName.equals(revCoAppName)) {
               LOG.warn("expect coAppName="+ agentName + ", but received = " + revCoAppName);
               return null;
           }
           Properties props = getResponseProperties(resp);
           if (LOG.isDebugEnabled()) LOG.debug("new group info: " + props);
           return props;
       } catch (Exception e) {
           LOG.error("auto sync_add group fail!", e);
           return null;
       }
}
    /**
     * 根据组名获取更新的组
     */
    @Override
    public SSOGroup getUpdSSOGroup(String groupName) {
        Properties props =  getUpdateGroup(groupName);
        return props2SSOGroup(props);
    }

    /**
     * 根据组名,用户源名称及组DN获取更新的组
     */
     @Override
    public SSOGroup getUpdSSOGroup(String groupName,String sourceName, String groupDN) {
         Properties props = getUpdateGroup(groupName,sourceName, groupDN);
         return props2SSOGroup(props);
    }
    
    /**
     * Command 23; unlike the add lookup, each result is logged at info level whatever the debug
     * setting.
     */
    private Properties getUpdateGroup(String groupName, String sourceName, String groupDN) {
        try {
            ResponsePacket resp = getResponsePacket((byte) 23, new String[]{agentName, groupName, sourceName, groupDN});
            if (resp == null) return null;
            if (resp.getErrCode() != 1) return null;
            String revCoAppName = resp.getData((byte) 0);
            if (!agentName.equals(revCoAppName)) {
                LOG.warn("expect coAppName="+ agentName + ", but received = " + revCoAppName);
                return null;
            }
            Properties props = getResponseProperties(resp);
            LOG.info("update group info: " + props);
            return props;
        } catch (Exception e) {
            LOG.error("auto sync_update group fail!", e);
            return null;
        }
    }
    
    /**
     * 根据组名,用户源名称及组DN获取删除的组
     */
    @Override
    public SSOGroup getDelSSOGroup(String groupName,String sourceName, String groupDN)  {
        Properties props = getDelGroup(groupName,sourceName, groupDN);
        return props2SSOGroup(props);
    }
    
    /**
     * Command 22 with the same four entries as the add and update group lookups; results are
     * logged at info level.
     */
    private Properties getDelGroup(String groupName, String sourceName, String groupDN) {
        try {
            ResponsePacket resp = getResponsePacket((byte) 22, new String[]{agentName, groupName, sourceName, groupDN});
            if (resp == null) return null;
            if (resp.getErrCode() != 1) return null;
            String revCoAppName = resp.getData((byte) 0);
            if (!agentName.equals(revCoAppName)) {
                LOG.warn("expect coAppName="+ agentName + ", but received = " + revCoAppName);
                return null;
            }
            Properties props = getResponseProperties(resp);
            LOG.info("sync del group info: " + props);
            return props;
        } catch (Exception e) {
            LOG.error("auto sync_del group fail!", e);
            return null;
        }
    }
    
    /**
     * Converts entries 1..count-1 of a response into properties, splitting each at its first
     * colon; index 0 is always the echoed application name for the sync commands.
     */
    private Properties getResponseProperties(ResponsePacket responsePacket){
        Properties props = new Properties();
        int tokenIndex = 0;
        int dataCount = responsePacket.getDataCountAsInt();
        for (int i = 1; i < dataCount; i++) {
            tokenIndex = responsePacket.getData(i).indexOf(':');
            // Entries with no colon or a colon at position 0 are skipped, e.g. ":x" or "flag"; a
            // later duplicate key overwrites an earlier one.
            if (tokenIndex > 0) {
                props.setProperty(responsePacket.getData(i).substring(0, tokenIndex), responsePacket.getData(i).substring(tokenIndex + 1));
            }
        }
        return props;
    }

    /**
     * 根据组名获取删除的组
     */
    @Override
    public SSOGroup getDelSSOGroup(String groupName) {
        Properties props = getDelGroup(groupName);
        return props2SSOGroup(props);
    }

    /**
     * Short form of the command 21 lookup; its null-reply log line has no source or DN because
     * none are sent.
     */
    private Properties getNewGroup(String groupName){
    	try {
    		ResponsePacket resp = getResponsePacket((byte) 21, new String[]{agentName, groupName});
            if(resp == null){
            	LOG.error("Group:"+groupName+","+21+",agentName:"+
            			agentName+" is failed(resp == null).");
            	return null;
            }
    		if (resp.getErrCode() != 1) return null;
    		String revCoAppName = resp.getData((byte) 0);
    		if (!agentName.equals(revCoAppName)) {
    			LOG.warn("expect coAppName="+ agentName + ", but received = " + revCoAppName);
    			return null;
    		}
    		Properties props = getResponseProperties(resp);
    		if (LOG.isDebugEnabled()) LOG.debug("new group info: " + props);
    		return props;
    	} catch (Exception e) {
    		LOG.error("auto sync_add group fail!", e);
    		return null;
    	}
    }
    
    private Properties getDelGroup(String groupName) {
    	try {
    		ResponsePacket resp = getResponsePacket((byte) 22, new String[]{agentName, groupName});
    		if (resp == null) return null;
    		if (resp.getErrCode() != 1) return null;
    		String revCoAppName = resp.getData((byte) 0);
    		if (!agentName.equals(revCoAppName)) {
    			LOG.warn("expect coAppName="+ agentName + ", but received = " + revCoAppName);
    			return null;
    		}
    		Properties props = getResponseProperties(resp);
    		LOG.info("sync del group info: " + props);
    		return props;
    	} catch (Exception e) {
    		LOG.error("auto sync_del group fail!", e);
    		return null;
    	}
    }
    
    private Properties getUpdateGroup(String groupName) {
        try {
            ResponsePacket resp = getResponsePacket((byte) 23, new String[]{agentName, groupName});
            if (resp == null) return null;
            if (resp.getErrCode() != 1) return null;
            String revCoAppName = resp.getData((byte) 0);
            if (!agentName.equals(revCoAppName)) {
                LOG.warn("expect coAppName="+ agentName + ", but received = " + revCoAppName);
                return null;
            }
            Properties props = getResponseProperties(resp);
            LOG.info("update group info: " + props);
            return props;
        } catch (Exception e) {
            LOG.error("auto sync_update group fail!", e);
            return null;
        }
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public boolean notifyTimeout(String sessionId) {
        // Synchronous path of the timeout notice: command 3 with the agent name and session id,
        // true only for code 1, and every failure is logged and gives false.
        ResponsePacket resp = null;
        try {
            resp = getResponsePacket((byte) 3, 
                    new String[]{agentName, sessionId});
        } catch (Exception e) {
            LOG.error( sessionId +" timeout error!", e );
            return false;
        }
        if(resp == null){
            LOG.error( sessionId +" timeout error: resp=null!" );
            return false;
        }
        if(resp.getErrCode() == 1){
            return true;
        }else{
            LOG.error(sessionId +" timeout fail!" );
            return false;
        }
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    final public void asyncNotifyTimeout(String sessionId) {
        // Called before start or after a start that failed early, the notification is dropped
        // without a log line.
        if(asyncNotifier == null) return;
        asyncNotifier.addNotify( sessionId );
    }

    /**
     * @see com.calbedor.idm.interact.agent.IAgent#getGlobalLoginUrl()
     */
    public String getGlobalLoginUrl(){
        // Lazy: the first call asks the server when the URL was not configured; a null answer from
        // the server is not cached and will be fetched again.
        if(this.globalLoginUrl == null){
            // getSSOURLfromIDS throws RuntimeException when the server cannot be reached or
            // refuses, and that exception reaches callers of this getter.
            this.globalLoginUrl = this.getSSOURLfromIDS();
            LOG.info("globalLoginUrl="+ globalLoginUrl);
        }
        return this.globalLoginUrl;
    }
    
    /**
     * @return the proxyGlobalLoginUrl
     */
    public String getProxyGlobalLoginUrl() {
		return proxyGlobalLoginUrl;
	}
   /***
    * 从 IDS Server 拿到同域SSO的相关配置
    */
    protected void getSameDomainSSOInfoFromIDS(){
    	// Skips the server request when the file already supplied the same-domain settings;
    	// loading from file sets that flag.
    	if(this.readSameDomainConfigFromLocal){ //如果之前已经从配置文件中读取，直接返回
    		LOG.debug("Already read same domain sso config from trsids-agent.properties, so will not ask IDS Server again, return");
    		return;
    	}
        
        try{
            // Command 92 carries only the agent name; on code 1, entries 0 to 4 are ids support,
            // app support, cookie domain, cookie path and server cookie path, in that order.
            ResponsePacket resp = getResponsePacket((byte) 92, new String[]{agentName});
            if(resp == null) {
            	LOG.error("Get same domain info from IDS, response from IDS is null");
            	return;
            }
            // The codes -1 and -101 both fit in a byte, so comparing this byte with those int
            // literals matches them exactly.
            byte idsResponseCode = resp.getErrCode();
            LOG.debug("IDS Response code is: "+idsResponseCode);
            
            if( idsResponseCode == 1){
                String idsSupportSDSSOString = resp.getData((byte) 0);
                String coAppSupportSDSSOString = resp.getData((byte) 1);
                String commonDomain = resp.getData((byte) 2);
                String commonPath = resp.getData((byte) 3);
                String idsPath = resp.getData((byte) 4);
                LOG.info("Get message from ids success, " 
                        +"idsSupportSDSSOString: "+idsSupportSDSSOString
                        +"; coAppSupportSDSSOString: "+coAppSupportSDSSOString
                        +";commonDomain: "+commonDomain+";commonPath: "+commonPath
                        +";idsPath: "+idsPath);
                
                this.sdSSOCommonCookieDomain = commonDomain;
                this.sdSSOCommonCookiePath = commonPath;
                this.sdSSOIDSCookiePath = idsPath;
                
                try{
                    // Boolean construction accepts only "true" ignoring case, so any other string,
                    // including null, gives false without throwing.
                    this.idsSupportSDSSO = new Boolean( idsSupportSDSSOString ).booleanValue();
                    this.appSupportSDSSO = new Boolean( coAppSupportSDSSOString ).booleanValue();
                }catch(Exception e){
                    this.idsSupportSDSSO = false;
                    this.appSupportSDSSO = false; 
                    LOG.error("Change supportSDSSOString to boolean error, supportSDSSO set to false now",e);
                }
                LOG.info("SameDomain parameter in Agent, IDS SupportSDSSO: "
                        +this.idsSupportSDSSO 
                		+"; App supportSDSSO: "
                        +this.appSupportSDSSO
                        +";sdSSOCommonCookieDomain: "+this.sdSSOCommonCookieDomain
                        +";sdSSOCommonCookiePath: "+this.sdSSOCommonCookiePath
                        +";sdSSOIDSCookiePath: "+this.sdSSOIDSCookiePath);
                return;
            }
            if( idsResponseCode == -1){
                LOG.error("AgentName sent to IDS Server is null, please check " +
                		" agent.name is correct in your trsids-agengt.properties");
            	return ;
            }
            if( idsResponseCode == -101 ){
                LOG.error("CoAppName["+this.agentName+"] is not exist in IDS, " +
                		"please check agent.name is correct in your trsids-agengt.properties");
            	return ;
            }
            
            // Any other code leaves all earlier same-domain fields unchanged, so the agent keeps
            // whatever values it had.
            LOG.error("Get same domain info from IDS fail");
        }catch(Exception e){
            LOG.error("Get same domain info from IDS error", e);
        }
        
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public void updateSSOURL( String ssoUrl ){
        // An empty or null URL means re-fetch from the server; anything else replaces the cached
        // value.
        if(ssoUrl == null || ssoUrl.length() ==0){
            // When the fetch throws, the assignment never happens and the previous URL stays
            // cached.
            this.globalLoginUrl = this.getSSOURLfromIDS();
        }else{
            this.globalLoginUrl = ssoUrl;
        }
    }

    private String getSSOURLfromIDS(){
        try{
            ResponsePacket resp = getResponsePacket((byte) 91, new String[]{agentName});
            // A missing or failed response throws RuntimeException; an empty URL in a successful
            // response only logs and returns null.
            if(resp == null || resp.getErrCode() != 1) {
                throw new RuntimeException("无法获取SSOURL!");
            }
            // Entry 0 holds the URL; getIdsContextPath and getRegUserFullUrl later derive other
            // server paths from it.
            String ssoUrl = resp.getData((byte) 0);
            if(!StringHelper.isEmpty( ssoUrl )){
            	return ssoUrl;
            }
            LOG.error("Get SSOUrl from IDS is null, please login IDS Console to check whether sso url is configurated",new Throwable());
            return null;
        }catch(IOException e){
            LOG.error("fail to get SSOURL!", e);
            throw new RuntimeException("无法获取SSOURL!", e);
        }catch(IdMException e){
            LOG.error("fail to get SSOURL!", e);
            throw new RuntimeException("无法获取SSOURL!", e);
        }
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public boolean isAllowAnonymous() {
        return allowAnonymous;
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public String getCoAppActorClassName() {
        return coAppActorClassName;
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public IWebCoAppActor getWebAppActor() {
        return appActor;
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public IServletAppActorV2 getServletAppActorV2() {
        return actorV2;
    }

    /**
     * Any of the three actor kinds is adapted up to the V2 interface and wrapped; a class that
     * cannot be loaded leaves obj null, which falls into the unknown-type branch and throws.
     */
    private IServletAppActorV2 createServletAppActorV2(){
        Object obj = null;
        try{
            // Class.forName uses this class's loader and newInstance needs a public no-argument
            // constructor; any failure, even an Error, is caught, printed to standard error and
            // logged.
            obj = Class.forName( coAppActorClassName ).newInstance();
        }catch( Throwable t ){
            System.err.println("createServletAppActor: [ "+ coAppActorClassName +" ] fail!");
            t.printStackTrace( System.err );
            LOG.error("createServletAppActor: [ "+ coAppActorClassName +" ] fail!", t );
        }
        // IServletAppActor is tested first, so a class implementing both the old and the V2
        // interface is adapted as the old kind.
        if(obj instanceof IServletAppActor){
            return new ServletAppActorV2Wrapper(new LegacyActorAdapterV2((IServletAppActor)obj),this);
        } else if (obj instanceof IWebCoAppActor) {
            return new ServletAppActorV2Wrapper(new LegacyActorAdapterV2(new LegacyActorAdapter((IWebCoAppActor)obj)),this);
        } else if(obj instanceof IServletAppActorV2) {
            return new ServletAppActorV2Wrapper((IServletAppActorV2)obj,this);
        } else {
        	LOG.error( "created Actor type is unknown, coAppActorClassName: "+ coAppActorClassName + ",type: "+ obj );
            throw new RuntimeException("created Actor type is unknown, coAppActorClassName: "+ coAppActorClassName+",type: "+ obj );
        }
    }
    /**
     *
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     * @see com.calbedor.idm.interact.agent.IAgent#getIgnoreUrlPrefixes()
     */
    public String[] getIgnoreUrlPrefixes() {
        // The comma-separated list is read from props on every call, so a reload through
        // resetRTProps shows up at once without restarting.
        return PropertyUtil.getPropertyAsStrAry( props, "ignoreUrl.prefix",",");
    }

    /**
     * 得到配置的默认登录地址，使IDS登录POST默认地址可以配置
     * 
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     * @see com.calbedor.idm.interact.agent.IAgent#getLoginActionUri()
     */
    public String getLoginActionUri() {
        // Default "/login" when loginAction.uri is missing; the value comes back untouched, even
        // when it lists several URIs.
        String loginAction = PropertyUtil.getTrimString( props, "loginAction.uri", "/login");
        return loginAction;
    }

    /**
     * agent中提供LOGOUT方法来简化应用的登出向导，一个系统只能有一个LOGOUT URI，故不需要提供多组数据
     * @return
     */
    String getLogoutUri() {
        // Returns the raw value; with several comma-separated URIs configured the whole string
        // comes back, while getLogoutURIs splits it.
        String logoutUri = PropertyUtil.getTrimString( props, "logout.uri", "/logout.jsp");
        return logoutUri;
    }

    /**
     * 添加agent自己的log4j配置文件
     * @param cfgFileInClassPath 相对于该jar包的路径，需要以"/"打头
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public static void appendAgentLog4JConfig( String cfgFileInClassPath ){
        // configureAndWatch also starts a log4j watchdog thread that reloads the file when it
        // changes; a resource that resolves to no path is skipped.
        String agentLog4JFile = ResourceUtil.getFullPath( AgentBase.class, cfgFileInClassPath );
        if(agentLog4JFile != null){ //尝试从自己的包中读取配置信息
            //add默认配置文件
            PropertyConfigurator.configureAndWatch( agentLog4JFile );
        }
    }

    public String toString(){
        StringBuffer sb = new StringBuffer(256);
        sb.append(super.toString() );
        sb.append(". agentName=").append(agentName );
        sb.append("; props=").append( props );

        sb.append(". [buildinfo]=").append(AgentVersion.getReleaseInfo());
        return sb.toString();
    }

    /**
     * 传入配置文件
     * @throws IdMException 
     */
    public AgentBase(String cfgFile) throws IdMException {
        // Only stores the file name; nothing is loaded and no field is checked until start runs
        // parseConfigFromFile.
        configFile = cfgFile;
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public boolean logout(String sessionId) throws IOException{
        // IOException is rethrown so callers see transport failures, while any other exception is
        // logged and ends as false.
        ResponsePacket resp = null;
        try {
            // Command 2 with the agent name and the session id; only code 1 counts as a successful
            // logout.
            resp = getResponsePacket((byte) 2,
                    new String[]{agentName, sessionId});
        } catch (IOException e) {
            throw e;
        }catch (Exception e) {
            LOG.error("logout fail! sessId=" + sessionId + ", err=" + e);
        }
        boolean result = (resp != null && resp.getErrCode() == 1);
        if(!result) LOG.warn("logout fail! sessId=" + sessionId + ", resp=" + resp);
        return result;
    }


    /**
     * The subclass sends one encoded request and returns the raw reply together with the node that
     * handled it.
     */
    protected abstract TransferResult doTransfer(byte[] data)throws IOException, ClientTransferException;

    /**
     * nodeKey names a server node to pin the request to; null lets the subclass choose.
     */
    protected abstract TransferResult doTransfer(byte[] data, String nodeKey)throws IOException, ClientTransferException;

    ResponsePacket getResponsePacket(byte cmd, String[] data) throws IOException, IdMException {
        return getResponsePacket(cmd, data, null);
    }

    ResponsePacket getResponsePacket(byte cmd, String[] data, String nodeKey) throws IOException, IdMException {
        ResponseResult responseResult = getResponseResult(cmd, data, nodeKey);
        // A null ResponseResult becomes a null packet here, which is why most callers check resp
        // for null.
        if (responseResult == null) {
            LOG.warn("get responseResult is null by cmd["+cmd+"], data["+data+"], nodeKey["+nodeKey+"]");
            return null;
        }
        return responseResult.getResponsePacket();
    }

    /**
     * Convenience overload with no node key, so the transfer layer picks the node.
     */
    ResponseResult getResponseResult(byte cmd, String[] data) throws IdMException, IOException {
        return getResponseResult(cmd,data,null);
    }

    // 在Agent和IDS server进行信息交换时对传递的参数是否需要当做某个idmServerCharset信息处理，默认为true

    ResponseResult getResponseResult(byte cmd, String[] data, String nodeKey, boolean shouldGetIdmServerCharset) throws IdMException, IOException {
        // Without the server charset flag the packet is built with a null charset; commands that
        // fetch the charset itself or run at startup pass false so they do not recurse into
        // getIdmServerCharset.
        RequestPacket req = new RequestPacket(cmd, data, null);
        if (shouldGetIdmServerCharset) {
            // On the first charset-aware request of a run this may first send command 105, so that
            // request costs two round trips.
            req = new RequestPacket(cmd, data, getIdmServerCharset());
        }

        // doTransfer picks the node when nodeKey is null; the node it actually used comes back in
        // the result so callers can retry on the others.
        TransferResult tr = doTransfer(req.toBytes(), nodeKey);
        byte[] bytesResp = tr.getBytes();
        ProtocolPacket packet = PacketUtil.parseFromBytes(bytesResp);
        // Anything other than a ResponsePacket is turned into an IOException carrying the raw
        // bytes.
        if (!(packet instanceof ResponsePacket)) {
            LOG.error("received: ["+packet+"] not a ResponsePacket! request cmd="+cmd+", data="
                    + StringHelper.toString( data) + "; bytesResp: [" + StringHelper.toString(bytesResp)+"]",new Exception() );
            throw new IOException("Received Packet is not a IDS ResponsePacket! ["+StringHelper.toString(bytesResp)+"]");
        }
        if(LOG.isDebugEnabled()){
            LOG.debug("receive packet = "+ packet + " with shouldGetIdmServerCharset[" + shouldGetIdmServerCharset + "], idmServerCharset["+idmServerCharset+"]");
        }
        ResponsePacket resPacket = (ResponsePacket)packet;
        // A command mismatch is only logged and the response is still returned to the caller.
        if(cmd != resPacket.getProcessCommand()){
            LOG.error("request/response not match! reqCmd="+ cmd + ", respCmd=" + resPacket.getProcessCommand(), new Exception() );
        }
        // The node key that served the request travels with the packet, so findLoginSSOUser can
        // leave that node out when it retries.
        return new ResponseResult(resPacket,tr.getNodeKey());
    }

    /**
     * All ordinary commands go through this overload and so are encoded with the server's charset.
     */
    ResponseResult getResponseResult(byte cmd, String[] data, String nodeKey) throws IdMException, IOException {
        return getResponseResult(cmd,data,nodeKey,true);
    }

    protected abstract void onLoadProperties();

    /**
     * load及reset时需要加载的属性以设置
     */
    void loadProperties(Properties props) {
        // Runs on start and on every reload and overwrites most options it reads, so a key removed
        // from the file falls back to its default on the next reload.
        String idm_ServerHost, coAppName;

        coAppName = props.getProperty( "agent.name" );
        idm_ServerHost = props.getProperty( "idm.server.host" );
        int idm_SocketServerPort = PropertyUtil.getPropertyAsInt( props, "idm.server.port", 2005);

        // init throws RuntimeException for an empty name or host or a port outside 1025..65535, so
        // loading stops before any other field changes.
        init( coAppName, idm_ServerHost, idm_SocketServerPort);
        nSocket = PropertyUtil.getPropertyAsInt( props, "idm.sockets.amount",5);
        // The socket count is clamped to 1..100; a configured 0 becomes 1 and 500 becomes 100.
        if(nSocket > 100){
            nSocket = 100;
        }else if(nSocket < 1){
            nSocket = 1;
        }
        // Subclass hook runs after name, host, port and socket count are set but before the
        // remaining options, so it can only rely on those.
        onLoadProperties();
        // Only exactly "y" after trimming allows anonymous users; "Y" or "yes" do not.
        allowAnonymous = ("y".equals( PropertyUtil.getTrimString(props, "allow.anonymous","")) );
        // Empty by default; an empty class name makes createServletAppActorV2 throw, which stops
        // start.
        coAppActorClassName =PropertyUtil.getTrimString( props, "coAppActor.className","");
        // One trailing slash is dropped, e.g. "base/app/" becomes "base/app".
        squidUrl = parseSquidBaseUrl( props,"squid.baseUrl" );
        // The anonymous session key is per application, e.g. agent.name "oa" gives
        // "com.calbedor.idm.gSessionId.oa".
        anonymousFlag = "com.calbedor.idm.gSessionId."+agentName ;

        continueLocalLoginIfUserNotFoundOnIDS = PropertyUtil.getPropertyAsBool(props,
                                                  "sso.ifUserNotExistOnIDS.useLocalLoginLogic", false);

        selfLoginPageUserNameField = PropertyUtil.getTrimString(props, "sso.selfLoginPage.userName.field", "userName");
        selfLoginPagePasswordField = PropertyUtil.getTrimString(props, "sso.selfLoginPage.password.field", "password");
        coAppSelfLoginActionURL = PropertyUtil.getTrimString(props, "sso.ifUserNotExistOnIDS.selfLoginPage.action.url", "");
        needSavePostParamAndPostBack = PropertyUtil.getPropertyAsBool(props, "afterLoginOk.needPostBack", false);
        // A blank or missing ssoUrl leaves globalLoginUrl null, which makes getGlobalLoginUrl ask
        // the server lazily.
        globalLoginUrl = PropertyUtil.getTrimString(props, "ssoUrl", null);
        proxyGlobalLoginUrl = PropertyUtil.getTrimString(props,"ssoUrl.proxy", null);
        this.socketCommunicationSessionSticky = PropertyUtil.getPropertyAsBool(props, "socket.sessionSticky", false);
        this.originalClientIPHttpHeaderToken =  PropertyUtil.getTrimString(props, "http.headers.originalClientAddr",null);
        this.originalHostHttpHeader =  PropertyUtil.getTrimString(props, "http.headers.originalHost",null);

        appFirstRedirectToIDSReturnUrlPrefix = PropertyUtil.getTrimString(props, "sso.crossdomain.first_redirect_surl_prefix", "");
        
        //for coapp auto register...with other agent-extension properties
        coAppVersion = PropertyUtil.getTrimString(props, "coApp.version", null);
        coAppType    = PropertyUtil.getTrimString(props, "coApp.type",    null);
        coAppRootUrl = PropertyUtil.getTrimString(props, "coApp.rootUrl", null);
        notifyUrl    = PropertyUtil.getTrimString(props, "coApp.notifyUrl", null);
        agentFirstStart = PropertyUtil.getPropertyAsBool(props, "agent.first.start", false);
        groupSynchronize = PropertyUtil.getPropertyAsBool(props, "coApp.group.synchronization", false);
        userSynchronize = PropertyUtil.getPropertyAsBool(props, "coApp.user.synchronization", false);
        
        // -1 means unknown; getAuthBy then asks the server once and caches the answer.
        appAuthBy = PropertyUtil.getPropertyAsInt(props, "coApp.auth.by", -1);

        //以下是支持同域SSO的参数，如果配置文件中有以下参数，读本地配置文件即可，不需要去IDS拿配置。
        String idsSupportSDSSOString = PropertyUtil.getTrimString(props, "sso.samedomain.ids_supported", null);
        String appSupportSDSSOString = PropertyUtil.getTrimString(props, "sso.samedomain.agent_supported", null);
        // Same-domain settings are taken from the file only when both support flags are present;
        // then the server is never asked for them.
        if(!StringHelper.isEmpty(idsSupportSDSSOString) && !StringHelper.isEmpty(appSupportSDSSOString)){
            // The values are read again as booleans; the string checks above only decide whether
            // the file takes over from the server.
            this.idsSupportSDSSO = PropertyUtil.getPropertyAsBool(props, "sso.samedomain.ids_supported", false);
            this.appSupportSDSSO = PropertyUtil.getPropertyAsBool(props, "sso.samedomain.agent_supported", false);
            
            this.sdSSOCommonCookieDomain = PropertyUtil.getTrimString(props, "sso.samedomain.cookie_domain", null);
            this.sdSSOCommonCookiePath = PropertyUtil.getTrimString(props, "sso.samedomain.cookie_path", null);
            this.sdSSOIDSCookiePath = PropertyUtil.getTrimString(props, "sso.samedomain.ids_cookie_path", null);
            
            // The flag is never reset in this method, so once set, later reloads without these
            // keys still keep the server from being asked.
            this.readSameDomainConfigFromLocal = true;
        }
    }
    void resetRTProps() throws IdMException{
        // Always reloads the fixed "/trsids-agent.properties" resource, not the configFile given
        // to the constructor.
        props = PropertyUtil.assertAndLoadFromResource(AgentBase.class, "/trsids-agent.properties");
        LOG.debug("reload agent properties["+props+"]");
        loadProperties( props );
        // parseSquidBaseUrl already ran inside loadProperties, so this second call stores the same
        // value again.
        squidUrl = parseSquidBaseUrl( props,"squid.baseUrl" );
    }

    /**
     * Removes only one trailing slash, e.g. "a//" becomes "a/"; a missing key gives an empty
     * string.
     */
    private String parseSquidBaseUrl(Properties props,String key){
        String baseUrl = PropertyUtil.getTrimString(props,key, "");
        if (baseUrl != null && baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }
    private void init(String coAppName, String host, int port) {
        if (StringHelper.isEmpty(coAppName)) {
            throw new RuntimeException( "the config option 'agent.name' is empty!" );
        }
        if (StringHelper.isEmpty(host)) {
            throw new RuntimeException( "the config option 'idm.server.host' is empty!" );
        }
        // Valid ports are 1025..65535; the message text says an exclusive upper bound but 65535 is
        // accepted.
        if (port <= 1024 || port > 65535) {
            throw new RuntimeException(
                "the value of 'idm.server.port' is invalid: "+port+". (should: 1024 < x < 65535)" );
        }
        // Fields change only after all three checks pass, so a rejected value leaves the previous
        // name, host and port in place.
        agentName = coAppName;
        encryptAgentName = Base64Util.encode( coAppName );
        this.host = host;
        this.port = port;
    }
    
    /**
     * @param serverInfo
     */
    public void setServerInfo(String serverInfo){
        this.serverInfo = serverInfo;
    }
	/**
	 * 用于web项目，是否使用SSO总开关。
	 * @param ssoSwitch
	 */
	public void setSSOSwitch(boolean ssoSwitch){
		this.switchOn = ssoSwitch;
	}
	/**
	 * 通过ssoSessionId获得登录用户信息
	 */
	public SSOUser findSSOUser(String ssoSessId, String coSessId, String clientIp)  throws IdMException, IOException{
		// Uses command 10, which may throw NoSuchSSOIDException or IdMException; see
		// findUserBySSOSessionId for the codes.
		Properties props = this.findUserBySSOSessionId(ssoSessId, coSessId, clientIp);
		return props2SSOUser(props);
	}
	/**
	 *  通过本地sessionId获得登录用户信息
	 *
	 * @param sessionId
	 */
	public SSOUser findSSOUserByLocalSessionId(String sessionId) throws IOException, IdMException{
		// Looks the user up by the application's own session id with command 1; code 11 and a
		// session id mismatch give null.
		Properties props = this.findUserInSession(sessionId);
		return props2SSOUser(props);
	}

	/**
	 * 从ssoSessionId中的NodeKey所指节点获取指定用户，如果与该节点通信失败，则按本地sessionId查找。
	 * @param ssoSessionId
	 * @param coSessionId
	 */
	public SSOUser findSSOUserFromNode(String ssoSessionId, String coSessionId) throws IdMException, IOException{
		// Both ids are required here, even though the SSO token is only used to pick the node.
		if(ssoSessionId == null || coSessionId == null){
			throw new IllegalArgumentException("ssoSessionId or coSessionId is null!");
		}
		// For a token like "abc.n1" the key is ".n1"; a token with no dot goes straight to the
		// lookup by local session.
		String nodeKey = extractNodeKeyFromSSOSessionId(ssoSessionId);
        if ( StringHelper.isEmpty(nodeKey) ){
            return findSSOUserByLocalSessionId(coSessionId);
        }
        //根据nodeKey和coSessionId取指定的用户信息。
        ResponsePacket resp = null;
        try {
            resp = getResponsePacket((byte) 1,
                    new String[]{agentName, coSessionId},nodeKey);
        } catch (IOException e) {
        	//精确到nodeKey获取用户失败，走原有逻辑效果一样。
            LOG.error("findSSOUserFromNode() fail! so try normal findSSOUser(). ssoSessionId="
                    + ssoSessionId + ", coSessionId=" + coSessionId, e);
            // Talking to that one node failed, so the lookup repeats with no node key and lets the
            // transfer layer choose.
            return findSSOUserByLocalSessionId(coSessionId);
        }
        // Code 11 returns null directly; any other code goes to parseUserProps, which throws for
        // 12 and unknown codes. resp is dereferenced without a null check here.
        if(resp.getErrCode() == 11){
            LOG.info("ssoSessionId="+ssoSessionId+", coSessionId="+coSessionId
                    +", respCode="+resp.getErrCode()+"! "+StringHelper.toString(resp.toBytes()));
            return null;
        }else{
            Properties props = parseUserProps(resp, coSessionId);
        	return props2SSOUser(props);
        }
	}
	 /**
     * 通过ssoSessionId获取nodeKey
     * @param ssoSessionId
     * @return
     */
    public static String extractNodeKeyFromSSOSessionId(String ssoSessionId){
        // "ssoTokenCreateNew" is the placeholder token loginUser sends when the caller has none,
        // so it never carries a node key.
        if(StringHelper.isEmpty(ssoSessionId) || "ssoTokenCreateNew".equals(ssoSessionId)){
            if(LOG.isDebugEnabled()){
              LOG.debug("get ssoSessionId["+ssoSessionId+"] is empty, can not get nodeKey, return directly!");  
            }
            return null;
        }
        // lastIndexOf means only the part after the final dot counts, so "a.b.c" yields ".c".
        int pos = ssoSessionId.lastIndexOf('.');
        // A dot at the end (e.g. "abc.") yields no key; otherwise the returned key keeps the
        // leading dot, so "abc.n1" gives ".n1", and this is the form passed as nodeKey to the
        // transfer layer.
        if(pos == -1 || pos == ssoSessionId.length()-1 ){
        	return null;
        }
        return ssoSessionId.substring(pos);
    }

    /**   
     * @see com.calbedor.idm.interact.agent.IAgent#loginUser(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public LoginResult loginUser(String ssoSessionId,String coSessionId, String userName,String
            passwd, String sourceName,String clientIP) {

        // The password is left out of this log line, while user name, source, session ids and
        // client IP are written.
        if(LOG.isDebugEnabled())
            LOG.debug("user login, userName=" + userName + ",sourceName="+sourceName+",gSessionId=" + ssoSessionId + ",coSessionId="+
                    coSessionId + ",clientIP=" + clientIP);
        // An empty user source falls back to the built-in "ids_internal" source.
        if(StringHelper.isEmpty(sourceName)){
            sourceName = "ids_internal";
        }

        // With no token, the placeholder "ssoTokenCreateNew" tells the server to create a new SSO
        // session.
        if(StringHelper.isEmpty(ssoSessionId)){
            ssoSessionId = "ssoTokenCreateNew";
            if(LOG.isDebugEnabled()){
                LOG.debug("agent can not get ssoToken, so ask idmServer to create new with token["+ssoSessionId+"]");
            }
        }

        // Name and password are checked before any network call, so blank input never reaches the
        // server; the defaults for source and token above are set first.
        LoginResult lr = new LoginResult();
        if( StringHelper.isEmpty(userName) ) {
            lr.setSuccess( false );
            lr.setFailInfo( "您的用户名不能为空" );
            return lr;
        }
        if( StringHelper.isEmpty(passwd) ) {
            lr.setSuccess( false );
            lr.setFailInfo( "您的密码不能为空" );
            return lr;
        }

        ResponsePacket resp = null;
        try {
            // The node key is taken after the placeholder substitution, so an empty token never
            // pins a node.
            String nodeKey = extractNodeKeyFromSSOSessionId(ssoSessionId);
            
            // The request is pinned to the node named in the token only when the token carries a
            // node key and session stickiness is configured; otherwise the transfer layer chooses
            // the node.
            if (!StringHelper.isEmpty(nodeKey) && isSocketCommunicationSessionSticky()) {
            	// Data order for command 4: token, agent name, coSessionId, user name, password,
            	// client IP, source name.
            	resp = getResponsePacket((byte) 4,
                new String[]{ssoSessionId,agentName, coSessionId, userName, passwd, clientIP,sourceName},nodeKey); 
            } else {
            	resp = getResponsePacket((byte) 4,
                new String[]{ssoSessionId,agentName, coSessionId, userName, passwd, clientIP,sourceName}); 
            }
            
        } catch (Exception e) {
            // The password is masked in the log; the failure text handed back is the exception's
            // toString.
            LOG.error("login fail!(gId,coId,user,pwd,ip)="+
                ssoSessionId+','+coSessionId + ','+
                userName+","+"******"+","+clientIP, e);
            lr.setSuccess( false );
            lr.setFailInfo( e.toString() );
            return lr;
        }
        return buildLoginResult( lr,resp, ssoSessionId, coSessionId,
                                 userName, passwd, clientIP );
    }
    
    /**
     * Shared by both login commands and loginUser(token, coSessionId, clientIp); it fills lr in
     * place and returns the same object.
     */
    private LoginResult buildLoginResult(LoginResult lr,ResponsePacket resp,String ssoSessionId,String coSessionId, String userName,String
    passwd, String clientIP){

        if(resp == null) {
             lr.setSuccess( false );
             lr.setFailInfo( "得到的协议响应包为null!" );
             return lr;
         }
         String sdToken = null;
         if( resp.getErrCode() == 1 ) {
             lr.setSuccess( true );
             // Response layout on success: data 0 is the same-domain token, data 1 the
             // coSessionId, and data 2 onward are "key:value" user attributes.
             sdToken = resp.getData(0);
             // Only a token accepted by SameDomainSSOHelper is stored; otherwise lr holds no token
             // but success still stands.
             if(SameDomainSSOHelper.isSDTokenValid(sdToken))
             {
             	lr.setSdToken(sdToken);
             }

             String coSessionIdInResp = resp.getData(1);
             // The server must echo back the same coSessionId; on mismatch the IDS-side login
             // stands but the result reports failure so the application does not bind a foreign
             // session.
             if(!coSessionId.equals(coSessionIdInResp)){
                 lr.setSuccess( false );
                 lr.setFailInfo( "在IDS端登录成功，在应用[" + agentName + "]端登录失败，因为IDS端返回的应用SessionID["
                         + coSessionIdInResp + "]与应用出事的coSessionId["
                         + coSessionId + "]不一致" );
                 LOG.info("LoginResult is: " + lr);
                 return lr;
             }
             // Attributes start at index 2, after the token and the coSessionId.
             Properties props = getUserAsPropertiesFromReponse(resp, 2);
             if(props == null){
                 LOG.warn("User properties from IDSServer is null, so agent need to query userinfo by userName from IDS Server.");
                 
             }
             // An empty property set is treated like null and no SSOUser is attached; the
             // conversion is wrapped because older servers may send attributes SSOUser cannot
             // take.
             if(props != null && props.size()>0){
             	 try{
                 	SSOUser ssoUser = props2SSOUser(props);
                 	lr.setSSOUser(ssoUser);
             	 }catch(Exception ex){
             	 	LOG.warn("Turn User Properties to SSOUser error,this is maybe " +
                         "IDS Server version is lower than 3.5, User Properties is: "+props);
             	 }
             }
         }if(resp.getErrCode() != 1) {
             // This branch is a separate test, not an else; a code-1 result that failed the
             // coSessionId check has already returned above and never reaches it.
             LOG.warn("errCode="+resp.getErrCode()+"!(gId,coId,user,pwd,ip,loginErrcode,sdToken)="+
             ssoSessionId+','+coSessionId + ','+
             userName+","+"******"+","+clientIP+","+resp.getData(1)+","+sdToken);
             lr.setSuccess( false );
             // On failure entry 0 is the message and entry 1 the fail code, e.g. entries ["bad
             // password","3"] give fail code 3; a missing code becomes 1000.
             lr.setFailInfo( resp.getData(0) );
             String loginErrCode = resp.getData(1);
             if (loginErrCode == null) {
                 lr.setFailCode(1000);
             } else {
                 // Integer.parseInt throws NumberFormatException on a non-numeric code from the
                 // server; nothing here catches it.
                 lr.setFailCode(Integer.parseInt(loginErrCode.trim()));
             }
         }
         return lr;
     }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public LoginResult loginUser(String gSessionId,String coSessionId, String userName,String passwd,
    		String clientIP) {
        // A null source becomes "ids_internal" in the six-argument login.
        return loginUser(gSessionId,coSessionId,userName,passwd,null,clientIP);
    }

    /**
     * The extra login form values are the application's own; the IDS login takes the user source
     * from them through sourceName.
     */
    public LoginResult loginUser(String ssoSessionId, String coSessionId, String userName, String passwd, String sourceName,
            String clientIP, FormValues extraValues) {
        return loginUser(ssoSessionId, coSessionId, userName, passwd, sourceName, clientIP);
    }

    public LoginResult loginUserForSameDomainSSO(String userName, String password, String sourceName, String coSessionId,
            String clientIP, FormValues extraValues) {
        // The extra form values are dropped and the five-argument same-domain login runs.
        return loginUserForSameDomainSSO(userName, password, sourceName, coSessionId, clientIP);
    }

    /**
     * the host the client asked for: the original host header behind a reverse proxy (without its
     * port), else the request's server name
     */
    public String getRequestServerName(HttpServletRequest request) {
        // Only when the configured original-host header marks the request as proxied, as decided
        // by RequestUtil.isReverseProxyRequest.
        if (RequestUtil.isReverseProxyRequest(request, this.getOriginalHostHttpHeader())) {
            String host = request.getHeader(this.getOriginalHostHttpHeader()).trim();
            // The port is cut at the first colon, e.g. "app.example:8080" gives "app.example"; a
            // colon at position 0 keeps the whole value.
            int pos = host.indexOf(':');
            return pos > 0 ? host.substring(0, pos) : host;
        }
        return request.getServerName();
    }

    /**
     * the URL the user asked for before the IDS sent him back: the current URL without the SSO
     * session id parameter the IDS appended at its end
     */
    public String restoreOriginAccessUrl(HttpServletRequest request) {
        String url = RequestUtil.isReverseProxyRequest(request, this.getOriginalHostHttpHeader())
                ? RequestUtil.getOriginalUrlWithParam(request, this.getOriginalHostHttpHeader())
                : RequestUtil.getFullGetStr(request);
        // Only a parameter starting right after ? or & is cut, together with everything after it,
        // e.g. "/a?x=1&com.calbedor.idm.gSessionId=t" gives "/a?x=1".
        int pos = url.lastIndexOf("com.calbedor.idm.gSessionId=");
        if (pos > 0 && (url.charAt(pos - 1) == '&' || url.charAt(pos - 1) == '?')) {
            url = url.substring(0, pos - 1);
        }
        return url;
    }

    /**
     * Boolean form of command 4 without a source name entry; it reports only success and builds no
     * LoginResult.
     */
    boolean login(String gSessionId,String coSessionId, String userName,String passwd,
    		String clientIP) {
        if(LOG.isDebugEnabled()) LOG.debug("gSessId="+gSessionId+", coSessId="+coSessionId+
                ", userName="+userName+", passwd="+"******"+", ip="+clientIP);
        try {
            ResponsePacket resp = getResponsePacket((byte) 4,
                new String[]{gSessionId,agentName, coSessionId, userName, passwd, clientIP});
            if(resp == null) {
                LOG.error("resp==null! return false!(gId,coId,user,pwd,ip)="+
                        gSessionId+','+coSessionId + ','+
                        userName+","+"******"+","+clientIP);
                return false;
            }
            if(resp.getErrCode() == 1) {
                return true;
            }else{
                LOG.warn("errCode="+resp.getErrCode()+"!(gId,coId,user,pwd,ip)="+
                        gSessionId+','+coSessionId + ','+
                        userName+","+"******"+","+clientIP);
                return false;
            }
        } catch (Exception e) {
            LOG.error("login fail!(gId,coId,user,pwd,ip)="+
                    gSessionId+','+coSessionId + ','+
                    userName+","+"******"+","+clientIP, e);
            return false;
        }
    }
    
    /**
     * check whether the user has logined on one ICServer node. If not, the other
     * known nodes are asked in turn.
     * @param ssoSessionId
     * @param coSessionId
     * @return the logined user, or null
     * @throws IdMException
     * @throws IOException
     */
    public SSOUser findLoginSSOUser(String ssoSessionId,String coSessionId)
        throws IdMException , IOException {
        // The SSO token appears only in log lines; the lookup itself is by coSessionId.
        if(coSessionId == null) {
            throw new IllegalArgumentException("coSessionId is null!");
        }

        //check whether the user is loged on a specified node
        ResponseResult rr = getResponseResult((byte) 1,
            new String[]{agentName, coSessionId});
        // rr is used directly; getResponseResult throws on transport errors rather than returning
        // null.
        ResponsePacket resp = rr.getResponsePacket();
        if (LOG.isDebugEnabled()) {
            LOG.debug("receive packet when findLoginSSOUser(ssoSessionId:"+ ssoSessionId + "; coSessionId: "+ coSessionId + ") = " + resp);
        }
        // Codes 10 and 11 mean the queried node does not know this session, so every other known
        // node is asked in turn until one answers 1; if all fail, the last response is parsed and
        // yields null for 10 or 11.
        if ( resp.getErrCode() == 10 ||
             resp.getErrCode() == 11) {
            LOG.info("no-login user! nodeKey="+rr.getNodeKey()+", ssoSessionId="+ssoSessionId+
                        ", coSessionId="+coSessionId+
                        ", respCode="+resp.getErrCode()+"! "+StringHelper.toString(resp.toBytes()));
            // Passing the node that answered excludes it, so it is not asked twice.
            String[] allNodes = getOtherKnownNodeKeys(rr.getNodeKey());
            if(allNodes == null || allNodes.length == 0){
                return null;
            }
            // Each retry pins the request to one node; the loop stops at the first code 1, and
            // resp then holds that node's answer for parsing below.
            for(int i=0;i<allNodes.length;i++){
                rr = getResponseResult((byte) 1,new String[]{agentName, coSessionId},allNodes[i]);
                resp= rr.getResponsePacket();
                if(resp.getErrCode() == 1){
                    break;
                }else{
                    LOG.warn("choose another nodekey but still no-login user! nodeKey=" + allNodes[i]+
                            ", ssoSessionId="+ssoSessionId+
                            ", coSessionId="+coSessionId+
                            ", respCode=" + resp.getErrCode() );
                }
            }
        }

        // parseUserProps can still throw here for code 12 or an unknown code from the last node
        // tried.
        Properties props = parseUserProps(resp, coSessionId);
        return props2SSOUser(props);
    }

    /**
     * Command 1 with agent name and session id; code 11 is logged with the raw bytes and returns
     * null before parsing.
     */
    public Properties findUserInSession(String sessionId)throws IOException, IdMException {
        if(sessionId == null) {
            throw new IllegalArgumentException("sessionId is null!");
        }

        ResponsePacket resp = getResponsePacket((byte) 1,
                new String[]{agentName, sessionId});
        if (LOG.isDebugEnabled() && resp != null) {
            LOG.debug("receive response packet from byte position at[0] = "+resp.getData((byte)0)+" while find user by sessionId["+sessionId+"]");
        }
        // resp is dereferenced without a null check; a null response from getResponsePacket
        // surfaces as a NullPointerException here.
        if (resp.getErrCode() == 11) {
            LOG.info("coSessionId="+sessionId+
                     ", respCode="+resp.getErrCode()+"! "+StringHelper.toString(resp.toBytes()));
            return null;
        }
        return parseUserProps(resp, sessionId);
    }

    /**
     * Parse data as properties from response packet. Return null if 
     * there's no found that user logs in with the sessionId.
     * @param resp 
     * @param sessionId
     * @return
     * @throws IdMException
     * @throws IOException
     */
    private Properties parseUserProps(ResponsePacket resp, String sessionId) throws IdMException, IOException{
        // Rule for every user lookup: 1 gives properties, 10 and 11 give null, 12 throws for
        // missing permission, and anything else throws with the code.
        if(resp == null){
            throw new IdMException("得到的协议响应包为null!");
        }
        if(resp.getErrCode() == 1) {
            String revCoSessId = resp.getData((byte)0);
            // A reply for a different session id is dropped rather than trusted, so a mismatched
            // response never attaches another user's data.
            if(!sessionId.equals(revCoSessId)) {
                LOG.warn("expect sessId="+ sessionId + ", but recev=" + revCoSessId );
                LOG.warn("bodyLength="+resp.getBodyLength()+", allData=" + resp.getAllData() );
                return null;
            }

            Properties props = new Properties();
            int tokenIndex = 0;
            int dataCount = resp.getDataCountAsInt();
            // Entry 0 is the echoed session id; entries from 1 on are "key:value", split at the
            // first colon so values may contain colons, and entries with no key (colon at 0 or
            // absent) are skipped.
            for(int i=1;i<dataCount;i++){
                tokenIndex = resp.getData(i).indexOf(':');
                if( tokenIndex > 0){
                    props.setProperty(resp.getData(i).substring(0, tokenIndex), resp.getData(i).substring(tokenIndex+1));
                }
            }
            if( LOG.isDebugEnabled() ) LOG.debug("get user info: " + props );
            return props;
        }else if(resp.getErrCode() == 12) {
            throw new IdMException("用户没有访问协作应用的许可!");
        }else if(resp.getErrCode() == 10 ){
            return null; 
        }else if(resp.getErrCode() == 11 ){
        	//在通过sessionid访问时，如果发现服务器端IP地址与agent中IP地址不一致，则让其重新登录
            return null;
        }else{
        	//可以通过IDS管理台日志管理中查看登陆时间等是否发生异常。
            LOG.error("sessId="+sessionId+", respCode=" + resp.getErrCode()+", resp bytes: " + StringHelper.toString(resp.toBytes())+", resp string:"+resp.getAllData() );
            throw new IdMException("用户不能登录应用, 响应码=" + resp.getErrCode());
        }
    }

    /**
     * Command 10 carries agent name, SSO token, coSessionId and client IP; unlike
     * findUserInSession, every non-success code becomes an exception.
     */
    public Properties findUserBySSOSessionId(String ssoSessId, String coSessId, String clientIp)throws IOException, IdMException {
        if( LOG.isDebugEnabled() )LOG.debug("cmd=10, ssoSessId="+ssoSessId+",coSessionId="+coSessId);
        ResponsePacket resp = getResponsePacket((byte) 10,
                new String[]{agentName, ssoSessId, coSessId, clientIp});
        if( resp == null ){
            throw new IdMException("得到的协议响应包为null!");
        }
        if( resp.getErrCode() == 1 ) {
            String revCoSessId = resp.getData((byte)0);
            if(!coSessId.equals(revCoSessId)){
                LOG.warn("expect sessId="+ coSessId + ", but recev=" + revCoSessId );
                return null;
            }
            // Attributes start at index 1 because index 0 holds the echoed coSessionId.
            return getUserAsPropertiesFromReponse(resp,1);
        }else if( resp.getErrCode() == 10 ){
            // Code 10 gets its own exception type carrying the token, so callers can tell an
            // unknown token from other failures.
            throw new NoSuchSSOIDException( ssoSessId );
        }else if( resp.getErrCode() == 11 ){
            throw new IdMException("未登录或非法IP!"+
                    " 请到IDS管理台日志管理中查看登录失败的记录!");
        }else if (resp.getErrCode() == 12) {
            throw new IdMException("用户没有访问协作应用的许可!");
        }else{
            throw new IdMException("没有通过验证, 详细原因请到IDS管理台日志管理中"+
                    "查看登录失败的记录! resp.getErrCode()=" + resp.getErrCode());
        }
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public boolean federalLogin(String gSessionId,String coSessionId, String userName,
    		String clientIP) {
        // Command 11 carries token, agent name, coSessionId, user name and IP with no password;
        // only code 1 gives true.
        if(LOG.isDebugEnabled()) LOG.debug( "gSessId="+gSessionId+", coSessId="+coSessionId+
                    ", userName="+userName+", ip="+clientIP );

        try {
            ResponsePacket resp = getResponsePacket((byte) 11,
                new String[]{gSessionId,agentName, coSessionId, userName, clientIP});
            if(resp == null) {
                LOG.debug( "resp==null! return false" );
                return false;
            }

            if(resp.getErrCode() == 1) {
                return true;
            }else{
                LOG.warn("create IDS SSOSession fail!(gId,coId,user,pwd,ip)="+
                    gSessionId+','+coSessionId + ','+
                    userName+","+clientIP );
                return false;
            }
        } catch (Exception e) {
            LOG.error("create IDS SSOSession fail!(gId,coId,user,pwd,ip)="+
                    gSessionId+','+coSessionId + ','+
                    userName+","+clientIP, e);
            return false;
        }
    }

    /**
     * 此方法由代码级别调用，请勿修改在其方法中抛出的错误异常
     */
    public String findSSOID( String sessionId )throws IOException, IdMException {
        // Command 9; on code 1 entry 0 must echo the session id and entry 1 is returned, while any
        // other code gives null instead of an exception.
        if(LOG.isDebugEnabled()
            )LOG.debug( "sessionId="+sessionId );
        ResponsePacket resp = getResponsePacket((byte) 9,
             new String[]{ agentName, sessionId});

        if(resp ==null){
            throw new IdMException("得到的协议响应包为null!");
        }
        if(resp.getErrCode()==1){
            String revCoSessId = resp.getData((byte)0);
            if(!sessionId.equals(revCoSessId)) {
                LOG.warn("expect sessId="+ sessionId + ", but recev=" + revCoSessId );
                return null;
            }
            return resp.getData((byte)1);
        }else{
            return null;
        }
    }

    /**
     * 根据agentName, userName, sourceName获取代理类的用户名及密码。代理用户获取
     * @return 用户名及密码格式: 用户名-密码，中间为一个短线
     * @throws IOException
     * @throws IdMException
     */
    public String findProxyUserNameAndPwd( String agentName, String userName,
            String sourceName)throws IOException, IdMException {
        if(LOG.isDebugEnabled()
            )LOG.debug( "agentName="+agentName+",userName="+userName+",sourceName="+sourceName);
        // The agentName parameter shadows the field, so the request names whatever application the
        // caller passes.
        ResponsePacket resp = getResponsePacket((byte) 14, new String[]{agentName, userName,sourceName});
        if(resp ==null){
            throw new IdMException("得到的协议响应包为null!");
        }
        if(resp.getErrCode()==1){
            String proxyUserName = resp.getData((byte)0);
            String proxyPassword = resp.getData((byte)1);
            if(LOG.isDebugEnabled()){
                LOG.debug("proxyUserName="+proxyUserName+",proxyPassword="+"******");
            }
            // The two parts are joined with a dash, e.g. "proxy" and "pw" give "proxy-pw".
            return proxyUserName+"-"+proxyPassword;
        }else{
            return null;
        }
    }

    public String getProperty(String key) {
        // Reads the current props on every call and defaults to an empty string.
        return PropertyUtil.getTrimString(props, key,"");
    }
    public String getProperty(String key,String defValue) {
        return PropertyUtil.getTrimString(props, key, defValue);
    }

    public int getPropertyAsInt( String key, int defValue) {
        return PropertyUtil.getPropertyAsInt(props, key, defValue );
    }

    /**
     * 只能创建agent示例，具体的start，初始化都是由子类创建实例的方法起作用
     * @param coAppName
     * @param host
     * @param port
     */
    AgentBase(String coAppName, String host,int port){
            // Sets name, host and port at once through init with the same checks; configFile is
            // left null by this constructor.
            init(coAppName, host, port);
        }

    /**
     * added for coapp verify user
     */
	public VerifyResult verifyUser(VerifyReqInfo vrInfo){
	    // Unpacks the request object and delegates; vrInfo must not be null.
	    return verifyUser(vrInfo.getUserName(),
	                vrInfo.getPassword(), vrInfo.getClientIP());
	}
	/**
     * added for coapp verify user
     */
	public VerifyResult verifyUser(String userName,String passwd, String clientIP){
	    // Command 12 with agent name, user name, password and IP; transport errors become an
	    // illegal result carrying the exception text.
	    VerifyResult vrResult = new VerifyResult();
	    ResponsePacket resp = null;
	    try {
	            resp = getResponsePacket((byte) 12, new String[]{agentName, userName, passwd,clientIP});
	    } catch (Exception e) {
	            vrResult.setLegal(false);
	            vrResult.setFailInfo(e.toString());
	            LOG.error("verifyUser fail! user="+userName, e);
	            return vrResult;
	    }
	    if(resp == null){
            vrResult.setLegal(false);
            vrResult.setFailInfo("得到的协议响应包为null!");
            return vrResult;
        }
        // On code 1 the key:value entries give nickName and email; the user name comes from the
        // argument, not from the reply.
        if(resp.getErrCode() == 1) {
            vrResult.setLegal(true);
            Properties props = getResponseProperties(resp);
            LOG.debug("get verify user properties["+props+"] by responsePacket["+resp+"]");
            vrResult.setUserName(userName);
            vrResult.setUserNickName(props.getProperty("nickName"));
            vrResult.setUserEmail(props.getProperty("email"));

        }else{
            vrResult.setLegal(false);
            // Every non-success code gives the same fixed message, so callers cannot tell the
            // codes apart.
            vrResult.setFailInfo("无效用户或密码!");
        }
            return vrResult;
	}

	public String buildParamsForSSOUrl(boolean useSSOPage,String coSessionId,HttpServletRequest req) {

        StringBuffer sb = new StringBuffer(256);

        // Starts from the full request URL with its query string; the steps below may replace it.
        String urlIfLoginSuccess = RequestUtil.getFullGetStr(req);

        LOG.debug("request.getRequestURL() with queryString: " + urlIfLoginSuccess);
        if(!StringHelper.isEmpty(squidUrl)){
            StringBuffer buf = new StringBuffer(128);
            buf.append(squidUrl);
            buf.append(RequestUtil.getRelativePath(req));

            String queryStr = req.getQueryString();
            if( queryStr != null && queryStr.length() > 0 ){
                buf.append('?').append(queryStr);
            }
            urlIfLoginSuccess = buf.toString();
        }

        if(RequestUtil.isReverseProxyRequest(req,this.getOriginalHostHttpHeader())){
        	urlIfLoginSuccess = RequestUtil.getOriginalUrlWithParam(req, this.getOriginalHostHttpHeader());
        	LOG.info("This is an reverse proxy proxy, current requestURL: "+ RequestUtil.getFullGetStr(req)
        			+" ,originalURL: " + urlIfLoginSuccess);
        }
        
        // Return-URL precedence: a configured first-redirect prefix wins over the reverse-proxy
        // URL, which wins over the squid base URL, which wins over the plain request URL, because
        // each step overwrites the previous value.
        if(!StringHelper.isEmpty(this.appFirstRedirectToIDSReturnUrlPrefix)){
        	urlIfLoginSuccess = buildSUrlByConfig(req);
        }
        // The proxy login URL, when configured, replaces the global one as the redirect base;
        // the global one is read through getGlobalLoginUrl, which fetches it from the server
        // when the config did not set it.
        if(!StringHelper.isEmpty(this.proxyGlobalLoginUrl)){
    		sb.append(this.proxyGlobalLoginUrl).append('?');
    	}else{
    		sb.append(this.getGlobalLoginUrl()).append('?');
    	}
        // Both the application name and the session id go into the query Base64-encoded.
        sb.append("coAppName=").append(encryptAgentName);
        sb.append("&coSessionId=").append(Base64Util.encode(coSessionId));

        String surl = null;
        if(useSSOPage ){
            // useSSOPage adds xinhua.sso.page=1 with & or ? depending on whether the URL already
            // has a query part.
            surl = new StringBuffer(160).
                append(urlIfLoginSuccess).
                append(urlIfLoginSuccess.indexOf('?') > 0?"&":"?").
                append("xinhua.sso.page=1").
                toString();
        }else{
            surl = urlIfLoginSuccess;
        }

        // The length is measured on the Base64 form because that is what goes into the query
        // string; Base64 grows text by about a third, so a 700-character return URL already
        // becomes about 936 characters.
        String b64SUrl = Base64Util.encode(surl);
        // When the IDS login URL plus the Base64 return URL would exceed 960 characters, the real
        // return URL is parked in the session under "tmpAppUrl" and a short servlet path is sent
        // as surl instead; the check uses the surl length before the "&surl=" prefix is added.
        if( (sb.length()+b64SUrl.length()) > 960){
            //URL过长, 则建立临时映射地址
            surl = getTemporalSurl(req);
            // getSession() creates a session when none exists; the stored value is the URL without
            // the page marker added above.
            req.getSession().setAttribute("tmpAppUrl", urlIfLoginSuccess);
            if(LOG.isDebugEnabled())
            	LOG.debug("the URL larger than 1024 byte, the originalUrl = " + urlIfLoginSuccess+", the redirect url = " + surl);
        }
        // surl is encoded again because the temporary path may have replaced it; in the short case
        // this repeats the encoding measured above.
        sb.append("&surl=").append(Base64Util.encode(surl));
        if(LOG.isDebugEnabled())
        	LOG.debug("The final page to return back: " + surl);
        String finalUrlToRedirect = sb.toString() ;
        LOG.debug("The final url about to redirect: " + finalUrlToRedirect);

        return finalUrlToRedirect;
    }
	
	/**
	 * Prefix, request URI and query string are joined, e.g. prefix P, URI /app/x and query a=1
	 * give P/app/x?a=1; the request's own scheme and host are not used.
	 */
	private String buildSUrlByConfig(HttpServletRequest req){
    	StringBuffer strBuffer = new StringBuffer();
    	strBuffer.append(appFirstRedirectToIDSReturnUrlPrefix);
    	strBuffer.append(req.getRequestURI());
        String queryString = req.getQueryString();
        if(!StringHelper.isEmpty(queryString)){
        	strBuffer.append("?");
        	strBuffer.append(queryString);
        }
        String urlIfLoginSuccess = strBuffer.toString();
        return urlIfLoginSuccess;
    }

    private String getTemporalSurl(HttpServletRequest req) {
        // Context root of this application followed by the fixed servlet path.
        return new StringBuilder(String.valueOf(RequestUtil.getContextRoot(req))).append("/idsAgents/GetLongUrlServlet").toString();
    }

    /**
     * Usage: if there is more than one logout URI, use it.
     * @return
     */
    public String[] getLogoutURIs() {
        String logoutUri = PropertyUtil.getTrimString( props, "logout.uri", "/logout.jsp");
        return StringHelper.split(logoutUri, ",");
    }

    public String[] getLoginActionURIs() {
        String loginActionUri = PropertyUtil.getTrimString( props, "loginAction.uri", "/login");
        // Default "/login"; several URIs can be listed separated by commas.
        return StringHelper.split(loginActionUri, ",");
    }

    public String[] getRegUserURIs() {
        // Default "/regUser.jsp", split on commas like the login and logout lists.
        String loginActionUri = PropertyUtil.getTrimString( props, "regUser.uri", "/regUser.jsp");
        return StringHelper.split(loginActionUri, ",");
    }

    public String getRegUserFullUrl() {
        StringBuffer regUserFullUrl = new StringBuffer();
        String globalLoginUrl = getGlobalLoginUrl();
        // Keeps everything before the last slash of the login URL, e.g. ".../ids/LoginServlet"
        // gives ".../ids"; a URL with no slash throws StringIndexOutOfBoundsException.
        String idsContextUrl = globalLoginUrl.substring(0,globalLoginUrl.lastIndexOf('/'));
        return regUserFullUrl.append(idsContextUrl)
                             .append("/admin/userhome")
                             .append("/select_regType.jsp")
                             .append("?")
                             .append("regFlg")
                             .append("=" + Base64Util.encode(getAgentName()))
                             .toString();
    }

    public String getIdsContextPath(){
        if(this.globalLoginUrl == null){
            LOG.error("Agent cannot get IDS Context path");
            throw new RuntimeException("Agent cannot get IDS Context path");
        }
        // Requires globalLoginUrl to be set already; this does not fetch it.
        return StringHelper.replaceStr( this.globalLoginUrl, "/LoginServlet", "").trim();
    }

    /**
     * 单点登录的时候需要进行加签，所以需要创建带签名的单点登录URL
     */
    public String buildSSOUrlWithSign(String coAppName,String coSessionId,String userName,String surl,String clientIP){
        StringBuffer sf = new StringBuffer(256);
        // All four values are required; the message names only coSessionId, whichever of them is
        // empty.
        if(StringHelper.isEmpty(coAppName)
                || StringHelper.isEmpty(coSessionId)
                || StringHelper.isEmpty(userName)
                || StringHelper.isEmpty(clientIP))
        {
            throw new RuntimeException("coSessionId not allow null");
        }
        // Milliseconds since the epoch, taken at the moment the URL is built.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The signature covers coSessionId, user name and client IP concatenated; the timestamp
        // and surl are sent but not signed.
        String data = coSessionId + userName + clientIP;
        // A signing failure propagates from here, unlike in the V2 builder.
        String signs = DataSecurityFactory.getDefaultDataSecurity().sign(data);

        sf.append(this.getIdsContextPath()).append("/gLogin4CoApp");
        sf.append("?coAppName=").append(Base64Util.encode(coAppName));
        sf.append("&coSessionId=").append(Base64Util.encode(coSessionId));
        sf.append("&userName=").append(Base64Util.encode(userName));
        sf.append("&surl=").append(Base64Util.encode(surl));
        // clientIP goes in as it is, while the other values are Base64-encoded.
        sf.append("&clientIP=").append(clientIP);
        sf.append("&sign=").append(signs);
        sf.append("&timeStamp=").append(timeStamp);

        return sf.toString();
    }

    /**
     *
     * 单点登录的时候需要进行加签，创建带签名及method参数的服务URL
     */
    public String buildSSOUrlWithSignV2(String method,String coAppName,String coSessionId,String userName,
                                        String surl,String clientIP){
        StringBuffer sf = new StringBuffer(256);
        if(StringHelper.isEmpty(method)
                  || StringHelper.isEmpty(coAppName)
                  || StringHelper.isEmpty(coSessionId)
                  || StringHelper.isEmpty(userName)
                 || StringHelper.isEmpty(clientIP)){
            throw new RuntimeException("param not allow null");
        }
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String data = coSessionId + userName + clientIP;
        String signs ="";
        try{
             // A signing failure only logs, and the URL is built with an empty sign value.
             signs = DataSecurityFactory.getDefaultDataSecurity().sign(data);
        }catch (Exception e){
            LOG.warn("create singns error" + e.getMessage());
        }
        sf.append(this.getIdsContextPath()).append("/gService4CoApp");
        // The method name also goes in unencoded, right after the path.
        sf.append("?method=").append(method);
        sf.append("&coAppName=").append(Base64Util.encode(coAppName));
        sf.append("&coSessionId=").append(Base64Util.encode(coSessionId));
        sf.append("&userName=").append(Base64Util.encode(userName));
        sf.append("&surl=").append(Base64Util.encode(surl));
        sf.append("&clientIP=").append(clientIP);
        sf.append("&sign=").append(signs);
        sf.append("&timeStamp=").append(timeStamp);

        return sf.toString();
    }

    public int getMaxClients(){
            return nSocket;
    }


    public void addServerNodeKey(String nodeKey) {
        if(nodeKey == null || nodeKey.length() == 0){
            return;
        }
        // Node keys are kept in an unsynchronized set that grows with every key seen and is never
        // cleared.
        serverNodes.add(nodeKey);
    }

    /**
     * Filled by addServerNodeKey as nodes report keys; findLoginSSOUser walks it to retry a lookup
     * on the other nodes.
     */
    private Set serverNodes = new HashSet(3);
    public String[] getAllKnownNodeKeys(){
        return (String[])serverNodes.toArray(new String[0]);
    }
    /**
     * With a null key every known node is returned; otherwise all but that one.
     */
    String[] getOtherKnownNodeKeys(String nodeKey){
        String[] allNodes = (String[])serverNodes.toArray(new String[0]);
        if(nodeKey == null) return allNodes;
        ArrayList list = new ArrayList(2);
        for(int i=0;i<allNodes.length;i++){
            if(!nodeKey.equals(allNodes[i])){
                list.add(allNodes[i]);
            }
        }
        return (String[])list.toArray(new String[0]);
    }

    public String getAnonymousFlag(){
        return anonymousFlag;
    }

    public String[] getHosts() {
        return hostIPs;
    }

    public int getPort() {
        return port;
    }



    public boolean continueLocalLoginIfUserNotFoundOnIDS(){
        return continueLocalLoginIfUserNotFoundOnIDS;
    }
    public String getCoAppSelfLoginActionURL(){
        return coAppSelfLoginActionURL;
    }
    public String getCoAppSelfLoginUserNameField() {
        return selfLoginPageUserNameField;
    }
    public String getCoAppSelfLoginPagePasswordField() {
        return selfLoginPagePasswordField;
    }

    public boolean needSavePostParamAndPostBack() {
        return needSavePostParamAndPostBack;
    }
    
	public boolean isSSOServerAlive(){
		// Valid only after start() created the watcher; before that this throws
		// NullPointerException.
		return this.serverStatusWatcher.isSSOServerAlive();
	}
    
    public boolean isStarted(){
        return started;
    }

    public IAgentPropertiesValidator getPropertiesValidator(){
    	return this.agentPropertiesValidator;
    }
    
    /**
     * 获得存储coSessionId在session中的键名。
     * @return
     */
    public String getCoSessionIdFlag(){
    	// Fixed key under which the application keeps its coSessionId in the session.
    	return "com.calbedor.idm.coSessionId";
    }
    
    public boolean useSSO(){
    	return this.switchOn;
    }

    public boolean supportSameDomainSSO() {
        return appSupportSDSSO;
    }
    
    
    public String getSDSSOCookieDomain(){
        return this.sdSSOCommonCookieDomain;
    }
    
    
    public String getSDSSOCookiePath(){
        return this.sdSSOCommonCookiePath;
    }

    
    public String getSDSSOIDSCookiePath(){
        return this.sdSSOIDSCookiePath;
    }

    /**
     * 支持协作应用端的同域SSO的登录，区别原有的socket登录，
     * 该登录方法增加了两个参数sourcesName,clientIP
     */
    public LoginResult loginUserForSameDomainSSO(String userName,
                                                 String password,
                                                 String sourceName,
                                                 String coSessionId,
                                                 String clientIP) {

        // Command 26 puts the agent name first and coSessionId after the source name, an order
        // unlike command 4.
        LOG.info("About to login in IDS, CMD=ProtocolConst.CMD_LOGIN_USER_FOR_SAMEDOMAIN_SSO , userName: "
                +userName+"; sourceName:"+ sourceName+
                "; coSessionId: "+ coSessionId+"; clientIP: "+ clientIP);

        LoginResult lr = new LoginResult();

        // Name and password are checked together and share one message, unlike loginUser, which
        // reports each separately.
        if(StringHelper.isEmpty(userName) || StringHelper.isEmpty(password)){
            if( LOG.isDebugEnabled() ) {
                LOG.debug("userName ="+userName+", userName or password can not be null");
            }
            lr.setSuccess( false );
            lr.setFailInfo( "您的用户名或密码不能为空" );
            return lr;
        }

        if(StringHelper.isEmpty(sourceName)){
            sourceName = "ids_internal";
        }

        ResponsePacket resp = null;
        try {
            resp = getResponsePacket((byte) 26,
                new String[]{this.agentName,userName, password,sourceName,coSessionId,clientIP});
        } catch (Exception e) {
            // The exception is not passed to the log call; only its toString reaches the result.
            LOG.error("login for same domain sso fail!appName["+this.agentName+"],userName["+userName+"],sourceName["+sourceName+"]" +
                    ",coSessionId["+coSessionId+"],clientIP["+clientIP+"]");
            lr.setSuccess( false );
            lr.setFailInfo( e.toString() );
            LOG.info("LoginResult is: " + lr);
            return lr;
        }
        // No SSO token is passed, so the log lines in buildLoginResult show null for it.
        return buildLoginResult( lr,resp, null, coSessionId,
                                 userName, password, clientIP );
    }
    
    /**
     * For a non-null response this returns an empty Properties rather than null, so in
     * buildLoginResult the null branch after the call is not reached.
     */
    private Properties getUserAsPropertiesFromReponse(ResponsePacket resp,int startPos){
        if(resp == null){
            LOG.warn("Response is null , can not get User properties, so return null");
            return null;
        }
        Properties props = new Properties();
        int tokenIndex = 0;
        int dataCount = resp.getDataCountAsInt();
        for(int i=startPos;i<dataCount; i++){
            tokenIndex = resp.getData(i).indexOf(':');
            if( tokenIndex > 0){
                props.setProperty(resp.getData(i).substring(0, tokenIndex),
                        resp.getData(i).substring(tokenIndex+1));
            }
        }
        if( LOG.isDebugEnabled() ) LOG.debug("get user info: " + props );
        return props;
    }

    public boolean idsServerSupportSameDomainSSO() {
        return idsSupportSDSSO;
    }

    public boolean isSocketCommunicationSessionSticky() {
    	return this.socketCommunicationSessionSticky;
    }
    
    public SocketAddr[] getIDSConnectAddrs() {
        return socketAddrs;
    }
    
    public void setProperties(Properties props){
    	this.props = props;
    }
    
    protected String getOriginalClientIPHttpHeaderTokenFromIDS(){
    	ResponsePacket resp = null;
    	try{
			// Command 93 with the agent name; only code 1 stores the answer in the field, and
			// every failure returns an empty string.
			resp = getResponsePacket((byte) 93, new String[]{this.agentName});
			if(resp == null) {
				LOG.error("Get original client ip token info from IDS, response from IDS is null");
			    return "";
			}
			if(resp.getErrCode() == 1) {
				String originalClientIPHttpHeaderToken = resp.getData((byte)0);
				LOG.info("message from ids, originalClientIPHttpHeaderToken: " + originalClientIPHttpHeaderToken );
				this.originalClientIPHttpHeaderToken = originalClientIPHttpHeaderToken;
			    return originalClientIPHttpHeaderToken;
			}
			if( resp.getErrCode() == -1 ) {
			    LOG.error("AgentName sent to IDS Server is null or can not get response from IDS Server, please check IDS Server and make sure "
			                    + " agent.name is correct in your trsids-agent.properties");
			    return "";
			}
			if( resp.getErrCode() == -101 ) {
			    LOG.error("CoAppName["+this.agentName+"] is not exist in IDS, please check "
			                    + "agent.name is correct in your trsids-agent.properties");
			    return "";
			}
			
			LOG.error("Get Original Client IP Http Header Token info from IDS fail");
			
    	}catch(Exception e){
			LOG.error("error while get Original Client IP Http Header Token info from IDS", e);
    	}
		return "";
    }
    
    public String getOriginalClientIPHttpHeader(){
    	// An empty header name from config is looked up on the server each call until a non-empty
    	// one is stored; failures return "", which is stored and triggers another lookup next
    	// time.
    	if(StringHelper.isEmpty(this.originalClientIPHttpHeaderToken)){
    		this.originalClientIPHttpHeaderToken = getOriginalClientIPHttpHeaderTokenFromIDS() ;
    	}
    	LOG.debug("Get original client addr http header: "+this.originalClientIPHttpHeaderToken);
    	return originalClientIPHttpHeaderToken;
    }

    
    public String getOriginalHostHttpHeader(){
        LOG.debug("Get original request host  http header: "+this.originalHostHttpHeader);
        return originalHostHttpHeader;
    }
    
    public String getLoginActionMethod(){
    	// Read from props on every call with an empty default.
    	return PropertyUtil.getTrimString(props, "loginAction.method", "");
    }
    
    public int getAuthBy() {
        // Any failure returns 0 without caching, so the server is asked again on the next call.
        if(appAuthBy != -1){
          LOG.debug("get appAuthBy["+appAuthBy+"] from coApp["+this.agentName+"]");
          return appAuthBy;
        }
        ResponsePacket resp = null;
        try{
            // Command 94 with the agent name; on code 1 entry 0 is parsed as a decimal number.
            resp = getResponsePacket((byte) 94, new String[]{this.agentName});
            if(resp == null) {
                LOG.error("Get coApp authBy info from IDS, response from IDS is null");
                return 0;
            }
            if(resp.getErrCode() == 1) {
                String respData = resp.getData((byte)0);
                // A non-numeric reply throws inside the try and ends up returning 0.
                appAuthBy = Integer.parseInt(respData);
                LOG.debug("get coApp authBy message from ids, respData: " + respData);
                return appAuthBy;
            }
            if( resp.getErrCode() == -1 ) {
                LOG.error("AgentName sent to IDS Server is null or can not get response from IDS Server, please check IDS Server and make sure "
                        + " agent.name is correct in your trsids-agent.properties");
                return 0;
            }
            if( resp.getErrCode() == -101 ) {
                LOG.error("CoAppName["+this.agentName+"] is not exist in IDS, please check "
                        + "agent.name is correct in your trsids-agent.properties");
                return 0;
            }

            LOG.error("Get coapp authBy type info from IDS fail");

        }catch(Exception e){
            LOG.error("error while get coapp authBy type info from IDS", e);
        }
        return 0;

    }
    
    /**
     * True once initAndStart has run start, even when that start failed; isStarted tells the two
     * apart.
     */
    public boolean isInitAndStarted(){
    	return this.inited;
    }
    
    /**
     * Returns the live object, so changes made by the caller affect later reads through
     * getProperty.
     */
    public Properties getProperties(){
    	return this.props;
    }
    
    /**
     * 更新Agent配置文件并重新加载运行时配置，只读取时用{@link AgentBase#getProperties()}。
     */
    public boolean updateProperties(Map properties) throws IOException, IdMException{
        // The file is rewritten first and then reloaded into memory; if the reload fails the file
        // already holds the new values.
        ConfigFileModifier fileModifier = new ConfigFileModifier(this.getClass().getResource("/trsids-agent.properties"));
        fileModifier.modifyProperties(properties);
        try{
            fileModifier.saveModifies();
        }catch(IOException e){
            LOG.error("get error while update agent properties file by properties[" + properties+"]",e);
            throw new IOException("更新Agent配置文件失败!", e);
        }
        //更改该Agent进程内部的RealTime参数，使得Agent的参数和文件更改一致
        try{
            // resetRTProps reads /trsids-agent.properties, the same resource written above.
            this.resetRTProps();
            return true;
        }catch(IdMException e){
            LOG.error("get error while reset agent properties[" + properties+"]", e);
            throw new IdMException("更新Agent配置失败!", e);
        }
    }

	public boolean exist(String coAppName) throws IOException,IdMException {
    	if(StringHelper.isEmpty(coAppName) ){
    		LOG.info("get coAppName["+coAppName+"] is empty, so use agentName["+this.agentName+"] instead");
    		coAppName = this.agentName;
    	}
		ResponsePacket resp = null;
		try {
			// The request always sends this agent's name; the coAppName argument is used only in
			// the log message.
			resp = getResponsePacket((byte) 104, new String[]{this.agentName});
		} catch (Exception e) {
            LOG.error("auto sync_add user fail!", e);
            return false;
		}
		if(resp == null) return false;
		if(resp.getErrCode() == 1) {
			String respData = resp.getData((byte)0);
			LOG.debug("notify ids to config user synchronize, respData: " + respData);
			// parseBoolean gives true only for "true" ignoring case; null and any other text give
			// false.
			return Boolean.parseBoolean(respData);
		}
		if( resp.getErrCode() == -1 ) {
			LOG.error("AgentName["+coAppName+"] sent to IDS Server is null or can not get response from IDS Server, please check IDS Server and make sure "
			        + "agent.name is correct in your trsids-agent.properties");
			return false;
		}

		LOG.error("notify ids to config user synchronize fail, detailInfo:"+resp);
		return false;
	}

    @Override
    public String getAppCharset() {

        LOG.debug("get agent charset["+appCharset+"]");
        return appCharset;
    }
    @Override
    public String getIdmServerCharset() {

        // The server charset is cached after the first successful or failed fetch; any failure
        // falls back to "GBK" and that fallback is cached too, except when no result came back at
        // all, which is retried next call.
        if(!StringHelper.isEmpty(idmServerCharset)){
            LOG.debug("get idmServerCharset["+idmServerCharset+"], so return directly!");
            return idmServerCharset;
        }
        ResponsePacket resp = null;
        ResponseResult respResult = null;
        try {
            // Fetched with the charset flag off, because building a charset-aware request would
            // call this method again.
            respResult = getResponseResult((byte) 105, new String[]{this.agentName}, null,false);
        } catch (IdMException e) {
            LOG.error("Error with command["+105+"]:" + e.getMessage(), e);
        } catch (IOException e) {
            LOG.error("Error with command["+105+"]:" + e.getMessage(), e);
        }

        if(respResult == null) {
            LOG.error("can not get idmServerCharset from IDS Server, return GBK directly!");
            return "GBK";
        }

        resp = respResult.getResponsePacket();
        
        if (resp == null) {
            LOG.error("can not get idmServerCharset from IDS Server, return GBK directly!");
            return "GBK";
        }
        if (resp.getErrCode() == 1) {
            LOG.info("get idmServerCharset from IDS Server, respData: " + resp.getData(0));
            // The reply's charset is stored as given; an empty entry leaves the cache empty, so
            // the next call asks again.
            idmServerCharset = resp.getData(0);
        }else if(resp.getErrCode() == -1){
            LOG.error("error while get idmServerCharset from IDS Server, errCode["+resp.getErrCode()+"], so use GBK direcly!");
            idmServerCharset = "GBK";
        }else if(resp.getErrCode() == -101){
            LOG.error("error while get idmServerCharset from IDS Server, errCode["+resp.getErrCode()+"], so use GBK direcly!");
            idmServerCharset = "GBK";
        }  else{
            LOG.error("can not get idmServerCharset from IDS Server with errCode["+resp.getErrCode()+"], so use GBK direcly!");
            idmServerCharset = "GBK";
        }

        return idmServerCharset;
    }

    public boolean refresh(String ssoToken, String coSessionId, String clientIp) throws IdMException{
        if(LOG.isDebugEnabled()){
            LOG.debug("get coApp["+this.agentName+"] ssoToken["+ssoToken+"] with coSessionId[" +
                    coSessionId+"], clientIp["+clientIp+"] to refresh");
        }
        // Command 82 follows; code 1 gives true, and any other code becomes an IdMException with
        // the server's code and entry 1 as message.
        if (StringHelper.isEmpty(ssoToken)) throw new IdMException(1011,"ssoToken can not be empty!");
        ResponsePacket resp = null;
        try {
            resp = getResponsePacket((byte) 82, new String[]{this.agentName,ssoToken, coSessionId, clientIp});
        } catch (IOException e) {
            throw new IdMException(1000, e.getMessage());
        }
        if(resp == null) throw new IdMException(1000, "得到的协议响应包为null!");
        // Entry 0 is read before the code check and is used only for the log lines.
        String respSsoToken = resp.getData(0);
        if(LOG.isDebugEnabled()){
            LOG.debug("get respSsoToken["+respSsoToken+"] with code["+1+"]");
        }
        if (resp.getErrCode() == 1) {
            return true;
        } else {
            String refreshErrMsg = resp.getData(1);
            LOG.info("refresh respSsoToken["+respSsoToken+"] failed, errCode["+resp.getErrCode()+"], refreshErrMsg["+refreshErrMsg+"]");
            throw new IdMException(resp.getErrCode(), refreshErrMsg);
        }
    }

    public String loginUser(String ssoToken, String coSessionId, String clientIp)throws IdMException{
        if(LOG.isDebugEnabled()){
            LOG.debug("get coApp["+this.agentName+"] ssoToken["+ssoToken+"] with coSessionId[" +
                    coSessionId+"], clientIp["+clientIp+"] to refresh");
        }
        // The placeholder token is refused with code 10, because it names no existing session.
        if(StringHelper.isEmpty(ssoToken) || "ssoTokenCreateNew".equals(ssoToken)){
            throw new IdMException(10,"ssoToken["+ssoToken+"] is not correct!");
        }
        if(StringHelper.isEmpty(coSessionId)) throw new IdMException(1011,"coSessionId can not be empty!");
        ResponsePacket resp = null;
        try {
            resp = getResponsePacket((byte) 83, new String[]{this.agentName,ssoToken, coSessionId, clientIp});
        } catch (IOException e) {
            throw new IdMException(1000, e.getMessage());
        }
        if(resp == null) throw new IdMException(1000, "得到的协议响应包为null!");
        LoginResult lr = new LoginResult();
        if (resp.getErrCode() == 1) {
            String respSsoToken = resp.getData(0);
            if(LOG.isDebugEnabled()){
                LOG.debug("get respSsoToken["+respSsoToken+"] with code["+1+"]");
            }
            // buildLoginResult compares coSessionId with data 1; user name and password are null
            // so only logging sees them.
            lr = buildLoginResult(lr, resp,ssoToken,coSessionId,null,null,clientIp);
            if(lr == null) throw new IdMException(1000, "得到的协议响应包为null!");
            return JSONUtil.toJSON(lr);
        } else {
            // On failure the message is entry 2, unlike refresh, which uses entry 1.
            String refreshErrMsg = resp.getData(2);
            throw new IdMException(resp.getErrCode(), refreshErrMsg);
        }
    }

    @Override
    public String getAllowedCoApps(String sessionId) throws IdMException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("get coApp["+this.agentName+"] sessionId["+sessionId+"] " +
                        " to get allowed coApps");
        }
        if (StringHelper.isEmpty(sessionId)) {
            throw new IdMException(1011, "sessionId is empty");
        }
        ResponsePacket resp = null;
        try {
            // Command 106 sends the session id first and the agent name second, the reverse of
            // most commands.
            resp = getResponsePacket((byte) 106,
                    new String[]{sessionId, this.agentName});
        } catch (IOException e) {
            throw new IdMException(1000, e.getMessage());
        }
        if (resp == null) {
            throw new IdMException(1000, "响应信息为空");
        }
        if (resp.getErrCode() == 1) {
            String result = resp.getData(0);
            if(LOG.isDebugEnabled()){
                LOG.debug("get result["+result+"] respCode is ["+resp.getErrCode()+"]");
            }
            return result;
        } else{
            String errMessage = resp.getData(0);
            throw new IdMException(resp.getErrCode(), errMessage);
        }
    }

    @Override
    public String getCoAppInfo(String sessionId, String appName,int startPos, int maxResult) throws IdMException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("get coApp [" + appName + "] from sessionId [" + sessionId + "]");
        }
        if (StringHelper.isEmpty(sessionId)) {
            throw new IdMException(1011, "sessionId is empty");
        }
        if (StringHelper.isEmpty(this.agentName)) {
            throw new IdMException(1011, "appName is empty");
        }

        if (StringHelper.isEmpty(appName)) {
            // "N/A" is sent as the application name when none is given.
            appName = "N/A";
        }
        ResponsePacket resp = null;
        // Paging values travel as decimal strings, e.g. 0 and 20 become "0" and "20".
        String startPosStr = Integer.toString(startPos);
        String maxResultStr = Integer.toString(maxResult);
        try {
            resp = getResponsePacket((byte) 107,
                    new String[]{sessionId, this.agentName,appName, startPosStr, maxResultStr});
        } catch (IOException e) {
            throw new IdMException(1000, e.getMessage());
        }
        if (resp == null) {
            throw new IdMException(1000, "响应信息为空");
        }
        if (resp.getErrCode() == 1) {
            String result = resp.getData(0);
            if(LOG.isDebugEnabled()){
                LOG.debug("get result["+result+"] respCode is ["+resp.getErrCode()+"]");
            }
            return result;
        } else{
            String errMessage = resp.getData(0);
            throw new IdMException(resp.getErrCode(), errMessage);
        }
    }

    public String[] getHostIPs(){
        return this.hostIPs;
    }

    public String getServerInfo(){
        return serverInfo;
    }

    /**
     * 新增待办方法
     *
     * @return Boolean 是否添加待办成功
     */
    public boolean addReminder(Map<String, Object> reminderInfos) throws IdMException {
        // A map size is never negative, so only null is rejected here and an empty map is sent.
        if (reminderInfos == null || reminderInfos.size() < 0) {
            throw new IdMException(-1, "待办事项信息为空!");
        }
        // Entries are joined by StringHelper.Map2String with "|" and "~" as its two separators.
        String infos = StringHelper.Map2String(reminderInfos,"|", "~");
        if (LOG.isDebugEnabled()) {
            LOG.debug("reminder infos  to json ["+infos+"]");
        }
        ResponsePacket resp = null;
        try {
            resp = getResponsePacket((byte) 108,
                    new String[]{this.agentName,infos});
        } catch (IOException e) {
            throw new IdMException(1000, e.getMessage());
        }
        if (resp == null) {
            throw new IdMException(1000, "响应信息为空!");
        }
        if (resp.getErrCode() == 1) {
            String result = resp.getData(0);
            if(LOG.isDebugEnabled()){
                LOG.debug("get result["+result+"] respCode is ["+resp.getErrCode()+"]");
            }
            // new Boolean(result) is true only for "true" ignoring case and is unboxed to the
            // return type.
            return new Boolean(result);
        } else{
            String errMessage = resp.getData(0);
            throw new IdMException(resp.getErrCode(), errMessage);
        }
    }

    /***
     * 通知ids服务端创建协作应用和管理员。
     * 创建成功之后关闭配置项agent.first.start,反之不关闭。
     * @return
     */
    protected boolean notifyIdsToAddCoApp() {
        // Only runs when agent.first.start is on; after the server confirms, that key is written
        // as false so it runs once.
        if(!agentFirstStart){
            LOG.error("get agentFirstStart["+agentFirstStart+"] is false, can not notify ids to add coApp and admin user, so return false directly!");
            return false;
        }
        boolean result = false;
        ResponsePacket resp = null;
        try {
            // Command 101 is sent with the charset flag off, so it does not depend on command 105
            // first.
            ResponseResult responseResult = getResponseResult((byte) 101,
                                                              new String[]{this.agentName,this.coAppType,this.coAppVersion,
                                                                           this.coAppRootUrl,this.notifyUrl}, null, false);
            if (responseResult == null) {
                LOG.error("fail to notify IDS Server to add coApp and adminUser, get responseResult is null");
                return false;
            }
            resp = responseResult.getResponsePacket();
            if (resp == null) {
                LOG.error("fail to notify IDS Server to add coApp and adminUser, get response is null");
                return false;
            }
            if (resp.getErrCode() == 1) {
                String respData = resp.getData(0);
                // A code-1 reply still counts as failure unless entry 0 parses as true.
                result = Boolean.parseBoolean(respData);
                LOG.info("notify ids to add coApp and admin user success, respData: " + respData
                        +", result:"+result
                        +"by agentName[" + this.agentName
                        +"], coAppType[" + this.coAppType
                        +"], coAppVersion[" + this.coAppVersion
                        +"], notifyUrl[" + this.notifyUrl
                        +"], coAppRootUrl[" + this.coAppRootUrl + "]");
            }else{
                LOG.error("notify ids to add coApp and adminuser failed, resp:" + resp);
            }
        } catch (Exception e) {
            LOG.error("notify ids to add coApp and admin user failed!", e);
        }
        if(result){
            closeAgentSynchronizeConfig("agent.first.start");
            LOG.info("notify ids to add coApp["+this.agentName+"] and adminUser successfully, so config agent.first.start as false!");
        }
        if(!result){
            LOG.error("fail to notify IDS Server to add coApp and adminUser by agentName["+agentName+"], coAppType["+coAppType
                    +"], coAppVersion["+coAppVersion+"], notifyUrl["+notifyUrl
                    +"], coAppRootUrl["+coAppRootUrl+"]");
        }
        return result;
    }

    /**
     * 根据appType和agentFirstStart判断是否应该通知IDS创建应用信息
     * @return
     */
    protected boolean shouldNotifyIdsToAddCoApp(){
        // Only portal and portalpub application types register themselves on first start.
        if(this.agentFirstStart && this.isPortalApp()){
            LOG.info("should notify ids to add coApp by agentFirstStart["+this.agentFirstStart+"], "
                    +"isPortalApp["+this.isPortalApp()+"], appType["+this.coAppType+"]");
            return true;
        }
        if(LOG.isDebugEnabled()){
            LOG.debug("should not notify ids to add coApp by agentFirstStart["+this.agentFirstStart+"], "
                        +"isPortalApp["+this.isPortalApp()+"], appType["+this.coAppType+"]");
        }
        return false;
    }

    private boolean isPortalApp(){
        if("portal".equals(this.coAppType)
                ||"portalpub".equals(coAppType)){
            return true;
        }
        return false;
    }

    protected boolean notifyIdsToConfigGroupSync() {
        // Runs only when coApp.group.synchronization is on; the flag is cleared in the file only
        // when the server answers true.
        if(!this.groupSynchronize){
            LOG.error("get userSynchronize["+this.userSynchronize+"] is false, can not notify ids to config group synchronization, so return false directly!");
            return false;
        }
        ResponsePacket resp = null;
        try {
            // Command 102 with agent name, notify URL and application type, sent with the charset
            // flag off.
            ResponseResult responseResult = getResponseResult((byte) 102, new String[]{this.agentName, this.notifyUrl,this.coAppType}, null, false);
            if (responseResult == null) {
                LOG.error("notify ids to config group synchronization fail, responseResult is null!");
                return false;
            }
            resp = responseResult.getResponsePacket();
            if (resp == null) {
                LOG.error("notify ids to config group synchronization fail, resp is null!");
                return false;
            }
            if (resp.getErrCode() == 1) {
                String respData = resp.getData(0);
                boolean respDataBoolean = Boolean.parseBoolean(respData);
                if(respDataBoolean){
                    closeAgentSynchronizeConfig("coApp.group.synchronization");
                }
                LOG.info("notify ids to config group synchronize, respData: " + respData
                		+", result:"+respDataBoolean);
                return respDataBoolean;
            }
            LOG.error("notify ids to config group synchronize fail, detailInfo:"+resp);
        } catch (Exception e) {
        	LOG.error("notify ids to config group synchronization fail, resp:"+resp, e);
            LOG.error("notify ids to config group synchronize fail!");
            return false;
        }
        return false;
    }

    protected boolean notifyIdsToConfigUserSync() {
        ResponsePacket resp = null;
        try {
            // Unlike the group variant, no flag is checked first; command 103 is sent on every
            // call.
            ResponseResult responseResult = getResponseResult((byte) 103, new String[]{this.agentName, this.notifyUrl, this.coAppType}, null, false);

            if (responseResult == null) {
                LOG.error("notify ids to config group synchronization fail, responseResult is null!");
                return false;
            }
            resp = responseResult.getResponsePacket();
            if (resp == null) {
                LOG.error("notify ids to config group synchronization fail, response is null!");
                return false;
            }
            if (resp.getErrCode() == 1) {
                String respData = resp.getData(0);
                boolean respDataBoolean = Boolean.parseBoolean(respData);
                // Unlike the group variant, the user sync flag is turned off on any errCode 1
                // reply, even when the server answers false.
                closeAgentSynchronizeConfig("coApp.user.synchronization");
                LOG.info("notify ids to config user synchronize, respDataBoolean[" + respDataBoolean + "], respData[" + respData
                        + "], agentName[" + this.agentName
                        + "], notifyUrl[" + this.notifyUrl
                        + "], coAppType[" + this.coAppType + "]");
                return respDataBoolean;
            }

            LOG.error("notify ids to config user synchronize fail, detailInfo:" + resp);
        } catch (Exception e) {
            LOG.error("notify ids to config user synchronize failed by agentName[" + this.agentName
                    + "], notifyUrl[" + this.notifyUrl
                    + "], coAppType[" + this.coAppType + "]", e);
            LOG.error("notify ids to config user synchronize failed by agentName[" + this.agentName
                    + "], notifyUrl[" + this.notifyUrl
                    + "], coAppType[" + this.coAppType + "]");
            return false;
        }
        return false;
    }

    /**
     * 关闭应用配置文件中相关的配置项
     * @param configKey
     */
    private void closeAgentSynchronizeConfig(String configKey){
        // Writes the key as false to the classpath properties file and reloads; failures of either
        // step are only logged.
        ConfigFileModifier fileModifier = new ConfigFileModifier(this.getClass().getResource("/trsids-agent.properties"));
        fileModifier.modifyProperty(configKey, false);

        try {
            fileModifier.saveModifies();
        } catch ( IOException ex ) {
            LOG.error("Save agent properties failed:"+ex.getMessage(), ex );
        }
        try {
            // The reload runs even when the save failed, and then reads back the unchanged file.
            resetRTProps();
        } catch ( IdMException ex ) {
            LOG.error("Reset agent properties failed:"+ex.getMessage(), ex );
        }
    }
}
