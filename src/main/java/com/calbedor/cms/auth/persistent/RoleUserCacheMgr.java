/*
 * Caches the roles a user holds through WCMROLEUSER, one list per user and site id, in an LRU
 * container of up to 5000 lists keyed "userId_siteId". A list is loaded from the database the
 * first time its key is requested. After that it is changed in place when RoleUser objects are
 * added or deleted, as reported by the notify callbacks; modifications are ignored. getRoles(user,
 * site) joins the special list, the site's list and the all-sites list, then appends the Everyone
 * role.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.Vector;

import org.aton.cache.LRUCacheContainer;

/**
 * 添加/删除 RoleUser 对象时，更新用户角色缓存
 */
public class RoleUserCacheMgr implements ICacheMgr {

    private LRUCacheContainer m_lruRolesCache = null;

    public RoleUserCacheMgr() {
        m_lruRolesCache = new LRUCacheContainer();
        m_lruRolesCache.setMaxSize(5000);
    }

	public void notifyOnAddObj(BaseObj obj) throws WCMException {
        if(isListening(obj)) {
            RoleUser roleUser = (RoleUser) obj;
            // The link's site id picks which cached list receives the role.
            addToCache(roleUser.getUserId(), roleUser.getRoleId(), roleUser.getSiteId());
        }
    }

	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
        if(isListening(obj)) {
            RoleUser roleUser = (RoleUser) obj;
            removeFromCache(roleUser.getUserId(), roleUser.getRoleId(), roleUser.getSiteId());
        }
    }

    /**
     * Edits to a RoleUser do not touch the cache, so a link whose role, user or site id is changed
     * in place keeps its old cached entry.
     */
    public void notifyOnModifyObj(BaseObj obj, int nEventType) {
        // 修改RoleUser不需要更新缓存
    }

	public boolean init()
        throws WCMException
    {
        // The container is rebuilt only after clear has dropped it, so reinit must call clear
        // before init.
        if(m_lruRolesCache == null)
        {
            m_lruRolesCache = new LRUCacheContainer();
            m_lruRolesCache.setMaxSize(5000);
        }
        return true;
    }
	public boolean reinit()
        throws WCMException
    {
        clear();
        return init();
    }
	public void clear()
    {
        if(m_lruRolesCache != null)
        {
        	m_lruRolesCache.clear();
        	// Once the container is null, init must run again before any cache lookup.
        	m_lruRolesCache = null;
        }
    }

    /**
     * 获取某个用户在所有站点的所有角色
     * @param user 用户对象
     * @return 角色集合
     * @throws WCMException 操作失败时抛出
     */
    final Roles getRoles(User user) throws WCMException {
        return getRoles(user.getId());
    }

    /**
     * 获取某个用户在指定站点（以及全部站点）的所有角色
     * @param user 用户对象
     * @param siteInfo 站点，为null时只取特殊角色
     * @return 角色集合，包括Everyone角色
     * @throws WCMException 操作失败时抛出
     */
    public final Roles getRoles(User user, WebSite siteInfo) throws WCMException {
        int userId = user.getId();

        //取用户特殊的角色
        Roles userRoles = Roles.createNewInstance(null);
        // Special roles (site id -1) are included whatever site is given, even when it is null.
        userRoles.addElements(initCache(userId, RoleUser.SITEID_FOR_SPECIAL_ROLE));

        //取站点的角色
        if( siteInfo != null ) {
            //取站点的特殊角色
            userRoles.addElements(initCache(userId, siteInfo.getId()));
            //取全部站点的角色
            userRoles.addElements(initCache(userId, RoleUser.SITEID_FOR_ALL_SITES));
        }
        // Everyone is appended on every call, whether or not the user has any link.
        userRoles.addElement(Role.findById(Role.EVERYONE_ID));
        return userRoles;
    }

    private void addToCache(int userId, int roleId, int siteId) throws WCMException {
        Roles roles = initCache(userId, siteId);
        // The indexOf check keeps a role from appearing twice in one cached list.
        if (roles.indexOf(roleId) != -1)
            return;
        roles.addElement(roleId);
    }

    private void removeFromCache(int userId, int roleId, int siteId) throws WCMException {
        // As in addToCache, a list that is not cached is loaded from the database first and then
        // changed.
        Roles roles = initCache(userId, siteId);
        roles.remove(roleId, false);
    }


    private Roles getRoles(int userId) throws WCMException {
        Integer userIdKey = new Integer(userId);
        //从缓存中取用户角色
        Roles userRoles = (Roles) m_lruRolesCache.get(userIdKey);
        // Falls back to building the combined list from the special and all-sites lists; the
        // combined list is not stored under userIdKey.
        return userRoles != null ? userRoles : initCache(userId);
    }

    /**
     * Each part comes from its own cache key; site-specific lists are not included here.
     */
    private synchronized Roles initCache(int userId)
        throws WCMException
    {
        //取特殊角色
        Roles spRoles = initCache(userId, RoleUser.SITEID_FOR_SPECIAL_ROLE);
        //取一般角色
        Roles otherRoles = initCache(userId, RoleUser.SITEID_FOR_ALL_SITES);

        Roles userRoles = Roles.createNewInstance(null);

        userRoles.addElements(spRoles);
        userRoles.addElements(otherRoles);
        return userRoles;
    }


    /**
     * Synchronized so that the cache check, the query and the put happen as one step with respect
     * to other initCache calls on this manager.
     */
    private synchronized Roles initCache(int userId, int siteId)
        throws WCMException
    {
        String userIdKey = makeKey(userId, siteId);
        Roles userRoles = (Roles) m_lruRolesCache.get(userIdKey);

        if(userRoles != null)
            return userRoles;

        // 取用户所有所属角色
        WCMFilter wcmfilter = new WCMFilter(Role.DB_TABLE_NAME,
              "exists(select 1 from WCMRoleUser where UserId=? and SiteId=? and WCMRoleUser.RoleId=WCMRole.RoleId)","RoleId");
        wcmfilter.addSearchValues(userId);
        wcmfilter.addSearchValues(siteId);
        // The roles are loaded as the system user.
        userRoles = Roles.openWCMObjs(User.getSystem(), wcmfilter);
        // 放入缓存
        m_lruRolesCache.put(userIdKey, userRoles);
        return userRoles;
    }


    private String makeKey(int userId, int siteId) {
        // For example, user 12 with site id -1 gives the key "12_-1".
        return userId + "_" + siteId;
    }


    /**
     * 判断是否需要管理的对象类
     */
    private boolean isListening(BaseObj obj) {
        // instanceof already rejects null.
        return obj != null && obj instanceof RoleUser;
    }

    public static void main(String[] args) {
        Vector vector = new Vector();

        vector.add(new Integer(1));
        System.out.println(vector.size());
        vector.add(new Integer(1));
        System.out.println(vector.size());
    }
}
