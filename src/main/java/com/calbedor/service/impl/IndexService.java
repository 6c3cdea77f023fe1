/*
 * Builds Lucene queries from request-context values and returns one page of matching RECID values
 * plus the total hit count. It also highlights keywords in a field value and rebuilds the
 * full-text index in the background. Searches enter through findDocIds or findIndexByChannels,
 * which pick the OR or AND path. Each path ANDs a filter-type query, per-field queries from
 * param2Map grouped by getConditionQuery, and a channel query, then getDocIdsByQuery pages the
 * hits. A rebuild clears the main and temporary indexes and has producers fill a shared bounded
 * queue that consumers drain into temporary writers. A monitor thread merges each finished
 * temporary index into the main index, and static fields carry the progress that getReIndexInfo
 * reports.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.index.Consumer;
import com.calbedor.index.LuceneContext;
import com.calbedor.index.Producer;
import com.calbedor.index.config.TableFieldDesc;
import com.calbedor.index.domain.IndexMrg;
import com.calbedor.index.domain.IndexTmpMgr;
import com.calbedor.index.vo.IndexField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IIndexService;
import com.calbedor.webframework.context.MethodContext;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.store.Directory;

/**
 * Rebuild state lives in static fields, so every instance shares it and any instance can report on
 * a rebuild that another instance started; the two managers are per instance.
 */
public class IndexService implements IIndexService{
	/**
	 * 创建索引之前查询总条数的个数
	 */
	private static int count=0;
	/**
	 * 消费者列表
	 */
	private static List<Consumer> list=null;
	/**
	 * 创建索引开始时间
	 */
	private static long start=0;
	/**
	 * 任务队列
	 */
	private static BlockingQueue<IndexField> queue=null;
	/**
	 * 监控定时器时间内的上一个时间点消费数据
	 */
	private static int old_num=0;
	/**
	 * 监控定时器时间内的此时间点消费数据
	 */
	private static int new_num=0;
	/**
	 * 索引构建完成标志
	 */
	private static boolean isIndexFinished=false;
	
	private  static Logger m_oLogger = Logger.getLogger( IndexService.class );
	
