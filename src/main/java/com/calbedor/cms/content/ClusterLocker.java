/*
 * Records a lock on one object for one user as a row in WCMCLUSTERLOCK, and unlock deletes that
 * row, so the lock is visible to every server using the same database. The object's id and type
 * and the user's name identify the row, and both operations report success as a boolean.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 集群锁
 */
public class ClusterLocker {
	private static final String SQL_INS = "insert into WCMCLUSTERLOCK(OBJID,OBJTYPE,LOCKEDUSER,LOCKEDTIME) values(?,?,?,?)";
	private static final String SQL_DEL = "delete from WCMCLUSTERLOCK where OBJID=? and OBJTYPE=? and LOCKEDUSER=?";
	
	private User lockUser = null;//__NULLABLE
	private CMSObj lockedObj = null; //__NULLABLE
	
	public ClusterLocker(User lockUser,CMSObj lockedObj){
		this.lockUser = lockUser;
		this.lockedObj = lockedObj;
	}
	
	public boolean lock(){
		// A missing user or object fails. An unsaved object with id 0 succeeds without touching
		// the database.
		if(lockUser == null || lockedObj == null){
			return false;
		}
		if(lockedObj.getId() == 0)//临时对象有集群锁无意义
			return true;
		DBManager dbMgr = DBManager.getDBManager();
		PreparedStatement pst = null;
		Connection conn = null;
		try{
			conn = dbMgr.getConnection();
			pst = conn.prepareStatement(SQL_INS);
			pst.setInt(1, lockedObj.getId());
			pst.setInt(2, lockedObj.getWCMType());
			pst.setString(3,lockUser.getName());
			pst.setTimestamp(4,CMyDateTime.now().toTimestamp());
			int iRet = pst.executeUpdate();
			// Success means exactly one row was inserted. Any exception gives false instead of
			// propagating.
			return iRet == 1;
		}catch(Exception e){
			return false;
		}finally{
			// The statement is closed before the connection is handed back, and failures in either
			// step are ignored.
			if(pst != null)try{pst.close();}catch(Exception e){}
			if(conn != null)try{dbMgr.freeConnection(conn);}catch(Exception e){}
		}
	}
	
	public boolean unlock(){
		if(lockUser == null || lockedObj == null){
			return false;
		}
		if(lockedObj.getId() == 0)
			return true;
		DBManager dbMgr = DBManager.getDBManager();
		PreparedStatement pst = null;
		Connection conn = null;
		try{
			conn = dbMgr.getConnection();
			pst = conn.prepareStatement(SQL_DEL);
			pst.setInt(1, lockedObj.getId());
			pst.setInt(2, lockedObj.getWCMType());
			pst.setString(3,lockUser.getName());
			int iRet = pst.executeUpdate();
			// The delete matches object id, type and user name, so only this user's row is
			// removed. No matching row gives false.
			return iRet == 1;
		}catch(Exception e){
			return false;
		}finally{
			if(pst != null)try{pst.close();}catch(Exception e){}
			if(conn != null)try{dbMgr.freeConnection(conn);}catch(Exception e){}
		}
	}
}
