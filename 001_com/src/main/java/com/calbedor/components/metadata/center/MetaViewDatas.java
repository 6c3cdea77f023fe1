/*
 * Loads paged lists of metadata records, each pairing a channel-document row (WCMCHNLDOC) with a
 * metadata-table row. On the channel-document path (the channel and site open overloads,
 * loadViewDatas, loadViewDatasNew) a count query comes first. A pre-load pass then reads the
 * current page's RECIDs and channel fields into vIdList and the MetaDataId cache, with ID_NOT_LOAD
 * placeholders elsewhere. A second pass fetches metadata columns through an IN list of
 * MetaDataIds. open(WCMFilter, WCMFilter) instead reads ids and rows from the metadata table
 * alone, with an optional time-limit retry. Select lists, page size, right index and the recycle
 * flag must be set before loading.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.DatasWithChnlDocFilterHelper;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.InjectSQLHelper;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyMemory;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 扩展元数据在频道或站点中的数据集合。
 * <p>
 * 该类对象在逻辑上表现为MetaViewData对象的集合，数据来源于元数据表以及频道文档表(WCMCHNLDOC)。
 * <p>
 * 频道中的数据特点：
 * <ol>
 *     <li>一个元数据定义对应一个数据库表</li>
 *     <li>一个元数据定义的数据，可能分布在多个频道中(因此会涉及数据过滤问题)</li>
 * </ol>
 */
public class MetaViewDatas extends CMSBaseObjs {
	private static final long serialVersionUID = -5271196943590033848L;

	private static Logger logger = Logger.getLogger(MetaViewDatas.class);
	//数据表信息
	private String m_sDbTableName = null;
	/**
	 * Default primary-key column of the metadata table; only the two-argument constructor and
	 * setIdFieldName change it, and the one-table loader reads ids from this column.
	 */
	private String m_sIdFieldname = "MetaDataId";

	//MetaView信息
	private MetaView m_oMetaView = null;
	/**
	 * Builds the channel and site WHERE clauses for the open overloads; it is always created with
	 * "MetaDataId" as its id column, whatever m_sIdFieldname holds.
	 */
	private DatasWithChnlDocFilterHelper m_oDatasFilterHelper = null;

	/**
	 * Row ceiling for the one-table pre-load after page 1: setMaxRows is applied only while the
	 * page's last item index is at most this value, and zero or a negative value turns that cap
	 * off.
	 */
	public static int MAX_ROW_NUM = 1000;

	/**
	 * 频道文档数据表名
	 */
	public static final String DB_TABLE_NAME ="WCMCHNLDOC";
	/**
	 * 频道文档表主键名
	 */
	public static final String ID_FIELD_NAME = "RECID";


	/**
	 * 根据元数据视图创建集合，数据表名由视图确定。
	 *
	 * @param _view
	 */
	public MetaViewDatas(MetaView _view) {
		m_oMetaView = _view;

		// Single-table views keep rows in the table named by makeTrueTableName from the view name;
		// multi-table views use the view name itself as the table. Either way the metadata select
		// list becomes every column of that table, e.g. table T gives "T.*".
		if(!_view.isMultiTable()){
			m_sDbTableName = MetaDataConstants.makeTrueTableName(_view.getName());
		}else{
			m_sDbTableName = _view.getName();
		}

		m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper(m_sDbTableName, "MetaDataId");
		m_sSelectFieldsFromDB = m_sDbTableName+".*";
	}

	/**
	 * 该构造函数将创建一个没有元数据定义信息的MetaViewDatas对象，该对象中只是指定了元数据表的表名。
	 * 只有在实在无法获取元数据定义信息的情况下才应该使用该构造函数。
	 *
	 * @param _sDbTableName
	 */
	public MetaViewDatas(String _sDbTableName) {
		// No view is set here, so loadViewDatas adds no DocKind condition and each MetaViewData is
		// built from the table name alone.
		m_sDbTableName = _sDbTableName;
		m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper(m_sDbTableName, "MetaDataId");
		m_sSelectFieldsFromDB = m_sDbTableName+".*";
	}

	/**
	 * 该构造函数将创建一个没有元数据定义信息的MetaViewDatas对象，该对象中只是指定了元数据表的表名
	 * 以及数据表中主键名。只有在实在无法获取元数据定义信息的情况下才应该使用该构造函数。
	 *
	 * @param _sDbTableName
	 * @param _sIdFieldName
	 */
	public MetaViewDatas(String _sDbTableName, String _sIdFieldName) {
		m_sDbTableName = _sDbTableName;
		m_sIdFieldname = _sIdFieldName;

		m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper(m_sDbTableName, "MetaDataId");
		m_sSelectFieldsFromDB = m_sDbTableName+".*";
	}


	/**
	 * 这个构造函数不设置元数据表属性，仅用于创建新实例。
	 *
	 * @param _currUser
	 * @param _initCapacity
	 * @param _incCapacity
	 */
	public MetaViewDatas(User _currUser, int _initCapacity, int _incCapacity) {
		// Leaves table name, view, filter helper and metadata select list unset; the channel and
		// site open overloads need the helper, which only the other constructors create, and a
		// null select list makes loaders stop after the pre-load.
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return m_sDbTableName;
	}

	public void setDbTableName(String dbTableName) {
		m_sDbTableName = dbTableName;
	}

	@Override
	public Class<MetaViewData> getElementClass() {
		return MetaViewData.class;
	}

	public void setMetaView(MetaView oMetaView) {
		m_oMetaView = oMetaView;
	}

	public MetaView getMetaView(){
		return m_oMetaView;
	}

	/**
	 * @return the idFieldname
	 */
	@Override
	public String getIdFieldName() {
		return m_sIdFieldname;
	}

	/**
	 * @param idFieldname the idFieldname to set
	 */
	public void setIdFieldName(String idFieldname) {
		this.m_sIdFieldname = idFieldname;
	}


	/**
	 * 实现接口的方法，用于创建新实例。
	 *
	 * @see com.calbedor.infra.persistent.BaseObjs#newInstance()
	 * @return BaseObjs
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		// Returns an empty, unconfigured collection through the user constructor with a null user
		// and capacities of 1.
		return new MetaViewDatas(null, 1, 1);
	}

	/**
	 * 创建一个新的子对象实例。
	 *
	 */
	@Override
	protected BaseObj createElementInstance() {
		// Each element the base class creates shares this collection's table and id column, and
		// the view when one is set.
		MetaViewData viewData = new MetaViewData(m_sDbTableName, m_sIdFieldname);
		if(m_oMetaView != null){
			viewData.setMetaView(m_oMetaView);
		}
		return viewData;
	}

	/**
	 * 根据多个id号查询元数据内容
	 * @param _sTableName String
	 * @param _sIds String
	 * @return MetaViewDatas
	 */
	public static final MetaViewDatas findByIds(String _sTableName, String _sIds) {
		// The ids string is handed whole to addElement only when non-empty; a null or empty string
		// yields an empty collection bound to the table.
		MetaViewDatas currMetaViewDatas = createNewInstance(_sTableName);

		if (_sIds != null && _sIds.length() > 0)
			currMetaViewDatas.addElement(_sIds);
		return currMetaViewDatas;
	}

	/**
	 * 根据多个Id号查询元数据内容
	 * @param _view MetaView
	 * @param _sIds String
	 * @return MetaViewDatas
	 */
	public static final MetaViewDatas findByIds(MetaView _view, String _sIds){
		// Same as the table-name variant, but the collection carries the view, so its table name
		// is derived from the view as in the view constructor.
		MetaViewDatas currMetaViewDatas = new MetaViewDatas(_view);

		if(_sIds != null && _sIds.length() > 0){
			currMetaViewDatas.addElement(_sIds);
			return currMetaViewDatas;
		}

		return currMetaViewDatas;
	}



	/**
	 * 根据过滤条件查询所有的MetaViewData
	 * @param _filter WCMFilter
	 * @return MetaViewDatas
	 */
	public static final MetaViewDatas openWCMObjs(String _sTableName,
			WCMFilter _filter) throws WCMException {
		MetaViewDatas currMetaViewDatas = createNewInstance(_sTableName);

		// Goes through open(WCMFilter), which follows the open-mode switch of open(WCMFilter,
		// WCMFilter).
		currMetaViewDatas.open(_filter);

		return currMetaViewDatas;
	}

