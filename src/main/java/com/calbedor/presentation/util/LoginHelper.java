/*
 * Manages web logins for a servlet session. A LoginHelper is built from a request and loads the
 * user whose key the session holds under SESSION_NAME_USER; login, loginByIDS or a signed
 * RandomInfo parameter put a user key into that session. Static tables shared by every instance
 * map user keys to their sessions and session ids to sessions. login reads these tables to refuse
 * a second concurrent login or to kick the older sessions out. A static per-user count of wrong
 * passwords locks an account through forbidUser once a configured limit is reached.
 * createEncodeUserInfo writes signed tokens with a private key file, and checkEncodeInfo reads
 * them back with the matching public key.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 用于判断用户是否登录的帮手类，使用它一般可以登录，退出，同时防止用户重复登录等
 */
public class LoginHelper {
	private static Logger logger = Logger.getLogger(LoginHelper.class);//日志记录。
	/**
	 * When true, login also invalidates a user's other sessions and retries whenever the password
	 * matches, even if canReLogin refuses; read through isForceKick.
	 */
	private boolean m_bForceKick = false;

	/**
	 * 用HashTable做成用户Key和sessionList的对应，用户Key对应是sessionList的键,这样做的目的是针对
	 * 同个用户的多个session
	 */
	private static Hashtable htUserNameToSessions = new Hashtable(); 

	/**
	 * 使用户的SessionId去哈希表中找到session
	 */
	private static Hashtable htIdToSession = new Hashtable(); 
	
	private HttpServletRequest m_oRequest;
	/**
	 * Session taken from the request at construction; the login methods write the user key and
	 * session timeout into it.
	 */
	private HttpSession m_oSession;
	/**
	 * Current user of this session, or null; set from the session key in the constructor and
	 * replaced by the login methods.
	 */
	private User m_oLoginUser;
	private boolean m_bRecordUsedTime = true;

	/**
	 * 登录错误记录器
	 */
	private static LoginErrNumRecs m_errNumRecs = null;
	/**
	 * Fallback failure limit used by isOverMaxErrNum when LOGIN_ERRNUM_MAX is missing or not a
	 * number; it is public and not final, so it can be changed at run time.
	 */
	public static int ERRNUM_MAX = 10;
	
	/**
	 * 用户不存在
	 */
	public static final int ERR_USER_NOTEXIST = -8;
	/**
	 * 用户已锁定
	 */
	public static final int ERR_USER_LOCKED = -2;

	/**
	 * 密码错误
	 */
	public static final int ERR_PWD_WRONG = -1;

	/**
	 * 用户已登录
	 */
	public static final int ERR_USER_LOGINED = -3;

	/**
	 * 用户未注册，拒绝登录
	 */
	public static final int ERR_USER_NOREG = 0;

	/**
	 * 已经被停用的帐户，拒绝登录 
	 */
	public static final int ERR_USER_FORBID = 20;

	/**
	 * 已被废除的帐户，拒绝登录 
	 */
	public static final int ERR_USER_DELETED = 10;

	/**
	 * 登陆成功
	 */
	public static final int RESULT_OK = 30;
	
	/**
	 * 来源限制的错误
	 */
	public static final int ERR_USERDEF_FROM = -11;	

	/**
	 * 用来存放用户session的key
	 */
	public static final String SESSION_NAME_USER = "WCM52.loginUser";

	/**
	 * 在线用户列表的版本号的Attribute.
	 */
	public static final String ONLINE_USER_VERSION = "OnlineUsersListVersion";

	// WCM中Session的默认过期时间为60分钟
	private static final int SESSION_EXPIRE = 60;
	
	/**
	 * Request parameter name for a signed token; createEncodeUserInfo prefixes its output with it
	 * and the check methods read the same name back.
	 */
	private static final String PARAM_NAME_ENCODE = "RandomInfo";
	
	/**
	 * 登陆私钥、公钥文件
	 */
	public static final String KEY_PRIVATE_LOGIN = "private_login.key";
	public static final String KEY_PUBLIC_LOGIN = "public_login.key";
	
	/**
	 * The platform key pair lives under the application root, while the login pair is named by
	 * bare file names.
	 */
	public static final String KEY_PRIVATE_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT + "private_platform_log.key";
	public static final String KEY_PUBLIC_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT + "public_platform_log.key";
	
	static{
		// Runs once when the class loads: the login key pair is passed to the generator each time,
		// while the platform pair is created only when its private key file is missing.
		CMyKeyGenerator.generatorKey(KEY_PRIVATE_LOGIN, KEY_PUBLIC_LOGIN);
		createPlatformKey();
	}
	
	/**
	 * Builds a helper with no request or session; methods that touch m_oRequest or m_oSession need
	 * the two-argument constructor.
	 */
	public LoginHelper() {
		
	}
	
