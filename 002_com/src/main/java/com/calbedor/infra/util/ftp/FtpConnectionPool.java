package com.calbedor.infra.util.ftp;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.DebugTimer;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 *
 * <p>Title: FTP连接池 </p>
 *
 * <p>Description: 本功能提供FTP连接池服务</p>
 *
 */
public class FtpConnectionPool implements Runnable, IClearable
{
	private static Logger s_logger = Logger.getLogger(FtpConnectionPool.class);
	// Log4j的调试出类
	private Vector availableConnections, busyConnections;
	// 分别是可用的链接，忙碌的连接
	
	private boolean m_bPending = false;

    /** 最大连接数 */
	private int m_nMaxConnections = 20;

	private String m_sLoginUser;

	private String m_sPassword;

	private String m_sRootPath;

	private String m_sServer;

	/** 是否是被动连接 */
	private boolean m_bPassiveMode = false;
	
	private boolean waitIfBusy = true;

	/**
	 * 构造器，完成初始化操作
	 * 
	 * @param _sServer
	 *            string 远程主机
	 * @param _sLoginUser
	 *            String 远程账户
	 * @param _sPassword
	 *            String 远程密码
	 * @param _sRootDir
	 *            String 根目录
	 * @param _bPassiveMode
	 *            boolean 是否是被动连接
	 * @param _nMaxConnections
	 *            int 最大连接数
	 */
	public FtpConnectionPool(String _sServer, String _sLoginUser,
			String _sPassword, String _sRootDir, boolean _bPassiveMode,
			int _nMaxConnections) throws CMyException
	{
		m_sServer = _sServer;
		m_sPassword = _sPassword;
		m_sLoginUser = _sLoginUser;
		m_sRootPath = _sRootDir;
		m_bPassiveMode = _bPassiveMode;
		m_nMaxConnections = _nMaxConnections;

		availableConnections = new Vector(m_nMaxConnections);
		busyConnections = new Vector();
		for (int i = 0; i < m_nMaxConnections; i++)
		{
			// Every connection is opened in the constructor; one failed Connect aborts
			// construction with CMyException.
			availableConnections.addElement(makeNewConnection());
		}
	}

	@Override
	public synchronized void clear()
	{
		closeConnections(availableConnections);
		availableConnections.clear();

		closeConnections(busyConnections);
		busyConnections.clear();
	}

	private void closeConnections(Vector _vConnections)
	{
		try
		{
			// One exception stops the loop, so later connections in the vector are not
			// disconnected.
			for (int i = 0; i < _vConnections.size(); i++)
			{
				CMyFtp connection = (CMyFtp) _vConnections.elementAt(i);

				if (connection.isConnected())
				{
					connection.Disconnect();
				}
				// eof if

				connection.setStopNoop(true);
			} // eof for i
		} // eof try
		catch (Exception _ignored)
		{
		}
	}

	public synchronized void free(CMyFtp _connection)
	{
		// Puts the connection in the available list even if it was not in busy, so freeing it
		// twice lists it twice.
		busyConnections.removeElement(_connection);
		availableConnections.addElement(_connection);

		// Wake up threads that are waiting for a connection
		notifyAll();
	}

	public synchronized CMyFtp getConnection() throws CMyException
	{
		CMyFtp existingConnection;

		if (!availableConnections.isEmpty())
		{
			// Taking from the end avoids shifting the Vector; the connection moves to busy before
			// it is returned, so it is counted once in totalConnections().
			existingConnection = (CMyFtp) availableConnections.lastElement();
			int lastIndex = availableConnections.size() - 1;
			availableConnections.removeElementAt(lastIndex);

			// If connection is closed, reconnect it
			if (existingConnection.isConnected() == false)
			{
				s_logger.info(new StringBuffer(I18NMessage.get(
						FtpConnectionPool.class, "FtpConnectionPool.label1",
						"再次连接FTP服务器![")).append(existingConnection).append(
						"]").toString());
				// The connection is reused whatever Connect returns here; only makeNewConnection
				// checks the result.
				existingConnection.Connect(m_bPassiveMode);
			}

			busyConnections.addElement(existingConnection);

			return (existingConnection);
		} // eof if
		else
		{
			// The constructor fills the pool to m_nMaxConnections, so this branch only grows it
			// back after connections have left both vectors through clear().
			if ((totalConnections() < m_nMaxConnections) && !m_bPending)
			{
				makeBackgroundConnection();
			} 
			else if (!waitIfBusy)
			{
				throw (new CMyException(41, "Connection limit reached"));
			}

			// Wait for a new connection to be established or a connection to be freed
			try
			{
				// wait() releases the pool lock so free() or the background connect can add a
				// connection; any notifyAll() wakes every waiter, and each retries through
				// recursion.
				wait();
			} catch (InterruptedException _ie)
			{
			}

			// Somebody freed up a connection, so try again
			return (getConnection());
		}
	}

	private void makeBackgroundConnection()
	{
		// Only one background connect runs at a time; while the flag is set, further callers just
		// wait instead of starting more threads.
		m_bPending = true;

		try
		{
			Thread connectThread = new Thread(this);
			connectThread.start();
		}
		catch (OutOfMemoryError ome)
		{

		}
	}

	private CMyFtp makeNewConnection() throws CMyException
	{
		DebugTimer aTimer = new DebugTimer();
		aTimer.start();

		CMyFtp connection = new CMyFtp();
		// Port is always 21.
		connection.setConnectionInfo(m_sServer, "21", m_sLoginUser, m_sPassword);
		connection.setRemotePath(m_sRootPath);

		if (!connection.Connect(m_bPassiveMode))
		{
			throw (new CMyException(1000, I18NMessage.get(
					FtpConnectionPool.class, "FtpConnectionPool.label2",
					"建立ＦＴＰ连接不成功导致发布终止!")));
		}
		aTimer.stop();
		// Log出连接的时间
		s_logger.info(new StringBuffer(I18NMessage.get(
				FtpConnectionPool.class, "FtpConnectionPool.label3",
				"连接FTP所用时间为[")).append(aTimer.getTime()).append(
				I18NMessage.get(FtpConnectionPool.class,
						"FtpConnectionPool.label4", "]毫秒!")).toString());

		return (connection);
	}

	/**
	 * Creates a new connection in the background and wakes up waiting threads.
	 */
	@Override
	public void run()
	{
		try
		{
			// If this throws, the catch clears m_bPending and sends notifyAll(), so a later caller
			// can start another background connect.
			CMyFtp connection = makeNewConnection();
			synchronized (this)
			{
				availableConnections.addElement(connection);
				m_bPending = false;
				notifyAll();
			}
		}
		catch (Exception e)
		{
			synchronized (this)
			{
				m_bPending = false;
				notifyAll();
			}
		}
	}

	@Override
	public synchronized String toString()
	{
		// The password is included in this string, so it appears wherever the pool is logged.
		String info = new StringBuffer("FtpConnectionPool(").append(
				m_sServer).append(",").append(m_sLoginUser).append(",").append(
				m_sPassword).append(",").append(m_sRootPath).append(")")
				.append(", available=").append(availableConnections.size())
				.append(", busy=").append(busyConnections.size()).append(
						", max=").append(m_nMaxConnections).toString();

		return (info);
	}

	public synchronized int totalConnections()
	{
		return (availableConnections.size() + busyConnections.size());
	}
}
