/*
 * Authenticates users of a web application against stored accounts and keeps HTTP session state
 * for them. An instance wraps one request: its constructor resolves the user already bound to the
 * session, login and loginByIDS authenticate and then write the user key, a listener and a timeout
 * into the session, and logout undoes this. Static tables map user keys and session ids to live
 * sessions, and a shared record counts failed passwords per user, so every instance sees the same
 * state. Signed tokens carrying user id, name and a parameter are built with a private key file
 * and checked with the matching public key. Configuration values govern repeat logins, error
 * limits and permitted login hours.
 */
package com.calbedor.presentation.util;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.stat.UserLoginInfo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyKeyGenerator;
import com.calbedor.infra.util.CMySign;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.RemoteAddrUtil;
import com.calbedor.key.wcm.BaseWCMKeyUtil;
import com.calbedor.presentation.locale.LocaleServer;
import com.calbedor.presentation.login.SessionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class  LoginHelper {

	private static Logger logger = Logger.getLogger(LoginHelper.class);

	/**
	 * When set, login lets an already logged-in user who gives the right password evict their
	 * sessions even when canReLogin refuses.
	 */
	private boolean m_bForceKick = false;
	/**
	 * Maps a user key (the Integer passed to putSession) to the list of that user's live sessions;
	 * shared by all instances and read by login to detect repeat logins.
	 */
	private static Hashtable htUserNameToSessions = new Hashtable(); // 用户ID到Session(ArrayList)的映射
	/**
	 * Filled and emptied together with htUserNameToSessions by putSession and removeSession.
	 */
	private static Hashtable htIdToSession = new Hashtable(); //sessionId到session的映射

	private HttpServletRequest m_oRequest;
	private HttpSession m_oSession; //init with session created by request
	private User m_oLoginUser; //init from Session with SESSION_NAME_USER
	private boolean m_bRecordUsedTime = true; //登陆信息记录
	/**
	 * Shared across all instances; created by the first request-based constructor, while the
	 * no-arg constructor leaves it as it is.
	 */
	private static LoginErrNumRecs m_errNumRecs = null; //用户登陆错误次数记录
	/**
	 * Fallback limit when the LOGIN_ERRNUM_MAX setting is missing or not a number; a limit of zero
	 * or less disables locking (see isOverMaxErrNum).
	 */
	public static int  ERRNUM_MAX = 20; //用户最大登陆错误次数

	public static final int ERR_USER_NOTEXIST = -8; //用户不存在
	public static final int ERR_USER_LOCKED = -2; //用户锁定
	public static final int ERR_PWD_WRONG = -1; //密码错误
	public static final int ERR_USER_LOGINED = -3; //用户已经登陆
	public static final int ERR_USER_NOREG = 0; //用户未注册
	public static final int ERR_USER_FORBID = 20; //用户被禁止使用
	public static final int ERR_USER_DELETED = 10; //已经删除


	public static final int RESULT_OK = 30; //登录成功
    public static final int ERR_USERDEF_FROM = -11; //扩展错误代码定义起点（用户自定义）


	/**
	 * Session attribute holding the logged-in user's key; written on successful login and read
	 * back by the constructor.
	 */
	public static final String SESSION_NAME_USER = "WCM52.loginUser";
	//在线用户列表的版本号在session中的属性名
	public static final String ONLINE_USER_VERSION = "OnlineUsersListVersion";

	/**
	 * Multiplied by 60 before setMaxInactiveInterval, which takes seconds: 60 minutes becomes
	 * 3600.
	 */
	private static final int SESSION_EXPIRE = 60; //用户SESSION过期时间（分钟）

	//登录Url中验证码参数的名称
	private static final String PARAM_NAME_ENCODE = "RandomInfo";

	public static final String KEY_PRIVATE_LOGIN = "private_login.key";
	public static final String KEY_PUBLIC_LOGIN = "public_login.key";

	public static final String KEY_PRIVATE_PLATFORM_LOGIN;
	public static final String KEY_PUBLIC_PLATFORM_LOGIN;

	static {
		// Runs at class load before any instance exists. The login key pair is requested on every
		// load, while the platform pair is generated only when its private file is missing. The
		// platform paths must be assigned before createPlatformKey reads them.
		CMyKeyGenerator.generatorKey(KEY_PRIVATE_LOGIN,KEY_PUBLIC_LOGIN);
		KEY_PRIVATE_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT + "private_platform_log.key";
		KEY_PUBLIC_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT + "public_platform_log.key";
		createPlatformKey();
	}
	//登录消息
	public static final String LOGIN_SUCCESS = "成功";
	public static final String LOGIN_FAILD = "失败";

	public LoginHelper() {
	}

	/**
	 * Binds to the request's session, creating one if needed, and resolves the current user: first
	 * by the key stored under SESSION_NAME_USER, otherwise by a user name stored as a String under
	 * "loginUser". Lookup failures are only logged, which leaves the user null so checkLogin
	 * reports false.
	 */
	public LoginHelper(HttpServletRequest _request,
		ServletContext _servletContext) {
		m_oRequest = _request;
		m_oSession = _request.getSession();
		//warn：经过该构造方法进入系统的用户，login与logout完全由系统自行控制
		Object userKey = m_oSession.getAttribute(SESSION_NAME_USER);
		if(userKey!=null){
			try{
				m_oLoginUser = User.findByKey(userKey);
			}catch (WCMException ex){
				logger.debug("create LoginHelper fail:",ex);
			}
		}else{
			//兼容以用户名保存在session中的登录用户
			userKey = m_oSession.getAttribute("loginUser");
			if(userKey !=null && userKey instanceof String){
				try{
					m_oLoginUser=User.findByName((String)userKey);
				}catch (Exception ex){
					logger.debug("create LoginHelper fail:",ex);
				}
			}
		}
		// Creates the shared failed-password counter on first use only.
		if(m_errNumRecs==null)
			m_errNumRecs = new LoginErrNumRecs();
	}

	public boolean checkLogin(){
		return checkLogin(false);
	}

	//插件校验，使用平台公钥校验插件带入的签名
	public boolean checkPluginLogin(){
		return checkEncodeInfoFromKey(KEY_PUBLIC_PLATFORM_LOGIN);
	}

	/**
	 * With _bCheckEncodeInfo true, the request's RandomInfo token is checked against the login
	 * public key, and a valid token binds its user; otherwise the result only reflects whether the
	 * constructor found a user.
	 */
	public boolean checkLogin(boolean _bCheckEncodeInfo) {
		if (_bCheckEncodeInfo)
			return checkEncodeInfoFromKey();
		//因为传递了loginUser，所以直接返回结果
		return m_oLoginUser != null;
	}

	public User getLoginUser() {
		return m_oLoginUser;
	}

	/**
	 *
	 * @param _nError 错误代码
	 * @return String  获取对应的错误信息
	 */
	public final static String getErrorMsg(int _nError){
		return getErrorMsg(_nError,null);
	}

	/**
	 * Maps an error code to a localized message. Unknown user and wrong password share one text,
	 * so the message does not reveal whether the name exists. Codes without a case yield
	 * _sDefault, or, when that is null, the label8 text followed by the code and "]", e.g. "-11]".
	 */
	public final static String getErrorMsg(int _nError, String _sDefault){
		switch(_nError){
		case ERR_USER_NOTEXIST:
		case ERR_PWD_WRONG:
			return I18NMessage.get(LoginHelper.class,"LoginHelper.label25","用户名或密码错误");
		case ERR_USER_LOGINED:
			return I18NMessage.get(LoginHelper.class,"LoginHelper.label2","用户已经登录");
		case ERR_USER_LOCKED:
			return I18NMessage.get(LoginHelper.class,"LoginHelper.label3","用户已锁定");
		case ERR_USER_NOREG:
		case ERR_USER_DELETED:
		case ERR_USER_FORBID:
			return I18NMessage.get(LoginHelper.class,"LoginHelper.label26","帐号处于非开通状态，请与管理员联系");

		}
		return (_sDefault!=null)? _sDefault:(I18NMessage.get(LoginHelper.class,"LoginHelper.label8","未知错误[")+_nError+"]");
	}

	public boolean isRecordUsedTime() {
		return m_bRecordUsedTime;
	}

	public void setRecordUsedTime(boolean _bRecord) {
		m_bRecordUsedTime = _bRecord;
	}
	/**
	 * 用户登录，返回RESULT_OK或相应的错误代码
	 */
	public int login(String _sUserName, String _sPassword) throws WCMException {
		// Shortcut: when the same user (name compared case-insensitively) is already bound to this
		// helper, login succeeds without checking the password again.
		if (m_oLoginUser != null
			&& m_oLoginUser.getName().equalsIgnoreCase(_sUserName)) {
			/* 已经登录 并且还是原来的用户 */
			return RESULT_OK;
		}
		long lStartId = 0;
		BaseWCMKeyUtil keyUtil = null;
		String sRemoteAddr = "";
		// May be null for an unknown name; a placeholder User is then built below only so that the
		// log record has a name.
		User aUser = User.findByName(_sUserName);
		try {
			sRemoteAddr = RemoteAddrUtil.getRemoteAddr(m_oRequest);
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			throw new WCMException(e.getMessage());
		}
		//过滤操作
		int nMaxUserCount = 0;
		String sPreLoginIp = "";

		if (aUser != null) {
			// A stored login IP equal to this request's address sets bIsSameIp, which allows a
			// repeat login even while sessions are open.
			sPreLoginIp = CMyString.showNull(aUser.getLoginIP());
		}
		//该用户是否登录过
		boolean bIsSameIp = (!CMyString.isEmpty(sPreLoginIp)&&sPreLoginIp.equals(sRemoteAddr));

		//检测用户是否已经达到最大数
		if (nMaxUserCount>0) {

			/*获取在线用户数*/
			int nUserSize = getOnlineUserCount();
			// Refuses the login by exception, not by an error code, once the online session count
			// reaches the limit.
			if (nUserSize >= nMaxUserCount) {
				throw new WCMException(I18NMessage.get(LoginHelper.class,"LoginHelper.label9","您系统只允许【") + nMaxUserCount
					+ I18NMessage.get(LoginHelper.class,"LoginHelper.label10","】个用户同时在线！请和Contoso公司购买申请更多的许可！感谢您使用Contoso产品！"));
			}
		}

		//是否重复登录由系统配置决定
		boolean bAllowRepeatLogin = bIsSameIp||((nMaxUserCount==0) && "true".equals(
				ConfigServer.getServer().getSysConfigValue("REPEAT_LOGIN_ALLOWED",  "false")));

		// Starts as ERR_PWD_WRONG, so any path that sets nothing else is logged and returned as a
		// failure. Repeat logins are allowed when bIsSameIp holds, or when REPEAT_LOGIN_ALLOWED is
		// exactly "true" (case-sensitive) and no user limit is set.
		int nResult = ERR_PWD_WRONG;
		try {
			if (aUser == null) {
				// Unknown name: a transient User carries the name into the log record while
				// m_oLoginUser is cleared, which gives ERR_USER_NOTEXIST below.
				aUser = new User();
				aUser.setName(_sUserName);
				m_oLoginUser = null;
			} else {
				m_oLoginUser = aUser;
			}
			ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, sRemoteAddr);
			String sDesc = CMyString.format(I18NMessage.get(LoginHelper.class,"LoginHelper.label11","用户({0})于{1}从 [{2}]登录系统."), new String[] {aUser.toString(), CMyDateTime.now().toString(), sRemoteAddr});
			// Opens an audit record that every path must end exactly once; the catch block ends it
			// and zeroes lStartId so that the finally block skips it.
			lStartId = LogServer.startRecord(_sUserName,
				"USER_LOGIN",
				sDesc, aUser);

			// A user allowed to repeat, or one with no recorded sessions, goes through the
			// password check; otherwise the repeat-login branch decides.
			if (m_oLoginUser == null)
				nResult = ERR_USER_NOTEXIST;
			else if (bAllowRepeatLogin || getSessionByUser(m_oLoginUser) == null || getSessionByUser(m_oLoginUser).size() == 0) {
				// The limit is checked before the password, so a user at or above it gets
				// ERR_USER_FORBID even with the right password, and the count stays unchanged.
				int nErrNum = m_errNumRecs.getErrNum(m_oLoginUser);
				if(isOverMaxErrNum(nErrNum)){
					nResult = ERR_USER_FORBID;
					//已经超过系统最大限制，直接返回
				}else{
					nResult = m_oLoginUser.login(_sPassword, sRemoteAddr);
					//关键问题，会改动用户信息
					if(nResult==ERR_PWD_WRONG){
						//密码登录错误,增加密码错误信息
						nErrNum = m_errNumRecs.incErrNum(m_oLoginUser);
						// Example with the default limit 20: the 20th wrong password makes the
						// count 20, isOverMaxErrNum returns true and the account is set to status
						// 20. The counter is reset only if the account really became forbidden.
						if(isOverMaxErrNum(nErrNum)){
							forbidUser(m_oLoginUser);
							if(m_oLoginUser.isForbidden())
								m_errNumRecs.clearErrNum(m_oLoginUser);
						}
					}else if(nResult==RESULT_OK && nErrNum >0){
						//密码错误次数非零并且登录成功，清空登录错误次数
						m_errNumRecs.clearErrNum(m_oLoginUser);
					}
				}
			}else{
				//重复登录,判断是否能够重新登录
				if (canReLogin(m_oLoginUser,_sPassword,sRemoteAddr) || (this.isForceKick() && m_oLoginUser.passwordIs(_sPassword))  ){
					// Invalidates every recorded session of this user, clears the bound user so
					// the same-user shortcut cannot fire, and runs login again from the start. The
					// outer finally still ends this call's audit record as failed, because nResult
					// was never set on this path.
					kickOffSelf(m_oLoginUser);
					m_oLoginUser = null;
					return login(_sUserName,_sPassword);
				}else{
					// Refused repeat login: a wrong password reports ERR_PWD_WRONG and a correct
					// one reports ERR_USER_LOGINED.
					if (!m_oLoginUser.passwordIs(_sPassword)) {
						nResult = ERR_PWD_WRONG;
					}else{
						nResult = ERR_USER_LOGINED;
					}
				}
			}
		} catch (WCMException ex) {
			// The original exception is wrapped with code 1100 after the record is closed as
			// failed.
			LogServer.endRecordFailedOperation(lStartId, ex);
			lStartId = 0;
			throw new WCMException(1100, I18NMessage.get(LoginHelper.class,"LoginHelper.label14","用户登录失败(loginHelper.login)"), ex);
		} finally {
			// Ends the audit record according to the outcome for every path that did not throw.
			if (lStartId > 0) {
				if (nResult == RESULT_OK) {
					LogServer.endRecordSucceedOperation(lStartId);
				}
				else {
					LogServer.endRecordFailedOperation(lStartId, null);
				}
			}
		}

		if (nResult == RESULT_OK) {
			// Binds the session to the user: the listener object, the user key that later
			// constructors read back, and the 60-minute timeout.
			SessionListener sessionListener = new SessionListener(
				m_oLoginUser.getKey());
			m_oSession.setAttribute("listener", sessionListener);
			m_oSession.setAttribute(SESSION_NAME_USER, m_oLoginUser.getKey());
			m_oSession.setMaxInactiveInterval(SESSION_EXPIRE * 60);

			//初始化用户的Context
			ContextHelper.initContext(m_oLoginUser);
		}

		if (nResult == RESULT_OK) {
			// Login statistics are skipped for the account named "system". For other users aUser
			// is the same object as m_oLoginUser, so the new LOGINTIME and LoginIP are what
			// addUserLoginInfo then records. A failed save is only logged and does not undo the
			// login.
			if (!"system".equals(_sUserName)) {
				//设置用户的登录时间、登录次数、登录IP等信息
				CMyDateTime loginTime = new CMyDateTime();
				loginTime.setDateTimeWithCurrentTime();
				aUser.setProperty("LOGINTIME", loginTime);
				int nLoginTimes = aUser.getLoginTimes();
				aUser.setProperty("LOGINTIMES", nLoginTimes + 1);

				aUser.setAttribute(
					"LoginIP", sRemoteAddr); //记录登录IP地址

				try {
					aUser.save();
				}
				catch (Exception ex) {
					logger.warn("set user login info failed.",ex);
				}
			}

			//在stat模块的统计表中记录loign信息
			addUserLoginInfo();
		}

		return nResult;
	}

	/**
	 * Logs a user in by name alone, with no password, error counting or repeat-login check: an
	 * existing name yields RESULT_OK and any other name ERR_USER_NOTEXIST. Unlike login, it sets a
	 * zh_CN locale when the session has none, and it writes no statistics row.
	 */
	public int loginByIDS(String _sUserName) throws WCMException {
		int nResult = ERR_PWD_WRONG;
		long lStartId = 0;

		String sRemoteAddr="";

		User aUser = User.findByName(_sUserName);
		try {

			sRemoteAddr = RemoteAddrUtil.getRemoteAddr(m_oRequest);
			ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, sRemoteAddr);
			String sDesc = CMyString.format(I18NMessage.get(LoginHelper.class,"LoginHelper.label11","用户({0})于{1}从 [{2}]登录系统."),
				new String[] { _sUserName,
				CMyDateTime.now().toString(),
				sRemoteAddr });

			lStartId = LogServer.startRecord(_sUserName,
				"USER_LOGIN",
				sDesc, aUser);

			m_oLoginUser = User.findByName(_sUserName);
			nResult = (m_oLoginUser == null) ? ERR_USER_NOTEXIST : RESULT_OK;

		}
		catch (Throwable ex) {
			// Any Throwable, including errors from the lookup or log calls, is wrapped as
			// WCMException 1100.
			LogServer.endRecordFailedOperation(lStartId, ex);
			lStartId = 0;
			throw new WCMException(1100,
				I18NMessage.get(LoginHelper.class,"LoginHelper.label14","用户登录失败(loginHelper.login)"),
				ex);
		} finally {
			// Success is recorded only when a record is open and the result is RESULT_OK; every
			// other case, including a zeroed lStartId after the catch, calls
			// endRecordFailedOperation.
			if (lStartId > 0 && nResult == RESULT_OK) {
				LogServer.endRecordSucceedOperation(lStartId);
			}
			else
				LogServer.endRecordFailedOperation(lStartId, null);
		}

		if (nResult == RESULT_OK) {
			SessionListener sessionListener = new SessionListener(
				m_oLoginUser.getKey());
			m_oSession.setAttribute("listener", sessionListener);
			m_oSession.setAttribute(
				LoginHelper.SESSION_NAME_USER,
				m_oLoginUser.getKey());
			m_oSession.setMaxInactiveInterval(SESSION_EXPIRE * 60);
			m_oLoginUser.setAttribute("LoginIP",sRemoteAddr);
			//初始化用户的Context
			ContextHelper.initContext(m_oLoginUser);

			if( logger.isDebugEnabled()){
				logger.debug("login ok:"+m_oLoginUser+":"+sRemoteAddr);
			}

			//未设置语言时默认使用中文
			try{
				Object sLocale = m_oSession.getAttribute("locale");

				// The system user keeps whatever locale it has. Other users without a session
				// locale get zh_CN both in the session and as their stored preference; failures
				// here are only logged.
				if (sLocale==null && !User.getSystem().getName().equals( m_oLoginUser.getName()) ){
					m_oSession.setAttribute("locale", "zh_CN");
					LocaleServer.setFavorLanguage(m_oLoginUser,"zh_CN");
				}
			}catch(Exception e){
				logger.warn("set favor lang failed.",e);
			}
		}

		if (nResult == RESULT_OK) {
			if (!"system".equals(_sUserName)) {
				//设置用户的登录时间、登录次数、登录IP等信息
				CMyDateTime loginTime = new CMyDateTime();
				loginTime.setDateTimeWithCurrentTime();
				aUser.setProperty("LOGINTIME", loginTime);
				int nLoginTimes = aUser.getLoginTimes();
				aUser.setProperty("LOGINTIMES", nLoginTimes + 1);

				aUser.setAttribute(
					"LoginIP", sRemoteAddr); //记录登录IP地址

				try {
					aUser.save();
				}
				catch (Exception ex) {
					logger.warn("set user login info failed.",ex);
				}
			}
		}

		return nResult;
	}

	/**
	 * 用户退出系统
	 */
	public void logout(){
		// With no user bound there is nothing to log, and the session is left alive.
		if(getLoginUser ()==null) return;
		String sDesc = I18NMessage.get(LoginHelper.class, "LoginHelper.label15", "用户[")
				+ getLoginUser () + I18NMessage.get(LoginHelper.class, "LoginHelper.label16", "]退出系统");
			long lStartId = LogServer.startRecord(getLoginUser ().getName(),
					"USER_LOGOUT", sDesc, getLoginUser ());
			// The audit record is opened and the user logged out before the session is
			// invalidated.
			getLoginUser().logout();
			LogServer.endRecordSucceedOperation(lStartId);
			if(m_oSession!=null){
				m_oSession.invalidate ();
			}
	}
	//锁定用户
	private void forbidUser(User _user){
		//用户已经被锁定,不进行处理
		if(_user.getStatus()==20) return ;
		// Status 20 is the value this method writes to lock an account, and an account already at
		// 20 is left alone. The change is made as the system user, skipped when that user may not
		// edit the target, and cancelled when the update fails.
		User opUser = User.getSystem();
		if(!_user.canEdit(opUser))
			return;
		try{
			_user.setStatus(20);
			_user.update (opUser);
		}catch(Exception ex){
			_user.cancelUpdate(opUser);
		}
	}
	/**
	 * Null users count as zero errors; counts live only in this process's memory.
	 */
	public int getLoginErrNum(User _user){
		if(_user==null) return 0;
		return m_errNumRecs.getErrNum(_user);
	}

	public final static void clearLoginErrNum(User _user){
		if(_user!=null)
			m_errNumRecs.clearErrNum(_user);
	}

	/**
	 * Reads LOGIN_ERRNUM_MAX and falls back to ERRNUM_MAX when the value cannot be parsed.
	 * Example: with a setting of "5", _errNum 5 gives true and 4 gives false; a setting of "0" or
	 * less always gives false, which disables locking.
	 */
	public boolean isOverMaxErrNum(int _errNum)throws WCMException{
		String sysErrNum = ConfigServer.getServer().getSysConfigValue("LOGIN_ERRNUM_MAX",String.valueOf(ERRNUM_MAX));
		int iSysErrNum;
		try{
			iSysErrNum = Integer.parseInt(sysErrNum);
		}catch(Exception ex){
			iSysErrNum=ERRNUM_MAX;
		}
		if (iSysErrNum > 0 && _errNum >= iSysErrNum)
			return true;
		return false;
	}

	/**
	 * 用来判断是否需要重新显示在线用户列表
	 * @return 如果版本号不同，返回true
	 */
	public boolean checkOnlineUserUpdate(){
		// Each session stores, as a string, the last version it saw. A first visit, or any
		// difference from SessionListener's current version, stores the new value and reports
		// true, so a caller refreshes the list once per change.
		int nSessionListenerVersion = SessionListener.getVersion();
		String sVersion = (String)m_oSession.getAttribute(ONLINE_USER_VERSION);
		if(sVersion==null){
			m_oSession.setAttribute(ONLINE_USER_VERSION,String.valueOf(nSessionListenerVersion));
			return true;
		}else{
			int nCurrVersion = Integer.parseInt(sVersion);
			if(nCurrVersion!=nSessionListenerVersion){
				m_oSession.setAttribute(ONLINE_USER_VERSION,String.valueOf(nSessionListenerVersion));
				return true;
			}else
				return false;
		}
	}

	/**
	 * 返回当前在Session中的所有登录用户列表
	 *
	 * @return
	 *  - Users 所有有效登录用户列表
	 *  - 如果没有在线用户，返回空列表
	 */
	public static Users getOnlineUsers(){
		// The listener's list holds Integer user ids; each one is added to a Users collection
		// created for the system user.
		Vector vOnlineUsers = SessionListener.getOnlineUsers();
		Users aOnlineUsers = new Users(User.getSystem());
		int nCount = vOnlineUsers.size();
		Integer iUserId = null;
		for(int i=0;i<nCount;i++){
			iUserId = (Integer)vOnlineUsers.get(i);
			aOnlineUsers.addElement(iUserId);
		}
		return aOnlineUsers;
	}

	/**
	 * 返回当前在线用户数（Session数量）
	 * @return
	 *  - int 当前在线用户数
	 */
	public static int getOnlineUserCount(){
		return SessionListener.getCount();
	}

	/**
	 * 生成用户加密信息
	 * @return
	 */
	public String createEncodeUserInfo(){
		// Signs the helper's current user with the login private key; gives an empty string when
		// no user is bound.
		return createEncodeUserInfo(getLoginUser(),KEY_PRIVATE_LOGIN);
	}

	/**
	 * 提供给插件使用的登录接口
	 */
	public String createPluginEncodeUserInfo(){
		try {
			// Plugin tokens always carry the user with id 1 and are signed with the platform
			// private key; checkEncodeInfo skips the name check for that id. Any failure gives an
			// empty string.
			return createEncodeUserInfo(User.findById(1),KEY_PRIVATE_PLATFORM_LOGIN);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 提供给插件使用的登录接口
	 * @param parameters 附带的参数
	 */
	public String createPluginEncodeUserInfo(String parameters){
		try {
			return createEncodeUserInfo(User.findById(1),KEY_PRIVATE_PLATFORM_LOGIN,parameters);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 生成带签名的用户信息
	 * @param _loginUser 登陆用户
	 * @param _sPrivateKeyFile 私钥文件名称
	 * @return
	 */
	public String createEncodeUserInfo(User _loginUser,String _sPrivateKeyFile){
		return createEncodeUserInfo(_loginUser,_sPrivateKeyFile,"");
	}
	/**
	 * Token layout: int user id, UTF name, UTF parameter, then the int signature length and the
	 * signature over the first three fields. The whole buffer is encoded with encodeRadix64 and
	 * returned as "RandomInfo=<data>". checkEncodeInfo and getPluginParams read the same order, so
	 * changing either side breaks the other.
	 */
	public String createEncodeUserInfo(User _loginUser,String _sPrivateKeyFile,String _sParam){
		if(logger.isDebugEnabled())
			logger.debug("_sPrivateKeyFile:"+_sPrivateKeyFile);
		if(_loginUser==null)
			return "";
		java.io.ByteArrayOutputStream bos = null;
		java.io.DataOutputStream dos = null;
		try{
			CMySign su = CMySign.getSign(_sPrivateKeyFile);
			bos = new java.io.ByteArrayOutputStream(1024);
			dos = new java.io.DataOutputStream(bos);
			dos.writeInt(_loginUser.getId());
			dos.writeUTF(_loginUser.getName());
			String param = CMyString.showEmpty(_sParam);
			dos.writeUTF(param);
			dos.flush();
			// The signature covers only the bytes written so far; it is then appended to the same
			// stream.
			byte[] buff = su.sign(bos.toByteArray());
			dos.writeInt(buff.length);
			dos.write(buff);
			dos.flush();
			String sDataWithSign = su.encodeRadix64(bos.toByteArray());
			return PARAM_NAME_ENCODE+"="+sDataWithSign;
		}catch(Exception ex){
			ex.printStackTrace();
			return "";
		}finally{
			if(dos!=null){
				try{dos.close();}catch(Exception e){};
			}
			if(bos!=null){
				try{bos.close();}catch(Exception e){};
			}
		}
	}

	private boolean checkEncodeInfoFromKey(){
		String sPublicKey = KEY_PUBLIC_LOGIN;
		return checkEncodeInfoFromKey(sPublicKey);
	}
	/**
	 * Decodes the RandomInfo parameter with the platform public key, skips the id and the name,
	 * and returns the parameter field; any error gives an empty string.
	 */
	public String getPluginParams() {
		try {
			String sEncodeInfo = CMyString.getStr(m_oRequest.getParameter(PARAM_NAME_ENCODE));
			byte[] buff = sEncodeInfo.getBytes();
			CMySign verify = CMySign.getVerify (KEY_PUBLIC_PLATFORM_LOGIN);
			buff = verify.decodeRadix64(buff);
			java.io.DataInputStream is =  new java.io.DataInputStream(new java.io.ByteArrayInputStream(buff));
			is.readInt ();
			is.readUTF ();
			return is.readUTF ();
		} catch (Exception ex) {
			return "";
		}
	}
	/**
	 * 加载验证码对系统进行登录验证
	 */
	public boolean checkEncodeInfoFromKey(String sPublicKey){
		// When getStr yields null, the result falls back to whether a user is already bound;
		// otherwise the token decides.
		String sEncodeInfo = CMyString.getStr(m_oRequest.getParameter(PARAM_NAME_ENCODE));
		if(sEncodeInfo==null) return m_oLoginUser!=null;
		return checkEncodeInfo(sPublicKey,sEncodeInfo);
	}
	/**
	 * 通过该方法返回用户是否登录成功，并使用相应公钥对签名进行校验！
	 * @param sPublicKey
	 * @return
	 */
	public boolean checkEncodeInfo(String sPublicKey,String sEncodeInfo){
		// Decodes the token, reads its fields in the order createEncodeUserInfo wrote them, and
		// passes the decoded buffer and the signature length to the verifier. The user must exist,
		// and, except for id 1, its current name must equal the signed name. If that user is
		// already bound, the result is true at once; otherwise the user is stored in the session
		// and bound to this helper, under an audit record with an anonymous name.
		logger.debug("sPublicKey:"+sPublicKey);
		User currUser = null;
		String sParam = "";
		try{
			byte[] buff = sEncodeInfo.getBytes();
			CMySign verify = CMySign.getVerify(sPublicKey);
			buff = verify.decodeRadix64(buff);
			java.io.ByteArrayInputStream baoins = new java.io.ByteArrayInputStream(buff);
			java.io.DataInputStream dataInputStream = new java.io.DataInputStream(baoins);
			int nUserId = dataInputStream.readInt();
			String sUserName = dataInputStream.readUTF();

			sParam = dataInputStream.readUTF();
			if(sParam==null)
				sParam = "";
			int nSignLen = dataInputStream.readInt();
			//To check signature
			if(!verify.verify(buff,nSignLen)){
				logger.error("Invalid random info: Signature doesn't matched.");
				return false;
			}
			currUser = User.findById(nUserId);
			if(currUser==null){
				logger.error("No such user: "+nUserId);
				return false;
			}else if(nUserId!=1){
				//用户名不匹配
				if(!currUser.getName().equals(sUserName)){
					logger.error("Invalid user: "+sUserName);
					return false;
				}
			}
		}catch(Exception ex){
			logger.error("Failed to check login.",ex);
			return false;
		}
		if(m_oLoginUser!=null&&m_oLoginUser.equals(currUser)){
			return true;
		}
		long lStartId = 0;
		try{
			String sDesc = CMyString.format(I18NMessage.get(LoginHelper.class,"LoginHelper.label20","用户于{0}从 [{1}]通过签名登陆系统."),
									new String[] { CMyDateTime.now().toString(),
										m_oRequest.getRemoteAddr()});
			User aUser = new User();
			aUser.setName(I18NMessage.get(LoginHelper.class,"LoginHelper.label21","匿名"));
			lStartId = LogServer.startRecord(I18NMessage.get(LoginHelper.class,"LoginHelper.label21","匿名"),
				"USER_LOGGIN",
				sDesc, aUser);

			// Storing the key lets later constructors on this session find the user without a
			// token.
			m_oSession.setAttribute(LoginHelper.SESSION_NAME_USER,currUser.getKey());
			m_oLoginUser = currUser;
			LogServer.endRecordSucceedOperation(lStartId);
			return true;
		}catch(Exception ex){
			logger.error(I18NMessage.get(LoginHelper.class,"LoginHelper.label22","校验失败！"),ex );
			LogServer.endRecordFailedOperation(lStartId, ex);
			lStartId = 0;
			return false;
		}finally{
			if(lStartId>0)
				LogServer.endRecordSucceedOperation(lStartId);
		}
	}

	/**
	 * 把用户的HttpSession加入到ArrayList,并放到htUserNameToSessions.
	 *
	 * @param _oUserKey 用户Key
	 * @param _session 用户的HttpSession
	 */
	public static void putSession(Integer _oUserKey,HttpSession _session) {
		// A null session is ignored. An existing list for the user is appended in place, and the
		// session is also indexed by its id for getSessionById.
		if(_session==null) return;
		ArrayList hsList = new ArrayList();
		if (htUserNameToSessions.containsKey(_oUserKey)) {
			hsList = (ArrayList) htUserNameToSessions.get(_oUserKey);
			hsList.add(_session);
			htUserNameToSessions.put(_oUserKey,hsList);
		}else{
			//第一次登录的用户
			hsList.add(_session);
			htUserNameToSessions.put(_oUserKey,hsList);
		}
		htIdToSession.put(_session.getId(),_session);
	}

	/**
	 * 取得用户的HttpSession
	 * @param _oUser User
	 * @return ArrayList
	 */
	public static ArrayList getSessionByUser(User _oUser) {
		if(_oUser==null) return null;
		// Returns the live list, or null when the user has none recorded; login treats null and
		// empty alike.
		return (ArrayList) htUserNameToSessions.get((_oUser.getKey()));
	}
	public static HttpSession getSessionById(String _sessionId){
		// Ids are trimmed before lookup; null or blank ids give null.
		if(_sessionId==null || (_sessionId = _sessionId.trim()).length()<=0 )
			return null;
		return (HttpSession)htIdToSession.get(_sessionId);
	}

	/**
	 * 把用户sessionId和userName从对照表中删除。
	 *
	 * @param _session HttpSession
	 */
	public static void removeSession(HttpSession _session,Integer _oUserKey) {
		if(_session==null) return;
		String sSessionId = _session.getId();
		ArrayList hsList = (ArrayList) htUserNameToSessions.get(_oUserKey);
		if (hsList != null) {
			// Copies before removing, so a caller still holding the earlier list, such as the
			// loops in kickUser, keeps an unchanged view. An emptied list removes the user's
			// entry, so getSessionByUser then returns null.
			hsList = new ArrayList(hsList);
			hsList.remove(_session);
			if (hsList.isEmpty())
				htUserNameToSessions.remove(_oUserKey);
			else
				htUserNameToSessions.put(_oUserKey,hsList);
		}
		htIdToSession.remove(sSessionId);
	}


	/**
	 * 使指定用户的所有HttpSession失效。
	 *
	 */
	public static void kickUser(User _operUser,User user) throws WCMException{
		// _operUser is checked only for null. An IllegalStateException from an already invalid
		// session ends the loop, and the later sessions in the list are left untouched.
		if(_operUser==null) return;
		ArrayList sessions = getSessionByUser(user);
		if(sessions==null || sessions.size()==0) return;
		try{
			for(int i=0;i<sessions.size();i++){
				HttpSession session = (HttpSession)sessions.get(i);
				session.invalidate();
			}
		}catch(IllegalStateException e){}
	}

	/**
	 * Same loop as kickUser, used by login before it retries; sessions leave the table only
	 * through removeSession.
	 */
	private void kickOffSelf(User _loginUser){
		if(_loginUser==null) return;
		ArrayList sessions = getSessionByUser(_loginUser);
		if(sessions==null || sessions.size()==0) return;
		try{
			for(int i=0;i<sessions.size();i++){
				HttpSession session = (HttpSession) sessions.get(i);
				session.invalidate();
			}
		}catch(IllegalStateException e){}

	}
	/**
	 * 判断是否能够重新登录
	 * @param  _loginUser  登录用户
	 * @param  _sPassword  用户密码
	 * @param  _sRemoteAddr IP地址
	 * @return
	 */
	public boolean canReLogin(User _loginUser,String _sPassword,String _sRemoteAddr){
		// Requires the correct password. With no open sessions, re-login is allowed; otherwise it
		// is allowed only from the stored previous login IP, or when no IP is stored.
		if(_loginUser==null || !_loginUser.passwordIs(_sPassword))
			return false;
		ArrayList sessions = getSessionByUser(_loginUser);
		if(sessions==null || sessions.size()==0) return true;
		String previousLoginAddr = _loginUser.getLoginIP();
		return (previousLoginAddr==null || previousLoginAddr.equals(_sRemoteAddr));
	}

	/**
	 * 平台私钥文件不存在时生成平台密钥对
	 */
	private static void createPlatformKey() {
		try {
			// Generates the platform key pair only when the private key file is missing; any
			// exception is swallowed.
			if (!CMyFile.fileExists(KEY_PRIVATE_PLATFORM_LOGIN)) {
				logger.info("create "+KEY_PRIVATE_PLATFORM_LOGIN+" file..");
				CMyKeyGenerator.generatorKey(KEY_PRIVATE_PLATFORM_LOGIN,
					KEY_PUBLIC_PLATFORM_LOGIN);
			}
		}
		catch (Exception e) {}
	}
	//用户登陆错误次数记录
	private class LoginErrNumRecs{
		/**
		 * Maps the Integer user id (not the user key) to the count of failed passwords since the
		 * last reset.
		 */
		private Hashtable m_recs=null;
		public LoginErrNumRecs(){
			m_recs = new Hashtable();
		}
		private Object key(User _user){
			return new Integer(_user.getId());
		}
		private void setRec(User _user,int _nErrNum){
			m_recs.put(key(_user),new Integer(_nErrNum));
		}
		public int getErrNum(User _user){
			Integer iRec = (Integer)m_recs.get(key(_user));
			return (iRec==null)?0:iRec.intValue();
		}
		/**
		 * Returns the new count, e.g. 2 after a previous 1, which login compares with the limit.
		 */
		public int incErrNum(User _user){
			int nNum=getErrNum(_user)+1;
			setRec(_user,nNum);
			return nNum;
		}
		public void clearErrNum(User _user){
			setRec(_user,0);
		}
	}
	public final boolean isForceKick() {
		return m_bForceKick;
	}

	public final void setForceKick(boolean forceKick) {
		this.m_bForceKick = forceKick;
	}

	/**
	 * 用户登录信息增加
	 */
	private void addUserLoginInfo() {
		// Writes a statistics row from the bound user's login time and IP; a WCMException is
		// printed and does not change the login result.
		try {
			UserLoginInfo userLoginInfo = UserLoginInfo.createNewInstance();
			userLoginInfo.setUserId(m_oLoginUser.getId());
			userLoginInfo.setLoginTime(m_oLoginUser.getLoginTime());
			userLoginInfo.setIpAddress(m_oLoginUser.getLoginIP());
			userLoginInfo.save(m_oLoginUser);
		}
		catch (WCMException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A case-insensitive "true" enables it; any other value, including the "false" default for a
	 * missing setting, disables it.
	 */
	public boolean isLoginWithVerifyCode() throws WCMException {
		String sLoginWithVerifyCode = ConfigServer.getServer().getSysConfigValue(
				"LOGIN_WITH_VERIFYCODE", "false");
		if ("true".equalsIgnoreCase(sLoginWithVerifyCode)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * PERMIT_LOGIN_TIME has the form "begin,end,weekendFlag", with times in HH:mm. A missing,
	 * "false" or blank setting, a wrong number of parts, or an unparsable time each permit login.
	 */
	public static boolean isWorkTime() throws WCMException {
		String sLoginTime = ConfigServer.getServer().getSysConfigValue(
				"PERMIT_LOGIN_TIME", "false");
		if ("false".equalsIgnoreCase(sLoginTime) || "".equalsIgnoreCase(sLoginTime.trim())) {
			return true;
		}
		try {
			String[] aLoginTime = sLoginTime.split(",");
			if (aLoginTime.length != 3) {
				return true;
			}
			String sBeginTime = aLoginTime[0];
			String sEndTime = aLoginTime[1];
			String isWeekend = aLoginTime[2];
			CMyDateTime currTime = CMyDateTime.now();
			// With the flag "false", a day-of-week value of 1 or 7, matched as a digit inside
			// "17", forbids login.
			if ("false".equalsIgnoreCase(isWeekend)
					&& "17".indexOf(String.valueOf(currTime.getDayOfWeek())) > -1) {
				return false;
			}
			// All three times are parsed with only hours and minutes, so they share one base day
			// and compare as times of day.
			SimpleDateFormat sFormat = new SimpleDateFormat("HH:mm");
			String sNowTime = sFormat.format(new Date());
			Date tBeginTime = null;
			Date tEndTime = null;
			Date tNowTime = null;
			try {
				tBeginTime = sFormat.parse(sBeginTime);
				tEndTime = sFormat.parse(sEndTime);
				tNowTime = sFormat.parse(sNowTime);
			}
			catch (Exception e) {
				return true;
			}
			long beginTime = tBeginTime.getTime();
			long endTime = tEndTime.getTime();
			long nowTime = tNowTime.getTime();
			// Bounds are exclusive. Example "08:00,18:00": 12:00 passes, while 08:00 and 19:00
			// fail. A begin after the end wraps past midnight: "22:00,06:00" permits 23:00 and
			// 05:00 but not 12:00, and equal bounds never permit.
			if (beginTime < endTime && beginTime < nowTime && nowTime < endTime) {
				return true;
			}
			if (beginTime > endTime && (beginTime < nowTime || nowTime < endTime)) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}
}
