/*
 * Holds every SCM group in one map keyed by the decimal string of its id, loaded in full from the
 * database on init or first use. Add and modify events put the event's group object under its id,
 * and delete events remove it, so the map follows changes without a reload. getAllSCMGroups copies
 * the map's values into a new collection, and getSCMGroupsCache hands out the map itself.
 */
package com.calbedor.scm.domain;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SCMGroupsCacheMgr implements ICacheMgr {

	private static Logger logger = Logger
			.getLogger(SCMGroupUserCacheMgr.class);
	
	/**
	 * m_hSCMGroups 缓存 SCMGroup
	 */
	private Map<String, SCMGroup> m_hSCMGroupsCache = null;

	public void clear() {
		if (m_hSCMGroupsCache != null) {
			m_hSCMGroupsCache.clear();
			// After clear, the null field makes the next ensureCacheLoaded or doStart reload
			// everything from the database.
			m_hSCMGroupsCache = null;
		}
	}

	public boolean init() throws WCMException {
		return doStart();
	}

	public boolean reinit() throws WCMException {
		this.clear();
		return doStart();
	}

	private synchronized boolean doStart() throws WCMException {
		// Returns at once when the map already exists, so repeated init calls do not query the
		// database again.
		if (m_hSCMGroupsCache != null)
			return true;
		if(logger.isDebugEnabled()){
			logger.debug("m_hSCMGroupsCache begin....");
		}

		if (m_hSCMGroupsCache == null) {
			//缓存SCMGroup记录
			initSCMGroupsCache();
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("m_hSCMGroupsCache was inited....");
		}

		return true;
	}
	/**
	 *  获取所有内容库，并将其缓存到Map中
	 */
	private void initSCMGroupsCache() throws WCMException {
		Map<String, SCMGroup> tempMap = new HashMap<String, SCMGroup>();
		SCMGroups oSCMGroups = loadSCMGroups();
		int nSize = oSCMGroups.size();
		// Unlike the group-user manager, there is no size cap here; every group is loaded, and
		// null rows are skipped.
		for (int i = 0; i < nSize; i++) {
			SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
			if (oSCMGroup != null) {
				tempMap.put(String.valueOf(oSCMGroup.getId()), oSCMGroup);
			}
		}
		// The field is assigned only after the loop finishes, so readers see either the old map or
		// the complete new one.
		m_hSCMGroupsCache = tempMap;
	}
	
	/**
	 *  获取所有的内容库
	 */
	private SCMGroups loadSCMGroups() throws WCMException {
		SCMGroups oSCMGroups = SCMGroups.openWCMObjs(null, null);
		return oSCMGroups;
	}

	/**
	 * 确保缓存对象被初始化
	 * 
	 * @throws WCMException
	 */
	private void ensureCacheLoaded() throws WCMException {
		if (m_hSCMGroupsCache == null) {
			if(logger.isDebugEnabled()){
				logger.debug("Ensure the SCM Cache is loaded!");
			}
			this.doStart();
		}
	}

	public void notifyOnAddObj(BaseObj objAdded) throws WCMException {
		if (!this.isListening(objAdded)) {
			return;
		}
		ensureCacheLoaded();
        // isListening has let through only SCMGroup instances, so this cast holds; put replaces
        // any object stored under the same id.
        SCMGroup oSCMGroup = (SCMGroup)objAdded;
        m_hSCMGroupsCache.put(String.valueOf(oSCMGroup.getId()), oSCMGroup);
	}

	public void notifyOnDelObj(BaseObj objDeleted, int nEventType)	throws WCMException {
		if (!this.isListening(objDeleted)) {
			return;
		}
		ensureCacheLoaded();
        SCMGroup oSCMGroup = (SCMGroup)objDeleted;
        // Removing an id that is not cached leaves the map unchanged.
        m_hSCMGroupsCache.remove(String.valueOf(oSCMGroup.getId()));
	}

	public void notifyOnModifyObj(BaseObj objModified, int nEventType)	throws WCMException {
		if (!this.isListening(objModified)) {
			return;
		}
		ensureCacheLoaded();
        SCMGroup oSCMGroup = (SCMGroup)objModified;
        m_hSCMGroupsCache.put(String.valueOf(oSCMGroup.getId()), oSCMGroup);
	}

	private boolean isListening(BaseObj _oBaseObj) {
		if (_oBaseObj != null && _oBaseObj instanceof SCMGroup) {
			return true;
		}
		return false;
	}

	/**
	 * 获取所有的SCMGroup
	 * 
	 * @throws WCMException
	 */
	public SCMGroups getAllSCMGroups() throws WCMException{
		// A fresh collection is returned on each call, so callers can change it without affecting
		// the cache; its order follows HashMap iteration order, which is not defined.
		SCMGroups  oGroups = SCMGroups.createNewInstance(null);
        // The cache is loaded first if it has not been initialised or was cleared.
        ensureCacheLoaded();
        Iterator it = m_hSCMGroupsCache.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry obj = (Map.Entry)it.next();
            SCMGroup oSCMGroup = (SCMGroup)obj.getValue();
            if(oSCMGroup == null) continue;
            oGroups.addElement(oSCMGroup);
        }
        return oGroups;
	}	
	
	public HashMap getSCMGroupsCache() throws WCMException{
		// Returns the live map, not a copy, so changes made through the result change the cache;
		// it is null when the cache has not been loaded or was cleared.
		return (HashMap)m_hSCMGroupsCache;
	}
}