	/**
	 * 构造函数
	 * 参数httpServletRequest用于获得当前创建session的httpServletRequest对象
	 * @param httpServletRequest servletRequest
	 */
	public LoginHelper(HttpServletRequest httpServletRequest, ServletContext context) {
		m_oRequest = httpServletRequest;
		// getSession() creates a session when the request has none, so every helper built this way
		// has one.
		m_oSession = m_oRequest.getSession();
		
		Object o = m_oSession.getAttribute(SESSION_NAME_USER);
		if (o != null) {
			try {
				// The session stores only the user key, so the User is looked up again on each
				// construction; a failed lookup is logged and leaves the helper logged out.
				m_oLoginUser = User.findByKey(o);
			} catch (WCMException e) {
				logger.debug("create LoginHelper fail:", e);
			}			
		}

		// The counter is static, but LoginErrNumRecs is an inner class and needs an enclosing
		// instance, so it is created here; the first helper built with a request creates it and
		// all later ones share it.
		if (m_errNumRecs == null)
		    m_errNumRecs = new LoginErrNumRecs();
	}
	
	/**
	 * 判断用户是否登录
	 * @return 是否已登录
	 */
	public boolean checkLogin() {
		return this.checkLogin(false);
	}
	
	/**
	 * 门户专用，可以随时生成登录
	 * @return
	 */
	public boolean checkPluginLogin() {
		// Platform variant: checks any RandomInfo parameter against the platform public key
		// instead of the login key.
		return checkEncodeInfoFromKey(KEY_PUBLIC_PLATFORM_LOGIN);
	}
	/**
	 * 判断用户是否登录
 	 * @param checkSign - 是否校验数字签名
	 * @return 是否已登录
	 */
	public boolean checkLogin(boolean checkSign) {
		// 需要验证时，以验证为准
		if(checkSign){			
			// With checkSign, a RandomInfo parameter decides the result; when that parameter is
			// absent, the result falls back to the session user.
			return checkEncodeInfoFromKey();
		}
		// 否则以session中加载的对象为准
		return m_oLoginUser!=null;
	}

	/**
	 * 得到登录用户未登陆用户返回null
	 */
	public User getLoginUser() {
		return m_oLoginUser;
	}

	public static final String getErrorMsg(int res){
		// Passing null makes unknown codes use the default unknown-error text.
		return getErrorMsg(res,null);
	}
	
	/**
	 * 根据返回值，提供错误消息
	 * @param res 返回值代码
	 * 			0 - 用户未注册或无权限登录
	 * 			-1 - 密码错
	 * 			-2 - 用户已锁定
	 * 			-3 - 已经登录
	 * @param s 未知返回值时使用的消息，为null时使用默认消息
	 * @return String 错误消息字符串
	 */
	public static final String getErrorMsg(int res,String s) {
		String sMsg = "";
		// ERR_USER_NOTEXIST and ERR_PWD_WRONG share one message; 0, ERR_USER_FORBID and
		// ERR_USER_DELETED share the account-not-active message.
		switch (res) {
			case ERR_USER_LOCKED :
				sMsg =  I18NMessage.get(LoginHelper.class,"LoginHelper.label3","用户已锁定"); 
				break;
			case ERR_USER_NOTEXIST :
			case ERR_PWD_WRONG :
			    sMsg = I18NMessage.get(LoginHelper.class,"LoginHelper.label25","用户名或密码错误");
				break;
			case ERR_USER_LOGINED :
				sMsg = I18NMessage.get(LoginHelper.class,"LoginHelper.label2","用户已经登录");
				break;
			case ERR_USER_FORBID:
			case ERR_USER_DELETED:
			case 0:
				sMsg =  I18NMessage.get(LoginHelper.class,"LoginHelper.label26","帐号处于非开通状态，请与管理员联系");
				break;
			default :
				// Example: res 99 with s null gives the localized unknown-error prefix followed by
				// "99]".
				sMsg = s!=null?s:I18NMessage.get(LoginHelper.class,"LoginHelper.label8","未知错误[") + res + "]";
		}

		return sMsg;
	}
	
	public boolean isRecordUsedTime() {
		return this.m_bRecordUsedTime;
	}

	public void setRecordUsedTime(boolean recordUsedTime) {
		this.m_bRecordUsedTime = recordUsedTime;
	}

