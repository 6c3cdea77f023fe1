/*
 * Deletes every row of the cluster lock table when the server starts, using a connection from
 * DBManager that the finally block hands back through freeConnection. doStart returns true on
 * success, or logs and returns false on any exception. Shutdown does nothing.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * 启动时清空集群锁表
 */
public class StartRemoveLocker extends BaseConfigServer {
	private static Logger m_oLogger = Logger.getLogger(StartRemoveLocker.class);

	/**
	 * Has no WHERE clause, so every row is removed.
	 */
	private static final String SQL_DEL = "delete from WCMCLUSTERLOCK";

	@Override
	protected void doShutdown() {
		// nothing to do
	}

	@Override
	protected boolean doStart() throws WCMException {
		m_oLogger.info("- 启动清除集群锁对象服务器！");
		DBManager dbManager = DBManager.getDBManager();
		PreparedStatement statement = null;
		Connection connection = null;
		try {
			connection = dbManager.getConnection();
			statement = connection.prepareStatement(SQL_DEL);
			statement.execute();
		} catch (Exception e) {
			m_oLogger.error("- 启动清除集群锁对象服务器失敗！");
			// The finally block still runs after this return and releases the statement and
			// connection.
			return false;
		} finally {
			// The statement is closed before the connection is freed. Close errors are swallowed
			// so they cannot replace the result.
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					// no care now
				}
			}
			if (connection != null) {
				try {
					dbManager.freeConnection(connection);
				} catch (Exception e) {
					// no care now
				}
			}
		}

		m_oLogger.info("- 清除集群锁对象表成功！");
		return true;
	}
}
