/*
 * Caches, for each employer, the Flow it is bound to, under the key employer type, underscore,
 * employer id. The cache is filled from every stored binding on first use or on init, and it is
 * kept current through the add, delete and modify callbacks for bindings. When a key is absent, a
 * lookup scans all bindings and caches what it finds. clear drops the container so that the next
 * access rebuilds it, and reinit does both steps at once.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;

import org.apache.log4j.Logger;
import org.aton.cache.LRUCacheContainer;

/**
 * 工作流与使用工作流的单位对象的缓存。 
 */
public class FlowEmployCacheMgr implements ICacheMgr {
    private static Logger s_logger = Logger.getLogger(FlowEmployCacheMgr.class);

    private LRUCacheContainer m_lruFlowEmployCache = null;
	/**
	 * At most 3000 employers are cached; least-recently-used entries are evicted, and a miss then
	 * reloads the employer from the stored employ records.
	 */
	private final static int MAX_CACHE_SIZE = 3000;

    /**
     * Returns null for an employer with no flow; an employer evicted from the cache is reloaded.
     */
    Flow getFlowOfEmployer(int empyoerType, int employerId) throws WCMException {
    	LRUCacheContainer flowEmployCache = getFlowEmployCache();
    	Flow flow = (Flow)flowEmployCache.get(makeKey(empyoerType, employerId));
    	if (flow != null) {
    		return flow;
    	}
    	return loadFlowOfEmployer(empyoerType, employerId, flowEmployCache);
    }
    
    private Flow loadFlowOfEmployer(int empyoerType, int employerId, LRUCacheContainer lruCache) throws WCMException {
    	// A miss reads every binding, not only this employer's, and walks them all; when several
    	// match, the last one whose flow still exists wins.
    	FlowEmploys flowEmployObjs = FlowEmploys.openWCMObjs(null, null);
    	Flow found = null;
    	for (int i=0; i<flowEmployObjs.size(); i++) {
    		FlowEmploy flowEmploy = (FlowEmploy)flowEmployObjs.getAt(i);
    		if (flowEmploy == null || flowEmploy.getEmployerType() != empyoerType
    				|| flowEmploy.getEmployerId() != employerId) {
    			continue;
    		}
    		Flow flow = flowEmploy.getFlow();
    		if (flow != null) {
    			found = flow;
    		}
    	}
    	// A null result is not cached, so each later lookup for an employer without a flow repeats
    	// the scan.
    	if (found != null) {
    		lruCache.put(makeKey(empyoerType, employerId), found);
    	}
    	return found;
    }
    
    private LRUCacheContainer getFlowEmployCache() throws WCMException {
    	// This first check is unsynchronised; the synchronized init repeats it, so only one thread
    	// builds the container.
    	if (m_lruFlowEmployCache == null) {
    		initFlowEmployCache();
    	}
    	
    	return m_lruFlowEmployCache;
    }
    
    private synchronized void initFlowEmployCache() throws WCMException {
    	if (m_lruFlowEmployCache != null) {
    		return;
    	}
    	
    	s_logger.info("init...");
    	
    	// The container is built in a local variable and assigned to the field only when complete,
    	// so readers never see a half-filled cache.
    	LRUCacheContainer lruCache = new LRUCacheContainer();
    	lruCache.setMaxSize(MAX_CACHE_SIZE);
    	
    	// 取出所有的FlowEmploy对象
    	FlowEmploys flowEmployObjs = FlowEmploys.openWCMObjs(null, null);
    	int emplogCount = flowEmployObjs.size();
    	
    	FlowEmploy flowEmploy = null;
    	for (int i=0; i<emplogCount; i++) {
    		flowEmploy = (FlowEmploy)flowEmployObjs.getAt(i);
    		if (flowEmploy == null) {
    			continue;
    		}
    		
    		putInCache(flowEmploy, lruCache);
    	}
    	
    	m_lruFlowEmployCache = lruCache;
    }
    
    private void putInCache(FlowEmploy flowEmploy, LRUCacheContainer lruCache) throws WCMException {
		Flow flow = flowEmploy.getFlow();
		// Bindings whose flow can no longer be found are left out of the cache.
		if (flow == null) {
			return;
		}
		
		lruCache.put(makeKey(flowEmploy), flow);
    }
    
    private String makeKey(FlowEmploy flowEmploy) {
    	return makeKey(flowEmploy.getEmployerType(), flowEmploy.getEmployerId());
    }
    
    private String makeKey(int empyoerType, int employerId) {
    	// For example, employer type 101 and id 5 give the key 101_5.
    	return empyoerType + "_" + employerId;
    }
    
    public void notify(int type, Object obj, Object[] param) {
    }

    
    // for interface ICacheMgr
    public boolean init() throws WCMException {
    	initFlowEmployCache();
    	return true;
    }
    
    public boolean reinit() throws WCMException {
    	// Clearing first sets the field to null, so init builds a fresh container instead of
    	// returning early.
    	clear();
   		return init();
    }
    
    public void clear() {
    	if (m_lruFlowEmployCache == null) {
    		return;
    	}
    	
    	m_lruFlowEmployCache.clear();
    	// With the field null, the next lookup or callback rebuilds the whole cache.
    	m_lruFlowEmployCache = null;
    }

    public boolean isDoNotify(int nModifyType, Object objHint, Object[] cacheParams) {
        return false;
    }

    public void notifyOnAddObj(BaseObj obj) throws WCMException {
		// The callbacks assume obj is a FlowEmploy; the cast fails for any other type.
		FlowEmploy flowEmploy = (FlowEmploy)obj;
        putInCache(flowEmploy, getFlowEmployCache());
    }

    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
    	FlowEmploy flowEmploy = (FlowEmploy)obj;
    	getFlowEmployCache().remove(makeKey(flowEmploy));
    }

    public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
        // Only a changed flow id matters. The old entry under the employer's key is dropped and
        // replaced by the new flow, or left absent if that flow cannot be found, in which case a
        // later lookup scans again.
        if (obj.isChangeProperty("FLOWID")) {
        	FlowEmploy flowEmploy = (FlowEmploy)obj;
        	// 更新缓存
        	getFlowEmployCache().remove(makeKey(flowEmploy));
			Flow flow = Flow.findById(obj.getNewPropertyAsInt("FLOWID", 0));
			if (flow == null) {
				return;
			}
			getFlowEmployCache().put(makeKey(flowEmploy), flow);
        }
    }
}
