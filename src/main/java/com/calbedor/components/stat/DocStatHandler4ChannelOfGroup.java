/*
 * Counts documents per channel for rows whose creator belongs to one target group, either directly
 * or through a descendant group. visitStart must run first, because it finds the CRUSER column
 * that visitStatItem reads. For each row, the creator's groups and all their ancestors are
 * gathered. Each entry equal to the target group adds the column 1 count to the row's channel and
 * to every ancestor channel. SQL errors are printed and the row is dropped instead of being
 * rethrown.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 功能：统计指定部门下各栏目的稿件数
 */
public class DocStatHandler4ChannelOfGroup extends BaseStatHandler {

    /**
     * Stays -1 until visitStart finds a CRUSER column at position 2 or later. Reading index -1
     * raises an SQLException, which is caught and printed, so every row is then skipped.
     */
    private int nCrUserIndex = -1;

    /**
     * Target group id; only group-list entries with this id add counts.
     */
    private int nGroupId = 0;

    public DocStatHandler4ChannelOfGroup(int nGroupId) {
        this.nGroupId = nGroupId;
    }

    @Override
    public void visitStatItem(ResultSet rs, int index) throws WCMException {
        // 临时变量
        int nCurrIndex = index;
        String strChannelKey = "";
        Channel oCrChannel = null;
        Group oCrGroup = null;
        try {

            // 取相关数据
            int nStatCount = rs.getInt(1);
            // The creator name is read from the column found in visitStart.
            Groups oRelGroup = makeCurrRelGroups(rs.getString(this.nCrUserIndex));
            int nGpAmount = oRelGroup.size();
            for (int i = 0; i < nGpAmount; i++) {
                oCrGroup = (Group) oRelGroup.getAt(i);
                // Entries for other groups are skipped, so a row counts only when the creator's
                // group chain reaches nGroupId.
                if (oCrGroup == null || oCrGroup.getId() != this.nGroupId) {
                    continue;
                }

                // The channel is looked up again for each matching entry, because the previous
                // walk left oCrChannel null.
                oCrChannel = Channel.findById(rs.getInt(2));
                strChannelKey = "";
                while (oCrChannel != null) {
                    strChannelKey = makeGroupKey(oCrGroup, oCrChannel, rs);
                    // 父栏目相关数据是子栏目相关数据的总和，因此对于统计数据进行逐项合计
                    setValue(nCurrIndex, strChannelKey,
                            getValue(nCurrIndex, strChannelKey) + nStatCount);
                    addMajorObject(oCrChannel.getId() + "");
                    oCrChannel = oCrChannel.getParent();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void visitStart(ResultSet rs, int index) throws WCMException {
        super.visitStart(rs, index);
        // 记录CRUSER字段应在结果集中的index
        try {

            ResultSetMetaData rst = rs.getMetaData();
            int nCount = rst.getColumnCount();
            for (int i = 2; i <= nCount; i++) {
                // Names are upper-cased before comparing, so a column reported as "cruser" still
                // matches.
                if ("CRUSER".equals(rst.getColumnName(i).toUpperCase())) {// 由于数据库中不区分大小写
                    nCrUserIndex = i;
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据给定的值，产生一个唯一的键值
     * 
     * @param oGroup
     * @param oChannel
     * @param rs
     * @return <BLOCKQUOTE>string</BLOCKQUOTE>
     * @throws SQLException
     */
    private String makeGroupKey(Group oGroup, Channel oChannel, ResultSet rs) throws SQLException {
        int columnCount = rs.getMetaData().getColumnCount();
        // The array has columnCount-2 slots, filled from columns 2 to columnCount-1, and slot 0 is
        // then overwritten with the channel id. Example: with 5 columns the key is [channelId,
        // col3, col4]; the last column is left out.
        String values[] = new String[columnCount - 2];
        for (int i = 0; i < columnCount - 2; i++) {
            values[i] = rs.getString(i + 2);
        }
        values[0] = oChannel.getId() + "";
        return makeKey(values);
    }

    /**
     * 获取指定用户所属部门及其所有上级部门。
     */
    private Groups makeCurrRelGroups(String strUserName) throws WCMException {
        Groups oReturnGroups = null;
        Groups oGroupsOfUser = null;
        Group oCrGroup = null;
        oReturnGroups = new Groups(null);
        // An unknown user name returns an empty Groups, so the row adds nothing.
        User oUser = User.findByName(strUserName);
        if (oUser == null)
            return oReturnGroups;
        // 获取用户的部门权限树
        oGroupsOfUser = oUser.getGroups();
        int nGpAmount = oGroupsOfUser.size();
        for (int i = 0; i < nGpAmount; i++) {
            oCrGroup = (Group) oGroupsOfUser.getAt(i);
            if (oCrGroup == null)
                continue;
            // Each of the user's groups is added along with its whole parent chain up to the root.
            while (oCrGroup != null) {
                oReturnGroups.addElement(oCrGroup);
                oCrGroup = oCrGroup.getParent();
            }
        }
        return oReturnGroups;
    }
}