	/**
	 * 根据过滤条件查询所有的MetaViewData
	 * @param _filter WCMFilter
	 * @return MetaViewDatas
	 */
	public static final MetaViewDatas openWCMObjs(MetaView oMetaView, WCMFilter _filter) throws WCMException {
		MetaViewDatas currMetaViewDatas = new MetaViewDatas(oMetaView);

		// Unlike the table-name variant, this loads through loadViewDatas, which joins
		// channel-document fields and restricts DocKind to the view id.
		currMetaViewDatas.loadViewDatas(_filter);

		return currMetaViewDatas;
	}

	public static MetaViewDatas createNewInstance(String _sTableName) {
		return new MetaViewDatas(_sTableName);
	}

	/**
	 * When true, loadViewDatas skips the DOCCHANNEL, DOCSTATUS and CHNLID greater-than-zero
	 * conditions, and the filter helper is asked for recycle-bin filters.
	 */
	private boolean m_bFromRecycle = false;//是否是从回收站来查询数据

	/**
	 * Columns read from the metadata table in the second pass; the table-aware constructors set it
	 * to "table.*", and when it is null or empty the second pass is skipped.
	 */
	private String m_sSelectFieldsFromDB = null;//来源于外部表的字段集
	/**
	 * Channel-document columns read in the pre-load pass; RECID is read by name from that result,
	 * so any replacement list must keep it.
	 */
	private String m_sSelectFieldsFromChnlDoc = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel,WCMCHNLDOC.DOCSTATUS";//来源于频道文档表的字段集

	/**
	 * 对于NOT_LOAD的对象，为了检索方便(提供适当的数据)，创建一个对象对这个id进行占位。
	 */
	public static final Integer ID_NOT_LOAD = new Integer(0);

	/**
	 * 是否需要对文档权限做进一步查询来确定可以看到该记录
	 */
	public static boolean QUERY_ACCORD_DOCUMENT_RIGHT = false;

	/**
	 * Upper bound for JDBC fetch sizes, and the chunk size used when a page size is unbounded (-1)
	 * or larger than this value.
	 */
	public static int MAX_FETCH_SIZE = 1000;
	/**
	 * Maps a MetaDataId to every MetaViewData loaded for it in the pre-load, so one metadata row
	 * can fill several channel-document entries in the second pass.
	 */
	private Map<Integer, MetaViewData[]> m_hViewDocumentsCache = null;	//根据MetaDataId进行key，一条MetaData可能存在多个频道中,所以这里用MetaViewData[]
	/**
	 * 在子对象中保存时需要使用到的一些数据，没有影响的cache。
	 */
	private HashMap<Integer, Object> m_hPublicCache = new HashMap<Integer, Object>(2);

	/**
	 * 权限值的获取位置，-1表示不需要考虑
	 */
	private int m_nRightIndex = -1;
	/**
	 * The host is cached only by the open overloads, and only when exactly one channel or site was
	 * given; otherwise this returns null. The same map is handed to each MetaViewData built with a
	 * view during loading.
	 */
	public BaseChannel getCurrChannelOrSite(){
		return (BaseChannel) m_hPublicCache.get(MetaViewData.KEY_CURR_HOST);
	}

	/**
	 * 返回是否提供排序功能。
	 *
	 * @return
	 */
	public boolean canSort(){
		// Sorting is offered only for a single ordinary channel: no host, a site or a search-only
		// channel give false. A blank order-by gives true; otherwise it must mention DOCORDERPRI,
		// so "DocOrderPri desc, DocId" gives true and "CrTime desc" gives false.
		BaseChannel host = getCurrChannelOrSite();
		if(host == null){
			return false;
		}

		if(host.isSite()){
			return false;
		}

		//直接转换为Channel对象。
		Channel channel = (Channel) host;
		if(channel.isOnlySearch()){
			return false;
		}

		String sOrderBy = channel.getOrderBy();
		if(sOrderBy != null && (sOrderBy = sOrderBy.trim()).length()>0){
			return sOrderBy.toUpperCase().indexOf("DOCORDERPRI") >= 0;
		}
		return true;
	}

	/**
	 * 方便在页面上设置该查询对象的值。
	 *
	 * @param _channels
	 * @param _filter
	 */
	public void open(Channels _channels, WCMFilter _filter) throws WCMException{
		// A null filter from the helper means nothing is to be queried, so the collection stays
		// empty and no host is cached.
		WCMFilter hostFilter = m_oDatasFilterHelper.makeChannelFilter(_channels, _filter, this.isFromRecycle());
		if(hostFilter == null){
			return;
		}

		//如果只有一个频道，则设置该频道到缓存。
		if(_channels.size() == 1){
			// Cached so canSort and the MetaViewData objects sharing m_hPublicCache can find the
			// channel; several channels leave no current host.
			m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, _channels.getAt(0));
		}

