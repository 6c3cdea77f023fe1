/*
 * Facade that picks one of two lock stores at construction. When the cluster server reports an
 * enabled config, every call is forwarded to LockManager's database-backed locks. Otherwise locks
 * live in this instance's two-level Hashtable, which maps object type to a table of object id to
 * Locker. In local mode, getLocker creates empty, unlocked Locker entries that callers lock
 * afterwards, removeLocker drops them, and freeLockedObjBy sweeps all types for one user's
 * entries. m_bClusterStarted is fixed for the life of the instance, so the two stores are never
 * mixed.
 */
package com.calbedor.cms.content;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.TRSWCMClusterServer;
import com.calbedor.cms.auth.persistent.User;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 锁定类 <br>
 */

public class LockerMgr {

	private static Logger s_logger = Logger.getLogger(LockerMgr.class);
	/**
	 * 锁定列表信息，散列表(Key, value),对于每一种类型的Cube, 又是一个散列表 key是Cube的ID, value
	 * 是对应的locker
	 */
	protected Hashtable hLockers = new Hashtable();
	/**
	 * The initial true is always overwritten by the constructor.
	 */
	private boolean m_bClusterStarted = true;
	
	public  LockerMgr() {
		TRSWCMClusterServer clusterServer = (TRSWCMClusterServer)DreamFactory.createObjectById("TRSWCMClusterServer");
		// Local mode is chosen when the cluster context is missing or its config is disabled.
		m_bClusterStarted = (clusterServer.getContext() != null && clusterServer.getContext().getConfig().isEnabled());
	}

	/**
	 * Description: 从全局数据中获得指定CMSObj对应的Locker，在需要时创建. <br>
	 * 
	 * @param _obj
	 * @param _bCreateWhenNotExists
	 *            如果为true, 则当不存在时创建.
	 * @return 为空时, 表示没有Locker对象.
	 */
	public Locker getLocker(CMSObj _obj, boolean _bCreateWhenNotExists) {
		// 如果是新对象, 也返回空.
		if(m_bClusterStarted){
			return LockManager.instance().getLocker(_obj, _bCreateWhenNotExists);			
		}else{
			if (_obj == null || !_obj.isValidInstance()) {
				return null;
			}
			return getLocker(_obj.getWCMType(), _obj.getId(), _bCreateWhenNotExists);
		}
	}

	/**
	 * 获取Locker
	 * @param _nObjType 对象类型编号
	 * @param _nObjId ObjID编号
	 * @param _bCreateWhenNotExists 如果不存在，则根据该标识创建一个Locker并返回或者直接返回Null
	 * @return 
	 */
	public Locker getLocker(int _nObjType, int _nObjId, boolean _bCreateWhenNotExists) {
		if(m_bClusterStarted){
			return LockManager.instance().getLocker(_nObjType, _nObjId, _bCreateWhenNotExists);
		}else{
			try {
				// 从散列表中获取(新建失败则返回null)
				Hashtable hLockersOfThisType = getLockersOfType(_nObjType, _bCreateWhenNotExists);
				// 如果不存在, 则直接返回
				if(hLockersOfThisType == null){
					return null;
				}
					
				// 否则尝试获取或者创建
				Integer key = new Integer(_nObjId);
				// Locking the per-type table makes the get-then-put atomic for that type;
				// getLockersOfType separately synchronizes on this instance.
				synchronized (hLockersOfThisType) {
					Locker locker = (Locker)hLockersOfThisType.get(key);
					if (locker == null && _bCreateWhenNotExists) {
						// The new Locker is unlocked and the caller must call lock(); in cluster
						// mode the returned Locker is already held by the login user.
						locker = new Locker();
						hLockersOfThisType.put(key, locker);
					}
					return locker;
				}
			} catch (Exception ex) { // "获取锁定对象失败!"
				return null;
			}			
		}
	}
	
