/*
 * Hands out sequential integer ids per table from a WCMID table, seeding a table's counter from
 * the MAX of its id column the first time that table is asked for. getNextId serializes callers on
 * a per-table lock object held in this JVM, then calls getNextId0 repeatedly on one connection and
 * one prepared select until it gets a nonzero id or reaches the attempt limit. getNextId0 either
 * advances an existing NEXTID with a conditional update or inserts a new WCMID row, and reports
 * any failure as 0.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
public class ClusterDBIdManager {
	private static Logger logger = Logger.getLogger(ClusterDBIdManager.class);

	// Maps an upper-cased table name to its lock object; entries are added and never removed, and
	// only their creation is guarded by synchronizing on the map.
	private static final Map LOCKS = new HashMap(100, 0.2f);

	/**
	 * 获取ID管理表的下一个可用ID
	 * 
	 * @param idFieldName
	 *            --取值字段名
	 * @param tableName
	 *            --取值的表名称
	 * @return AvailableID
	 */
	public static int getNextId(String tableName, String idFieldName)
			throws WCMException {
		Connection connection = null;
		PreparedStatement statement = null;

		// Upper-casing makes "doc" and "DOC" share one lock and one WCMID row.
		tableName = tableName.toUpperCase();
		idFieldName = idFieldName.toUpperCase();
		DBManager dbm = DBManager.getDBManager();
		// 要求取自WCMID表的ID
		int tempID = 0;
		int maxTimes = 5;
		String strSQL = "select NEXTID from WCMID where TABLENAME=?";
		try {
			// 根据表名创建锁
			// 表名作为SYNCHONRIZED上锁，添加表级锁
			Object lock = LOCKS.get(tableName);
			// The second lookup inside synchronized(LOCKS) ensures that two threads racing on a
			// new table end up holding the same lock object.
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
				connection = dbm.getConnection();
				statement = connection.prepareStatement(strSQL);

				int times = 0;
				// The attempt counter is checked after each call, so an id is returned only from
				// the first four attempts; the fifth call always ends in an exception.
				while (tempID == 0) {
					tempID = getNextId0(connection, statement, tableName,
							idFieldName);
					if (++times >= maxTimes) {
						throw new WCMException("max times[" + maxTimes
								+ "] arrived.");
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including the attempt-limit exception, is rewrapped with code 40.
			throw new WCMException(40,
					"fail to get avaliable object id", e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception _ex) {
				}
			}
			if (connection != null) {
				try {
					dbm.freeConnection(connection);
				} catch (Exception _ex) {
				}
			}
		}
		return tempID;
	}

	/**
	 * @param tableName
	 * @param idFieldName
	 * @return 下一个ID，失败时为0
	 */
	private static int getNextId0(Connection connection,
			PreparedStatement statement, String tableName, String idFieldName) {
		int nextId = 0;
		Object lock = null;
		ResultSet resultSet = null;
		String updateSql = "update WCMID set NEXTID=? where TABLENAME=? and NEXTID=?";
		PreparedStatement updateStatement = null;
		PreparedStatement insertStatement = null;
		try {
			statement.setString(1, tableName);
			// The caller's prepared select is reused on every attempt, and its parameter is set
			// again each time.
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				nextId = resultSet.getInt(1);

				updateStatement = connection.prepareStatement(updateSql);
				updateStatement.setInt(1, nextId + 1);
				updateStatement.setString(2, tableName);
				// The update matches only while NEXTID still holds the value just read. For
				// example, reading 17 sets 18 where NEXTID=17; if another writer changed it in
				// between, zero rows change and this attempt returns 0.
				updateStatement.setInt(3, nextId);

				if (updateStatement.executeUpdate() != 1) {
					nextId = 0;
				}
			} else {
				Statement _statement = null;
				ResultSet _resultSet = null;
				String _sql = null;
				try {
					_sql = "select MAX(" + idFieldName + ") from " + tableName;
					_statement = connection.createStatement();
					_resultSet = _statement.executeQuery(_sql);
					if (_resultSet.next()) {
						nextId = _resultSet.getInt(1) + 1;
					} else {
						nextId = 1;
					}
					_resultSet.close();
					_resultSet = null;
				} catch (Exception _ex) {
					throw _ex;
				} finally {
					// 释放原来JDBC的资源（连接，语句，游标等资源）
					if (_resultSet != null) {
						try {
							_resultSet.close();
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
					}
					if (_statement != null) {
						try {
							_statement.close();
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
					}
				}

				// The stored NEXTID is one past the id being returned, so the next call takes the
				// update path and reads that value directly.
				insertStatement = connection
						.prepareStatement("insert into WCMID(TABLENAME,NEXTID,CACHESIZE,IDFIELDNAME) values(?,?,?,?)");
				insertStatement.setString(1, tableName);
				insertStatement.setInt(2, nextId + 1);
				insertStatement.setInt(3, 1);
				insertStatement.setString(4, idFieldName);

				if (insertStatement.executeUpdate() != 1) {
					nextId = 0;
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and turned into 0, so getNextId counts them as a failed
			// attempt and tries again.
			logger.error("获取下一个ID[tablename:" + tableName + ",idFieldName:"
					+ idFieldName + "]出现异常", e);
			nextId = 0;
		} finally {
			if (updateStatement != null) {
				try {
					updateStatement.close();
				} catch (Exception ex) {
				}
			}
			if (insertStatement != null) {
				try {
					insertStatement.close();
				} catch (Exception ex) {
				}
			}
		}
		return nextId;
	}
}
