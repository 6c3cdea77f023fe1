package com.calbedor.util.dbcp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A JDBC connection pool. Connections handed out are wrappers whose close() gives the connection
 * back to the pool. Cache schemes: 1 DYNAMIC_GROW (open more than the maximum when all are busy),
 * 2 FIXED_FAIL (fail at the maximum), 3 FIXED_WAIT (wait for a free one, at most maxWait ms,
 * -1 without limit).
 */
public class ConnectionCache {
	private static Logger s_logger = Logger.getLogger(ConnectionCache.class);

	public static final int DYNAMIC_GROW = 1;

	public static final int FIXED_FAIL = 2;

	public static final int FIXED_WAIT = 3;

	private String m_sDriverClassName;

	private String m_sURL;

	private String m_sUserName;

	private String m_sPassWord;

	private boolean m_bTraceAssign;

	private int m_nTTLOverUse;

	private int m_nCacheScheme = FIXED_WAIT;

	private int m_nMaxWait = -1;

	private int m_nMaxLimit = 10;

	private int m_nMinLimit = 0;

	private int m_nMaxSpare = 10;

	private int m_nMinSpare = 0;

	private String m_sTestSQL;

	private boolean m_bTestOnAssign;

	private boolean m_bTestOnIdle;

	private int m_nMonitorInterval;

	private int m_nMaxIdleTime;

	private int m_nMaxOrphanTime;

	/** free connections with the time they were given back */
	private LinkedList m_lstIdle = new LinkedList();

	private int m_nActive = 0;

	private boolean m_bStarted = false;

