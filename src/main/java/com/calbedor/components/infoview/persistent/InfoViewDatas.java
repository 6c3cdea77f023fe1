/*
 * Loads rows of a per-view database table into a paged collection of InfoViewData objects, taking
 * the table name and key column from InfoViewConstants for the view id. open either hands off to
 * the inherited loader (mode 0) or does a two-pass load. The first pass counts matching rows and
 * reads only the key column to fill the id list for the requested page, with placeholders around
 * it. The second pass fetches full rows for that page with an id IN (...) query, and both its
 * placeholders and its bound values come from the same start and end positions. Loaded elements go
 * into m_oObjsBuffer and share one InfoView and one public-property map. A retry drops date values
 * from the filter when a page comes back short, and helpers check document rights and group
 * several elements under one document id.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyMemory;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 表示元数据视图数据集对象。<br>
 */
public class InfoViewDatas extends CMSBaseObjs
{
	static private org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(InfoViewDatas.class);
	
	/**
	 * Key column used in the IN clause of page loads and to read ids in the key scan; when null,
	 * getIdFieldName derives it from the table name.
	 */
	private String m_sIdFieldname = null ;
	/**
	 * Physical table of the view; when null, getDbTableName derives it from the current view id.
	 */
	private String m_sDbTableName = null ;
	/**
	 * Row cap for key scans on pages after the first; a value of 0 or less turns that cap off.
	 */
	public static int MAX_ROW_NUM = 1000;
	/**
	 * 默认构造函数
	 */
	public InfoViewDatas() 
	{
		super();
	}

	/**
	 * 构造函数
	 * @param infoViewId 所属的主题视图ID
	 * @throws WCMException
	 */
	public InfoViewDatas(int infoViewId) throws WCMException
	{
		// The InfoView is looked up once here so every element built later can share it; any
		// WCMException from findById propagates out of this constructor.
		this.m_nInfoViewId = infoViewId;
		this.m_oInfoView = InfoView.findById(m_nInfoViewId);
        m_sDbTableName = InfoViewConstants.makeTrueTableName(getInfoViewId()) ;
        this.m_sIdFieldname = InfoViewConstants.getIdFieldName(m_sDbTableName);
        // The select list starts as every column of the view table.
        m_sSelectFieldsFromDB = m_sDbTableName + ".*";
	}
	private int m_nInfoViewId = 0;
	public int getInfoViewId() {
		return m_nInfoViewId;
	}
	public void setInfoViewId(int infoViewId) {
		m_nInfoViewId = infoViewId;
	}
	


	private InfoView m_oInfoView = null;
	/**
	 * 构造函数
	 * @param _infoview
	 */
	public InfoViewDatas(InfoView _infoview)
	{
		// _infoview is dereferenced at once, so it must not be null; no lookup is made.
		m_nInfoViewId = _infoview.getId();
		this.m_oInfoView = _infoview;
		
        m_sDbTableName = InfoViewConstants.makeTrueTableName(getInfoViewId()) ;
        this.m_sIdFieldname = InfoViewConstants.getIdFieldName(m_sDbTableName);
        //所有查询获取字段的SQL串
        m_sSelectFieldsFromDB = m_sDbTableName + ".*";
	}
	
