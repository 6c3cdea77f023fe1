/*
 * Loads and holds a paged collection of MetaViewData records for one metadata table or view, in
 * two phases. A first query reads only keys and fills vIdList with ids for the current page and
 * ID_NOT_LOAD for every other position. In loadViewDatas and loadViewDatasNew those keys are
 * WCMCHNLDOC rows; in open(filter, countFilter) they come from the table's id column. A second
 * query selects the metadata columns for that page's ids and fills the records. The channel and
 * site open overloads build their filter through DatasWithChnlDocFilterHelper and store a single
 * host in m_hPublicCache, which canSort reads.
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
import com.calbedor.infra.persistent.IdFilterSqlUtil;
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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * MetaViewDatas将保存来自同一个Metaview下的所有记录，
 * 此类可用于作为复杂的Metaview查询和Channel、Site、Website复合检索的结果
 */
public class MetaViewDatas extends CMSBaseObjs
{
	private static Logger logger = Logger.getLogger(MetaViewDatas.class);

	/**
	 * Metadata table or view name. It is the FROM of the second-phase query, the fallback FROM of
	 * the one-table path and the table given to each created MetaViewData.
	 */
	private String m_sDbTableName = null;
	/**
	 * Key column of the metadata table. The one-table prequery selects and reads it, and the
	 * second-phase query filters the page ids on it.
	 */
	private String m_sIdFieldname = "MetaDataId";
	private MetaView m_oMetaView = null;
	
	/**
	 * Builds the channel and site filters for the open overloads and holds the auth-filter switch;
	 * only the table and view constructors create it.
	 */
	private DatasWithChnlDocFilterHelper m_oDatasFilterHelper = null; // 检索器

	/**
	 * Threshold for the one-table prequery: pages after the first get a JDBC max-row limit only
	 * while this value is positive and their last item index is at most this value.
	 */
	public static int MAX_ROW_NUM = 1000;

	public static final String DB_TABLE_NAME = "WCMCHNLDOC";

	public static final String ID_FIELD_NAME = "RECID";

	/**
	 * MetaDataSet对应的数据表名称
	 * @param dbTableName
	 */
	public MetaViewDatas(String dbTableName)
	{
		// The second phase selects every column of the table unless setSelectFieldsOfMetaTable
		// narrows it.
		this.m_sDbTableName = dbTableName;
		m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper(
				this.m_sDbTableName, "MetaDataId");
		// Java runs field initializers before this body, including the null one for
		// m_sSelectFieldsFromDB declared further down, so this assignment is the value that stays.
		m_sSelectFieldsFromDB = m_sDbTableName + ".*";
	}

	/**
	 * MetaDataSet对应的数据表名称
	 * @param dbTableName
	 */
	public MetaViewDatas(String dbTableName, String idFieldname)
	{
		this.m_sDbTableName = dbTableName;
		this.m_sIdFieldname = idFieldname;
		// The helper always gets MetaDataId as its key column, whatever idFieldname is.
		m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper(
				this.m_sDbTableName, "MetaDataId");
		m_sSelectFieldsFromDB = m_sDbTableName + ".*";
	}
	
	/**
	 * 指定映射的Metaview的MetaViewDatas
	 * @param view
	 */
	public MetaViewDatas(MetaView view)
	{
		this.m_oMetaView = view;
		// A single-table view maps to its physical table through
		// MetaDataConstants.makeTrueTableName; a multi-table view is queried under its own name.
		if (!view.isMultiTable()) // 非多表视图时取实际数据表名
		{
			this.m_sDbTableName = MetaDataConstants.makeTrueTableName(view
					.getName());
		}
		else
		{
			this.m_sDbTableName = view.getName(); // 这里就是view的名称
		}
		m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper(
				this.m_sDbTableName, "MetaDataId");

		m_sSelectFieldsFromDB = m_sDbTableName + ".*";
	}
	
	/**
	 * Passes the user and paging sizes to the base class only; no table name, filter helper or
	 * metadata field list is set here.
	 */
	public MetaViewDatas(User user,int pageSize, int maxBufferSize)
	{
		super(user, pageSize, maxBufferSize);
	}
	
	
	@Override
	protected String getDbTableName()
	{
		return m_sDbTableName;
	}

	/**
	 * 设置数据表名
	 * @param dbTableName
	 */
	public void setDbTableName(String dbTableName)
	{
		m_sDbTableName = dbTableName;
	}

	@Override
	public Class getElementClass()
	{
		return MetaViewData.class;
	}
	
	public void setMetaView(MetaView view)
	{
		m_oMetaView = view;
	}
	
	public MetaView getMetaView()
	{
		return m_oMetaView;
	}
	
	@Override
	public String getIdFieldName()
	{
		return m_sIdFieldname;
	}
	
	/**
	 * 设置主键字段名
	 * @param sIdFieldname
	 */
	public void setIdFieldName(String sIdFieldname)
	{
		m_sIdFieldname = sIdFieldname;
	}
	
	/**
	 * Returns an empty collection with page size 1, buffer size 1 and no table, rather than a copy
	 * of this collection's settings.
	 */
	@Override
	public BaseObjs newInstance() throws Exception
	{
		return new MetaViewDatas(null,1,1);
	}
	
	/**
	 * Each element gets this collection's table and key column, plus the view when one is set.
	 */
	@Override
	protected BaseObj createElementInstance()
	{
		MetaViewData data = new MetaViewData(m_sDbTableName, m_sIdFieldname);
		if (m_oMetaView != null)
			data.setMetaView(m_oMetaView);
		return data;
	}
	
	/**
	 * 根据指定MetaDataID获得对应的MetaViewData元数据视图记录
	 * @param sDBTableName
	 * @param sIds
	 * @return MetaViewDatas包含指定Id的元数据视图
	 */
	public static final MetaViewDatas findByIds(String sDBTableName, String sIds)
	{
		// A null or empty id string yields an empty collection. Otherwise the whole
		// comma-separated string goes to the inherited addElement unchanged.
		MetaViewDatas vDatas = createNewInstance(sDBTableName);
		if(sIds==null||sIds.length()<=0)
			return vDatas;
		vDatas.addElement(sIds);
		return vDatas;
	}
	
	public static final MetaViewDatas findByIds(MetaView view, String sIds)
	{
		MetaViewDatas vDatas = new MetaViewDatas(view);
		if(sIds==null||sIds.length()<=0)
			return vDatas;
		vDatas.addElement(sIds);
		return vDatas;
	}

	/**
	 * open(filter) follows m_nOpenMode, which defaults to the one-table path of open(filter,
	 * countFilter).
	 */
	public static final MetaViewDatas openWCMObjs(String sDBTableName, WCMFilter filter) throws WCMException
	{
		MetaViewDatas vDatas = createNewInstance(sDBTableName);
		vDatas.open(filter);
		return vDatas;
	}
	
