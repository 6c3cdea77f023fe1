/*
 * Hands out sequential integer ids per table from rows of the WCMID table, where NEXTID holds the
 * next id to give. Within one JVM, callers for the same table serialize on a per-table lock
 * object. Across processes, getNextId0 advances NEXTID with a conditional update that takes effect
 * only if the value it read is still current. getNextId0 returns 0 when an attempt lost a race or
 * its insert failed, and getNextId loops until a nonzero id comes back.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class ClusterDBIdManager {
	/**
	 * Maps each upper-cased table name to its monitor object; entries are only ever added, never
	 * removed.
	 */
	private static final Map LOCKS = new HashMap(100, 0.2f);

	public static int getNextId(String tableName, String idFieldName)
			throws WCMException {
		Connection connection = null;
		PreparedStatement preparedstatement = null;
		// Upper-casing makes the lock key and the WCMID lookup the same for any spelling, so "doc"
		// and "DOC" share one lock and one row.
		tableName = tableName.toUpperCase();
		idFieldName = idFieldName.toUpperCase();
		int id = 0;
		DBManager manager = DBManager.getDBManager();
		String sqlstatement = "select NEXTID from WCMID where TABLENAME=?";

		try {
			Object lock = LOCKS.get(tableName);

			if (lock == null) {
				synchronized (LOCKS) {
					lock = LOCKS.get(tableName);

					if (lock == null) {
						lock = new byte[0];
						LOCKS.put(tableName, lock);
					}
				}
			}

			synchronized (lock) {
				connection = manager.getConnection();
				preparedstatement = connection.prepareStatement(sqlstatement);

				// 0 表示本次未能取得 ID（并发更新冲突或出错），重试
				while (id == 0) {
					id = getNextId0(connection, preparedstatement, tableName,
							idFieldName);
				}
			}
		} catch (Exception e) {
			throw new WCMException(40, "fail to get avaliable object id", e);
		} finally {
			if (preparedstatement != null) {
				try {
					preparedstatement.close();
				} catch (Exception e) {
					;
				}
			}

			if (connection != null) {
				try {
					manager.freeConnection(connection);
				} catch (Exception e) {
					;
				}
			}
		}

		return id;
	}

	private static int getNextId0(Connection connection,
			PreparedStatement preparedstatement, String tableName,
			String idFieldName) {
		int id = 0;
		ResultSet resultSet = null;
		boolean inserting = false;
		String sqlStmt4Update = "update WCMID set NEXTID=? where TABLENAME=? and NEXTID=?";
		PreparedStatement preparedstatement1 = null;
		PreparedStatement preparedstatement2 = null;

		try {
			preparedstatement.setString(1, tableName);
			resultSet = preparedstatement.executeQuery();

			if (resultSet.next()) {
				id = resultSet.getInt(1);
				preparedstatement1 = connection
						.prepareStatement(sqlStmt4Update);
				// Compare-and-set: after reading NEXTID 7, the update sets 8 only where NEXTID is
				// still 7. If another node moved it first, zero rows change and 0 goes back to the
				// retry loop.
				preparedstatement1.setInt(1, id + 1);
				preparedstatement1.setString(2, tableName);
				preparedstatement1.setInt(3, id);

				if (preparedstatement1.executeUpdate() != 1) {
					id = 0;
				}
			} else {
				// First id for an unseen table: the row is created with NEXTID 2, and this call
				// returns 1.
				id = 1;
				inserting = true;
				preparedstatement2 = connection
						.prepareStatement("insert into WCMID(TABLENAME,NEXTID,CACHESIZE,IDFIELDNAME) values(?,?,?,?)");
				preparedstatement2.setString(1, tableName);
				preparedstatement2.setInt(2, id + 1);
				preparedstatement2.setInt(3, 1);
				preparedstatement2.setString(4, idFieldName);

				if (preparedstatement2.executeUpdate() != 1) {
					id = 0;
				}
			}
		} catch (Exception e) {
			// Only a failed insert (another node inserted the row first) is retried.
			if (!inserting) {
				// A failed select or update surfaces as RuntimeException, which getNextId wraps as
				// WCMException code 40.
				throw new RuntimeException(e);
			}
			id = 0;
		} finally {
			if (preparedstatement1 != null) {
				try {
					preparedstatement1.close();
				} catch (Exception e) {
					;
				}
			}

			if (preparedstatement2 != null) {
				try {
					preparedstatement2.close();
				} catch (Exception e) {
					;
				}
			}
		}

		return id;
	}
}
