/*
 * Builds the list of related documents for the document being published, driven by the MODE, NUM,
 * CHNLID, MULTISITE and SORTBYRELTIME tag attributes. It takes explicit relations from wcmrelation
 * in their stored sern order, or documents that share one of the current document's
 * semicolon-separated keywords, or both, up to NUM in total. Each candidate id is loaded through
 * loadDoc, which drops ids whose document row lacks docstatus 10 and titles already taken. One
 * connection and one shared title set serve the whole call. When sorting is asked for, SimpleDoc
 * entries collected along the way are ordered by SimpleDocComparator and written back as the id
 * order of the result.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Collects the documents related to the current document, by explicit relations and/or by keywords.
 */
class RelNewsHelper{

    /**
     * Used when the tag gives no NUM attribute; getDocuments counts this value down once per
     * accepted document.
     */
    private static final int MAX_NUM_DEFAULT = 20;
    
    /**
     * Maps a MODE attribute, ignoring case, to the number that selects a branch in getDocuments.
     * An unknown name falls back to 30, the USERDEF branch.
     */
    private static class ModeHelper{
    	private static Map MODES = new HashMap(4);
    	static{
			MODES.put("USERDEF", new Integer(30));
			MODES.put("RELWORDS", new Integer(20));
			MODES.put("KEYWORDS", new Integer(10));
			MODES.put("ALL", new Integer(0));    		
    	}
    	
    	/**
    	 * The name must be non-null because it is upper-cased before the lookup; getDocuments
    	 * first turns an empty MODE into USERDEF. For example "keywords" gives 10 and "foo" gives
    	 * 30.
    	 */
    	static int getMode(String name){
    		Integer value = (Integer)MODES.get(name.toUpperCase());
    		if ( value != null )
    			return value.intValue();
    		else
    			return 30;//USERDEF
    	}
    }
    