	/**
	 * Unlike the table-name overload, this goes through loadViewDatas, which adds the view's
	 * DocKind condition and the WCMCHNLDOC status conditions.
	 */
	public static final MetaViewDatas openWCMObjs(MetaView view, WCMFilter filter) throws WCMException
	{
		MetaViewDatas vDatas = new MetaViewDatas(view);
		vDatas.loadViewDatas(filter);
		return vDatas;
	}

	/**
	 * 根据过滤条件查询视图数据：过滤器的扩展查询字段取自WCMCHNLDOC，查询字段取自元数据表；
	 * 过滤器须指定FROM与完整的WHERE（不再追加视图及状态条件）。
	 * @param oMetaView 视图
	 * @param _filter 过滤器
	 * @return 视图数据集合
	 */
	public static final MetaViewDatas openWCMObjsNew(MetaView oMetaView, WCMFilter _filter) throws WCMException
	{
		// The filter's extended select becomes the WCMCHNLDOC field list and its select becomes
		// the metadata field list. With load-all, the page size is later set to the full count, so
		// everything lands on one page.
		MetaViewDatas currMetaViewDatas = new MetaViewDatas(oMetaView);
		currMetaViewDatas.setSelectFields(_filter.getExtSelect(), _filter.getSelect());
		if (!_filter.isLoadAll())
		{
			currMetaViewDatas.setPageSize(_filter.getPageSize());
			currMetaViewDatas.setCurrPage(_filter.getCurrPage());
		}
		else
		{
			currMetaViewDatas.setLoadAllDatas(true);
		}
		// The metadata field list is now held by the collection, so the filter no longer carries
		// it into the count query and the prequery.
		_filter.setSelect(null);
		currMetaViewDatas.loadViewDatasNew(_filter);
		return currMetaViewDatas;
	}

