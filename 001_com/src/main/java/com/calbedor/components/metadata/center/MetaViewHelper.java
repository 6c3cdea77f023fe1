/*
 * Lists the metadata views a user may work with. Administrators get, through one filtered query on
 * XWCMVIEWINFO, every view that is employed by at least one channel whose Status is 0 or more.
 * Other users get the views of employer rows (view, channel) read over JDBC, where they hold right
 * 31 on at least one of the view's channels; the kept ids are joined into a comma list for
 * MetaViews.findByIds. Any failure on that path is rethrown as a WCMException whose message ends
 * with the employer query.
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
	public static MetaViews findViews(User _currUser) throws WCMException
	{
		if(_currUser.isAdministrator()){
			// The subquery keeps only view ids employed by a channel with Status 0 or more; it is
			// then wrapped as a viewInfoId IN (...) condition.
			String sWhere = "select viewId from XWCMMetaViewEmployer where exists(select 1 from WCMChannel where Status>=0 and XWCMMetaViewEmployer.ChannelId=WCMChannel.ChannelId)";
			sWhere = "viewInfoId in  (" + sWhere + ")";
	        WCMFilter filter = new WCMFilter("XWCMVIEWINFO", sWhere, "");
			return MetaViews.openWCMObjs(null,filter);
		}
		
        Connection oConn = null;
        Statement oStmt = null;
        ResultSet rsData = null;
    	DBManager dbMgr = DBManager.getDBManager();
        String strSQL = "select ViewId,ChannelId from XWCMMetaViewEmployer order by ViewId";
		
        try
        {
        	oConn = dbMgr.getConnection();
            oStmt = oConn.createStatement();
            // Rows are fetched in batches of 1000, and only the first 3000 employer rows are read,
            // so views whose rows come after that are not considered.
            oStmt.setFetchSize(1000);
            oStmt.setMaxRows(3000);
            
            rsData = oStmt.executeQuery(strSQL);
            ArrayList arViewIds = new ArrayList();
            while (rsData.next())
            {
            	int nViewId = rsData.getInt(1);
            	Integer iViewId = new Integer(nViewId);
            	// A view already accepted is skipped without another channel lookup. A view
            	// rejected through one channel can still be accepted through a later row naming
            	// another channel.
            	if(arViewIds.indexOf(iViewId)>=0){
            		continue ;
            	}
            	
            	int nChannelId = rsData.getInt(2);
            	Channel channel = Channel.findById(nChannelId);
            	// Rows whose channel cannot be loaded are ignored.
            	if(channel == null) continue;
            	
            	if (AuthServer.hasRight(_currUser,channel,31))
            	{
            		arViewIds.add(iViewId);
            	}
            }
            
            // When no view passed, an empty collection is returned and no id query runs.
            if(arViewIds.isEmpty()){
            	return new MetaViews(null);
            }

            // Ids are joined with trailing commas, e.g. 3, 7 and 12 give "3,7,12,"; the setLength
            // below drops the last comma to give "3,7,12".
            StringBuffer sbIds = new StringBuffer(arViewIds.size()*5);
            int nSize = arViewIds.size();
            for(int i=0;i<nSize;i++){
            	Integer iViewId = (Integer) arViewIds.get(i);
            	if(iViewId == null) continue;
            	sbIds.append(iViewId.intValue());
            	sbIds.append(",");
            }
            
            sbIds.setLength(sbIds.length() -1);
            
            return MetaViews.findByIds(null,sbIds.toString());
        }
        catch (SQLException ex)
        {
        	throw new WCMException(I18NMessage.get(MetaViewHelper.class,"MetaViewHelper.label1","查询数据失败：SQL=")+strSQL, ex);	
        }
        catch (Exception ex)
        {
        	throw new WCMException(I18NMessage.get(MetaViewHelper.class,"MetaViewHelper.label1","查询数据失败：SQL=")+strSQL, ex);	
        }
        finally
        {
        	// Releases the connection back to DBManager and closes the statement and result set,
        	// ignoring errors on close.
        	if (oConn!=null)
        	{
        		dbMgr.freeConnection(oConn);
        	}
        	
        	if (oStmt!=null)
        	{
        		try
        		{
            		oStmt.close();
        		}
        		catch (Exception e)
        		{
        		}
        	}
        	
        	if (rsData!=null)
        	{
        		try
        		{
        			rsData.close();
        		}
        		catch (Exception e)
        		{
        		}
        	}
        }
	}
}
