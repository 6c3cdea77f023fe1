/*
 * Caches, per user id, the Groups that user belongs to, read from WCMGrpUser rows and updated by
 * the add and delete notifications for GroupUser objects; modify events are ignored. init sizes
 * the container and preloads the first users, and getGroups serves lookups and loads misses
 * through initCache. addToCache and removeFromCache edit the cached lists in place, and callers of
 * getGroups get the cached Groups object itself. clear() drops the container and init() rebuilds
 * it, which is the order reinit uses.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import org.aton.cache.LRUCacheContainer;

public class GroupUserCacheMgr
implements ICacheMgr
{
    /**
     * Public and not final, so it can be changed before init, which reads it on every call.
     */
    public static int MAX_CACHE_SIZE = 52000;
    private LRUCacheContainer m_lruGroupsCache;

    public GroupUserCacheMgr()
    {
        m_lruGroupsCache = new LRUCacheContainer();
    }

    public void notifyOnAddObj(BaseObj obj)
        throws WCMException
    {
        // Objects that are null or not a GroupUser are ignored rather than failing on the cast.
        if(isListening(obj))
        {
            GroupUser groupuser = (GroupUser)obj;
            addToCache(groupuser.getUserId(), groupuser.getGroupId());
        }
    }

    public void notifyOnDelObj(BaseObj obj, int nEventType)
        throws WCMException
    {
        if(isListening(obj))
        {
            GroupUser groupuser = (GroupUser)obj;
            removeFromCache(groupuser.getUserId(), groupuser.getGroupId());
        }
    }

    public void notifyOnModifyObj(BaseObj baseobj, int nEventType)
    {
    }

    public synchronized boolean init()
        throws WCMException
    {
        Users users = Users.openWCMObjs(null, null);
        // Tracing the lines below: maxCacheSize starts equal to MAX_CACHE_SIZE, so the comparison
        // is false, and with the default value the limit set on the container is 52000.
        int maxCacheSize = MAX_CACHE_SIZE;
        if(maxCacheSize < MAX_CACHE_SIZE)
        {
            maxCacheSize = (int)((double)maxCacheSize * 1.5D);
            if(maxCacheSize > MAX_CACHE_SIZE)
                maxCacheSize = MAX_CACHE_SIZE;
        }
        // clear() drops the container, so rebuild it here
        if(m_lruGroupsCache == null)
            m_lruGroupsCache = new LRUCacheContainer();
        m_lruGroupsCache.setMaxSize(maxCacheSize);
        User user = null;
        int ii = 0;
        // preload the groups of at most the first 1000 users
        for(int ll = 1000; ii < ll && ii < users.size(); ii++)
        {
            user = (User)users.getAt(ii);
            if(user == null)
                continue;
            // initCache stores only users that have at least one group, so users without groups
            // are not cached by this preload.
            initCache(user.getId());
        }

        return true;
    }

    public synchronized boolean reinit()
        throws WCMException
    {
        clear();
        return init();
    }

    public synchronized void clear()
    {
        if(m_lruGroupsCache != null)
        {
            m_lruGroupsCache.clear();
            m_lruGroupsCache = null;
        }
    }

    final Groups getGroups(User user)
        throws WCMException
    {
        return getGroups(user.getId());
    }

    private void addToCache(int userid, int groupid)
        throws WCMException
    {
        Groups ugs = getGroups(userid);
        if(ugs.indexOf(groupid) == -1)
            ugs.addElement(groupid);
    }

    private void removeFromCache(int userid, int groupid)
        throws WCMException
    {
        Groups ugs = getGroups(userid);
        ugs.remove(groupid, false);
    }

    private synchronized Groups getGroups(int userId)
        throws WCMException
    {
        Integer userIdInteger = new Integer(userId);
        Groups groups = (Groups)m_lruGroupsCache.get(userIdInteger);
        if(groups == null)
        {
            groups = initCache(userId);
            // initCache returns an unstored empty Groups for a user with no groups. Putting it
            // here lets later lookups and add events share one list for that user instead of
            // querying each time.
            if(groups.isEmpty())
                m_lruGroupsCache.put(userIdInteger, groups);
        }
        return groups;
    }

    private synchronized Groups initCache(int userId)
        throws WCMException
    {
        Integer userIdInteger = new Integer(userId);
        Groups groups = (Groups)m_lruGroupsCache.get(userIdInteger);
        if(groups != null)
            return groups;
        // Selects the WCMGrpUser rows of this user, with GroupId as the third argument; the
        // placeholder is bound to userId on the next line.
        WCMFilter filter = new WCMFilter("WCMGrpUser", "UserId=?", "GroupId");
        filter.addSearchValues(userId);
        groups = Groups.openWCMObjs(User.getSystem(), filter);
        if(groups.isEmpty())
            return new Groups(null);
        m_lruGroupsCache.put(userIdInteger, groups);
        return groups;
    }

    private boolean isListening(BaseObj obj)
    {
        return obj != null && (obj instanceof GroupUser);
    }
}