		loadViewDatas(hostFilter);
	}

	public void open(Channel _channel, WCMFilter _filter) throws WCMException{
		//通知生成过滤条件器，这里，显式生成只有一个ChnlId的过滤条件
		WCMFilter hostFilter = m_oDatasFilterHelper.makeChannelFilter(_channel, _filter, true, this.isFromRecycle());
		if(hostFilter == null){
			return;
		}
		m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, _channel);
		loadViewDatas(hostFilter);
	}

	public void open(WebSite _site, WCMFilter _filter) throws WCMException{
		//通知生成过滤条件器，这里，显式生成只有一个SiteId的过滤条件
		WCMFilter hostFilter = m_oDatasFilterHelper.makeFilter(_site, _filter, true, this.isFromRecycle());
		if(hostFilter == null){
			return;
		}
		m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, _site);

		loadViewDatas(hostFilter);
	}

	public void open(WebSites _sites, WCMFilter _filter) throws WCMException{
		WCMFilter hostFilter = m_oDatasFilterHelper.makeFilter(_sites, _filter, true, this.isFromRecycle());
		if(hostFilter == null){
			return;
		}

		//如果只有一个站点，则设置该站点到缓存。
		if(_sites.size() == 1){
			m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, _sites.getAt(0));
		}

		loadViewDatas(hostFilter);
	}

	/**
	 * When true, loadViewDatas and loadViewDatasNew set the page size to the full match count, so
	 * one page holds every record.
	 */
	private boolean bLoadAll = false;
	/**
	 * Open modes for open(WCMFilter, WCMFilter): this one hands the load to the base class, while
	 * the new mode runs the one-table path.
	 */
	private static final int OPEN_MODE_OLD = 0;
	private static final int OPEN_MODE_NEW = 1;

	/**
	 * 设置是否加载所有数据标志
	 * @param bLoadAll boolean
	 */
	public void setLoadAllDatas(boolean bLoadAll) {
		this.bLoadAll = bLoadAll;
	}

	public void loadViewDatas(WCMFilter _filter) throws WCMException{
		//增加对空FROM查询的支持
		if (CMyString.isEmpty(_filter.getFrom())) {
			_filter.setFrom("WCMCHNLDOC");
		}

		//如果没有显式指定WHERE，则这里指定一个。
		String sWhere = "1=1";
		if (!CMyString.isEmpty(_filter.getWhere())) {
			sWhere = _filter.getWhere();
		}

		//按视图Id限定文档类型
		if(m_oMetaView != null){
			// The view id is bound as a DocKind parameter after any existing parameters, so
			// placeholders in the caller's WHERE come first in the search values.
			sWhere += " and WCMChnlDoc.DocKind=?";
			_filter.addSearchValues(m_oMetaView.getId());
		}

		// Column checks are plain substring tests on the upper-cased WHERE. Example: "ChnlId=?"
		// with a view becomes "ChnlId=? and WCMChnlDoc.DocKind=? and DOCCHANNEL>0 and
		// DOCSTATUS>0"; CHNLID is already present, so no CHNLID>0 is appended.
		String sWhereTemp = sWhere.toUpperCase();

		//如果不是查回收站的数据，应该增加对DocChannel,DocStatus,ChnlId等字段筛选的支持
		if(!isFromRecycle()){
			if(sWhereTemp.indexOf("DOCCHANNEL") < 0){
				sWhere += " and DOCCHANNEL>0";
			}

			if(sWhereTemp.indexOf("DOCSTATUS") < 0){
				sWhere += " and DOCSTATUS>0";
			}

			if(sWhereTemp.indexOf("CHNLID") < 0){
				sWhere += " and CHNLID>0";
			}
		}

		_filter.setWhere(sWhere);

		if (logger.isDebugEnabled()) {
			logger.fatal("openViewDocuments SQL Info:");
			logger.fatal(_filter + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		//根据页面要求的参数规范，生成本次查询的SQL。
		DebugTimer timer = new DebugTimer();
		timer.start();
		// The count runs on the completed filter; a zero count leaves the collection empty.
		int nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("Query Count use [" + timer.getTime() + "]ms!");
			logger.fatal(_filter.toCountQueryInfo() + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		if (nCount == 0)	return;

		// 如果页面大小超过返回的数据数量，则以返回的数量为页面大小
		if (nCount < getPageSize()) {
			setPageSize(nCount);
		}
		if (nCount < getMaxBufferSize()) {
			setMaxBufferSize(nCount);
		}

		CPager currPager = new CPager(getPageSize());
		currPager.setItemCount(nCount);

		// Load-all overrides the page size on both the pager and the collection, so the current
		// page covers every match.
		if (bLoadAll){
			currPager.setPageSize(nCount);
			setPageSize(nCount);
		}

		//加载页面。
		currPager.setCurrentPageIndex(getCurrPage());

		//根据查询SQL，加载记录Id列表
		timer.start();
		// Fills vIdList with RECIDs for the current page and placeholders elsewhere, and caches
		// the channel-document objects for the second pass.
		loadPreDatasOfPage(_filter, currPager);
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("loadPrePageDatas use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		// Stops after the pre-load when no ids survived or no metadata-table columns are
		// requested.
		if (isEmpty())	return;
		if(m_sSelectFieldsFromDB == null || m_sSelectFieldsFromDB.length() == 0){
			return;
		}

		//加载当前页面中的相关信息。
		timer.start();
		//加载需要显示的页面上的元数据表数据
		loadViewDatasOfPage(currPager.getCurrentPageIndex());
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("loadPageDocuments use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
	}

	/**
	 * 根据一个查询SQL,加载当前的MetaViewDatas中的频道文档记录Id列表。
	 *
	 * @param _filter
	 * @param _pager
	 * @throws WCMException
	 */
	private void loadPreDatasOfPage(WCMFilter _filter,
			CPager _pager) throws WCMException {
		DebugTimer aTimer = new DebugTimer();

		// Sized to the item count because the finished list holds one entry per matching row,
		// loaded or not.
		vIdList = new Vector<Integer>(_pager.getItemCount());

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		String strSQL = "";
		WCMFilter loadPreDataFilter = null;
		try {
			// Mode 2 is rejected with code 1100 before any connection is taken; the message
			// describes it as edit mode.
			if (currMode == 2) {
				throw new WCMException(
						1100,
						I18NMessage
								.get(MetaViewDatas.class,
										"MetaViewDatas.label1",
										"编辑模式下不允许刷新集合！") //$NON-NLS-1$
								+ getClass().getName());
			}

			// 把select语句设置为只查询频道文档表的字段
			loadPreDataFilter = makeQueryPreDataFilter(_filter, m_sSelectFieldsFromChnlDoc);
			// The copied filter selects only channel-document columns; metadata-table columns are
			// fetched later per page.
			strSQL = loadPreDataFilter.toSQL();

			oConn = getDBManager().getConnection();

			oPreStmt = oConn.prepareStatement(strSQL);

			// 设置fetchSize以优化查询
			if(_pager.getPageSize() < 0){
				if (_pager.getItemCount() < MAX_FETCH_SIZE) {
					oPreStmt.setFetchSize(_pager.getItemCount());
				} else {
					oPreStmt.setFetchSize(MAX_FETCH_SIZE);
				}
			}else{
				if (_pager.getPageSize() < MAX_FETCH_SIZE) {
					oPreStmt.setFetchSize(_pager.getPageSize());
				} else {
					oPreStmt.setFetchSize(MAX_FETCH_SIZE);
				}
			}

			DBManager.setParameters(oPreStmt, loadPreDataFilter);
			aTimer.start();
			rsData = oPreStmt.executeQuery();
			aTimer.stop();

			if(logger.isDebugEnabled()){
				logger.fatal(loadPreDataFilter);
			}

			int nCount = 0;
			ResultSetMetaData rsmdData = null;

			while (rsData.next()) {
				nCount++;
				// Rows before the page are counted but stored only as ID_NOT_LOAD. For a pager of
				// 35 items with first and last item indexes 11 and 20, rows 1 to 10 become
				// placeholders, rows 11 to 20 are loaded and the loop stops, then the padding loop
				// adds 15 placeholders for a list of 35.
				if (nCount < _pager.getFirstItemIndex()) {
					vIdList.add(ID_NOT_LOAD);
					continue;
				}

				if (rsmdData == null) {
					rsmdData = rsData.getMetaData();
				}

				MetaViewData viewData = null;
				if(m_oMetaView != null){
					viewData = new MetaViewData(m_oMetaView, m_hPublicCache);
				}else{
					viewData = new MetaViewData(m_sDbTableName);
				}

				viewData.readChnlDocPropertyFromRs(rsData, rsmdData);
				if(!isVisible(viewData)){
					// A row the user may not see is dropped, and both the running count and the
					// pager's item count shrink by one, so page positions and padding match the
					// visible total.
					nCount--;
					_pager.setItemCount(_pager.getItemCount()-1);//如果取到没有权限的对象,需要修正总数,否则会出现下一页无数据而无法跳转的情况
					continue;
				}

				int nId = rsData.getInt("RECID");
				vIdList.add(new Integer(nId));

				//缓存数据表中的基本信息。
				if(m_oObjsBuffer == null){
					m_oObjsBuffer = new Hashtable<>();
				}

				// The object buffer is keyed by the object's key, while putViewDocument groups by
				// MetaDataId; the second pass reaches the objects only through that grouping.
				m_oObjsBuffer.put(viewData.getKey(), viewData);
				//由于一条元数据可能出现在多个频道中,所以需要进行缓存一一对应
				putViewDocument(viewData.getMetaDataId(), viewData);

				// Stops once the page's last item is read, so later rows are never fetched; the
				// padding below stands in for them.
				if (nCount >= _pager.getLastItemIndex())
					break;
			}
			rsData.close();

			for(int i = nCount; i < _pager.getItemCount(); i ++){
				vIdList.add(ID_NOT_LOAD);
			}

			// The cursor moves to the first element, or to -2 when the collection is empty.
			currIndex = (size() > 0) ? 0 : -2;

		} catch (SQLException ex) {
			throw new WCMException(
					40,
					I18NMessage
							.get(MetaViewDatas.class,
									"MetaViewDatas.label2",
									"预先读入小数据发生数据库异常（") //$NON-NLS-1$
							+ getClass().getName()
							+ ".refresh)：\n" //$NON-NLS-1$
							+ loadPreDataFilter, ex);
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(MetaViewDatas.class,
							"MetaViewDatas.label3",
							"刷新集合数据时失败（") + getClass().getName() //$NON-NLS-1$
							+ ".refresh)", ex); //$NON-NLS-1$
		} finally {
			try {
				if (oPreStmt != null) {
					oPreStmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}
		}
	}

	private WCMFilter makeQueryPreDataFilter(WCMFilter _filter,
			String _sSelectFields) {
		// Works on a copy so the caller's select list is untouched; an empty FROM falls back to
		// this collection's table.
		WCMFilter newFilter = new WCMFilter(_filter);
		//注意！！！FROM一定要有值。
		String strFrom = _filter.getFrom();
		if (strFrom == null || (strFrom = strFrom.trim()).length() == 0) {
			newFilter.setFrom(getDbTableName());
		}
		newFilter.setSelect(_sSelectFields);

		return newFilter;
	}

	private boolean	loadViewDatasOfPage(int _pageIndex) throws WCMException {
		// An unbounded or oversized page is loaded in chunks of MAX_FETCH_SIZE, pages 1, 2 and so
		// on across size(): 2500 records give pages 1 to 3. The pageSize field stays at
		// MAX_FETCH_SIZE afterwards.
		if(pageSize == -1 || pageSize > MAX_FETCH_SIZE){
			pageSize = MAX_FETCH_SIZE;

			int nPageIndex = 1;
			for(int i=0; i<size();i+=MAX_FETCH_SIZE, nPageIndex++){
				loadViewDatasOfPage(nPageIndex);
			}

			return true;
		}


		CPager pager = new CPager(pageSize);
		pager.setItemCount(size());
		pager.setCurrentPageIndex(_pageIndex);

		// The page filter's IN list holds the MetaDataIds of the page's positions.
		WCMFilter oPageFilter = createPageSQL(pager);
		if (oPageFilter == null) return false;

		DebugTimer aTimer = new DebugTimer();
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;
		try {
			oConn = getDBManager().getConnection();
			oStmt = oConn.prepareStatement(oPageFilter.toSQL());
			// setMaxRows limits the result to one page.
			oStmt.setMaxRows(pageSize);

			if(pageSize>MAX_FETCH_SIZE){
				oStmt.setFetchSize(MAX_FETCH_SIZE);
			}else{
				oStmt.setFetchSize(pageSize);
			}

			DBManager.setParameters(oStmt, oPageFilter);
			aTimer.start();
			rsData = oStmt.executeQuery();
			aTimer.stop();

			if(logger.isDebugEnabled() && (aTimer.getTime()>DEBUG_USE_TIME)){
				logger.debug("loadPage[PageSize="+pageSize+"] executeQuery from db use [" + aTimer.getTime() + "]ms");
				logger.debug("strSQL:" + oPageFilter);
			}

			aTimer.start();
			while (rsData.next()) {
				if (rsmdData == null) {
					rsmdData = rsData.getMetaData();
				}

				int nMetaDataId = rsData.getInt("MetaDataId");


				// Rows map back through MetaDataId; a row with no cached objects is logged with
				// the SQL and skipped.
				MetaViewData[] pViewDatas = getViewDocuments(nMetaDataId);
				if(pViewDatas == null){
					printErrorInfo(nMetaDataId, oPageFilter.toSQL(), "MetaViewDatas缓冲维护有问题？指定的DocId["+nMetaDataId+"]对应的MetaViewData不能获得！");
					continue;
				}

				// Only the first object reads the row; the rest copy from it through
				// cloneDocumentProperties, so one metadata row fills every channel entry that
				// references it.
				MetaViewData currObject = pViewDatas[0];
				currObject.readFromRs(rsData, rsmdData);

				//如果是一对多的话，应该把找到的第二个数据附属属性拷贝到第二个中
				//第二个开始的数据直接copy相关属性
				int nCount = pViewDatas.length;
				for(int i=1;i<nCount;i++){
					pViewDatas[i].cloneDocumentProperties(currObject);
				}
			}

			aTimer.stop();
			if(logger.isDebugEnabled() && (aTimer.getTime()>DEBUG_USE_TIME)){
				logger.debug("loadPage[PageSize="+pageSize+"] get data from db use [" + aTimer.getTime() + "]ms");
				logger.debug("strSQL:" + oPageFilter);
			}

			return true;
		} catch (SQLException ex) {
			throw new WCMException(40,
					I18NMessage
							.get(MetaViewDatas.class,
									"MetaViewDatas.label5",
									"装载指定页失败（") //$NON-NLS-1$
							+ getClass().getName()
							+ ".loadPage)：SQL=" //$NON-NLS-1$
							+ oPageFilter, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage
							.get(MetaViewDatas.class,
									"MetaViewDatas.label5",
									"装载指定页失败（") //$NON-NLS-1$
							+ getClass().getName()
							+ ".loadPage)：SQL=" //$NON-NLS-1$
							+ oPageFilter, ex);
		} finally {
			if (rsData != null)
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			if (oStmt != null)
				try {
					oStmt.close();
				} catch (Exception ex) {
				}
			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
	}

	/**
	 * 显示出错的信息。
	 *
	 * @param _nCurrDocId
	 * @param _sCurrSQL
	 * @param _sTitle
	 */
	private void printErrorInfo(int _nCurrDocId, String _sCurrSQL, String _sTitle){
		// Logs the title, id, SQL and the whole object buffer with its size, to trace a mismatch
		// between the id list and the caches.
		logger.error(_sTitle);
		logger.error("DocId:"+_nCurrDocId);
		logger.error("strSQL:"+_sCurrSQL);

		if(m_oObjsBuffer != null){
			logger.error("m_oObjsBuffer:"+m_oObjsBuffer);
			logger.error("m_oObjsBuffer.size:"+m_oObjsBuffer.size());
		}else{
			logger.error("m_oObjsBuffer is null.");
		}
	}

	private void putViewDocument(int _nDocId, MetaViewData _ViewDocument){
		// The cache is created on first use, sized by the page size, or by the id list's capacity
		// when the page size is not positive.
		if(m_hViewDocumentsCache == null){
			if(pageSize>0){
				m_hViewDocumentsCache = new HashMap<Integer, MetaViewData[]>(pageSize);
			}else{
				m_hViewDocumentsCache = new HashMap<Integer, MetaViewData[]>(vIdList.capacity());
			}
		}

		MetaViewData[] pViewDocuments = null;
		//同一个Id对应多个MetaViewData时，将它们都保存在同一个数组中
		Integer iDocIdKey = new Integer(_nDocId);
		pViewDocuments =  m_hViewDocumentsCache.get(iDocIdKey);
		// Arrays grow by one per extra reference: a MetaDataId seen in three channels ends with
		// three objects in pre-load order, and the first is the one later read from the metadata
		// table.
		if(pViewDocuments == null){
			pViewDocuments = new MetaViewData[1];
			pViewDocuments[0] = _ViewDocument;
		}else{
			int nOldLength = pViewDocuments.length;
			MetaViewData[] pTemp = new MetaViewData[nOldLength + 1];
			if(nOldLength > 0){
				System.arraycopy(pViewDocuments, 0, pTemp, 0, nOldLength);
			}

			pTemp[nOldLength] = _ViewDocument;
			pViewDocuments = pTemp;
		}

		m_hViewDocumentsCache.put(iDocIdKey, pViewDocuments);
	}

	private MetaViewData[] getViewDocuments(int _nMetaDataId){
		// Returns null before any pre-load, and for ids with no cached objects.
		if(m_hViewDocumentsCache == null){
			return null;
		}

		Integer iDocIdKey = new Integer(_nMetaDataId);
		return m_hViewDocumentsCache.get(iDocIdKey);
	}

	/**
	 * 方便在页面上设置该查询对象的值。
	 *
	 * @param _oSitesOrChannels
	 * @param _extraFilter
	 */
	public void open(CMSBaseObjs _oSitesOrChannels, WCMFilter _extraFilter) throws WCMException{
		// Only Channels and WebSites are accepted; any other collection type raises a WCMException
		// naming its class.
		if(_oSitesOrChannels instanceof Channels){
			open((Channels)_oSitesOrChannels, _extraFilter);
		}else if(_oSitesOrChannels instanceof WebSites){
			open((WebSites)_oSitesOrChannels, _extraFilter);
		}else{
			throw new WCMException(I18NMessage.get(MetaViewDatas.class,
					"MetaViewDatas.label7", "未知的数据类型[") + //$NON-NLS-1$
					_oSitesOrChannels.getClassName(true) + "]！"); //$NON-NLS-1$
		}
	}

	/**
	 * @return the m_bFromRecycle
	 */
	public boolean isFromRecycle() {
		return m_bFromRecycle;
	}

	/**
	 * @param fromRecycle the fromRecycle to set
	 */
	public void setFromRecycle(boolean fromRecycle) {
		m_bFromRecycle = fromRecycle;
	}

	/**
	 * @param _sSelectFieldsFromChnlDoc the select fields of WCMCHNLDOC to set
	 */
	public void setSelectFieldsFromChnlDoc(String _sSelectFieldsFromChnlDoc) {
		// Null or blank input keeps the current list. Otherwise the list passes validInjectSQL,
		// which throws on a rejected value, and fields without a dot get the WCMCHNLDOC prefix:
		// "DocId,ChnlId" becomes "WCMCHNLDOC.DocId,WCMCHNLDOC.ChnlId", while "DocId,X.Y" keeps
		// "X.Y" as given.
		if(_sSelectFieldsFromChnlDoc == null || (_sSelectFieldsFromChnlDoc = _sSelectFieldsFromChnlDoc.trim()).length() == 0){
			return;
		}

		validInjectSQL(_sSelectFieldsFromChnlDoc, "WCMCHNLDOC");

		//为字段补齐表名前缀。
		String[] pSelectFields = _sSelectFieldsFromChnlDoc.split(",");

		String sAppendPrex = "WCMCHNLDOC.";
		// The dot test only changes the buffer's starting capacity, not the result.
		int nAppendPrexLength = (_sSelectFieldsFromChnlDoc.indexOf('.')>0)?sAppendPrex.length():0;
		StringBuffer sbSelectFields = new StringBuffer(_sSelectFieldsFromChnlDoc.length() + nAppendPrexLength*pSelectFields.length);

		for(int i=0; i < pSelectFields.length; i++){
			if(i>0){
				sbSelectFields.append(',');
			}

			if(pSelectFields[i].indexOf('.')<0){//表名称也不存在,就补齐表名
				sbSelectFields.append(sAppendPrex);

			}

			sbSelectFields.append(pSelectFields[i]);
		}

		m_sSelectFieldsFromChnlDoc = sbSelectFields.toString();
	}

	public void setSelectFieldsOfMetaTable(String selectFieldsFromDocument) {
		// Validated against the metadata table and stored as given; it becomes the column list
		// after MetaDataId in the page query.
		validInjectSQL(selectFieldsFromDocument, m_sDbTableName);
		m_sSelectFieldsFromDB = selectFieldsFromDocument;
	}

	public void setSelectFields(String _sSelectFieldFromChnlDoc, String _sSelectFieldsFromDocument){
		// The channel-document list is set first, so a rejection there throws before the
		// metadata-table list is touched.
		setSelectFieldsFromChnlDoc(_sSelectFieldFromChnlDoc);
		setSelectFieldsOfMetaTable(_sSelectFieldsFromDocument);
	}

	/**
	 * @return the m_nRightIndex
	 */
	public int getRightIndex() {
		return m_nRightIndex;
	}

	/**
	 * @param rightIndex the rightIndex to set
	 */
	public void setRightIndex(int rightIndex) {
		// -1 disables the per-document check in isVisible; 64 accepts any positive right value,
		// and other values are passed to isHasRight.
		m_nRightIndex = rightIndex;
	}

	/**
	 * findByIds(String) returns this for empty results; it sets no table, view or filter helper.
	 */
	public MetaViewDatas(){
	}

	/**
	 * 根据id列表查询数据的方法,根据查寻到的第一篇document来确定对应的视图
	 * @param sIds 以逗号分隔的id列表
	 * @return MetaViewDatas
	 * @throws WCMException
	 */
	public static MetaViewDatas findByIds(String sIds) throws WCMException{
		// The view comes from the first id whose Document exists and has a non-zero docKind, which
		// is used as a MetaView id; if none qualifies an empty collection is returned. For
		// "12,15", if 12 is missing and 15 has docKind 3, view 3 is used.
		int[] aIds = CMyString.splitToInt(sIds, ",");
		if(aIds.length == 0) return new MetaViewDatas();

		int nViewId = 0;
		for(int i=0; i<aIds.length; i++){
			Document oDocument = Document.findById(aIds[i]);
			if(oDocument != null){
				nViewId = oDocument.getPropertyAsInt("docKind", 0);
				if(nViewId!=0){
					break;
				}
			}
		}

		if(nViewId == 0)
			return new MetaViewDatas();

		MetaView oMetaView = MetaView.findById(nViewId);
		String sTableName = null;
		// Table name derived the same way as in the view constructor.
		if(! oMetaView.isMultiTable()){
			sTableName = MetaDataConstants.makeTrueTableName(oMetaView.getName());
		}else{
			sTableName = oMetaView.getName();
		}

		// The collection is built from that table name and the view attached afterwards.
		MetaViewDatas oViewDatas = findByIds(sTableName,sIds);
		oViewDatas.setMetaView(oMetaView);
		return oViewDatas;
	}

	/**
	 * 是否需要过滤用户频道权限
	 * @param _loginUser
	 * @param _bNeedWithAuthFilter
	 */
	public void setNeedWithAuthFilter(User _loginUser,
			boolean _bNeedWithAuthFilter) {
		// Forwarded to the filter helper; it affects only filters built by the channel and site
		// open overloads.
		m_oDatasFilterHelper.setNeedWithAuthFilter(_loginUser, _bNeedWithAuthFilter);
	}

	private int m_nOpenMode = OPEN_MODE_NEW;//默认为新方式

	public int getOpenMode() {
		return m_nOpenMode;
	}

	public void setOpenMode(int _sOpenMode) {
		this.m_nOpenMode = _sOpenMode;
	}

	/**
	 * @see com.calbedor.cms.content.CMSBaseObjs#open(com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	public synchronized void open(WCMFilter _filter) throws WCMException {
		// Same as passing no count filter: the count uses the main filter and no time-limit retry
		// happens.
		this.open(_filter, null);
	}
	private boolean m_bFromOneTable = false;

	/**
	 * 重载的方法，增加对count查询时过滤条件通知支持。
	 * @see com.calbedor.cms.content.CMSBaseObjs#open(com.calbedor.infra.persistent.WCMFilter)
	 */
	public synchronized void open(WCMFilter _filter, WCMFilter _countFilter) throws WCMException {
		// Old mode hands the whole load to the base class and skips everything below.
		if(m_nOpenMode==OPEN_MODE_OLD){
			super.open(_filter);
			return;
		}

		//增加对空FROM查询的支持
		if (CMyString.isEmpty(_filter.getFrom())) {
			_filter.setFrom(getDbTableName());
		}

		if (logger.isDebugEnabled()) {
			logger.fatal("=========="+ "open SQL Info"+"=========");
			logger.fatal(_filter + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		//根据页面要求的参数规范，生成本次查询的SQL。
		int nCount = m_nRecCount;
		DebugTimer timer = new DebugTimer();

		// A known record count, set by setRecCount or an earlier open, skips the count query.
		// Otherwise the count filter, when given, is counted instead of the main filter, and the
		// result is kept in m_nRecCount.
		if(nCount<0){
			timer.start();
			if(_countFilter != null){
				nCount = DBManager.getDBManager().sqlExecuteCountQuery(_countFilter);
			}else{
				nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
			}
			timer.stop();

			if(logger.isDebugEnabled()){
				logger.fatal("Query Count use [" + timer.getTime() + "]ms!");
				logger.fatal(_filter.toCountQueryInfo() + "\n");
				logger.fatal(CMyMemory.toMemoryInfo());
			}

			m_nRecCount = nCount;
		}

		if (nCount == 0)	return;

		// 如果页面大小超过返回的数据数量，则以返回的数量为页面大小
		if (nCount < getPageSize()) {
			setPageSize(nCount);
		}
		if (nCount < getMaxBufferSize()) {
			setMaxBufferSize(nCount);
		}

		CPager currPager = new CPager(getPageSize());
		currPager.setItemCount(nCount);

		//加载页面。
		currPager.setCurrentPageIndex(getCurrPage());

		//根据查询SQL，加载记录Id列表
		timer.start();
		// Reads ids only and returns how many result rows were read, at most the page's last item
		// index.
		int nDataCount = loadPrePageDatasOneTable(_filter, currPager);

		/**
		 * 规则：
		 * 如果nDataCount=0表示查询到的数据较少，需要去掉时间限制再次查询；
		 * 或者nDataCount<nCount && nDataCount < pageSize，表示数据库中的
		 * 数据和索引可能有冲突，也表示查询到的数据较少，需要去掉时间限制再次查询；
		 * 仅在提供了count过滤条件时进行。
		 */
		if((nDataCount == 0) || (nDataCount < nCount && nDataCount < getPageSize())){
			// A retry needs a count filter. With a count of 50, a page size of 20 and only 5 rows
			// read, the filter is rebuilt without time limits and the ids loaded again. If the
			// rebuild returns null, open stops with the first attempt's ids and no page data.
			if (_countFilter != null) {
				_filter = removeTimeLimitFromSrcFilter(_filter, _countFilter);
				if (_filter == null) {
					return;
				}
				logger.info("reload data remove time limit!");
				logger.info(_filter);

				nDataCount = loadPrePageDatasOneTable(_filter, currPager);
			}
		}
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("loadPrePageDatas use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		if (isEmpty()) return;
		// Page data loads only when the id list length equals the recorded total, which holds
		// after a normal pre-load because the loader pads the list to the pager's item count.
		if (m_nRecCount != vIdList.size()) return;

		//加载当前页面中的相关信息。
		timer.start();
		//加载需要显示的页面上的元数据表数据
		loadViewDatasOfPageOneTable(currPager.getCurrentPageIndex());

		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("loadPageDocuments use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
	}

	/**
	 * 当进行二次查询时，去除_filter中的限制时间的查询条件
	 * @param _filter WCMFilter
	 * @param _countFilter WCMFilter
	 * @return WCMFilter
	 */
	private WCMFilter removeTimeLimitFromSrcFilter(WCMFilter _filter,
			WCMFilter _countFilter) {
		// Applies only when the main filter has more search values than the count filter. Every
		// CMyDateTime value is then removed, scanning from the end so indexes stay valid, and the
		// main filter takes the count filter's WHERE: values [5, t1, t2] against [5] become [5].
		// Otherwise null.
		if(_countFilter==null){
			return null;
		}

		List<Object> lSearchValuesOfFirst = _filter.getSearchValues();
		if(lSearchValuesOfFirst==null) { return null; }

		List<Object> lSearchValuesOfCount = _countFilter.getSearchValues();
		if(lSearchValuesOfCount != null && lSearchValuesOfFirst.size()>lSearchValuesOfCount.size()){

			for(int i=lSearchValuesOfFirst.size()-1;i>=0;i--){
				Object oValue = lSearchValuesOfFirst.get(i);
				if(oValue instanceof CMyDateTime){
					lSearchValuesOfFirst.remove(i);
				}
			}
			_filter.setWhere(_countFilter.getWhere());

			return _filter;
		}

		return null;
	}

	/**
	 * 从一个表中读取数据。
	 * @param _filter WCMFilter
	 * @param _pager CPager
	 * @return int
	 * @throws WCMException
	 */
	private int loadPrePageDatasOneTable(WCMFilter _filter, CPager _pager)throws WCMException {
		// Marks one-table mode, so createPageSQL reads ids straight from vIdList instead of from
		// loaded objects; it stays set for later calls on this instance.
		m_bFromOneTable = true;

		DebugTimer aTimer = new DebugTimer();

		vIdList = new Vector<Integer>(_pager.getItemCount());

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		String strSQL = "";
		WCMFilter loadPreDataFilter = null;
		try {
			if (currMode == 2) {
				throw new WCMException(
						1100,
						I18NMessage
								.get(MetaViewDatas.class,
										"MetaViewDatas.label1",
										"编辑模式下不允许刷新集合！") //$NON-NLS-1$
								+ getClass().getName());
			}

			// 把select语句设置为只查询ID列
			loadPreDataFilter = makeQueryPreDataFilter(_filter, getDbTableName()+"."+getIdFieldName());
			// Only the table's primary-key column is selected, e.g. "T.MetaDataId".
			strSQL = loadPreDataFilter.toSQL();

			oConn = getDBManager().getConnection();
			oPreStmt = oConn.prepareStatement(strSQL);

			// 设置fetchSize以优化查询
			int nMaxSize = MAX_FETCH_SIZE;
			if(_pager.getPageSize() < 0){
				if (_pager.getItemCount() < nMaxSize ) {
					oPreStmt.setFetchSize(_pager.getItemCount());
				} else {
					oPreStmt.setFetchSize(nMaxSize);
				}
			}else{
				if (_pager.getPageSize() < nMaxSize ) {
					oPreStmt.setFetchSize(_pager.getPageSize());
				} else {
					oPreStmt.setFetchSize(nMaxSize);
				}

				//设定最大行参数。
				if(_pager.getCurrentPageIndex()==1){
					// Page 1 caps rows at min(page size, total). A later page caps at min(last
					// item index, total) while that index is within MAX_ROW_NUM, so page 3 of 20
					// with last item index 60 reads at most 60 rows; deeper pages have no cap.
					int nMaxRowNum = Math.min(_pager.getPageSize(), m_nRecCount);
					oPreStmt.setMaxRows(nMaxRowNum);
				}else if(MAX_ROW_NUM > 0 && _pager.getLastItemIndex()<=MAX_ROW_NUM){
					int nMaxRowNum = Math.min(_pager.getLastItemIndex(),m_nRecCount);
					oPreStmt.setMaxRows(nMaxRowNum);
				}
			}

			DBManager.setParameters(oPreStmt,loadPreDataFilter);

			aTimer.start();

			rsData = oPreStmt.executeQuery();

			aTimer.stop();

			if (logger.isDebugEnabled()) {
				logger.debug(loadPreDataFilter);
				logger.debug("query id use[" + aTimer.getTime() + "]ms!");
			}

			int nCount = 0;
			ResultSetMetaData rsmdData = null;

			while (rsData.next()) {
				nCount++;
				// Earlier rows become placeholders and the loop stops after the page's last item,
				// as in loadPreDatasOfPage, but no right check is made here.
				if (nCount < _pager.getFirstItemIndex()) {
					vIdList.add(ID_NOT_LOAD);
					continue;
				}

				if (rsmdData == null) {
					rsmdData = rsData.getMetaData();
				}

				int nId = rsData.getInt(getIdFieldName());
				vIdList.add(new Integer(nId));

				if (nCount >= _pager.getLastItemIndex())
					break;
			}

			rsData.close();

			// With no rows the list stays empty and unpadded, so open sees an empty collection or
			// retries.
			if (nCount == 0)	return nCount;

			for (int i = nCount; i < _pager.getItemCount(); i++) {
				vIdList.add(ID_NOT_LOAD);
			}

			return nCount;
		} catch (SQLException ex) {
			throw new WCMException(
					40,
					I18NMessage
							.get(MetaViewDatas.class,
									"MetaViewDatas.label2",
									"预先读入小数据发生数据库异常（") //$NON-NLS-1$
							+ getClass().getName()
							+ ".refresh)：\n" //$NON-NLS-1$
							+ loadPreDataFilter, ex);
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(MetaViewDatas.class,
							"MetaViewDatas.label3",
							"刷新集合数据时失败（") + getClass().getName() //$NON-NLS-1$
							+ ".refresh)", ex); //$NON-NLS-1$
		} finally {
			try {
				if (oPreStmt != null) {
					oPreStmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}

			// Runs in finally, so the cursor is reset even when the load throws.
			currIndex = (size() > 0) ? 0 : -2;
		}
	}

	private boolean loadViewDatasOfPageOneTable(int _pageIndex) throws WCMException {
		// Same chunking as loadViewDatasOfPage, recursing into this one-table loader.
		if(pageSize == -1 || pageSize > MAX_FETCH_SIZE){
			pageSize = MAX_FETCH_SIZE;
			int nPageIndex = 1;
			// Chunks are loaded through loadViewDatasOfPageOneTable, the one-table path, page by
			// page.
			for(int i=0; i<size();i+=MAX_FETCH_SIZE, nPageIndex++){
				loadViewDatasOfPageOneTable(nPageIndex);
			}
			return true;
		}

		CPager pager = new CPager(pageSize);
		pager.setItemCount(size());
		pager.setCurrentPageIndex(_pageIndex);

		WCMFilter oPageFilter = createPageSQL(pager);
		if (oPageFilter == null)
			return false;

		DebugTimer aTimer = new DebugTimer();
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;

		try {
			oConn = getDBManager().getConnection();
			oStmt = oConn.prepareStatement(oPageFilter.toSQL());
			oStmt.setMaxRows(pageSize);

			if(pageSize>MAX_FETCH_SIZE){
				oStmt.setFetchSize(MAX_FETCH_SIZE);
			}else{
				oStmt.setFetchSize(pageSize);
			}

			DBManager.setParameters(oStmt, oPageFilter);
			aTimer.start();
			rsData = oStmt.executeQuery();
			aTimer.stop();

			if(logger.isDebugEnabled() && (aTimer.getTime()>DEBUG_USE_TIME)){
				logger.debug("loadPage[PageSize="+pageSize+"] executeQuery from db use [" + aTimer.getTime() + "]ms");
				logger.debug("strSQL:" + oPageFilter);
			}

			aTimer.start();
			while (rsData.next()) {
				if (rsmdData == null) {
					rsmdData = rsData.getMetaData();
				}

				// Each row builds a fresh object from the metadata table alone, with no
				// channel-document fields, and replaces any buffered object with the same key.
				MetaViewData currObject = null;
				if(m_oMetaView != null){
					currObject = new MetaViewData(m_oMetaView, m_hPublicCache);
				}else{
					currObject = new MetaViewData(m_sDbTableName);
				}

				//设置数据表名称。
				if(m_sDbTableName != null){
					// Set explicitly so objects built from the view also point at this
					// collection's table.
					currObject.setDbTableName(m_sDbTableName);
				}

				currObject.readFromRs(rsData, rsmdData);

				//缓存数据表中的基本信息。
				if (m_oObjsBuffer == null) {
					m_oObjsBuffer = new Hashtable<>();
				}
				m_oObjsBuffer.put(currObject.getKey(),	currObject);
			}

			aTimer.stop();
			if(logger.isDebugEnabled() && (aTimer.getTime()>DEBUG_USE_TIME)){
				logger.debug("loadPage[PageSize="+pageSize+"] get data from db use [" + aTimer.getTime() + "]ms");
				logger.debug("strSQL:" + oPageFilter);
			}

			return true;
		} catch (SQLException ex) {
			throw new WCMException(40, I18NMessage.get(
					MetaViewDatas.class, "MetaViewDatas.label5",
					"装载指定页失败（")
					+ getClass().getName() + ".loadPage)：SQL=" + oPageFilter, ex); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(
					MetaViewDatas.class, "MetaViewDatas.label5",
					"装载指定页失败（")
					+ getClass().getName() + ".loadPage)：SQL=" + oPageFilter, ex); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (rsData != null)
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			if (oStmt != null)
				try {
					oStmt.close();
				} catch (Exception ex) {
				}
			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
	}

	/**
	 * 记录所有数据中的数量(结果集中的数量有可能只是其中的一部分)
	 */
	private int m_nRecCount = -1;

	/**
	 * 设置数据库查询时可能的数据中的数量。
	 *
	 * @param _nRecCount
	 */
	@Override
	public void setRecCount(int _nRecCount){
		// Negative values are ignored, so the total cannot be reset to unknown here.
		if(_nRecCount<0) return;
		m_nRecCount = _nRecCount;
	}

	/**
	 * 返回所有数据中的数量。
	 *
	 * @return
	 */
	@Override
	public int getRecCount(){
		// An unknown total falls back to the loaded size.
		if(m_nRecCount<0){
			return size();
		}
		return m_nRecCount;
	}

	@Override
	public int size(){
		// A positive total overrides the list size, so loops over size() cover every matching
		// record, loaded or placeholder; zero or unknown uses the base size.
		if(m_nRecCount<=0){
			return super.size();
		}

		return m_nRecCount;
	}

	private boolean hasRight(RightValue _rightValue){
		// 64 accepts any positive right value; other indexes are tested with isHasRight.
		if(m_nRightIndex == 64){
			return _rightValue.getValue()>0;
		}
		return _rightValue.isHasRight(m_nRightIndex);
	}

	private boolean isVisible(MetaViewData _oMetaViewData) throws WCMException {
		// Runs only when a right index is set and QUERY_ACCORD_DOCUMENT_RIGHT is on. Documents
		// without their own rights are visible. Otherwise the current user's rights on the
		// document are loaded, and if they fail, the creator read from WCMDocument must match the
		// user's name. Each checked row costs extra queries.
		if (m_nRightIndex != -1 && QUERY_ACCORD_DOCUMENT_RIGHT) {
			int nDocId = _oMetaViewData.getMetaDataId();
			if(!DocumentAuthServer.isDefineRightOnDocument(nDocId)){
				return true;
			}

			RightValue rightValue = new RightValue();
			rightValue.load(currUser, 605, nDocId, true);
			if (hasRight(rightValue)){
				return true;
			}else{
				final String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";
				String sCrUser = DBManager.getDBManager().sqlExecuteStringQuery(
						GET_CRUSER_SQL,
						new int[] { nDocId });
				if (currUser.getName().equals(sCrUser)){
					return true;
				}else{
					return false;
				}
			}
		} else {
			return true;
		}
	}

	/**
	 * 根据过滤条件查询所有的MetaViewData
	 * @param _filter WCMFilter
	 * @return MetaViewDatas
	 */
	public static final MetaViewDatas openWCMObjsNew(MetaView oMetaView, WCMFilter _filter) throws WCMException {
		// Timing covers the whole load; above 1500 ms the SQL is logged as a warning and to the
		// simple log.
		DebugTimer timer = new DebugTimer();
		timer.start();

		MetaViewDatas currMetaViewDatas = new MetaViewDatas(oMetaView);

		// The filter's extended select names channel-document columns and its select names
		// metadata columns; both are validated, then the filter's select is cleared before
		// loading.
		currMetaViewDatas.setSelectFields(_filter.getExtSelect(),_filter.getSelect());
		// A load-all filter ignores its paging values.
		if (!_filter.isLoadAll()){
			currMetaViewDatas.setPageSize(_filter.getPageSize());
			currMetaViewDatas.setCurrPage(_filter.getCurrPage());
		}else{
			currMetaViewDatas.setLoadAllDatas(true);
		}

		_filter.setSelect(null);
		currMetaViewDatas.loadViewDatasNew(_filter);

		timer.stop();
		if (timer.getTime()>1500){
			logger.warn("query data use["+timer.getTime()+"]ms!SQL:"+_filter);
			//打一份数据日志
			SimpleLogServer.elapse(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "查询", "查询数据SQL" + _filter.toSQL(), timer.getTime());
		}
		// Dirty objects are removed after the timing, so the logged duration excludes this step.
		currMetaViewDatas.removeDirtyData();

		return currMetaViewDatas;
	}

	/**
	 * 清除脏数据：移除没有加载到元数据表属性的对象。
	 *
	 */
	public void removeDirtyData(){
		// Each buffered object whose metadata-table properties are null is dropped from the id
		// list (the first entry equal to its buffer key), from the buffer and from the MetaDataId
		// cache, then logged.
		if(m_oObjsBuffer == null){
			return;
		}

		Enumeration<Integer> enKeys = m_oObjsBuffer.keys();
		Integer iKey = null;
		MetaViewData oViewData = null;
		// The old size comes from size(), which may be the recorded total rather than the list
		// length.
		int nOldSize = size(), nDirtyDataCount = 0;
		while(enKeys.hasMoreElements()){
			iKey = (Integer) enKeys.nextElement();
			oViewData = (MetaViewData)m_oObjsBuffer.get(iKey);
			if(oViewData.getProperties() != null){
				continue;
			}

			vIdList.remove(iKey);
			m_oObjsBuffer.remove(iKey);
			m_hViewDocumentsCache.remove(oViewData.getMetaDataId());

			logger.warn("dirty data table="+getDbTableName()+" id="+oViewData.getMetaDataId()+" relateproperties="+oViewData.getChnlDocProperties());

			//打一份数据日志
			SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "查询", "移除脏数据",
					"脏数据表名="+getDbTableName()+"id="+oViewData.getMetaDataId()+"相关字段="+oViewData.getChnlDocProperties());

			nDirtyDataCount ++;
		}

		if(nDirtyDataCount>0){
			logger.warn("contains dirty data["+nDirtyDataCount+"/"+nOldSize+"] SQL="+filter);
		}
	}

	@Override
	public BaseObj getAt(int _index){
		// Placeholder positions, and any position holding id 0, return null instead of loading an
		// object.
		int nId = getIdAt(_index);
		if(nId == ID_NOT_LOAD.intValue()){
			return null;
		}
		return super.getAt(_index);
	}

	/**
	 * <ol>
	 *     <li>生成分页;</li>
	 *     <li>根据查询sql及分页信息预读当前页的ID列表</li>
	 *     <li>对于非当前页的ID，以NotLOAD对象填充。</li>
	 * </ol>
	 */
	public void loadViewDatasNew(WCMFilter _filter) throws WCMException {
		//必须指定FROM
		if(CMyString.isEmpty(_filter.getFrom())){
			// Unlike loadViewDatas, no FROM default, DocKind or status conditions are added, and
			// the page size is not shrunk to the count.
			throw new WCMException("没有指定数据来源");
		}

		if (logger.isDebugEnabled()) {
			logger.fatal("loadViewDatasNew SQL Info:");
			logger.fatal(_filter + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		//根据页面要求的参数规范，生成本次查询的SQL。
		DebugTimer timer = new DebugTimer();
		timer.start();
		int nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("Query Count use [" + timer.getTime() + "]ms!");
			logger.fatal(_filter.toCountQueryInfo() + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		if (nCount == 0)	return;

		// 当前页无效时置为-1
		if (currPage <= 0) {
			 // A non-positive current page becomes -1 before the pager is built.
			 currPage = -1;
		}

		CPager currPager = new CPager(getPageSize());
		currPager.setItemCount(nCount);

		if (bLoadAll){
			currPager.setPageSize(nCount);
			setPageSize(nCount);
		}

		//加载页面。
		currPager.setCurrentPageIndex(getCurrPage());

		//根据查询SQL，加载记录Id列表
		timer.start();
		loadPreDatasOfPage(_filter, currPager);
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("loadPrePageDatas use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		if (isEmpty())	return;
		if(m_sSelectFieldsFromDB == null || m_sSelectFieldsFromDB.length() == 0){
			return;
		}

		//加载当前页面中的相关信息。
		timer.start();
		//加载需要显示的页面上的元数据表数据
		loadViewDatasOfPage(currPager.getCurrentPageIndex());
		timer.stop();

		if(logger.isDebugEnabled()){
			logger.fatal("loadPageDocuments use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
	}

	/**
	 * 加载频道文档关联关系的其他字段。
	 * @param _sChnlDocFields
	 * @throws WCMException
	 */
	public void loadChnlDocProperties(String _sChnlDocFields) throws WCMException{
		// Selects the given columns from WCMCHNLDOC for the first 300 ids of the list with
		// Modal=1, each bound as a parameter, and matches rows back by DOCID. Ids [7, 9] give
		// "DocId in(?,?) and Modal=?" with values 7, 9 and 1.
		WCMFilter filter = new WCMFilter(DB_TABLE_NAME, "", "", _sChnlDocFields);
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("DocId").append(" in(");
		int nId;
		int nSize = vIdList.size();
		for(int i=0; i<nSize && i < 300; i++){
			nId = (vIdList.get(i)).intValue();
			sbWhere.append("?,");
			filter.addSearchValues(nId);
		}
		// Drops the trailing comma of the placeholder list.
		sbWhere.setLength(sbWhere.length()-1);
		sbWhere.append(") and ").append("Modal").append("=?");
		filter.addSearchValues(1);
		filter.setWhere(sbWhere.toString());

		loadRelationData(filter, "DOCID");
	}

	/**
	 * 设置通用关联属性值，该函数将加载
	 * <li>WCMCHNLDOC.RecId</li>
	 * <li>WCMCHNLDOC.ChnlId</li>
	 * <li>WCMCHNLDOC.DocId</li>
	 * <li>WCMCHNLDOC.DocChannel</li>
	 * <li>WCMCHNLDOC.DOCSTATUS</li>
	 * <li>WCMChnlDoc.MODAL</li>
	 * @throws WCMException
	 */
	public void loadDefaultChnlDocProperties()throws WCMException{
		loadChnlDocProperties("WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel,WCMCHNLDOC.DOCSTATUS,WCMChnlDoc.MODAL");
	}

	/**
	 * 加载其他关联表数据。
	 *
	 * @param _oRelationFilter
	 * @param _sMetaDataIdFieldName
	 * @throws WCMException
	 */
	public void loadRelationData(WCMFilter _oRelationFilter, String _sMetaDataIdFieldName) throws WCMException {
		//最后一个对象的该属性不为空，则认定已经装载过。
		MetaViewData oViewData = (MetaViewData) getAt(size()-1);
		// The collection counts as already loaded when the last position's object has
		// channel-document properties; a placeholder there gives null and the query runs.
		if(oViewData != null && !oViewData.getChnlDocProperties().isEmpty()){
			return;
		}


		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;

		try {
			oConn = getDBManager().getConnection();
			oPreStmt = oConn.prepareStatement(_oRelationFilter.toSQL());
			DBManager.setParameters(oPreStmt,_oRelationFilter);
			rsData = oPreStmt.executeQuery();

			if (logger.isDebugEnabled()) {
				logger.fatal(_oRelationFilter);
			}

			ResultSetMetaData rsmdData = null;
			while (rsData.next()) {
				if (rsmdData == null) {
					rsmdData = rsData.getMetaData();
				}

				int nMetaDataDocId = rsData.getInt(_sMetaDataIdFieldName);

				// Rows whose id is not in the collection are skipped; matches read the row's
				// fields and have their id set to that value.
				MetaViewData oViewDataTemp = (MetaViewData) getById(nMetaDataDocId);
				if(oViewDataTemp==null){
					continue;
				}
				oViewDataTemp.readChnlDocPropertyFromRs(rsData, rsmdData);
				oViewDataTemp.setId(nMetaDataDocId);
			}

			rsData.close();
		} catch (Exception ex) {
			throw new WCMException("读取其他关联表数据失败！", ex); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			try {
				if (oPreStmt != null)
					oPreStmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
	}


	private final void validInjectSQL(String _sValue, String _sTableName){
		// Logs the caller's stack and throws a RuntimeException when InjectSQLHelper flags the
		// value for the table, so a rejected list is never stored.
		if(InjectSQLHelper.containsInjectSelectSQL(_sValue, _sTableName)){
			logger.error("Inject Select["+_sValue+"]",new Exception("who call me?"));
			throw new RuntimeException("Invalid select! Inject?!");
		}
	}

	/**
	 * 生成分页SQL
	 * @param _pager CPager
	 * @return WCMFilter
	 * @throws WCMException
	 */
	private WCMFilter createPageSQL(CPager _pager) throws WCMException {
		StringBuffer sbWhere = new StringBuffer();
		// One placeholder per page position, from the first item index minus one, a zero-based
		// list index, up to the last item index.
		sbWhere.append("MetaDataId").append(" in(");

		// Selects MetaDataId plus the metadata column list; with "T.*" that gives
		// "MetaDataId,T.*".
		WCMFilter pageFilter = new WCMFilter(getDbTableName(), "", "", "MetaDataId"+","+m_sSelectFieldsFromDB);

		int nId;
		for (int i = _pager.getFirstItemIndex() - 1; i < _pager.getLastItemIndex(); i++) {
			nId = 0;
			// In one-table mode the list holds the metadata ids themselves; otherwise it holds
			// RECIDs, so the loaded object's MetaDataId is used. A missing object is logged and 0
			// is bound in its place.
			if(m_bFromOneTable){
				nId = getIdAt(i);
			}else{
				MetaViewData viewDocument = (MetaViewData)getAt(i);
				if (viewDocument == null) {
					printErrorInfo(getIdAt(i), null, "Dirty data on make page sql");
				}else{
					nId = viewDocument.getMetaDataId();
				}
			}

			sbWhere.append("?,");
			pageFilter.addSearchValues(nId);
		}

		// Drops the trailing comma and closes the IN list.
		sbWhere.setLength(sbWhere.length() - 1);
		sbWhere.append(")");

		pageFilter.setWhere(sbWhere.toString());

		return pageFilter;
	}
}
