/*
 * Caches SCM groups in the shared Cache under keys made from the class name. Each group gets a
 * "<class>.<id>" key that holds its id, "<class>.key" holds the list of those per-group keys, and
 * "<class>" is the flag for the first load. init and reinit load every group once; add and modify
 * notifications store the group with save, and delete removes its key from the list and clears its
 * value. getAllSCMGroups and getSCMGroupsCache walk the key list and fetch each group again by its
 * cached id.
 */
package com.calbedor.scm.domain;

import com.calbedor.DreamFactory;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SCMGroupsCacheMgr implements ICacheMgr {
	/**
	 * Log control
	 */
	private static Logger logger = Logger.getLogger(SCMGroupUserCacheMgr.class);

	/**
	 * 栏目组缓存对象
	 */
	private Map<String, SCMGroup> m_hSCMGroupsCache = null;

	private static Cache cache = (Cache) DreamFactory.createObjectById("cache");

	@Override
	public void clear() {
	}

	@Override
	public boolean init() throws WCMException {
		return doStart();
	}

	@Override
	public boolean reinit() throws WCMException {
		clear();
		return doStart();
	}

	private synchronized boolean doStart() throws WCMException {
		// 如果缓存数据已存在
		if (cache.exists(getKey())) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("cache begin....");
		}
		// initCache
		if (m_hSCMGroupsCache == null) {
			initSCMGroupsCache();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("cache was inited....");
		}
		return true;
	}

	private void initSCMGroupsCache() throws WCMException {
		SCMGroups oSCMGroups = loadSCMGroups();

		// add each scm-group item ...
		int nSize = oSCMGroups.size();
		for (int i = 0; i < nSize; i++) {
			SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
			if (oSCMGroup == null) {
				continue;
			}
			save(oSCMGroup);
		}
		// The flag is set only after every group is saved.
		cache.set(getKey(), "true");
	}
	
	@SuppressWarnings("unchecked")
	private void save(SCMGroup oSCMGroup) {
		int groupId = oSCMGroup.getId();
		String key = getKey(Integer.valueOf(groupId));
		
		cache.lrem(key, 0, key);
		cache.set(key, groupId);
		
		List<String> keys = (List<String>) cache.get(getKey("key"));
		if (keys == null) {
			keys = new LinkedList<String>();
			keys.add(key);
			
		} else if (! keys.contains(key)) {
			keys.add(key);
		}
		cache.set(getKey("key"), keys);
	}

	private SCMGroups loadSCMGroups() throws WCMException {
		SCMGroups oSCMGroups = SCMGroups.openWCMObjs(null, null);

		return oSCMGroups;
	}

	private void ensureCacheLoaded() throws WCMException {
		if (!cache.exists(getKey())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ensure the SCM Cache is loaded!");
			}
			doStart();
		}
	}

	@Override
	public void notifyOnAddObj(BaseObj objAdded) throws WCMException {
		if (!isListening(objAdded)) {
			return;
		}
		// ensureCacheLoaded
		ensureCacheLoaded();

		// 更新scm-group的缓存
		SCMGroup oSCMGroup = (SCMGroup) objAdded;
		save(oSCMGroup);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void notifyOnDelObj(BaseObj objDeleted, int eventType) throws WCMException {
		if (!isListening(objDeleted)) {
			return;
		}
		// ensureCacheLoaded
		ensureCacheLoaded();

		// 更新scm-group缓存
		SCMGroup oSCMGroup = (SCMGroup) objDeleted;
		// The value is cleared and the key is removed from the ".key" list.
		String key = getKey(Integer.valueOf(oSCMGroup.getId()));
		// The list is written back only when remove found the key, so a group that was never
		// cached leaves the list alone.
		List<String> keys = (List<String>) cache.get(getKey("key"));
		if (keys != null && keys.remove(key)) {
			cache.set(getKey("key"), keys);
		}
		cache.clear(key);

	}

	@Override
	public void notifyOnModifyObj(BaseObj objModified, int eventType) throws WCMException {
		if (!isListening(objModified)) {
			return;
		}
		// ensureCacheLoaded
		ensureCacheLoaded();

		// 更新scm-group缓存
		SCMGroup oSCMGroup = (SCMGroup) objModified;
		save(oSCMGroup);
	}

	private boolean isListening(BaseObj _oBaseObj) {
		return ((_oBaseObj != null) && (_oBaseObj instanceof SCMGroup));
	}

	private String getKey(Integer groupId) {
		if (groupId == null) return null;
		return getKey() + "." + groupId;
	}
	
	private String getKey(String key) {
		return getKey() + "." + key;
	}
	
	private String getKey() {
		return SCMGroupsCacheMgr.class.getName();
	}
	
	/**
	 * 获取所有SCMGroup对象，转化成SCMGroups对象
	 *
	 * @return SCMGroups
	 * @throws WCMException
	 */
	@SuppressWarnings({"unchecked"})
	public SCMGroups getAllSCMGroups() throws WCMException {
		// With no key list, an empty collection is returned instead of null.
		SCMGroups oGroups = (SCMGroups) SCMGroups.createNewInstance(null);
		List<String> keys = (List<String>) cache.get(getKey("key"));
		if (keys == null) return oGroups;
		
		for (String key : keys) {
			// Each key's value is the group id, and the group is fetched again through
			// SCMGroup.findById.
			SCMGroup group = SCMGroup.findById(((Integer) cache.get(key)).intValue());
			oGroups.addElement(group);
		}
		return oGroups;
	}

	/**
	 * 得到栏目组cache对象
	 *
	 * @return HashMap
	 * @throws WCMException
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public HashMap getSCMGroupsCache() throws WCMException {
		// The map is keyed by cache key, such as "<class>.12", not by the bare group id.
		List<String> keys = (List<String>) cache.get(getKey("key"));
		if (keys !=  null) {
			HashMap<String, SCMGroup> hSCMGroupsCache = new HashMap<String, SCMGroup>();
			for (String key : keys) {
				SCMGroup group = SCMGroup.findById(((Integer) cache.get(key)).intValue());
				hSCMGroupsCache.put(key, group);
			}
			return hSCMGroupsCache;
		}
		return (HashMap) m_hSCMGroupsCache;
	}
}