	/**
	 * 临时全文索引字段表管理器
	 */
	private IndexTmpMgr m_oIndexTempMgr = null;
	/**
	 * 全文索引字段表管理器
	 */
	private IndexMrg m_oIndexMgr = null;
	public IndexService() {
		// updateCommitIndex empties the temporary manager obtained here.
		m_oIndexTempMgr = (IndexTmpMgr)DreamFactory.createObjectById( "IndexTmpMgr" );
		m_oIndexMgr = (IndexMrg)DreamFactory.createObjectById("IndexMgr");
	}
	/**
	 * 关键字高亮方法(单个字段)
	 * @param field(字段),fvalue(字段的值),keyword(关键字)
	 * @return 高亮后的字段值,无匹配或出错时返回原值
	 */
	@Override
	public String getLighter(String field,String fvalue,String keyword) {
		// The field must be configured, since getQuery reads the descriptor's type and key.
		TableFieldDesc tfd = LuceneContext.getInstance().getIndexConfig().getAllFieldMap().get(field);
		// OR lets any single keyword term count as a match to highlight.
		Query query =getQuery(tfd,keyword,QueryParser.Operator.OR);
		QueryScorer fragmentScorer = new QueryScorer(query);  
		// Span fragmenting cuts the text so that fragments are built around the query's matching
		// spans.
		SimpleSpanFragmenter fragmenter = new SimpleSpanFragmenter( fragmentScorer ); 
		SimpleHTMLFormatter	formatter =	new SimpleHTMLFormatter("<font color='red'>", "</font>"); //格式化返回结果，添加自定义标签
		Highlighter hliter= new Highlighter(formatter, fragmentScorer);
		hliter.setTextFragmenter(fragmenter);
		String str=fvalue;
		try {
			// Returns the single best-scoring fragment with each match wrapped in the red font
			// tags, so the result can be shorter than fvalue; it returns null when no query term
			// occurs, and the original text is kept in that case.
			str=hliter.getBestFragment(LuceneContext.getInstance().getAnalyzer(),field,fvalue);
			if(str==null)
			{
				return fvalue;
			}
		} catch (IOException e) {
			e.printStackTrace();
			str=fvalue;
		} catch (InvalidTokenOffsetsException e) {
			e.printStackTrace();
			str=fvalue;
		}
		return str;
	}
	
	
	/**
	 * 获取频道查询
	 * @return
	 */
	private Query getscQuery(MethodContext oContext)
	{
		TableFieldDesc tfd = LuceneContext.getInstance().getIndexConfig().getAllFieldMap().get("CHNLID");
		Channels queryChannels =(Channels)oContext.getObjectValue("oQueryChannels");
		// A missing channel list means the search is not restricted by channel.
		if(queryChannels==null)
			return null;
		StringBuilder oCqStr = new StringBuilder();
		// Builds a comma list of channel ids, e.g. channels 3 and 7 give "3,7"; how that string
		// matches depends on how CHNLID is configured in getQuery.
		for(int i=0;(queryChannels!=null)&&i<queryChannels.size();i++)
		{
			Channel channel = (Channel)queryChannels.getAt(i);
			oCqStr.append( channel.getId() + ",");
		}
		// A non-null but empty channel list leaves the builder empty, and deleteCharAt(-1) then
		// throws StringIndexOutOfBoundsException.
		oCqStr.deleteCharAt(oCqStr.length()-1);//删除最后一个逗号
		return getQuery(tfd, oCqStr.toString(), QueryParser.Operator.OR);
	}

	
	private List<Query> getConditionQuery( Map<String, Query> conditionMap,BooleanClause.Occur occur )
	{
		List<Query> queries = new ArrayList<Query>();
		//条件组合到一个BooleanQuery中,非MUST模式下必须满足的字段单独返回
		BooleanQuery oBQuery = new BooleanQuery();
		Iterator<Map.Entry<String, Query>> itor = conditionMap.entrySet().iterator();
		Map<String, TableFieldDesc> aTFD = LuceneContext.getInstance().getIndexConfig().getAllFieldMap();
	
		// In MUST mode every condition joins a single BooleanQuery as required. In other modes,
		// fields configured with occur "must" are returned as separate queries so the caller can
		// add them as MUST. The caller then ANDs all returned queries together, including the
		// combined one when it has any clauses.
		if(BooleanClause.Occur.MUST==occur){
			while ( itor.hasNext() )
			{
				Map.Entry<String, Query> entry = itor.next();
				oBQuery.add(entry.getValue(), occur);
			}
		}else{
			while ( itor.hasNext() )
			{
				Map.Entry<String, Query> entry = itor.next();
				String sField = entry.getKey();
				// Keys come from param2Map, which takes them from the same config map, so this
				// lookup finds a descriptor.
				TableFieldDesc tfd = aTFD.get(sField);
				String occur_ = tfd.getOccur();
				if("must".equalsIgnoreCase(occur_))
				{
					queries.add(entry.getValue());
				}else{
					oBQuery.add(entry.getValue(), occur);
				}
			}
		}
		// An empty BooleanQuery is left out; e.g. with must field A and other fields B and C in
		// SHOULD mode the result is [A, (B OR C)], and the caller turns it into A AND (B OR C).
		if(!oBQuery.clauses().isEmpty())
		{
			queries.add(oBQuery);
		}
	
		return queries;
		
	}
	
