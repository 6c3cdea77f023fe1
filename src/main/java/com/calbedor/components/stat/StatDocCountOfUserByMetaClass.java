/*
 * Counts documents per metadata class and user by running a SQL template with ROOTID, STARTTIME
 * and ENDTIME filled in. queryData turns each result row into a class-id → (user name → count)
 * entry and also sums every row into key 0 as an all-classes total per user. In snapshot mode,
 * which is the default, mergeChildCountToParent then adds each class's user counts to every
 * ancestor class below the root. The single-time stat covers the whole calendar day of beginTime,
 * and the two-time stat covers the given range.
 */
package com.calbedor.components.stat;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class StatDocCountOfUserByMetaClass
{
    public static final int MODAL_STAT_NORM = 1; //统计存量文档

    public static final int MODAL_STAT_SNAP = 2; //统计增量文档

    /**
     * When this equals MODAL_STAT_SNAP, both stat methods roll child-class counts into ancestors,
     * and any other value leaves each class with only its queried counts.
     */
    public int m_nStatModal = MODAL_STAT_SNAP;

    /**
     * Template expected to return rows of (document count, class id, user name) in that column
     * order.
     */
    private String m_sSQL = null;

    public StatDocCountOfUserByMetaClass(String sSQLTemplate)
    {
        m_sSQL = sSQLTemplate;
    }

    /**
     * 获得某天内各个分类上各用户的文档数
     *
     * @param rootId
     * @param beginTime
     * @return
     * @throws WCMException
     */
    public HashMap stat(int rootId, CMyDateTime beginTime) throws Exception
    {
        DBType dbType = DBManager.getDBManager().getDBType();
        // Day bounds run from 00:00:00 to 23:59:59 of beginTime's date, and sqlDate of the active
        // database type turns each into a date expression for the SQL text.
        HashMap returnMap = queryData(rootId, dbType.sqlDate(beginTime.toString("yyyy-MM-dd 00:00:00")), dbType.sqlDate(beginTime.toString("yyyy-MM-dd 23:59:59")));
        if (m_nStatModal == MODAL_STAT_SNAP)
        {
            mergeChildCountToParent(returnMap);
        }
        return returnMap;
    }

    /**
     * 获取某一段时间内各个分类上各用户的文档数
     *
     * @param rootId
     * @param beginTime
     * @param endTime
     * @return
     * @throws WCMException
     */
    public HashMap stat(int rootId, CMyDateTime beginTime, CMyDateTime endTime) throws Exception
    {
        DBType dbType = DBManager.getDBManager().getDBType();
        // Uses the full toString of both times, so their time-of-day parts are kept as given.
        HashMap map = queryData(rootId, dbType.sqlDate(beginTime.toString()), dbType.sqlDate(endTime.toString()));
        if (m_nStatModal == MODAL_STAT_SNAP)
        {
            mergeChildCountToParent(map);
        }
        return map;
    }

    public CMyDateTime createStatDataInTempTableByDay(CMyDateTime createStatDate, CMyDateTime latestDate)
        throws Exception
    {
        return null;
    }
    /**
     * 按分类和用户读取文档数，并累计到根节点（键为0）
     *
     * @param rootClassInfo
     * @param sd
     * @param ed
     * @return
     * @throws WCMException
     */
    private HashMap queryData(int rootClassInfo, String sd, String ed) throws WCMException
    {
        HashMap paramsMap = new HashMap();
        paramsMap.put("ROOTID", String.valueOf(rootClassInfo));
        paramsMap.put("STARTTIME", sd);
        paramsMap.put("ENDTIME", ed);
        // The values are written into the SQL text itself, and the statement is later prepared
        // with no bound parameters.
        String sql = CMyString.parsePageVariables(m_sSQL, paramsMap);
        // Outer map keyed by Integer class id, with 0 reserved for the all-classes total built by
        // addDataCountOfRoot.
        HashMap map = new HashMap(2000);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DBManager dbMgr = DBManager.getDBManager();
        try
        {
            conn = dbMgr.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next())
            {
                int docCount = rs.getInt(1);
                int channel = rs.getInt(2);
                String sUserName = rs.getString(3);
                Integer nChannel = new Integer(channel);
                HashMap countOfChannel = (HashMap) map.get(nChannel);
                if (countOfChannel == null)
                {
                    countOfChannel = new HashMap();
                    map.put(nChannel, countOfChannel);
                }
                // A later row for the same class and user replaces the earlier value here, while
                // the root total still adds both.
                countOfChannel.put(sUserName, new Integer(docCount));
                addDataCountOfRoot(map, docCount, sUserName);
            }
        }
        catch (SQLException e)
        {
            // SQL failures are rethrown as WCMException whose message includes the final SQL text.
            throw new WCMException(I18NMessage.get(StatDocCountOfUserByMetaClass.class, "StatDocCountOfUserByMetaClass.label1", "查询数据失败：SQL=")+ sql, e);
        }
        catch (Exception ee)
        {
            // Any other failure is wrapped the same way, so callers only see WCMException from
            // this method.
            throw new WCMException(I18NMessage.get(StatDocCountOfUserByMetaClass.class, "StatDocCountOfUserByMetaClass.label1", "查询数据失败：SQL=")+ sql, ee);
        }
        finally
        {
            if (conn != null)
            {
                // The connection goes back through DBManager rather than being closed directly.
                dbMgr.freeConnection(conn);
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (Exception e)
                {
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return map;
    }
    /**
     * 将各分类的用户文档数累加到其所有非根父分类上
     */
    private void mergeChildCountToParent(HashMap map) throws WCMException
    {
        // Ancestor sums collect in a separate map because adding keys to map while iterating its
        // key set would fail. Keeping them apart also means only original per-class counts
        // propagate, so no document reaches an ancestor twice.
        HashMap parentCounts = new HashMap();
        for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
        {
            int nChannelID = ((Integer) iter.next()).intValue();
            // Key 0 is the all-classes total, which has no parent to roll into.
            if (nChannelID == 0) {
                continue;
            }
            ClassInfo finfo = ClassInfo.findById(nChannelID);
            // Ids that findById cannot resolve stay in the map but add nothing to ancestors.
            if (finfo == null) {
                continue;
            }
            HashMap users = (HashMap) map.get(new Integer(nChannelID));
            Object keys[] = users.keySet().toArray();
            ClassInfo ci = finfo.getParent();
            // Walks up until the root or a null parent. For class 5 under 3 under root 1 with
            // {a=2}, class 3 gets a+=2 and root 1 gets nothing.
            while (ci != null && !ci.isRoot())
            {
                addToParentClassInfo(ci, parentCounts, users, keys);
                ci = ci.getParent();
            }
        }
        // Ancestors with no own entry take the summed map directly, and existing ones are added
        // per user. For example, {a=1} plus {a=2, b=4} gives {a=3, b=4}.
        for (Iterator iter = parentCounts.keySet().iterator(); iter.hasNext();)
        {
            Object parentChannelId = iter.next();
            HashMap parentUserCount = (HashMap) parentCounts.get(parentChannelId);
            HashMap currChannelUserCount = (HashMap) map.get(parentChannelId);
            if (currChannelUserCount == null)
            {
                map.put(parentChannelId, parentUserCount);
                continue;
            }
            for (Iterator iter_ = parentUserCount.keySet().iterator(); iter_.hasNext();)
            {
                Object cuts = iter_.next();
                Integer cd = (Integer) parentUserCount.get(cuts);
                Integer cd_ = (Integer) currChannelUserCount.get(cuts);
                int v = (cd_ == null) ? 0 : cd_.intValue();
                v += cd.intValue();
                currChannelUserCount.put(cuts, new Integer(v));
            }
        }
    }
    /**
     * 将子分类的用户文档数累加到父分类的计数中
     */
    private void addToParentClassInfo(ClassInfo info, HashMap parentCounts, HashMap users, Object keys[])
    {
        // Entries in parentCounts are keyed by the ancestor's Integer id to match the keys of the
        // main map.
        Integer key = new Integer(info.getId());
        HashMap users_ = (HashMap) parentCounts.get(key);
        if (users_ == null)
        {
            users_ = new HashMap();
            parentCounts.put(key, users_);
        }
        for (int i = 0; i < keys.length; i++)
        {
            String sUser = keys[i].toString();
            // Each value is an Integer from queryData, and keys is a snapshot of this class's user
            // names.
            int cd = ((Integer) users.get(sUser)).intValue();
            Integer cd_ = (Integer) users_.get(sUser);
            int v = (cd_ == null) ? 0 : cd_.intValue();
            v += cd;
            users_.put(sUser, new Integer(v));
        }
    }

    private void addDataCountOfRoot(HashMap map, int docCount, String sUserName)
    {
        // Key 0 holds each user's sum over all rows. Rows (3, class 5, "a") and (2, class 7, "a")
        // give {a=5}.
        Integer integer_0 = new Integer(0);
        HashMap countOfRoot = (HashMap) map.get(integer_0);
        if (countOfRoot == null)
        {
            countOfRoot = new HashMap();
            map.put(integer_0, countOfRoot);
        }
        Integer oldDocCountOfUser = (Integer) countOfRoot.get(sUserName);
        int nOldDocCountOfUser = oldDocCountOfUser == null ? 0 : oldDocCountOfUser.intValue();
        countOfRoot.put(sUserName, new Integer(nOldDocCountOfUser + docCount));
    }
}
