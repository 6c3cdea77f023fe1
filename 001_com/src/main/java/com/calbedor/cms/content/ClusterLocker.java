/*
 * Takes and releases a cluster-wide lock on one CMSObj for one user by inserting or deleting a
 * WCMCLUSTERLOCK row keyed by object id, object type and user name. Each operation borrows a
 * connection from DBManager and frees it in finally. unlock matches only the row written by lock
 * for the same user and object.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * <p>
 * 集群锁定：通过在数据表WCMCLUSTERLOCK中记录对象、对象类型和锁定用户来锁定对象，
 * 锁定失败时返回false。
 * </p>
 * <p>
 * 注意：
 * 此锁定记录在数据库中，为全局锁定，整个集群都有用
 * </p>
 */
public class ClusterLocker {
	private User lockUser = null;
	private CMSObj lockedObj = null;
	private static final String SQL_INS = "insert into WCMCLUSTERLOCK(OBJID,OBJTYPE,LOCKEDUSER,LOCKEDTIME) values(?,?,?,?)";
	private static final String SQL_DEL = "delete from WCMCLUSTERLOCK where OBJID=? and OBJTYPE=? and LOCKEDUSER=?";
	
	public ClusterLocker(User lockuser, CMSObj lockedObj) {
		this.lockUser = lockuser;
		this.lockedObj = lockedObj;
	}
	
	/**
	 * 锁定一个对象，如果锁定成功了返回true,如果失败返回false,
	 * @return true or false
	 */
	public boolean lock() {
		// A missing user or object fails; an object whose id is 0 reports success without touching
		// the table.
		if(this.lockUser == null || this.lockedObj == null) return false;
		if(this.lockedObj.getId() == 0) return true;
		
		DBManager dbmanager = DBManager.getDBManager();
		PreparedStatement pstmt = null;
		Connection conn = null;
		try{
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(SQL_INS);
			pstmt.setInt(1, this.lockedObj.getId());
			pstmt.setInt(2, this.lockedObj.getWCMType());
			pstmt.setString(3, this.lockUser.getName());
			pstmt.setTimestamp(4, CMyDateTime.now().toTimestamp());
			
			// Success means exactly one row was inserted. Any exception from the insert is
			// swallowed and ends in the false below.
			return (pstmt.executeUpdate() == 1);
		}catch(Exception ex) {
		}finally{
			if(pstmt != null) try{pstmt.close();}catch(Exception ex) {}
			if(conn != null) try{dbmanager.freeConnection(conn);}catch(Exception ex) {}
		}
		
		return false;
	}
	
	/**
	 * 解锁被锁定的对象，如果解锁成功返回true,如果失败返回false
	 * @return true or false
	 */
	public boolean unlock() {
		if(this.lockUser == null || this.lockedObj == null) return false;
		if(this.lockedObj.getId() == 0) return true;
		
		DBManager dbmanager = DBManager.getDBManager();
		PreparedStatement pstmt = null;
		Connection conn = null;
		try{
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(SQL_DEL);
			pstmt.setInt(1, this.lockedObj.getId());
			pstmt.setInt(2, this.lockedObj.getWCMType());
			pstmt.setString(3, this.lockUser.getName());
			
			// Only an exact match on id, type and user name removes a row, so another user's lock
			// is not released. Zero or several matched rows return false.
			return (pstmt.executeUpdate() == 1);
		}catch(Exception ex) {
		}finally{
			if(pstmt != null) try{pstmt.close();}catch(Exception ex) {}
			if(conn != null) try{dbmanager.freeConnection(conn);}catch(Exception ex) {}
		}
		
		return false;
	}
}
