/*
 * Hands out and removes per-object Locker instances, choosing one of two backends once, in the
 * constructor. When the cluster server has a context and is enabled, every call is forwarded to
 * LockManager's database-backed locks. Otherwise lockers live in a two-level table inside this
 * instance, keyed first by object type and then by object id. Locks kept here are visible only to
 * this instance, while clustered locks are shared through the database.
 */
package com.calbedor.cms.content;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.TRSWCMClusterServer;
import com.calbedor.cms.auth.persistent.User;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;


public class LockerMgr {

	private static Logger s_logger = Logger.getLogger(LockerMgr.class);

	/**
	 * Maps an Integer type to a Hashtable that maps an Integer object id to its Locker.
	 */
	protected Hashtable hLockers = new Hashtable();

	private boolean m_bClusterStarted = true;

	public LockerMgr() {
		TRSWCMClusterServer server = (TRSWCMClusterServer) DreamFactory
				.createObjectById("TRSWCMClusterServer");
		// A missing cluster context counts as not started, so local in-memory locking is used.
		m_bClusterStarted = server.getContext() != null
				&& server.getContext().getConfig().isEnabled();
	}

	public Locker getLocker(CMSObj obj, boolean bCreate) {
		if(m_bClusterStarted){
			return LockManager.instance().getLocker(obj, bCreate);
		}
		if (obj == null || !obj.isValidInstance())
			return null;
		return getLocker(obj.getWCMType(), obj.getId(), bCreate);		
	}	

	public Locker getLocker(int nType, int nId, boolean bCreate) {
		if(m_bClusterStarted){
			return LockManager.instance().getLocker(nType, nId, bCreate);
		}		
		try {
			Hashtable hLockers = getLockersOfType(nType, bCreate);
			if (hLockers == null)
				return null;
			Integer key = new Integer(nId);
			synchronized (hLockers) {
				Locker locker = (Locker) hLockers.get(key);
				// A Locker created locally starts unlocked and the caller must still call lock on
				// it, whereas on the clustered path creation already writes the lock.
				if (locker == null && bCreate) {
					locker = new Locker();
					hLockers.put(key, locker);
				}
				return locker;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public Locker removeLocker(CMSObj obj) {
		if(m_bClusterStarted){
			return LockManager.instance().removeLocker(obj);
		}
		if (obj == null || hLockers == null)
			return null;
		return removeLocker(obj.getWCMType(), obj.getId());
	}

	public Locker removeLocker(int nType, int nId) {
		if(m_bClusterStarted){
			return LockManager.instance().removeLocker(nType, nId);
		}
		try {
			if (hLockers == null)
				return null;
			// This local name shadows the field and holds the per-type table; it is not created
			// here, so removing from a type never seen returns null.
			Hashtable hLockers = getLockersOfType(nType, false);
			if (hLockers == null)
				return null;
			return (Locker) hLockers.remove(new Integer(nId));
		} catch (Exception e) {
		}
		return null;
	}

	public String getLockedObjIds(int nType) {
		if(m_bClusterStarted){
			return LockManager.instance().getLockedObjIds(nType);
		}
		Hashtable hLockers = getLockersOfType(nType, false);
		String sObjsIds = "";
		if(hLockers!=null){
			// Lists every id that has a Locker entry, whether or not it is currently locked; keys
			// 5 and 9 give ",5,9", which is trimmed to "5,9".
			Enumeration e=hLockers.keys();
			while(e.hasMoreElements()){
				sObjsIds+=","+e.nextElement();
			}
			if(sObjsIds.length()>0)
				sObjsIds = sObjsIds.substring(1);
		}
		return sObjsIds;
	}

	/**
	 * Synchronized so two threads cannot each create a separate table for the same type and lose
	 * one of them.
	 */
	private synchronized Hashtable getLockersOfType(int nType, boolean bCreate) {
		Integer keyType = new Integer(nType);
		Hashtable hLockers = (Hashtable) this.hLockers.get(keyType);
		if (hLockers == null && bCreate) {
			hLockers = new Hashtable();
			this.hLockers.put(keyType, hLockers);
		}
		return hLockers;
	}

	public void freeLockedObjBy(User user) {
		if(m_bClusterStarted){
			LockManager.instance().freeLockedObjBy(user);
			return;
		}
		if (user == null)
			return;
		try {
			Enumeration e = hLockers.elements();
			Enumeration emObjs = null;
			Hashtable hObjs = null;
			Object key = null;
			Locker locker = null;
			while (e.hasMoreElements()) {
				hObjs = (Hashtable) e.nextElement();
				emObjs = hObjs.keys();
				while (emObjs.hasMoreElements()) {
					key = emObjs.nextElement();
					locker = (Locker) hObjs.get(key);
					// lockUserIs also matches locked entries with no recorded user, so those are
					// removed too.
					if (locker != null && locker.lockUserIs(user)) {
						hObjs.remove(key);
					}
				}
			}
		} catch (Exception ex) {
			s_logger.error("Failed to free object locked by:" + user, ex);
		}
	}

}
