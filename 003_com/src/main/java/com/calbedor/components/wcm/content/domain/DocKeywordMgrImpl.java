/*
 * Keeps the WCMDOCKEYWORD table, with one row per ";"-separated keyword of a document, and uses it
 * to find related documents. Each row holds the document key, its release time (or creation time),
 * the keyword, its 1-based position and the site id. When the public static flag
 * GET_FROM_TRSSERVER is true, the add, update and remove methods return at once. In that case the
 * lookups are sent to a TRS search server query instead of the database. Related-document lookup
 * runs one query per keyword, filters each batch by status, channel and duplicate title, then
 * appends the batch to the result.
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

/**
 * 关键字和文档的映射表的维护类<br>
 * 主要目的是有效的查询特定关键字的一批相关文档
 */
public class DocKeywordMgrImpl implements IDocKeywordMgr{
	private static Logger logger = Logger.getLogger(DocKeywordMgrImpl.class);

	/**
	 * Parameters are bound from putKeywords' values array in this order: key, timestamp, keyword,
	 * 1-based order, site id.
	 */
	private final static String sInsertSQL = "insert into WCMDOCKEYWORD"
		+ "(DocId, DOCCRTIME, DOCKEYWORD, DOCKEYWORDORDER,SITEID)values(?, ?, ?, ?,?)";
	
	/**
	 * 是否在检索相关文档时从TRS服务器取数据
	 */
	public static boolean GET_FROM_TRSSERVER = false;

	/**
	 * Does nothing when the TRS flag is set or doc is null; otherwise writes rows for the
	 * document's current keyword string.
	 */
	public void addNewDocKeywords(Document doc) throws WCMException {
		if(GET_FROM_TRSSERVER) return;
		if(doc == null) return;
		putKeywords(doc, doc.getKeywords());
	}
	
	/**
	 * Issues a separate insert for each keyword; a null or blank keyword string writes no rows.
	 * Example: "a; b;c" gives the rows ("a",1), ("b",2), ("c",3), all with the same key, time and
	 * site.
	 */
	private void putKeywords(Document doc, String docKeyword) throws WCMException {
		if (docKeyword == null) return;
		docKeyword = docKeyword.trim();
		if(docKeyword.length() <= 0)
			return;
		DBManager dbmgr = DBManager.getDBManager();
		Channel channel = doc.getChannel();
		// A document without a channel is stored with site id 0.
		int siteId = 0;
		if(channel != null)
			siteId = channel.getSiteId();
		Integer Site = new Integer(siteId);
		// The array is reused across the loop: slots 0 and 1 are set once, and slots 2 to 4 are
		// overwritten for each keyword.
		Object[] values = new Object[5];
		values[0] = doc.getKey();
		
		CMyDateTime oReleaseTime = doc.getReleaseTime();
		// 当发布时间为空时, 更新为创建时间
		if (oReleaseTime == null || oReleaseTime.isNull()) {
			oReleaseTime = doc.getCrTime();
		}
		values[1] = oReleaseTime.toTimestamp();

		String[] keywords = CMyString.split(docKeyword, ";");
		for(int i=0; i<keywords.length; i++){
			values[2] = keywords[i].trim();
			// The position is stored so that queries can sort on it first (DocKeywordOrder),
			// putting earlier keywords ahead.
			values[3] = new Integer(i+1);
			values[4] = Site;
			dbmgr.sqlExecuteUpdate(new String[]{sInsertSQL}, values);			
		}
	}

	/**
	 * Returns early when both strings are null or they are equal. Old rows are deleted only when
	 * the old string is non-empty, and putKeywords then skips a null or blank new string. Example:
	 * old "a;b", new "" removes the rows and inserts none.
	 */
	public void updateDocKeywords(Document doc, String oldKeyword, String newKeyword) throws WCMException {
		if(GET_FROM_TRSSERVER) return;
		if(oldKeyword == null){
			if (newKeyword == null) return;
		}else{
			if(oldKeyword.equals(newKeyword)) return;
			if(oldKeyword.length() > 0)
				removeDocKeywords(doc);
		}
		putKeywords(doc, newKeyword);
	}