    /**
     * Returns null only in the KEYWORDS and RELWORDS modes when the document has no keywords;
     * otherwise it returns a Documents object, which may be empty. If _sDocFields is given it
     * replaces the default column list of the per-document query, and it must include doctitle,
     * which loadDoc reads by name.
     */
    public static Documents getDocuments(PublishTagContext _context, String _sDocFields) throws WCMException{
    	Document doc = null;
        IPublishElement upperHost = _context.getUpperHost();
        // The tag is only valid inside a content element; any other host aborts with a
        // WCMException whose message includes that host's info.
        if ( !(upperHost instanceof IPublishContent) )
            throw new WCMException("TRS_RELNEWS\u53ea\u80fd\u5e94\u7528\u5230\u6587\u6863\u4e0a!\u5f53\u524d\u5bf9\u8c61\u662f[" + upperHost.getInfo() + "]");
        try{
        	doc = (Document)upperHost.getSubstance();
        }catch(ClassCastException ex){
            // A content whose substance is not a Document is reported the same way, with the cast
            // failure kept as the cause.
            throw new WCMException("TRS_RELNEWS\u53ea\u80fd\u5e94\u7528\u5230\u6587\u6863\u4e0a!\u76f8\u5173\u5bf9\u8c61\u662f\uff1a[" + upperHost.getSubstance() +"]", ex);
        }
        
        String sMode = _context.getAttribute("MODE");
        if (CMyString.isEmpty(sMode))
        	sMode = "USERDEF";
        
        int nDocId = doc.getId(), nMaxNum = _context.getAttribute("NUM", MAX_NUM_DEFAULT);
        boolean zRelation = false;
        String sWords = doc.getKeywords();
        String[] arWords = null;
        // ALL uses relations, plus keywords when there are any. KEYWORDS and RELWORDS both use
        // only keywords and return early when there are none. USERDEF uses only relations.
        switch(ModeHelper.getMode(sMode)){
        	case 0://ALL
        		zRelation = true;
        		if (!CMyString.isEmpty(sWords))
        			arWords = sWords.split(";");
        		break;
        	case 10://KEYWORDS
        	case 20://RELWORDS
        		if (CMyString.isEmpty(sWords))
        			return null;
        		arWords = sWords.split(";");
        		break;
        	case 30://USERDEF
        		zRelation = true;
        		break;
        	default:
        		break;
        }
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;
        DBManager dbmanager = DBManager.getDBManager();
        PreparedStatement pstmt4Doc = null;
        String relationSql = "select relation.reldocid,entity.modal,entity.chnlid"
                + " from wcmrelation relation, wcmchnldoc entity"
                + " where entity.chnlid=relation.channelid and entity.docid=relation.reldocid and entity.docstatus=10"
                + " and relation.docid=? order by relation.sern asc";
        
        // By default keyword matches are limited to documents whose srcsiteid is the page's root.
        // MULTISITE=true sets the site to 0, so no site filter is added.
        int nSiteId = _context.getPageFolder().getRoot().getId();
        if (_context.getAttribute("MULTISITE", false))
            nSiteId = 0;
        
        int nChnlId = 0;
        // CHNLID is either "self" in any case, meaning the page's folder, or a numeric id. A value
        // that fails to parse is ignored and leaves the site filter in effect.
        String sChnlId = _context.getAttribute("CHNLID");
        if (!CMyString.isEmpty(sChnlId)){
            if ( "self".equals(sChnlId.toLowerCase()) ){
                nChnlId = _context.getPageFolder().getId();
            }else{
                try{nChnlId = Integer.parseInt(sChnlId);}
                catch(Exception ex){}
            }
        }
        
        // restrict keyword matches to the given channel, otherwise to the current site
        String keywordSql = "select relkeywords.docid from wcmdockeyword relkeywords,wcmchnldoc entity where ";
        keywordSql += "relkeywords.docid=entity.docid and entity.docstatus=10 and relkeywords.dockeyword=? ";
        // The placeholders appended here must be bound in the same order in the keyword loop: the
        // keyword first, then the channel id or the site id, or nothing more when both are 0.
        if ( nChnlId > 0 )
            keywordSql += " and entity.chnlid=?";
        else if ( nSiteId > 0 )
            keywordSql += " and entity.srcsiteid=?";
        keywordSql += " order by relkeywords.doccrtime desc,relkeywords.dockeywordorder asc";
        
        // The per-document query only returns rows with docstatus 10, matching the status filter
        // on wcmchnldoc in the other two queries.
        String docsql = "select ";
        if (CMyString.isEmpty(_sDocFields))
        	docsql += "docid,doctitle,cruser,crtime,docreltime,titlecolor,doctype,doclink,docfilename,docchannel";
        else
        	docsql += _sDocFields;
        docsql += " from wcmdocument where docid=? and docstatus=10";
        // Shared by every loadDoc call in this request, so a title appears at most once across
        // relations and keyword matches; it is cleared in finally.
        Set duptitleSet = new HashSet(nMaxNum);
        int ix = 1;
        try {
            conn = dbmanager.getConnection();
            pstmt4Doc = conn.prepareStatement(docsql);
            Documents docs = new Documents(User.getSystem());
            List result4sort = new ArrayList(nMaxNum); 
            // With SORTBYRELTIME, a key and a release time are kept for each accepted document, so
            // the order can be rebuilt after both phases.
            boolean zSorted = _context.getAttribute("SORTBYRELTIME", false);
            if (zRelation){
	            pstmt = conn.prepareStatement(relationSql); 
	            // Up to twice NUM relation rows are read, which leaves room for rows that loadDoc
	            // rejects.
	            pstmt.setFetchSize(nMaxNum);
	            pstmt.setMaxRows(nMaxNum+nMaxNum);
	            pstmt.setInt(ix++, nDocId);
	            rs = pstmt.executeQuery();
	            // Stops when the rows run out or when NUM documents have been accepted; rejected
	            // rows do not use up a slot.
	            while (rs.next() && nMaxNum>0){
	            	pstmt4Doc.setInt(1, rs.getInt(1));
	            	Document document = loadDoc(pstmt4Doc, duptitleSet);
	            	if (document != null ){
	                    Hashtable props = document.getProperties();
	                    // The relation's modal value and channel id are stored as the MODAL and
	                    // FOLDERID properties of each related document; keyword matches get
	                    // neither.
	                    props.put("MODAL", rs.getObject(2));
	                    props.put("FOLDERID", rs.getObject(3));
	                    docs.addElement(document);
                        if (zSorted){
	                        CMyDateTime dtreltime = document.getReleaseTime();
	                        // A missing or null release time is recorded as 0, which
	                        // SimpleDocComparator places before every real time.
	                        long relt = 0;
	                        if (dtreltime != null && !dtreltime.isNull())
	                        	relt = dtreltime.getTimeInMillis();
	                        result4sort.add(new SimpleDoc(document.getKey(), relt));
	                    }
	                    nMaxNum--;                	
	            	}
	            }
	            pstmt.close();
	            rs.close();
            }
            // Keywords are only tried while slots remain. For example, with NUM 5 and three
            // relations accepted, two slots are left and each keyword query reads at most four
            // rows.
            if (nMaxNum > 0 && arWords != null && arWords.length > 0){
                pstmt = conn.prepareStatement(keywordSql);
                int len = arWords.length;
                for (int i=0; i<len && nMaxNum>0; i++){
                	// The parameter index restarts for each keyword because the same statement is
                	// reused with fresh bindings.
                	ix = 1;
                    // fetch extra rows, since duplicates and the current document are skipped
                    pstmt.setFetchSize(nMaxNum + nMaxNum);
                    pstmt.setMaxRows(nMaxNum + nMaxNum);
                    
                    pstmt.setString(ix++, arWords[i]);
                    if ( nChnlId > 0 )
                        pstmt.setInt(ix++, nChnlId);
                    else if ( nSiteId > 0)
                        pstmt.setInt(ix++, nSiteId);
                    rs = pstmt.executeQuery();
                    int nId = 0;
                    while (rs.next() && nMaxNum>0){
                        nId = rs.getInt(1);
                        // Skips ids already in the result and the document being published. Within
                        // one keyword, rows arrive in descending doccrtime order, then by
                        // dockeywordorder.
                        if ( docs.indexOf(nId) == -1 && nId != nDocId){
                            pstmt4Doc.setInt(1, nId);
                            Document document = loadDoc(pstmt4Doc, duptitleSet);
                            // An id without a docstatus 10 row, or one with a repeated title, uses
                            // up no slot.
                            if ( document == null )
                                continue;
                            docs.addElement(document);
                            nMaxNum--;
                            if (zSorted){
                                CMyDateTime dtreltime = document.getReleaseTime();
                                long relt = 0;
                                if (dtreltime != null && !dtreltime.isNull())
                                	relt = dtreltime.getTimeInMillis();
                                result4sort.add(new SimpleDoc(document.getKey(), relt));
                            }
                        }
                    }//end while
                    rs.close();
                }//end for
            }//end if
            // The collected entries are sorted by release time, oldest first with undated ones at
            // the front. The id list taken from docs is then cleared and refilled with their keys
            // in that order.
            if (zSorted){
                Collections.sort(result4sort, new SimpleDocComparator());
                Vector idlist = docs.getIdList();
                idlist.clear();
                int size = result4sort.size();
                for (int i=0; i<size; i++)
                	idlist.add(((SimpleDoc)result4sort.get(i))._key);
                result4sort.clear();
            }
            return docs;
        }catch (WCMException ex) {
        	throw ex;
        }catch (Exception ex) {
        	throw new WCMException(40, "\u83b7\u53d6\u76f8\u5173\u6587\u6863\u5931\u8d25", ex);
        }finally {
            // The statements and result set are closed quietly, and the connection is returned to
            // the DBManager, whether the method returned or threw.
            if ( rs != null )
                try {rs.close();} catch (Exception ex) {}
            if ( pstmt != null )
                try {pstmt.close();} catch (Exception ex) {}
            
            if ( pstmt4Doc != null )
                try { pstmt4Doc.close();} catch (Exception ex) {}
            if ( conn != null )
                dbmanager.freeConnection(conn);
            duptitleSet.clear();
        }
    }
    

