/*
 * Counts documents per channel for each direct child group of a configured parent group. stat
 * loads the child groups, gathers the user names of each group and of all its descendant groups,
 * and asks StatDocCountByChannel for per-channel, per-user counts. It then sums each group's users
 * on every channel. The result maps a channel key to a map of "name_id" group keys to Integer
 * totals, and it leaves out zero totals and empty channels.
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

public class StatDocCountOfGroupByChannel
{
    public static final int MODAL_STAT_NORM = 1; //统计存量文档：目前系统的所有文档取决于栏目、发布时间、创建时间、作者。

    public static final int MODAL_STAT_SNAP = 2; //统计增量文档：某一天系统的所有文档。

    public int m_nStatModal = MODAL_STAT_SNAP;

    /**
     * SQL template passed unchanged to StatDocCountByChannel, which runs the per-user count query.
     */
    private String m_sSQL = null;

    /**
     * Only groups whose ParentId equals this value become result columns, and each column counts
     * the users of that group's whole subtree.
     */
    private int m_nParentGroupId = 0;

    public StatDocCountOfGroupByChannel(String sSQLTemplate, int parentGroupID)
    {
        m_sSQL = sSQLTemplate;

        m_nParentGroupId = parentGroupID;
    }
    /**
     * 截止到beginTime统计各个栏目、各个组用户在栏目上的数据量
     *
     * @param rootId
     * @param beginTime
     * @return
     * @throws WCMException
     */
    public HashMap stat(int rootId, CMyDateTime beginTime) throws Exception
    {
        // A null end time makes the three-argument form call the two-argument stat of
        // StatDocCountByChannel.
        return stat(rootId, beginTime, null);
    }

    /**
     * 根据时间段统计各个栏目，以及栏目下各个组的数据量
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
        // deeper descendants by recursion.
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
                // A fresh list per top-level group keeps each group's user set separate, though
                // one user may appear in several sibling groups and be counted in each.
                ArrayList dataOfGroup = makeUserNamesOfGroup(map, new ArrayList());
                if (dataOfGroup != null && !dataOfGroup.isEmpty()) {
                    // The key joins name and id, so group "Editors" with id 7 becomes "Editors_7",
                    // and two groups with the same name stay apart. Groups whose subtree has no
                    // users get no key and never appear in results.
                    mapUserOfGroup.put(map.getName() + "_" + map.getId(), dataOfGroup);
                }
            }
        }
        // With no users in any group no total can be non-zero, so the count query is skipped.
        if (mapUserOfGroup.isEmpty()) {
            return new HashMap();
        }

        StatDocCountByChannel sdcbc = new StatDocCountByChannel(m_sSQL);
        HashMap countOfChannel = null;
        // An end time that is null or holds no value falls back to the single-time query.
        if (endTime != null && !endTime.isNull())
        {
            countOfChannel = sdcbc.stat(rootId, beginTime, endTime);
        }
        else
        {
            countOfChannel = sdcbc.stat(rootId, beginTime);
        }
        if (countOfChannel == null || countOfChannel.isEmpty()) {
            return new HashMap();
        }
        HashMap returnMap = new HashMap(countOfChannel.size());
        for (Iterator iter = countOfChannel.keySet().iterator(); iter.hasNext();)
        {
            Object channelID = iter.next();
            // Each channel value is cast to a map of user name to Integer document count.
            HashMap map_ = (HashMap) countOfChannel.get(channelID);
            HashMap map_d = new HashMap(map_.size());
            // For every group, sum its users' counts on this channel. Users [a, b] against channel
            // counts {a=3, c=5} give 3, and a zero total is dropped.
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
            // Channels on which no group has any document are left out of the result.
            if (map_d.isEmpty()) {
                continue;
            }
            returnMap.put(channelID, map_d);
        }
        return returnMap;
    }
    /**
     * 累加列表中各用户在当前栏目上的文档数
     */
    private int makeDocCountOfCurrUsersOnChannel(HashMap countOfChannel, ArrayList al)
    {
        // Users missing from the channel map add nothing, and because the user list holds no
        // duplicates, each user adds at most once per group.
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
        // Appends to the list passed in rather than a copy, so all recursive calls fill the
        // caller's list. The indexOf check makes each insertion linear in the list size.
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
        // Child groups add their users to the same list through recursion, so the list ends up
        // holding the whole subtree.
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
