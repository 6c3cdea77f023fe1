/*
 * Reads the column names and JDBC type codes of a table or view by running a one-row "select *"
 * against it on a connection from DBManager. DBFieldInfo holds one column's name and
 * java.sql.Types code. queryDBFields fills an array of them in column order and wraps any failure
 * in WCMException. It also closes the result set and statement and hands the connection back to
 * DBManager, whether or not the query succeeds.
 */
package com.calbedor.wcm.trsserver.task;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.log4j.Logger;

public class DBHelper {
	private static Logger logger = Logger.getLogger(DBHelper.class);

	public static class DBFieldInfo {
		private String m_sName;
		private int m_nType;

		public DBFieldInfo(String sName, int nType) {
			m_sName = sName;
			m_nType = nType;
		}

		public int getType() {return m_nType;}
		public String getName() {return m_sName;}
	}

	/**
	 * The argument is appended after "select * from", so it must be a table or view name:
	 * "WCMDoc_2" becomes "select * from WCMDoc_2". Only metadata is read, so a table with no rows
	 * still yields one entry per column.
	 */
	public static DBFieldInfo[] queryDBFields(String sSQL) throws WCMException {
		DBManager dbm = DBManager.getDBManager();
		sSQL = "select * from " + sSQL;
		Connection cn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			cn = dbm.getConnection();
			ps = cn.prepareStatement(sSQL);
			// Only the metadata is needed, so at most one row is fetched.
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			DBFieldInfo[] infos = new DBFieldInfo[rsmd.getColumnCount()];
			for (int i = 1, nColumnCount = rsmd.getColumnCount(); i <= nColumnCount; ++ i) {
				// JDBC column indexes start at 1 and the array starts at 0, so column i goes to
				// slot i-1.
				infos[i-1] = new DBFieldInfo(rsmd.getColumnName(i),rsmd.getColumnType(i));
			}
			return infos;
		} catch (Exception ex) {
			throw new WCMException("Fail to query!", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					logger.error("Failed to close result", ex);
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.error("Failed to close prepared statement", ex);
				}
			}
			if (cn != null) {
				// The connection goes back through freeConnection instead of being closed,
				// matching how it came from dbm.getConnection.
				dbm.freeConnection(cn);
			}
		}
	}
}