	/**
	 * Leaves the view id at 0 and the table, key column and InfoView unset, so the getters derive
	 * names from whatever view id is set later.
	 */
	public InfoViewDatas(User _currUser, int _initCapacity, int _incCapacity) 
	{
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 获得该元数据集合中的元数据所保存的数据库表名。
	 * @return 该元数据集合中的元数据所保存的数据库表名。
	 */
	@Override
	public String getDbTableName() {
        // Falls back to the name derived from the current view id when no constructor has set one.
        return m_sDbTableName == null? InfoViewConstants.makeTrueTableName(getInfoViewId()):m_sDbTableName;
	}


	/**
	 * 获得保存该元数据集合中的元数据所保存的数据库表的主键的字段名。
	 * @return 保存该元数据集合中的元数据所保存的数据库表的主键的字段名。
	 */
	@Override
	public String getIdFieldName() 
	{
		return m_sIdFieldname== null?InfoViewConstants.getIdFieldName(getDbTableName()):m_sIdFieldname;
	}
	/**
	 * 设置字段名
	 */
	public void setIdFieldName(String _sIdFieldName) {
		m_sIdFieldname = _sIdFieldName;
	}

	/**
	 * 仅用于内部使用，获得该集合类的单个对象类型（用于Java反射的第一参数）。
	 * @return InfoViewData.class
	 */
	@Override
	public Class getElementClass() 
	{
		return InfoViewData.class;
	}


	/**
	 * 仅用于内部使用，获得该集合类的新建实例。
	 * @return InfoViewDatas的新建实例。
	 */
	@Override
	public BaseObjs newInstance() throws Exception 
	{
		// The copy has no view id, so until setInfoViewId is called its table and key names are
		// derived from view id 0.
		return new InfoViewDatas(null,1,1);
	}


	/**
	 * 创建新的元素对象，并设置其主键字段名。
	 */
	@Override
	protected BaseObj createElementInstance() 
	{
		InfoViewData data = new InfoViewData();
		// Passing the collection's key column keeps each element keyed by the same column the
		// collection queries, for example DocumentId after findByDocIds.
		data.setIdFieldName(getIdFieldName());
		return data;
	}
	/**
	 * 获得公共属性的缓存，防止取数据的时候重复通过对象内部类缓存获得。
	 */
	private HashMap m_hPublicCache = new HashMap(2);

	/**
	 * 根据InfoViewDataIds生成元数据视图数据对象集合，扩展性不足的功能
	 * @param _currUser 用户
	 * @param _nInfoViewId 元数据ID
	 * @param _sInfoViewDataIds 元数据视图数据对象ID
	 * @return 元数据视图数据对象集合，扩展性不足的功能
	 * @throws WCMException
	 */
	public static final InfoViewDatas findByIds(User _currUser, int _nInfoViewId, String _sInfoViewDataIds) throws WCMException
	{
        // An empty id string is rejected with error code 10 before any instance is built.
        if(_sInfoViewDataIds.length()<=0) throw new WCMException(10,
                I18NMessage.get(InfoViewDatas.class,"InfoViewDatas.label1","指定对象ID序列无效！"));
        
        // createNewInstance resolves the view and its table before the ids are added.
        InfoViewDatas currInfoViewDatas = createNewInstance(_nInfoViewId) ;
        currInfoViewDatas.addElement(_sInfoViewDataIds);
        return currInfoViewDatas;
	}

	/**
	 * 根据DocumentIds生成元数据视图数据对象集合，扩展性不足的功能
	 * @param _currUser 用户
	 * @param _nInfoViewId 元数据ID
	 * @param _sDocumentIds 文档对象ID
	 * @return 元数据视图数据对象集合，扩展性不足的功能
	 * @throws WCMException
	 */
	public static final InfoViewDatas findByDocIds(User _currUser, int _nInfoViewId, String _sDocumentIds) throws WCMException
	{
        if(_sDocumentIds.length()<=0) throw new WCMException(10,
                I18NMessage.get(InfoViewDatas.class,"InfoViewDatas.label1","指定对象ID序列无效！"));
        
        InfoViewDatas currInfoViewDatas = createNewInstance(_nInfoViewId) ;
        // The key column is switched before the ids are added, so the numbers given are matched
        // against DocumentId and not the view table's own key.
        currInfoViewDatas.setIdFieldName("DocumentId");
        currInfoViewDatas.addElement(_sDocumentIds);
        return currInfoViewDatas;
	}

	/**
	 * 根据元数据视图id、过滤器生成一个指定过滤条件的元数据视图数据对象集合.
	 * @param nInfoViewId 元数据视图id
	 * @param _filter 过滤器
	 * @return 元数据视图数据对象集合
	 * @throws WCMException
	 */
	public static final InfoViewDatas openWCMObjs(int nInfoViewId, WCMFilter _filter)
		throws WCMException
	{
		InfoViewDatas currMetaViewDatas = createNewInstance(nInfoViewId);
	    // No count filter is passed, so the count uses the same filter and the date-dropping retry
	    // in open never runs.
	    currMetaViewDatas.open(_filter);
	    return currMetaViewDatas;
	}
	


	/**
	 * 根据给定主题视图id生成一个新的InfoViewDatas对象，无其他处理
	 * @param _nInfoViewId 主题视图id
	 * @return 主题视图扩展性元数据视图数据对象集合
	 * @throws WCMException
	 */
	public static InfoViewDatas createNewInstance(int _nInfoViewId) throws WCMException {
		return new InfoViewDatas(_nInfoViewId);
	}	
	
	/**
	 * 两种模式：0表示按原来模式读取元数据视图数据集，1表示按新的(分页和缓存的模式)读取元数据视图数据集 
	 */
	private int m_nOpenMode = 1;
	
	/**
	 * 返回打开模式：0表示按原来模式读取元数据视图数据集，1表示按新的(分页和缓存的模式)读取元数据视图数据集
	 */
	public int getOpenMode(){
		return m_nOpenMode;
	}
	
	/**
	 * 设置打开模式：0表示按原来模式读取元数据视图数据集，1表示按新的(分页和缓存的模式)读取元数据视图数据集
	 */
	public void setOpenMode(int _sOpenMode){
		// Any value other than 0 selects the paged loader in open.
		m_nOpenMode = _sOpenMode;
	}
	
	/**
	 * -1 means not counted yet. open stores its count here, so a second open on the same instance
	 * reuses the earlier total instead of querying again.
	 */
	private int m_nRecCount = -1;
	
	/**
	 * 设置统计的记录总数，小于0的值将被忽略；未设置时在打开集合时内部调用SQL进行统计。
	 * @param _nRecCount 统计的记录总数
	 */
	@Override
	public void setRecCount(int _nRecCount){
		// A negative value cannot reset the count, so this setter can never force a recount.
		if (_nRecCount < 0) {
			return;
		}
		m_nRecCount = _nRecCount;
	}
	/**
	 * 返回统计的结果数
	 * @return 统计的结果数
	 */
	@Override
	public int getRecCount() {
		if (m_nRecCount < 0) {
			// Until a count is known, the number of elements held stands in for it.
			return size();
		}
		return m_nRecCount;
	}	
	
	/**
	 * 打开集合。设置集合的对象查询条件。
	 * @param _filter 查询对象的过滤器。
	 * @throws WCMException 数据读取出错。
	 */
    @Override
    public synchronized void open(WCMFilter _filter) 
    	throws WCMException 
    {
    	// No count filter is given, so the retry path in open is off.
    	open(_filter,null) ;
    }
	//标记元数据内容是否都来自一个表。默认为false
    private boolean bLoadAll = false ;
    private boolean m_bFromOneTable = false;
    /**
     * Paged load: count the rows, read the keys for the current page, retry without date limits if
     * needed, then read full rows. When _countFilter is given, it is used for counting and
     * supplies the WHERE clause for the retry.
     */
    public synchronized void open(WCMFilter _filter,WCMFilter _countFilter) 
		throws WCMException {
    	//如果为老的模式，采用调用父类的方法，进行获取
    	if (m_nOpenMode==0){
    		// Mode 0 ignores _countFilter completely.
    		super.open(_filter);
    		return;
    	}
    	// The FROM clause is set on the caller's own filter object, so the caller sees the change.
    	if (CMyString.isEmpty(_filter.getFrom())){
    		_filter.setFrom(getDbTableName());
    	}
		if(logger.isDebugEnabled()){
    		logger.fatal("==========open SQL Info=========");
    		logger.fatal(_filter+"\n");	
    		logger.fatal(CMyMemory.toMemoryInfo());
    	}
       	// A count preset through setRecCount skips the count query.
       	int nCount = this.m_nRecCount;
       	{
			DebugTimer timer = new DebugTimer();
       		if (nCount  < 0){
        		//去数据库中统计记录总数，有统计过滤器时优先使用统计过滤器
        		timer.start() ;
        		if (_countFilter != null){
        			// The count filter takes precedence over the data filter for counting.
        			nCount = DBManager.getDBManager().sqlExecuteCountQuery(_countFilter);
        		}else{
        			nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
        		}
	        	timer.stop() ;
				if(logger.isDebugEnabled()){
		    		logger.fatal("Query Count use ["+timer.getTime()+"]ms!");
		    		logger.fatal(_filter.toCountQueryInfo()+"\n");	
		    		logger.fatal(CMyMemory.toMemoryInfo());
				}	        		
				//重新记录获取的数据总数
				m_nRecCount = nCount;
       		}
       		//进入分页的处理
       		if (nCount == 0){
       			// With no matches, the method returns before any key scan and leaves the
       			// collection as it was.
       			return;
       		}
	    	// The pager turns page size, total and current page into the first and last 1-based
	    	// item positions used by the key scan.
	    	CPager currPager = new CPager(getPageSize());
	    	currPager.setItemCount(nCount);
	    	currPager.setCurrentPageIndex(getCurrPage());
	    	timer.start() ;
    		// nDataCount is the number of rows visited, placeholders included, and not only the
    		// ids on this page.
    		int nDataCount = loadPrePageDatasOneTable(_filter, currPager);
	    	//如果小于最大取数量，而且不相等，则需要去除时间限制，设置条件
    		if ((nDataCount==0) || ((nDataCount<nCount) && (nDataCount<this.getPageSize()))){
	    		// Retry rule: a page is short when the scan stopped below both the total and a
	    		// full page. For example, a total of 50, a page size of 20 and only 5 rows read
	    		// triggers it. The retry happens only when a count filter exists.
	    		if (_countFilter!=null){
	    			_filter = removeTimeLimitFromSrcFilter(_filter,_countFilter);
	    			// If the filters cannot be reconciled, the method stops after the first scan
	    			// and no full rows are read.
	    			if (_filter == null) return;
	    			logger.info("reload data remove time limit!");
	    			logger.info(_filter);
	    			nDataCount = loadPrePageDatasOneTable(_filter, currPager);
	    		}
	    	}
	    	timer.stop() ;
			if(logger.isDebugEnabled()){
				logger.fatal("loadPrePageDatas use ["+timer.getTime()+"]ms!");
				logger.fatal(CMyMemory.toMemoryInfo());
			}
	    	// The row query is skipped when the key scan produced no elements.
	    	if (isEmpty()) return;
	    	timer.start();
	    	// One less than the pager's index is passed, matching the zero-based indexes that the
	    	// pageSize -1 branch below iterates over.
	    	loadViewDatasOfPageOneTable(currPager.getCurrentPageIndex()-1);
	    	timer.stop() ;
			if(logger.isDebugEnabled()){
				logger.fatal("loadPageDocuments use ["+timer.getTime()+"]ms!");
				logger.fatal(CMyMemory.toMemoryInfo());
			}
		}
	}	
   
    /**
	 * 装载指定页的数据,扩展到所有字段
	 * @param int _pageIndex 页码
	 * @return 是否安全处理成功
	 * @throws WCMException
	 */
	private boolean loadViewDatasOfPageOneTable(int _pageIndex) throws WCMException
	{
		// pageSize -1 means load everything. pageSize is switched to MAX_FETCH_SIZE for good, and
		// the method recurses once per block. For example, 2500 elements give calls for blocks 0,
		// 1 and 2.
		if(pageSize == -1)	//处理全局缓存的问题
		{
			pageSize = MAX_FETCH_SIZE;
			int i = 0;
			int nPageIndex = 0;
			while(i < size())
			{
				loadViewDatasOfPageOneTable(nPageIndex);
				i += MAX_FETCH_SIZE;
				nPageIndex ++;
			}
			return true;
		}
        // The IN list and the bound ids both come from getStartPos and getEndPos for this index,
        // so the number of placeholders matches the number of bindings.
        String strSQL = makeLoadViewDatasSQLOfPage(_pageIndex);
   
        if(strSQL==null) return false;

		DebugTimer aTimer = new DebugTimer();
        Connection oConn = null;
        PreparedStatement oStmt = null;   
        ResultSet rsData = null;  
        ResultSetMetaData rsmdData = null;
    	
        try 
        {
        	oConn = getDBManager().getConnection() ;
        	oStmt = oConn.prepareStatement(strSQL);
        	// setMaxRows limits the result to one page, and the fetch size is the smaller of
        	// pageSize and MAX_FETCH_SIZE.
        	oStmt.setMaxRows(pageSize);
        	if(pageSize>MAX_FETCH_SIZE)
        		oStmt.setFetchSize(MAX_FETCH_SIZE);
        	else
        		oStmt.setFetchSize(pageSize);

        	setPreStmtParamsOfPageViewDatas(_pageIndex, oStmt);
			aTimer.start();
			rsData = oStmt.executeQuery();
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				if (aTimer.getTime() > DEBUG_USE_TIME) {
					logger.debug("loadPage[PageSize=" + pageSize
							+ "] executeQuery from db use ["
							+ aTimer.getTime() + "]ms");
					logger.debug("strSQL:" + strSQL);
				}
			}
			aTimer.start();
             while(rsData.next()) 
             {
				 // Metadata is read once and reused for every row.
				 if(rsmdData==null)
				 {
					rsmdData = rsData.getMetaData();
				 }			  
				InfoViewData currObject = null;
				// Each row becomes a new element that shares the view and the public-property map.
				currObject = new InfoViewData(m_oInfoView,m_hPublicCache);
				 //设置更多的字段
				currObject.readFromRs(rsData, rsmdData);
				 // The buffer is created on first use and keyed by element key, so a repeated key
				 // replaces the earlier object.
				 if(m_oObjsBuffer==null) m_oObjsBuffer = new java.util.Hashtable();
				 m_oObjsBuffer.put(currObject.getKey(),currObject);
			}
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				if (aTimer.getTime() > DEBUG_USE_TIME) {
					logger.debug("loadPage[PageSize=" + pageSize
							+ "] get data from db use ["
							+ aTimer.getTime() + "]ms");
					logger.debug("strSQL:" + strSQL);
				}
			}
           return true;
        } 
        catch (java.sql.SQLException ex) 
        {
            // SQL errors are wrapped with code 40 and other failures with code 0, and both
            // messages carry the SQL text.
            throw new WCMException(40,
            						"装载指定页失败（"+getClass().getName()+".loadPage)：SQL="+strSQL,
                                    ex) ;
        }
        catch (java.lang.Exception ex) 
        {
            throw new WCMException(0,
            						"装载指定页失败（"+getClass().getName()+".loadPage)：SQL="+strSQL,
                                    ex) ;
        }
        finally 
        {
            // Close errors are swallowed so that any original exception propagates, and a
            // connection that was obtained is handed back to the manager.
            if (rsData != null) try {rsData.close();}catch(Exception e) {}
            if (oStmt != null) try {oStmt.close();}catch(Exception e) {}
            if (oConn != null) getDBManager().freeConnection(oConn);
        }
	}
	
	/**
	 * 装载前N条记录，扩展性不足的方案
	 * @param _filter WCMFilter 查询条件
	 * @param _pager CPager 分页对象，描述查询记录的开始位置与结束位置
	 * @return 通过ID从数据库读取的记录数
	 * @throws WCMException 
	 */
	
	private int loadPrePageDatasOneTable(WCMFilter _filter , CPager _pager) throws WCMException
	{
		// Marks the collection as backed by the id list, so setPreStmtParamsOfPageViewDatas binds
		// ids by position instead of reading them from element objects.
		m_bFromOneTable = true;
		DebugTimer aTimer = new DebugTimer();
		//进入分页的处理
		vIdList = new Vector<Integer>(_pager.getItemCount());
		
		Connection oConn = null;
        PreparedStatement oPreStmt = null;
        ResultSet rsData = null;
        String strSQL = "";
		WCMFilter loadPreDataFilter = null ;
		try 
		{
			// In mode 2 a reload is refused. This exception is caught by the generic handler below
			// and rewrapped with code 0.
			if (currMode == 2)
			{
				throw new WCMException(1100, "编辑模式下不允许刷新集合！"+getClass().getName());
			}
			// Only the table-qualified key column is selected, which keeps the first pass small.
			loadPreDataFilter = makeQueryPreDataFilter(_filter,getDbTableName()+"."+getIdFieldName());			
			strSQL = loadPreDataFilter.toSQL() ;	
			oConn = getDBManager().getConnection() ;

			oPreStmt = oConn.prepareStatement(strSQL);
			//一次取多少比较快
			int nMaxSize = MAX_FETCH_SIZE;
			// The fetch size is the smaller of MAX_FETCH_SIZE and either the page size or, when
			// paging is off, the total item count.
			if (_pager.getPageSize() < 0){
				if (_pager.getItemCount()<nMaxSize){
					oPreStmt.setFetchSize(_pager.getItemCount());
				}else{
					oPreStmt.setFetchSize(nMaxSize);
				}
			}else{
				if (_pager.getPageSize()<nMaxSize){
					oPreStmt.setFetchSize(_pager.getPageSize());
				}else{
					oPreStmt.setFetchSize(nMaxSize);
				}
				//设置limit
				if (_pager.getCurrentPageIndex() == 1){
					// Page 1 needs at most one page of rows, capped by the known total.
					int nMaxRowNum = Math.min(_pager.getPageSize(), m_nRecCount);
					oPreStmt.setMaxRows(nMaxRowNum);
				}else if (MAX_ROW_NUM > 0&&_pager.getLastItemIndex()<=MAX_ROW_NUM){
					int nMaxRowNum = Math.min(_pager.getLastItemIndex(), m_nRecCount);
					oPreStmt.setMaxRows(nMaxRowNum);
				}				
			}
			// Binds the filter's search values to the key query.
			DBManager.setParameters(oPreStmt, loadPreDataFilter);
			
			aTimer.start();
			rsData = oPreStmt.executeQuery() ;
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				logger.debug(loadPreDataFilter);
				logger.debug("query id use["+aTimer.getTime()+"]ms!");
			}
			// 取指定页的对象的id 
			int nCount = 0 ;
			ResultSetMetaData rsmdData = null;
			// Rows are walked in order. For example, with 95 items where the pager reports
			// positions 41 to 60, rows 1 to 40 add ID_NOT_LOAD placeholders and rows 41 to 60 add
			// real ids.
			while (rsData.next()) 
			{
				nCount ++ ;
				if(nCount<_pager.getFirstItemIndex())
				{
					vIdList.add(ID_NOT_LOAD);
					continue;
				}
				if(rsmdData == null)
				{
					rsmdData = rsData.getMetaData();
				}
				int nId = rsData.getInt(getIdFieldName());
			
				vIdList.add(new Integer(nId));
				// Stops once the last position of the page is reached, so rows beyond it are never
				// fetched.
				if(nCount>=_pager.getLastItemIndex()) break;
			}
			rsData.close();//关闭结果集
			// With no rows, no padding is added and the id list stays empty.
			if(nCount==0) return nCount;
			// Pads the list to the total. In the example above, positions 60 to 94 add 35
			// placeholders, giving 95 entries.
			for (int i = nCount ; i < _pager.getItemCount(); i ++){
				vIdList.add(ID_NOT_LOAD);
			}
			return nCount ;
		}
		catch(SQLException ex)
		{
			throw new WCMException(40, "预先读入小数据发生数据库异常（"+getClass().getName()+".refresh)：\n" + loadPreDataFilter, ex) ;
		}
		catch(Exception ex)
		{
			throw new WCMException(0, "刷新集合数据时失败（"+getClass().getName()+".refresh)", ex) ;
		}
		finally
		{
			try
			{
				if (oPreStmt!= null) oPreStmt.close();// 关闭预先进行页编译的对象状态
			}
			catch(Exception e)
			{
				e.printStackTrace() ;
			}
			
			if (oConn != null) getDBManager().freeConnection(oConn);
			// Runs even on failure: the cursor is set to 0 when elements exist and to -2
			// otherwise.
			this.currIndex = this.size()>0?0:-2;

		}
	}
	/**
	 * 根据原有过滤器，生成新的过滤器用于获取ID
	 * @param _sSelectFields 需要的字段，比如ID
	 * @param _filter 原有过滤器
	 * @return WCMFilter
	 */
	private WCMFilter makeQueryPreDataFilter(WCMFilter _filter,String _sSelectFields) {
		// Works on a copy, so the caller's select list stays unchanged; a blank FROM falls back to
		// this view's table.
		WCMFilter newFilter = new WCMFilter(_filter);
		String strFrom = _filter.getFrom();
		if (strFrom == null || (strFrom=strFrom.trim()).length()==0) newFilter.setFrom(getDbTableName());
		newFilter.setSelect(_sSelectFields);
		return newFilter;
	}
	
	
	/**
	 * 去除原过滤器中日期类型的参数值，并改用统计过滤器的Where子句
	 * @param _filter 
	 * @param _countFilter
	 * @return 去除时间限制后的过滤器，无法去除时返回null
	 */
	private WCMFilter removeTimeLimitFromSrcFilter(WCMFilter _filter,WCMFilter _countFilter) {
		if (_countFilter == null) return null;
		List lSearchValuesOfFirst = _filter.getSearchValues();
		if (lSearchValuesOfFirst == null) return null;
		List lSearchValuesOfCount = _countFilter.getSearchValues();
		// Acts only when the main filter has more bound values than the count filter. It then
		// removes every CMyDateTime value, walking backwards so that removals do not shift
		// positions not yet visited.
		if (lSearchValuesOfCount != null && lSearchValuesOfFirst.size() > lSearchValuesOfCount.size()){
			for (int i = lSearchValuesOfFirst.size()-1; i >= 0; i --){
				Object oValue = lSearchValuesOfFirst.get(i);
				if (oValue instanceof CMyDateTime) {
					lSearchValuesOfFirst.remove(i);
				}
			}
			// The count filter's WHERE replaces the original one, and the same filter object is
			// returned.
			_filter.setWhere(_countFilter.getWhere());			
			return _filter;
		}
		return null;
	}
	/**
	 * -1 turns off document-right checks in isVisible; 64 accepts any right at all.
	 */
	private int m_nRightIndex = -1;
	/**
	 * Global switch that isVisible checks together with m_nRightIndex.
	 */
	public static boolean QUERY_ACCORD_DOCUMENT_RIGHT = true;
	private static final String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";

	private String m_sSelectFieldsFromDB = null;

	private static final int OPEN_MODE_OLD = 0 ;
	private static final int OPEN_MODE_NEW = 1 ;
	
	private boolean hasRight(RightValue _rightValue) {
		// For index 64, any positive right value passes; other indexes test the single right.
		if (m_nRightIndex == 64) return _rightValue.getValue() > 0;
		return _rightValue.isHasRight(m_nRightIndex);
	}
	/**
	 * Visible unless rights checking is on and the document defines its own rights, which the
	 * current user neither holds nor gets as its creator.
	 */
	private boolean isVisible(InfoViewData _oInfoViewData) throws WCMException{
		if (m_nRightIndex != -1 && QUERY_ACCORD_DOCUMENT_RIGHT){
			//当前用户对该文档有继承权限
			int nDocId = _oInfoViewData.getInfoViewDataId();
			// Documents without rights of their own are visible to everyone.
			if (!DocumentAuthServer.isDefineRightOnDocument(nDocId)) return true;
			RightValue rightValue = new RightValue();
			rightValue.load(currUser,Document.OBJ_TYPE,nDocId,true);
		     if (hasRight(rightValue)){
		    	 return true;
		     }
			//或者当前用户是文档的创建者
			String sCrUser = DBManager.getDBManager().sqlExecuteStringQuery(GET_CRUSER_SQL,new int[]{nDocId}) ;
			if (currUser.getName().equals(sCrUser)){
				return true;
			}
			return false;
		}
		return true;
	}
	private boolean loadInfoViewDatasOfPageOneTable(int _pageIndex) throws WCMException{
		if(pageSize == -1)	//处理全局缓存的问题
		{
			pageSize = MAX_FETCH_SIZE;
			int i = 0;
			int nPageIndex = 1;
			while(i < size())
			{
				loadViewDatasOfPage(_pageIndex);
				i += MAX_FETCH_SIZE;
				nPageIndex ++;
			}
			return true;
		}
        // Builds the same id IN (...) query as the other page loaders.
        String strSQL = makeLoadViewDatasSQLOfPage(_pageIndex);
   
        if(strSQL==null) return false;

		DebugTimer aTimer = new DebugTimer();
        Connection oConn = null;
        PreparedStatement oStmt = null;   
        ResultSet rsData = null;  
        ResultSetMetaData rsmdData = null;
    	
        try 
        {
        	oConn = getDBManager().getConnection() ;
        	oStmt = oConn.prepareStatement(strSQL);
        	oStmt.setMaxRows(pageSize);
        	if(pageSize>MAX_FETCH_SIZE)
        		oStmt.setFetchSize(MAX_FETCH_SIZE);
        	else
        		oStmt.setFetchSize(pageSize);

        	setPreStmtParamsOfPageViewDatas(_pageIndex, oStmt);
			aTimer.start();
			rsData = oStmt.executeQuery();
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				if (aTimer.getTime() > DEBUG_USE_TIME) {
					logger.debug("loadPage[PageSize=" + pageSize
							+ "] executeQuery from db use ["
							+ aTimer.getTime() + "]ms");
					logger.debug("strSQL:" + strSQL);
				}
			}
			aTimer.start();
             while(rsData.next()) 
             {
				 if(rsmdData==null)
				 {
					rsmdData = rsData.getMetaData();
				 }			  
				InfoViewData currObject = null;
				// Each row becomes a new element in the buffer, sharing the view and the
				// public-property map.
				currObject = new InfoViewData(m_oInfoView,m_hPublicCache);
				 //基本属性
				currObject.readFromRs(rsData, rsmdData);
				 if(m_oObjsBuffer==null) m_oObjsBuffer = new java.util.Hashtable();
				 m_oObjsBuffer.put(currObject.getKey(),currObject);
			}
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				if (aTimer.getTime() > DEBUG_USE_TIME) {
					logger.debug("loadPage[PageSize=" + pageSize
							+ "] get data from db use ["
							+ aTimer.getTime() + "]ms");
					logger.debug("strSQL:" + strSQL);
				}
			}
           return true;
        } 
        catch (java.sql.SQLException ex) 
        {
            throw new WCMException(40,
            						"装载指定页失败（"+getClass().getName()+".loadPage)：SQL="+strSQL,
                                    ex) ;
        }
        catch (java.lang.Exception ex) 
        {
            throw new WCMException(0,
            						"装载指定页失败（"+getClass().getName()+".loadPage)：SQL="+strSQL,
                                    ex) ;
        }
        finally 
        {
            if (rsData != null) try {rsData.close();}catch(Exception e) {}
            if (oStmt != null) try {oStmt.close();}catch(Exception e) {}
            if (oConn != null) getDBManager().freeConnection(oConn);
        }
		
	}
	/**
	 * 装载指定页的数据
	 * @param int _pageIndex 页码
	 * @return 是否安全处理成功
	 * @throws WCMException
	 */
	private boolean loadViewDatasOfPage(int _pageIndex) throws WCMException
	{
		if(pageSize == -1)	//处理全局缓存的问题
		{
			pageSize = MAX_FETCH_SIZE;
			int i = 0;
			int nPageIndex = 1;
			while(i < size())
			{
				loadViewDatasOfPage(_pageIndex);
				i += MAX_FETCH_SIZE;
				nPageIndex ++;
			}
			return true;
		}
        // Unlike the loaders above, this fills existing elements registered through
        // putViewDocument instead of creating new ones.
        String strSQL = makeLoadViewDatasSQLOfPage(_pageIndex);
   
        if(strSQL==null) return false;

		DebugTimer aTimer = new DebugTimer();
        Connection oConn = null;
        PreparedStatement oStmt = null;   
        ResultSet rsData = null;  
        ResultSetMetaData rsmdData = null;
    	
        try 
        {
        	oConn = getDBManager().getConnection() ;
        	oStmt = oConn.prepareStatement(strSQL);
        	oStmt.setMaxRows(pageSize);
        	if(pageSize>MAX_FETCH_SIZE)
        		oStmt.setFetchSize(MAX_FETCH_SIZE);
        	else
        		oStmt.setFetchSize(pageSize);

        	setPreStmtParamsOfPageViewDatas(_pageIndex, oStmt);
			aTimer.start();
			rsData = oStmt.executeQuery();
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				if (aTimer.getTime() > DEBUG_USE_TIME) {
					logger.debug("loadPage[PageSize=" + pageSize
							+ "] executeQuery from db use ["
							+ aTimer.getTime() + "]ms");
					logger.debug("strSQL:" + strSQL);
				}
			}
			aTimer.start();
             while(rsData.next()) 
             {
				 if(rsmdData==null)
				 {
					rsmdData = rsData.getMetaData();
				 }
				 // Reads the key through the stored key-column name and looks up every element
				 // registered for it.
				 int nInfoViewDataId = rsData.getInt(m_sIdFieldname);
				 InfoViewData[] pViewDatas = getViewDocuments(nInfoViewDataId);
				 // An id with no registered elements is logged and skipped instead of failing the
				 // page.
				 if (pViewDatas == null) {
					 printErrorInfo(nInfoViewDataId, strSQL, "ViewDocument缓冲维护有问题？指定的DocId对应的ViewDocument不能获得！");
					 continue;
				 }
				// Only the first element reads the row and the rest copy its document properties,
				// so several entries for one id cost a single row.
				InfoViewData currObject = pViewDatas[0];
				currObject.readFromRs(rsData, rsmdData);
				int nCount = pViewDatas.length;
				for (int i = 1; i < nCount; i ++) {
					pViewDatas[i].cloneDocumentProperties(currObject);
				}				 
			}
			aTimer.stop();
			if (logger.isDebugEnabled()) {
				if (aTimer.getTime() > DEBUG_USE_TIME) {
					logger.debug("loadPage[PageSize=" + pageSize
							+ "] get data from db use ["
							+ aTimer.getTime() + "]ms");
					logger.debug("strSQL:" + strSQL);
				}
			}
           return true;
        } 
        catch (java.sql.SQLException ex) 
        {
            throw new WCMException(40,
            						"装载指定页失败（"+getClass().getName()+".loadPage)：SQL="+strSQL,
                                    ex) ;
        }
        catch (java.lang.Exception ex) 
        {
            throw new WCMException(0,
            						"装载指定页失败（"+getClass().getName()+".loadPage)：SQL="+strSQL,
                                    ex) ;
        }
        finally 
        {
            if (rsData != null) try {rsData.close();}catch(Exception e) {}
            if (oStmt != null) try {oStmt.close();}catch(Exception e) {}
            if (oConn != null) getDBManager().freeConnection(oConn);
        }
		
	}
	
	/**
	 * Block size used for fetch sizes and for splitting a full load when pageSize is -1.
	 */
	public static int MAX_FETCH_SIZE = 1000;						//一次从数据库取的记录数
	private String m_sSelectFieldsFromChnlDoc = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel,WCMCHNLDOC.DOCSTATUS";
	/**
	 * Maps a document id to every element registered for it, in the order they were added.
	 */
	private Map m_hViewDocumentsCache = null;
	private void putViewDocument(int _nDocId,InfoViewData _infoViewDocument) {
		// Created on first use, sized by pageSize or, when paging is off, by the id list's
		// capacity, which requires vIdList to exist.
		if (m_hViewDocumentsCache == null){
			if (pageSize > 0){
				m_hViewDocumentsCache = new HashMap(pageSize);
			}else{
				m_hViewDocumentsCache = new HashMap(vIdList.capacity());				
			}
		}
		InfoViewData[] pViewDocuments = null;
		Integer iDocIdKey = new Integer(_nDocId);
		pViewDocuments = (InfoViewData[])m_hViewDocumentsCache.get(iDocIdKey);
		if (pViewDocuments == null){
			pViewDocuments = new InfoViewData[1];
			pViewDocuments[0] = _infoViewDocument;
		}else{
			// Grows the array by one. For example, a third entry for an id copies the two existing
			// ones into a new array of length three.
			int nOldLength = pViewDocuments.length;
			InfoViewData[] pTemp = new InfoViewData[nOldLength+1];
			if (nOldLength>0) System.arraycopy(pViewDocuments, 0, pTemp, 0, nOldLength);
			pTemp[nOldLength] = _infoViewDocument;
			pViewDocuments =pTemp;
		}
		m_hViewDocumentsCache.put(iDocIdKey, pViewDocuments);
	}
	
	private InfoViewData[] getViewDocuments(int _nInfoViewDataId){
		// Returns null both before any element is registered and for an unknown id.
		if (m_hViewDocumentsCache == null) return null;
		Integer iDocIdKey = new Integer(_nInfoViewDataId);
		return (InfoViewData[])m_hViewDocumentsCache.get(iDocIdKey);
	}
	/**
	 * 生成装载某页的数据的SQL语句
	 * @param int _pageIndex 页码
	 * @return 装载某页的SQL语句
	 */
	private String makeLoadViewDatasSQLOfPage(int _pageIndex)
    {
		// The id column is prepended to the select list held in the field, and the result is kept
		// there.
		m_sSelectFieldsFromDB = m_sIdFieldname + ","+m_sSelectFieldsFromDB;
        String sFrom = m_sDbTableName;
        String sWhere = CMyString.filterForSQL2(makeLoadPageWhere(_pageIndex)) ;

        // 21 covers the fixed keywords "select ", " from " and " where ", which add up to 20
        // characters.
        StringBuffer sbSQL = new StringBuffer(m_sSelectFieldsFromDB.length()+sFrom.length()+sWhere.length()+21) ;

        sbSQL.append("select ") ;          
        sbSQL.append(m_sSelectFieldsFromDB) ;
        sbSQL.append(" from ") ;
        sbSQL.append(sFrom) ;
        // With an empty WHERE the query reads the whole table, limited only by the caller's
        // setMaxRows.
        if(sWhere.length()>0) sbSQL.append(" where ").append(sWhere) ;
        
        return sbSQL.toString() ; 
    }      
	
	
	/**
	 * 生成装载页的SQL语句的Where子句，仅对文档Id的翻页处理。
	 * @param int _pageIndex 页码
	 * @return Where语句
	 */
	private String makeLoadPageWhere(int _pageIndex)
    {
		// For example, a start of 40 and an end of 60 give "key in(?, ?, ...)" with 20
		// placeholders.
		int nStart = getStartPos(_pageIndex) ;
		int nEnd = getEndPos(nStart) ;
		
		// A negative or empty range yields no WHERE, and setPreStmtParamsOfPageViewDatas then
		// binds nothing.
		if(nStart>=nEnd||nStart<0) return "" ;

        String sWhere = m_sIdFieldname+" in(" ;  
		sWhere+="?";
		for(int i=nStart+1;i<nEnd;i++)
		{
			sWhere+=", ?";			
		}	
		sWhere+=")";
        
        return sWhere ;
    }	
	
	/**
	 * 设置指定的预编译SQL语句装载指定页的对象。
	 * @param int _pageIndex 页码
     * @param PreparedStatement stmt 预编译的SQL语句变量
	 */
	private void  setPreStmtParamsOfPageViewDatas(int _pageIndex,
                                             PreparedStatement stmt)throws SQLException
    {
		// Uses the same range as makeLoadPageWhere so that each placeholder receives exactly one
		// binding.
		int nStart = getStartPos(_pageIndex) ;
		int nEnd = getEndPos(nStart) ;
		
		if(nStart>=nEnd||nStart<0) return ;

        int nSize = size() ;
		int nParamIndex = 1 ;
		for(int i=nStart;i<nEnd;i++)
		{
			int nId = 0 ;
			if(i<nSize)
			{
				// Ids come from the id list after a key scan, or otherwise from the element
				// objects.
				if(m_bFromOneTable){
					nId = getIdAt(i);
					stmt.setInt(nParamIndex, nId);
				}else{
					InfoViewData viewDocument = (InfoViewData)getAt(i);
					// A missing element is logged, and its parameter is left unbound while the
					// parameter index still advances.
					if (viewDocument == null){
						printErrorInfo(getIdAt(i), null, "setPageDocumentsPreStmtParams发现程序错误！");
					}else{
						nId = viewDocument.getInfoViewDataId();
						stmt.setInt(nParamIndex, nId);
					}
				}
			}else{				//超过取数据的范围则设置为0
				// Positions beyond the elements held are bound to 0 to fill the remaining
				// placeholders.
				stmt.setInt(nParamIndex, nId);
			}
			nParamIndex ++ ;
		}
	}
	
	/**
	 * Logs the message, the id, the SQL and the current object buffer with its size.
	 */
	private void printErrorInfo(int _nCurrDocId, String _sCurrSQL, String _sTitle) {
		logger.error(_sTitle);
		logger.error("DocId:"+_nCurrDocId);
		logger.error("strSQL:"+_sCurrSQL);
		logger.error("m_oObjsBuffer:"+m_oObjsBuffer);
		logger.error("m_oObjsBuffer.size:"+m_oObjsBuffer.size());
	}
}
