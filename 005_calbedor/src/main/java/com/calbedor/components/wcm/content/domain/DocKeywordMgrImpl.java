/*
 * Keeps a per-document keyword table, WCMDOCKEYWORD, and finds related documents through it. Add,
 * update and remove write one row per semicolon-separated keyword, with its 1-based position and
 * the document's site. The related-document queries either run one query per keyword, then drop
 * rows by status, channel and duplicate title, or run one query that ORs all the keywords. The
 * static GET_FROM_TRSSERVER switch changes every method: when it is true, the writes do nothing
 * and the lookups go to the TRS full-text server instead.
 */
package com.calbedor.components.wcm.content.domain;

import com.eprobiti.trs.TRSConnection;
import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.trsserver.DocsFromTRSServer;
import com.calbedor.components.wcm.content.trsserver.TRSToWCMFilter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DocKeywordMgrImpl implements IDocKeywordMgr {

	private static Logger logger = Logger.getLogger(DocKeywordMgrImpl.class);
	
	/**
	 * Placeholder order is DocId, creation timestamp, keyword, keyword order, site id, and
	 * putKeywords fills its args array in exactly that order.
	 */
	private final static String sInsertSQL = 
			"insert into WCMDOCKEYWORD(DocId, DOCCRTIME, DOCKEYWORD, DOCKEYWORDORDER,SITEID)values(?, ?, ?, ?,?)";

	public void addNewDocKeywords(Document doc) throws WCMException {
		if (GET_FROM_TRSSERVER) return;
		if (doc == null) return;
		putKeywords(doc, doc.getKeywords());
	}

	/**
	 * Returns at once for null or blank input. Otherwise it inserts one row per piece of the
	 * semicolon split, numbering the pieces from 1. For example "news; sport" gives ("news",1) and
	 * ("sport",2).
	 */
	private void putKeywords(Document doc, String keywords)
			throws WCMException {
		if (keywords == null || (keywords = keywords.trim()).length() <= 0)
			return;

		DBManager dbMgr = DBManager.getDBManager();
		
		Channel channel = doc.getChannel();
		// A document without a channel is stored under site id 0.
		int siteId = 0;
		if (channel != null){
			siteId = channel.getSiteId();
		}
		Integer iSiteId = new Integer(siteId);		
		// One args array is reused for every row: slots 0, 1 and 4 stay fixed, while slots 2 and 3
		// are overwritten on each pass of the loop below.
		Object[] args = new Object[] { doc.getKey(), doc.getCrTime().toTimestamp(),
				null, null, iSiteId};

		String[] keywordArr = CMyString.split(keywords, ";");
		for (int iii = 0; iii < keywordArr.length; iii++) {
			args[2] = keywordArr[iii].trim();
			args[3] = new Integer(iii+1);
			// Each keyword is a separate update call, so a failure partway leaves the earlier rows
			// inserted.
			dbMgr.sqlExecuteUpdate(new String[] { sInsertSQL }, args);
		}
	}

	/**
	 * If both values are null, nothing happens, and equal values also do nothing. A non-empty old
	 * value that differs is deleted first. A null or empty old value skips the delete and only
	 * inserts. For example, old "a;b" and new "c" deletes both rows, then inserts ("c",1).
	 */
	public void updateDocKeywords(Document doc, String oldKeywords,
			String newKeywords) throws WCMException {
		if (GET_FROM_TRSSERVER) return;
		if ( oldKeywords == null ) {
			if ( newKeywords == null ) {
				return;
			}
		}
		else if(oldKeywords.equals(newKeywords)){
			return;
		}else if( oldKeywords.length() > 0 ){
			removeDocKeywords(doc);
		}
			
		putKeywords(doc, newKeywords);
	}

	/**
	 * Deletes every keyword row of the document by its id; doc must not be null.
	 */
	public void removeDocKeywords(Document doc) throws WCMException {
		if (GET_FROM_TRSSERVER) return;
		DBManager dbMgr = DBManager.getDBManager();
		dbMgr.sqlExecuteUpdate(new String[] { 
			"delete from WCMDOCKEYWORD where DocId=?" }, 
			new int[] { doc.getId() });
	}

	/**
	 * This static, mutable switch is shared by every instance and every thread; it decides whether
	 * the TRS server or the database is used.
	 */
	public static boolean GET_FROM_TRSSERVER = false ;
	/**
	 * In the TRS branch only selProps, max and the document's keywords are used, and page 1 is
	 * requested. The database branch returns documents other than doc that share a keyword,
	 * gathered keyword by keyword in the order they are listed. A max of zero or less becomes 100.
	 */
	public Documents getRelatedDocumentsByKeywords(Document doc, int max,
			String selProps, int[] statusIds, boolean includingOtherSite , ArrayList didArray) throws WCMException {
		if(GET_FROM_TRSSERVER){
			WCMFilter filter =new WCMFilter();	
			filter.setSelect(selProps);
			filter.setPageSize(max);
			String keywords = doc.getKeywords();
			return getAllRelatedDocumentsByKeywordsFromTRSServer(keywords,filter,1);
		}
		User user = User.getSystem();
		
		Documents returnedDocs = new Documents(user);
		
		if(max <= 0)
			max = 100;
		// didArray is modified in place: the current title and each accepted title are added to
		// it, so a caller can share it across calls to avoid repeats.
		ArrayList docTitleArray = didArray;
		if( docTitleArray == null ){
			docTitleArray = new ArrayList(max);
		}
		//增加当前文档
		docTitleArray.add(doc.getTitle().trim());
		
		//获得文档的关键字
		String keywords = doc.getKeywords();
		if (keywords == null || (keywords = keywords.trim()).length() <= 0)
			return returnedDocs;
		
		//增加查询条件
		StringBuffer whereBuffer = new StringBuffer("DocId<>? AND ");
		whereBuffer.append("DocKeyword=?");
		if(!includingOtherSite) {
			Channel channel = doc.getChannel();
			if(channel != null)
				whereBuffer.append(" AND SiteId=" + channel.getSiteId());
		}
		if(selProps != null)
			selProps = selProps.replaceAll("WCMDocument.DOCID", "DOCID");
		WCMFilter filter = new WCMFilter("WCMDocKeyword",
				"/*+index WCMDOCKEYWORD_IX_KEY_DOCID*/ "+whereBuffer.toString(),
				"DocKeywordOrder, DocCrTime desc", selProps);
		//添加关键字参数
		filter.addSearchValues(0,doc.getId());
		// Thirty extra rows are fetched because the filtering below can discard some of them.
		filter.setMaxRowNumber(max+30);//多获得一些
		String[] keywordArr = CMyString.split(keywords, ";");
		for (int i = 0; i < keywordArr.length; i++) {
			String keyword = keywordArr[i].trim();
			if (keyword.length() <= 0)
				continue;
			filter.addSearchValues(1,keyword);
			DebugTimer debugTimer = new DebugTimer();
			
			debugTimer.start();
			Documents tempDocs = null;
			
			tempDocs = Documents.openWCMObjs(user,filter);
			
			debugTimer.stop();
			
			if(logger.isDebugEnabled()) {
				logger.debug("query reldocuments of [DocId=" + doc.getId() + "] by keyword[" + keywordArr[i] + "] Info:");
				logger.debug("use [" + debugTimer.getTime() + "]ms!");
				logger.debug("size=[" + tempDocs.size() + "]!");
				logger.debug(filter);
			}
			debugTimer.start();
			// The page size and buffer are set to the full row count so that getAt can reach every
			// fetched row.
			int index = tempDocs.size();
			tempDocs.setPageSize(index);
			tempDocs.setMaxBufferSize(index);
			
			// The loop walks backwards so that removeAt does not shift the rows it has not yet
			// visited.
			for (int iii = index - 1; iii >= 0; iii--) {
				Document dTemp = (Document) tempDocs.getAt(iii);
				// A row is kept only if its status is in statusIds (any status, when that is null
				// or empty) and its DocChannel is positive.
				if (dTemp != null && isInRange(dTemp.getStatusId(), statusIds) && 
						dTemp.getPropertyAsInt("DocChannel",0) > 0){
					String curTitle = dTemp.getTitle().trim();
					if(logger.isDebugEnabled())
						logger.debug(iii +":" + curTitle);
					// Duplicates are judged by trimmed title, against the current document, the
					// caller's list and earlier keywords.
					if(docTitleArray.contains(curTitle)) {
						if(logger.isDebugEnabled())
							logger.debug("already exists!");
						tempDocs.removeAt(iii, false);
					} else {
						docTitleArray.add(curTitle) ;
					}
				} else {
					tempDocs.removeAt(iii, false);
				}
			}
			
			debugTimer.stop();
			
			if(logger.isDebugEnabled()) {
				logger.debug("filter reldocuments by keyword[" + keywordArr[i] + "] Info:");
				logger.debug("use [" + debugTimer.getTime() + "]ms!");
			}
			
			if (tempDocs.isEmpty())
				continue;
			
			int temp = returnedDocs.size() + tempDocs.size();
			returnedDocs.setMaxBufferSize(temp);
			returnedDocs.addWith(tempDocs);
			// The limit is checked only after a whole batch is appended, so the result can exceed
			// max. For example, with max 10, a total of 8 plus a batch of 5 returns 13.
			if (returnedDocs.size() >= max)
				break;
		}
		return returnedDocs;
	}

	/**
	 * Builds a single query for documents whose channel is positive and whose status is not
	 * negative. Each must have at least one keyword row, other than docId, that matches any of the
	 * keywords. The caller's filter is merged in before the query is opened.
	 */
	public Documents getAllRelatedDocumentsByKeywords(String keywords,
			int docId, WCMFilter filter) throws WCMException{
		if (GET_FROM_TRSSERVER){
			return getAllRelatedDocumentsByKeywordsFromTRSServer(keywords,filter,1);
		}
		
		User user = User.getSystem();
		
		Documents returnedDocs = new Documents(user);

		//获得文档的关键字
		if (keywords == null || (keywords = keywords.trim()).length() <= 0)
			return returnedDocs;
		
		String[] keywordArr = CMyString.split(keywords, ";");
		//增加查询条件
		WCMFilter keywordFilter = new WCMFilter("","","DOCID desc");
		keywordFilter.addSearchValues(0,docId);
		// The capacity is only a size estimate for the growing where text.
		StringBuffer whereBuffer = new StringBuffer(10 + 42*keywordArr.length);
		whereBuffer.append("WCMDocKeyword.DOCID<>?");
		whereBuffer.append(" AND ");
		whereBuffer.append("(WCMDocKeyword.DOCKEYWORD=?");
		int parCount = 1 ;
		// The first piece is bound to parameter 1 as it is. Later pieces are trimmed, blank ones
		// are skipped, and the rest take indices 2, 3 and so on, so the placeholders stay in line.
		// For example, "a;;b" binds a to 1 and b to 2.
		keywordFilter.addSearchValues(parCount,keywordArr[0]);
		for(int i=1;i<keywordArr.length;i++){
			String keyword = keywordArr[i].trim();
			if ( keyword.length() <= 0 ){
				continue;
			}
			parCount ++;
			whereBuffer.append(" OR");
			whereBuffer.append(" WCMDocKeyword.DOCKEYWORD=?");
			
			keywordFilter.addSearchValues(parCount,keyword);
		}
		whereBuffer.append(")");
		// Matching runs inside a correlated EXISTS subquery, so a document that matches several
		// keywords still appears only once.
		keywordFilter.setWhere("DocChannel>0 and DocStatus>=0 and "+
				"exists(select DocId from WCMDocKeyword where "+
			"WCMDocument.DOCID=WCMDocKeyword.DOCID and "+
				whereBuffer.toString()+")");
		
		keywordFilter.mergeWith(filter);
		if(logger.isDebugEnabled()){
			logger.debug("=====The filter of get reldocuments======");
			logger.debug(keywordFilter);
		}
		return Documents.openWCMObjs(user,keywordFilter);
	}
	
	
	/**
	 * Queries the TRS server on the DocKeywords column, ordered newest publishdate first. page is
	 * passed as the start row, and the page size falls back to 20 when it is not positive. A blank
	 * key, or one with no usable terms, returns an empty Documents.
	 */
	public Documents getAllRelatedDocumentsByKeywordsFromTRSServer(String key,
            WCMFilter filter, int page)
                    throws WCMException {
        if(CMyString.isEmpty(key))
            return new Documents(null);
        int pageSize = filter.getPageSize();// 获取当前的分页数
        if (pageSize <= 0)
            pageSize = 20;
        int startRow = page;
        TRSConnection.setCharset(3, false);
        DocsFromTRSServer docTrsServer = (DocsFromTRSServer) DreamFactory
                .createObjectById("DocsFromTRSServer");
        TRSToWCMFilter filter2 = new TRSToWCMFilter();
        filter2.setIDFieldName(DocsFromTRSServer.getTRSDocIdDBName());
        // 得到当前filter的Select字段
        String strSelect = filter.getSelect();
        // TRSServer 中使用的Select字段
        String strTRSSelect;
	// With no select list, a default field set is used. On the TRS side the same list uses the TRS
	// id field in place of docid.
	if (CMyString.isEmpty(strSelect)) {
        	strSelect = "docid,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl";
        	strTRSSelect = DocsFromTRSServer.getTRSDocIdDBName() + ","
        			+ "doctitle,docchannel,docauthor,"
        			+ "crtime,cruser,docstatus,doctype,dockeywords,docsource,"
        			+ "docreltime,docpuburl";
        } else
        	strTRSSelect = CMyString.replaceStr(strSelect.toUpperCase(), "DOCID",
                    DocsFromTRSServer.getTRSDocIdDBName());
        filter2.setTRSFrom(DocsFromTRSServer.getTRSDocDBName());
        filter2.setSelect(strSelect,strTRSSelect);
        //只查询当前文档的关键字
        key=key.replaceAll("[,；，\\s]",";");
        String keyArr[]=key.split(";");
        StringBuffer strbfWhere = new StringBuffer();
        for (int i = 0; i < keyArr.length; i++) {
        	
        	if(CMyString.isEmpty(keyArr[i]))continue;
        	
        	strbfWhere.append(keyArr[i]);
            strbfWhere.append(" or ");
		}
        if (strbfWhere.length() == 0)
            return new Documents(null);
        // Removes the trailing four-character " or ", so "a or b or " becomes "a or b".
        strbfWhere.setLength(strbfWhere.length()-4);
        filter2.setTRSWhere(strbfWhere.toString());
        filter2.setDefaultCols("DocKeywords") ;
        filter2.setTRSOrder("-publishdate");
        DebugTimer timer = new DebugTimer();
        timer.start();
        
        Documents docs = docTrsServer.openDocs(null, filter2, startRow,
                pageSize);
        timer.stop();
        logger.debug("documents.size():"+docs.size()+" use [" + timer.getTime() + "]ms!");
        return docs;
	}
	/**
	 * A null or empty range accepts every value; otherwise the value must equal one of the
	 * entries.
	 */
	private boolean isInRange(int nValue, int[] nRange) {
		if (nRange == null || nRange.length == 0)
			return true;
		for (int i = 0; i < nRange.length; i++) {
			if (nValue == nRange[i])
				return true;
		}
		return false;
	}

}
