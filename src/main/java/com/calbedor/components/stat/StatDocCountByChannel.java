/*
 * Counts documents per channel and per status for one site, over one day or over a time range. A
 * SQL template has its SITEID, STARTTIME and ENDTIME variables filled in, and each result row
 * (count, channel ID, status) is stored as channelId → (status → count). Every row is also added
 * to a site-wide total kept under key 0. In the default mode 2, each channel's counts are then
 * added to all of its ancestors so that a parent shows its whole subtree; the returned map is the
 * same one the merge step changes in place.
 */
package com.calbedor.components.stat;

import com.calbedor.components.wcm.content.persistent.Channel;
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

/**
 * <P>
 * 按天统计各级栏目下文档数量
 * </P>
 */
public class StatDocCountByChannel {

    /**
     * 只统计各栏目自身的数据
     */
    public static final int MODAL_STAT_NORM = 1;

    /**
     * 把子栏目的数据合并到父栏目中统计
     */
    public static final int MODAL_STAT_SNAP = 2;

    /**
     * 统计模式 如果为2则把子栏目的数据逐级合并到父栏目中，默认为2<br/>
     */
    public int m_nStatModal = 2;

    /** 查询的SQL语句 **/
    private String m_sSQL = null;

    /**
     * 创建文章统计对象，在创建时需要指定用于统计文章的SQL语句
     *
     * @param sSQL 用户统计的SQL
     */
    public StatDocCountByChannel(String sSQL) {
        m_sSQL = sSQL;
    }

    /**
     * 根据站点和日期统计所有栏目下文章的数量
     *
     * @param nSiteId 指定的站点
     * @param now 指定的时间
     * @return 统计的结果
     * @throws Exception
     */
    public HashMap stat(int nSiteId, CMyDateTime now) throws Exception {
        // DBType formats the bounds as SQL date literals for the current database; the day runs
        // from 00:00:00 to 23:59:59 on the given date.
        DBType dt = DBManager.getDBManager().getDBType();
        String dateStart = dt.sqlDate(now.toString("yyyy-MM-dd 00:00:00"));
        String dateEnd = dt.sqlDate(now.toString("yyyy-MM-dd 23:59:59"));

        HashMap ret = queryData(nSiteId, dateStart, dateEnd);
        // The mode is compared to the literal 2, the value of MODAL_STAT_SNAP; any other value,
        // such as MODAL_STAT_NORM, leaves the counts per channel only.
        if (m_nStatModal == 2) {
            this.mergeChildCountToParent(ret);
        }
        return ret;
    }

    /**
     * <p>
     * 根据站点以及时间段统计所有栏目下的文章
     * </p>
     *
     * @param nSiteId
     * @param bengin
     * @param end
     * @return HashMap<br/>
     *         在返回的结果中，使用栏目ID作为key，栏目下的统计值作为 value，栏目下的统计使用HashMap进行保存
     */
    public HashMap stat(int nSiteId, CMyDateTime bengin, CMyDateTime end)
            throws Exception {
        DBType dt = DBManager.getDBManager().getDBType();
        // The range ends use CMyDateTime's default toString format and are not moved to day
        // boundaries.
        HashMap ret = queryData(nSiteId, dt.sqlDate(bengin.toString()), dt
                .sqlDate(end.toString()));
        if (m_nStatModal == 2) {
            this.mergeChildCountToParent(ret);
        }
        return ret;
    }

    /**
     * 按天创建临时表存放统计的数据<br/>
     * 当前未实现，总是返回null
     */
    public CMyDateTime createStatDataInTempTableByDay(CMyDateTime startDay,
            CMyDateTime endDay) throws Exception {
        return null;
    }