	/**
	 * 判断lucene 高级过滤器的构建
	 * @param oContext
	 * @return
	 */
	private static Query makeFilterTypeForLucene(MethodContext oContext)throws Exception {
		Query oFilter = null;
		//--系统定义的过滤器
		int nFilterType = oContext.getValue("FILTERTYPE", 0);
		// An absent or zero FILTERTYPE, like any value not handled below, adds no filter.
		if ( nFilterType == 0 ) return oFilter;
		
		Map<String, TableFieldDesc> ht = LuceneContext.getInstance().getIndexConfig().getAllFieldMap();
		TableFieldDesc tfd = ht.get("DOCSTATUS");
		int[] aStatus = null;
		switch ( nFilterType )
		{
			case 1:
				oFilter = getQuery(tfd, "1", QueryParser.Operator.OR);break;
			case 2://发布过滤器 -
				CMSBaseObjs aObjs = (CMSBaseObjs) oContext.getObjectValue( "objects");
				// The context must hold "objects"; several objects use a fixed status list, while
				// a single object uses the statuses its site allows for incremental publishing.
				if ( aObjs.size() > 1 ) 
				{
					String strStatus = "1,2,16,18";
					oFilter = getQuery(tfd, strStatus, QueryParser.Operator.OR);
				}
				else
				{
					BaseChannel ch = (BaseChannel) aObjs.getAt(0);
					WebSite site = ch.getSite();
					IFolderPubStatusCacheMgr mgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById( "IFolderPubStatusCacheMgr" );
					aStatus = mgr.findStatusesCanDoIncreasePub(site.getWCMType(), site.getId());
					// An empty result is replaced by a single value, so the list is never empty
					// when the trailing comma is removed.
					if ( aStatus == null || aStatus.length == 0 ) aStatus = new int[] { -1 };
					StringBuilder sStatus = new StringBuilder();
					for ( int i = 0; i < aStatus.length; i++ )
					{
						sStatus.append( aStatus[i] );
						sStatus.append( "," );
					}
					sStatus.deleteCharAt( sStatus.length() - 1 );
					oFilter = getQuery(tfd, sStatus.toString(), QueryParser.Operator.OR);
				}
				break;
			case 3://退稿
				oFilter = getQuery(tfd, "10", QueryParser.Operator.OR);break;
			case 4://--我的稿件
				TableFieldDesc crUserTFD = ht.get("CRUSER");
				// Restricts CRUSER to the current login user's name.
				oFilter = getQuery(crUserTFD, ContextHelper.getLoginUser().getName(), QueryParser.Operator.OR);break;
			case 5://--时间条件:今日
				TableFieldDesc crTimeTFD = ht.get("CRTIME");
				// Cases 5 to 7 pass the filter type on as the interval, and getTimeQuery chooses
				// the start of the range from it.
				oFilter = getTimeQuery( crTimeTFD.getKey(), null, null, "5" );
				break;
			case 6://--时间条件:近两日
				crTimeTFD = ht.get("CRTIME");
				oFilter = getTimeQuery( crTimeTFD.getKey(), null, null, "6" );
				break;
			case 7://--时间条件:近一周
				crTimeTFD = ht.get("CRTIME");
				oFilter = getTimeQuery( crTimeTFD.getKey(), null, null, "7" );
				break;
			case 8:
				
				oFilter = getQuery(tfd, "15", QueryParser.Operator.OR);break;
			case 9:
				
				oFilter = getQuery(tfd, "2", QueryParser.Operator.OR);break;
		}
		return oFilter;
	}
	
	
	/**
	 * 分类检索
	 * @param oContext
	 * 
	 * @return recid,recid,...,recid:总条数
	 */
	public String findIndexByOr(MethodContext oContext)throws WCMException,IOException 
	{
		
		BooleanQuery oQuery = new BooleanQuery();
		// --1、先判断lucene高级别的过滤器
		Query oFilter;
		try {
			// Any exception while building the filter is logged, and the search runs without it.
			oFilter = makeFilterTypeForLucene(oContext);
			if ( oFilter != null )
			{
				oQuery.add(oFilter, BooleanClause.Occur.MUST);
			}
		} catch (Exception e) {
			m_oLogger.info("构建时间检索条件出错");
		}
		//未指定文档状态时使用配置的默认状态
		if ( CMyString.isEmpty(oContext.getValue("DOCSTATUS") ))
		{
			// The default is written back into the context, so param2Map picks it up as a
			// DOCSTATUS condition, and it stays on the context after this call.
			oContext.setValue("DOCSTATUS", LuceneContext.getInstance().getIndexConfig().getStatus());
		}
		//2、按条件检索--描述查询
		Map<String, Query> oQueries = new HashMap<String, Query>();
		param2Map(oContext,oQueries);
		// SHOULD mode ORs the ordinary conditions, while fields configured as "must" are still
		// ANDed.
		List<Query> listFromIf = getConditionQuery(oQueries,BooleanClause.Occur.SHOULD);
		Query oCquery = getscQuery(oContext);
		for(int i=0;i<listFromIf.size();i++)
		{
			oQuery.add(listFromIf.get(i), BooleanClause.Occur.MUST);
		}
		if(oCquery!=null)
		{
			oQuery.add(oCquery, BooleanClause.Occur.MUST);
		}
		return getDocIdsByQuery(oQuery,oContext);
	}
	private void param2Map( MethodContext oContext,Map<String, Query> oQueries)throws WCMException
	{
		// Walks every configured field and reads the context value stored under its key.
		Map<String, TableFieldDesc> ht = LuceneContext.getInstance().getIndexConfig().getAllFieldMap();
		Iterator<Map.Entry<String, TableFieldDesc>> iter = ht.entrySet().iterator();
		while ( iter.hasNext() )
		{
			Map.Entry<String, TableFieldDesc> entry = iter.next();

			String pValue = oContext.getValue(entry.getKey());
			
			// Non-date fields with an empty value add no condition, while date fields always go on
			// to getTimeQuery.
			if (CMyString.isEmpty(pValue) && !"date".equalsIgnoreCase(entry.getValue().getType()) )
			{
				continue;//如果不是时间类型，并且相应的值为空，就跳过
			}
			TableFieldDesc tfd = entry.getValue();
			if ( "date".equalsIgnoreCase(tfd.getType()) )
			{
				try
				{
					// Date fields read their start, end and interval from the context keys named
					// in the descriptor; getTimeQuery returns null when all three are null, and
					// then no condition is added.
					Query oTimeQuery = getTimeQuery( tfd.getKey(), oContext.getValue(tfd.getStart()), oContext.getValue(tfd.getEnd()), oContext.getValue(tfd.getInterval()) );
					if ( oTimeQuery != null ) oQueries.put( entry.getKey(), oTimeQuery );
				}
				catch ( CMyException e )
				{
					// Both failure types are wrapped in the same WCMException, which ends the
					// whole search.
					throw new WCMException( I18NMessage.get( SearcherTool.class, "SearcherTool.label62", "构造时间过滤器失败!" ), e );
				}
				catch ( java.text.ParseException e )
				{
					throw new WCMException( I18NMessage.get( SearcherTool.class, "SearcherTool.label62", "构造时间过滤器失败!" ), e );
				}
				continue;
			}
			QueryParser.Operator occur = QueryParser.Operator.OR;
			oQueries.put(entry.getKey(),getQuery(tfd, pValue, occur));
		}
		
	}
	private static Query getTimeQuery(String fieldName, String start_time, String end_time, String pInterval) throws CMyException, ParseException
	{
		// Returns null only when all three inputs are null.
		if ( start_time == null && end_time == null && pInterval == null) return null;
		
		int interval;
		long iBegin = 0 ,iEnd = System.currentTimeMillis();

		// A non-null interval takes priority over start and end and always gives a range ending
		// now; any value other than 5 or 6 uses the last branch.
		if ( pInterval != null )
		{
			interval = Integer.parseInt( pInterval );
			if ( interval == 5 )//今天
			{
				iBegin = CMyDateTime.now().dateAdd(3, -3).getTimeInMillis();
			}
			else if ( interval == 6 )//近两日
			{
				iBegin = CMyDateTime.now().dateAdd(12, -1).getTimeInMillis();
			}
			else//近一周
			{
				iBegin = CMyDateTime.now().dateAdd(2,-1).getTimeInMillis();
			}
			// The range is inclusive at both ends and matches only a field indexed as a numeric
			// long.
			return 	NumericRangeQuery.newLongRange(fieldName, new Long(iBegin), new Long(iEnd), true, true);
		}
		
		
		// Without an interval, a missing start leaves the range beginning at 0 and a missing end
		// leaves it ending at the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
		if ( start_time != null )
		{
			iBegin = sdf.parse(start_time).getTime();
		}
		if ( end_time != null )
		{
			iEnd = sdf.parse(end_time).getTime();
		}
		return 	NumericRangeQuery.newLongRange(fieldName, new Long(iBegin), new Long(iEnd), true, true);   
	}
	
