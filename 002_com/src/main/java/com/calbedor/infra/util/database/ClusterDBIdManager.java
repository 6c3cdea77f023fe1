/*
 * Hands out sequential integer ids per table from the shared WCMID table, which holds each table's
 * next free value. getNextId serializes callers per table and calls getNextId0 until it gets a
 * non-zero id. getNextId0 advances an existing row with a guarded update, or seeds a new row from
 * the table's current maximum id; it returns 0 on any failure.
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

/**
 * 集群方式下的ID取号服务
 */
public class ClusterDBIdManager{

	
	private static Logger logger = Logger.getLogger(ClusterDBIdManager.class);
	/*
	 * 锁对象，按表名分配
	 */
	private static final Map LOCKS = new HashMap(100,0.2f);

	/**
	 * 获取指定表的新的id
	 * @param tablename
	 * @return int
	 */
	public static int getNextId(String tablename,String idFieldName) throws WCMException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		// Both names are upper-cased so the lock key, the WCMID lookup and the stored IDFIELDNAME
		// agree whatever case the caller used.
		tablename = tablename.toUpperCase();
		idFieldName = idFieldName.toUpperCase();
		DBManager dbmanager = DBManager.getDBManager();
		String sql =
			"select NEXTID from WCMID where TABLENAME=?";
		int id = 0;
		try {
			// One monitor object per table name, created under the map's own lock with a second
			// lookup so two threads racing on a new table share one object.
			Object lock = LOCKS.get(tablename);
			if(lock == null){
				synchronized(LOCKS){
					lock = LOCKS.get(tablename);
					if(lock == null){
						lock = new byte[0];
						LOCKS.put(tablename, lock);
					}
				}			
			}
			
			// This lock only orders callers inside one JVM; across cluster nodes the NEXTID
			// condition in the update keeps two callers from taking the same value.
			synchronized(lock){
				conn = dbmanager.getConnection();
				pstmt = conn.prepareStatement(sql);
				// The count is checked after each attempt, and when it reaches five the method
				// throws WCMException.
				int nMaxTryTimes = 5;
				int nCurrTryTimes = 0;
				while (id == 0) {
					id = getNextId0(conn, pstmt, tablename, idFieldName);
					nCurrTryTimes++;
					if(nCurrTryTimes >= nMaxTryTimes) {
						throw new WCMException("max times["+nMaxTryTimes+"] arrived.");
					}
				}
				return id;
			}
		} catch (Exception ex) {
			throw new WCMException(40, "fail to get avaliable object id",ex);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ex) {
					// ignor
				}
			}
			if (conn != null) {
				try {
					dbmanager.freeConnection(conn);
				} catch (Exception ex) {
					// ignor
				}
			}
		}		
	}
	

	private static int getNextId0(Connection conn,
			PreparedStatement pstmt4Sel,
			String tablename, String idFieldName) {
		int id = 0;
		ResultSet rs = null;
		String sql =
			"update WCMID set NEXTID=? where TABLENAME=? and NEXTID=?";//where后面加NEXTID=?防止脏读
		PreparedStatement pstmt4Upd = null;
		PreparedStatement pstmt4Insert = null;
		try {
			pstmt4Sel.setString(1, tablename);
			rs = pstmt4Sel.executeQuery();
			// Example: a row with NEXTID 41 gives id 41, and the update writes 42 only where
			// NEXTID is still 41; if another node moved it first, no row changes and 0 is returned
			// so the caller retries.
			if(rs.next()) {
				id = rs.getInt(1);
				//更新下值
				pstmt4Upd = conn.prepareStatement(sql);
				pstmt4Upd.setInt(1, id + 1);
				pstmt4Upd.setString(2, tablename);
				pstmt4Upd.setInt(3, id); //这个不能漏掉的				
				int result = pstmt4Upd.executeUpdate();
				if (result != 1) {
					id = 0;
				}
			}else { //不存在
				Statement oStmt = null;
				ResultSet rsMax = null;
				try {
					// With no WCMID row, the next id is one past the table's maximum, so max 17
					// gives 18; an empty table yields SQL NULL, which getInt reads as 0, giving 1.
					sql = "select MAX("+idFieldName+") from "+tablename; //取最大值
					oStmt = conn.createStatement();
					rsMax = oStmt.executeQuery(sql);
					if(rsMax.next()) {
						id = rsMax.getInt(1) + 1;
					}else {
						id = 1;
					}
					rsMax.close();
					rsMax = null;
				} catch (Exception ex) {
					throw ex;
				}	finally {
					if (rsMax!=null) try {
						rsMax.close();
					}catch (Exception e) {
						e.printStackTrace();
					}
					if (oStmt!=null) try {
						oStmt.close();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				sql = "insert into WCMID(TABLENAME,NEXTID,CACHESIZE,IDFIELDNAME) values(?,?,?,?)";
				pstmt4Insert = conn.prepareStatement(sql);
				pstmt4Insert.setString(1, tablename);
				pstmt4Insert.setInt(2, id+1);
				pstmt4Insert.setInt(3, 1);
				pstmt4Insert.setString(4, idFieldName);
				int result = pstmt4Insert.executeUpdate();
				if (result != 1) {
					id = 0;
				}
			}
		}catch (Exception ex) {
			// Any failure is logged and turned into 0, which getNextId treats as a retry.
			logger.error("获取下一个ID[tablename:"+tablename+",idFieldName:"+idFieldName+"]出现异常",ex);
			id = 0;
		} finally {
			if (pstmt4Upd != null) {
				try {
					pstmt4Upd.close();
				} catch (Exception ex) {
					// ignor
				}
			}
			if (pstmt4Insert != null) {
				try {
					pstmt4Insert.close();
				} catch (Exception ex) {
					// ignor
				}
			}			
		}
		return id;
	}

}
