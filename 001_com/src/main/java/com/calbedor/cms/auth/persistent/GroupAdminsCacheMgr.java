/*
 * Keeps the administrator user IDs of each group in a shared LRU cache and returns those
 * administrators as a Users collection owned by the system user. As a lifecycle listener for
 * GroupUser records, it re-reads a group's administrators from the database whenever an
 * administrator link is added or deleted, or when the ISADMINISTRATOR flag changes. getAdmins
 * reads the cached IDs first and falls back to the same reload. Entries are keyed by class name
 * plus group ID and expire one hour after each reload.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 为Group对象提供管理员缓存管理服务
 * <p>
 * 该缓存试图减少<code>Group</code>对象判断组管理员时的数据库访问次数
 */
public class GroupAdminsCacheMgr implements
		IObjectLCListenerOnAdd, IObjectLCListenerOnDel,IObjectLCListenerOnModify,ICacheMgr
{
	/**
	 * LRU cache对象键与组ID对应，对象值为组管理员的ID列表
	 */
	private static Cache cache = (Cache)DreamFactory.createObjectById("lruCache");
	/**
	 * Cache最大容量（组个数）
	 */
	public static int MAX_CACHE_SIZE = 4000;
	/**
	 * LRU缓存过期时间设置
	 */
	public static long LRU_CACHE_EXPIRES = 60 * 60 * 1000;

	public GroupAdminsCacheMgr()
	{
		// The cache is static, so every instance applies MAX_CACHE_SIZE to the same shared store;
		// a later change to that public field takes effect only when another instance is
		// constructed.
		cache.setMaxSize(MAX_CACHE_SIZE);
	}

	/** 增加组用户后，更新指定组的相应缓存的管理员数据 */
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException
	{
		GroupUser groupUser = (GroupUser)_oObjAdded;
		// Only administrator links matter, so a plain member joining or leaving leaves the cached
		// list untouched.
		if(groupUser.isAdministrator())
			addToCache(groupUser);
	}

	/** 删除组用户后，更新指定组的相应缓存的管理员数据 */
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException
	{
		GroupUser groupUser = (GroupUser)_oObjDeleted;
		if(groupUser.isAdministrator())
			removeFromCache(groupUser);
	}

	/** 修改组用户后，更新指定组的相应缓存的管理员数据 */
	public void notifyOnModifyObj(BaseObj _oObjModified, int _eventType)
			throws WCMException
	{
		GroupUser groupUser = (GroupUser)_oObjModified;
		// Only a change of the ISADMINISTRATOR column matters here; promotion and demotion both
		// reload the group's list from the database and end in the same stored state.
		if(groupUser.isChangeProperty("ISADMINISTRATOR")){
			int admin = groupUser.getNewPropertyAsInt("ISADMINISTRATOR",0);
			if(admin == 0)
				removeFromCache(groupUser);
			else
				addToCache(groupUser);
		}
	}

	/**
	 * 返回组所有的管理员对象
	 * 
	 * @param _group
	 *          当前管理组Group
	 * @return Users集合
	 * @throws WCMException
	 */
	public Users getAdmins(Group _group) throws WCMException
	{
		// 断言
		assertNotNull(_group);

		// 先从缓存里查询组管理员
		Users admins = getGroupAdmins(_group.getId());

		// 用系统管理员身份，构造组中可用管理员对象
		Users results = new Users(User.getSystem());
		results.addWith(admins);
		return results;
	}

	public boolean init() throws WCMException
	{
		return true;
	}

	public boolean reinit() throws WCMException
	{
		this.clear();
		return this.init();
	}

	public void clear()
	{
	}

	/**
	 * 检验组对象
	 * 
	 * @param _group
	 * @throws WCMException
	 */
	private void assertNotNull(Group _group) throws WCMException
	{
		if (_group == null)
			throw new WCMException(
					10,
					I18NMessage.get(GroupAdminsCacheMgr.class,
							"GroupAdminsCacheMgr.label1",
							"无效的用户组对象,无法获取其管理员集合!"));
	}

	/**
	 * 当增加一个组管理员时，同步缓存
	 * 
	 * @param _groupUser
	 *          添加的用户组管理员关系
	 * @throws WCMException
	 */
	private void addToCache(GroupUser _groupUser) throws WCMException
	{
		reloadCache(_groupUser.getGroupId());
	}

	/**
	 * 当删除一个组管理员时，同步缓存
	 * 
	 * @param _groupUser
	 *          删除的用户组管理员关系
	 * @throws WCMException
	 */
	private void removeFromCache(GroupUser _groupUser) throws WCMException
	{
		reloadCache(_groupUser.getGroupId());
	}
	/**
	 * 获得指定组中的管理员集合，缓存中没有时从数据库加载
	 * 
	 * @param _nGroupId
	 *          用户组ID
	 * @return Users集合
	 * @throws WCMException
	 */
	private Users getGroupAdmins(int _nGroupId) throws WCMException
	{
		Integer iKey = new Integer(_nGroupId);
		Users users = null;
		
		// An empty or missing list, as for a group with no administrators, leaves users null, so
		// that case goes to the database on every call.
		List list = cache.lrange(getKey(iKey), 0, -1);
		if (list != null && list.size() > 0)
		{
			// The cached IDs become one comma-separated string for a single lookup, e.g. IDs 3 and
			// 7 give "3,7".
			String _sIds = StringUtils.join(list, ",");
			users = Users.findByIds(null, _sIds);
		}
		if(users != null)
			return users;
		users = initCache(_nGroupId);
		return users;
	}

	/**
	 * 当指定组的所有成员IDs没有列表时，初始化缓存（即从数据库加载）
	 * 
	 * @param _nGroupId
	 *          用户组ID
	 * @throws WCMException
	 */
	private synchronized Users initCache(int _nGroupId) throws WCMException
	{
		// synchronized serializes reloads that start from cache misses; listener-triggered reloads
		// call reloadCache directly and are not serialized with them.
		return reloadCache(_nGroupId);
	}

	/**
	 * 加载指定组中的所有管理员ID集合并保存到缓存中
	 * 
	 * @param _nGroupId
	 *          用户组ID
	 * @throws WCMException
	 */
	private Users reloadCache(int _nGroupId) throws WCMException
	{
		Integer iKey = new Integer(_nGroupId);
		String sWhereSql = "GroupId=? AND IsAdministrator=1";
		WCMFilter aFilter = new WCMFilter("WCMGrpUser", sWhereSql, "", "UserId");
		aFilter.addSearchValues(_nGroupId);
		Users users = Users.openWCMObjs(null, aFilter);
		
		// The old list is cleared first so a removed or demoted administrator's ID cannot survive;
		// the expiry is set after the pushes, so each reload gets a fresh 3,600,000 ms (one hour)
		// lifetime.
		cache.clear(getKey(iKey));
		for (int i = 0; i < users.size(); i++)
		{
			cache.rpush(getKey(iKey), users.getAt(i).getKey());
		}
		cache.pexpire(getKey(iKey), LRU_CACHE_EXPIRES);
		
		return users;
	}

	private String getKey()
	{
		return this.getClass().getName();
	}

	private String getKey(Integer sGroupId)
	{
		// For group 12 the key is the fully qualified class name followed by ".12".
		return getKey() + "." + sGroupId;
	}
}
