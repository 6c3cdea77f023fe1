/*
 * Manages servlet sessions for a web application. It issues 32-character hex session IDs and
 * carries them in a cookie or in a ";name=value" segment of the request URI. Live sessions sit in
 * a map keyed by ID, with secondary indexes by client address and by user name, and global and
 * per-address limits are checked before a session is created. A daemon thread calls
 * backgroundProcessExpires about once a minute to remove invalid or expired sessions. start() must
 * run before makeSession, because it sets up the host prefix, random source and balancer suffix
 * that IDs and cookies need. close() stops the thread, prepares a new one so start() can run
 * again, and empties all three maps.
 */
package com.calbedor.infra.session.impl;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.calbedor.infra.session.RequestSessionInfo;
import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionContext;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public abstract class StandardContextBase implements SessionContext {
	private static final Logger s_logger = Logger.getLogger(StandardContextBase.class);

	/**
	 * An ID is HOST_LENGTH hex characters, then TIME_LENGTH hex characters, then RANDOM_LENGTH
	 * bytes written as two hex characters each: 8 + 8 + 16 = 32, which equals COOKIE_LENGTH.
	 */
	private static final int RANDOM_LENGTH = 8;
	private static final int HOST_LENGTH = 8;
	private static final int TIME_LENGTH = 8;
	private static final int COOKIE_LENGTH = 32;

	/**
	 * Daemon loop that calls backgroundProcessExpires and then waits up to 60 seconds. A Throwable
	 * from either step is logged and the loop goes on; only terminate() stops it.
	 */
	private static class SessionThread extends Thread {
		private static final int CHECK_INTERVAL_SECONDS = 60;
		private volatile boolean m_zContinue;

		final StandardContextBase context;
		
		public SessionThread(StandardContextBase base) {
			super("StandardSessionContextBase$SessionThread");
			this.context=base;
			m_zContinue = true;
			setDaemon(true);
		}

		public void run() {
			while (m_zContinue) {
				try {
					context.backgroundProcessExpires();
				} catch (Throwable e) {
					s_logger.error("Unexpected exception", e);
				}
				try {
					waitMinite();
				} catch (Throwable e) {
					s_logger.error("Unexpected exception", e);
				}
			}
		}

		/**
		 * wait() requires holding this thread's monitor, hence synchronized. The interrupt sent by
		 * terminate() lands here as InterruptedException, which ends the wait early so run() can
		 * see the cleared flag.
		 */
		private synchronized void waitMinite() {
			try {
				wait(CHECK_INTERVAL_SECONDS * 1000L);
			} catch (InterruptedException e) {
			} catch (Throwable e) {
				s_logger.error("Unexpected exception", e);
			}
		}

		/**
		 * Thread.start() may be called only once per Thread object, so close() builds a new
		 * SessionThread for any later start().
		 */
		public void startup() {
			m_zContinue = true;
			start();
		}

		public void terminate() {
			m_zContinue = false;
			interrupt();
		}
	}

	/**
	 * Volatile because close() swaps in a new thread that a later start() will run.
	 */
	private volatile SessionThread sessionThread = new SessionThread(this);

	private static final char[] COOKIE_DIGITS = new char[] { 
		'0', '1', '2', '3', '4', '5', '6', '7', 
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 
		};

	private ServletContext servletContext;

	/**
	 * Copy-on-write arrays: addListener builds a larger copy under the lock and swaps it in, so
	 * the fire methods read a stable snapshot without locking.
	 */
	private HttpSessionAttributeListener[] attributeListeners;
	private HttpSessionListener[] sessionListeners;

	private String cookieDomain = null;
	private String cookieName = "SID";
	private String cookiePath = "/";
	/**
	 * 0 or 1 sets no Domain attribute on the cookie; 2 or more keeps that many trailing host
	 * labels as the domain (see getTopLevelDomain).
	 */
	private int cookieTLD = 0;

	private String balancerRoute;
	private String balancerSeparator;

	

	/**
	 * First 8 characters of every ID, set by initCookiePrefix from the local address.
	 */
	private char[] cookieHostPrefix;

	
	/**
	 * Separator plus balancer route, appended after the 32-character ID in the cookie value; null
	 * when no route is set.
	 */
	private String cookieHostSurfix;

	private Random cookieRandom;

	private boolean reverseProxyEnabled;
	/**
	 * When true, X-Forwarded-For is scanned from the rightmost entry leftward; otherwise from the
	 * leftmost.
	 */
	private boolean reverseProxyR2L;

	/**
	 * Seconds of allowed inactivity given to each new session; 1800 is 30 minutes.
	 */
	private int sessionTimeout = 1800;
	/**
	 * A value of 0 or less means no global cap.
	 */
	private int sessionLimit;
	/**
	 * Default per-address limit: 0 refuses every new session, a negative value means no cap.
	 */
	private int addressLimit;

	/**
	 * Per-address overrides of addressLimit, keyed by the address string.
	 */
	private final Map addressLimitMap = new ConcurrentHashMap();
	private String noLimitURI;

	/**
	 * Sessions made since the last start(), which resets it to 0.
	 */
	private volatile int createdCount;
	/**
	 * Address to ChainList of nodes for that address's sessions; an entry is removed once its list
	 * empties.
	 */
	private final Map addressesMap = new ConcurrentHashMap();
	private final Map usernamesMap = new ConcurrentHashMap();
	/**
	 * Session ID to session: the primary store that getSession reads.
	 */
	private final Map sessionsMap = new ConcurrentHashMap();

	public final ServletContext getServletContext() {
		return servletContext;
	}

	public final void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public final synchronized void addListener(HttpSessionAttributeListener listener) {
		if (null == listener) {
			return;
		}
		HttpSessionAttributeListener[] oldListeners = this.attributeListeners;
		HttpSessionAttributeListener[] newListeners = null;
		if (null == oldListeners || 0 == oldListeners.length) {
			newListeners = new HttpSessionAttributeListener[1];
			newListeners[0] = listener;
			this.attributeListeners = newListeners;
		} else {
			int oldLength = oldListeners.length;
			newListeners = new HttpSessionAttributeListener[oldLength + 1];
			System.arraycopy(oldListeners, 0, newListeners, 0, oldLength);
			newListeners[oldLength] = listener;
			this.attributeListeners = newListeners;
		}
	}

	public final synchronized void addListener(HttpSessionListener listener) {
		if (null == listener) {
			return;
		}
		HttpSessionListener[] oldListeners = this.sessionListeners;
		HttpSessionListener[] newListeners = null;
		if (null == oldListeners || 0 == oldListeners.length) {
			newListeners = new HttpSessionListener[1];
			newListeners[0] = listener;
			this.sessionListeners = newListeners;
		} else {
			int oldLength = oldListeners.length;
			newListeners = new HttpSessionListener[oldLength + 1];
			System.arraycopy(oldListeners, 0, newListeners, 0, oldLength);
			newListeners[oldLength] = listener;
			this.sessionListeners = newListeners;
		}
	}

	/**
	 * Returns the live array, not a copy, or null when no listener of that kind was added.
	 */
	public final Object[] getListeners(Class listenerClass) {
		if (null == listenerClass) {
			return null;
		}
		if (listenerClass == HttpSessionAttributeListener.class) {
			return this.attributeListeners;
		}
		if (listenerClass == HttpSessionListener.class) {
			return this.sessionListeners;
		}
		return null;
	}

	public String getCookieDomain() {
		return cookieDomain;
	}

	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}

	public final String getCookieName() {
		return cookieName;
	}

	public final void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	public final String getCookiePath() {
		return cookiePath;
	}

	public final void setCookiePath(String cookiePath) {
		this.cookiePath = cookiePath;
	}

	public final int getCookieTLD() {
		return cookieTLD;
	}

	public final void setCookieTLD(int cookieTLD) {
		this.cookieTLD = cookieTLD;
	}

	public final String getBalancerRoute() {
		return balancerRoute;
	}

	public final void setBalancerRoute(String balancerRoute) {
		this.balancerRoute = balancerRoute;
	}

	public final String getBalancerSeparator() {
		return balancerSeparator;
	}

	public final void setBalancerSeparator(String balancerSeparator) {
		this.balancerSeparator = balancerSeparator;
	}

	public final boolean isReverseProxyEnabled() {
		return reverseProxyEnabled;
	}

	public final void setReverseProxyEnabled(boolean reverseProxyEnabled) {
		this.reverseProxyEnabled = reverseProxyEnabled;
	}

	public final boolean isReverseProxyR2L() {
		return reverseProxyR2L;
	}

	public final void setReverseProxyR2L(boolean reverseProxyR2L) {
		this.reverseProxyR2L = reverseProxyR2L;
	}

	public final int getSessionTimeout() {
		return sessionTimeout;
	}

	public final void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public final int getSessionLimit() {
		return sessionLimit;
	}

	public final void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	public final int getAddressLimit() {
		return addressLimit;
	}

	public final void setAddressLimit(int addressLimit) {
		this.addressLimit = addressLimit;
	}

	/**
	 * An override for the address wins; otherwise the default limit applies.
	 */
	public int getAddressLimit(String address) {
		if (address != null) {
			Integer objLimit = (Integer) addressLimitMap.get(address);
			if (objLimit != null) {
				return objLimit.intValue();
			}
		}
		return getAddressLimit();
	}

	public void setAddressLimit(String address, int limit) {
		if (address == null)
			return;

		// Integer.MIN_VALUE clears the override, so the address falls back to the default limit.
		if (limit == Integer.MIN_VALUE) {
			addressLimitMap.remove(address);
			return;
		}
		addressLimitMap.put(address, new Integer(limit));
	}

	public void setAddressLimit(String list) {
		if (list == null)
			return;

		String[] saPair = list.split(";");

		for (int i = 0; i < saPair.length; i++) {
			try {
				String[] sAddressLimit = saPair[i].split("=");

				String sAddress = sAddressLimit[0];
				int iLimit = -1;
				if (sAddressLimit.length > 1)
					iLimit = Integer.parseInt(sAddressLimit[1]);

				setAddressLimit(sAddress, iLimit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getNoLimitURI() {
		return noLimitURI;
	}

	public void setNoLimitURI(String noLimitURI) {
		this.noLimitURI = noLimitURI;
	}

	/**
	 * Exact string match against a single configured URI; null never matches.
	 */
	public boolean isNoLimitURI(String uri) {
		if ((noLimitURI != null) && noLimitURI.equals(uri))
			return true;
		return false;
	}

	public int getAddressCount() {
		return addressesMap.size();
	}

	public Iterator getAddresses() {
		return addressesMap.keySet().iterator();
	}

	public int getUserNameCount() {
		return usernamesMap.size();
	}

	public Iterator getUserNames() {
		return usernamesMap.keySet().iterator();
	}

	public int getCreatedCount() {
		return createdCount;
	}

	public int getSessionCount() {
		return sessionsMap.size();
	}

	public Iterator getSessions() {
		return sessionsMap.values().iterator();
	}

	public int getSessionCountFrom(String address) {
		ChainList list = (ChainList) addressesMap.get(address);
		if (null == list) {
			return 0;
		}
		return list.size();
	}

	public Iterator getSessionsFrom(String address) {
		ChainList list = (ChainList) addressesMap.get(address);
		if (null == list) {
			return EmptyIterator.INSTANCE;
		}
		return list.iterator();
	}

	public int getSessionCountName(String userName) {
		ChainList list = (ChainList) usernamesMap.get(userName);
		if (null == list) {
			return 0;
		}
		return list.size();
	}

	public Iterator getSessionsName(String userName) {
		ChainList list = (ChainList) usernamesMap.get(userName);
		if (null == list) {
			return EmptyIterator.INSTANCE;
		}
		return list.iterator();
	}

	/**
	 * A negative timeout is reset to 1800, while zero is kept. The prefix and suffix are built
	 * before the thread starts.
	 */
	public void start() {
		if (null == servletContext) {
			s_logger.warn("ServletContext is null");
		}
		if (sessionTimeout < 0) {
			sessionTimeout = 1800;
			s_logger.error("sessionTimeout too small");
		}
		createdCount = 0;
		initCookiePrefix();
		initCookieSurfix();
		sessionThread.startup();
	}

	/**
	 * Clears the maps without expiring the sessions or firing sessionDestroyed.
	 */
	public void close() {
		sessionThread.terminate();
		sessionThread = new SessionThread(this);
		addressesMap.clear();
		usernamesMap.clear();
		sessionsMap.clear();
	}

	protected final void initCookiePrefix() {
		cookieRandom = new SecureRandom();
		cookieHostPrefix = new char[HOST_LENGTH];

		byte[] adddress = null;
		try {
			adddress = InetAddress.getByName(InetAddress.getLocalHost().getHostName()).getAddress();
		} catch (Throwable e) {
		}
		if (null == adddress) {
			adddress = new byte[4];
			cookieRandom.nextBytes(adddress);
		}

		// hex form of the first four address bytes
		int i = 0;
		int j = 0;
		int iTemp;
		while ((i < 4) && (j < HOST_LENGTH)) {
			iTemp = (int) adddress[i++];
			cookieHostPrefix[j++] = COOKIE_DIGITS[(iTemp >>> 4) & 0x0F];
			cookieHostPrefix[j++] = COOKIE_DIGITS[iTemp & 0x0F];
		}
	}

	protected final void initCookieSurfix() {
		// With route "node1" and no separator, the suffix becomes ".node1".
		if (null != balancerRoute && balancerRoute.length() > 0) {
			if (null == balancerSeparator || balancerSeparator.length() <= 0) {
				balancerSeparator = ".";
			}
			String surfix = new StringBuffer(balancerSeparator).append(balancerRoute).toString();
			cookieHostSurfix = new String(surfix.toCharArray());
		} else {
			cookieHostSurfix = null;
		}
	}

	public Session getSession(HttpServletRequest request) {
		String sessionID = loadSessionId(request);
		if (null != sessionID) {
			return getSession(sessionID);
		} else {
			return null;
		}
	}

	public Session getSession(String id) {
		Session session = getSessionInternal(id);
		if (null != session) {
			return session;
		} else {
			return null;
		}
	}

	protected StandardSessionBase getSessionInternal(String id) {
		return (StandardSessionBase) sessionsMap.get(id);
	}

	/**
	 * Prefers the cookie, then the URI. Both loaders return only values of at least 32 characters,
	 * so the substring is in range; it drops any balancer suffix.
	 */
	public String loadSessionId(HttpServletRequest request) {
		String cookieValue = loadSessionCookieValue(request);
		if (null == cookieValue) {
			cookieValue = loadSessionURLRewriteValue(request);
		}
		if (null != cookieValue) {
			return cookieValue.substring(0, COOKIE_LENGTH);
		} else {
			return cookieValue;
		}
	}

	/**
	 * Returns the first cookie with the configured name and a value of at least 32 characters;
	 * shorter values are passed over, and the search continues to later cookies.
	 */
	private final String loadSessionCookieValue(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (null != cookies) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (cookieName.equals(cookie.getName())) {
					String cookieValue = cookie.getValue();
					if (null != cookieValue && cookieValue.length() >= COOKIE_LENGTH) {
						return cookieValue;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Checks each ';' in the URI for "name=". For "/app/p;SID=<32 hex>.node1;x=1", the value runs
	 * to the next ';' and is trimmed. A value shorter than 32 characters is skipped and the scan
	 * continues.
	 */
	private final String loadSessionURLRewriteValue(HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (null != uri) {
			int indexStart = 0;
			String value;
			while (true) {
				indexStart = uri.indexOf(';', indexStart);
				if (indexStart < 0) {
					break;
				}
				if (uri.startsWith(cookieName, ++indexStart)) {
					indexStart += cookieName.length();
					if (uri.charAt(indexStart) == '=') {
						indexStart++;
						int lastSemicolon = uri.indexOf(';', indexStart);
						if (lastSemicolon < 0) {
							value = uri.substring(indexStart).trim();
						} else {
							value = uri.substring(indexStart, lastSemicolon).trim();
						}
						if (value.length() >= COOKIE_LENGTH) {
							return value;
						}
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Finds an existing valid session and returns null otherwise; it never creates one. It records
	 * the URI plus query string as the latest access.
	 */
	public Session loadSession(HttpServletRequest request, HttpServletResponse response) {
		boolean sessionIdFromCookie = true;
		String cookieValue = loadSessionCookieValue(request);
		if (null == cookieValue) {
			cookieValue = loadSessionURLRewriteValue(request);
			if (null == cookieValue) {
				return null;
			}
			sessionIdFromCookie = false;
		}
		String sessionId = cookieValue.substring(0, COOKIE_LENGTH);
		StandardSessionBase session = getSessionInternal(sessionId);
		if (session != null && session.isValid()) {

			String requestURI = request.getRequestURI();
			String queryString = request.getQueryString();
			if (queryString != null) {
				requestURI = new StringBuffer(requestURI).append("?").append(queryString).toString();
			}
			session.setThisAccessURI(requestURI);

			// reissue the cookie when it carries another balancer route
			if (sessionIdFromCookie && (cookieValue.length() > 0) && (cookieHostSurfix != null) && !cookieValue.substring(COOKIE_LENGTH).equals(cookieHostSurfix)) {
				makeSessionCookie(request, response, sessionId);
			}
			return (Session) session;
		}
		return null;
	}

	public RequestSessionInfo loadSessionInfo(HttpServletRequest request) {
		String sessionID = loadSessionId(request);
		// Parses the request a second time through getSession(request).
		StandardSessionBase session = (StandardSessionBase) getSession(request);
		RequestSessionInfo rsi = new RequestSessionInfo();
		rsi.setRequestedSessionId(sessionID);
		rsi.setRequestedSessionIdFromCookie(true);
		rsi.setRequestedSessionIdFromURL(false);
		rsi.setRequestedSessionIdValid(null != session && session.isValid());
		return rsi;
	}

	public Session makeSession(HttpServletRequest request, HttpServletResponse response) {
		return makeSession(request, response, true);
	}

	/**
	 * Returns null when checkSessionLimit refuses. The cookie is added to the response before the
	 * session object exists. afterCreateSession runs before addSession, so the hook sees a session
	 * not yet in any map. The created event fires only after the session is indexed.
	 */
	public Session makeSession(HttpServletRequest request, HttpServletResponse response, boolean checkLimit) {
		String clientAddress = getClientAddress(request);
		String requestURI = request.getRequestURI();
		if (checkLimit) {
			if (checkSessionLimit(clientAddress, requestURI)) {
				return null;
			}
		}
		String sessionID = makeSessionID();
		makeSessionCookie(request, response, sessionID);

		StandardSessionBase session = newSession();
		session.setSessionID(sessionID);
		session.setNew(true);
		session.setMaxInactiveInterval(getSessionTimeout());
		session.setLevel(0);
		session.setClientAddress(clientAddress);
		session.setRoutedProxies(request.getHeader("X-Forwarded-For"));
		session.setClientBrowser(request.getHeader("User-Agent"));
		session.setCreateURI(requestURI, request.getQueryString());
		session.setCreateTime(System.currentTimeMillis());

		createdCount++;

		afterCreateSession(session);
		addSession(session);

		fireSessionCreated(session);
		return (Session) session;
	}

	protected boolean beforeCreateSession() {
		return true;
	}

	protected void afterCreateSession(StandardSessionBase session) {
	}

	/**
	 * Returns true to refuse. A per-address limit of 0 refuses even the no-limit URI. Otherwise
	 * the global cap is checked first, then the per-address cap, and the no-limit URI is exempt
	 * from both. Example: sessionLimit 1000 with 1000 live sessions refuses; address limit 3 with
	 * 3 sessions from that address refuses.
	 */
	private final boolean checkSessionLimit(String address, String uri) {
		int iLimitAtAddress = getAddressLimit(address);
		if (0 == iLimitAtAddress) {
			return true;
		} else {
			if ((sessionLimit > 0) && getSessionCount() >= sessionLimit) {
				if (isNoLimitURI(uri)) {
					return false;
				}
				return true;
			}
			else if (iLimitAtAddress > 0 && getSessionCountFrom(address) >= iLimitAtAddress) {
				if (isNoLimitURI(uri)) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	private final void makeSessionCookie(HttpServletRequest request, HttpServletResponse response, String sessionID) {
		// The value is the ID plus the balancer suffix, so loadSession can tell which node issued
		// it.
		String cookieValue = sessionID;
		if (null != cookieHostSurfix) {
			StringBuffer sb = new StringBuffer(COOKIE_LENGTH + cookieHostSurfix.length());
			sb.append(sessionID);
			sb.append(cookieHostSurfix);
			cookieValue = sb.toString();
		}
		Cookie cookie = new Cookie(cookieName, cookieValue);
		String path = cookiePath;
		if (null != path && path.length() > 0) {
			cookie.setPath(path);
		} else {
			cookie.setPath("/");
		}
		if (cookieTLD >= 2) {
			String domain = getTopLevelDomain(getServerHostName(request));
			if (null != domain && domain.length() > 0) {
				cookie.setDomain(domain);
			}
		}
		response.addCookie(cookie);
		// Adds a P3P compact-policy header alongside the cookie.
		response.setHeader("P3P", "CP=\"CAO PSA OUR\"");
	}

	// keeps the last cookieTLD labels of the host name; numeric hosts yield null
	private final String getTopLevelDomain(String host) {
		if (null == host) {
			return null;
		}
		int lastDotIndex = host.lastIndexOf('.');
		if (lastDotIndex < 0) {
			return null;
		}
		lastDotIndex++;
		if (lastDotIndex == host.length()) {
			return null;
		}
		char testDigit = host.charAt(lastDotIndex);
		if (testDigit > '9' || testDigit < '0') {
		} else {
			return null;
		}
		lastDotIndex = host.lastIndexOf('.', lastDotIndex - 2);
		if (lastDotIndex < 0) {
			return null;
		}
		if (cookieTLD >= 3) {
			int temp;
			for (int i = cookieTLD; i > 2; i--) {
				temp = host.lastIndexOf('.', lastDotIndex - 1);
				if (temp > 0) {
					lastDotIndex = temp;
				} else {
					return null;
				}
			}
		}
		lastDotIndex++;
		return host.substring(lastDotIndex);
	}

	private final String getServerHostName(HttpServletRequest request) {
		// X-Forwarded-Host is used only when the proxy mode is on and the header is present.
		if (reverseProxyEnabled) {
			String hostname = request.getHeader("X-Forwarded-Host");
			if (null != hostname) {
				return hostname;
			}
		}
		return request.getServerName();
	}

	private final String getClientAddress(HttpServletRequest request) {
		if (!reverseProxyEnabled) {
			return request.getRemoteAddr();
		}
		String X_Forwarded_For = request.getHeader("X-Forwarded-For");
		if (reverseProxyR2L) {
			while (true) {
				if (null == X_Forwarded_For) {
					return request.getRemoteAddr();
				}
				String address = null;
				int iLastDot = X_Forwarded_For.lastIndexOf(',');
				if (iLastDot >= 0) {
					address = X_Forwarded_For.substring(iLastDot + 1).trim();
					X_Forwarded_For = X_Forwarded_For.substring(0, iLastDot);
				} else {
					address = X_Forwarded_For;
					X_Forwarded_For = null;
				}
				if (isIPAddress(address)) {
					return address;
				}
			}
		} else {
			while (null != X_Forwarded_For) {
				String address = null;
				int iFirstDot = X_Forwarded_For.indexOf(',');
				if (iFirstDot > 0) {
					address = X_Forwarded_For.substring(0, iFirstDot).trim();
					X_Forwarded_For = X_Forwarded_For.substring(iFirstDot + 1);
				} else {
					address = X_Forwarded_For;
					X_Forwarded_For = null;
				}
				if (isIPAddress(address)) {
					return address;
				}
			}
			return request.getRemoteAddr();
		}
	}

	public static final boolean isIPAddress(String s) {
		if (null == s) {
			return false;
		}
		s = s.trim();
		int dot1 = s.indexOf('.');
		if (dot1 <= 0) {
			return false;
		}
		try {
			int temp = Integer.parseInt(s.substring(0, dot1++));
			if (temp < 0 || temp > 255) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		int dot2 = s.indexOf('.', dot1);
		if (dot2 <= 0) {
			return false;
		}
		try {
			int temp = Integer.parseInt(s.substring(dot1, dot2++));
			if (temp < 0 || temp > 255) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		int dot3 = s.indexOf('.', dot2);
		if (dot3 <= 0) {
			return false;
		}
		try {
			int temp = Integer.parseInt(s.substring(dot2, dot3++));
			if (temp < 0 || temp > 255) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		try {
			int temp = Integer.parseInt(s.substring(dot3));
			if (temp < 0 || temp > 255) {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	// hex host prefix, then hex timestamp, then hex random bytes
	protected String makeSessionID() {
		char[] cuff = new char[COOKIE_LENGTH];

		for (int i = 0; i < HOST_LENGTH; i++) {
			cuff[i] = cookieHostPrefix[i];
		}

		// Stores the low 32 bits of the clock in milliseconds, least significant nibble written
		// last, so the most significant comes first; higher bits are dropped.
		long l = System.currentTimeMillis();
		for (int i = HOST_LENGTH + TIME_LENGTH - 1; i >= HOST_LENGTH; i--) {
			cuff[i] = COOKIE_DIGITS[(int) (l & 0x0F)];
			l = l >>> 4;
		}

		byte[] buff = new byte[RANDOM_LENGTH];
		cookieRandom.nextBytes(buff);

		// Each random byte becomes two hex characters at positions 16 to 31; masking with 0x0F
		// keeps a negative byte's sign extension out, so 0xA7 still gives "A7".
		for (int i = HOST_LENGTH + TIME_LENGTH, j = 0; j < RANDOM_LENGTH;) {
			cuff[i++] = COOKIE_DIGITS[(buff[j] >>> 4) & 0x0F];
			cuff[i++] = COOKIE_DIGITS[buff[j] & 0x0F];
			j++;
		}

		return new String(cuff);
	}

	protected StandardSessionBase newSession() {
		return new StandardSessionImpl(this);
	}

	/**
	 * A session already stored under the same ID is replaced. The old one is logged and removed
	 * from the address and user-name indexes before the new one is indexed.
	 */
	protected void addSession(Session session) {
		StandardSessionBase _old = (StandardSessionBase) sessionsMap.put(session.getSessionID(), session);
		if (null != _old) {
			s_logger.fatal(new StringBuffer("Conflicting session:").append(_old.getSessionID()).toString());
			destroySession(_old);
		}
		addAddress(session);
		addUserName(session);
	}

	protected void addAddress(Session session) {
		// Locked so the get-or-create of a list and the add are not interleaved with other index
		// edits.
		synchronized (addressesMap) {
			String addr = session.getClientAddress();
			ChainList list = (ChainList) addressesMap.get(addr);
			if (null == list) {
				list = new ChainList(addr);
				addressesMap.put(addr, list);
			}
			list.add(new ChainNode(session));
		}
	}

	protected void addUserName(Session session) {
		String userName = session.getUserName();
		// Sessions without a user name are left out of the user-name index.
		if (null == userName) {
			return;
		}
		synchronized (usernamesMap) {
			ChainList list = (ChainList) usernamesMap.get(userName);
			if (null == list) {
				list = new ChainList(userName);
				usernamesMap.put(userName, list);
			}
			list.add(new ChainNode(session));
		}
	}

	/**
	 * Removes by ID. If the map held a different object under that ID, it is logged, and the index
	 * entries of the stored object are the ones removed.
	 */
	protected void remoteSession(Session session) {
		StandardSessionBase _old = (StandardSessionBase) sessionsMap.remove(session.getSessionID());
		if (null == _old) {
			return;
		}
		if (_old != session) {
			s_logger.fatal(new StringBuffer("Conflicting session:").append(_old.getSessionID()).toString());
		}
		destroySession(_old);
	}

	/**
	 * Removes index entries only; it does not call the session's destroy() or fire any listener.
	 */
	protected void destroySession(StandardSessionBase session) {
		remoteAddress(session);
		remoteUserName(session);
	}

	protected void remoteAddress(Session session) {
		synchronized (addressesMap) {
			String addr = session.getClientAddress();
			ChainList list = (ChainList) addressesMap.get(addr);
			if (null != list) {
				list.cutByValue(session);
				// Dropping empty lists keeps getAddressCount limited to addresses that still have
				// sessions.
				if (0 == list.size()) {
					addressesMap.remove(addr);
				}
			}
		}
	}

	protected void remoteUserName(Session session) {
		String userName = session.getUserName();
		if (null == userName) {
			return;
		}
		synchronized (usernamesMap) {
			ChainList list = (ChainList) usernamesMap.get(userName);
			if (null != list) {
				list.cutByValue(session);
				if (0 == list.size()) {
					usernamesMap.remove(userName);
				}
			}
		}
	}

	/**
	 * A null old name only adds and a null new name only removes; both steps run under one lock.
	 */
	protected void changeUserName(Session session, String _oldUserName, String _newUserName) {
		synchronized (usernamesMap) {
			if (null != _oldUserName) {
				ChainList list = (ChainList) usernamesMap.get(_oldUserName);
				if (null != list) {
					list.cutByValue(session);
					if (0 == list.size()) {
						usernamesMap.remove(_oldUserName);
					}
				}
			}
			if (null != _newUserName) {
				ChainList list = (ChainList) usernamesMap.get(_newUserName);
				if (null == list) {
					list = new ChainList(_newUserName);
					usernamesMap.put(_newUserName, list);
				}
				list.add(new ChainNode(session));
			}
		}
	}


	protected void backgroundProcessExpires() {
		// The list's starting size is a guess at one minute's share: 1800 seconds gives 30, so 600
		// sessions start it at 20. Sessions are gathered first and removed after the scan, so
		// sessionsMap is not changed while it is being iterated.
		int sessionTimeoutMinute = Math.max(1, sessionTimeout / SessionThread.CHECK_INTERVAL_SECONDS);
		ArrayList expired = new ArrayList(getSessionCount() / sessionTimeoutMinute);
		Iterator itr = getSessions();
		StandardSessionBase session;
		while (itr.hasNext()) {
			session = (StandardSessionBase) itr.next();
			if (null == session) {
				continue;
			}
			if (session.isInvalidated()) {
				expired.add(session);
				continue;
			}
			if (session.isDestroyed()) {
				expired.add(session);
				continue;
			}
			// Invalidated or destroyed sessions are collected without hooks. An expired one is
			// collected only if beforeExpireSession allows it and the session is still not valid
			// after expire().
			if (session.isExpired() && beforeExpireSession(session)) {
				session.expire();
				if (!session.isValid()) {
					expired.add(session);
				}
			}
		}
		int length = expired.size();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				session = (StandardSessionBase) expired.get(i);
				// Order per session: remove from all maps, run afterExpireSession, then destroy().
				remoteSession(session);
				afterExpireSession(session);
				session.destroy();
			}
			expired.clear();
		}
	}

	protected boolean beforeExpireSession(StandardSessionBase session) {
		return true;
	}

	protected void afterExpireSession(StandardSessionBase session) {
	}

	/**
	 * Each listener gets the same event wrapping session.getHttpSession(); a Throwable from one is
	 * logged and the rest still run.
	 */
	protected void fireSessionCreated(Session session) {
		HttpSessionListener[] listeners = this.sessionListeners;
		if (null != listeners && listeners.length > 0) {
			HttpSessionEvent event = new HttpSessionEvent(session.getHttpSession());
			HttpSessionListener listener;
			int length = listeners.length;
			for (int i = 0; i < length; i++) {
				listener = listeners[i];
				if (null != listener) {
					try {
						listener.sessionCreated(event);
					} catch (Throwable e) {
						s_logger.error("Error on sessionCreated", e);
					}
				}
			}
		}
	}

	/**
	 * Same snapshot-and-log pattern as fireSessionCreated, calling sessionDestroyed.
	 */
	protected void fireSessionDestroyed(Session session) {
		HttpSessionListener[] listeners = this.sessionListeners;
		if (null != listeners && listeners.length > 0) {
			HttpSessionEvent event = new HttpSessionEvent(session.getHttpSession());
			HttpSessionListener listener;
			int length = listeners.length;
			for (int i = 0; i < length; i++) {
				listener = listeners[i];
				if (null != listener) {
					try {
						listener.sessionDestroyed(event);
					} catch (Throwable e) {
						s_logger.error("Error on sessionDestroyed", e);
					}
				}
			}
		}
	}
}