	/**
	 * 动态构建搜索query
	 * @param tfd 字段描述
	 * @param fValue 检索值
	 * @param opt 默认操作符
	 * @return
	 */
	private static Query getQuery(TableFieldDesc tfd, String fValue,QueryParser.Operator opt)
	{
		Query oQuery =null;
		// Non-analyzed string fields match the whole value as one exact term, so "1,2,16,18" is a
		// single term here.
		if(!tfd.isAnalyzed()&&"String".equalsIgnoreCase(tfd.getType()))//不分词并且是字符串类型
		{
			Term term = new Term(tfd.getKey(), fValue);
			oQuery = new TermQuery(term);
		}else
		{
			//对关键字进行分词检索,或者会转义符处理
			QueryParser parser = new QueryParser(LuceneContext.getInstance().getVersion(), tfd.getKey(), LuceneContext.getInstance().getAnalyzer());
			try
			{
				parser.setDefaultOperator(opt); //or,表示满足任意一个就可以了,and表示必须词意都满足
				// If parsing fails, the value is parsed again with its special characters escaped.
				oQuery = parser.parse(fValue);
			}
			catch ( org.apache.lucene.queryParser.ParseException e )
			{
				e.printStackTrace();
				try
				{
					// If the escaped text also fails to parse, null is returned.
					oQuery = parser.parse(QueryParser.escape(fValue));
				}
				catch ( org.apache.lucene.queryParser.ParseException e2 )
				{
					e2.printStackTrace();
				}
			}
			
		}
		
		
		
		return oQuery;
		
		
	}
	
