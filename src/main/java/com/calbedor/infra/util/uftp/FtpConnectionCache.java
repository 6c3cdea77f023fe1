/*
 * Pools connections to one server described by an FtpConfig and lends them out through a Wrapper
 * that borrows a pooled connection for each call and hands it back afterwards. assignConnection
 * first takes an idle connection, otherwise opens new ones while the total is below the configured
 * maximum, otherwise waits for one to be returned. recycleConnection resets a connection and puts
 * it back in the idle queue, or destroys it when the pool is not running or the reset fails.
 * initialize must be called first: until it sets the running flag, every returned connection is
 * destroyed rather than reused. A daemon Keeper thread sweeps the idle connections each minute,
 * and clear stops it and closes every tracked connection.
 */
package com.calbedor.infra.util.uftp;

import com.calbedor.infra.I18NMessage;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * <p>
 * Title: MD的FTP连接池
 * </p>
 */
public class FtpConnectionCache implements IClearable {
	private static Logger s_logger = Logger
			.getLogger(FtpConnectionCache.class);

	/**
	 * Retries come on top of the first attempt, so uploadFile makes at most 7 attempts (i = 0..6),
	 * sleeping 500 ms before each retry.
	 */
	private static final int UPLOAD_RETRY_TIMES = 6; // 上传重试次数（不包括第一次）

	/** 是否运行 */
	private boolean m_zRuning = false;

	/** 是否停止 */
	private boolean m_zStoped = false;

	/** 维护线程 */
	private Keeper m_oKeeper = null;

	/**
	 * Monitor used only to signal and wait for idle connections; it does not guard the queues.
	 */
	private Object m_objectSync;

	/**
	 * Held while the total is compared with the limit and a connection is created, so concurrent
	 * borrowers cannot both pass the check and overshoot the maximum.
	 */
	private final Object m_objectCreate = new Object();

	private ChainList m_oQueueBusy, m_oQueueIdle;

	/**
	 * Every opened connection that has not been destroyed, whether idle or busy; its size is the
	 * total compared with getLimitCount().
	 */
	private Vector m_oVectorAll;

	private FtpConfig m_oFtpConfig;

	/**
	 * Only the presence of a key matters; the value is the same remote path string.
	 */
	private HashMap m_oUploading; // HashMap<remote path, remote path (String,String)>

	/**
	 * Builds a connection for the protocol without opening it and asks it to check the config. A
	 * null message in sReturn[0] means valid and yields true. An unsupported protocol puts a
	 * localized message in sReturn[0] and yields false.
	 */
	public static final boolean verifyConfig(FtpConfig cfg, String[] sReturn) {
		if (cfg == null) {
			throw new IllegalArgumentException(
					"Argument 'FtpConfig' is null.");
		}
		if (sReturn == null || sReturn.length < 1) {
			throw new IllegalArgumentException(
					"Argument 'String[]' is null.");
		}
		try {
			FtpConnection conn = createConnection(cfg.getProtocol());
			conn.setConfig(cfg);
			sReturn[0] = conn.verifyConfig();
		} catch (IllegalArgumentException e) {
			sReturn[0] = I18NMessage.get(FtpConnectionCache.class,
					"FtpConnectionCache.label1", "不支持的网络协议");
		}
		return (sReturn[0] == null);
	}

	/**
	 * Only "FTP" and "SFTP" yield a connection. "FTPS", "GFTP", null and any other value,
	 * including other letter cases, reach the exception.
	 */
	private static final FtpConnection createConnection(String sProtocol) {
		if ("FTP".equals(sProtocol)) {
			return new FtpConnectionImpFtp();
		}
		if ("FTPS".equals(sProtocol)) {
			;
		}
		if ("SFTP".equals(sProtocol)) {
			return new FtpConnectionImpSSH();
		}
		if ("GFTP".equals(sProtocol)) {
			;
		}
		throw new IllegalArgumentException("Not supported protocol:" + sProtocol);
	}

	/**
	 * 初始化连接池
	 */
	public FtpConnectionCache(FtpConfig cfg) {
		m_oFtpConfig = cfg;
		m_objectSync = new Object();
		m_oQueueBusy = new ChainList();
		m_oQueueIdle = new ChainList();
		m_oVectorAll = new Vector();
		m_oUploading = new HashMap();
	}

	public FtpConfig getFtpConfig() {
		return m_oFtpConfig;
	}

