/*
 * Keeps object locks in the shared WCMCLUSTERLOCK table, so every node reading the same database
 * sees the same lock, with one row per object type and id holding the locking user's name and the
 * lock time. Callers use the single instance. getLocker first looks for an existing row through
 * findGlobalLock and inserts one through globalLock only when asked to create. removeLocker
 * deletes the row only for the user who holds it. Each operation borrows its own connection from
 * DBManager and returns it in a finally block, and the Locker objects handed out are snapshots
 * built from a row, not live handles on it.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class LockManager {
	private static final String SQL_INS = "insert into WCMCLUSTERLOCK"
			+ "(OBJTYPE,OBJID,LOCKEDUSER,LOCKEDTIME)" + " values(?,?,?,?)";
	/**
	 * The user column in the WHERE clause makes the delete affect no row when another user holds
	 * the lock, so globalUnlock then reports false instead of freeing that lock.
	 */
	private static final String SQL_DEL = "delete from WCMCLUSTERLOCK where"
			+ " OBJTYPE=? and OBJID=? and LOCKEDUSER=?";
	private static final LockManager INSTANCE = new LockManager();
	private static Logger logger = Logger.getLogger(LockManager.class);

	private LockManager() {
	}

	public static LockManager instance() {
		return INSTANCE;
	}

	public Locker getLocker(CMSObj obj, boolean bCreate) {
		if (obj == null || !obj.isValidInstance())
			return null;
		return getLocker(obj.getWCMType(), obj.getId(), bCreate);
	}

	/**
	 * Returns an existing lock even when another user holds it, so callers must check lockUserIs
	 * before treating it as theirs. With bCreate the current login user is written as holder, and
	 * a failed insert yields null.
	 */
	public Locker getLocker(int nType, int nId, boolean bCreate) {
		Locker locker = findGlobalLock(nType,nId);
		if(locker!=null){
			return locker;
		}else if(bCreate && globalLock(nType,nId)){
			locker = new Locker(ContextHelper.getLoginUser());			
		}
		return locker;
	}

	private Locker findGlobalLock(int nType, int nId) {
		String sSQL = "select LOCKEDUSER from WCMCLUSTERLOCK "
				+ "where OBJTYPE=? and OBJID=?";
		DBManager dbManager = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			conn = dbManager.getConnection();
			st = conn.prepareStatement(sSQL);
			st.setInt(1, nType);
			st.setInt(2, nId);
			rs = st.executeQuery();
			// Only the first row is used; the Locker built from it is marked locked with a zero
			// timeout, so it never expires in memory.
			if (rs.next()) {
				User lockUser = User.findByName(rs.getString(1));
				return new  Locker(lockUser);
			}
		} catch (Exception ex) {
			// A query failure is logged and falls through to null, which callers cannot tell apart
			// from an object that is not locked.
			logger.error("Failed to query lock info["+"Type"+nType+",Id="+nId+"]", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					dbManager.freeConnection(conn);
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	public Locker removeLocker(CMSObj obj) {
		// Objects in add mode are skipped and yield null without touching the table.
		if (obj != null && !obj.isAddMode()) {
			return removeLocker(obj.getWCMType(), obj.getId());
		}
		return null;
	}

	public Locker removeLocker(int nType, int nId) {
		Locker locker = findGlobalLock(nType, nId);
		if (locker != null) {
			// The row is deleted only when the current login user is the holder; otherwise, or if
			// the delete affects no row, null is returned even though a lock exists.
			if (!locker.lockUserIs(ContextHelper.getLoginUser())
					|| !globalUnlock(nType, nId))
				locker = null;
		}
		return locker;
	}

	public void freeLockedObjBy(User user) {
		if (user == null)
			return;
		// Clears every lock held by this user in one statement, across all object types.
		String sSQL = "delete from WCMCLUSTERLOCK where LOCKEDUSER=?";
		Connection conn = null;
		DBManager dbManager = DBManager.getDBManager();
		PreparedStatement st = null;
		try {
			conn = dbManager.getConnection();
			st = conn.prepareStatement(sSQL);
			st.setString(1, user.getName());
			st.executeUpdate();
		} catch (Exception ex) {
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ex) {
				}
			}
			if (conn != null) {
				try {
					dbManager.freeConnection(conn);
				} catch (Exception ex) {
				}
			}
		}
	}

	public String getLockedObjIds(int nType) {
		String sSQL = "select OBJID from WCMCLUSTERLOCK where OBJTYPE=?";
		Connection conn = null;
		DBManager dbManager = DBManager.getDBManager();
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuffer sb = null;
		try {
			conn = dbManager.getConnection();
			st = conn.prepareStatement(sSQL);
			st.setInt(1, nType);
			rs = st.executeQuery();
			sb = new StringBuffer(128);
			while (rs.next())
				sb.append(',').append(rs.getInt(1));
			// Each id gets a leading comma and the first is cut off, e.g. rows 7 and 12 give
			// ",7,12" then "7,12"; with no rows, substring(1) on the empty buffer throws and the
			// catch returns an empty string.
			return sb.substring(1);
		} catch (Exception ex) {
			return "";
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception ex) {
				}
			}
			if (conn != null) {
				try {
					dbManager.freeConnection(conn);
				} catch (Exception ex) {
				}
			}
		}
	}

	private boolean globalLock(int nType, int nId) {
		DBManager dbManager = DBManager.getDBManager();
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(SQL_INS);
			ps.setInt(1, nType);
			ps.setInt(2, nId);
			ps.setString(3, ContextHelper.getLoginUser().getName());
			ps.setTimestamp(4, CMyDateTime.now().toTimestamp());
			// Success means exactly one row was inserted; any exception, including an insert the
			// database rejects, is logged and reported as false.
			return (ps.executeUpdate() == 1);
		} catch (Exception ex) {
			logger.error("failed to lock obj[" + "Type=" + nType + ",Id="
					+ nId + "]", ex);
			return false;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					dbManager.freeConnection(conn);
				} catch (Exception e) {
				}
			}
		}
	}

	private boolean globalUnlock(int nType, int nId) {
		DBManager dbManager = DBManager.getDBManager();
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			conn = dbManager.getConnection();
			ps = conn.prepareStatement(SQL_DEL);
			ps.setInt(1, nType);
			ps.setInt(2, nId);
			ps.setString(3, ContextHelper.getLoginUser().getName());
			return (ps.executeUpdate() == 1);
		} catch (Exception e) {
			logger.error("failed to unlock obj[" + "Type" + nType + ",Id="
					+ nId + "]", e);
			return false;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
				}
			}
			if (conn != null) {
				try {
					dbManager.freeConnection(conn);
				} catch (Exception ex) {
				}
			}
		}
	}
	
}