	/**
	 * 获取文档ID
	 * @param oQuery
	 * @param oContext
	 * @return
	 * @throws IOException 
	 */
	private String getDocIdsByQuery(Query oQuery,MethodContext oContext) throws IOException
	{
		m_oLogger.debug( oQuery );
		IndexSearcher searcher = LuceneContext.getInstance().getSearcher();
		TopDocs docs = null;
		StringBuffer DOCIDS = new StringBuffer();
		int totalCount = 0;
		int rsCount = 10; // 每页条数
		int currPage = 1; // 当前页
		// Both page values come from the context as text; a non-numeric value throws
		// NumberFormatException.
		if ( oContext.getValue("CURRPAGE") != null ) currPage = Integer.parseInt( oContext.getValue("CURRPAGE") );
		if ( oContext.getValue("PAGESIZE") != null ) rsCount = Integer.parseInt( oContext.getValue("PAGESIZE") );

		// Collects the top currPage*rsCount hits, computed as a long and capped at the index size,
		// with a minimum of 1 because search needs a positive count; e.g. page 3 with size 10
		// fetches 30 hits and keeps hits 20 to 29.
		long lMaxDoc = (long) currPage * rsCount;
		int nMaxDoc = (int) Math.max( 1L, Math.min( lMaxDoc, (long) searcher.maxDoc() ) );//需要检索的最大条数
		// Uses the configured sort when there is one, otherwise relevance order.
		Sort oSort = LuceneContext.getInstance().getIndexConfig().getSortFile();
		if ( oSort != null )
		{

			docs = searcher.search( oQuery, nMaxDoc, oSort);
		}
		else
		{
			docs = searcher.search( oQuery, nMaxDoc);
		}
		
		int min = (currPage -1 )* rsCount;
		
		ScoreDoc[] scoreDocs = docs.scoreDocs;
		// When there are fewer hits than the page offset, nothing is appended and null is
		// returned.
		for(int i=min; i< scoreDocs.length; i++) 
		{
			int doc = scoreDocs[i].doc;
			Document document = searcher.doc(doc);
			DOCIDS.append(document.get("RECID") + ",");

		}
		// totalHits counts every match, not only the fetched ones, giving e.g. "12,15,40:57".
		totalCount = docs.totalHits;
		if ( DOCIDS.length() != 0 )
		{
			DOCIDS.deleteCharAt(DOCIDS.length()-1);//删除最后一个逗号
			DOCIDS.append(":");
			DOCIDS.append(totalCount);
			return DOCIDS.toString();
		}
		else
		{
			return null;
		}
	}
	
	
	