	/**
	 * Does nothing while a Keeper exists, so repeated calls start only one thread.
	 */
	public void initialize() {
		if (m_oKeeper != null) {
			return;
		}
		m_oKeeper = new Keeper();
		m_oKeeper.start();
		m_zRuning = true;
	}

	/**
	 * 关闭连接池, 彻底杀出去, 全给干死了
	 */
	public void clear() {
		// Returns early if the pool was never initialized or is already cleared; in that case
		// m_zStoped is not set here.
		if (m_oKeeper == null) {
			return; // This is 经典的不配对操作, 莫名其妙的多次关闭, 吃多啦?
		}
		m_oKeeper.terminate();
		m_oKeeper = null;
		m_zRuning = false;
		m_zStoped = true;

		// Close all
		FtpConnection ftp;
		// Walks backwards because destroyConnection removes each element from m_oVectorAll, which
		// keeps the lower indices valid.
		for (int i = m_oVectorAll.size() - 1; i >= 0; i--) {
			try {
				ftp = (FtpConnection) m_oVectorAll.elementAt(i);
				destroyConnection(ftp);
			} catch (Exception uee) {
			}

		}

		// 释放上传登记表
		m_oUploading.clear();
	};

	/**
	 * 在连接池中分配一个有效的连接
	 * 
	 * @return FtpConnection 有效的(idle)的连接
	 */
	private FtpConnection assignConnection() throws Exception {
		if (m_zStoped) {
			throw new IllegalStateException("FtpConnectionCache closed.");
		}

		FtpConnection ftp;
		// 从未被连接处去一个套接字
		ftp = m_oQueueIdle.get();
		if (ftp != null) {
			m_oQueueBusy.put(ftp);
			return ftp;
		}

		// 没有多余的连接, 本身在用的也没彻底在用过, 得，这就自己来, 给你使用一个新的连接先
		synchronized (m_objectCreate) {
			// Example: limit 5, total 3. One connection is opened and taken from the idle queue;
			// if another thread grabbed it first, the loop opens another while the total is still
			// below 5. A failed open propagates to the caller.
			while (getTotalCount() < getLimitCount()) {
				createConnection();

				ftp = m_oQueueIdle.get();
				if (ftp != null) {
					m_oQueueBusy.put(ftp);
					return ftp;
				}
			} // end while
		}

		// 找了一圈有没有闲着的, 反正去看外面
		for (int i = 0; i < 100; i++) {
			// 从未被连接处去一个套接字
			ftp = m_oQueueIdle.get();
			// Up to 100 rounds of check-then-wait, each wait at most 100 ms, so about 10 s before
			// giving up. A recycle or a create wakes one waiter early.
			if (ftp != null) {
				m_oQueueBusy.put(ftp);
				return ftp;
			}
			waitforConnection();
		}

		// Too bufy
		throw new IllegalStateException("Too bufy, no idle connection.");
	}

	/**
	 * 收回连接
	 * 
	 * @param connection
	 *            FtpConnection Ftp连接
	 */
	private void recycleConnection(FtpConnection connection) {
		// The idle timestamp set here is what the Keeper later compares with the maximum idle
		// time.
		if (m_zRuning) {
			try {
				connection.toHomeDirectory();
				connection.cutFromList();
				connection.setIdleTimestamp();
				m_oQueueIdle.put(connection);
				notifyConnection();
				return;
			} catch (Exception e) {
				s_logger.info("FtpConnectionCache.recycleConnection():toHomeDirectory():error", e);
			}
		}

		// Reached when the pool is not running or the reset threw, so the connection leaves the
		// pool and the total drops.
		destroyConnection(connection);
	}

	/**
	 * Create a new connection.
	 * 
	 * @throws Exception
	 *                if an error occurs while creating the connection
	 */
	private void createConnection() throws Exception {
		// The connection is opened before it is counted or queued, so a failed open leaves the
		// pool unchanged.
		FtpConnection oFtpConnection = createConnection(m_oFtpConfig
				.getProtocol());
		oFtpConnection.setConfig(m_oFtpConfig);
		oFtpConnection.open();
		m_oVectorAll.addElement(oFtpConnection);
		m_oQueueIdle.put(oFtpConnection);

		notifyConnection();
	}

