/*
 * Keeps a WCMDOCKEYWORD table in step with each document's semicolon-separated keywords and finds
 * related documents through that table. Adding a document splits its keyword string and inserts
 * one row per keyword with a 1-based order, the site id and the release or creation time. Updating
 * deletes the document's rows and inserts them again, and removing deletes them by document id.
 * Two lookups read the table back: one queries keyword by keyword and filters each batch in
 * memory, the other builds one OR query against the document table. When the static
 * GET_FROM_TRSSERVER flag is set, every write returns at once and both lookups go to the TRS
 * search server instead.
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
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DocKeywordMgrImpl implements IDocKeywordMgr {
    private static Logger logger =Logger.getLogger(DocKeywordMgrImpl.class);
    /**
     * The column order (DocId, time, keyword, order, site id) matches the five slots of
     * pInsertArgs filled in putKeywords.
     */
    private static final String sInsertSQL = "insert into WCMDOCKEYWORD(DocId, DOCCRTIME, DOCKEYWORD, DOCKEYWORDORDER,SITEID)values(?, ?, ?, ?,?)";
    	
	//在TRS服务中取文档相关信息
	public static boolean GET_FROM_TRSSERVER = false;
	
    @Override
    public void addNewDocKeywords(Document _document)throws WCMException {   
    	//如果设置从TRS取文档信息，
    	//本地不需同步关键字表信息
    	if(GET_FROM_TRSSERVER){
    		return;
    	}
    	// A null document writes nothing; a null or blank keyword string is caught later, in
    	// putKeywords.
    	if(_document==null)return;
        String sKeywords = _document.getKeywords(); 
        putKeywords(_document,sKeywords);
    }
    
    //关键字可以是一个或多个，每个用“;”连接
    private void putKeywords(Document _document,String _sKeywords)throws WCMException{
    	// A null or blank string writes no rows; the trim also drops outer spaces before the
    	// split.
    	if(_sKeywords==null || (_sKeywords=_sKeywords.trim()).length()<=0)return;
    	DBManager dbMgr = DBManager.getDBManager();   	
    	Channel docChannel = _document.getChannel();
    	// A document without a channel is stored with site id 0.
    	int nSiteId = 0;
    	if(docChannel!=null)nSiteId = docChannel.getSiteId();
    	Integer iSiteId = new Integer(nSiteId);
    	// One argument array serves every row: slots 0 and 1 are set once, and slots 2 to 4 are
    	// overwritten before each insert.
    	Object[] pInsertArgs = new Object[5];
    	pInsertArgs[0]=_document.getKey();
    	CMyDateTime dtTime = _document.getReleaseTime();
    	// The row time is the release time, falling back to the creation time when the release
    	// time is null or unset.
    	if(dtTime==null||dtTime.isNull()){
    		dtTime=_document.getCrTime();
    	}
    	pInsertArgs[1]=dtTime.toTimestamp();
    	// For example "news; sport" inserts "news" with order 1 and then "sport" with order 2,
    	// each by a separate update call.
    	String[] pKeywords = CMyString.split(_sKeywords,";");
    	for(int i=0;i<pKeywords.length;i++){
    		pInsertArgs[2]=pKeywords[i].trim();
    		pInsertArgs[3]=new Integer(i+1);	//第一关键词序号为1
    		pInsertArgs[4]=iSiteId;
        	dbMgr.sqlExecuteUpdate(new String[]{sInsertSQL},pInsertArgs);
    	}    	
    }
    
    @Override
    public void updateDocKeywords(Document _document, String _sOldKeywords,
			String _sNewKeywords) throws WCMException {   	
    	//如果设置从TRS取文档信息，
    	//本地不需同步关键字表信息  	
    	if(GET_FROM_TRSSERVER){
    		return;
    	}
		// Cases: old and new both null do nothing; old null with new set only inserts; equal
		// strings do nothing; an empty old string skips the delete; any other change deletes and
		// then reinserts.
		if(_sOldKeywords==null){
			if(_sNewKeywords==null)return;
		}else{
			if(_sOldKeywords.equals(_sNewKeywords))return;  
			// The delete goes by document id, so it clears every row of the document, not only the
			// keywords in the old string.
			if(_sOldKeywords.length()>0)removeDocKeywords(_document);
		}
		// A null or blank new string stops inside putKeywords, so the document is left with no
		// keyword rows.
		putKeywords(_document,_sNewKeywords);
	}

	@Override
	public void removeDocKeywords(Document _document) throws WCMException {  
    	//如果设置从TRS取文档信息，
    	//本地不需同步关键字表信息
    	if(GET_FROM_TRSSERVER){
    		return;
    	}
    	String sDeleteDocKeywordsSQL ="delete from WCMDOCKEYWORD where DocId=?";
        DBManager dbMgr = DBManager.getDBManager();
        dbMgr.sqlExecuteUpdate(new String[]{sDeleteDocKeywordsSQL},
                new int[]{_document.getId()});
    }
    
	/**
	 * 根据文档包含的关键字查询相关文档集合
	 * @param _document	文档对象，不可能为null
	 * @param _nMaxSize 查询结果的最大数量(小于等于0时取100)
	 * @param _sSelectFields 需要的字段数组 格式："id,title"等
	 * @param _pFilterStatusId 过滤相关文档的状态
	 * @param _bMultiSite 当前和相关文档是否可以不在同一站点，若不可以，那么不在当前站点的记录也会被过滤。
	 * @param _arExistDocumentTitles 已存在的相关文档标题列表(即不能再出现在结果集中)，如果不需要过滤，则设置为null
	 * 			用于从查询结果集中去掉对应记录
	 * @param bRemoveRepeatTitle 是否去除重复（相同标题）的记录
	 * @return	Documents
	 * @throws WCMException
	 */
	@Override
	public Documents getRelatedDocumentsByKeywords(Document _document,
			int _nMaxSize,String _sSelectFields,
			int[] _pFilterStatusId, boolean _bMultiSite, 
			ArrayList _arExistDocumentTitles,boolean bRemoveRepeatTitle) throws WCMException {
		// In TRS mode only the select fields and the size limit are passed on, and page 1 is
		// fetched; the status, site, title-exclusion and repeated-title arguments are not applied
		// on this path.
		if(GET_FROM_TRSSERVER){
			WCMFilter filter = new WCMFilter();
			filter.setSelect(_sSelectFields);
			filter.setPageSize(_nMaxSize);
			return getAllRelatedDocumentsByKeywordsFromTRSServer(_document.getKeywords(),
					filter,1);
		}
		User currUser = User.getSystem();
		Documents relDocuments = new Documents(currUser);
		int nMaxSize = _nMaxSize;
		// A zero or negative limit becomes 100.
		if(nMaxSize<=0)nMaxSize=100;
		ArrayList arExistDocumentTitles = _arExistDocumentTitles;
		// The caller's list is changed in place: it gets the current title and, when
		// bRemoveRepeatTitle is set, every title accepted below. The current title is added even
		// when the document has no keywords.
		if(arExistDocumentTitles==null){
			arExistDocumentTitles = new ArrayList(nMaxSize);
		}
		
		//将当前文档也设为存在类
		arExistDocumentTitles.add(_document.getTitle().trim());
		String sKeywords = _document.getKeywords();
		if(sKeywords==null || (sKeywords=sKeywords.trim()).length()<=0){
			return relDocuments;
		}
		
        // One placeholder, bound to a different keyword on each pass of the loop below.
        StringBuffer sbWhere =new StringBuffer("DocKeyword=?");	 
        // The site condition is added only when the channel is known; a document without a channel
        // searches all sites.
        if(!_bMultiSite){
        	//不允许多个站点，只找到当前站点的相关文档
        	Channel docChannel = _document.getChannel();
        	if(docChannel!=null)
        		sbWhere.append(" AND SiteId=").append(docChannel.getSiteId());
        }       
        // The query runs on WCMDocKeyword, so a WCMDocument-qualified DOCID is cut down to the
        // plain column name.
        if(_sSelectFields!=null)_sSelectFields=_sSelectFields.replaceAll("WCMDocument.DOCID","DOCID");
		// Within one keyword, rows come by keyword order ascending and then by newest document
		// creation time.
		WCMFilter filter = new WCMFilter("WCMDocKeyword",sbWhere.toString(),
			"DocKeywordOrder, DocCrTime desc",_sSelectFields);
		// Each keyword query asks for 30 rows beyond the limit, leaving headroom for the rows that
		// the in-memory filters below drop.
		filter.setMaxRowNumber(nMaxSize+30);
		String[] pKeywords = CMyString.split(sKeywords,";");
		// Each pass binds the next keyword and runs a new query, and its filtered rows are
		// appended to the result in keyword order.
		for(int i=0;i<pKeywords.length;i++){
			//取出该关键字对应的文档列表
			filter.addSearchValues(0,pKeywords[i].trim());
			DebugTimer timer = new DebugTimer();
			timer.start();	
			Documents documents = Documents.openWCMObjs(currUser,filter);
			if (logger.isDebugEnabled()) {
				logger.debug("从数据库中查询到记录总数为："+documents.size());
			}
			//去除当前文档
			documents.remove(_document.getId(),false);
			timer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("query reldocuments of [DocId="+_document.getId()+"] by keyword["+pKeywords[i]+"] Info:");
				logger.debug("use ["+timer.getTime()+"]ms!");
				logger.debug("size=["+documents.size()+"]!");
				logger.debug(filter);
			}
			//对得到的结果集进行二次过滤
			timer.start();
			int nSize = documents.size();
			//为了提高效率，将对象缓存为最大值
			documents.setPageSize(nSize);
			documents.setMaxBufferSize(nSize);
			// Walking from the last index down means removeAt(j) never shifts a row that has not
			// yet been visited.
			for(int j=nSize-1;j>=0;j--){
				Document document = (Document)documents.getAt(j);
				if (logger.isDebugEnabled()) {
					logger.debug("开始遍历相关文档:"+j);
				}				
				boolean bGetElementByDatabase = false;
				
				// A null entry is reloaded by its id; the row is dropped when it has no id (-1,
				// also when getIdAt throws) or no document is found.
				if (document == null ) {
					if (logger.isDebugEnabled()) {
						logger.debug("从集合中获取（documents.getAt(j)）到的元素为null，将根据文档id=documents.getIdAt(j)去数据库中查询");
					}
					int nDocId = -1;
					try{
						nDocId = documents.getIdAt(j);
					}catch(Exception e){
						
					}
					if(nDocId==-1){
						documents.removeAt(j,false);
						
						if (logger.isDebugEnabled()) {
							logger.debug("该条记录不合法：没有主键id值.");
						}
						continue;
					}
					document = Document.findById(nDocId);
					if (document == null ) {
						//将该记录删除
						documents.removeAt(j,false);	
						
						if (logger.isDebugEnabled()) {
							logger.debug("该条记录不合法：相关文档对象为null[docid="+nDocId+"]");
						}
						continue;
					}
					bGetElementByDatabase = true;					
				}
				if (logger.isDebugEnabled()) {
					logger.debug("当前相关文档[docid="+ document.getId()+"]标题为：["+document.getTitle()+"]");
				}				
				//状态过滤	
				if((!isInRange(document.getStatusId(),_pFilterStatusId))){
					if (logger.isDebugEnabled()) {
						logger.debug("该条记录不合法：当前相关文档对象状态值[statusId="+document.getStatusId()+"]不在指定范围内:"+_pFilterStatusId);
					}
					//将该记录删除
					documents.removeAt(j,false);	
					continue;
				}
				

				// A missing DocChannel reads as 0, so rows without a positive channel are dropped.
				if (document.getPropertyAsInt("DocChannel",0)<=0 ) {
					if (logger.isDebugEnabled()) {
						logger.debug("该条记录不合法：当前相关文档对象的DocChannel字段值["+document.getPropertyAsInt("DocChannel",-1)+"]小于0");
					}
					//将该记录删除
					documents.removeAt(j,false);	
					continue;
				}
				// Titles are compared trimmed and exactly. Because the loop runs backwards, the
				// highest index with a given title wins, and later keyword batches drop titles
				// already accepted.
				if(bRemoveRepeatTitle){
					String sTitle = document.getTitle().trim();
					if (logger.isDebugEnabled()) {
						logger.debug(j+":"+sTitle);
					}
					if(arExistDocumentTitles.contains(sTitle)){
						if (logger.isDebugEnabled()) {
							logger.debug("already exists!");
						}
						//去掉对应对象
						documents.removeAt(j,false);	
						continue;
					}
					arExistDocumentTitles.add(sTitle);
				}
				// The reloaded document is appended at the end; since j only decreases, the loop
				// never visits it again.
				if(bGetElementByDatabase){
					//在缓存中替换新取到的数据对象
					documents.removeAt(j,false);	
					documents.addElement(document);
				}
			}
			timer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("filter reldocuments by keyword["+pKeywords[i]+"] Info:");
				logger.debug("use ["+timer.getTime()+"]ms!");
				logger.debug("过滤后得到的有效文档数为："+documents.size());
			}
			if(!documents.isEmpty()){
				relDocuments.setMaxBufferSize(relDocuments.size()+documents.size());
				relDocuments.addWith(documents);
				// The limit is checked only after a whole batch is added, so the result can exceed
				// it: with a limit of 100, batches of 90 and 25 return 115.
				if(relDocuments.size()>=nMaxSize)break;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("获取到的有效相关文档总数为:"+relDocuments.size());
		}			
		return relDocuments;
	}

    /**
     * Runs one query on WCMDocument for documents that have a positive channel, a status of 0 or
     * more, and at least one matching keyword row, ordered by descending DOCID and merged with the
     * caller's filter. The excluded id is removed afterwards, so the result has no fixed size
     * limit of its own.
     */
    @Override
    public Documents getAllRelatedDocumentsByKeywords(String _sKeywords,int _nExcludeDocId,WCMFilter _filter)throws WCMException{
    	//在TRS获取相关文档	
    	if(GET_FROM_TRSSERVER){
    		return getAllRelatedDocumentsByKeywordsFromTRSServer(_sKeywords,_filter,1);
    	}

       	User currUser = User.getSystem();
    	Documents relDocuments = new Documents(currUser);
    	String sKeywords = _sKeywords;
    	if(sKeywords==null || (sKeywords=sKeywords.trim()).length()<=0){
    		return relDocuments;
    	}
		String[] pKeywords = CMyString.split(sKeywords,";");
    	WCMFilter filter = new WCMFilter("","","DOCID desc");
		
		StringBuffer sbDocKeywordWhere = new StringBuffer( 10+pKeywords.length*42);
		sbDocKeywordWhere.append(" (")
			.append("WCMDocKeyword.DOCKEYWORD").append("=?");
		// Keyword 0 is bound as split, without the trim and the empty check that the later
		// keywords get.
		filter.addSearchValues(pKeywords[0]);
		for(int i=1;i<pKeywords.length;i++){
			if((pKeywords[i]=pKeywords[i].trim()).length()>0){
				sbDocKeywordWhere.append(" OR ")
					.append("WCMDocKeyword.DOCKEYWORD").append("=?");
				filter.addSearchValues(pKeywords[i]);
			}
		}
		sbDocKeywordWhere.append(")");
		
		// For example "a;b" gives exists(... and ( WCMDocKeyword.DOCKEYWORD=? OR
		// WCMDocKeyword.DOCKEYWORD=?)), bound to "a" and "b".
		String sWhere = "DocChannel>0 and DocStatus>=0 and exists(select DocId from WCMDocKeyword where WCMDocument.DOCID=WCMDocKeyword.DOCID and "+sbDocKeywordWhere.toString()+")";

		filter.setWhere(sWhere);
    	filter.mergeWith(_filter);
		
		if (logger.isDebugEnabled()) {
			logger.debug("=====The filter of get reldocuments======");
			logger.debug(filter);
		}
    	Documents documents = Documents.openWCMObjs(currUser,filter);
    	//去掉当前文档
    	documents.remove(_nExcludeDocId,false);
    	return documents;
    }
    /**
     * A null or empty array means no restriction; otherwise the value must equal one of its
     * entries.
     */
    private boolean isInRange(int _nValue,int[] _pRange){
    	if(_pRange==null || _pRange.length==0)return true;
    	for(int i=0;i<_pRange.length;i++){
    		if(_nValue==_pRange[i])return true;
    	}
    	return false;
    }
    
    /**
     * Queries the TRS document database for one page of documents matching any keyword. Empty
     * keywords return an empty collection, and a page size of 0 or less becomes 20.
     */
    public Documents getAllRelatedDocumentsByKeywordsFromTRSServer(String _sKeywords,WCMFilter _filter,int _nPageIndex) throws WCMException{
		if (CMyString.isEmpty(_sKeywords)) {
			return new Documents(null);
		}
		int nPageSize = _filter.getPageSize();
		if (nPageSize <= 0) {
			nPageSize = 20;
		}
		int nCurrPage = _nPageIndex;			
		TRSConnection.setCharset(3, false);
		DocsFromTRSServer aDocsFromTRSServer = (DocsFromTRSServer)DreamFactory.createObjectById(
				"DocsFromTRSServer");
		TRSToWCMFilter filter = new TRSToWCMFilter();
		filter.setIDFieldName(DocsFromTRSServer.getTRSDocIdDBName());// docid的数据库字段名称
		String sTRSSelectFields = null;
		String sWCMSelectFields = _filter.getSelect();
		
		// Without select fields, a default list is used; the TRS copy is the same list with the
		// TRS id field name in place of docid.
		if (CMyString.isEmpty(sWCMSelectFields)) {
			sWCMSelectFields = "docid,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl";			
			sTRSSelectFields = DocsFromTRSServer.getTRSDocIdDBName()+",doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl";
		} else {
			// Given fields are upper-cased so that every DOCID is swapped for the TRS id field
			// name.
			sTRSSelectFields = CMyString
			.replaceStr(sWCMSelectFields.toUpperCase(), "DOCID",
					DocsFromTRSServer.getTRSDocIdDBName());
		}
		filter.setTRSFrom(DocsFromTRSServer.getTRSDocDBName());// from子句
		filter.setSelect(sWCMSelectFields, sTRSSelectFields);// select字段列表

		// Commas, full-width commas and semicolons, and whitespace all act as separators: "a, b；c"
		// becomes "a;;b;c", the empty piece is skipped, and the where clause is "a or b or c".
		_sKeywords=_sKeywords.replaceAll("[,；，\\s]", ";");
		String[] pKeywords = _sKeywords.split(";");
		StringBuffer sbKeywords = new StringBuffer();
		for(int i=0,size=pKeywords.length;i<size;i++){
			if(!CMyString.isEmpty(pKeywords[i])){
				sbKeywords.append(pKeywords[i]);
				sbKeywords.append(" or ");
			}
		}
		// This removes the trailing " or ", which is 4 characters.
		sbKeywords.setLength(sbKeywords.length()-4);
		filter.setTRSWhere(sbKeywords.toString());
		// Bare terms are matched against DocKeywords, and results are ordered by newest
		// publishdate first.
		filter.setDefaultCols("DocKeywords");
		filter.setTRSOrder("-publishdate");
		DebugTimer timer = new DebugTimer();
		timer.start();
		Documents documents = aDocsFromTRSServer.openDocs(null,filter,nCurrPage,nPageSize);
		timer.stop();
		logger.debug("documents.size():"+documents.size()+" use ["+timer.getTime()+"]ms!");
		return documents;
    }
}
