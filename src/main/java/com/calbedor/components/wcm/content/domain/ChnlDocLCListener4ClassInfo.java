/*
 * Keeps the LINKQUOTE and MIRRORQUOTE columns of WCMDOCUMENT in step with channel-document
 * relations. When a relation with modal 2 or 3 is added or deleted, its channel id is appended to
 * or removed from the matching column of its document. Both listener methods choose a matching
 * select and update SQL pair and pass it to updateQuote. updateQuote reads the current list
 * through getQuote, edits the string and writes it back. Objects whose WCM type is not the ChnlDoc
 * type are ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 分类引用处理
 */
public class ChnlDocLCListener4ClassInfo implements IObjectLCListenerOnAdd, IObjectLCListenerOnDel {

    private final static String SQL_UPD_LINKQUOTE 		= 
			"update WCMDOCUMENT set LINKQUOTE=? where DOCID=?";
    private final static String SQL_UPD_MIRRORQUOTE 		= 
			"update WCMDOCUMENT set MIRRORQUOTE=? where DOCID=?";
    private final static String SQL_GET_LINKQUOTE 		= 
			"select LINKQUOTE from WCMDOCUMENT where DOCID=?";
    private final static String SQL_GET_MIRRORQUOTE 	        = 
			"select MIRRORQUOTE from WCMDOCUMENT where DOCID=?";
    
    public void notifyOnAddObj(BaseObj poObj) throws WCMException {
		// 614 is the WCM type checked before treating the object as a ChnlDoc; other objects are
		// ignored.
		if (poObj == null || ChnlDoc.OBJ_TYPE != poObj.getWCMType()) {
			return;
		}

		ChnlDoc relation = (ChnlDoc)poObj;
		// 模式2更新 LINKQUOTE，模式3更新 MIRRORQUOTE，其余不处理
		switch (relation.getModal()) {
		case 2:
			// The relation's doc id selects the document row, and its channel id is the value
			// recorded in the list.
			addLinkQuote(relation.getDocId(), relation.getChannelId());
			break;
		case 3:
			addMirrorQuote(relation.getDocId(), relation.getChannelId());
			break;
		default:
			break;
		}
    }



    public void notifyOnDelObj(BaseObj poObj, int nEventType) throws WCMException {
		// This is the same type filter as the add path, written here as the literal 614.
		if (poObj == null || 614 != poObj.getWCMType()) {
			return;
		}

		ChnlDoc relation = (ChnlDoc)poObj;

		// 模式2更新 LINKQUOTE，模式3更新 MIRRORQUOTE，其余不处理
		switch (relation.getModal()) {
		case 2:
        	removeLinkQuote(relation.getDocId(), relation.getChannelId());
			break;
		case 3:
	    	removeMirrorQuote(relation.getDocId(), relation.getChannelId());
			break;
		default:
			break;
		}
    }

    /**
     * The four wrappers differ only in which column's select and update pair they pass and whether
     * isAdd is true.
     */
    private void addLinkQuote(int docId, int channelId) throws WCMException {
    	updateQuote(SQL_GET_LINKQUOTE, SQL_UPD_LINKQUOTE, docId, channelId, true);
    }

    private void addMirrorQuote(int docId, int channelId) throws WCMException {
    	updateQuote(SQL_GET_MIRRORQUOTE, SQL_UPD_MIRRORQUOTE, docId, channelId, true);
    }

    private void removeLinkQuote(int docId, int channelId) throws WCMException {
    	updateQuote(SQL_GET_LINKQUOTE, SQL_UPD_LINKQUOTE, docId, channelId, false);
    }

    private void removeMirrorQuote(int docId, int channelId) throws WCMException {
    	updateQuote(SQL_GET_MIRRORQUOTE, SQL_UPD_MIRRORQUOTE, docId, channelId, false);
    }

    /**
     * Quote lists are comma-separated channel ids, for example "5,12". The read and the write use
     * separate connections, so concurrent changes to the same document can overwrite each other.
     */
    private void updateQuote(String getSql, String updateSql, 
    				int docId, int channelId, boolean isAdd) throws WCMException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        DBManager dbm = DBManager.getDBManager();
        try {
            String quote = getQuote(getSql, docId);
            if (isAdd) {
            	if (quote.length() > 0) {
            		// Adding does not check for duplicates, so adding channel 5 to "5" gives
            		// "5,5".
            		quote += "," + channelId;
            	} else {
            		// An empty or NULL column starts the list with this id alone.
            		quote = String.valueOf(channelId);
            	}
            } else {
            	// 只去掉完整匹配的栏目 id
            	quote = ("," + quote).replaceAll("," + channelId + "(?=,|$)", "");
            	// Drops the comma left at the front, so ",15" becomes "15". When nothing remains,
            	// an empty string is written back.
            	if (quote.length() > 0 && quote.charAt(0) == ',') {
            		quote = quote.substring(1);
            	}
            }
            conn = dbm.getConnection();
            pstmt = conn.prepareStatement(updateSql);
            pstmt.setString(1, quote);
            pstmt.setInt(2, docId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
			throw new WCMException(40,I18NMessage.get(ChnlDocLCListener4ClassInfo.class,"ChnlDocLCListener4ClassInfo.label1","更新引用分类失败"),e);
        } finally {
            try {
                if (pstmt != null)
                	pstmt.close();
            } catch (Exception e2) {
            }
			if (conn != null) {
				// freeConnection sits outside the inner try, so an exception from it propagates
				// out of updateQuote.
				dbm.freeConnection(conn);
			}
        }
    }

    private String getQuote(String sql, int docId) throws WCMException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rst = null;
        String quote = "";
        DBManager dbm = DBManager.getDBManager();

        try {
            conn = dbm.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, docId);
            rst = pstmt.executeQuery();
            // Only the first row of the result is read.
            if (rst.next()) {
            	quote = rst.getString(1);
            }
            // A missing row or a NULL column is returned as an empty string, so callers never see
            // null.
            return CMyString.showNull(quote, "");
        } catch (SQLException e) {
			throw new WCMException(40,I18NMessage.get(ChnlDocLCListener4ClassInfo.class,"ChnlDocLCListener4ClassInfo.label2","获取分类引用失败"),e);
        } finally {
			try {
                if (pstmt != null)
                	pstmt.close();
			} catch (Exception e2) {
			}
			if (conn != null) {
				dbm.freeConnection(conn);
			}
		}
    }
}
