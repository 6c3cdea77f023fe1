/*
 * Finds the metadata views a user may work with. Administrators get every view that is used by at
 * least one channel with Status>=0, through one subquery filter. Other users go through a scan of
 * view-to-channel rows: a view is kept once the user holds right 31 on any existing channel that
 * uses it. The kept view ids are then loaded in one call. The pooled connection is handed back in
 * the finally block on every path, including the exception paths.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class MetaViewHelper
{
    public static MetaViews findViews(User loginUser) throws WCMException
    {
        // 管理员直接取所有有效栏目所使用的视图，不逐个检查权限
        if (loginUser.isAdministrator())
        {
            // The filter condition selects view ids that appear in XWCMMetaViewEmployer next to a
            // channel whose Status is 0 or more, so views used only by channels with negative
            // status are left out.
            String condition = new StringBuilder()
            .append("viewInfoId in ")
            .append(" (")
            .append("select viewId from XWCMMetaViewEmployer where exists(select 1 from WCMChannel where Status>=0 and XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId)")
            .append(")")
            .toString();
            
            return MetaViews.openWCMObjs(null, new WCMFilter("XWCMVIEWINFO", condition, ""));
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        DBManager dbMgr = DBManager.getDBManager();
        String strSQL = "select ViewId,ChannelId from XWCMMetaViewEmployer order by ViewId";
        try
        {
            conn = dbMgr.getConnection();
            stmt = conn.createStatement();
            // Only the first 3000 mapping rows, ordered by ViewId, are ever examined; the fetch
            // size only controls how many rows come back per round trip.
            stmt.setFetchSize(1000);
            stmt.setMaxRows(3000);
            rs = stmt.executeQuery(strSQL);
            
            ArrayList lstSelected = new ArrayList();
            Integer integer = null;
            while (rs.next())
            {
                integer = new Integer(rs.getInt(1));// 记录当前ViewId
                // A view that was already accepted is skipped, so its other channels are never
                // checked. A view rejected for one channel is tried again at its next row, which
                // means one permitted channel is enough to keep it.
                if (lstSelected.indexOf(integer) >= 0) continue;

                // 判断用户对该视图的对应栏目是否拥有对元数据的查看权限
                Channel channel = Channel.findById(rs.getInt(2));
                if (channel == null)
                	continue;
                if (!AuthServer.hasRight(loginUser,channel ,31))
                    continue;

                lstSelected.add(integer);
            }

            // With nothing selected, an empty collection is returned directly, so findByIds is
            // never called with an empty id list.
            if (lstSelected.isEmpty()) return new MetaViews(null);

            // The capacity is a guess of about five characters per id plus its comma.
            StringBuffer sbViewId = new StringBuffer(lstSelected.size() * 5);
            int size = lstSelected.size();
            for (int i = 0; i < size; i++)
            {
                integer = (Integer) lstSelected.get(i);
                if (integer == null) continue;
                sbViewId.append(integer.intValue()).append(",");
            }
            // Drops the trailing comma. For example, ids 3 and 7 give "3,7," and then "3,7". The
            // list is non-empty at this point, so the length is at least 2.
            sbViewId.setLength(sbViewId.length() - 1);

            return MetaViews.findByIds(null,sbViewId.toString());
        }
        catch (SQLException e)
        {
            // Both catch blocks wrap the cause in a WCMException whose message ends with the SQL
            // text.
            throw new WCMException(I18NMessage.get(MetaViewHelper.class,
                    "MetaViewHelper.label1", "查询数据失败：SQL=") + strSQL, e);
        }
        catch (Exception e)
        {
            throw new WCMException(I18NMessage.get(MetaViewHelper.class,
                    "MetaViewHelper.label1", "查询数据失败：SQL=") + strSQL, e);
        }
        finally
        {
            // Releases resources whether or not the query succeeded; failures while closing the
            // statement or result set are ignored.
            if (conn != null) dbMgr.freeConnection(conn);
            if (stmt != null) try
            {
                stmt.close();
            }
            catch (Exception e)
            {}
            if (rs != null) try
            {
                rs.close();
            }
            catch (Exception e)
            {}
        }
    }

}