	/**
	 * 按过滤器（须指定FROM）分页加载视图数据：预读当前页的ID列表，并加载当前页的元数据表字段。
	 * @param _filter 过滤器
	 * @throws WCMException
	 */
	public void loadViewDatasNew(WCMFilter _filter) throws WCMException
	{
		// Unlike loadViewDatas, this adds no conditions and does not shrink page or buffer size to
		// the count. An empty FROM makes it throw instead of defaulting.
		if (CMyString.isEmpty(_filter.getFrom()))
			throw new WCMException(I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label20", "没有指定数据来源"));
		// A zero count leaves the collection untouched.
		int nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
		if (nCount == 0)
			return;
		CPager currPager = new CPager(getPageSize());
		currPager.setItemCount(nCount);
		// Load-all turns the pager into one page covering every counted record.
		if (bLoadAll)
		{
			currPager.setPageSize(nCount);
			setPageSize(nCount);
		}
		currPager.setCurrentPageIndex(getCurrPage());
		loadPreDatasOfPage(_filter, currPager);
		if (isEmpty())
			return;
		// With no metadata fields selected, only the WCMCHNLDOC properties read in the prequery
		// are filled.
		if (m_sSelectFieldsFromDB == null || m_sSelectFieldsFromDB.length() == 0)
			return;
		// The pager's page index starts at 1 while the page loaders take a 0-based index, so page
		// 1 loads index 0.
		loadViewDatasOfPage(currPager.getCurrentPageIndex() - 1);
	}

	/**
	 * 根据DBTableName创建新实例
	 * @param sDBTableName
	 * @return 创建的MetaViewDatas实例
	 */
	public static MetaViewDatas createNewInstance(String sDBTableName)
	{
		return new MetaViewDatas(sDBTableName);
	}
	
	/** 是否文稿来自回收站 */
	private boolean m_bFromRecycle = false;
	/** 记录从元数据表中要查询的字段 */
	private String m_sSelectFieldsFromDB = null;
	/** 默认从WCMCHNLDOC表中要查询的字段 */
	private String m_sSelectFieldsFromChnlDoc = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel,WCMCHNLDOC.DOCSTATUS";

	/**
	 * Placeholder in vIdList for positions outside the loaded page; it keeps the list as long as
	 * the record count.
	 */
	public static final Integer ID_NOT_LOAD = new Integer(0); // 还没有加载时设置的ID
	
	/**
	 * Global switch read by isVisible; false turns document-right filtering off for every
	 * collection.
	 */
	public static boolean QUERY_ACCORD_DOCUMENT_RIGHT = true;

	/**
	 * Also the chunk size when the page loaders are asked for all rows, or for more rows than
	 * this.
	 */
	public static int MAX_FETCH_SIZE = 1000; // loadPageDocuments一次读入不能超出该值

	
	// --------- Channel等公共数据访问缓存
	/**
	 * 同一MetaDataId可对应多个MetaViewData对象，
	 * 因而m_hViewDocumentsCache缓存了Id和同属同一个Id的MetaViewData对象
	 */
	private Map m_hViewDocumentsCache = null;
	
	// 公共数据缓存，保存当前站点或栏目（KEY_CURR_HOST），并传给创建的MetaViewData
	private HashMap m_hPublicCache = new HashMap(2);

	
	/**
	 * -1 turns visibility checks off, 64 accepts any positive right value, and any other value
	 * tests that single right.
	 */
	private int m_nRightIndex = -1; //用于控制权限过滤时的权限对象
	
	/**
	 * Null until one of the open overloads records a single channel or site.
	 */
	public BaseChannel getCurrChannelOrSite()
	{
		return (BaseChannel) m_hPublicCache.get(MetaViewData.KEY_CURR_HOST);
	}

	/**
	 * Sorting is allowed only for a single channel host that is not search-only and whose order-by
	 * is blank or mentions DOCORDERPRI in any case. A site, a missing host or any other order-by
	 * returns false.
	 */
	public boolean canSort()
	{
		BaseChannel host = getCurrChannelOrSite();
		if (host == null)
		{
			return false;
		}
		if (host.isSite())
		{
			return false;
		}
		else
		{
			Channel channel = (Channel) host;
			if (channel.isOnlySearch())
			{
				return false;
			}
			String sOrderBy = channel.getOrderBy();
			String sOrder;
			// For example, an order-by of "DocOrderPri desc" upper-cases to contain DOCORDERPRI
			// and keeps sorting allowed, while "DocRelTime desc" disallows it.
			if (sOrderBy != null && (sOrder = sOrderBy.trim()).length() > 0)
			{
				if (sOrder.toUpperCase().indexOf("DOCORDERPRI") < 0)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A null filter from the helper means nothing is loaded and the collection stays as it was.
	 */
	public void open(Channels chnls, WCMFilter filter) throws WCMException
	{
		filter = m_oDatasFilterHelper.makeChannelFilter(chnls, filter, isFromRecycle());
		if (filter ==null)
		{
			return;
		}
		// The host is recorded only for exactly one channel, so a multi-channel open does not set
		// it here.
		if (chnls.size() == 1)
		{
			this.m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, chnls.getAt(0));
		}
		loadViewDatas(filter);
	}

	/**
	 * Always records the channel as host before loading, so canSort can judge the channel's
	 * order-by.
	 */
	public void open(Channel chnl, WCMFilter filter) throws WCMException
	{
		filter = m_oDatasFilterHelper.makeChannelFilter(chnl, filter, true, isFromRecycle());
		if (filter ==null)
		{
			return;
		}
		m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, chnl);
		loadViewDatas(filter);
	}

	/**
	 * Records the site as host; canSort returns false for a site host.
	 */
	public void open(WebSite site, WCMFilter filter) throws WCMException
	{
		filter = m_oDatasFilterHelper.makeFilter(site,filter, true, isFromRecycle());
		if (filter ==null)
		{
			return;
		}
		this.m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, site);
		loadViewDatas(filter);
	}

	/**
	 * As with channels, only a single site becomes the host.
	 */
	public void open(WebSites sites, WCMFilter filter) throws WCMException
	{
		filter = m_oDatasFilterHelper.makeFilter(sites, filter, true, isFromRecycle());
		if (filter ==null)
		{
			return;
		}
		if (sites.size() == 1)
		{
			this.m_hPublicCache.put(MetaViewData.KEY_CURR_HOST, sites.getAt(0));
		}
		loadViewDatas(filter);
	}

	/**
	 * Set by setLoadAllDatas or openWCMObjsNew; when true, the loaders size the page to the full
	 * count.
	 */
	private boolean bLoadAll = false;

	public void setLoadAllDatas(boolean bLoadAll)
	{
		this.bLoadAll = bLoadAll;
	}

	/**
	 * Channel-document path. It counts the matching WCMCHNLDOC rows and shrinks page and buffer
	 * sizes to that count. It then reads the page's rows through loadPreDatasOfPage and fills
	 * their metadata columns through loadViewDatasOfPage.
	 */
	public void loadViewDatas(WCMFilter filter) throws WCMException
	{
		if (CMyString.isEmpty(filter.getFrom()))
		{
			filter.setFrom("WCMCHNLDOC");
		}
		// With no WHERE given, "1=1" lets every appended condition start with " and ".
		String where = "1=1";
		if (!CMyString.isEmpty(filter.getWhere()))
		{
			where = filter.getWhere();
		}
		// 如果是MetaView，则需要加上关联条件
		if (m_oMetaView != null)
		{
			where += " and WCMChnlDoc.DocKind=?";
			// The view id is appended to the filter's search values, so it binds to the ? added
			// just before.
			filter.addSearchValues(m_oMetaView.getId());
		}
		// Each default condition is added only when its column name appears nowhere in the
		// upper-cased WHERE. For example, "DocStatus=10" on a view gains " and
		// WCMChnlDoc.DocKind=? and DOCCHANNEL>0 and CHNLID>0" but no DOCSTATUS condition.
		// Recycle-bin loads skip all three.
		String sUpWhere = where.toUpperCase();
		if (!isFromRecycle()) {
			if (sUpWhere.indexOf("DOCCHANNEL") < 0)
				where += " and DOCCHANNEL>0";
			if (sUpWhere.indexOf("DOCSTATUS") < 0)
				where += " and DOCSTATUS>0";
			if (sUpWhere.indexOf("CHNLID") < 0)
				where += " and CHNLID>0";
		}
		filter.setWhere(where);

		if (logger.isDebugEnabled())
		{
			logger.fatal("openViewDocuments SQL Info:");
			logger.fatal(filter + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}

		// 1. 查询条数
		DebugTimer timer = new DebugTimer();
		timer.start();
		// Each call counts again; this path does not use m_nRecCount.
		int count = DBManager.getDBManager().sqlExecuteCountQuery(filter);
		timer.stop();
		if (logger.isDebugEnabled())
		{
			logger.fatal("Query Count use [" + timer.getTime() + "]ms!");
			logger.fatal(filter.toCountQueryInfo() + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		if (count == 0)
			return;
		// 调整内存缓冲池大小
		if (count < getPageSize())
			this.setPageSize(count);
		if (count < getMaxBufferSize())
			this.setMaxBufferSize(count);
		// 2. 构造分页器
		CPager pager = new CPager(getPageSize());
		pager.setItemCount(count);

		if (bLoadAll)
		{
			pager.setPageSize(count);
			setPageSize(count);
		}
		// 3. 设置当前页
		pager.setCurrentPageIndex(getCurrPage());

		timer.start();
		loadPreDatasOfPage(filter, pager); // 该方法为pager重设置ItemCount进行校验
		timer.stop();
		if (logger.isDebugEnabled())
		{
			logger.fatal("loadPrePageDatas use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		if (isEmpty()) // 没有符合的文稿
			return;
		if (m_sSelectFieldsFromDB == null || m_sSelectFieldsFromDB.length() == 0)
			return;
		timer.start();
		loadViewDatasOfPage(pager.getCurrentPageIndex() - 1);
		timer.stop();
		if (logger.isDebugEnabled())
		{
			logger.fatal("loadPageDocuments use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
	}

	/**
	 * 预先读入WCMCHNLDOC记录：当前页的记录生成MetaViewData并缓存，
	 * 其余位置在vIdList中以ID_NOT_LOAD占位
	 */
	private void loadPreDatasOfPage(WCMFilter filter, CPager pager)
			throws WCMException
	{
		// vIdList is rebuilt with capacity for every counted position, replacing any earlier
		// result.
		DebugTimer timer = new DebugTimer();

		// 1. 初始化绑定主键列表
		vIdList = new Vector(pager.getItemCount());

		Connection conn = null;
		PreparedStatement stmtQuery = null;
		ResultSet rs = null;
		String msg = "";
		WCMFilter focusFilter = null;
		try
		{
			if (currMode == 2)
				throw new WCMException(1100,
								I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label1","编辑模式下不允许刷新集合！") + this.getClass().getName());

			// 2. 查询WCMChnlDoc中的字段,建立检索语句，并遍历执行
			focusFilter = makeQueryPreDataFilter(filter, m_sSelectFieldsFromChnlDoc); 
			
			// The copied filter keeps the caller's WHERE and parameters but selects only the
			// WCMCHNLDOC field list.
			String sql = focusFilter.toSQL();
			conn = getDBManager().getConnection();
			stmtQuery = conn.prepareStatement(sql);
			// Fetch size is the page size, or the item count when the page size is negative,
			// capped at MAX_FETCH_SIZE.
			if (pager.getPageSize() < 0)
			{
				if (pager.getItemCount()<MAX_FETCH_SIZE)
					stmtQuery.setFetchSize(pager.getItemCount());
				else
					stmtQuery.setFetchSize(MAX_FETCH_SIZE);
			}
			else
			{
				if (pager.getPageSize() < MAX_FETCH_SIZE)
					stmtQuery.setFetchSize(pager.getPageSize());
				else
					stmtQuery.setFetchSize(MAX_FETCH_SIZE);
			}
			DBManager.setParameters(stmtQuery, focusFilter); 
			timer.start();
			rs = stmtQuery.executeQuery();
			timer.stop();
			if (logger.isDebugEnabled())
			{
				logger.fatal(focusFilter);
			}
			// index counts the rows kept so far, 1-based, to match the pager's item indexes.
			int index = 0;
			ResultSetMetaData metadata = null;
			while (rs.next())
			{
				index++;
				// Rows before the page keep their position with a placeholder but are neither
				// built nor checked for visibility. For example, with 95 items, page 2 of size 10
				// and a pager giving items 11 to 20, rows 1 to 10 become placeholders.
				if (index < pager.getFirstItemIndex()) // 不是当前页的记录需要处理
				{
					vIdList.add(ID_NOT_LOAD);
					continue;
				}
				if (metadata == null)
					metadata = rs.getMetaData();
				
				MetaViewData oData =
						null;
				if(this.m_oMetaView!=null)
					oData = new MetaViewData(m_oMetaView,this.m_hPublicCache);
				else
					oData = new MetaViewData(this.m_sDbTableName);
				oData.readChnlDocPropertyFromRs(rs, metadata);
				
				// A hidden row gives back its position and lowers the item count, so the next
				// visible row takes its place and the later padding stops one position earlier.
				if (this.isVisible(oData) == false)
				{
					index--;
					pager.setItemCount(pager.getItemCount() - 1);
					continue;
				}
				
				// vIdList stores the WCMCHNLDOC RecId, while the object is also cached under its
				// MetaDataId for the second phase.
				int nId = rs.getInt("RECID");  // 当前
				vIdList.add(new Integer(nId));

				// m_oObjsBuffer is created on first use and keyed by each element's own key.
				if (m_oObjsBuffer == null)
					m_oObjsBuffer = new Hashtable();
				m_oObjsBuffer.put(oData.getKey(), oData);
				// Lets loadViewDatasOfPage find every object sharing this MetaDataId.
				this.putViewDocument(oData.getMetaDataId(), oData);
				// Once the page is full, the remaining rows are never fetched.
				if (index >= pager.getLastItemIndex()) // 已经保证足够的页面条数
					break;
			}
			rs.close();
			// Pads the remaining positions so vIdList holds one entry per item. In the example
			// above, 75 placeholders follow the 10 placeholders and 10 ids, giving 95.
			for (int i = index; i < pager.getItemCount(); i++)
				vIdList.add(ID_NOT_LOAD); // 其他不在当前范围内的数据设置ID为空

			// currIndex becomes 0 when anything is held and -2 otherwise.
			this.currIndex = size() > 0 ? 0:-2;
		}
		catch (SQLException e)
		{
			throw new WCMException(40,
				I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label2","预先读入小数据发生数据库异常（") + this.getClass().getName()
						+ ".refresh)：\n" + focusFilter, e);
		}
		catch (Exception e)
		{
			throw new WCMException(0,
					I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label3","刷新集合数据时失败（") + this.getClass().getName()
							+ ".refresh)", e);
		}
		finally
		{
			try
			{
				if (stmtQuery != null) stmtQuery.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (conn != null) getDBManager().freeConnection(conn); 
		}
	}
	
	/**
	 * Copies the filter so the caller's select stays untouched, defaults an empty FROM to the
	 * table name and selects only the given fields.
	 */
	private WCMFilter makeQueryPreDataFilter(WCMFilter filter,String strQueryField)
	{
		WCMFilter focusFilter = new WCMFilter(filter);
		String sFrom;
		if (filter.getFrom() == null || (sFrom = filter.getFrom().trim()).length() == 0)
		{
			focusFilter.setFrom(this.getDbTableName());
		}
		focusFilter.setSelect(strQueryField);
		return focusFilter;
	}

	/**
	 * Second phase for the channel-document path: it reads metadata rows for the page's ids and
	 * writes each row into the objects cached under that MetaDataId.
	 */
	private boolean loadViewDatasOfPage(int index) throws WCMException
	{
		// For example, with pageSize -1 and 2500 held records, pageSize becomes 1000 and pages 0,
		// 1 and 2 load in turn. The inner calls take the normal branch because pageSize is now
		// 1000, and the index passed in is ignored on this branch.
		if (this.pageSize == -1 || pageSize >MAX_FETCH_SIZE)
		{ // 构造SQL为循环
			this.pageSize = MAX_FETCH_SIZE;
			int counter = 0; // 从第一页开始
			while (counter * MAX_FETCH_SIZE < this.size()) // 由小到大分页加载
			{
				loadViewDatasOfPage(counter);
				counter++;
			}
			return true;
		}
		String sql = this.makeLoadViewDatasSQLOfPage(index);
		if (sql == null) return false;

		DebugTimer timer = new DebugTimer();
		Connection conn = null;
		PreparedStatement stmtQuery = null;
		ResultSet rs = null;
		ResultSetMetaData metadata = null;
		try
		{ 
			conn = getDBManager().getConnection();
			stmtQuery = conn.prepareStatement(sql);
			// The row limit also bounds the result when the page has no ids and the query has no
			// WHERE.
			stmtQuery.setMaxRows(this.pageSize);
			if (this.pageSize > MAX_FETCH_SIZE)
				stmtQuery.setFetchSize(MAX_FETCH_SIZE);
			else
				stmtQuery.setFetchSize(this.pageSize);

			timer.start();
			rs = stmtQuery.executeQuery();
			timer.stop();
			if (logger.isDebugEnabled() && timer.getTime() > DEBUG_USE_TIME)
			{
				logger.debug("loadPage" + "[PageSize=" + pageSize + "] executeQuery from db use ["
						+ timer.getTime() + "]ms");
				logger.debug("strSQL:" + sql);
			}
			timer.start();
			while (rs.next())
			{
				if (metadata == null)
					metadata = rs.getMetaData();
				// makeLoadViewDatasSQLOfPage always selects MetaDataId first, so this column is
				// present.
				int nDocId = rs.getInt("MetaDataId");
				MetaViewData[] oDatas = this.getViewDocuments(nDocId);
				if(oDatas==null){
					printErrorInfo(nDocId, sql,
						"MetaViewDatas缓冲维护有问题？指定的DocId对应的MetaViewData不能获得！");
					continue;
				}
				// The first object reads the row and the others copy its properties, so one row
				// fills every object sharing the id.
				MetaViewData oData = oDatas[0];
				oData.readFromRs(rs, metadata);
				// 向同一Id的其他对象拷贝属性
				for (int i = 1, len = oDatas.length; i < len; i++)
				{
					oDatas[i].cloneDocumentProperties(oData);
				}
			}
			timer.stop();
			if (logger.isDebugEnabled() && timer.getTime() > DEBUG_USE_TIME)
			{
				logger.debug("loadPage" + "[PageSize=" + pageSize + "] get data from db use ["
						+ timer.getTime() + "]ms");
				logger.debug("strSQL:" + sql);
			}
			return true;
		}
		catch (SQLException e)
		{
			throw new WCMException(40,
					I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label5","装载指定页失败（") + this.getClass().getName()
							+ ".loadPage)：SQL=" + sql, e);
		}
		catch (Exception e)
		{
			throw new WCMException(0,
					I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label5","装载指定页失败（") + this.getClass().getName()
							+ ".loadPage)：SQL=" + sql, e);
		}
		finally
		{
			if (rs != null)
				try
				{
					rs.close();
				}
				catch (Exception e)
				{}
				if (stmtQuery != null)
					try
					{
						stmtQuery.close();
					}
					catch (Exception e)
					{}
					if (conn != null)
						getDBManager().freeConnection(conn);
		}
	}
	
	/**
	 * Logs the id, the SQL and the buffer contents when an expected object is missing; it does not
	 * throw.
	 */
	private void printErrorInfo(int nDocId,String sql,String desc){
		logger.error(desc);
		logger.error("DocId:"+nDocId);
		logger.error("strSQL:"+sql);
		if(m_oObjsBuffer!=null){
			logger.error("m_oObjsBuffer:"+this.m_oObjsBuffer);
			logger.error("m_oObjsBuffer.size:"+this.m_oObjsBuffer.size());
		}
		else
			logger.error("m_oObjsBuffer is null.");
	}

	/**
	 * Builds the comma-separated ids for positions getStartPos(index) up to getEndPos. An empty or
	 * negative range gives an empty string.
	 */
	private String getIdListOfPageViewDatas(int index)
	{
		String strResult = "";
		int nStartPos = this.getStartPos(index);
		int nEndPos = this.getEndPos(nStartPos);
		if (nStartPos >= nEndPos || nStartPos < 0) return strResult;

		int size = size();
		for (int i = nStartPos, counter = 1; i < nEndPos; i++, counter++)
		{
			int nDocId = 0;
			// Positions at or beyond size() add 0 to the list.
			if (i < size)
			{
				// The one-table path reads ids straight from vIdList. The channel-document path
				// reads MetaDataId from each loaded object, logging and skipping a position whose
				// object is missing.
				if(this.m_bFromOneTable){
					nDocId = this.getIdAt(i);
				}
				else{
					MetaViewData oData = (MetaViewData) getAt(i);
					if (oData == null)
					{ 
						printErrorInfo(this.getIdAt(i), null, I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label6","setPageDocumentsPreStmtParams发现程序错误！"));
						continue;
					}
					nDocId = oData.getMetaDataId();
				}
			}
			strResult += "," + nDocId;
		}
		// Drops the leading comma, so ids 5, 7 and 9 give "5,7,9".
		if (!CMyString.isEmpty(strResult))
			strResult = strResult.substring(1);
		return strResult;
	}

	/**
	 * Produces "select <fields> from <table> where <id filter>", where the id filter comes from
	 * IdFilterSqlUtil.makeAsString over the key column and the page's ids.
	 */
	private String makeLoadViewDatasSQLOfPage(int index)
	{
		// MetaDataId is prepended so loadViewDatasOfPage can read it from every row. The result is
		// stored back into m_sSelectFieldsFromDB, so each later call prepends it again.
		m_sSelectFieldsFromDB = "MetaDataId," + m_sSelectFieldsFromDB;
		String strFrom = m_sSelectFieldsFromDB;
		
		String strTable = this.m_sDbTableName;
		String strWhere = "";
		String strIdList = getIdListOfPageViewDatas(index);
		if (!CMyString.isEmpty(strIdList))
			strWhere = IdFilterSqlUtil.makeAsString(m_sIdFieldname, strIdList);
		StringBuffer buffer = new StringBuffer(strFrom.length() + strTable.length() + strWhere.length() + 21);
		buffer.append("select ");
		buffer.append(strFrom);
		buffer.append(" from ");
		buffer.append(strTable);
		// With an empty id list the WHERE is left out, and only the JDBC row limit bounds the
		// result.
		if (strWhere.length() > 0)
		{
			buffer.append(" where ");
			buffer.append(strWhere);
		}
		return buffer.toString();
	}

	/**
	 * Builds "MetaDataId in(?, ?, ...)" with one placeholder per page position; start 20 and end
	 * 23 yield "MetaDataId in(?, ?, ?)". An invalid range gives an empty string.
	 */
	private String makeLoadPageWhere(int index)
	{
		int nStartPos = this.getStartPos(index);
		int nEndPos = this.getEndPos(nStartPos);
		if (nStartPos >= nEndPos || nStartPos < 0) return ""; // 不合理的页

		String sql = "MetaDataId" ; // 主键设置
		sql += " in(" + "?";
		for (int i = nStartPos + 1; i < nEndPos; i++)
		{
			sql += ", ?";
		}
		sql += ")";
		return sql;
	}
	
	/**
	 * 生成HashMap<Integer(MetaDataId),MetaViewData[]>缓冲关联关系到m_hViewDocumentsCache中
	 * @param nDocId
	 * @param oData
	 */
	private void putViewDocument(int nDocId, MetaViewData oData)
	{
		// The map is sized to the page size, or to the id list's capacity when the page size is
		// not positive.
		if (m_hViewDocumentsCache == null)
		{
			if (pageSize > 0)
				m_hViewDocumentsCache = new HashMap(pageSize);
			else
				m_hViewDocumentsCache = new HashMap(vIdList.capacity());
		}
		MetaViewData[] oDatas = null;
		Integer key = new Integer(nDocId);
		MetaViewData[] oDatasOld = (MetaViewData[]) m_hViewDocumentsCache.get(key);
		if (oDatasOld == null)
		{
			oDatas = new MetaViewData[1];
			oDatas[0] = oData;
		}
		else
		{
			// Each further object for the same id replaces the array with one a slot longer; for
			// example, [a] becomes [a, b].
			int nLength = oDatasOld.length;
			oDatas = new MetaViewData[nLength + 1];
			if (nLength > 0) System.arraycopy(oDatasOld, 0, oDatas, 0, nLength);
			oDatas[nLength] = oData;
		}
		m_hViewDocumentsCache.put(key, oDatas);
	}

	/**
	 * Returns null when nothing was cached yet or the id has no objects.
	 */
	private MetaViewData[] getViewDocuments(int nDocId)
	{
		if (m_hViewDocumentsCache == null) return null;
		Integer key = new Integer(nDocId);
		return (MetaViewData[]) m_hViewDocumentsCache.get(key);
	}


	/**
	 * Only Channels and WebSites are accepted; any other collection type throws.
	 */
	public void open(CMSBaseObjs objs, WCMFilter filter) throws WCMException
	{
		if (objs instanceof Channels)
			open((Channels) objs, filter);
		else if (objs instanceof WebSites)
			open((WebSites) objs, filter);
		else
			throw new WCMException(I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label7","未知的数据类型[")
					+ objs.getClassName(true) + "]！");
	}

	/**
	 * When true, the open overloads pass it to the filter helper, and loadViewDatas adds none of
	 * the DOCCHANNEL, DOCSTATUS and CHNLID conditions.
	 */
	public boolean isFromRecycle()
	{
		return m_bFromRecycle;
	}

	public void setFromRecycle(boolean bFromRecycle)
	{
		m_bFromRecycle = bFromRecycle;
	}

	/**
	 * property="WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel,WCMCHNLDOC.DOCSTATUS"
	 * @param sValue
	 * void
	 */
	public void setSelectFieldsFromChnlDoc(String sValue)
	{
		String sField;
		// A null or blank value keeps the current field list.
		if (sValue == null || (sField = sValue.trim()).length() == 0) return;
		String[] sValues = sField.split(",");
		String sTable = "WCMCHNLDOC.";
		int nTableLen = sField.indexOf('.') > 0 ? sTable.length():0;
		StringBuffer buffer = new StringBuffer(sField.length()+nTableLen*sValues.length);
		for (int i = 0; i < sValues.length; i++)
		{
			if (i > 0) buffer.append(",");
			// Items without a table prefix get "WCMCHNLDOC.", so "RecId,WCMCHNLDOC.DocId" becomes
			// "WCMCHNLDOC.RecId,WCMCHNLDOC.DocId".
			if (sValues[i].indexOf('.') < 0) buffer.append(sTable);
			buffer.append(sValues[i]);
		}
		m_sSelectFieldsFromChnlDoc = buffer.toString();
	}

	/**
	 * property="MetaDataId,DocId,DocRelTime,DocTitle,DocCreateTime,DocPubTime,DocCrUser"
	 * @param sValue
	 * void
	 */
	public void setSelectFieldsOfMetaTable(String sValue)
	{
		// Stored verbatim. A null or empty value makes the channel-document loaders stop after the
		// prequery.
		m_sSelectFieldsFromDB = sValue;
	}
	
	/**
	 * A null WCMCHNLDOC list is ignored, while a null metadata list switches off the second phase
	 * of the channel-document loaders.
	 */
	public void setSelectFields(String sChnlDocFields, String sMetaViewFields)
	{
		setSelectFieldsFromChnlDoc(sChnlDocFields);
		setSelectFieldsOfMetaTable(sMetaViewFields);
	}
	
	/**
	 * 获得权限求值索引号
	 * @return int
	 */
	public int getRightIndex()
	{
		return m_nRightIndex;
	}

	/**
	 * 设置用于权限过滤的权限索引号
	 * @param rightIndex
	 * void
	 */
	public void setRightIndex(int rightIndex)
	{
		this.m_nRightIndex = rightIndex;
	}

	/**
	 * 无参数构造函数
	 */
	public MetaViewDatas()
	{}


	//------------ findById、openXXX方法族
	
	/**
	 * 根据逗号分隔的文档ID获取元数据视图记录，
	 * 视图由第一个DocKind不为0的文档确定
	 */
	public static MetaViewDatas findByIds(String sDocIds) throws WCMException
	{
		// A string with no ids gives an empty collection built with the no-argument constructor.
		int[] nIds = CMyString.splitToInt(sDocIds, ",");
		if (nIds.length == 0) return new MetaViewDatas();

		// 确定DocKind
		int nDocKind = 0;
		// Documents are looked up in order and the first nonzero docKind wins; missing documents
		// and zero kinds are passed over.
		for (int i = 0; i < nIds.length; i++)
		{
			Document doc = Document.findById(nIds[i]);
			if (doc != null)
			{
				nDocKind = doc.getPropertyAsInt("docKind", 0);
				if (nDocKind != 0)
				{
					break; // 找到合适的 docKind
				}
			}
		}
		// 如果不存在，则返回空集合
		if (nDocKind == 0) return new MetaViewDatas();

		// The table name follows the same single- or multi-table rule as the view constructor.
		MetaView vi = MetaView.findById(nDocKind);
		MetaViewDatas datas = null;
		String dbMetaTableName = null;
		if (!vi.isMultiTable()) // 非多表视图时取实际数据表名
		{
			dbMetaTableName = MetaDataConstants.makeTrueTableName(vi.getName());
		}
		else
		{
			dbMetaTableName = vi.getName();
		}
		
		// The table-name overload keeps MetaDataId as the key column; the view is attached
		// afterwards.
		datas = findByIds(dbMetaTableName, sDocIds);
		datas.setMetaView(vi);
		return datas;
	}
	
	/**
	 * 控制是否需要使用权限过滤
	 * @param oUser
	 * @param bValue void
	 */
	public void setNeedWithAuthFilter(User oUser,boolean bValue){
		// Forwards to the filter helper, which exists only when a table or view constructor was
		// used.
		this.m_oDatasFilterHelper.setNeedWithAuthFilter(oUser,bValue);
	}
	
	//------装载方法族
	private int m_nOpenMode = OPEN_MODE_NEW; // 默认为新
	
	public int getOpenMode()
	{
		return m_nOpenMode;
	}

	public void setOpenMode(int openMode)
	{
		this.m_nOpenMode = openMode;
	}


	//新旧open模式
	private static final int OPEN_MODE_OLD = 0;
	/**
	 * In OPEN_MODE_OLD, open(filter, countFilter) hands the filter to the base class.
	 * OPEN_MODE_NEW, the default, uses the one-table loaders here.
	 */
	private static final int OPEN_MODE_NEW = 1;
	
	/**
	 * @param filter
	 * @throws WCMException 
	 * @see com.calbedor.infra.persistent.WCMObjs#open(com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	public synchronized void open(WCMFilter filter) throws WCMException
	{
		// The count query then uses the main filter.
		this.open(filter, null);
	}
	
	/**
	 * Set by loadPrePageDatasOneTable; getIdListOfPageViewDatas then reads ids from vIdList
	 * instead of from loaded objects.
	 */
	private boolean m_bFromOneTable = false;
	/**
	 * 提供一种选择性是否作count的方式，用于不需要进行精确count的场合
	 */
	public synchronized void open(WCMFilter filter, WCMFilter countFilter) throws WCMException
	{
		// Old mode ignores countFilter and the cached count.
		if(this.m_nOpenMode == MetaViewDatas.OPEN_MODE_OLD){
			super.open(filter);
			return ;
		}
		if (CMyString.isEmpty(filter.getFrom()))
		{
			filter.setFrom(getDbTableName());
		}
		if (logger.isDebugEnabled())
		{
			logger.fatal("==========open SQL Info=========");
			logger.fatal(filter + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		
		// The count query runs only while m_nRecCount is negative, so a count from setRecCount or
		// an earlier open is reused. When countFilter is given, it replaces the main filter for
		// counting.
		int counter = m_nRecCount;
		// 1. 查询条数
		DebugTimer timer = new DebugTimer();
		if(counter<0){
			timer.start();
			if(countFilter!=null)
				counter = DBManager.getDBManager().sqlExecuteCountQuery(countFilter);
			else
				counter = DBManager.getDBManager().sqlExecuteCountQuery(filter);
			timer.stop();
			if (logger.isDebugEnabled())
			{
				logger.fatal("Query Count use [" + timer.getTime() + "]ms!");
				logger.fatal(filter.toCountQueryInfo() + "\n");
				logger.fatal(CMyMemory.toMemoryInfo());
			}
			this.m_nRecCount = counter;
		}
		
		// A zero count returns before anything is loaded.
		if (counter == 0)return;
		// 调整内存缓冲池大小
		if (counter < this.getPageSize())
			this.setPageSize(counter);
		if (counter < this.getMaxBufferSize())this.setMaxBufferSize(counter);
		
		// 2. 构造分页器
		CPager pager = new CPager(getPageSize());
		pager.setItemCount(counter);

		// 3. 设置当前页
		pager.setCurrentPageIndex(getCurrPage());

		timer.start();
		// Returns how many rows were read, counting the placeholders for earlier pages.
		int resultSize = loadPrePageDatasOneTable(filter, pager);
		
		// Example: with count 8, page size shrunk to 8 and only 5 rows read, 5 is below both 8s.
		// The filter is then rebuilt by removeTimeLimitFromSrcFilter; a null result ends the open
		// with nothing further loaded.
		if(countFilter!=null && (resultSize == 0 || (resultSize >0 && resultSize<counter && resultSize < this.getPageSize()))){
			//有时设置的lowerLimit条件过高，造成查询结果为0或小于集合范围，此时将lowerLimit条件去除在检查一次
			filter = removeTimeLimitFromSrcFilter(filter,countFilter);
			if(filter!=null){
				logger.info("reload data remove time limit!");
				logger.info(filter);
				loadPrePageDatasOneTable(filter, pager);
			}
			else{
				return;
			}
		}
		
		timer.stop();
		if (logger.isDebugEnabled())
		{
			logger.fatal("loadPrePageDatas use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		if (isEmpty()) // 没有符合的文稿
			return;
		// Page columns load only when vIdList has exactly the counted number of positions; an id
		// read that returned no rows leaves vIdList unpadded.
		if(m_nRecCount!=this.vIdList.size())
			return;
		timer.start();
		loadViewDatasOfPageOneTable(pager.getCurrentPageIndex() - 1);
		timer.stop();
		if (logger.isDebugEnabled())
		{
			logger.fatal("loadPageDocuments use [" + timer.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
	}
	
	/**
	 * Returns the source filter with every CMyDateTime value removed from the list getSearchValues
	 * gives and its WHERE replaced by the count filter's. It returns null when there is no count
	 * filter or no values on either side, or when the source has no more values than the count
	 * filter.
	 */
	private WCMFilter removeTimeLimitFromSrcFilter(WCMFilter srcFilter,WCMFilter countFilter){
		if(countFilter==null)
			return null;
		List listSrc = srcFilter.getSearchValues();
		if(listSrc==null)
			return null;
		List listCount = countFilter.getSearchValues();
		if(listCount!=null && listSrc.size()>listCount.size()){
			// Walks backwards so removing an item does not shift the items still to visit.
			for(int i=listSrc.size()-1;i>=0;i--){
				 if(listSrc.get(i) instanceof CMyDateTime){
					 listSrc.remove(i);
				 }
			}
			// The values left must line up with the placeholders of the count filter's WHERE.
			srcFilter.setWhere(countFilter.getWhere());
			return srcFilter;
		}
		return null;
	}
	
	
	/**
	 * First phase of the one-table path. It reads only the key column in the filter's order, keeps
	 * ids for the current page and pads the rest, without building any objects.
	 */
	private int loadPrePageDatasOneTable(WCMFilter filter, CPager pager) throws WCMException
	{
		this.m_bFromOneTable = true;
		DebugTimer timer = new DebugTimer();

		// 1. 初始化绑定主键列表
		vIdList = new Vector(pager.getItemCount());

		Connection conn = null;
		PreparedStatement stmtQuery = null;
		ResultSet rs = null;
		String msg = "";
		WCMFilter focusFilter = null;
		try
		{
			if (currMode == 2)
				throw new WCMException(1100,
								I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label1","编辑模式下不允许刷新集合！") + this.getClass().getName());

			// 2. 查询只获取主键列值,建立检索语句，并遍历执行
			String sField = this.getDbTableName()+"."+this.getIdFieldName();
			// The copy selects only "<table>.<key column>".
			focusFilter = makeQueryPreDataFilter(filter, sField); 
			
			String sql = focusFilter.toSQL();
			conn = getDBManager().getConnection();
			stmtQuery = conn.prepareStatement(sql);
			if (pager.getPageSize() < 0)
			{ // 如果当前页面为-1，则Max_RowSize无效
				if (pager.getItemCount()<MAX_FETCH_SIZE)
					stmtQuery.setFetchSize(pager.getItemCount());
				else
					stmtQuery.setFetchSize(MAX_FETCH_SIZE);
			}
			else
			{
				if (pager.getPageSize() < MAX_FETCH_SIZE)
					stmtQuery.setFetchSize(pager.getPageSize());
				else
					stmtQuery.setFetchSize(MAX_FETCH_SIZE);
				// Page 1 is limited to min(page size, count); later pages read up to their last
				// item when that is at most MAX_ROW_NUM. For example, page 3 of size 20 with 95
				// records stops at row 60 if the pager gives 60 as its last item, while a last
				// item of 1200 leaves the query unlimited.
				if(pager.getCurrentPageIndex()==1)
					stmtQuery.setMaxRows(Math.min(pager.getPageSize(), this.m_nRecCount));
				else if(MAX_ROW_NUM>0 &&  pager.getLastItemIndex()<=MAX_ROW_NUM) //防止在最后一页出现当前行与最最后一页间存在的大量垃圾数据
					stmtQuery.setMaxRows(Math.min(pager.getLastItemIndex(), this.m_nRecCount));
			}
			DBManager.setParameters(stmtQuery, focusFilter); 
			timer.start();
			rs = stmtQuery.executeQuery();
			timer.stop();
			if (logger.isDebugEnabled())
			{
				logger.debug(focusFilter);
				logger.debug("query id use["+timer.getTime()+"]ms!");
			}
			int index = 0;
			ResultSetMetaData metadata = null;
			while (rs.next())
			{
				index++;
				if (index < pager.getFirstItemIndex()) // 不是当前页的记录需要处理
				{
					vIdList.add(ID_NOT_LOAD);
					continue;
				}
				if (metadata == null)
					metadata = rs.getMetaData();
				
				// The key is read by the key column's name, whereas the channel-document path
				// reads RECID.
				int nId = rs.getInt(this.getIdFieldName());  // 当前
				vIdList.add(new Integer(nId));
				if (index >= pager.getLastItemIndex()) // 已经保证足够的页面条数
					break;
			}
			rs.close();
			// An empty read returns 0 without padding, which makes open stop before the second
			// phase.
			if(index==0) return index;
			for (int i = index; i < pager.getItemCount(); i++)
				vIdList.add(ID_NOT_LOAD); // 其他不在当前范围内的数据设置ID为空

			return index;
		}
		catch (SQLException e)
		{
			throw new WCMException(40,
				I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label2","预先读入小数据发生数据库异常（")+this.getClass().getName()+ ".refresh)：\n" + focusFilter, e);
		}
		catch (Exception e)
		{
			throw new WCMException(0,
					I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label3","刷新集合数据时失败（") + this.getClass().getName()+ ".refresh)", e);
		}
		finally
		{
			try
			{
				if (stmtQuery != null) stmtQuery.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (conn != null) getDBManager().freeConnection(conn); 
			// Runs on the early return and on failure too. It sets the cursor from size(), which
			// returns m_nRecCount when positive rather than the number of ids read.
			this.currIndex = size() > 0 ? 0:-2;
		}
	}

	/**
	 * Unlike loadViewDatasOfPage, this builds a fresh MetaViewData for every metadata row and puts
	 * it in m_oObjsBuffer; m_hViewDocumentsCache is not consulted.
	 */
	private boolean loadViewDatasOfPageOneTable(int index) throws WCMException
	{
		// Same chunking as loadViewDatasOfPage. The chunks are loaded through this method, the
		// one-table path, from the page index 0 on.
		if ((this.pageSize == -1) || (pageSize > MAX_FETCH_SIZE))
		{ // 构造SQL为循环
			this.pageSize = MAX_FETCH_SIZE;
			int counter = 1; // 跳过第一页
			while ((counter - 1) * MAX_FETCH_SIZE < this.size()) // 由小到大分页加载
			{
				loadViewDatasOfPageOneTable(counter - 1);
				counter++;
			}
			return true;
		}
		String sql = this.makeLoadViewDatasSQLOfPage(index);
		if (sql == null) return false;

		DebugTimer timer = new DebugTimer();
		Connection conn = null;
		PreparedStatement stmtQuery = null;
		ResultSet rs = null;
		ResultSetMetaData metadata = null;
		try
		{ 
			conn = getDBManager().getConnection();
			stmtQuery = conn.prepareStatement(sql);
			stmtQuery.setMaxRows(this.pageSize);
			if (this.pageSize > MAX_FETCH_SIZE)
				stmtQuery.setFetchSize(MAX_FETCH_SIZE);
			else
				stmtQuery.setFetchSize(this.pageSize);

			timer.start();
			rs = stmtQuery.executeQuery();
			timer.stop();
			if (logger.isDebugEnabled() && timer.getTime() > DEBUG_USE_TIME)
			{
				logger.debug("loadPage" + "[PageSize=" + pageSize + "] executeQuery from db use ["
						+ timer.getTime() + "]ms");
				logger.debug("strSQL:" + sql);
			}
			timer.start();
			while (rs.next())
			{
				if (metadata == null)
					metadata = rs.getMetaData();
				
				MetaViewData oData =
					null;
				if(this.m_oMetaView!=null)
					oData = new MetaViewData(m_oMetaView,this.m_hPublicCache);
				else
					oData = new MetaViewData(this.m_sDbTableName);
				// The table name is set again even after the view constructor, so the element
				// carries this collection's table whenever one is known.
				if(this.m_sDbTableName!=null)
					oData.setDbTableName(m_sDbTableName);
				oData.readFromRs(rs, metadata);
				if (m_oObjsBuffer == null) m_oObjsBuffer = new Hashtable();
				m_oObjsBuffer.put(oData.getKey(), oData);
			}
			timer.stop();
			if (logger.isDebugEnabled() && timer.getTime() > DEBUG_USE_TIME)
			{
				logger.debug("loadPage" + "[PageSize=" + pageSize + "] get data from db use ["
						+ timer.getTime() + "]ms");
				logger.debug("strSQL:" + sql);
			}
			return true;
		}
		catch (SQLException e)
		{
			throw new WCMException(40,
					I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label5","装载指定页失败（") + this.getClass().getName()
							+ ".loadPage)：SQL=" + sql, e);
		}
		catch (Exception e)
		{
			throw new WCMException(0,
					I18NMessage.get(MetaViewDatas.class, "MetaViewDatas.label5","装载指定页失败（") + this.getClass().getName()
							+ ".loadPage)：SQL=" + sql, e);
		}
		finally
		{
			if (rs != null)
				try
				{
					rs.close();
				}
				catch (Exception e)
				{}
				if (stmtQuery != null)
					try
					{
						stmtQuery.close();
					}
					catch (Exception e)
					{}
					if (conn != null)
						getDBManager().freeConnection(conn);
		}
	}
	
	/**
	 * -1 means not counted yet; open(filter, countFilter) fills it, and size and getRecCount
	 * prefer it once set.
	 */
	private int m_nRecCount = -1;
	/**
	 * Negative counts are ignored, so this cannot reset the cached total to "not counted".
	 */
	@Override
	public void setRecCount(int count)
	{
		if (count<0) 
		{
			return;
		}
		m_nRecCount = count;
	}
	/**
	 * Falls back to size() while no count is cached.
	 */
	@Override
	public int getRecCount()
	{
		if(m_nRecCount<0){
			return this.size();
		}
		return m_nRecCount;
	}
	
	// 已知总记录数时返回总记录数，否则返回已加载的个数
	@Override
	public int size()
	{
		// A cached count of 0 also falls back to the base size.
		if(m_nRecCount<=0)
			return super.size();
		return m_nRecCount;
	}
	
	/**
	 * Index 64 accepts any positive right value; other indexes test that one right through
	 * isHasRight.
	 */
	private boolean hasRight(RightValue loginUserRights){
		if (m_nRightIndex == 64){
			return loginUserRights.getValue() > 0;
		}
		return loginUserRights.isHasRight(m_nRightIndex);
	}
	/*
	 * 指定了权限索引且开启过滤时：文稿未单独定义权限、当前用户拥有该权限
	 * 或当前用户为文稿创建者时可见，否则不可见。
	 */
	private boolean isVisible(MetaViewData data) throws WCMException
	{
		/* m_nRightIndex==-1时不做文稿权限过滤（没有指定权限类型）；
		 * QUERY_ACCORD_DOCUMENT_RIGHT【过滤开关】：true：开启、false：关闭 */
		if (m_nRightIndex == -1|| !MetaViewDatas.QUERY_ACCORD_DOCUMENT_RIGHT)
			return true;	
		int nDocId = data.getMetaDataId();
		// Documents without their own rights are visible to everyone.
		if (!DocumentAuthServer.isDefineRightOnDocument(nDocId))
		{
			return true;
		}
		RightValue myRight = new RightValue();
		myRight.load(currUser, Document.OBJ_TYPE, nDocId, true);
		if (hasRight(myRight)) return true;

		// The creator lookup runs only when the right check fails, costing one more query per such
		// document; a matching user name makes the document visible.
		String sql = "select CrUser from WCMDocument where DocId=?";
		String sRealOwner = DBManager.getDBManager().sqlExecuteStringQuery(sql,
				new int[] { nDocId });
		if (currUser.getName().equals(sRealOwner)) return true;

		return false;
	}

}