	/**
	 * 获取重构索引的信息
	 * @return 已处理的数据条数-此次索引数据总条数-是否已经结束-本次间隔处理条数
	 */
	public String getReIndexInfo(MethodContext context) {
		// Sums what all consumers have processed so far, including after the queue is reset.
		int re_indedx_num_old=0;
		for(int i=0;list!=null&&i<list.size();i++){
			re_indedx_num_old+=list.get(i).getDealNum();
		}
		int re_indedx_num_new=0;
		// Same sum, but it is zero once the monitor has set the queue to null.
		for(int i=0;list!=null&&queue!=null&&i<list.size();i++){
			re_indedx_num_new+=list.get(i).getDealNum();
		}
		new_num=re_indedx_num_new;
		// The interval figure is the change since the previous call, so the result depends on how
		// often this method is polled.
		int num=new_num-old_num;
		old_num=new_num;
		//调试模式把监听频道具体数据输出
		if(m_oLogger.isDebugEnabled()){
			long end=System.currentTimeMillis();
			for(int i=0;list!=null&&queue!=null&&i<list.size();i++){
				m_oLogger.debug("第"+i+"个线程一共处理->"+list.get(i).getDealNum()+"  线程状态:"+list.get(i).getIsRunning() +"   当前队列数:"+queue.size());
			}
			m_oLogger.debug("总数："+new_num+"   每秒处理:"+num+"   耗时："+(end-start)/1000);
			System.out.println("\n\n\n");
		}
		// Format is processed-total-finished-interval, e.g. "5000-20000-false-300".
		return re_indedx_num_old+"-"+count+"-"+isIndexFinished+'-'+num;
	}
	public void updateCommitIndex(){
		try {
			// If emptying the temporary table throws, the commit below is skipped and the error is
			// only printed.
			m_oIndexTempMgr.delAll();
			LuceneContext.getInstance().commitIndex();
		} catch (WCMException e) {
			e.printStackTrace();
		}
	}
	