	public void removeDocKeywords(Document doc) throws WCMException {
		if(GET_FROM_TRSSERVER) return;
		// Deletes every keyword row whose DocId equals the document's id.
		String sql = "delete from WCMDOCKEYWORD where DocId=?";
		DBManager.getDBManager().sqlExecuteUpdate(new String[]{sql}, new int[]{doc.getId()});
	}

	/**
	 * The TRS branch uses only columns and maxSize (as page size) and reads from row 1. The
	 * database branch returns a possibly empty Documents, never null.
	 */
	public Documents getRelatedDocumentsByKeywords(Document doc, int maxSize, String columns, int[] validStatusIds, 
			boolean fullRelSite, ArrayList titles, boolean filterSameTitle) throws WCMException {
		if(GET_FROM_TRSSERVER){//从TRS服务器取数据
			WCMFilter filter = new WCMFilter();
			filter.setSelect(columns);
			filter.setPageSize(maxSize);
			return getAllRelatedDocumentsByKeywordsFromTRSServer(doc.getKeywords(), filter, 1);			
		}else{//从数据库取数据
			User loginUser = User.getSystem();
			
			Documents relDocuments = new Documents(loginUser);
			// A non-positive maxSize is treated as 100.
			maxSize = maxSize<=0?100:maxSize;
			
			int arraySize = maxSize;
			if(titles == null){
				titles = new ArrayList(arraySize);
			}
			// The source document's own title is put into titles so that, with filterSameTitle,
			// documents with the same title are dropped. A caller-supplied list is changed in
			// place and keeps every accepted title.
			titles.add(doc.getTitle().trim());
			
			String keywords = doc.getKeywords();
			if (keywords != null) {
				String[] docKeywordArray = null;
				keywords = keywords.trim();
				if (keywords.length() > 0){					
					StringBuffer sBuff = new StringBuffer("DocKeyword=?");
					
					//只查询本站点下的相关文档时, 按原文档所在栏目的站点id过滤
					if(!fullRelSite){
						Channel docChnl = doc.getChannel();
						if(docChnl != null){
							// The site id is appended as a literal, limiting matches to the source
							// document's site.
							sBuff.append(" AND SiteId=").append(docChnl.getSiteId());	
						}
					}
					
					if(columns != null){
						// The query runs against WCMDocKeyword, so WCMDocument-qualified DOCID
						// column references are reduced to plain DOCID.
						columns = columns.replaceAll("WCMDocument.DOCID", "DOCID");
					}
					
					//查询关键字表，然后再去获取每个文档
					WCMFilter filter = new WCMFilter("WCMDocKeyword", sBuff.toString(), "DocKeywordOrder, DocCrTime desc", columns);
					filter.setMaxRowNumber(maxSize+30);//多取30条,因为可能会存在一些状态值不在有效状态内的,需要剔除					
					docKeywordArray = CMyString.split(keywords, ";");
					
					DebugTimer timer = null;
					
					for (int i=0; i<docKeywordArray.length; i++) {
						// The same filter is reused; each pass replaces the value of its single
						// DocKeyword placeholder.
						filter.addSearchValues(0, docKeywordArray[i].trim());
						
						timer = new DebugTimer();
						timer.start();
						
						Documents recentRelDocuments = Documents.openWCMObjs(loginUser, filter);
						
						if(logger.isDebugEnabled()){
							logger.debug("从数据库中查询到记录总数为：" + recentRelDocuments.size());
						}
						
						//移除本身文档(不判断标题)
						recentRelDocuments.remove(doc.getId(), false);
						
						timer.stop();
						if(logger.isDebugEnabled()){
							logger.debug("query reldocuments of [DocId="+doc.getId()+"] by keyword[" + docKeywordArray[i] + "] Info:");
							logger.debug("use [" + timer.getTime() + "]ms!");
							logger.debug("size=[" + recentRelDocuments.size() + "]!");
							logger.debug(filter);
						}
						
						timer.start();
						
						int recentRelationsSize = recentRelDocuments.size();
						recentRelDocuments.setPageSize(recentRelationsSize);
						recentRelDocuments.setMaxBufferSize(recentRelationsSize);
						
						//从后往前做循环,这样可以直接调用recentRelDocuments.removeAt来处理
						for (int j = recentRelationsSize-1; j>=0; j--) {
							
							Document relDoc = (Document)recentRelDocuments.getAt(j);
							if(logger.isDebugEnabled()){
								logger.debug("开始遍历相关文档:" + j);
							}
							
							//是否根据文档id从数据库重新取出
							boolean dataRetrievedById = false;
							// When the batch holds no object at j, the id at j is used to load the
							// document. The entry is dropped if no id is available (left as -1) or
							// the load finds nothing.
							if(relDoc==null){
								if(logger.isDebugEnabled()){
									logger.debug("从集合中获取（documents.getAt(j)）到的元素为null，将根据文档id=documents.getIdAt(j)去数据库中查询");
								}
								
								//取不到相关文档,根据文档主键从数据库中取:首先从当前结果集中查询出文档id
								int relDocid = -1;
								try {
									relDocid = recentRelDocuments.getIdAt(j);
								} catch (Exception e) {
									//未获取到主键id
								}
								
								if(relDocid != -1){
									relDoc = Document.findById(relDocid);
									if(relDoc == null){
										recentRelDocuments.removeAt(j, false);
										if(logger.isDebugEnabled()){
											logger.debug("该条记录不合法：相关文档对象为null[docid=" + relDocid +"]");
										}
										continue;
									}
									dataRetrievedById = true;
								}else{//未获取到文档id,排除掉该条记录
									recentRelDocuments.removeAt(j, false);
									if(logger.isDebugEnabled()){
										logger.debug("该条记录不合法：没有主键id值.");
									}
									continue;
								}
							}
							
							if(logger.isDebugEnabled()){
								logger.debug("当前相关文档[docid=" + relDoc.getId() + "]标题为：[" + relDoc.getTitle() + "]");
							}
							
							// The status check uses isInRange, so a null or empty validStatusIds
							// keeps every status.
							if(!isInRange(relDoc.getStatusId(), validStatusIds)){
								if(logger.isDebugEnabled()){
									logger.debug("该条记录不合法：当前相关文档对象状态值[statusId=" + relDoc.getStatusId() + "]不在指定范围内:" + validStatusIds);
								}
								recentRelDocuments.removeAt(j, false);
								continue;
							}
							
							//当前文档所属栏目无效
							int curRelDocChnlId = relDoc.getPropertyAsInt("DocChannel", 0);
							// A missing DocChannel reads as 0, so documents without a positive
							// channel id are dropped.
							if(curRelDocChnlId <= 0){
								if(logger.isDebugEnabled()){
									logger.debug("该条记录不合法：当前相关文档对象的DocChannel字段值[" + relDoc.getPropertyAsInt("DocChannel", -1) +"]小于0");
								}								
								recentRelDocuments.removeAt(j, false);
								continue;
							}							
							
							//相同标题去重
							if(filterSameTitle){
								String title = relDoc.getTitle().trim();
								if(logger.isDebugEnabled()){
									logger.debug(j+":"+ title);
								}
								// titles is shared across all keyword batches, so a title kept
								// under one keyword is rejected under later ones. Within a batch
								// the backward walk keeps the row that comes last in query order.
								if(titles.contains(title)){
									if(logger.isDebugEnabled()){
										logger.debug("already exists!");
									}
									recentRelDocuments.removeAt(j, false);
									continue;
								}else{
									titles.add(title);
								}
							}
							
							//根据id重新取出的文档,替换结果集中的记录
							if(dataRetrievedById){								
								// The reloaded document replaces the placeholder entry and is
								// appended at the end of the batch.
								recentRelDocuments.removeAt(j, false);
								recentRelDocuments.addElement(relDoc);
							}												
						}

						timer.stop();
						if(logger.isDebugEnabled()){
							logger.debug("filter reldocuments by keyword[" + docKeywordArray[i] + "] Info:");
							logger.debug("use [" + timer.getTime() + "]ms!");
							logger.debug("过滤后得到的有效文档数为：" + recentRelDocuments.size());
						}
						
						// Whole batches are appended, so the result can exceed maxSize. Example:
						// maxSize 10 with batches of 8 and 7 returns 15, then stops.
						if(!recentRelDocuments.isEmpty()){
							relDocuments.setMaxBufferSize(relDocuments.size()+recentRelDocuments.size());
							relDocuments.addWith(recentRelDocuments);
							if(relDocuments.size() >= maxSize) break;
						}
					}
					if(logger.isDebugEnabled()){
						logger.debug("获取到的有效相关文档总数为:"+relDocuments.size());
					}
					return relDocuments;
				}
			}
			return relDocuments;
		}		
	}