	/**
	 * Description: 从全局数据中移除指定CMSObj对应的Locker; 解锁时可通过该方法实现.
	 * 
	 * @param _obj
	 * @return 返回被移除的Locker对象
	 */
	public Locker removeLocker(CMSObj _obj) {
		if(m_bClusterStarted){
			return  LockManager.instance().removeLocker(_obj);
		}else{
			// Unlike the cluster path, objects in add mode still go on to removal here.
			if (_obj == null || hLockers == null)
				return null;
			// 为了处理简单, 新对象也继续处理.
			return removeLocker(_obj.getWCMType(), _obj.getId());
		}
	}

	/**
	 * 移除Locker
	 * @param _nObjType 对象类型编号
	 * @param _nObjId ObjID编号
	 * @return 移除某个Locker并返回
	 */
	public Locker removeLocker(int _nObjType, int _nObjId) {
		if(m_bClusterStarted){
			return  LockManager.instance().removeLocker(_nObjType, _nObjId);
		}else{
			try {
				if (hLockers == null)
					return null;
				Hashtable hLockerOfThisType = getLockersOfType(_nObjType, false);
				if (hLockerOfThisType == null)
					return null;
				// Removes the entry whoever holds it; the cluster path removes only the login
				// user's lock.
				return (Locker) hLockerOfThisType.remove(new Integer(_nObjId));
			} catch (Exception ex) { // "移除锁定对象失败!"
				return null;
			}
		}
	}

	/**
	 * 获取被锁之对象的ID序列
	 * @param _nObjType 对象类型编号
	 * @return 返回后以','分割
	 */
	public String getLockedObjIds(int _nObjType) {
		if(m_bClusterStarted){
			return LockManager.instance().getLockedObjIds(_nObjType);
		}else{
			Hashtable lockers = getLockersOfType(_nObjType, false);
			
			String ids = "";
			if(lockers != null){
				Enumeration keys = lockers.keys();
				while(keys.hasMoreElements()){
					// Keys are listed whether or not their Locker is still locked, in Hashtable
					// enumeration order. Example: keys 3 and 7 give ",3,7" and then "3,7".
					ids +="," +keys.nextElement();
				}
				if(ids.length() > 0){
					ids = ids.substring(1);
				}
			}
			
			return ids;
		}
	}

	/**
	 * 获取指定类型的Locker集合
	 * @param _nObjType 对象类型编号
	 * @param _bCreateWhenNotExists 如果不存在，则根据该标识创建一个Locker集合并返回或者直接返回Null
	 * @return 
	 */
	private synchronized Hashtable getLockersOfType(int _nObjType, boolean _bCreateWhenNotExists){
		// Synchronized, so two callers cannot both create and put a table for the same type.
		Integer iKey = new Integer(_nObjType);
		Hashtable hLockersOfThisType = (Hashtable)hLockers.get(iKey);
		if(hLockersOfThisType == null && _bCreateWhenNotExists){
			hLockersOfThisType = new Hashtable();
			hLockers.put(iKey, hLockersOfThisType);
		}
		
		return hLockersOfThisType;
		
	}

	/**
	 * 清理指定用户对象所有已锁定的文档对象
	 * @param _currUser 用户对象
	 */
	public void freeLockedObjBy(User _currUser) {
		if(m_bClusterStarted){
			LockManager.instance().freeLockedObjBy(_currUser);
			return;
		}else{
			if (_currUser == null)
				return;

			try {
				Enumeration lockers = hLockers.elements();
				Hashtable typelockers = null;
				Enumeration keys = null;
				Locker locker = null;
				Object lockerKey = null;
				while (lockers.hasMoreElements()) {
					typelockers = (Hashtable) lockers.nextElement();
					keys = typelockers.keys();
					while (keys.hasMoreElements()) {
						lockerKey = keys.nextElement();
						locker = (Locker) typelockers.get(lockerKey);
						if (locker == null)
							continue;
						// 该锁为当前用户所有, 则移除.
						if (locker.lockUserIs(_currUser)) {
							// An unlocked entry stays, because lockUserIs returns false for it; a
							// locked entry with no user matches any user and is removed.
							typelockers.remove(lockerKey);
							continue;
						}
					}
				}
			} catch (Exception err_) {
				s_logger.error("Failed to free object locked by:" + _currUser,
						err_);
			}
		}
	}

}