    /**
     * 根据 站点以及时间参数查询，并且返回指定的查询结果
     *
     * @param nSiteId
     * @param dateStart
     * @param dateEnd
     * @return 查询的结果。在返回的结果中，使用栏目ID作为key，栏目下的统计值作为 value，栏目下的统计使用HashMap进行保存
     * @throws WCMException
     */
    private HashMap queryData(int nSiteId, String dateStart, String dateEnd)
            throws WCMException {
        HashMap params = new HashMap();
        params.put("SITEID", String.valueOf(nSiteId));
        params.put("STARTTIME", dateStart);
        params.put("ENDTIME", dateEnd);
        // The three variables are substituted into the SQL text itself; the statement is then
        // prepared without any bound parameters.
        String sqlBuf = CMyString.parsePageVariables(m_sSQL, params);

        HashMap ret = new HashMap(2000);
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DBManager dbm = DBManager.getDBManager();
        String nativeSQL = sqlBuf;
        try {
            conn = dbm.getConnection();
            ps = conn.prepareStatement(nativeSQL);
            rs = ps.executeQuery();
            // Each row must supply the count, the channel ID and the status in columns 1 to 3.
            while (rs.next()) {
                int nCount = rs.getInt(1);
                int nChnnlId = rs.getInt(2);
                String sStatus = rs.getString(3);
                Integer oChannelId = new Integer(nChnnlId);
                HashMap tmp = (HashMap) ret.get(oChannelId);
                if (tmp == null) {
                    tmp = new HashMap();
                    ret.put(oChannelId, tmp);
                }
                // A later row with the same channel and status replaces the earlier count here,
                // while the site total under key 0 adds both rows.
                tmp.put(sStatus, new Integer(nCount));

                // 添加站点统计信息
                this.addDataCountOfSite(ret, nCount, sStatus);
            }
        } catch (SQLException sqlEx) {
            // Both SQL failures and other failures are wrapped in a WCMException whose message
            // carries the expanded SQL text.
            throw new WCMException("\u67e5\u8be2\u6570\u636e\u5931\u8d25\uff1aSQL=" + nativeSQL, sqlEx);
        } catch (Exception ex) {
            throw new WCMException("\u67e5\u8be2\u6570\u636e\u5931\u8d25\uff1aSQL=" + nativeSQL, ex);
        } finally {
            if (conn != null) {
                dbm.freeConnection(conn);
                conn = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }// end finally
        return ret;
    }

    /**
     * <p>
     * 把各个子栏目的统计数据逐级向上合并到其父栏目中去
     * </p>
     *
     * @param oriData 原始数据，合并的结果也放在其中
     * @throws WCMException
     */
    private void mergeChildCountToParent(HashMap oriData)
            throws WCMException {
        // oriData的格式为：HashMap<ChannelId, HashMap<Status, count>>
        // 在合并的过程中，先把子元素的数据进行汇总，然后在统一合并
        HashMap allChildData = new HashMap();
        // Only the channels from the query are iterated. Ancestor sums go into a separate map, so
        // no keys are added to oriData during iteration and totals that are already merged are
        // never merged again.
        for (Iterator it = oriData.keySet().iterator(); it.hasNext();) {
            int nChnnlId = ((Integer) it.next()).intValue();
            // Key 0 holds the site total and is not a channel.
            if (nChnnlId == 0) {
                continue;
            }

            // 获取栏目的结果，如果结果不存在则不往下执行
            Channel curChannel = Channel.findById(nChnnlId);
            // A channel that cannot be found keeps its own counts but passes nothing up to any
            // parent.
            if (curChannel == null) {
                continue;
            }
            HashMap curChannelOriData = (HashMap) oriData.get(new Integer(nChnnlId));

            // 指定栏目下状态最终集合的key，统一将所有的key独立出来，避免重复获取
            Object[] setKeys = curChannelOriData.keySet().toArray();
            Channel curParent = curChannel.getParent();
            // Walks from the parent to the grandparent and on up to the root. For example, channel
            // 5 under channel 3 under channel 1, with 4 documents in some status, adds 4 to both
            // channel 3 and channel 1.
            for (; curParent != null; curParent = curParent.getParent()) {
                addToParentChannel(curParent, allChildData, curChannelOriData,
                        setKeys);
            }
        }

        // 将处理后的数据集合进行合并
        for (Iterator it = allChildData.keySet().iterator(); it.hasNext();) {
            Object chnnlId = it.next();
            HashMap tmpHash = (HashMap) allChildData.get(chnnlId);
            HashMap tmpHashOld = (HashMap) oriData.get(chnnlId);
            // An ancestor with no documents of its own receives the accumulated map as it is.
            if (tmpHashOld == null) {
                oriData.put(chnnlId, tmpHash); // 目标数据集合不存在指定的栏目
                continue;
            }

            // 数据集合的key为文档的状态
            for (Iterator iter = tmpHash.keySet().iterator(); iter.hasNext();) {
                Object status = iter.next();
                Integer statCount = (Integer) tmpHash.get(status);
                Integer oldCount = (Integer) tmpHashOld.get(status);
                int nCount = 0;
                if (oldCount == null) {
                    // 用户存放的是父节点，因此没有这个状态
                    nCount = 0;
                } else {
                    nCount = oldCount.intValue();
                }
                // For example, channel 3 holding 2 documents in a status plus 4 from channel 5
                // ends at 6.
                nCount += statCount.intValue();
                tmpHashOld.put(status, new Integer(nCount));
            }
        }
    }

    /**
     * <p>
     * 将指定的栏目的数据合并到指定的数据集合中
     * </p>
     *
     * @param curChannel 要添加到的父栏目
     * @param parentData 父栏目的数据集
     * @param curData 当前要合并的数据集
     */
    private void addToParentChannel(Channel curChannel, HashMap parentData,
            HashMap curData, Object[] setKeys) {
        // Accumulator entries are keyed by Integer channel ID to match the keys of oriData.
        Integer chnnlId = new Integer(curChannel.getId());
        HashMap tmpSet = (HashMap) parentData.get(chnnlId);
        if (tmpSet == null) {
            tmpSet = new HashMap();
            parentData.put(chnnlId, tmpSet);
        }

        for (int i = 0; i < setKeys.length; i++) {
            // The keys were taken from curData itself, so each lookup finds an Integer count; the
            // status keys are the strings read from column 3.
            String strKey = setKeys[i].toString();
            // 父栏目中要添加数量
            int nCount = ((Integer) curData.get(strKey)).intValue();
            Integer tmpCount = (Integer) tmpSet.get(strKey);

            // 默认 0
            if (tmpCount == null) {
                tmpCount = new Integer(0);
            }
            nCount = tmpCount.intValue() + nCount;

            // 更新状态结果集
            tmpSet.put(strKey, new Integer(nCount));
        }
    }

    /**
     * <p>
     * 将指定的统计结果在支站点栏目下面进行统计
     * </p>
     *
     * @param totalSiteData 站点统计的数据，存放位置的Key固定为new Integer(0)
     * @param count 待添加的数量
     * @param statusNumber 待添加到状态的编号
     */
    private void addDataCountOfSite(HashMap totalSiteData, int count,
            String statusNumber) {
        // The site total is kept under key 0. For example, rows (10, channel 5, s) and (3, channel
        // 7, s) give status s a total of 13.
        Integer key = new Integer(0);
        HashMap tmpSet = (HashMap) totalSiteData.get(key);
        if (tmpSet == null) {
            tmpSet = new HashMap();
            totalSiteData.put(key, tmpSet);
        }

        Integer curCount = (Integer) tmpSet.get(statusNumber);
        int nCount = 0;
        if (curCount != null) {
            nCount = curCount.intValue();
        }
        nCount += count;
        tmpSet.put(statusNumber, new Integer(nCount)); // 重设新的值
    }
}
