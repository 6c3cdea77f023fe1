/*
 * Keeps per-object edit locks as rows in the WCMCLUSTERLOCK table, keyed by object type and id, so
 * every server that shares the database sees the same locks. getLocker reads a row through
 * findGlobalLock and, when asked, inserts a new row for the logged-in user through globalLock.
 * removeLocker deletes a row only when the logged-in user owns it. A row whose user no longer
 * resolves, or whose stored expiry has passed, is treated as absent and deleted on the way out.
 * Each method takes its own connection from DBManager and frees it in finally, and failures come
 * back as null, false or an empty string.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class LockManager {	
	/**
	 * LOCKEDTIME stores the expiry instant, not the moment the lock was taken; globalLock writes
	 * now plus the timeout.
	 */
	private static final String SQL_INS = "insert into WCMCLUSTERLOCK(OBJTYPE,OBJID,LOCKEDUSER,LOCKEDTIME) values(?,?,?,?)";
	/**
	 * Matching on LOCKEDUSER as well means globalUnlock removes only the row held by the named
	 * user.
	 */
	private static final String SQL_DEL = "delete from WCMCLUSTERLOCK where OBJTYPE=? and OBJID=? and LOCKEDUSER=?";
	private static final String SQL_DEL_BY_OBJ = "delete from WCMCLUSTERLOCK where OBJTYPE=? and OBJID=?";
	
	/**
	 * Eager singleton with a private constructor; the object holds no state, and all lock data
	 * lives in the table.
	 */
	private static final LockManager INSTANCE = new LockManager();
	private static Logger logger = Logger.getLogger(LockManager.class);
	
	private LockManager(){
		
	}
	
	/**
	 * 返回单例实例
	 * @return
	 */
	public static LockManager instance(){
		return INSTANCE;
	}
	
	/**
	 * 从全局数据中获得指定CMSObj对应的Locker，在需要时创建.
	 * 
	 * @param _obj
	 * @param _bCreateWhenNotExists
	 *            如果为true, 则当不存在时创建.
	 * @return 为空时, 表示没有Locker对象.
	 */
	public Locker getLocker(CMSObj _obj, boolean _bCreateWhenNotExists){
		// A null object, or one whose isValidInstance is false, gets no lock even when creation is
		// requested.
		if (_obj == null || !_obj.isValidInstance()) {
			return null;
		}
		return getLocker(_obj.getWCMType(), _obj.getId(), _bCreateWhenNotExists);
	}
	
	/**
	 * 从全局获得对应类型对象的Locker，没找到则根据参数进行相应处理
	 * @param _nObjType
	 * @param _nObjId
	 * @param _bCreateWhenNotExists 如果不存在，则根据参数返回新的Locker或者Null
	 * @return
	 */
	public Locker getLocker(int _nObjType, int _nObjId, boolean _bCreateWhenNotExists){
		// An existing, unexpired lock is returned whichever user holds it, so callers must check
		// lockUserIs themselves.
		Locker locker = findGlobalLock(_nObjType, _nObjId);
		if(locker != null){
			return locker;
		}
		if(_bCreateWhenNotExists){
			// Returns null when the insert throws or does not affect exactly one row.
			return globalLock(_nObjType, _nObjId);
		}
		return locker;
	}
	
	/**
	 * 从数据库中查询当前对象的Locker信息
	 * @param _nObjType
	 * @param _nObjId
	 * @return
	 */
	private Locker findGlobalLock(int _nObjType, int _nObjId){
		// Only the first matching row is read.
		final String sql="select LOCKEDUSER, LOCKEDTIME from WCMCLUSTERLOCK where OBJTYPE=? and OBJID=?";
		DBManager dbmanager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet  rs = null;
		// Set before an early return inside try; finally then deletes the stale row after the
		// query connection has been freed, using a separate connection.
		boolean bNeedDeleteLocker = false;
		String sLockerUserName = null;
		User lockerUser = null;
		
		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, _nObjType);
			pstmt.setInt(2, _nObjId);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			sLockerUserName = rs.getString(1);
			// If the user named in the row can no longer be found, the row is stale and is
			// removed.
			lockerUser = User.findByName(sLockerUserName);
			if(lockerUser == null){
				bNeedDeleteLocker = true;
				return null;
			}
			
			long lCurrTimeMillis = System.currentTimeMillis();
			Date dtExpireTime = rs.getTimestamp(2);
			long lValidTime = dtExpireTime.getTime();
			// Example: stored expiry 10:20:00.000 and now 10:20:00.001 gives lValidTime < now, so
			// the lock has timed out; equal milliseconds still count as valid.
			boolean bLockerTimeout = lValidTime < lCurrTimeMillis;
			if(bLockerTimeout){
				bNeedDeleteLocker = true;
				return null;
			}
			
			// This constructor leaves lockTimeOut at 0, so Locker.isTimeOut never reports expiry
			// for it, and the expiry is enforced only by this read.
			Locker locker = new Locker(lockerUser, dtExpireTime);			
			return locker;
		} catch (Exception ex) {
			logger.error("Failed to query lock info[Type" + _nObjType + ",Id=" + _nObjId + "]", ex);
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}		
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
			
			if(bNeedDeleteLocker){
				globalUnlockByObj(_nObjType, _nObjId);
			}
		}	
	}
	
	/**
	 * 从全局数据中移除指定CMSObj对应的Locker; 解锁时可通过该方法实现.
	 * 
	 * @param _obj
	 * @return 返回被移除的Locker对象
	 */
	public Locker removeLocker(CMSObj _obj) {
		// Objects in add mode are skipped, while the object-taking getLocker checks
		// isValidInstance instead.
		if (_obj == null || _obj.isAddMode()) {
			return null;
		}
		return removeLocker(_obj.getWCMType(), _obj.getId());
	}
	
	/**
	 * 从全局获得对应类型对象的Locker，找到则视情况移除该Locker
	 * @param _nObjType
	 * @param _nObjId
	 * @return
	 */
	public Locker removeLocker(int _nObjType, int _nObjId){
		Locker locker = findGlobalLock(_nObjType, _nObjId);
		if(locker != null){
			// The lock is returned only if it belongs to the logged-in user and the delete matched
			// exactly one row; otherwise null is returned and the row is left in place.
			if(!locker.lockUserIs(ContextHelper.getLoginUser()) || !globalUnlock(_nObjType, _nObjId)){
				locker = null;
			}
		}
		return locker;
	}
	
	/**
	 * 清理指定用户对象所有已锁定的数据，并移除锁定对象
	 * 
	 * @param _currUser
	 */
	public void freeLockedObjBy(User _currUser) {
		if (_currUser == null) {
			return;
		}
		
		// Deletes every row of this user across all object types, expired or not; errors are
		// ignored without logging.
		final String sql = "delete from WCMCLUSTERLOCK where LOCKEDUSER=?";
		DBManager dbmanager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, _currUser.getName());
			pstmt.executeUpdate();
		} catch (Exception ex) {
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

	/**
	 * 获取被锁之对象的ID序列
	 * @param _nObjType
	 * @return
	 */
	public String getLockedObjIds(int _nObjType) {
		final String sql="select OBJID from WCMCLUSTERLOCK where OBJTYPE=?";
		DBManager dbmanager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet  rs = null;
		
		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, _nObjType);
			rs = pstmt.executeQuery();
			// Each id is written with a leading comma, and substring(1) drops the first one.
			// Example: ids 5 and 9 give ",5,9" and then "5,9". With no rows, substring(1) throws
			// on the empty buffer, and the catch returns "".
			StringBuffer buff = new StringBuffer(128);
			while (rs.next()) {
				buff.append(',').append(rs.getInt(1));
			}					
			
			return buff.substring(1);
		} catch (Exception ex) {
			return "";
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
	
	/**
	 * 插入锁信息至数据库
	 * @param _nObjType
	 * @param _nObjId
	 * @return
	 */
	private Locker globalLock(int _nObjType, int _nObjId) {
		DBManager dbmanager = DBManager.getDBManager();
		PreparedStatement pstmt = null;
		Connection conn = null;

		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(SQL_INS);

			// With no logged-in user, getName throws, and the catch logs the failure and returns
			// null.
			User loginUser = ContextHelper.getLoginUser();
			pstmt.setInt(1, _nObjType);
			pstmt.setInt(2, _nObjId);
			pstmt.setString(3, loginUser.getName());
			
			// Example: DEF_LOCKTIMEOUT of 1200 seconds puts the expiry at now plus 1,200,000 ms.
			long endTimeMillis = System.currentTimeMillis() + Locker.DEF_LOCKTIMEOUT * 1000;
			Timestamp dtExpireTime = new Timestamp(endTimeMillis);
			pstmt.setTimestamp(4, dtExpireTime);
			
			
			if(pstmt.executeUpdate() != 1){
				return null;
			}			
			return new Locker(loginUser, dtExpireTime);	
		} catch (Exception ex) {
			logger.error("failed to lock obj[Type=" + _nObjType + ",Id=" + _nObjId + "]", ex);
			return null;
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
		
	/**
	 * 从数据库中移除当前登录用户对该对象的锁定信息
	 * @param _nObjType
	 * @param _nObjId
	 * @return
	 */
	private boolean globalUnlock(int _nObjType, int _nObjId) {
		DBManager dbmanager = DBManager.getDBManager();
		PreparedStatement pstmt = null;
		Connection conn = null;

		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(SQL_DEL);
			pstmt.setInt(1, _nObjType);
			pstmt.setInt(2, _nObjId);
			pstmt.setString(3, ContextHelper.getLoginUser().getName());
			// True only when exactly one row held by the logged-in user was deleted.
			return pstmt.executeUpdate() == 1;
		} catch (Exception ex) {
			logger.error("failed to unlock obj[Type" + _nObjType + ",Id=" + _nObjId + "]", ex);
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
	}
	
	/**
	 * 从数据库中移除该对象的锁定信息（不限锁定者）
	 * @param _nObjType
	 * @param _nObjId
	 * @return
	 */
	private boolean globalUnlockByObj(int _nObjType, int _nObjId) {
		DBManager dbmanager = DBManager.getDBManager();
		PreparedStatement pstmt = null;
		Connection conn = null;

		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(SQL_DEL_BY_OBJ);
			pstmt.setInt(1, _nObjType);
			pstmt.setInt(2, _nObjId);
			// Ignores the lock holder; findGlobalLock uses it to clear stale or expired rows.
			return pstmt.executeUpdate() == 1;
		} catch (Exception ex) {
			logger.error("failed to unlock obj[Type" + _nObjType + ",Id=" + _nObjId + "]", ex);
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
	}	
}