	/**
	 * Builds a single query over WCMDocument: an EXISTS subquery matches any of the keywords, rows
	 * must have DocChannel>0 and DocStatus>=0, and results are ordered by DOCID desc. The caller's
	 * filter is merged in and docId is removed from the result.
	 */
	public Documents getAllRelatedDocumentsByKeywords(String keywords, int docId, WCMFilter filter) throws WCMException {
		if(GET_FROM_TRSSERVER){
			return getAllRelatedDocumentsByKeywordsFromTRSServer(keywords, filter, 1);
		}else{
			User loginUser = User.getSystem();
			
			Documents relDocuments = new Documents(loginUser);
			
			if (keywords != null) {
				String[] docKeywordArray = null;
				keywords = keywords.trim();
				if (keywords.length() > 0){
					docKeywordArray = CMyString.split(keywords, ";");
					
					StringBuffer whereClause = new StringBuffer("DocChannel>0 and DocStatus>=0 and exists(select DocId from WCMDocKeyword where " +
							"WCMDocument.DOCID=WCMDocKeyword.DOCID and ");
					whereClause.append(" (WCMDocKeyword.DOCKEYWORD=?");
					WCMFilter keywordFilter = new WCMFilter("", "", "DOCID desc");
					// The first keyword is bound as split. Later keywords are trimmed, and blank
					// ones add no OR term.
					keywordFilter.addSearchValues(docKeywordArray[0]);
					for (int i=1; i<docKeywordArray.length; i++) {
						docKeywordArray[i] = docKeywordArray[i].trim();
						if (docKeywordArray[i].length() > 0) {
							whereClause.append(" OR WCMDocKeyword.DOCKEYWORD=?");
							keywordFilter.addSearchValues(docKeywordArray[i]);
						}
					}
					whereClause.append(")");
					// The second ")" closes the EXISTS subquery; the one appended just before
					// closes the OR group. For "a;b" the tail reads "(DOCKEYWORD=? OR
					// DOCKEYWORD=?))".
					keywordFilter.setWhere(whereClause.append(")").toString());
					
					keywordFilter.mergeWith(filter);
	
					if(logger.isDebugEnabled()){
						logger.debug("=====The filter of get reldocuments======");
						logger.debug(keywordFilter);
					}
					
					relDocuments = Documents.openWCMObjs(loginUser, keywordFilter);
					
					relDocuments.remove(docId, false);
				}
			}
			return relDocuments;
		}
	}
	