	/**
	 * 登录动作，将根据userName指定的用户名和password指定的密码判断用户是否可以登录，只要用户名和密码匹配就可以登录系统
	 * @param userName 用户名
	 * @param password 用户密码
	 * @return 返回值说明登录情况, RESULT_OK表示成功, 其他则为失败时的错误代码
	 * @see #ERR_USER_LOCKED
	 * @see #ERR_PWD_WRONG
	 * @see #ERR_USER_LOGINED
	 */
	public int login(String userName, String password) throws WCMException {
		// 防止重复登录
	    if (m_oLoginUser != null && m_oLoginUser.getName().equalsIgnoreCase(userName)) {
			// Early exit when this session already holds a user of the same name, compared
			// case-insensitively; the password is not checked on this path.
			return RESULT_OK;
	    }
	    
		User oLoginUser = null;
		int iRes = -1;
		String sErrMsg = "";
		// May be null for an unknown name; that case is carried on until after the log record
		// starts.
		oLoginUser = User.findByName(userName);
		
		BaseWCMKeyUtil km = null;
		String ip = null;
		try {
			km = BaseWCMKeyUtil.getInstance();
			ip = RemoteAddrUtil.getRemoteAddr(m_oRequest);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw new WCMException(e.getMessage());
		}
		// A positive value from km.func1() caps the number of online users; 0 turns the cap off
		// and lets the REPEAT_LOGIN_ALLOWED switch below apply.
		int num = km.func1();
		String preIP = "";
		if (oLoginUser != null) {
			preIP = CMyString.showNull(oLoginUser.getLoginIP());
		}

		// Compares the request IP with the IP stored from the user's previous login; an empty
		// stored IP never matches.
		boolean bSameIP = (!CMyString.isEmpty(preIP) && preIP.equals(ip));
		/**
		 * 为了解决重复登录的问题，在用户登录的时候首先要判断该用户在其他的session范围里面有没有登录
		 */
		if (num > 0) {
			// 限制用户数
			int onlineUserCount = LoginHelper.getOnlineUserCount();
			// Example: with a cap of 5 and 5 sessions counted by SessionListener, this throws
			// before any log record starts.
			if (onlineUserCount >= num) {
				throw new WCMException(I18NMessage.get(LoginHelper.class,"LoginHelper.label9","您系统只允许【") + num + I18NMessage.get(LoginHelper.class,"LoginHelper.label10","】个用户同时在线！请和TRS公司购买申请更多的许可！感谢您使用TRS产品！"));
			}
		}
		// A forced login skips the concurrent-session check: either the request comes from the
		// previous login IP, or there is no cap and REPEAT_LOGIN_ALLOWED is "true".
		boolean bForceLogin = ((bSameIP) || ((num == 0) && "true".equals(ConfigServer
				.getServer().getSysConfigValue("REPEAT_LOGIN_ALLOWED", "false"))));

		long lPID = 0;
		try {

			if (oLoginUser == null) {
				// A placeholder User with the typed name is built only so the log record has an
				// operator; m_oLoginUser stays null, so the result becomes ERR_USER_NOTEXIST.
				oLoginUser = new User();
				oLoginUser.setName(userName);
				m_oLoginUser = null;
			} else {
				m_oLoginUser = oLoginUser;
			}
			
			ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, ip);
			lPID = LogServer.startRecord(userName, "USER_LOGIN", 
					CMyString.format(I18NMessage.get(LoginHelper.class,"LoginHelper.label11","用户({0})于{1}从 [{2}]登录系统."),
									new String[] { oLoginUser.toString(), CMyDateTime.now().toString(), ip }),
					oLoginUser);

			if (m_oLoginUser == null) {
				iRes = ERR_USER_NOTEXIST;
			} else {
				// getSessionByUser gives null once removeSession drops a user's last session, so
				// both null and an empty list mean no other session.
				if (bForceLogin || getSessionByUser(m_oLoginUser) == null || getSessionByUser(m_oLoginUser).size() == 0) {// 用户没有在其他session内登陆
					// 判断错误次数是否超过最大值
					int iErrNum = m_errNumRecs.getErrNum(m_oLoginUser);
					// A user already at the failure limit is refused with ERR_USER_FORBID before
					// the password is tried.
					if (isOverMaxErrNum(iErrNum)) {
						iRes = ERR_USER_FORBID;
					} else {
						iRes = m_oLoginUser.login(password, ip);
						// Example with limit 10: nine earlier failures plus this wrong password
						// give 10, so the account is locked and, if the lock took effect, its
						// count is reset to 0.
						if (iRes == ERR_PWD_WRONG) {
							iErrNum = m_errNumRecs.incErrNum(m_oLoginUser);
							if (isOverMaxErrNum(iErrNum)) {
								forbidUser(m_oLoginUser);
								/**
								 * 已锁定，则清除错误记录
								 */
								if (m_oLoginUser.isForbidden()) {
									m_errNumRecs.clearErrNum(m_oLoginUser);
								}
							}
						} else if (iRes == RESULT_OK) {
							// A successful login resets the count, so earlier failures do not
							// carry over towards a later lock.
							if (iErrNum > 0)
								m_errNumRecs.clearErrNum(m_oLoginUser);
						}
					}
				} else {// 该用户在其他session登陆
					// Another session holds this user. Re-login is allowed when canReLogin agrees,
					// or when force-kick is on and the password matches; the other sessions are
					// invalidated first.
					if (canReLogin(m_oLoginUser, password, ip) || (isForceKick() && m_oLoginUser.passwordIs(password))) {
						kickOffSelf(m_oLoginUser);
						// Clearing the user keeps the recursive call from taking the same-name
						// early exit, so it runs every check again.
						m_oLoginUser = null;
						return login(userName, password);
					} else {
						// A refused login reports a wrong password ahead of the already-logged-in
						// state.
						if (!m_oLoginUser.passwordIs(password)) {
							iRes = ERR_PWD_WRONG;
						} else {
							iRes = ERR_USER_LOGINED;
						}
					}
				}
			}
		} catch (WCMException we) {
			// Failures close the log record here and zero lPID, so the finally block does not
			// close it a second time.
			LogServer.endRecordFailedOperation(lPID, we);
			lPID = 0;
			throw new WCMException(1100,
					I18NMessage.get(LoginHelper.class,"LoginHelper.label14","用户登录失败(loginHelper.login)"), we);
		} finally {
			// A record that started normally ends as succeeded only for RESULT_OK; every other
			// result code is logged as a failed operation.
			if (lPID > 0)
				if (iRes == RESULT_OK) {
					LogServer.endRecordSucceedOperation(lPID);	
				} else {
					LogServer.endRecordFailedOperation(lPID, null);	
				}
		}

