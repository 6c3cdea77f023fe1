/*
 * Runs a DB2 REORG TABLE through the ADMIN_CMD procedure on a connection borrowed from DBManager.
 * The not-found error code becomes a specific WCMException, and any other SQLException is wrapped.
 * The statement and connection are released in finally, with close errors ignored.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class DB2ReorgUtil {

	private static final int NO_SUCH_TABLE = -2211;

	public static void reorgTable(String tabname) throws WCMException {
		DBManager manager = DBManager.getDBManager();
		Connection conn = null;
		CallableStatement stmt = null;
		String sql = "call admin_cmd(?)";
		

		try {
			conn = manager.getConnection();
			stmt = conn.prepareCall(sql);
			// ADMIN_CMD takes the whole command as one string, so the table name is concatenated
			// rather than bound.
			stmt.setString(1, "reorg table " + tabname);
			stmt.execute();
			
		} catch (SQLException ex) {
			if (NO_SUCH_TABLE == ex.getErrorCode()){
				throw new WCMException("表[" + tabname + "]不存在!");
			}
				
			throw new WCMException("reorg failed.", ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					manager.freeConnection(conn);
				} catch (Exception e) {
				}
			}
		}
	}
}