	/**
	 * Empty keywords give an empty Documents with a null user. A non-positive page size becomes
	 * 20, and retrieveFlag is used as the start row.
	 */
	public Documents getAllRelatedDocumentsByKeywordsFromTRSServer(String keywords, WCMFilter filter, int retrieveFlag) throws WCMException {
		if(CMyString.isEmpty(keywords)) return new Documents(null);
		
		int pageSize = filter.getPageSize();
		pageSize = pageSize<=0?20:pageSize;
		int startRow = retrieveFlag;
		
		TRSConnection.setCharset(3, false);
		
		DocsFromTRSServer oDocsFromTRSServer = (DocsFromTRSServer)DreamFactory.createObjectById("DocsFromTRSServer");

		TRSToWCMFilter trsToWCMFilter = new TRSToWCMFilter();
		
		///////////////////////设置文档编号字段名
		trsToWCMFilter.setIDFieldName(DocsFromTRSServer.getTRSDocIdDBName());
		
		///////////////////////设置要查询的字段名
		String select = filter.getSelect();
		String searchContext = null;
		// Without a caller select, a default column list is used; its TRS counterpart swaps docid
		// for the TRS id field name.
		if(CMyString.isEmpty(select)){
			String tmp = "docid,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords," +
				"docsource,docreltime,docpuburl";
			select = tmp;
			tmp = DocsFromTRSServer.getTRSDocIdDBName() +",doctitle,docchannel,docauthor,"+
				"crtime,cruser,docstatus,doctype,dockeywords,"+
				"docsource,docreltime,docpuburl";
			searchContext = tmp;
		}else{
			//将数据库字段名转换为TRS字段名
			String tmp = CMyString.replaceStr(select.toUpperCase(),"DOCID",DocsFromTRSServer.getTRSDocIdDBName());
			searchContext = tmp;
		}
		trsToWCMFilter.setTRSFrom(DocsFromTRSServer.getTRSDocDBName());//设置检索文档数据库
		trsToWCMFilter.setSelect(select, searchContext);
		
		// Commas, full-width semicolons, full-width commas and whitespace all become ";". The
		// non-empty words are then joined with " or ", for example "a,b c" becomes "a or b or c".
		String trsWhere = keywords.replaceAll("[,；，\\s]",";");
		String[] divWords = trsWhere.split(";");
		StringBuffer trsKeywordFilterBuffer = new StringBuffer();
		for (int i = 0;i<divWords.length;i++) {
			if(!CMyString.isEmpty(divWords[i])){
				trsKeywordFilterBuffer.append(divWords[i]).append(" or ");				
			}
		}
		// Cuts off the trailing " or " (4 characters) left by the loop.
		trsKeywordFilterBuffer.setLength(trsKeywordFilterBuffer.length()-4);
		
		trsToWCMFilter.setTRSWhere(trsKeywordFilterBuffer.toString());//设置检索条件公式即可
		
		trsToWCMFilter.setDefaultCols("DocKeywords");//设置查询默认字段
		
		trsToWCMFilter.setTRSOrder("-publishdate");//设置排序
		
		///////////////////////通过检索服务接口查询服务器上的文档
		DebugTimer tt = new DebugTimer();
		tt.start();
		Documents resultDocuments = oDocsFromTRSServer.openDocs(null, trsToWCMFilter, startRow, pageSize);
		tt.stop();
		logger.debug("documents.size():" + resultDocuments.size() + " use [" + tt.getTime() + "]ms!");
		return resultDocuments;
	}
	
	/**
	 * A null or empty list accepts any status; otherwise the status must equal one of the entries.
	 */
	private boolean isInRange(int docStatusId, int[] validStatusIds) {
		if(validStatusIds==null || validStatusIds.length==0){
			return true;
		}else{
			for (int i = 0; i < validStatusIds.length; i++) {
				if(docStatusId==validStatusIds[i]) return true;
			}
			return false;
		}
	}

}
