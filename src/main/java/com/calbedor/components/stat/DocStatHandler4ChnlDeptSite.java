/*
 * For one site, totals document counts per department linked to each row's channel. Rows are
 * skipped when their last column is not the site id or their count is zero. Column 2 names the
 * channel, which must exist. The linked groups and all their ancestors come from IChnlDeptMgr and
 * are cached per channel key. The count is added under a key of group id plus the middle columns,
 * so totals for different channels merge within each department. Lookup and merge times are logged
 * at debug level.
 */
package com.calbedor.components.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.DebugTimer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * 功能：按部门维度统计稿件信息的结果处理类
 */
public class DocStatHandler4ChnlDeptSite extends BaseStatHandler {
    /**
     * Messages go out under DocStatHandler4UserDept's logger name.
     */
    private static Logger logger = Logger.getLogger(DocStatHandler4UserDept.class);

    /** 记录各个Channel和相关的部门组关系,key:栏目键值,value:Groups */
    private HashMap m_hRelGroupsOfChannel = null;

    /**
     * Site id compared against each row's last column.
     */
    private int m_SiteId = 0;

    private IChnlDeptMgr m_oChnlDeptMgr = null;

    public DocStatHandler4ChnlDeptSite(int nSiteId) {
        m_SiteId = nSiteId;
        m_hRelGroupsOfChannel = new HashMap();
        m_oChnlDeptMgr = (IChnlDeptMgr) DreamFactory.createObjectById("IChnlDeptMgr");
    }

    /**
     * 功能(用法)说明：只处理结果集中属于指定站点的记录。结果集的最后一列为站点ID。
     * 
     * @see com.calbedor.components.stat.BaseStatHandler#visitStatItem(java.sql.ResultSet,
     *      int)
     */
    @Override
    public void visitStatItem(ResultSet rs, int nIndex) throws WCMException {
        try {
            // 在结果集中判断是不是自己站点的数据，不是就退出。
            int columnCount = rs.getMetaData().getColumnCount();
            int siteId = rs.getInt(columnCount);
            if (siteId != m_SiteId) {
                return;
            }
            // 取相关数据
            int statCount = rs.getInt(1);
            // A zero count would change no total, and returning early also saves the group lookup;
            // such rows record no major object either.
            if (statCount == 0) {
                return;
            }
            int channelId = rs.getInt(2);
            Channel oCrChannel = Channel.findById(channelId);
            if (oCrChannel == null) {
                // A missing channel stops processing with a WCMException that carries the channel
                // id.
                throw new WCMException("未找到指定栏目! [ChannelId = " + channelId + "]");
            }
            Groups relGroups;
            DebugTimer timer = new DebugTimer();
            timer.start();
            relGroups = makeCurrRelGroups(oCrChannel);
            timer.stop();
            logger.debug("makeCurrRelGroups of channel-" + channelId + " use[" + timer.getTime()
                    + "]ms");
            // The timer is restarted so that the second logged span covers only the merge loop.
            timer.start();
            String strChannelKey;
            Group oCrGroup;
            int nGpAmount = relGroups.size();
            for (int i = 0; i < nGpAmount; i++) {
                oCrGroup = (Group) relGroups.getAt(i);
                if (oCrGroup == null)
                    continue;
                String strValue = oCrGroup.getId() + "";
                strChannelKey = makePrivateKey(strValue, rs);
                // 对各关联部门的统计数据进行逐项合计
                setValue(nIndex, strChannelKey, statCount + getValue(nIndex, strChannelKey));
                // The group id, not the channel, is recorded as the major object.
                addMajorObject(strValue);

            }
            timer.stop();
            logger.debug("merge datacount of channel-" + channelId + " use[" + timer.getTime()
                    + "]ms");
        } catch (SQLException e) {
            logger.debug("构造结果集时出现异常", e);
            throw new WCMException("构造结果集时出现异常", e);
        }

    }

    /**
     * 产生私有键值，首项为部门ID，其余取自结果集（不含最后的站点列）。
     * 
     * @return <BLOCKQUOTE>string</BLOCKQUOTE>
     * @throws SQLException
     */
    private String makePrivateKey(String value, ResultSet rs) throws SQLException {
        int nCols = rs.getMetaData().getColumnCount();
        // The key has nCols-2 slots: [groupId, col3 … col(nCols-1)]. The channel column and the
        // site column are left out. Example: with 5 columns the key is [g, col3, col4].
        String[] values = new String[nCols - 2];
        values[0] = value;
        for (int i = 2; i < nCols - 1; i++)
            values[i - 1] = rs.getString(i + 1);
        return makeKey(values);
    }

    /**
     * 获取与栏目关联的部门及其所有上级部门。
     */
    private Groups makeCurrRelGroups(Channel oChannel) throws WCMException {
        // Groups are loaded as the login user taken from the request context.
        User currUser = ContextHelper.getLoginUser();
        Groups oReturnGroups = null;
        Groups oGroupsOfUser = null;
        String strDepIds = "";
        Object strChannelKey = "";
        // A cached entry for this channel key is returned without calling the manager again.
        oReturnGroups = (Groups) m_hRelGroupsOfChannel.get(oChannel.getKey());
        // 如果oReturnGroups不为空，则直接返回该值
        if (oReturnGroups != null) {
            return oReturnGroups;
        }
        oReturnGroups = new Groups(null);
        // 获取和栏目关联的所有部门
        strDepIds = m_oChnlDeptMgr.getDepIdsByChannel(oChannel).toString();
        // A string of two characters or fewer becomes empty. Longer strings lose their first and
        // last character, and the rest is trimmed before the group lookup.
        if (strDepIds.length() <= 2) {
            strDepIds = "";
        } else {
            strDepIds = strDepIds.substring(1, strDepIds.length() - 1);
        }
        oGroupsOfUser = Groups.findByIds(currUser, strDepIds.trim());
        // ---------------补充各部门的所有上级部门---------------------------
        int nGpAmount = oGroupsOfUser.size();
        // nGpAmount is fixed before ancestors are appended to the same list, so only the
        // originally linked groups have their parent chains walked.
        for (int i = 0; i < nGpAmount; i++) {
            Group oCrGroup = (Group) oGroupsOfUser.getAt(i);
            if (oCrGroup == null)
                continue;
            while (oCrGroup != null) {
                oGroupsOfUser.addElement(oCrGroup);
                oCrGroup = oCrGroup.getParent();
            }
        }
        // ---------------以Channel为key值，组装HashMap，其中value为Groups列表----------------
        strChannelKey = oChannel.getKey();
        // The expanded list is cached under the channel key for later rows of the same channel.
        m_hRelGroupsOfChannel.put(strChannelKey, oGroupsOfUser);
        return oGroupsOfUser;
    }
}