	/**
	 * Destroy a existing connection.
	 * 
	 * @param connection
	 *            FtpConnection The connection to be destroyed
	 */
	private void destroyConnection(FtpConnection connection) {
		// Close errors are ignored so that the connection is always removed from the total,
		// freeing room for a new one.
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
		connection.setConfig(null);
		connection.cutFromList();
		m_oVectorAll.removeElement(connection);
	}

	/**
	 * 通知有空闲连接可以使用
	 */
	private void notifyConnection() {
		synchronized (m_objectSync) {
			try {
				// notify wakes at most one waiter. If no thread is waiting the signal is lost, but
				// waiters time out after 100 ms anyway.
				m_objectSync.notify();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 等待空闲连接,最多等100毫秒
	 */
	private void waitforConnection() {
		synchronized (m_objectSync) {
			try {
				m_objectSync.wait(100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 检查连接有效性.
	 * 
	 * @param connection
	 *            FtpConnection
	 * @return boolean
	 */
	private boolean verifyConnection(FtpConnection connection) {
		if (connection == null) {
			return false;
		}

		// Example: max idle 300000 ms and idle for 400000 ms skips onIdle and destroys the
		// connection. Below the limit, onIdle acts as a liveness probe, and any exception it
		// throws leads to destruction.
		if (connection.getIdleTimemills() < m_oFtpConfig.getMaxIdleMills()) {
			try {
				connection.onIdle();
				return true;
			} catch (Exception e) {
				if (s_logger.isDebugEnabled()) {
					try {
						FtpConfig config = connection.getFtpConfig();
						s_logger.info("onIdle():error");
						s_logger.info("FTPInfo:" + config);
						s_logger.info("exception:", e);
					} catch (Throwable e1) {
					}
				}
			}
		}

		// 失效, 销毁之
		destroyConnection(connection);
		return false;
	}

	/**
	 * Wrapper of connection.
	 * 
	 * @return FtpConnection
	 */
	public FtpConnection getConnectionWrapper() {
		// Each Wrapper holds no connection of its own, so one instance can be shared; every call
		// borrows and releases a pooled connection.
		return new Wrapper();
	}

	/**
	 * Wapper of <code>FtpConnection</code>
	 * <p>
	 * 连接包装，服务。
	 */
	private class Wrapper extends FtpConnection {
		/**
		 * Pattern used by every operation: borrow, run, then destroy the connection on error or
		 * recycle it on success, and rethrow only after it is released. If assignConnection fails,
		 * ftpConn stays null and nothing is released.
		 */
		public boolean isReadOnly() throws Exception {
			boolean zResult = false;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				ftpConn = assignConnection();
				zResult = ftpConn.isReadOnly();
			} catch (Exception e) {
				onError = e;
				s_logger.error("FtpConnectionCache.Wrapper():isReadOnly():error", e);
			} finally {
				if (ftpConn != null) {
					if (onError != null) {
						destroyConnection(ftpConn);
					} else {
						recycleConnection(ftpConn);
					}
				}
			}
			if (onError != null) {
				throw onError;
			}
			return (zResult);
		}

		public boolean deleteDirectory(String sPath) throws Exception {
			boolean zResult = false;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				ftpConn = assignConnection();
				zResult = ftpConn.deleteDirectory(sPath);
			} catch (Exception e) {
				onError = e;
				s_logger.error("FtpConnectionCache.Wrapper():deleteDirectory():error", e);
			} finally {
				if (ftpConn != null) {
					if (onError != null) {
						destroyConnection(ftpConn);
					} else {
						recycleConnection(ftpConn);
					}
				}
			}
			if (onError != null) {
				throw onError;
			}
			return (zResult);
		}

		public boolean deleteFile(String sPath) throws Exception {
			boolean zResult = false;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				ftpConn = assignConnection();
				zResult = ftpConn.deleteFile(sPath);
			} catch (Exception e) {
				onError = e;
				s_logger.error("FtpConnectionCache.Wrapper():deleteFile():error", e);
			} finally {
				if (ftpConn != null) {
					if (onError != null) {
						destroyConnection(ftpConn);
					} else {
						recycleConnection(ftpConn);
					}
				}
			}
			if (onError != null) {
				throw onError;
			}
			return (zResult);
		}

		public boolean renameFile(String sSourcePath, String sTargetFile)
				throws Exception {
			boolean zResult = false;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				ftpConn = assignConnection();
				zResult = ftpConn.renameFile(sSourcePath, sTargetFile);
			} catch (Exception e) {
				onError = e;
				s_logger.error("FtpConnectionCache.Wrapper():deleteFile():error", e);
			} finally {
				if (ftpConn != null) {
					if (onError != null) {
						destroyConnection(ftpConn);
					} else {
						recycleConnection(ftpConn);
					}
				}
			}
			if (onError != null) {
				throw onError;
			}
			return (zResult);
		}

		public String toAbsolutePath(String sRelativePath) throws Exception {
			String sResult = null;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				ftpConn = assignConnection();
				sResult = ftpConn.toAbsolutePath(sRelativePath);
			} catch (Exception e) {
				onError = e;
				s_logger.error("FtpConnectionCache.Wrapper():toAbsolutePath():error", e);
			} finally {
				if (ftpConn != null) {
					if (onError != null) {
						destroyConnection(ftpConn);
					} else {
						recycleConnection(ftpConn);
					}
				}
			}
			if (onError != null) {
				throw onError;
			}
			return (sResult);
		}

		public boolean uploadFile(String sLocal, String sRemote)
				throws Exception {
			// 查看一下本应用是否已在上传这个文件，
			if (!testAndRegister(sRemote)) {
				// 同名文件正在被上传，返回true，
				return (true);
			}

			// Here this call has registered sRemote. A concurrent upload of the same path, or a
			// null path, returned true above without transferring anything.
			boolean zResult = false;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				// 上传失败情形是可能的，失败后最多重试UPLOAD_RETRY_TIMES次，
				for (int i = 0; i <= UPLOAD_RETRY_TIMES; i++) {
					// 正常的情形应该是1次就上传成功，
					if (i > 0) {
						try {
							// Gives the server or network a moment before the next attempt; an
							// interrupt only shortens the pause.
							Thread.sleep(500); // 休息0.5秒
						} catch (Exception ue) {
						}
					}
					try {
						// 每次都assignConnection()与recycleConnection()
						onError = null;
						// Reset on each attempt so the finally block releases only this attempt's
						// connection and onError reflects only the latest attempt. A false result
						// without an exception recycles the connection and retries.
						ftpConn = null;
						ftpConn = assignConnection();
						zResult = ftpConn.uploadFile(sLocal, sRemote);
						if (zResult) {
							break; // 上传一次成功
						}
					} catch (Exception e) {
						onError = e;
						s_logger.error("FtpConnectionCache.Wrapper():uploadFile():error", e);
					} finally {
						if (ftpConn != null) {
							if (onError != null) {
								destroyConnection(ftpConn);
							} else {
								recycleConnection(ftpConn);
							}
						}
					}
				}
			} finally {
				// 注销注册
				unregister(sRemote);
			}

			// Only the last attempt's exception is thrown. If the last attempt returned false
			// without throwing, the method returns false.
			if (onError != null) {
				throw onError;
			}
			return (zResult);
		}

		public boolean hasTheFile(String sPath) throws Exception {
			// 本方法不需要注册，
			boolean zResult = false;
			Exception onError = null;
			FtpConnection ftpConn = null;
			try {
				ftpConn = assignConnection();
				zResult = ftpConn.hasTheFile(sPath);
			} catch (Exception e) {
				onError = e;
				s_logger.error("FtpConnectionCache.Wrapper():hasTheFile():error", e);
			} finally {
				if (ftpConn != null) {
					if (onError != null) {
						destroyConnection(ftpConn);
					} else {
						recycleConnection(ftpConn);
					}
				}
			}

			if (onError != null) {
				throw onError;
			}
			return (zResult);
		}

		/**
		 * 空的实现
		 */
		protected String verifyConfig() {
			// These lifecycle hooks do nothing because the Wrapper owns no network connection; the
			// pool manages the real ones.
			return null;
		}

		protected void open() throws Exception {
		}

		protected void close() {
		}

		protected void toHomeDirectory() throws Exception {
		}

		public void onIdle() throws Exception {
		}

		public FtpConfig getFtpConfig() {
			// Returns the pool's config, since the Wrapper has no config of its own.
			return m_oFtpConfig;
		}
	}

	/**
	 * 获取忙碌的连接数
	 * 
	 * @return int
	 */
	public int getBusyCount() {
		return m_oQueueBusy.size();
	}

	/**
	 * 获取闲置的连接数
	 * 
	 * @return int
	 */
	public int getIdleCount() {
		return m_oQueueIdle.size();
	}

	/**
	 * 客户端连接最大限制数
	 * 
	 * @return int
	 */
	public int getLimitCount() {
		return m_oFtpConfig.getMaxClient();
	}

	/**
	 * 当前连接总数
	 * 
	 * @return int
	 */
	public int getTotalCount() {
		// Counts both idle and busy connections.
		return m_oVectorAll.size();
	}

	public String toString() {
		StringBuffer sbfInfo = new StringBuffer(1024);
		sbfInfo.append("FtpConnectionCache ");
		sbfInfo.append('(');
		sbfInfo.append(m_oFtpConfig);
		sbfInfo.append(')');

		sbfInfo.append(", idle=");
		sbfInfo.append(m_oQueueIdle.size());

		sbfInfo.append(", busy=");
		sbfInfo.append(m_oQueueBusy.size());

		sbfInfo.append(", total=");
		sbfInfo.append(m_oVectorAll.size());

		sbfInfo.append(", max=");
		sbfInfo.append(m_oFtpConfig.getMaxClient());

		return (sbfInfo.toString());
	}

	// 为因处理请求并发引发的同名文件多次上传问题而添加，
	// 各线程在进行上传之前需要进行注册，若同名文件已经在上传，则放弃上传
	// 上传完毕进行注销，注意没有fetch操作，

	/**
	 * 注册某文件将要上传，检查同名文件是否正在上传
	 * <p>
	 * 此种方式会锁住上传文件名，避免以后相同的上传请求
	 * 
	 * @param sFileName
	 *            远程服务器上的文件名(绝对路径)
	 * @return boolean true-此文件没有人上传，<br>
	 *         false-此文件正在被上传，
	 */
	synchronized private boolean testAndRegister(String sFileName) {
		// Synchronized on the cache instance, so the check and the put are atomic across uploading
		// threads. A null name is reported as already being uploaded.
		if (sFileName == null) {
			return (false);
		}
		if (m_oUploading.get(sFileName) != null) {
			return (false);
		}
		m_oUploading.put(sFileName, sFileName);
		return (true);
	}

	/**
	 * 注销上传动作，
	 * <p>
	 * 仅在上传完毕后（无论是否成功)进行注销动作，其他情形不需要，
	 * 
	 * @param sFileName
	 *            远程服务器上的文件名(绝对路径)
	 */
	synchronized private void unregister(String sFileName) {
		if (sFileName == null) {
			return;
		}
		// Called from uploadFile's finally block, so the path is freed whether the upload
		// succeeded, failed or threw.
		m_oUploading.remove(sFileName);
		return;
	}

	/**
	 * <p>
	 * Title: 维护连接池的线程，以防FTP服务管理模块长时间闲置导致空连接被FTP服务器剔除，
	 * 并对一些异常情况作统一处理。
	 * </p>
	 */
	private class Keeper extends Thread {
		private boolean m_zContinue = true;

		public Keeper() {
			super("FtpConnectionCache$Keeper");
			// As a daemon it does not keep the JVM alive.
			setDaemon(true);
		}

		public void run() {
			FtpConnection connection;
			if (s_logger.isDebugEnabled()) {
				s_logger.debug("FtpConnectionCache.Keeper():start");
			}

			while (m_zContinue) {
				// 休息1分钟.
				try {
					// An interrupted sleep is only logged, and the sweep still runs unless the
					// thread was terminated.
					sleep(1000 * 60);
				} catch (Exception e) {
					s_logger.error("FtpConnectionCache.Keeper():Thread.sleep():error", e);
				}
				if (!m_zContinue) {
					break;
				}

				// Check each idle connection once.
				for (int i = m_oQueueIdle.size(); i > 0; i--) {
					// The loop count is the queue size taken at the start, so each connection
					// present then is checked at most once per sweep. While being checked it is
					// out of the idle queue, so borrowers cannot take it; a valid one is put back.
					connection = m_oQueueIdle.get();
					if (connection == null || !m_zContinue) {
						break;
					}

					if (verifyConnection(connection)) {
						m_oQueueIdle.put(connection);
					}
				}
			}// end while

			if (s_logger.isDebugEnabled()) {
				s_logger.debug("FtpConnectionCache.Keeper():terminate");
			}
		}

		/**
		 * Only clears the flag. The thread may still be sleeping for up to a minute and exits at
		 * its next check, and clear does not wait for it.
		 */
		void terminate() {
			m_zContinue = false;
		}
	}
}