	public void updateReconstructorIndex(MethodContext context){
		// Producer count defaults to 40, consumer setting to 10; the number of consumers actually
		// started equals the number of temporary writers returned below.
		int Thread_Crawler=context.getValue("readDataThread", 40);
		int Thread_Consumer=context.getValue("dealDataThread", 10);
		int datalimit=context.getValue("datanum", -1);
		LuceneContext.getInstance().setTempIndexNum(Thread_Consumer);
		//每个生产者处理的DOCID区间长度
		int range=0;
		new_num=0;
		old_num=0;
		isIndexFinished=false;
		start = System.currentTimeMillis();
		try {
			count= DBManager.getDBManager().sqlExecuteIntQuery(LuceneContext.getInstance().getIndexConfig().getCountSql());
			int docid=DBManager.getDBManager().sqlExecuteIntQuery("SELECT MAX(DOCID) FROM WCMDOCUMENT");
			// A positive datanum below the row count caps both the total and the highest DOCID, so
			// producers cover only 1 to datanum.
			if(datalimit<count&&datalimit>0)
			{
				count=datalimit;
				docid=datalimit;
			}
			// Splits the DOCID range 1..max into one equal slice per producer, rounded up so the
			// last slice reaches max. Example: max 1000 with 40 producers gives slices of 25:
			// 1-25, 26-50, and so on. If the count query throws, the rebuild stops before the
			// main index is emptied.
			range=(int) Math.ceil(((double)docid)/((double)Thread_Crawler));
		} catch (WCMException e1) {
			e1.printStackTrace();
			return;
		}catch(Exception e){
			
			e.printStackTrace();
			return;
		}
		
		// Temporary writers are fetched before any clearing, and each one gets its own consumer
		// below.
		IndexWriter[] arr=LuceneContext.getInstance().getTempIndexWriters();
		try {
			m_oLogger.debug("清除已有的索引信息");
			// The main index is emptied and committed before rebuilding; a failure is only logged
			// and the rebuild continues.
			LuceneContext.getInstance().getIndexWriter().deleteAll();
			LuceneContext.getInstance().commitIndex();
		} catch (IOException e) {
			m_oLogger.info("删除主索引异常");
		}
		//任务队列初始化
		queue =new ArrayBlockingQueue<IndexField>(1000);
		
		//初始化生产者
		List<Producer> producer_list=new ArrayList<Producer>();
		for(int i=0;i<Thread_Crawler;i++){
			// This local start shadows the static start field; slice i covers i*range+1 to
			// start+range-1, e.g. range 25 and i=1 give 26 to 50.
			int start=i*range+1;
			m_oLogger.debug("第"+i+"段->start:"+start+"  end:"+(start+range-1));
			producer_list.add(new Producer(queue,start,start+range-1));
		}
		
		//初始化消费者
		list=new ArrayList<Consumer>();
		for(int i=0;i<arr.length;i++){
			try {
				m_oLogger.debug("清除缓存索引库"+i);
				// Each temporary index is emptied before its consumer starts writing to it.
				arr[i].deleteAll();
				arr[i].commit();
			} catch (IOException e) {
				m_oLogger.info("清除缓存索引信息异常");
			}
			list.add(new Consumer(queue,arr[i]));
		}
		//初始化线程池
		ExecutorService exec=Executors.newCachedThreadPool();
		
		//开启生产者线程
		for(int i=0;i<producer_list.size();i++){
			exec.execute(producer_list.get(i));
		}
		//开启消费者线程
		for(int i=0;i<list.size();i++){
			exec.execute(list.get(i));
		}
		//构建全文索引监听定时器
		//监听所有缓存全文索引结束后完成主索引合并操作
		exec.execute(new Runnable() {
			@Override
			public void run() 
			{
				// Counts how many temporary indexes have been merged, shadowing the static count.
				int count=0;
				while(true)
				{
					try {
					
						// Polls every three seconds.
						Thread.sleep(3000);
						for(int i=0;i<list.size();i++){
							// A consumer that has stopped and has not been merged is committed,
							// added to the main index, emptied and closed, then marked merged so
							// it is not added twice.
							if(!list.get(i).getIsRunning()&&!list.get(i).isMerged()){
								m_oLogger.info("缓存索引:"+i+"索引构建完毕，开始合并索引");
								LuceneContext.getInstance().getTempIndexWriters()[i].commit();
								LuceneContext.getInstance().getIndexWriter().addIndexes(new Directory[]{LuceneContext.getInstance().getTempDirectory()[i]});
								m_oLogger.info("缓存索引:"+i+"成功合并索引");
								LuceneContext.getInstance().getTempIndexWriters()[i].deleteAll();
								LuceneContext.getInstance().getTempIndexWriters()[i].commit();
								LuceneContext.getInstance().getTempIndexWriters()[i].close();
								LuceneContext.getInstance().getTempDirectory()[i].close();
								list.get(i).setMerged(true);
								count++;
							}
						}
						// Only after every temporary index is merged is the main index committed
						// and the finished flag set.
						if(count==list.size()){
							m_oLogger.debug("合并完毕，程序运行终止");
							LuceneContext.getInstance().commitIndex();
							m_oLogger.debug("主索引提交完毕");
							isIndexFinished=true;
							break;
						}
					} catch ( CorruptIndexException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				queue=null;
				m_oLogger.debug("关闭线程池");
				// shutdownNow interrupts any pool threads still running, including this one.
				exec.shutdownNow();
				LuceneContext.getInstance().setTempWriter(null);
				
			}
		});
	}
	@Override
	public void delete(MethodContext oContext) throws Throwable 
	{
		
	}
	@Override
	public Object query(MethodContext oContext) throws Throwable {
		return null;
	}
	@Override
	public int save(MethodContext oContext) throws Throwable {
		return 0;
	}
	@Override
	public Object findById(MethodContext oContext) throws Throwable {
		return null;
	}
	@Override
	public Object findByIds(MethodContext oContext) throws Throwable {
		return null;
	}
	public String findIndexByAnd(MethodContext oContext)throws WCMException,IOException
	{
		// Same steps as findIndexByOr, but every condition is required and no default DOCSTATUS is
		// filled in.
		BooleanQuery oQuery = new BooleanQuery();
		// --1、先判断lucene高级别的过滤器
		Query oFilter;
		try {
			oFilter = makeFilterTypeForLucene(oContext);
			if ( oFilter != null )
			{
				oQuery.add(oFilter, BooleanClause.Occur.MUST);
			}
		} catch (Exception e) {
			m_oLogger.info("构建时间检索条件出错");
		}
		
		
		Map<String, Query> oQueries = new HashMap<String, Query>();
		param2Map(oContext,oQueries);
		List<Query> listFromIf = getConditionQuery(oQueries,BooleanClause.Occur.MUST);
		Query oCquery = getscQuery(oContext);
		for(int i=0;i<listFromIf.size();i++)
		{
			oQuery.add(listFromIf.get(i), BooleanClause.Occur.MUST);
		}
		if(oCquery!=null)
		{
			oQuery.add(oCquery, BooleanClause.Occur.MUST);
		}
	
		return getDocIdsByQuery(oQuery,oContext);
		
	}
	/**
	 * 根据频道检索
	 */
	public String findIndexByChannels(MethodContext oContext)
	{
		try
		{
			// Without REGION the OR search runs; with it, the AND search runs; any exception is
			// printed and null is returned.
			if(CMyString.isEmpty(oContext.getValue("REGION")))
			{
				return findIndexByOr(oContext);
			}
			else
			{
				return findIndexByAnd(oContext);
			}
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据SiteType检索
	 */
	public String findIndexBySiteType(MethodContext oContext)
	{
		return null;
	}

	/**
	 * 根据siteids检索
	 */
	public String findIndexBySiteIds(MethodContext oContext)
	{
		return null;
	}
	
	
	/**
	 * 根据返回域搜索和分类查询
	 * 
	 * @return String docids
	 */
	public String findDocIds(MethodContext oContext)
	{
		String regenValue = oContext.getValue("REGION");
		try
		{
			if(!CMyString.isEmpty(regenValue))
				return findIndexByAnd(oContext);
			String methodName = oContext.getMethodConfig().getName();
			String docTitle = oContext.getValue("DOCTITLE");
			//检索词中带有"字段:"前缀时不做快速检索
			boolean isQuickQuery = true;
			// A title containing a configured key followed by a colon, such as "CHNLID:12", is
			// matched against the upper-cased text, so only upper-case keys are recognised.
			if(!CMyString.isEmpty(docTitle))
			{
				String upperTitle = docTitle.toUpperCase();
				List<TableFieldDesc> tfds = LuceneContext.getInstance().getIndexConfig().getAllTableFieldDescList();
				for(int i=0;i<tfds.size();i++)
				{
					if(upperTitle.indexOf(tfds.get(i).getKey() + ":") != -1)
					{
						isQuickQuery = false;
						//清空各字段的值,只按检索词中指定的字段检索
						for(int j=0;j<tfds.size();j++)
						{
							// Clears every field value so that only the fields named inside the
							// title constrain the search.
							oContext.setValue(tfds.get(j).getFieldName(), "");
						}
						// The upper-cased title replaces the original, so the key prefix matches
						// as found above.
						oContext.setValue("DOCTITLE", upperTitle);
						break;
					}
				}
			}
			// For a QUICKQUERY call without a field prefix, the title is copied into every field
			// flagged for quick query, and the OR search then matches any of them.
			if("QUICKQUERY".equalsIgnoreCase(methodName) && isQuickQuery)
			{
				List<TableFieldDesc> tfds = LuceneContext.getInstance().getIndexConfig().getAllTableFieldDescList();
				for(int i=0;i<tfds.size();i++)
				{
					TableFieldDesc tfd = tfds.get(i);
					if(tfd.isQuickQuery())
					{
						oContext.setValue(tfd.getFieldName(), docTitle);
					}
				}
			}
			return findIndexByOr(oContext);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
		
	

	}

}
