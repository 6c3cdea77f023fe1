/*
 * Keeps, per group id, the list of administrator user ids for that group. Each list is loaded
 * lazily from the WCMGrpUser rows and then kept in step by the add, delete and modify
 * notifications for GroupUser objects. Reads go through getGroupAdmins, which calls the
 * synchronized initCache on a miss. The notification handlers use the same path, so an event for a
 * group not yet loaded first loads that group from the database and then edits the cached list.
 * clear() discards the container and init() builds a new one, so reinit runs them in that order.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.cache.ICacheMgr;

import org.aton.cache.LRUCacheContainer;

public class GroupAdminsCacheMgr
implements IObjectLCListenerOnAdd, IObjectLCListenerOnDel, IObjectLCListenerOnModify, ICacheMgr
{
    /**
     * Maps an Integer group id to the Users list of that group's administrators; clear() sets it
     * to null until init() runs again.
     */
    protected LRUCacheContainer m_lruGroupsCache;

    public GroupAdminsCacheMgr()
    {
        m_lruGroupsCache = new LRUCacheContainer();
        // The same limit of 4000 is set again in init, so a change must be made in both places.
        m_lruGroupsCache.setMaxSize(4000);
    }

    public void notifyOnAddObj(BaseObj obj)
        throws WCMException
    {
        // The cast assumes every object passed in is a GroupUser; any other type ends in a
        // ClassCastException. Only rows flagged as administrator affect this cache.
        GroupUser groupuser = (GroupUser)obj;
        if(groupuser.isAdministrator())
            addToCache(groupuser);
    }

    public void notifyOnDelObj(BaseObj obj, int nEventType)
        throws WCMException
    {
        GroupUser groupuser = (GroupUser)obj;
        if(groupuser.isAdministrator())
            removeFromCache(groupuser);
    }

    public void notifyOnModifyObj(BaseObj obj, int nEventType)
        throws WCMException
    {
        GroupUser groupuser = (GroupUser)obj;
        String fieldName = "ISADMINISTRATOR";
        // Acts only when ISADMINISTRATOR is among the changed properties: a new value of 0 takes
        // the user out of the group's list, and any other value, such as 1, adds it.
        if(groupuser.isChangeProperty(fieldName))
            if(groupuser.getNewPropertyAsInt(fieldName, 0) == 0)
                removeFromCache(groupuser);
            else
                addToCache(groupuser);
    }

    public Users getAdmins(Group group)
        throws WCMException
    {
        assertNotNull(group);
        Users admins = getGroupAdmins(group.getId());
        // Callers get a new Users built for the system user and filled by addWith from the cached
        // list, not the cached list object itself.
        Users result = new Users(User.getSystem());
        result.addWith(admins);
        return result;
    }

    public boolean init()
        throws WCMException
    {
        // clear() drops the container, so rebuild it here
        if(m_lruGroupsCache == null)
        {
            m_lruGroupsCache = new LRUCacheContainer();
            m_lruGroupsCache.setMaxSize(4000);
        }
        return true;
    }

    public boolean reinit()
        throws WCMException
    {
        // Order matters: clear() nulls the container and init() then recreates it.
        clear();
        return init();
    }

    public void clear()
    {
        if(m_lruGroupsCache != null)
        {
            m_lruGroupsCache.clear();
            m_lruGroupsCache = null;
        }
    }

    private void assertNotNull(Group group)
        throws WCMException
    {
        if(group == null)
            throw new WCMException(10, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupAdminsCacheMgr.class, "GroupAdminsCacheMgr.label1", "\u65E0\u6548\u7684\u7528\u6237\u7EC4\u5BF9\u8C61,\u65E0\u6CD5\u83B7\u53D6\u5176\u7BA1\u7406\u5458\u96C6\u5408!"));
        else
            return;
    }

    private void addToCache(GroupUser groupuser)
        throws WCMException
    {
        int userId = groupuser.getUserId();
        Users admins = getGroupAdmins(groupuser.getGroupId());
        // Keeps each user id at most once, so neither a repeated add event nor a freshly loaded
        // list that already holds the user produces a duplicate.
        if(admins.indexOf(userId) == -1)
            admins.addElement(userId);
    }

    private void removeFromCache(GroupUser groupuser)
        throws WCMException
    {
        Users admins = getGroupAdmins(groupuser.getGroupId());
        // The group's list is loaded first if it is absent, and then the user id is removed from
        // it.
        admins.remove(groupuser.getUserId(), false);
    }

    private Users getGroupAdmins(int groupId)
        throws WCMException
    {
        Integer groupIdKey = new Integer(groupId);
        // This lookup runs without the lock and serves hits; only misses enter the synchronized
        // initCache.
        Users admins = (Users)m_lruGroupsCache.get(groupIdKey);
        if(admins == null)
            admins = initCache(groupId);
        return admins;
    }

    protected synchronized Users initCache(int groupId)
        throws WCMException
    {
        Integer groupIdKey = new Integer(groupId);
        // Checked again under the lock so that when two threads miss the same group, the second
        // returns the list the first stored instead of querying again.
        Users cachedResult = (Users)m_lruGroupsCache.get(groupIdKey);
        if(cachedResult != null)
            return cachedResult;
        // Selects the WCMGrpUser rows of this group whose IsAdministrator is 1; the single
        // placeholder is bound to groupId on the next line. The result is cached even when empty,
        // so a group with no administrators is not queried again.
        WCMFilter filter = new WCMFilter("WCMGrpUser", "GroupId=? AND IsAdministrator=1", "", "UserId");
        filter.addSearchValues(groupId);
        Users admins = Users.openWCMObjs(null, filter);
        m_lruGroupsCache.put(groupIdKey, admins);
        return admins;
    }
}