		if (iRes == RESULT_OK) {
			/**
			 * 创建一个session侦听器对象
			 */
			SessionListener listener = new SessionListener((Integer) m_oLoginUser.getKey());
			m_oSession.setAttribute("listener", listener); //绑定到session
			m_oSession.setAttribute(SESSION_NAME_USER, m_oLoginUser.getKey());
			m_oSession.setMaxInactiveInterval(SESSION_EXPIRE*60);
		}

		// A login-history row is saved only on success; its errors are printed and not rethrown.
		if (iRes == RESULT_OK)
			addUserLoginInfo();//添加用户登录信息到辅表中

		return iRes;
	}

	// 忽略密码的登录方法，用于ids到cms的认证
	public int loginByIDS(String userName) throws WCMException {
		// No password is checked: an existing name is enough for RESULT_OK. The user is looked up
		// a second time after the log record starts.
		int iRes = -1;
		User oLoginUser = User.findByName(userName);
		long lPID = 0;
		String ip = "";
		try {
			ip = RemoteAddrUtil.getRemoteAddr(m_oRequest);
			ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, ip);
			lPID = LogServer.startRecord(userName, "USER_LOGIN",
					CMyString.format(I18NMessage.get(LoginHelper.class, "LoginHelper.label11", "用户({0})于{1}从 [{2}]登录系统."),
									new String[] { userName, CMyDateTime.now().toString(), ip }), oLoginUser);
			m_oLoginUser = User.findByName(userName);
			iRes = (m_oLoginUser == null) ? ERR_USER_NOTEXIST : RESULT_OK;	
		}catch (Throwable t) {
			LogServer.endRecordFailedOperation(lPID, t);
			lPID = 0;
			throw new WCMException(1100,
					I18NMessage.get(LoginHelper.class,"LoginHelper.label14","用户登录失败(loginHelper.login)"), t);
		}finally{
			if (lPID > 0 && iRes == RESULT_OK) {
				LogServer.endRecordSucceedOperation(lPID);
			} else {
				LogServer.endRecordFailedOperation(lPID, null);	
			}
		}
		if (iRes == RESULT_OK) {
			SessionListener listener = new SessionListener((Integer) m_oLoginUser.getKey());

			m_oSession.setAttribute("listener", listener);
			m_oSession.setAttribute(SESSION_NAME_USER, m_oLoginUser.getKey());
			m_oSession.setMaxInactiveInterval(SESSION_EXPIRE * 60);
			// The login IP is set on the session's User, and below also on the first lookup, which
			// is the object that gets saved.
			m_oLoginUser.setAttribute("LoginIP", ip);
			if (logger.isDebugEnabled()) {
				logger.debug("login ok:"+m_oLoginUser+":"+ip);
			}
			try {
				// A locale already in the session is kept. Otherwise every user but the system
				// user gets zh_CN in the session and as favoured language; a failure only logs a
				// warning.
				if (m_oSession.getAttribute("locale") == null) {
					if (!User.getSystem().getName().equals(m_oLoginUser.getName())) {
						m_oSession.setAttribute("locale", "zh_CN");
						LocaleServer.setFavorLanguage(m_oLoginUser, "zh_CN");
					}
				}
			} catch (Exception e) {
				logger.warn("set favor lang failed.", e);
			}
			// The name "system" is skipped. Other users get their login time, their login count
			// plus one and their IP saved, and save errors are only logged.
			if (!"system".equals(userName)) {			
				CMyDateTime cmt = new CMyDateTime();
				cmt.setDateTimeWithCurrentTime();
				oLoginUser.setProperty("LOGINTIME", cmt);
				oLoginUser.setProperty("LOGINTIMES", oLoginUser.getLoginTimes() + 1);
				oLoginUser.setAttribute("LoginIP", ip);
				try {
					oLoginUser.save();
				} catch (Exception e) {
					logger.warn("set user login info failed.", e);
				}
			}
		}
		return iRes;
	}

	/**
	 * 有用户主动退出系统时要调用该方法
	 */
	public void logout() {
		// Nothing happens when no user is loaded.
		if (getLoginUser() == null) {
			return;
		}
		String msg = I18NMessage.get(LoginHelper.class,"LoginHelper.label15","用户[") + getLoginUser() + I18NMessage.get(LoginHelper.class,"LoginHelper.label16","]退出系统");
		long lPID = LogServer.startRecord(getLoginUser().getName(), "USER_LOGOUT",msg, getLoginUser());
		getLoginUser().logout();
		LogServer.endRecordSucceedOperation(lPID);
		if (m_oSession != null)
			m_oSession.invalidate();
	}

	/**
	 * Locks an account by writing ERR_USER_FORBID (20) into the user status, acting as the system
	 * user. It returns unchanged when the status already has that value or when canEdit refuses
	 * the system editor; a failed update is rolled back with cancelUpdate.
	 */
	private void forbidUser(User user) {
	    if (user.getStatus() == ERR_USER_FORBID) // 已经锁定，无需再锁
			return;

		User oEditor = User.getSystem();
		if (!user.canEdit(oEditor))
			return;

		try {
			user.setStatus(ERR_USER_FORBID);
			user.update(oEditor);
		} catch (Exception err_) {
			user.cancelUpdate(oEditor);
		}
	}

	/**
	 * 获得某用户的登录出错次数
	 * @param user
	 * @return
	 */
	public int getLoginErrNum(User user) {
		// A null user has no failures.
		if (user == null) return 0;
	    
		return m_errNumRecs.getErrNum(user);
	}

	/**
	 * 清空某用户的登录错误记录
	 * @param user
	 */
	public static final void clearLoginErrNum(User user) {
	    // Uses the shared counter, which exists only after a LoginHelper has been built with a
	    // request.
	    if (user != null)
          m_errNumRecs.clearErrNum(user); 
	}
	
	public boolean isOverMaxErrNum(int errNum) throws WCMException {
	    int errNumMax = 0;
	    
	    // The config is read on every call. Example: a missing key gives 10 and "abc" falls back
	    // to 10; "0" or a negative number turns locking off, because errNumMax must be positive.
	    String errNumMaxStr = ConfigServer.getServer().getSysConfigValue("LOGIN_ERRNUM_MAX", String.valueOf(ERRNUM_MAX));
	    try {
			errNumMax = Integer.parseInt(errNumMaxStr);
		} catch (Exception e) {
			errNumMax = ERRNUM_MAX;
		}
	    
		// Reaching the limit counts: with limit 3, errNum 3 is over.
		if ((errNumMax > 0) && (errNum >= errNumMax))
			return true;
		else
			return false;
	}

	/**
	 * 判断用户列表是否已经更新 比较session中记录的版本和当前在线用户列表的版本，如果不一样，则表示已更新,并返回true
	 */
	public boolean checkOnlineUserUpdate() {
		// The session keeps the last seen version as a string. Example: stored "4" with current 5
		// returns true and stores "5"; the next call returns false until the version moves again.
		// A missing value counts as an update.
		int currVer = SessionListener.getVersion();
		String sVer = (String) m_oSession.getAttribute(ONLINE_USER_VERSION);
		if (sVer == null) {
			m_oSession.setAttribute(ONLINE_USER_VERSION, String.valueOf(currVer));
			return true;
		} else {
			int iVer = Integer.parseInt(sVer);
			if (iVer == currVer) {
				return false;
			} else {
				m_oSession.setAttribute(ONLINE_USER_VERSION, String.valueOf(currVer));
				return true;
			}
		}
	}

	/**
	 * 获得在线用户集合
	 * @return 在线用户数组
	 */
	public static Users getOnlineUsers() {
		Vector userList = SessionListener.getOnlineUsers();
		// The collection is created with the system user and filled with the integer keys from
		// SessionListener's list.
		Users users = new Users(User.getSystem());
		int size = userList.size();

		for (int i = 0; i < size; i++) {
			users.addElement((Integer) userList.get(i));
		}

		return users;
	}
	
	public static int getOnlineUserCount(){
		// This count is what login compares with the cap from km.func1().
		return SessionListener.getCount();
	}
	
	/*
	 * 	非列表从站点要求后台登陆，可以用公钥、私钥验证用户登陆合法性
	 */
	/**
	 * 创建当前用户的加密字符串，进行公钥、私钥校验
	 * @return
	 */
	public String createEncodeUserInfo(){
		// Signs the session user with the login private key; returns empty text when no user is
		// loaded.
		return createEncodeUserInfo(getLoginUser(), KEY_PRIVATE_LOGIN);
	}
	
	/**
	 * 专用于接入系统登录
	 * @return
	 */
	public String createPluginEncodeUserInfo() {
		try{
			// The token is always for the user found by id 1, signed with the platform private
			// key; any error yields empty text.
			User user = User.findById(1);
			return createEncodeUserInfo(user, KEY_PRIVATE_PLATFORM_LOGIN);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 加上附加信息生成加密字符串
	 * 以RandomInfo=为开头
	 * @param extendparams
	 * @return
	 */
	public String createPluginEncodeUserInfo(String extendparams) {
		try{
			User user = User.findById(1);
			return createEncodeUserInfo(user, KEY_PRIVATE_PLATFORM_LOGIN,extendparams);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}
	
	public String createEncodeUserInfo(User user, String sPrivateKeyFile) {
		// Empty extra parameters still write an empty UTF field, so the token layout stays fixed.
		return createEncodeUserInfo(user, sPrivateKeyFile, "");
	}
	
	/**
	 * 创建一个加密串
	 * @param user 登录用户
	 * @param sPrivateKeyFile 私钥文件
	 * @param params 扩展参数
	 * @return 形如：RandomInfo={加密字符串}
	 */
	public String createEncodeUserInfo(User user, String sPrivateKeyFile, String params) {
		if(logger.isDebugEnabled()){
			logger.debug("_sPrivateKeyFile:"+sPrivateKeyFile);
		}
		if (user == null) {
			return "";
		}
	    
	    ByteArrayOutputStream bos=null;
	    DataOutputStream dos=null;
		try {
			CMySign sign = CMySign.getSign(sPrivateKeyFile);
			bos = new ByteArrayOutputStream(1024);
			dos = new DataOutputStream(bos);

			// The token layout starts with the id as an int, then the name and extra params as UTF
			// strings.
			dos.writeInt(user.getId());
			dos.writeUTF(user.getName());
			dos.writeUTF(CMyString.showEmpty(params));
			dos.flush();

			// The signature covers only id, name and params, because bos holds just those three
			// fields when sign runs; its length and bytes are appended after.
			byte[] baBuf = sign.sign(bos.toByteArray());
			dos.writeInt(baBuf.length);
			dos.write(baBuf);
			dos.flush();
			// The whole buffer, signature included, is radix-64 encoded and prefixed with
			// "RandomInfo=".
			String result = sign.encodeRadix64(bos.toByteArray());
			return PARAM_NAME_ENCODE + "=" + result;
		} catch(Exception e) {
		    e.printStackTrace();
		} finally {
		    if (dos!=null) {
		        try {
		            dos.close();
		        } catch (Exception e) {}
		    }
		    if (bos!=null) {
		        try {
		            bos.close();
		        } catch (Exception e) {}
		    }
		}
		// Any failure during signing is printed and returns empty text, the same as a null user.
		return "";
	}
	
	private boolean checkEncodeInfoFromKey(){
		return checkEncodeInfoFromKey(KEY_PUBLIC_LOGIN);
	}
	
	/*
	 * 门户专用获取扩展内容
	 */
	public String getPluginParams() {
		try{
			//解码
			String sEncodedInfo = CMyString.getStr(m_oRequest.getParameter("RandomInfo"));
			byte[] encodedInfo = sEncodedInfo.getBytes();
			CMySign verify = CMySign.getVerify(KEY_PUBLIC_PLATFORM_LOGIN);
			byte[] baInfo = verify.decodeRadix64(encodedInfo);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baInfo));

			dis.readInt();
			dis.readUTF();
			return dis.readUTF();
		}catch(Exception ex){
		}
		return "";
	}
	
	/**
	 * 在MCMS需要用户先行登陆时调用
	 * @param sPublicKeyFile 公钥文件
	 * @return
	 */
	public boolean checkEncodeInfoFromKey(String sPublicKeyFile){
		// When getStr yields null for the parameter, the session user decides. Otherwise only the
		// token decides, even if a user is already loaded.
		String sEncodedInfo = CMyString.getStr(m_oRequest.getParameter("RandomInfo"));
		if (sEncodedInfo==null) {
		    return (m_oLoginUser!=null);
		}else{
		    return checkEncodeInfo(sPublicKeyFile,sEncodedInfo);
		}
	}
	
	/**
	 * 校验加密字符串
	 * @param sPublicKeyFile 公钥文件
	 * @param sEncodedInfo 加密字符串
	 * @return
	 */
	public boolean checkEncodeInfo(String sPublicKeyFile, String sEncodedInfo) {
		logger.debug("sPublicKey:"+sPublicKeyFile);
		ByteArrayInputStream bis=null;
	    DataInputStream dis=null;
	    User user;
		try {
			byte[] encodedInfo = sEncodedInfo.getBytes();
			CMySign verify = CMySign.getVerify(sPublicKeyFile);
			byte[] baInfo = verify.decodeRadix64(encodedInfo);
			bis = new ByteArrayInputStream(baInfo);
			dis = new DataInputStream(bis);

			// Fields are read in the order createEncodeUserInfo wrote them; the extra-parameter
			// field is unused but must be read to reach the signature length.
			int id = dis.readInt();
			String sName = dis.readUTF();
			dis.readUTF();// 扩展参数，此处不使用
			int sigLength = dis.readInt();
			// verify receives the whole decoded buffer and the signature length read from it.
			if (!verify.verify(baInfo, sigLength)) {
				logger.error("Invalid random info: Signature doesn't matched.");
				return false;
			}

			// Both id and name must match a stored user, so a token issued before the user was
			// renamed is refused.
			user = User.findById(id);
			if (user == null) {
				// 找不到对应用户时拒绝登录
				logger.error("No such user: " + sName);
				return false;
			} else if (!user.getName().equals(sName)) {
				logger.error("Invalid user: " + sName);
				return false;
			}
		} catch (Exception e) {
			logger.error("Failed to check login.",e);
			return false;
		}
	    // The same user is already in this session, so the token is accepted without a new log
	    // record.
	    if (m_oLoginUser != null && m_oLoginUser.equals(user)) {
	        return true;
	    }
		long lPID = 0;
		try {
			String cntext = CMyString.format(I18NMessage.get(LoginHelper.class,"LoginHelper.label20","用户于{0}从 [{1}]通过签名登陆系统."),
							new String[] { CMyDateTime.now().toString(),
										   m_oRequest.getRemoteAddr() });
            // Signed logins are logged under an anonymous placeholder operator; then the user key
            // goes into the session as in login.
            User operator = new User();
            operator.setName(I18NMessage.get(LoginHelper.class,"LoginHelper.label21","匿名"));
            lPID = LogServer.startRecord(I18NMessage.get(LoginHelper.class,"LoginHelper.label21","匿名"), "USER_LOGGIN", cntext, operator);
			m_oSession.setAttribute(SESSION_NAME_USER, user.getKey());
			m_oLoginUser = user;
			LogServer.endRecordSucceedOperation(lPID);
		} catch (Exception e) {
		    logger.error(I18NMessage.get(LoginHelper.class,"LoginHelper.label22","校验失败！"), e);
		    LogServer.endRecordFailedOperation(lPID, e);
	        lPID = 0;
			return false;
		} finally {
		    if (lPID > 0)
			    LogServer.endRecordSucceedOperation(lPID);
		}

		return true;
	}
	
/*************************************************************************************************
 *                                                                                               *
 *                                           增加用户单一登录                                        *
 *  Note: 按用户键维护session列表，按session ID维护session
 *
 **************************************************************************************************/
	
	/**
	 * 将{userkey , httpsession}键值对放入SessionList中，在用户登录系统后放入
	 */
	public static void putSession(Integer userKey, HttpSession oSession) { 
		// Registers a session under its user key and under its id; a null session is ignored. An
		// existing list is extended in place, so a list already returned by getSessionByUser sees
		// the new session.
		if (oSession == null) {
			return;
		}
		ArrayList al = new ArrayList();
		if (htUserNameToSessions.containsKey(userKey)) {
		//该user的session列表已经建立,取出并加入该session
			al = (ArrayList) htUserNameToSessions.get(userKey);
			al.add(oSession);
			htUserNameToSessions.put(userKey, al);
		} else {//还没有session列表，新建并添加该session
			al.add(oSession);
			htUserNameToSessions.put(userKey, al);
		}
		htIdToSession.put(oSession.getId() , oSession);
	}

	/**
	 *  通过User查体其名下的session们
	 */
	public static ArrayList getSessionByUser(User oUser) {
		// Returns the list held in the table itself, or null when the user has no entry.
		if (oUser == null) return null;
		return (ArrayList) htUserNameToSessions.get(oUser.getKey());
	}
	
	public static HttpSession getSessionById(String sid) {
		HttpSession s = null;
		if (sid != null) {
			// Ids are trimmed; a null or blank id gives null.
			sid = sid.trim();
			if (sid.length() > 0) {
				s = (HttpSession) htIdToSession.get(sid);
			}
		}
		return s;
	}
	
	/**
	 * 从userKey对应的session列表中删除该session，并删除该session的ID映射
	 * @param oSession ：http session
	 */
	public static void removeSession(HttpSession oSession, Integer userKey) {
		if (oSession == null) {
			return;
		}
		String sid = oSession.getId();
		// The list is copied before removal, so lists already handed out by getSessionByUser keep
		// their contents; an emptied list removes the key entirely.
		ArrayList al = (ArrayList) htUserNameToSessions.get(userKey);
		if (al != null) {
			al = new ArrayList(al);
			al.remove(oSession);
			if (al.isEmpty())
				htUserNameToSessions.remove(userKey);
			else
				htUserNameToSessions.put(userKey, al);
		}
		// The id mapping is removed even when the user key had no list.
		htIdToSession.remove(sid);
		return;
	}
	
	/**
	 * 单一登录的前端接口,把oUser用户名下的session都invalid掉
	 */
	public static void kickUser(User oOperator, User oUser) throws WCMException {
		// Needs a non-null operator but checks nothing else about it; entries leave this class's
		// tables only through removeSession.
		if (oOperator == null) {
			return;
		}
		ArrayList alSession = getSessionByUser(oUser);
		if (alSession == null || alSession.size() == 0) {
			return;
		} else {
			try {
				for (int i = 0; i < alSession.size(); i++) {
					HttpSession session = (HttpSession) alSession.get(i);
					// IllegalStateException, which the servlet API throws for an already
					// invalidated session, is caught outside the loop.
					session.invalidate();
				}
			} catch (IllegalStateException ise) {
			}
		}
		return;
	}

	/**
	 * 让本用户名下的session都invalid ,解决单一登录
	 */
	private void kickOffSelf(User oUser) {
		// Works like kickUser without the operator check; login calls it before retrying.
		if (oUser == null) {
			return;
		}
		ArrayList alSession = getSessionByUser(oUser);
		if (alSession == null || alSession.size() == 0) {
			return;
		} else {
			try {
				for (int i = 0; i < alSession.size(); i++) {
					HttpSession session = (HttpSession) alSession.get(i);
					session.invalidate();
				}
			} catch (IllegalStateException ise) {
			}
		}
		return;
	}
	
	public boolean canReLogin(User user, String password, String ip) {
		// True when the password matches and either no session is registered for the user, or the
		// user's stored login IP is null or equals this request's IP. Example: stored IP A, a
		// request from B and one open session give false.
		boolean bPrepareForLogin = false;
		if (user == null) {
			return bPrepareForLogin;
		}
		if (user.passwordIs(password)) {
			ArrayList al = getSessionByUser(user);
			if (al != null && al.size() != 0) {
				String localIP = user.getLoginIP();
				return (localIP == null || localIP.equals(ip));
			} else {
				bPrepareForLogin = true;
			}
		} 
		return bPrepareForLogin;
	}
	
	/**
	 * 专用于接入系统的秘钥创建
	 */
	private static void createPlatformKey() {
	    // Only the private key file's existence is checked, and any error is swallowed.
	    try{
			if(!CMyFile.fileExists(KEY_PRIVATE_PLATFORM_LOGIN)){
				logger.info("create "+KEY_PRIVATE_PLATFORM_LOGIN+" file..");
				CMyKeyGenerator.generatorKey(KEY_PRIVATE_PLATFORM_LOGIN,
						KEY_PUBLIC_PLATFORM_LOGIN);
			}			
	    }catch (Exception ex){			
		}
	}	
	
	/**
	 * 登录错误计数类
	 */
	private class LoginErrNumRecs { 
		/**
		 * In-memory counts keyed by user id as an Integer; they last only while the class stays
		 * loaded and are shared by every helper.
		 */
		private Hashtable m_recs = null;

		public LoginErrNumRecs() {
			m_recs = new Hashtable();
		}

		private Object key(User user) {
			return new Integer(user.getId());
		}

		private void setRec(User user, int errNum) {
			m_recs.put(key(user), new Integer(errNum));
		}

		/**
		 * 获得某用户的登录出错次数
		 * @param user
		 * @return
		 */
		public int getErrNum(User user) {
			Integer iErrNum = (Integer) m_recs.get(key(user));
			return (iErrNum == null) ? 0 : iErrNum.intValue();
		}

		/**
		 * 增加某用户的登录出错次数
		 * @param user
		 * @return
		 */
		public int incErrNum(User user) {
			int iErrNum = getErrNum(user) + 1;
			setRec(user, iErrNum);
			return iErrNum;
		}

		/**
		 * 清空某用户的登录错误记录
		 * @param user
		 */
		public void clearErrNum(User user) {
			// Clearing stores 0 instead of removing the key, and getErrNum reads that the same as
			// no entry.
			setRec(user, 0);
		}
	}

	public final boolean isForceKick() {
		return m_bForceKick;
	}

	public final void setForceKick(boolean forceKick) {
		m_bForceKick = forceKick;
	}
	
	private void addUserLoginInfo() {
		// Saves a login-history record from the id, login time and IP now held on the logged-in
		// user.
		try {
			UserLoginInfo oLoginInfo = UserLoginInfo.createNewInstance();
			oLoginInfo.setUserId( m_oLoginUser.getId() ); //用户id
			oLoginInfo.setLoginTime( m_oLoginUser.getLoginTime() );//用户登录时间
			oLoginInfo.setIpAddress( m_oLoginUser.getLoginIP() );//用户登录的ip
			oLoginInfo.save( m_oLoginUser );
		}catch(WCMException e) {
			e.printStackTrace();
		}
	}

	public boolean isLoginWithVerifyCode() throws WCMException {
		// Only "true", in any letter case, enables it; the default is "false".
		String loginWithCert = ConfigServer.getServer().getSysConfigValue("LOGIN_WITH_VERIFYCODE", "false");
		if ("true".equalsIgnoreCase(loginWithCert)) {
			return true;
		}

			return false;
	}

	public static boolean isWorkTime() throws WCMException {

		// PERMIT_LOGIN_TIME holds "start,end,weekendFlag" with HH:mm times; "false", blank, or any
		// value that does not split into exactly three parts permits login.
		String sTimeRange = ConfigServer.getServer().getSysConfigValue(
				"PERMIT_LOGIN_TIME", "false");
		if ("false".equalsIgnoreCase(sTimeRange) || "".equalsIgnoreCase(sTimeRange.trim())) {
			return true;
		}

		try {
			String[] times = sTimeRange.split(",");			
			if (times.length != 3) {
				return true;
			}
			String startTime = times[0];
			String endTime = times[1];
			String isWeekendPermit = times[2];
		
			CMyDateTime today = CMyDateTime.now();
			// With weekend flag "false", login is refused when the day-of-week number's text
			// occurs in "17", that is for days 1 and 7.
			if ("false".equalsIgnoreCase(isWeekendPermit) 
				&& "17".indexOf( String.valueOf( today.getDayOfWeek() ) ) > -1 ) {
				return false;//该时间段该用户没有权限登录
			}

			// Parsing HH:mm puts all three times on the same base date, so their millisecond
			// values compare by time of day only.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");//设置新格式
			String nowTime = format.format(new Date());//获得当前时间

			Date dateStartTime = null;
			Date dateEndTime = null;
			Date dateNowTime = null;
			
			try{
				dateStartTime = format.parse(startTime);
				dateEndTime = format.parse(endTime);
				dateNowTime = format.parse(nowTime);
			}catch(Exception e) {
				return true;//日期格式探测错误，认为有权限
			}
			long lStartTime = dateStartTime.getTime();
			long lEndTime = dateEndTime.getTime();
			long lNowTime = dateNowTime.getTime();

			// Bounds are exclusive. Example: "08:00,18:00,true" permits at 12:30 and refuses at
			// 08:00; "22:00,06:00,true" wraps midnight, so 23:15 and 05:00 permit and 12:00
			// refuses. Equal start and end refuse every time.
			if(lStartTime < lEndTime) {
				if (lStartTime < lNowTime && lNowTime < lEndTime ) {
					return true;
				}else {
					return false;//该时间段该用户没有权限登录
				}
			}else if(lStartTime > lEndTime) {
				if (lStartTime < lNowTime || lNowTime < lEndTime ) {
					return true;
				}else {
					return false;//该时间段该用户没有权限登录
				}
			}else{
				return false;//该时间段该用户没有权限登录
			}

		} catch (Exception e) {
			// Any unexpected error in the range check permits login.
			return true;//配置项格式错误，认为有权限登录
		}
	}
}
