/*
 * Keeps, for each user id, a list of the ids of the groups that user belongs to, in an LRU cache
 * keyed by this class name plus "." plus the user id. Add and delete notifications for GroupUser
 * records push or remove one group id. Lookups join the cached list into Groups and fall back to
 * initCache, which queries WCMGrpUser by UserId and refills the list. init preloads up to 1000
 * users. The cache field is static, so every manager instance shares the same cache.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupUserCacheMgr implements ICacheMgr{
    /**
     * Size bound that the constructor and init pass to the shared cache.
     */
    public static int MAX_CACHE_SIZE = 52000;
    /**
     * Time to live in milliseconds, so 3600000 is one hour; it is reapplied to a user's list each
     * time a group is added through addToCache.
     */
    public static long LRU_CACHE_EXPIRES = 3600000L;
    private static Cache cache = (Cache) DreamFactory.createObjectById("lruCache");
    
    public GroupUserCacheMgr(){
        cache.setMaxSize(MAX_CACHE_SIZE);
    }
    
	/**
	 * The cast happens only after isListening confirms a non-null GroupUser; any other object is
	 * ignored.
	 */
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		if(isListening(_oObjAdded)){
			GroupUser g = (GroupUser)_oObjAdded;
			addToCache(g.getUserId(),g.getGroupId());
		}
	}

	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException {
		if(isListening(_oObjDeleted)){
			GroupUser g = (GroupUser)_oObjDeleted;
			removeFromCache(g.getUserId(),g.getGroupId());
		}
	}

	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) {
		
	}

	public boolean reinit() throws WCMException {
		clear();
		return init();
	}
	
	public boolean init() throws WCMException {
		// Users are opened with no current user and a null filter; only the first entries of that
		// list are preloaded.
		Users us = Users.openWCMObjs(null, null);
		int nCacheMaxSize = MAX_CACHE_SIZE;
		if(nCacheMaxSize < MAX_CACHE_SIZE){
			nCacheMaxSize = (int)(nCacheMaxSize * 1.5);
			if(nCacheMaxSize > MAX_CACHE_SIZE){
				nCacheMaxSize = MAX_CACHE_SIZE;
			}
		}
		cache.setMaxSize(nCacheMaxSize);
		//最多预加载前1000个用户
        int nCount = us.size()>1000?1000:us.size();
		User u = null;
		for(int i=0; i<nCount; i++){
			u = (User)us.getAt(i);
			if(u != null) initCache(u.getId());
		}
		return true;
	}
	
	public void clear() {
	}
	
	/**
	 * 获取用户所在的组
	 */
	final Groups getGroups(User _currUser) throws WCMException
	{
		return getGroups(_currUser.getId());
	}
	
	/**
	 * 将组ID加入缓存数组
	 */
	private void addToCache(int _nUserId,int _nGroupId) throws WCMException{
		// If the user has no cached list yet, it is built from the database first. The indexOf
		// check then keeps the group id from appearing twice in the list.
		String sKey = getKey(Integer.valueOf(_nUserId));
		List list = cache.lrange(sKey, 0L, -1L);
		if(list == null || list.size() == 0){
			initCache(_nUserId);
			list = cache.lrange(sKey, 0L, -1L);
		}
		Integer oGroupId = new Integer(_nGroupId);
		if(list == null || list.indexOf(oGroupId) < 0){
			cache.rpush(sKey, oGroupId);
		}
		cache.pexpire(sKey, LRU_CACHE_EXPIRES);
	}
	
	/**
	 * 将组ID从缓存数组删除
	 */
	private void removeFromCache(int _nUserId,int _nGroupId) throws WCMException{
		String sKey = getKey(Integer.valueOf(_nUserId));
		// Removes at most one occurrence of the group id (count 1); the key's expiry is left as it
		// was.
		cache.lrem(sKey, 1L, new Integer(_nGroupId));
	}
	
	/**
	 * 获取用户所在的组
	 */
	private Groups getGroups(int _nUserId) throws WCMException
	{
		Groups gs = null;
		// A cached list such as [3, 7, 12] is joined into "3,7,12" for Groups.findByIds. An empty
		// or missing list, or a null result, falls through to initCache.
		List list = cache.lrange(getKey(new Integer(_nUserId)), 0L, -1L);
		if(list != null && list.size() > 0){
			String _sIds = StringUtils.join(list, ",");
			gs = Groups.findByIds(null, _sIds);
		}
		if(gs != null){
			return gs;
		}
		return initCache(_nUserId);
	}
	
	/**
	 * 加载指定用户的组到缓存数组，
	 * 缓存中不存在的话，将从数据库加载其所在的所有组并返回
	 */
	private synchronized Groups initCache(int _nUserId) throws WCMException
	{
		// The method is synchronized and checks the cache again first, so a caller on the same
		// manager that waited for the lock reuses the list the previous caller just built.
		Integer iKey = new Integer(_nUserId);
		Groups gs = null;
		List list = cache.lrange(getKey(iKey), 0L, -1L);
		if(list != null && list.size() > 0){
			String _sIds = StringUtils.join(list, ",");
			gs = Groups.findByIds(null, _sIds);
		}
		if(gs != null){
			return gs;
		}
		
		String sWhere = "UserId=?";
		// Selects GroupId from WCMGrpUser where UserId matches; the query is opened as the system
		// user.
		WCMFilter aFilter = new WCMFilter("WCMGrpUser",sWhere,"GroupId");
		aFilter.addSearchValues(_nUserId);
		gs = Groups.openWCMObjs(User.getSystem(), aFilter);
				
		String sCacheKey = getKey(iKey);
		// The key is cleared before pushing, so the rebuilt list holds only the ids just loaded.
		cache.clear(sCacheKey);
		for(int i=0; i<gs.size(); i++){
			cache.rpush(sCacheKey, gs.getAt(i).getKey());
		}
		return gs;
	}
	
    private boolean isListening(BaseObj _obejct)
    {
        if(_obejct == null) {
            return false;
        }
        if(!(_obejct instanceof GroupUser)) {
            return false;
        }
        return true;
    }	
    
    private String getKey()
    {
        return getClass().getName();
    }
    
    /**
     * For user 42 on this class the key is
     * "com.calbedor.cms.auth.persistent.GroupUserCacheMgr.42".
     */
    private String getKey(Integer userId)
    {
        return getKey() + "." + userId;
    }
}
