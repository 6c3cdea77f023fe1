/*
 * Startup hook that empties WCMCLUSTERLOCK of every row, for all users and object types, so no
 * database lock survives a start. doStart logs and returns false if the delete fails, and true
 * otherwise; shutdown does nothing.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class StartRemoveLocker extends BaseConfigServer {
	private static Logger m_oLogger = Logger.getLogger(StartRemoveLocker.class);
	private static final String SQL_DEL = "delete from WCMCLUSTERLOCK";
	@Override
	protected void doShutdown() {
	}

	@Override
	protected boolean doStart() throws WCMException {
		m_oLogger.info("- 启动清除集群锁对象服务器！");
		DBManager dbmanager = DBManager.getDBManager();
		PreparedStatement pstmt = null;
		Connection conn = null;
		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(SQL_DEL);
			// Any exception here, including one from getting the connection, is logged without its
			// cause and reported as a failed start.
			pstmt.execute();
		} catch (Exception ex) {
			m_oLogger.error("- 启动清除集群锁对象服务器失败！");
			return false;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}

			if (conn != null) {
				try {
					dbmanager.freeConnection(conn);
				} catch (Exception e) {

				}
			}
		}
		m_oLogger.info("- 清除集群锁对象表成功！");
		return true;
	}

}