	/**
	 * Loads the document selected by the prepared statement, skipping titles already seen.
	 * 
	 * @param pstmt4Doc
	 * @param duptitleSet
	 * @throws SQLException
	 * @throws WCMException
	 */
	protected static Document loadDoc(PreparedStatement pstmt4Doc, Set duptitleSet) throws SQLException, WCMException{
		// The caller binds the document id on pstmt4Doc and keeps ownership of the statement; only
		// the result set is closed here, and only its first row is read. Returns null when there
		// is no row or when the row's doctitle is already in duptitleSet. Otherwise the title is
		// recorded before the Document is filled, so a later document with the same title is
		// rejected. Because a HashSet holds null, two documents with a null title also count as
		// duplicates.
		ResultSet rs = null;
		try{
		    rs = pstmt4Doc.executeQuery();
			Document doc = null;
			if ( rs.next() ){
                String doctitle = rs.getString("doctitle");
                if ( duptitleSet.contains(doctitle) ) return null;
                duptitleSet.add(doctitle);
                doc = new Document();
				doc.readFromRs(rs, null);
			}
			return doc;
		}finally{
			if (rs != null){
				try{rs.close();}catch(Exception ex){}
			}
		}
	}
	
    /**
     * Builds a comma separated list of SQL placeholders.
     * 
     * @param length - number of placeholders
     * @return
     */
    protected static String makeMark(int length){
    	// Returns length placeholders separated by commas, so 3 gives "?,?,?". Both 1 and 0 give a
    	// single "?" because the buffer starts with one mark, and a negative length makes the
    	// StringBuffer constructor throw.
    	if (length == 1)
    		return "?";
    	StringBuffer buff = new StringBuffer(length+length);
    	buff.append('?');
    	for(int i=1; i<length; i++)
    		buff.append(",?");
    	return buff.toString();
    }
}
