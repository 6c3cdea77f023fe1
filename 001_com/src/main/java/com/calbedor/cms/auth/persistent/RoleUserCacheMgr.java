/*
 * RoleUserCacheMgr keeps, for each user and site id, a list of role ids in one shared LRU cache.
 * The lists are filled lazily from WCMRoleUser by initCache and kept current by add and delete
 * notifications for RoleUser objects; modify notifications do nothing. getRoles builds a user's
 * role set from the special-role list, the requested site's list and the all-sites list, and
 * always adds the Everyone role. Each list gets a one-hour expiry when it is loaded from the
 * database, and every instance shares the static cache.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RoleUserCacheMgr implements ICacheMgr {
	/**
	 * 1000 * 3600 = 3,600,000 ms. The value is passed to pexpire, which takes milliseconds, so it
	 * is one hour.
	 */
	public static long LRU_CACHE_EXPIRES = 1000 * 3600;//1小时
	public static int MAX_CACHE_SIZE = 5000;//用户+站点 约束
	
	/**
	 * The cache is static, so every instance uses the same store; each constructor sets its
	 * maximum size to MAX_CACHE_SIZE again.
	 */
	private static Cache cache = (Cache) DreamFactory.createObjectById("lruCache");
	
	public RoleUserCacheMgr() {
		cache.setMaxSize(MAX_CACHE_SIZE);
	}
	
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		if(!isListening(_oObjAdded)) return;
		RoleUser roleUser = (RoleUser) _oObjAdded;
		addToCache(roleUser.getUserId(), roleUser.getRoleId(), roleUser.getSiteId());
	}
	
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) throws WCMException {
		if(!isListening(_oObjDeleted)) return;
		RoleUser roleUser = (RoleUser) _oObjDeleted;
		removeFromCache(roleUser.getUserId(), roleUser.getRoleId(), roleUser.getSiteId());
	}
	
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) {
	}
	
	public boolean init() throws WCMException {
		return true;
	}

	public boolean reinit() throws WCMException {
		clear();
		return init();
	}

	public void clear() {
		
	}

	final Roles getRoles(User _currUser) throws WCMException {
		return getRoles(_currUser.getId());
	}
	
	/**
	 * 获取特权用户和指定站点的角色
	 * @param _currUser
	 * @param _currSite
	 * @return
	 * @throws WCMException
	 */
	public final Roles getRoles(User _currUser, WebSite _currSite) throws WCMException {
		// The special-role list (site -1) is always included. Site-specific and all-sites (0)
		// lists are added only when a site is given.
		int nUserId = _currUser.getId();
		Roles roles = Roles.createNewInstance(null);
		//特权用户角色 缓存中必须有
		roles.addElements(initCache(nUserId, RoleUser.SITEID_FOR_SPECIAL_ROLE));
		if(_currSite != null){//获取指定站点的所有的角色
			int nSiteId = _currSite.getId();
			roles.addElements(initCache(nUserId, nSiteId));
			
			roles.addElements(initCache(nUserId, RoleUser.SITEID_FOR_ALL_SITES));
		}
		//获取每个人都有的角色
		roles.addElement(Role.findById(Role.EVERYONE_ID));
		return roles;
	}
	
	
	//如果currUser的添加子元素wcmroleuser,则更新缓存中的该对象中的角色
	private void addToCache(int _nUserId, int _nRoleId, int _nSiteId)
			throws WCMException {
		Roles roles = initCache(_nUserId, _nSiteId);
		// initCache runs first, so an expired list is reloaded from the database before the check.
		// The id is appended only if absent, which keeps the list free of repeats.
		if (roles.indexOf(_nRoleId) == -1) { // 不包含 新添加的角色id
			String sKey = makeKey(_nUserId, _nSiteId); 
			cache.rpush(getKey(sKey), _nRoleId);
		}
	}
	//与上相反
	private void removeFromCache(int _nUserId, int _nRoleId, int _nSiteId)
			throws WCMException {
			// Loading the list first means a removal is applied to a current list, not to a
			// missing key.
			initCache(_nUserId, _nSiteId);//确保与数据库的一致性
			String sKey = makeKey(_nUserId, _nSiteId); //移除一个value(_nRoleId), 无则不移除
			cache.lrem(getKey(sKey), 0, _nRoleId);
	}
	
	private Roles getRoles(int _nUserId) throws WCMException {
		String specialKey = makeKey(_nUserId, RoleUser.SITEID_FOR_SPECIAL_ROLE);
		List<Object> specialIds = cache.lrange(getKey(specialKey), 0, -1);
		Roles roles_ = ids2BaseObjs(specialIds);
		
		String allKey = makeKey(_nUserId, RoleUser.SITEID_FOR_ALL_SITES);
		List<Object> allIds = cache.lrange(getKey(allKey), 0, -1);
		Roles _roles = ids2BaseObjs(allIds);
		
		// When both lists were read, this starts from an empty collection and so falls through to
		// the reload below. When only one was read, that one is used.
		Roles roles = roles_ != null && _roles != null ? Roles.createNewInstance(null) : 
			roles_ != null ? roles_ : _roles != null ? _roles : null;
		
		//如果为空 并不说明不存在角色  需要在db 查询(特殊角色不能仅靠cache 作判断)
		if(roles == null || roles.size() == 0) {
			roles = initCache(_nUserId);
		}
		
		//考虑到 cache的 expire 机制:例如：db中缓存过期，只在cache内存在AllRole,导致下次无法查到specialRole
		if(roles.size() == 0) {
			roles.addElements(_roles);
			roles.addElements(roles_);
		}
		return roles;
	}
	
	private Roles ids2BaseObjs(List<Object> ids) throws WCMException {
		if(ids == null) return null;
		// For example, the ids [3, 7] become "3,7" for the lookup by ids.
		String idStr = StringUtils.join(ids, ",");
		return Roles.findByIds(null, idStr);
	}
	
	//首次，特权角色和普通角色 同时缓存
	private synchronized Roles initCache(int _nUserId) throws WCMException {
		Roles specialRoles = initCache(_nUserId, RoleUser.SITEID_FOR_SPECIAL_ROLE);
		Roles allSiteRoles = initCache(_nUserId, RoleUser.SITEID_FOR_ALL_SITES);
		Roles roles = Roles.createNewInstance(null);
		roles.addElements(specialRoles);
		roles.addElements(allSiteRoles);
		return roles;
	}
	
	private synchronized Roles initCache(int _nUserId, int _nSiteId) throws WCMException {
		String sKey = makeKey(_nUserId, _nSiteId);//缓存的key
		// Writes the marker key (the bare class name) on every call, hit or miss.
		cache.set(getKey(), "true");//表明 缓存已初始化
		Roles roles = Roles.createNewInstance(null);
		List<Object> roleIds = cache.lrange(getKey(sKey), 0, -1);
		
		// A cache hit returns at once and does not renew the expiry; pexpire runs only on the
		// database path below.
		if(roleIds != null && roleIds.size() > 0) {
			String roleIdStr = StringUtils.join(roleIds, ",");
			return Roles.findByIds(null, roleIdStr);
		}

		//不存在则先创建缓存
		String sWhere = "exists(select 1 from WCMRoleUser where UserId=? and SiteId=? and WCMRoleUser.RoleId = WCMRole.RoleId)";
		WCMFilter aFilter = new WCMFilter(Role.DB_TABLE_NAME, sWhere, Role.DB_ID_NAME);
		aFilter.addSearchValues(_nUserId);
		aFilter.addSearchValues(_nSiteId);
		
		roles = Roles.openWCMObjs(User.getSystem(), aFilter);
		if (roles != null) {
			int size = roles.size();
			// An empty result pushes nothing, so the list stays empty and the next call queries
			// the database again.
			for (int i = 0; i < size; i++) {
				Integer id = ((Role) roles.getAt(i)).getId();
				//rpush key roleId => 底层会先创建key, roleID为value 
				cache.rpush(getKey(sKey), id);
			}
		}
		//超时机制
		cache.pexpire(getKey(sKey), LRU_CACHE_EXPIRES);
		return roles;
	}
	
	private String makeKey(int _nUserId, int _nSiteId) {
		// For example, user 15 and site -1 give "15_-1", which getKey prefixes with the class name
		// and a dot.
		return _nUserId +"_"+ _nSiteId;
	}
	
	
	private boolean isListening(BaseObj _obejct) {
		return _obejct != null && _obejct instanceof RoleUser;
	}

	private String getKey() {
		return this.getClass().getName();
	}
	
	private String getKey(String sRolerUser) {
		return getKey()+"."+sRolerUser;
	}
	
	@SuppressWarnings("unused")
	private String getKey(Integer sRolerUser) {
		return getKey()+"."+sRolerUser;
	}
}
