/*
 * Keeps one WCMDOCKEYWORD row per semicolon-separated keyword of a document, with its position and
 * site, and uses those rows to find other documents that share keywords. While the static flag
 * GET_FROM_TRSSERVER is true, the write methods do nothing and both lookups go to the TRS server
 * search path instead. getRelatedDocumentsByKeywords runs one query per keyword. It drops the
 * document itself, entries with a wrong status or channel, and repeated titles. It stops after the
 * first keyword that brings the total to the requested size.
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

public class DocKeywordMgrImpl  implements IDocKeywordMgr
{
	private static Logger logger = Logger.getLogger(DocKeywordMgrImpl.class);
	/**
	 * The five placeholders are bound in this order: document key, time, keyword, 1-based keyword
	 * position, site id; putKeywords fills pInsertArgs in the same order.
	 */
	private static final String sInsertSQL = "insert into WCMDOCKEYWORD(DocId, DOCCRTIME, DOCKEYWORD," 
		+ " DOCKEYWORDORDER,SITEID)values(?, ?, ?, ?,?)";

	/**
	 * 是否开启,从TRSSERVER(资源表)中提取数据
	 */
	public static boolean GET_FROM_TRSSERVER = false;

	/**
	 * 将文档的关键字写入“文档关键字”表
	 */
	public void addNewDocKeywords(Document _document) throws WCMException {
		// While keywords come from the TRS server, no keyword rows are written here.
		if (GET_FROM_TRSSERVER)
			return;
				
		if ( _document == null)
			return ;
		
		String sKeywords = _document.getKeywords();
		putKeywords(_document, sKeywords);
	}

	/**
	 * 将关键字写入“文档关键字”表
	 * @param _document
	 * @param _sKeywords
	 * @throws WCMException 
	 */
	private void putKeywords(Document _document, String _sKeywords) throws WCMException {
		if (null == _sKeywords)
			return ;
		
		_sKeywords = _sKeywords.trim();
		if (_sKeywords.length() <= 0)
			return ;

		DBManager dbMgr = DBManager.getDBManager();
		Channel docChannel = _document.getChannel();
		// A document without a channel is stored with site id 0.
		int nSiteId = 0;
		if (docChannel != null)
			nSiteId = docChannel.getSiteId();
		Integer iSiteId = new Integer(nSiteId) ;
		// One argument array is reused for every insert; slots 0 and 1 stay the same for all
		// keywords of the document.
		Object[] pInsertArgs = new Object[5];

		pInsertArgs[0] = _document.getKey();

		CMyDateTime dtTime = _document.getReleaseTime();
		// The release time is preferred and the creation time is the fallback; either one is
		// stored in the DOCCRTIME column.
		if (dtTime == null || dtTime.isNull())
		{
			dtTime = _document.getCrTime();
		}
		pInsertArgs[1] = dtTime.toTimestamp(); 

		// For example, "news; sports" gives two inserts: keyword "news" with order 1 and keyword
		// "sports" with order 2.
		String[] pKeywords = CMyString.split(_sKeywords, ";");
		for (int i=0; i<pKeywords.length; i++)
		{
			pInsertArgs[2] = pKeywords[i].trim();	
			pInsertArgs[3] = new Integer(i+1);
			pInsertArgs[4] = iSiteId ;
			dbMgr.sqlExecuteUpdate(
				new String[] { sInsertSQL }
				, pInsertArgs);
		}
	}

	/**
	 * 关键字发生变化时，重新写入文档的关键字
	 */
	public void updateDocKeywords(Document _document, String _sOldKeywords, String _sNewKeywords) throws WCMException
	{
		if (GET_FROM_TRSSERVER)
			return;
		
		// A null old value with a null new value changes nothing. A null old value with a new
		// value inserts without deleting. Equal strings change nothing. A different non-empty old
		// value deletes every row of the document before the new keywords are written. A null or
		// blank new value then writes nothing.
		if (_sOldKeywords == null)
		{
			if (_sNewKeywords == null)
				return ;
		}
		else
		{
			if (_sOldKeywords.equals(_sNewKeywords))
				return ;
			if (_sOldKeywords.length() > 0)
				removeDocKeywords(_document);
		}
		putKeywords(_document, _sNewKeywords);
	}

	/**
	 * 删除文档的所有关键字记录
	 */
	public void removeDocKeywords(Document _document) throws WCMException
	{
		if (GET_FROM_TRSSERVER)
			return;

		// Deletes by document id, so all keyword rows of the document go, whatever their keyword.
		String sDeleteDocKeywordsSQL = "delete from WCMDOCKEYWORD where DocId=?";
		DBManager dbMgr = DBManager.getDBManager();
		dbMgr.sqlExecuteUpdate(
			new String[] { sDeleteDocKeywordsSQL }
			, new int[] { _document.getId() });
	}

	/**
	 * 根据文档的关键字获取相关文档集合
	 */
	public Documents getRelatedDocumentsByKeywords(Document _document, int _nMaxSize, String _sSelectFields, int[] _pFilterStatusId, boolean _bMultiSite, ArrayList _arExistDocumentTitles, boolean bRemoveRepeatTitle)
		throws WCMException
	{
		if (GET_FROM_TRSSERVER)
		{
			WCMFilter filter = new WCMFilter();
			filter.setSelect(_sSelectFields);
			filter.setPageSize(_nMaxSize);
			
			return getAllRelatedDocumentsByKeywordsFromTRSServer(_document.getKeywords(), filter,1);
		}
				
		User currUser = User.getSystem();
				
		Documents relDocuments = new Documents(currUser);			

		int nMaxSize = _nMaxSize;
		// A size of zero or less means 100.
		if (nMaxSize <= 0)
			nMaxSize = 100;

		ArrayList arExistDocumentTitles = _arExistDocumentTitles;
		if (arExistDocumentTitles == null)
		{
			arExistDocumentTitles = new ArrayList(nMaxSize);
		}
		//将当前文档的标题放到数组中，以避免和系统中其它文档的标题重复
		arExistDocumentTitles.add(_document.getTitle().trim());
		
		String sKeywords = _document.getKeywords();
		if (null == sKeywords)
			return relDocuments ;
		
		sKeywords = sKeywords.trim();
		if (sKeywords.length() <= 0)
			return relDocuments ;

		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("DocKeyword=?");
				
		// Without the multi-site flag, results are limited to the document's own site; if it has
		// no channel, no site condition is added.
		if (!_bMultiSite)
		{
			Channel docChannel = _document.getChannel();
			if (docChannel != null)
			{
				sbWhere.append(" AND SiteId=").append(docChannel.getSiteId());
			}
		}

		// 查询WCMDocKeyword表时，将WCMDocument.DOCID字段改为DOCID
		if (_sSelectFields != null)
		{
			// The query is over WCMDocKeyword, whose id column is plain DOCID.
			_sSelectFields = _sSelectFields.replaceAll("WCMDocument.DOCID", "DOCID");
		}

		// Rows are ordered by keyword position first, then by newest time.
		WCMFilter filter = new WCMFilter(
						"WCMDocKeyword"
					, sbWhere.toString()
					, "DocKeywordOrder, DocCrTime desc"
					, _sSelectFields);
		//增多几个，去掉本身时可能过滤个数
		filter.setMaxRowNumber(nMaxSize+30);
					
		String[] pKeywords = CMyString.split(sKeywords, ";");
		for (int i=0; i< pKeywords.length; i++)
		{
			// Slot 0 is overwritten on each pass, so the same filter runs once per keyword.
			if (pKeywords[i].trim().length() <= 0)
				continue;
			filter.addSearchValues(0, pKeywords[i].trim());

			DebugTimer timer = new DebugTimer();
			timer.start();
			Documents documents = Documents.openWCMObjs(currUser, filter);
			
			if (logger.isDebugEnabled())
				logger.debug("从数据库中查询到记录总数为："+documents.size());
						
			//从数据库中查询到的相关文档，有可能含有相关文档本身
			//需要将这个文档排除掉
			documents.remove(_document.getId(), false);

			timer.stop();

			if (logger.isDebugEnabled())
			{
				logger.debug("query reldocuments of [DocId=" + _document.getId() + "] by keyword[" + pKeywords[i] + "] Info:" );
				logger.debug("use [" + timer.getTime() + "]ms!");
				logger.debug("size=[" + documents.size() + "]!");
				logger.debug(filter);					
			}					

			timer.start();
			int nSize = documents.size();
			documents.setPageSize(nSize);
			documents.setMaxBufferSize(nSize);
			// Walking from the end lets removeAt(j) drop an entry without shifting the indexes not
			// yet visited.
			for (int j=nSize-1; j>=0; j--)
			{	
				Document document = (Document) documents.getAt(j);
				
				if (logger.isDebugEnabled())
					logger.debug("开始遍历相关文档:" + j);

				//如果从documents.getAt(j)中得到的数据为空，则到数据库中去查询
				boolean bGetElementByDatabase = false;
				if (document == null)
				{
					if (logger.isDebugEnabled())
						logger.debug("从集合中获取（documents.getAt(j)）到的元素为null，将根据文档id=documents.getIdAt(j)去数据库中查询");
					
					// Stays -1 if getIdAt throws, which marks the entry as unusable.
					int nDocId = -1;
					try 
					{
						nDocId = documents.getIdAt(j);
					} 
					catch (Exception e) 
					{
					}
					
					if ( -1 == nDocId )
					{
						documents.removeAt(j, false); //移除该条记录
						if (logger.isDebugEnabled())
							logger.debug("该条记录不合法：没有主键id值.");
						continue;
					}
					
					document = Document.findById(nDocId);
					if (document == null)
					{
						documents.removeAt(j, false);//移除该条记录
						if (logger.isDebugEnabled())
							logger.debug("该条记录不合法：相关文档对象为null[docid="+nDocId+"]");
						continue;
					}
					bGetElementByDatabase = true;
				}
				
				if (logger.isDebugEnabled())
					logger.debug("当前相关文档[docid=" + document.getId() + "]标题为：[" + document.getTitle() + "]");
								
				//状态过滤
				if (!isInRange(document.getStatusId(), _pFilterStatusId))
				{
					if (logger.isDebugEnabled())
						logger.debug("该条记录不合法：当前相关文档对象状态值[statusId="+document.getStatusId()+"]不在指定范围内:" + _pFilterStatusId);						
					documents.removeAt(j, false);//移除该条记录
				}
				//DocChannel字段过滤
				else if (document.getPropertyAsInt("DocChannel", 0) <= 0)
				{
					if (logger.isDebugEnabled())
						logger.debug("该条记录不合法：当前相关文档对象的DocChannel字段值["+document.getPropertyAsInt("DocChannel", -1)+"]小于0");
					documents.removeAt(j, false);//移除该条记录
				}
				else
				{
					if (bRemoveRepeatTitle)
					{
						//检查并滤取掉标题重复的有效文档对象
						String sTitle = document.getTitle().trim();
						
						if (logger.isDebugEnabled())
							logger.debug(j + ":" + sTitle);
						// Titles are compared after trimming, across all keywords of this call and
						// the caller's list.
						if (arExistDocumentTitles.contains(sTitle))
						{
							if (logger.isDebugEnabled())
								logger.debug("already exists!");
							documents.removeAt(j, false);//移除该条记录
							continue;
						}
						arExistDocumentTitles.add(sTitle);
					}				
					
					//if the element was loaded from the database, put it into the documents in place of the empty entry
					if (bGetElementByDatabase)
					{
						// The entry loaded by id replaces the null entry. It is appended at the
						// end, and the downward loop does not visit it again.
						documents.removeAt(j, false ) ;
						documents.addElement(document) ;
					}												
				}
			}
			timer.stop();

			if (logger.isDebugEnabled())
			{
				logger.debug("filter reldocuments by keyword[" + pKeywords[i] + "] Info:" );
				logger.debug("use [" + timer.getTime() + "]ms!");
				logger.debug("过滤后得到的有效文档数为："+documents.size());						
			}
						
			//加入新文档集合
			if (!documents.isEmpty())
			{
				relDocuments.setMaxBufferSize(relDocuments.size()+documents.size());
				relDocuments.addWith(documents);

				//如果已经获取到足够数量的记录，则退出
				if (relDocuments.size() >= nMaxSize)
					break;
			}					
		}
		
		if (logger.isDebugEnabled())
			logger.debug("获取到的有效相关文档总数为:" + relDocuments.size());
		
		return relDocuments;
	}
	
	/**
	 * @see com.calbedor.components.wcm.content.domain.IDocKeywordMgr#getAllRelatedDocumentsByKeywords(String, int, WCMFilter)
	 */
	public Documents getAllRelatedDocumentsByKeywords(String _sKeywords,int _nExcludeDocId ,WCMFilter _filter) throws WCMException
	{
		if (GET_FROM_TRSSERVER)
			return getAllRelatedDocumentsByKeywordsFromTRSServer(_sKeywords,_filter,1);
		
		User currUser = User.getSystem();
				
		Documents relDocuments = new Documents(currUser);	
		
		String sKeywords = _sKeywords;
		if (null == sKeywords)
			return relDocuments ;
		
		sKeywords = sKeywords.trim();
		if (sKeywords.length() <= 0)
			return relDocuments ;
						
		String[] pKeywords = CMyString.split(sKeywords, ";");
			

		//创建Filter
		WCMFilter filter = new WCMFilter("","","DOCID desc");
		StringBuffer sbDocKeywordWhere = new StringBuffer(10 + pKeywords.length * 42);
		sbDocKeywordWhere.append(" (WCMDocKeyword.DOCKEYWORD=?");
		// The first keyword is always added, while later ones are skipped when blank. Placeholder
		// count and value count stay equal.
		filter.addSearchValues(pKeywords[0].trim()) ;
		for (int i = 1; i < pKeywords.length; i++)
		{
			pKeywords[i] = pKeywords[i].trim();
			if (pKeywords[i].length() > 0)
			{
				sbDocKeywordWhere.append(" OR WCMDocKeyword.DOCKEYWORD=?");
				filter.addSearchValues(pKeywords[i]);
			}
		}
		sbDocKeywordWhere.append(")");		
		//增加JOIN条件
		String sWhere = "DocChannel>0 and DocStatus>=0 and exists(select DocId from WCMDocKeyword where WCMDocument.DOCID=WCMDocKeyword.DOCID and " + sbDocKeywordWhere.toString() +")";
		filter.setWhere(sWhere);
        //追加外界指定的条件
		filter.mergeWith(_filter);
		if (logger.isDebugEnabled())
		{
			logger.debug("=====The filter of get reldocuments======");
				logger.debug(filter);
		}
	
		Documents documents = Documents.openWCMObjs(currUser, filter);
			 
		// Removes the document given by id, usually the one whose keywords were used.
		documents.remove(_nExcludeDocId, false);	//移除一条记录（相关文档本身）
				
		return documents;
	}
	
	/**
	 * 从TRSServer获取相关文档集合
	 * 
	 * @param _sKeywords
	 * @param _filter
	 * @param _nPageIndex
	 * @return
	 * @throws WCMException
	 */
	public Documents getAllRelatedDocumentsByKeywordsFromTRSServer(String _sKeywords, final WCMFilter _filter, final int _nPageIndex) throws WCMException 
	{
		// A null or empty keyword string gives an empty collection with a null user.
		if (CMyString.isEmpty(_sKeywords))
			return new Documents(null) ;
		
		//设置PageSize和PageIndex
		int nPageSize = _filter.getPageSize();
		// A page size of zero or less means 20.
		if ( nPageSize <= 0 )
			nPageSize = 20;
		final int nCurrPage = _nPageIndex ;
		
		//设置新的Charset
		TRSConnection.setCharset(3, false);
		DocsFromTRSServer aDocsFromTRSServer = (DocsFromTRSServer)DreamFactory.createObjectById("DocsFromTRSServer");
	
		//构建TRSToWCMFilter
		TRSToWCMFilter filter = new TRSToWCMFilter(); 
		filter.setIDFieldName(DocsFromTRSServer.getTRSDocIdDBName());
		
		//设置WCMFilter的select
		String sTRSSelectFields = null;
		String sWCMSelectFields = _filter.getSelect();
		//如果没有指定字段，则默认指定了某些字段，需要将这些字段通知给TRS
		if (CMyString.isEmpty(sWCMSelectFields))
		{
			sWCMSelectFields = "docid,doctitle,docchannel,docauthor,crtime,cruser,docstatus,doctype,dockeywords,docsource,docreltime,docpuburl";			
			sTRSSelectFields = 
				DocsFromTRSServer.getTRSDocIdDBName() + ",doctitle,docchannel,docauthor,"+
				"crtime,cruser,docstatus,doctype,dockeywords,docsource," +		
				"docreltime,docpuburl";
		}
		else
		{
			// A given select list is upper-cased for TRS with DOCID renamed to the TRS id field,
			// while the WCM side keeps the list as given.
			sTRSSelectFields = CMyString.replaceStr(sWCMSelectFields.toUpperCase(), "DOCID", DocsFromTRSServer.getTRSDocIdDBName());
		}
		
		//设置TRSFilter的from
		filter.setTRSFrom(DocsFromTRSServer.getTRSDocDBName());
		filter.setSelect(sWCMSelectFields, sTRSSelectFields);
		
		//将逗号、全角分号、全角逗号或空白替换成分号
		_sKeywords = _sKeywords.replaceAll("[,；，\\s]", ";");//支持又逗号分隔的关键字		
				
		String[] pKeywords = _sKeywords.split(";");
		StringBuffer sbKeywords = new StringBuffer() ;
				
		for ( int i = 0 ; i < pKeywords.length ; i ++ )
		{						
			if (CMyString.isEmpty(pKeywords[i]))
				continue;
			
			sbKeywords.append(pKeywords[i]);			
			sbKeywords.append(" or ");				
		}
		//只有分隔符而没有关键字
		if (sbKeywords.length() == 0)
			return new Documents(null) ;
		// Cuts the trailing " or ", which is four characters.
		sbKeywords.setLength( sbKeywords.length() - 4) ;
		
		//设置TRSFilter的where条件
		filter.setTRSWhere(sbKeywords.toString());
		//设置默认检索字段
		filter.setDefaultCols("DocKeywords");
		filter.setTRSOrder("-publishdate");
		
		DebugTimer timer = new DebugTimer();
		timer.start();
				
		Documents documents = aDocsFromTRSServer.openDocs(null, filter, nCurrPage, nPageSize) ;		
	
		timer.stop();
		logger.debug("documents.size():"+documents.size()+" use ["+timer.getTime()+"]ms!");
		return documents;		
	}

	/**
	 * Returns true when the range is null or empty, or when it contains the value.
	 */
	private boolean isInRange(int _nValue, int[] _pRange)
	{
		if (_pRange == null || _pRange.length == 0)
			return true;

		for (int i=0; i<_pRange.length; i++)
			if (_nValue == _pRange[i])
				return true;

		return false;
	}
}
