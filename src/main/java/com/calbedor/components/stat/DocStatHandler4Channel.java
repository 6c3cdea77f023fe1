/*
 * Rolls each row's document count up the channel tree. Column 2 names a channel, and the column 1
 * count is added to that channel's key and to the key of every ancestor reached through getParent.
 * Each of these channels is also recorded as a major object.
 */
package com.calbedor.components.stat;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DocStatHandler4Channel extends BaseStatHandler {
    public void visitStatItem(ResultSet rs, int nIndex) throws WCMException {
        try {
            // If no channel is found, the loop below never runs and the row contributes nothing.
            Channel oChannel = Channel.findById(rs.getInt(2));
            int statCount = rs.getInt(1);
            int int1 = nIndex;
            String key = "";
            while (oChannel != null) {
                key = makeChannelKey(oChannel, rs);
                // 父栏目相关数据是子栏目相关数据的总和，因此对于统计数据进行逐项合计
                setValue(int1, key, getValue(int1, key) + statCount);
                addMajorObject(oChannel.getId() + "");
                oChannel = oChannel.getParent();
            }
        } catch (SQLException e) {
            throw new WCMException(1100,
                    "遍历栏目统计结果对父栏目做加和出现错误", e);
        }
    }

    private String makeChannelKey(Channel channel, ResultSet rs) throws SQLException, WCMException {
        int columnCount = rs.getMetaData().getColumnCount();
        // The key has columnCount-1 slots: slot 0 is the channel id, and the rest are columns 3
        // through columnCount. Example: with 4 columns the key is [channelId, col3, col4], so
        // column 2 is replaced by each ancestor's id in turn.
        String values[] = new String[columnCount - 1];
        for (int i = 2; i < columnCount; i++) {
            values[i - 1] = rs.getString(i + 1);
        }
        values[0] = channel.getId() + "";
        return makeKey(values);
    }
}