	/**
	 * Calling start again is a no-op. Eagerly opens m_nMinLimit connections. If one fails, the
	 * cache is already marked started.
	 */
	public synchronized void start() throws SQLException {
		if (m_bStarted)
			return;
		try {
			Class.forName(m_sDriverClassName);
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + m_sDriverClassName, e);
		}
		m_bStarted = true;
		for (int i = 0; i < m_nMinLimit; i++) {
			m_lstIdle.add(new Object[] { openPhysical(), Long.valueOf(System.currentTimeMillis()) });
		}
	}

	/**
	 * The wrapper is built outside the lock.
	 */
	public Connection getConnection() throws SQLException {
		Connection conn = takeOrOpen();
		if (m_bTraceAssign) {
			s_logger.debug("assign connection: " + this);
		}
		return wrap(conn);
	}

	/**
	 * m_nActive counts connections handed out. Under DYNAMIC_GROW it may exceed m_nMaxLimit.
	 */
	private synchronized Connection takeOrOpen() throws SQLException {
		if (!m_bStarted)
			throw new SQLException("Connection cache is not started or closed: " + m_sURL);
		long lStart = System.currentTimeMillis();
		while (true) {
			// Oldest returned first, because giveBack appends to the end.
			while (!m_lstIdle.isEmpty()) {
				Object[] entry = (Object[]) m_lstIdle.removeFirst();
				Connection conn = (Connection) entry[0];
				long lIdle = System.currentTimeMillis() - ((Long) entry[1]).longValue();
				// m_nMaxIdleTime is in seconds. An entry idle longer than that, or one failing the
				// check, is closed and skipped.
				if ((m_nMaxIdleTime > 0 && lIdle > m_nMaxIdleTime * 1000L) || !isUsable(conn)) {
					closeQuietly(conn);
					continue;
				}
				m_nActive++;
				return conn;
			}
			if (m_nActive < m_nMaxLimit || m_nCacheScheme == DYNAMIC_GROW) {
				Connection conn = openPhysical();
				m_nActive++;
				return conn;
			}
			if (m_nCacheScheme == FIXED_FAIL) {
				throw new SQLException("No free connection, the maximum is reached: " + m_nMaxLimit);
			}
			// For example, with maxWait 500 and 200 ms spent, it waits 300 ms. A negative maxWait
			// gives wait(0), which waits with no limit. A maxWait of 0 fails at once.
			long lWait = m_nMaxWait < 0 ? 0 : m_nMaxWait - (System.currentTimeMillis() - lStart);
			if (m_nMaxWait >= 0 && lWait <= 0) {
				throw new SQLException("No free connection within " + m_nMaxWait + "ms");
			}
			try {
				// wait releases the lock, so giveBack can run and wake this thread with notifyAll.
				wait(lWait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted while waiting for a connection", e);
			}
		}
	}

	private boolean isUsable(Connection _conn) {
		try {
			if (_conn.isClosed())
				return false;
			// The test query runs only when testOnAssign is set and the SQL is non-empty.
			if (!m_bTestOnAssign || m_sTestSQL == null || m_sTestSQL.length() == 0)
				return true;
			Statement stmt = _conn.createStatement();
			try {
				stmt.execute(m_sTestSQL);
			} finally {
				stmt.close();
			}
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	private Connection openPhysical() throws SQLException {
		return DriverManager.getConnection(m_sURL, m_sUserName, m_sPassWord);
	}

	private synchronized void giveBack(Connection _conn) {
		m_nActive--;
		// At most max(maxSpare, minLimit) idle connections are kept. After close(), every returned
		// connection is closed.
		boolean bKeep = m_bStarted && m_lstIdle.size() < Math.max(m_nMaxSpare, m_nMinLimit);
		try {
			bKeep = bKeep && !_conn.isClosed();
			// Open work is rolled back and autocommit restored so the next borrower does not
			// inherit a transaction.
			if (bKeep && !_conn.getAutoCommit()) {
				_conn.rollback();
				_conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			bKeep = false;
		}
		if (bKeep) {
			m_lstIdle.add(new Object[] { _conn, Long.valueOf(System.currentTimeMillis()) });
		} else {
			closeQuietly(_conn);
		}
		notifyAll();
	}

	private Connection wrap(final Connection _conn) {
		InvocationHandler handler = new InvocationHandler() {
			private boolean m_bClosed = false;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String sName = method.getName();
				// close is idempotent per wrapper. A second close does not decrement m_nActive
				// again.
				if ("close".equals(sName)) {
					synchronized (this) {
						if (!m_bClosed) {
							m_bClosed = true;
							giveBack(_conn);
						}
					}
					return null;
				}
				if ("isClosed".equals(sName)) {
					return Boolean.valueOf(m_bClosed || _conn.isClosed());
				}
				if ("toString".equals(sName)) {
					return "Pooled[" + _conn + "]";
				}
				if ("equals".equals(sName)) {
					// Identity semantics of the wrapper, not of the physical connection.
					return Boolean.valueOf(proxy == args[0]);
				}
				if ("hashCode".equals(sName)) {
					return Integer.valueOf(System.identityHashCode(proxy));
				}
				// Any other call after close() throws, even though the physical connection may
				// live on in the pool.
				if (m_bClosed) {
					throw new SQLException("Connection is closed");
				}
				try {
					return method.invoke(_conn, args);
				} catch (InvocationTargetException e) {
					// Unwraps reflection so callers see the driver's own SQLException.
					throw e.getTargetException();
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(ConnectionCache.class.getClassLoader(),
				new Class[] { Connection.class }, handler);
	}

	/**
	 * Closes idle connections only. Connections still handed out are closed when they are given
	 * back.
	 */
	public synchronized void close() throws SQLException {
		m_bStarted = false;
		while (!m_lstIdle.isEmpty()) {
			closeQuietly((Connection) ((Object[]) m_lstIdle.removeFirst())[0]);
		}
		notifyAll();
	}

	private static void closeQuietly(Connection _conn) {
		try {
			_conn.close();
		} catch (Exception ignore) {
		}
	}

	public synchronized int getActiveSize() {
		return m_nActive;
	}

	public synchronized int getCacheSize() {
		return m_lstIdle.size();
	}

	public void setDriverClassName(String _s) {
		m_sDriverClassName = _s;
	}

	public void setURL(String _s) {
		m_sURL = _s;
	}

	public void setUserName(String _s) {
		m_sUserName = _s;
	}

	public void setPassWord(String _s) {
		m_sPassWord = _s;
	}

	public void setTraceAssign(boolean _b) {
		m_bTraceAssign = _b;
	}

	public void setTTLOverUse(int _n) {
		m_nTTLOverUse = _n;
	}

	public void setCacheScheme(int _n) {
		m_nCacheScheme = _n;
	}

	public void setMaxWait(int _n) {
		m_nMaxWait = _n;
	}

	public void setMaxLimit(int _n) {
		m_nMaxLimit = _n;
	}

	public void setMinLimit(int _n) {
		m_nMinLimit = _n;
	}

	public void setMaxSpare(int _n) {
		m_nMaxSpare = _n;
	}

	public void setMinSpare(int _n) {
		m_nMinSpare = _n;
	}

	public void setTestSQL(String _s) {
		m_sTestSQL = _s;
	}

	public void setTestOnAssign(boolean _b) {
		m_bTestOnAssign = _b;
	}

	public void setTestOnIdle(boolean _b) {
		m_bTestOnIdle = _b;
	}

	public void setMonitorInterval(int _n) {
		m_nMonitorInterval = _n;
	}

	public void setMaxIdleTime(int _n) {
		m_nMaxIdleTime = _n;
	}

	public void setMaxOrphanTime(int _n) {
		m_nMaxOrphanTime = _n;
	}

	public synchronized String toString() {
		return "ConnectionCache[url=" + m_sURL + ", active=" + m_nActive + ", idle=" + m_lstIdle.size() + ", max="
				+ m_nMaxLimit + ", scheme=" + m_nCacheScheme + "]";
	}
}
