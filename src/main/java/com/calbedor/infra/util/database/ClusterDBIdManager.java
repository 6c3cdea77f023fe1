/*
 * Hands out integer ids per table by keeping the next value in a WCMID row keyed by table name.
 * getNextId serialises callers for one table inside this JVM with a per-table lock, then calls
 * getNextId0 up to five times on one borrowed connection. getNextId0 reads NEXTID, raises it past
 * the table's current MAX id via getMaxTableId, and writes it back with an update conditioned on
 * the value it read, or inserts the row if it is missing. A result of 0 means the attempt failed
 * and triggers another try.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterDBIdManager {

	private static Logger logger = Logger.getLogger(ClusterDBIdManager.class);

	/**
	 * Maps upper-cased table names to lock objects; each entry is created once per table under the
	 * map's own monitor and never removed.
	 */
	private static final Map LOCKS = new HashMap(100, 0.2f);

	/**
	 * get one id from db.
	 */
	public static int getNextId(String tablename, String idFieldName)
			throws WCMException {
		Connection conn = null;
		PreparedStatement pstmt = null;

		// Names are upper-cased so the lock key and the WCMID lookup match regardless of the
		// caller's casing.
		tablename = tablename.toUpperCase();
		idFieldName = idFieldName.toUpperCase();
		DBManager dbmanager = DBManager.getDBManager();
		String sql = "select NEXTID from WCMID where TABLENAME=?";
		int id = 0;
		try {
			Object lock = LOCKS.get(tablename);
			if (lock == null) {
				synchronized (LOCKS) {
					lock = LOCKS.get(tablename);
					if (lock == null) {
						lock = new byte[0];
						LOCKS.put(tablename, lock);
					}
				}
			}
			synchronized (lock) {
				conn = dbmanager.getConnection();
				pstmt = conn.prepareStatement(sql);
				int nMaxTryTimes = 5;
				int nCurrTryTimes = 0;
				// 0 marks a failed attempt, so the loop retries until an id comes back or the try
				// limit is reached.
				while (id == 0) {
					id = getNextId0(conn, pstmt, tablename, idFieldName);
					if (++nCurrTryTimes >= nMaxTryTimes) {
						throw new WCMException("max times[" + nMaxTryTimes
								+ "] arrived.");
					}
				}

				return id;
			}
		} catch (Exception ex) {
			// Every failure, including reaching the try limit, reaches the caller as a
			// WCMException with code 40 wrapping the cause.
			throw new WCMException(40,
					"fail to get avaliable object id", ex);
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
	}

	private static int getNextId0(Connection conn,
			PreparedStatement pstmt4Sel, String tableName, String idFieldName) {
		int nextId = 0;
		int cacheSize = 1;
		ResultSet rs = null;

		PreparedStatement pstmt4Upd = null;
		PreparedStatement pstmt4Insert = null;
		try {
			pstmt4Sel.setString(1, tableName);
			rs = pstmt4Sel.executeQuery();
			if (rs.next()) {
				nextId = rs.getInt(1);
				int oldNextId = nextId;
				int maxTableId = getMaxTableId(conn, tableName, idFieldName);
				// Skips past ids already in the table: NEXTID 10 with MAX 15 returns 16 and stores
				// 17, while NEXTID 20 with MAX 15 returns 20 and stores 21.
				if (nextId <= maxTableId) {
					nextId = maxTableId + 1;
				}
				String sql = "update WCMID set NEXTID=? where TABLENAME=? and IDFIELDNAME=? and NEXTID=?";
				pstmt4Upd = conn.prepareStatement(sql);
				pstmt4Upd.setInt(1, nextId + 1);
				pstmt4Upd.setString(2, tableName);
				pstmt4Upd.setString(3, idFieldName);
				pstmt4Upd.setInt(4, oldNextId);

				int result = pstmt4Upd.executeUpdate();
				// The update also matches IDFIELDNAME and the NEXTID read above; if the stored row
				// has a different field name or NEXTID was changed meanwhile, no row changes and
				// the attempt counts as failed.
				if (result != 1) {
					nextId = 0;
				}
			} else {
				// With no WCMID row yet, the id is MAX plus one. An empty table reads MAX as 0, so
				// the call returns 1 and stores 2.
				nextId = getMaxTableId(conn, tableName, idFieldName)
						+ cacheSize;

				String sql = "insert into WCMID(TABLENAME,NEXTID,CACHESIZE,IDFIELDNAME) values(?,?,?,?)";
				pstmt4Insert = conn.prepareStatement(sql);
				pstmt4Insert.setString(1, tableName);
				pstmt4Insert.setInt(2, nextId + 1);
				pstmt4Insert.setInt(3, 1);
				pstmt4Insert.setString(4, idFieldName);

				int result = pstmt4Insert.executeUpdate();
				if (result != 1) {
					nextId = 0;
				}
			}

		} catch (Exception ex) {
			// Errors are logged and turned into 0, so getNextId retries instead of failing at
			// once.
			logger.error("获取下一个ID[tablename:" + tableName + ",idFieldName:"
					+ idFieldName + "]出现异常", ex);
			nextId = 0;
		} finally {

			if (pstmt4Upd != null) {
				try {
					pstmt4Upd.close();
				} catch (Exception e) {
				}
			}

			if (pstmt4Insert != null) {
				try {
					pstmt4Insert.close();
				} catch (Exception e) {
				}
			}
		}

		return nextId;
	}

	private static int getMaxTableId(Connection conn, String tableName,
			String idFieldName) throws SQLException {
		Statement oStmt = null;
		ResultSet rsMax = null;
		try {
			// Table and field names are concatenated into the SQL, so they must be plain
			// identifiers. On an empty table MAX is SQL NULL, which getInt reads as 0.
			String sql = "select MAX(" + idFieldName + ") from " + tableName;
			oStmt = conn.createStatement();
			rsMax = oStmt.executeQuery(sql);
			int maxId = 0;
			if (rsMax.next()) {
				maxId = rsMax.getInt(1);
			}
			rsMax.close();
			rsMax = null;
			return maxId;
		} finally {
			if (rsMax != null) {
				try {
					rsMax.close();
				} catch (Exception e) {
					logger.error("ERROR-", e);
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception e) {
					logger.error("ERROR-", e);
				}
			}
		}
	}
}
