/*
 * Counts documents per metadata class for each direct child group of a configured parent group.
 * stat collects the user names of every child group and its descendant groups. It gets per-class,
 * per-user counts from StatDocCountOfUserByMetaClass and sums them per group. Because that class
 * adds a key 0 holding every user's total and, in its default mode, rolls child-class counts into
 * ancestor classes, this result also carries a key 0 row and ancestor rows. The result maps a
 * class key to a map of "name_id" group keys to Integer totals, without zero entries.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StatDocCountOfGroupByMetaClass
{
    public static final int MODAL_STAT_NORM = 1; //统计存量文档：目前系统的所有文档取决于栏目、发布时间、创建时间、作者。

    public static final int MODAL_STAT_SNAP = 2; //统计增量文档：某一天系统的所有文档。

    /**
     * 默认统计模式
     */
    public int m_nStatModal = MODAL_STAT_SNAP;

    /**
     * SQL template handed to StatDocCountOfUserByMetaClass, where ROOTID, STARTTIME and ENDTIME
     * are filled in.
     */
    private String m_sSQL = null;

    /**
     * Only groups whose ParentId equals this value are reported, each with the users of its whole
     * subtree.
     */
    private int m_nParentGroupId = 0;

    public StatDocCountOfGroupByMetaClass(String sSQLTemplate, int parentGroupID)
    {
        m_sSQL = sSQLTemplate;

        m_nParentGroupId = parentGroupID;
    }
    /**
     * 统计beginTime当天各个分类、各个组用户在分类上的数据量
     *
     * @param rootId
     * @param beginTime
     * @return
     * @throws WCMException
     */
    public HashMap stat(int rootId, CMyDateTime beginTime) throws Exception
    {
        // A null end time makes the three-argument form use the single-day query of
        // StatDocCountOfUserByMetaClass.
        return stat(rootId, beginTime, null);
    }

    /**
     * 根据时间段统计各个分类，以及分类下各个组的数据量
     *
     * @param rootId
     * @param beginTime
     * @param endTime
     * @return
     * @throws WCMException
     */
    public HashMap stat(int rootId, CMyDateTime beginTime, CMyDateTime endTime) throws Exception
    {
        // Selects only direct children of m_nParentGroupId, and makeUserNamesOfGroup reaches
        // descendants recursively.
        WCMFilter filter = new WCMFilter("", "ParentId=?", "");
        filter.addSearchValues(m_nParentGroupId);
        Groups groups = Groups.openWCMObjs(null, filter);
        if (groups == null || groups.isEmpty())
        {
            return new HashMap();
        }
        HashMap mapUserOfGroup = new HashMap(groups.size());
        Group map = null;
        for (int i = 0, k = groups.size(); i < k; i++)
        {
            map = (Group) groups.getAt(i);
            if (map != null)
            {
                // Each top-level group gets its own list, so a user belonging to two sibling
                // groups counts toward both.
                ArrayList dataOfGroup = makeUserNamesOfGroup(map, new ArrayList());
                if (dataOfGroup != null && !dataOfGroup.isEmpty()) {
                    // Group "Editors" with id 7 becomes key "Editors_7", and the id suffix
                    // separates groups with the same name. Groups with no users in their subtree
                    // are skipped.
                    mapUserOfGroup.put(map.getName() + "_" + map.getId(), dataOfGroup);
                }
            }
        }
        // No users in any group means every total would be zero, so the database query is skipped.
        if (mapUserOfGroup.isEmpty()) {
            return new HashMap();
        }

        // The new instance keeps its default snapshot mode, so the counts it returns already
        // include child classes in their ancestors.
        StatDocCountOfUserByMetaClass sdcoubmc = new StatDocCountOfUserByMetaClass(m_sSQL);
        HashMap countOfChannel = null;
        // An end time that is null or holds no value selects the one-day query for beginTime's
        // date.
        if (endTime != null && !endTime.isNull())
        {
            countOfChannel = sdcoubmc.stat(rootId, beginTime, endTime);
        }
        else
        {
            countOfChannel = sdcoubmc.stat(rootId, beginTime);
        }
        if (countOfChannel == null || countOfChannel.isEmpty()) {
            return new HashMap();
        }
        HashMap returnMap = new HashMap(countOfChannel.size());
        // Keys here are class ids, including 0 for the all-classes total, despite the channel
        // naming.
        for (Iterator iter = countOfChannel.keySet().iterator(); iter.hasNext();)
        {
            Object channelID = iter.next();
            HashMap map_ = (HashMap) countOfChannel.get(channelID);
            HashMap map_d = new HashMap(map_.size());
            // Sums each group's users on this class. Users [a, b] against {a=3, c=5} give 3, and
            // zero totals are not stored.
            for (Iterator iter_ = mapUserOfGroup.keySet().iterator(); iter_.hasNext();)
            {
                Object key = iter_.next();
                ArrayList al = (ArrayList) mapUserOfGroup.get(key);
                int nDocCount = makeDocCountOfCurrUsersOnChannel(map_, al);
                if (nDocCount == 0) {
                    continue;
                }
                map_d.put(key, new Integer(nDocCount));
            }
            // Classes where no group has documents are omitted.
            if (map_d.isEmpty()) {
                continue;
            }
            returnMap.put(channelID, map_d);
        }
        return returnMap;
    }
    /**
     * 累加列表中各用户在当前分类上的文档数
     */
    private int makeDocCountOfCurrUsersOnChannel(HashMap countOfChannel, ArrayList al)
    {
        // Users absent from the class map add nothing, and the list holds each name once.
        int nTotalCount = 0;
        for (int i = 0, k = al.size(); i < k; i++)
        {
            Integer count = (Integer) countOfChannel.get((String) al.get(i));
            if (count == null) {
                continue;
            }
            nTotalCount += count.intValue();
        }
        return nTotalCount;
    }
    /**
     * 递归收集组及其子组下的用户名（去重）
     */
    private ArrayList makeUserNamesOfGroup(Group map, ArrayList al) throws WCMException
    {
        // Fills the caller's list in place, so recursion over child groups accumulates into one
        // list. The indexOf test keeps names unique at linear cost per insertion.
        ArrayList allUser = al;
        Users users = map.getUsers(null);
        if (users != null && !users.isEmpty())
        {
            allUser.ensureCapacity(allUser.size() + users.size());
            User user = null;
            for (int i = 0, k = users.size(); i < k; i++)
            {
                user = (User) users.getAt(i);
                if (user != null && allUser.indexOf(user.getName()) < 0) {
                    allUser.add(user.getName());
                }
            }
        }
        // Descendant groups contribute their users by recursion into the same list.
        Groups groups = map.getChildren(null);
        if (groups != null && !groups.isEmpty())
        {
            Group map_ = null;
            for (int i = 0, k = groups.size(); i < k; i++)
            {
                map_ = (Group) groups.getAt(i);
                if (map_ == null) {
                    continue;
                }
                /**
                 * get children users of current user collection from recursion
                 */
                makeUserNamesOfGroup(map_, allUser);
            }
            return allUser;
        }
        return allUser;
    }

    public CMyDateTime createStatDataInTempTableByDay(CMyDateTime createStatDate, CMyDateTime latestDate)
        throws Exception
    {
        return null;
    }
}
