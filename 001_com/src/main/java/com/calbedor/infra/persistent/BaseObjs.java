/*
 * Keeps an ordered list of integer IDs for database records and turns positions in that list into
 * element objects. open/refresh fill the ID list from a query built from the shared filter, or
 * load full rows at once when the result is small. getAt then loads elements lazily a page at a
 * time into a local hashtable, or takes them from the cache manager when the element class is
 * cached. A cursor, with negative BOF/EOF sentinels, supports record-style navigation. A mode
 * field gates the addNew → set → update sequence, and removals are allowed only in normal mode.
 * When a buffer limit is set, a ring of loaded page numbers evicts the oldest page's objects
 * before a new page is read.
 */
package com.calbedor.infra.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.cache.ICachedPOMgr;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the table name, the ID column, the element class and newInstance;
 * createInstance(Class) also needs a public no-argument constructor, because it calls
 * Class.newInstance.
 */
public abstract class BaseObjs implements Serializable {

	private static final long serialVersionUID = 1L;

	// 用于标识集合缓冲区中，未加载的KEY
	public static final Integer ID_NOT_LOAD = new Integer(0);

	private static Logger logger = Logger.getLogger(BaseObjs.class);

	/** ** 调试标志 */
	public static boolean IS_DEBUG = false;

	
	// 需注意：此处几个常量的取值有特殊作用，不可随便改动
	// 普通模式
	protected static final int MODE_NORM 	= 0;	
	// 添加模式
	protected static final int MODE_ADD 	= 1;
	// 修改模式
	protected static final int MODE_EDIT 	= 2;
	
	// 位置未知
	protected static final int POS_UNKNOWN	= -1;	
	// 当前记录位置在文件头
	protected static final int POS_BOF 		= -2;
	// 当前记录位置在文件尾
	protected static final int POS_EOF 		= -3;

	// 记录定位：当前记录
	public static final int BOOKMARK_CURRENT 	= 0;
	// 记录定位：第一条记录
	public static final int BOOKMARK_FIRST 		= 1;
	// 记录定位：最后一条记录
	public static final int BOOKMARK_LAST 		= 2;

	// 对象缓冲区
	protected Hashtable<Integer, BaseObj> m_oObjsBuffer = null;
	// 父集合对象
	protected BaseObjs parentObjs = null;
	// 最大缓存的记录数
	protected int maxSize = 0;
	// 缓存的记录编号列表
	protected Vector<Integer> vIdList = null;
	// 查询条件
	protected transient WCMFilter filter = null;
	// 当前位置(从0开始编号)
	protected int currIndex = POS_UNKNOWN;
	// 当前模式：正常/添加/编辑
	protected int currMode = MODE_NORM;
	// 当前新建对象
	protected BaseObj objNew = null;
	// 分页大小
	protected int pageSize = 20;
	// 当前在加载到缓冲中的页号，从0开始编号
	protected int currPage = -1;
	// 最大缓冲记录数
	private int maxBufferSize = 0;
	// 已加载到缓冲中老页号列表，形成一个队列
	private int oldPages[] = null;
	// 最老页号队列的位置指针（指向存放最老页号的位置）
	private int oldestPageAt = -1;
	// 已加载到缓冲中老页数
	private int loadedPageCount = 0;
	// 附加页面查询条件
	protected transient WCMFilter pageFilterMum = null;
	// 是否加载大文本数据
	private boolean bIsLoadText = false;
	// 标志无效的缓存对象ID
	private static final int FLAG_NOT_INIT_CACHE_INDEX = -1000;
	// 当前缓存对象的序列号
	private int m_nCacheIndex = FLAG_NOT_INIT_CACHE_INDEX;
	// 调试时记录耗时超过此值（毫秒）的查询
	public static long DEBUG_USE_TIME = 700;

	/**
	 * The ID list is created eagerly, so every method may read vIdList without a null check; the
	 * object buffer and filter are created lazily.
	 */
	public BaseObjs() {
		vIdList = new Vector<Integer>();
	}

	/**
	 * Both values go straight to the Vector, as its initial capacity and its growth increment.
	 */
	public BaseObjs(int _initCapacity, int _incCapacity) {
		vIdList = new Vector<Integer>(_initCapacity, _incCapacity);
	}

	/**
	 * size() may return the record count set by setRecCount rather than the list length, so the
	 * clear can run even when the ID list itself is empty.
	 */
	protected void finalize() {
		if (size() > 0){
			clear();
		}
	}

	/**
	 * The cache manager decides per element class. If the manager cannot be obtained, the error is
	 * logged and false is returned, so callers take their database paths instead.
	 */
	public boolean isCached() {
		try {
			return getCachedPOMgr().isCached(getElementClass());
		} catch (WCMException e) {
			logger.error(I18NMessage.get(BaseObjs.class,"BaseObjs.label1","获取缓冲对象管理器失败！"),e);
			return false;
		}
	}

	protected abstract String getDbTableName();

	public abstract String getIdFieldName();

	public abstract Class getElementClass();

	public abstract BaseObjs newInstance() throws Exception;

	/**
	 * With the package stripped, "a.b.DocObjs" becomes "DocObjs"; a name without a dot is returned
	 * whole.
	 */
	public String getClassName(boolean _bIncludePackage) {
		String sClassName = getClass().getName();
		if (!_bIncludePackage) {
			int nPos = sClassName.lastIndexOf('.');
			if (nPos >= 0) {
				sClassName = sClassName.substring(nPos + 1);
			}
		}
		return sClassName;
	}

	public BaseObjs getParent() {
		return parentObjs;
	}

	/**
	 * Lazily created; elements are stored under their getKey() value, while the ID list holds
	 * Integer IDs.
	 */
	protected Hashtable<Integer, BaseObj> getObjsBuffer() {
		if (m_oObjsBuffer == null) {
			m_oObjsBuffer = new Hashtable<Integer, BaseObj>();
		}
		return m_oObjsBuffer;
	}

	/**
	 * Methods that read the filter field directly (refresh, isValidSQL, getQueryCount) depend on
	 * it having been set first by open, setFilter, setSelect, setOrder or this getter.
	 */
	public WCMFilter getFilter() {
		if (filter == null) {
			filter = new WCMFilter();
		}
		return filter;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Zero and negative values both become 0, which open and setMaxBufferSize treat as "no row
	 * limit".
	 */
	public void setMaxSize(int _nMaxSize) {
		maxSize = _nMaxSize > 0 ? _nMaxSize : 0;
	}

	public int getMaxBufferSize() {
		return maxBufferSize;
	}

	/**
	 * Negative requests become 0 (unlimited), and a positive maxSize caps the buffer; with maxSize
	 * 50, a request of 80 becomes 50. The return is false when nothing changed, so the page ring
	 * is only resized on a real change.
	 */
	public boolean setMaxBufferSize(int _maxSize) {
		if (_maxSize < 0) {
			_maxSize = 0;
		} else if (maxSize > 0 && _maxSize > maxSize) {
			_maxSize = maxSize;
		}
		if (maxBufferSize == _maxSize) {
			return false;
		}
		maxBufferSize = _maxSize;
		resetBufferLimit();
		return true;
	}

	// 调整已加载页号列表的大小
	private void resetBufferLimit() {
		// The page ring is created lazily by ensurePageLoaded, so until a page has been recorded
		// there is nothing to resize.
		if (oldPages == null) {
			return;
		}
		if (maxBufferSize == 0) {
			// 不限制
			oldPages = null;
		} else {
			// One slot per page that fits, plus one; with maxBufferSize 100 and pageSize 20 the
			// ring gets 6 slots. The ring only grows here; a smaller limit keeps the existing,
			// longer array.
			int newPageLimit = maxBufferSize / pageSize + 1;
			if (newPageLimit > oldPages.length) {
				// 扩大列表空间并保留原有数据
				int newSpace[] = new int[newPageLimit];
				// Only the filled slots are copied, and never more than the old array holds.
				int nLoaded = loadedPageCount;
				if (nLoaded > oldPages.length) {
					nLoaded = oldPages.length;
				}
				for (int i = 0; i < nLoaded; i++) {
					newSpace[i] = oldPages[i];
				}
				oldPages = newSpace;
				// 释放原有列表空间
				newSpace = null;
			}
		}
	}

	/**
	 * A positive record count from setRecCount (set by loadObjsOfCurrPage) takes precedence, so
	 * size() can exceed the number of IDs actually in vIdList; 0 or below falls back to the list
	 * length.
	 */
	public int size() {
		if(this.m_nRecCount <= 0){
			return vIdList.size();
		}
		return m_nRecCount;
	}

	public boolean isEmpty() {
		return size() == 0;
	}	
	
	/**
	 * 清空当前集合的ID列表
	 */
	public void clear() {
		// Only the ID list and cursor are reset; buffered objects, the page ring and the record
		// count are kept, so later loads can reuse buffered objects.
		vIdList.clear();
		currIndex = POS_BOF;
		currPage = -1;
	}

	// 分页
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Changing the size invalidates the current page number, because page boundaries move; returns
	 * false when the size is unchanged.
	 */
	public boolean setPageSize(int _pageSize) {
		if (pageSize == _pageSize) {
			return false;
		}
		pageSize = _pageSize;
		if (currPage >= 0) {
			currPage = -1;
		}
		return true;
	}

	public int getPageCount() {
		// Ceiling division: 45 records with pageSize 20 gives 2, and since 40 < 45 the result
		// becomes 3. pageSize must be non-zero here.
		int nSize = size();
		int nPages = nSize / pageSize;
		if (pageSize * nPages < nSize) {
			nPages++;
		}
		return nPages;
	}

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Negative page numbers are clamped to the first page (0).
	 */
	public void setCurrPage(int _pageIndex) {
		if (_pageIndex <= 0) {
			_pageIndex = 0;
		}
		currPage = _pageIndex;
	}

	// 确保指定页已加载到缓冲中
	protected boolean ensurePageLoaded(int _pageIndex) throws WCMException {
		// Returns at once when the page's first element is already available. Otherwise the page
		// is read from the database, and when a buffer limit is set the page is tracked in the
		// page ring.
		try {
			if (isPageLoaded(_pageIndex)) {
				return true;
			}
			// 是否需要记录新添加页的页号
			boolean bSaveOldPage = false;
			// With maxBufferSize 40 and pageSize 20, the ring has 3 slots. Pages are recorded
			// while loadedPageCount*pageSize is 0, 20 and 40. The fourth page sees 60 > 40 and
			// evicts the oldest, and from then on the count stays at 3, so each further page
			// evicts.
			if (maxBufferSize > 0) {
				// In the eviction branch unloadOldestPage writes the new page number into the
				// freed slot itself, so loadedPageCount is not incremented.
				if (loadedPageCount * pageSize > maxBufferSize) {
					// 达到最大缓冲空间，需要冲掉最老页
					unloadOldestPage(_pageIndex);
				} else {
					// 尚未达到最大缓冲空间，只需要记录新添加页的页号
					bSaveOldPage = true;
				}
			}
			// Loading runs after eviction, so the objects of the new page cannot be removed by the
			// eviction of the old one.
			loadPage(_pageIndex);
			if (bSaveOldPage) {
				if (oldPages == null) {
					// The ring is sized from the same formula resetBufferLimit uses, and its
					// oldest pointer starts at the first slot.
					oldPages = new int[maxBufferSize / pageSize + 1];
					oldestPageAt = 0;
				}
				// 已加载页数加1
				oldPages[loadedPageCount++] = _pageIndex;
			}
			return true;
		} catch (Exception ex) {
			// Any failure, including database errors from loadPage, is rethrown as code 1100
			// naming the page number.
			throw new WCMException(
					1100, I18NMessage.get(BaseObjs.class,"BaseObjs.label3","装载指定页（")
							+ _pageIndex
							+ I18NMessage.get(BaseObjs.class,"BaseObjs.label4","）失败(") + getClass().getName()
							+ ".ensurePageLoaded)", ex);
		}
	}

	// 从数据库加载指定页到缓冲区
	private boolean loadPage(int _pageIndex) throws WCMException {
		// Reads one page's rows by their IDs and hands each row to loadAObjFromRs; the timers only
		// feed debug logging of slow steps.
		DebugTimer aTimer = new DebugTimer();       	
        Connection oConn 			= null;
        PreparedStatement oStmt   	= null;
        ResultSet rsData 	    	= null;
        ResultSetMetaData rsmdData 	= null;
        String strSQL 				= "";
        
	    try {
			// 生成指定页的SQL语句
			strSQL = makePageSQL(_pageIndex);
			// makePageSQL returns null for a page with no IDs; that case returns false before any
			// connection is taken.
			if(null == strSQL){
				return false;
			}
			oConn = getDBManager().getConnection();
	        oStmt = oConn.prepareStatement(strSQL);  
	        // Max rows matches the number of ID placeholders, and the fetch size is capped at 1000
	        // rows per round trip.
	        oStmt.setMaxRows(pageSize);
	        // 每次最多预取1000条记录
	        if(pageSize > 1000){  
	            oStmt.setFetchSize(1000);   	
	        }else{
	        	oStmt.setFetchSize(pageSize);
	        }
	        // Placeholders must be bound after prepareStatement and in the same order makePageSQL
	        // wrote them, one per ID in the page.
	        setPagePreStmtParams(_pageIndex, oStmt);
	       	
	        // Only the query execution is timed here; reading the rows is timed separately below,
	        // and each is logged when it exceeds DEBUG_USE_TIME milliseconds.
	        aTimer.start();
			// 执行查询
			rsData = oStmt.executeQuery();	
			aTimer.stop();
			if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadPage[PageSize=" + pageSize + "] executeQuery from db use [" + aTimer.getTime() + "]ms");
				logger.debug("strSQL:" + strSQL);
			}
			// 加载所有符合条件的记录
			aTimer.start();
			// The metadata is taken once, from the first row, and reused for every row.
			while (rsData.next()) {
				if (rsmdData == null) {
					rsmdData = rsData.getMetaData(); 
				}
				// The returned object is not needed here; rows whose ID is no longer in the list
				// are dropped inside loadAObjFromRs.
				loadAObjFromRs(rsData, rsmdData); // 从结果集中创建对象
			} // while
			aTimer.stop();
			if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadPage[PageSize=" + pageSize + "] get data from db use [" + aTimer.getTime() + "]ms");
				logger.debug("strSQL:" + strSQL);
			}
			return true;
	    }catch (SQLException ex) {
	        throw new WCMException(40,I18NMessage.get(BaseObjs.class,"BaseObjs.label5","装载指定页失败（") 
		            + getClass().getName() + ".loadPage)：SQL="
		            + strSQL, ex);
	    }catch (Exception ex) {
	        throw new WCMException(0,I18NMessage.get(BaseObjs.class,"BaseObjs.label5","装载指定页失败（") 
		            + getClass().getName() + ".loadPage)：SQL="
		            + strSQL, ex);
	    }finally {
	        // 关闭结果集和语句
	        if (rsData != null) {
	            try {
	                rsData.close();
	            } catch (Exception ignored) {
	            }       
	        }
	        if (oStmt != null) {
	            try {
	                oStmt.close();
	            } catch (Exception ignored) {
	            }       
	        }
	        // The connection goes back through DBManager.freeConnection rather than being closed
	        // directly.
	        if (oConn != null) {
	            getDBManager().freeConnection(oConn);
	        }            
	    }
	}

	// 按页内各元素ID设置预编译语句的参数
	private void setPagePreStmtParams(int _pageIndex, PreparedStatement stmt) throws SQLException{
	    // Binds list positions nStart..nEnd-1 to parameters 1..n. With 45 IDs and pageSize 20,
	    // page 1 binds positions 20–39 as parameters 1–20, and page 2 binds positions 40–44 as
	    // parameters 1–5.
	    int nStart = getStartPos(_pageIndex);
	    int nEnd = getEndPos(nStart);
	    if (nStart >= nEnd || nStart < 0) {
	        return;
	    }
	    int nParamIndex = 1;
	    for (int i = nStart; i < nEnd; i++, nParamIndex++) {
            stmt.setInt(nParamIndex, getIdAt(i));	
        }   
	}

	// 生成指定页的SQL语句
	private String makePageSQL(int _pageIndex) throws WCMException {
		// Builds an IN clause with one placeholder per ID of the page; for three IDs the where
		// becomes "<id field> in(?, ?, ?)".
		int nStart = getStartPos(_pageIndex);
		int nEnd = getEndPos(nStart);
		if (nStart >= nEnd || nStart < 0) {
			return null;
		}
		// A page larger than 2000 IDs is refused with an exception rather than sent as a query.
		if ((nEnd - nStart) > 2000) {
			// 数据库不支持一次拼出2000条以上记录的分页载入SQL语句
			throw new WCMException(I18NMessage.get(BaseObjs.class,"BaseObjs.label6","数据库不支持一次拼出2000条以上记录的分页载入SQL！"));
		}
		// The emptiness check above matches the one in getIdListOfPage, so preparePageFilter does
		// not return null here. The same template object is reused for every page, and setWhere
		// replaces the previous page's where clause.
		WCMFilter pageFilter = preparePageFilter(_pageIndex);
		String sWhere = getIdFieldName() + " in(";		
		sWhere += "?";
		for (int i = nStart + 1; i < nEnd; i++) {
			sWhere += ", ?";
		}
		sWhere += ")";
		pageFilter.setWhere(sWhere);
		return pageFilter.toSQL();
	}

	// 指定页是否已加载到缓冲中
	private boolean isPageLoaded(int _pageIndex) {
		// For a cached element class, every page counts as loaded, because getAt then reads only
		// from the buffer or cache manager.
		if (isCached()) {
			return true;
		}
		// A whole page is judged by its first ID alone: if that object is in the local buffer or
		// the cache manager, the page is not read again.
		int nStart = getStartPos(_pageIndex);
		int index = nStart;
		Object oKey = vIdList.elementAt(index);
		return (getObjFromBuffer(oKey) != null);
	}

	// 从记录集中新创建对象，并加入缓冲区
	protected BaseObj loadAObjFromRs(ResultSet _rsData,	ResultSetMetaData _rsmdData) throws WCMException {
		// Each row becomes a new element whose large-text setting follows setLoadText.
		BaseObj newObj = null;
		try {
			newObj = createElementInstance();
			newObj.setLoadText(bIsLoadText);
			newObj.readFromRs(_rsData, _rsmdData);
			// 判断是否在集合中，不在就不装载进入缓存
			int nIndex = indexOf(newObj.getId());
			// Rows for IDs no longer in the ID list are discarded and null is returned.
			if (nIndex < 0) {
				return null;
			}
			// When an object with the same key is already buffered, its properties are replaced
			// from the new row and that existing instance is returned. References held by callers
			// therefore see the reloaded values, and the temporary instance is discarded.
			if (getObjsBuffer().containsKey(newObj.getKey())) {
				BaseObj currObj = getObjsBuffer().get(newObj.getKey());
				if(null == currObj){
					return null;
				}else{
					currObj.resetProperties(newObj.getAllProperty());
					newObj.clearProperties();
					newObj = null;
					return currObj;
				}
			} else {
				// First time this key is seen: the new instance becomes the buffered one.
				getObjsBuffer().put(newObj.getKey(), newObj);
				return newObj;
			}
		} catch (Exception ex) {
			throw new WCMException(
					1100,	I18NMessage.get(BaseObjs.class,"BaseObjs.label7","从记录集中装载对象数据时失败（")
							+ getClass().getName() + ".loadAObjFromRs）", ex);
		}
	}

	// 创建当前集合所管理的元素对象实例
	protected BaseObj createElementInstance() throws WCMException {
		// Overridable factory hook used for every element read from a result set.
		return BaseObj.createNewInstance(getElementClass());
	}

	// 生成指定页面的查询语句
	protected WCMFilter preparePageFilter(int _pageIndex) throws WCMException {
		// The template is built once per collection and then reused. Later changes to the main
		// filter do not reach page queries, which take only the select list and table name, never
		// the main filter's from or where.
		String sIdList = getIdListOfPage(_pageIndex);
		if (sIdList == null) {
			return null;
		}
		// Page loads after the first return the existing template unchanged.
		if (pageFilterMum != null) { // 根模板已存在
			return pageFilterMum;
		}

		pageFilterMum = new WCMFilter();
		String sSelect = getFilter().getSelect();
		// An empty select defaults to "*".
		if(sSelect == null || sSelect.trim().length() == 0){
			sSelect = "*";
		}
		// Adds the qualified ID column when the select has neither "*" nor the ID name. With
		// select "TITLE", table "DOC" and ID "DOCID", it becomes "TITLE,DOC.DOCID". A substring
		// match counts as present.
		if (sSelect.toUpperCase().indexOf("*") < 0
				&& sSelect.toUpperCase().indexOf(
						getIdFieldName().toUpperCase()) < 0) {
			sSelect = sSelect + "," + getDbTableName()
					+ "." + getIdFieldName();
		}
		pageFilterMum.setSelect(sSelect);
		pageFilterMum.setFrom(getDbTableName());
		return pageFilterMum;
	}

	// 取得指定页中元素ID的参数占位清单
	protected String getIdListOfPage(int _pageIndex) throws WCMException {
		// Callers use only whether the result is null: null means the page holds no IDs.
		String sIdList = null;
		try {
			int nStart = getStartPos(_pageIndex);
			int nEnd = getEndPos(nStart);
			if (nEnd <= nStart) {
				return null;
			}
			sIdList = "?";
			for (int index = nStart + 1; index < nEnd; index++) {
				sIdList = ",?";
			}
			return sIdList;
		} catch (Exception ex) {
			throw new WCMException(
					1100,	I18NMessage.get(BaseObjs.class,"BaseObjs.label8","提取指定页内的元素ID失败（")
							+ getClass().getName() + ".getIdListOfPage）", ex);
		}
	}

	// 取当前页在数据集合中的位置的上界
	protected int getEndPos(int nStart) {
		// Upper bound is exclusive and clamped to size(); with start 40, pageSize 20 and 45
		// records it returns 45.
		int nEnd = nStart + pageSize;
		int nSize = size();
		if (nEnd > nSize) {
			nEnd = nSize;
		}
		return nEnd;
	}

	// 取当前页在数据集合中的位置的下界
	protected int getStartPos(int _pageIndex) {
		// Page index times page size; page 2 with pageSize 20 starts at position 40.
		return _pageIndex * pageSize;
	}

	// 从缓冲区中取得对象，如果不存在，返回null
	protected BaseObj getObjFromBuffer(Object _key) {
		
		// The local buffer is checked first; on a miss the cache manager is asked for the element
		// class. If the manager cannot be obtained, the error is logged and null is returned.
		BaseObj baseObj = getObjsBuffer().get(_key);
		if(baseObj != null) {
			return baseObj;
		}
		else {
			try {
				return getCachedPOMgr().getObjFromBuffer(getElementClass(), _key);
			} catch (WCMException e) {
				logger.error(I18NMessage.get(BaseObjs.class,"BaseObjs.label1","获取缓冲对象管理器失败！"),e);
				return null;
			}
		}
	}

	// 从缓冲区中按ID取得对象，如果不存在，返回null
	protected BaseObj getObjFromBuffer(int _nId) {
		// Boxes the ID so the lookup matches Integer keys.
		return getObjFromBuffer(new Integer(_nId));
	}

	// 根据当前查询条件构造SQL语句并检测其有效性
	public synchronized void isValidSQL() throws WCMException {
		// Cached collections skip the check entirely.
		if (isCached()){
			return;
		}
        Connection oConn 		= null;
        Statement oStmt      	= null;
        ResultSet rsData 	    = null;
        String strSQL 			= "";		
	    try {
			// The check is refused while an element is being edited, the same guard refresh and
			// loadCurrentData use.
			if (currMode == MODE_EDIT) {
				throw new WCMException(1100,I18NMessage.get(BaseObjs.class,"BaseObjs.label9","编辑模式下不允许刷新集合！")
						+ getClass().getName());
			}
			// 清除缓存
			clear();
			// 读取当前记录集合
			String sTableName = this.getDbTableName();
			// The select and from are written back to the shared filter in upper case. With select
			// "title", table "Doc" and ID "docId", the select becomes "TITLE,Doc.DOCID". An empty
			// from becomes the table name, and a from not mentioning the table gets it appended.
			String sIdFieldName = getIdFieldName().toUpperCase();
			String sTemp = filter.getSelect().toUpperCase();
			if (sTemp.length() == 0){
				sTemp = sTableName + ".*";
			}else if (sTemp.indexOf("*") < 0 && sTemp.indexOf(sIdFieldName) < 0){
				sTemp = sTemp + "," + sTableName + "." + sIdFieldName;
			}
			filter.setSelect(sTemp);
			sTemp = filter.getFrom().toUpperCase();
			if (sTemp.length() == 0){
				filter.setFrom(sTableName);
			}else if (sTemp.indexOf(sTableName) < 0){
				filter.setFrom(sTemp + "," + sTableName);
			} 
        	// The resulting SQL only needs to prepare and execute; at most one row is requested
        	// and the result is closed unread.
        	strSQL = filter.toSQL();
	        oConn = getDBManager().getConnection();
	        PreparedStatement oPreStmt = oConn.prepareStatement(strSQL);
	        oStmt = oPreStmt;
	        oStmt.setMaxRows(1);
	        // Search values from the filter fill the "?" placeholders before execution.
	        setParameters(oPreStmt);
			// 执行查询
			rsData = oPreStmt.executeQuery();
			rsData.close();
        }	catch (SQLException ex) {
                    throw new WCMException(40,
                        I18NMessage.get(BaseObjs.class,"BaseObjs.label10","刷新集合数据时失败（") + getClass().getName()
                                + ".isValidSQL)：SQL="
                                + strSQL, ex);
        }	catch (Exception ex) {
                throw new WCMException(0,
                    I18NMessage.get(BaseObjs.class,"BaseObjs.label10","刷新集合数据时失败（") + getClass().getName()
                                + ".isValidSQL)：SQL="
                                + strSQL, ex);
        }	finally {
            try {
                if (oStmt != null) {
                    oStmt.close();        
                }
            }catch (Exception ignored) {
				ignored.printStackTrace();
            }
            if (oConn != null) {
	            getDBManager().freeConnection(oConn);
            }
        }
	}
	// 将排序字段中未出现在查询字段里的字段补充到查询字段中
	private String getSelectSql(String _sOrder, String _sSelect){
		// Adds ORDER BY columns that are missing from the select list, comparing upper-case names
		// with any table prefix and ASC/DESC removed. With select "ID" and order "T.CRTIME desc,
		// ID", the result is "ID,T.CRTIME". This keeps the sort columns inside the distinct ID
		// query built by getIdFilter. The returned select is upper case.
		if(_sOrder != null && _sOrder.trim().length() > 0){
			Vector<String> vSelectField = new Vector<String>(4);
			_sSelect = _sSelect.toUpperCase();
			StringTokenizer stSelectFields = new StringTokenizer(_sSelect, ",");
			while(stSelectFields.hasMoreElements()){
				String sField = ((String)stSelectFields.nextElement()).trim();
				int nPos = sField.indexOf('.');
				if(nPos > 0){
					sField = sField.substring(nPos + 1);
				}
				vSelectField.add(sField);
			}
			_sOrder = _sOrder.toUpperCase();
			StringTokenizer stFields = new StringTokenizer(_sOrder, ",");
			
			while(stFields.hasMoreElements()){
				String sField = ((String)stFields.nextElement()).trim();
				int nPos = sField.indexOf(' ');
				if(nPos > 0){
					sField = sField.substring(0, nPos);
				}			
				String sTempField = sField;
				nPos = sField.indexOf('.');
				if(nPos > 0){
					sTempField = sField.substring(nPos + 1);
				}
				if(vSelectField.indexOf(sTempField) < 0){
					_sSelect = _sSelect + "," + sField;
				}
			}
		}
		return _sSelect;
	}
	// 生成只查询ID（及排序字段）的过滤器
	private WCMFilter getIdFilter(){
		// Builds the ID-only query from a copy of the main filter. It selects the ID column
		// (qualified with the table when several tables are listed), adds the order columns, and
		// prefixes " distinct ". For from "T1,T2", select "*", table "T1", ID "ID" and order
		// "T2.NAME", the select becomes " distinct T1.ID,T2.NAME".
		String sTableName = this.getDbTableName();
		String sIdFieldName = getIdFieldName();
		WCMFilter idFilter = new WCMFilter(this.filter);
        String strFrom = filter.getFrom();
        String strSelect = filter.getSelect();
        // An empty from falls back to the element table, on the copy only; the main filter is
        // unchanged.
        if (strFrom == null || (strFrom = strFrom.trim()).length() == 0) {
            idFilter.setFrom(sTableName);
        }
        boolean bFromMultiTable = (strFrom.indexOf(',') >= 0);
        String sFieldAsId = null;
        if (strSelect == null || (strSelect = strSelect.trim()).length() == 0) {
            sFieldAsId = bFromMultiTable ? sTableName + "." + sIdFieldName : 
            	sIdFieldName;
        } else if (strSelect.indexOf('*') >= 0) {
            sFieldAsId = bFromMultiTable ? sTableName + "." + sIdFieldName : 
            	sIdFieldName;
        } else {
            // When the select already names the ID field, that entry is reused; a bare name is
            // qualified with the table when several tables are listed.
            sFieldAsId = filter.findSelectField(sIdFieldName);
            if (sFieldAsId == null) {
                sFieldAsId = bFromMultiTable ? sTableName + "." + sIdFieldName : 
                	sIdFieldName;
            } else if (bFromMultiTable
            	&& (sFieldAsId = sFieldAsId.trim()).equalsIgnoreCase(sIdFieldName)) {
                    sFieldAsId = sTableName + "." + sIdFieldName;
            }
        }
        // An explicit order-select text from the filter is appended as is, instead of deriving the
        // extra columns from the order clause.
        if(getFilter().getOderSelect().length() == 0){
        	sFieldAsId = getSelectSql(filter.getOrder(), sFieldAsId);
        }else{
        	sFieldAsId = sFieldAsId + "," + getFilter().getOderSelect();
        }
        // The leading space lets " DISTINCT " match at the very start of the select. Distinct is
        // also left out when the where text contains "group by" or a group clause is set.
        if((" " + sFieldAsId.toUpperCase()).indexOf(
        	" DISTINCT ")< 0 && (idFilter.getWhere().toLowerCase().indexOf("group by") < 0 && idFilter.getGroup().trim().length()<=0)) {
        	idFilter.setSelect(" distinct " + sFieldAsId);
        } else {
            idFilter.setSelect(sFieldAsId);
        }
        // The copy keeps the main filter's row cap, which refresh uses for max rows and fetch
        // size.
        if (filter.getMaxRowNumber() > 0){
        	idFilter.setMaxRowNumber(filter.getMaxRowNumber());
        }
        return idFilter;
	}
	/**
	 * Desc:获得当前表数据的查询过滤器
	 */
	private WCMFilter getCurrDataFilter() {
		// Builds the full-row query for loadCurrentData. An empty select becomes "*", or
		// "<table>.*" when several tables are listed. A select without "*" or the ID field gets
		// "<table>.<id>," prepended, so "TITLE" becomes "DOC.DOCID,TITLE".
		String sTableName = this.getDbTableName();
		String sIdFieldName = this.getIdFieldName();
		WCMFilter currFilter = new WCMFilter(this.filter);
		String strFrom = filter.getFrom();
		String strSelect = filter.getSelect();
        if (strFrom == null || (strFrom = strFrom.trim()).length() == 0) {
        	currFilter.setFrom(sTableName);
        }
        if (strSelect == null || (strSelect = strSelect.trim()).length() == 0) {
            if(strFrom.indexOf(',') >= 0) {
                strSelect = sTableName + ".*";
            }
            else {
                strSelect = "*";
            }
        } else if (strSelect.indexOf('*') < 0 && currFilter.findSelectField(sIdFieldName) == null) {
            strSelect = sTableName + "." + sIdFieldName + "," + strSelect;
        }
        currFilter.setSelect(strSelect);
        return currFilter;
	}
	/**
	 * 刷新集合
	 * 
	 */
	public synchronized void refresh() throws WCMException {
		// Replaces the ID list with the IDs returned by the distinct ID query, in query order, and
		// leaves the cursor on the first ID or at BOF when nothing matched. Buffered objects are
		// kept and reused by later page loads.
		DebugTimer aTimer = new DebugTimer();
        Connection oConn 			= null;
        PreparedStatement oPreStmt  = null;
        ResultSet rsData 	    	= null;
		String strSQL 				= "";
		WCMFilter idFilter			= null;
        try {
			if (currMode == MODE_EDIT) {
				throw new WCMException(1100,I18NMessage.get(BaseObjs.class,"BaseObjs.label9","编辑模式下不允许刷新集合！")
						+ getClass().getName());
			}
			// 清除缓存
			clear();
			// 读取当前记录集合
			// 检测filter的select字段中是否存有ID字段，并把此字段单独提出来
			idFilter = getIdFilter();
			// 根据当前的 filter 生成相应的 SQL 查询语句
        	strSQL = idFilter.toSQL();
			// 最大返回记录数由filter决定
			oConn = getDBManager().getConnection();
	        // Max rows and fetch size are set only when the filter has a row cap; the fetch size
	        // is at most 1000.
	        oPreStmt = oConn.prepareStatement(strSQL);  
	        if (idFilter.getMaxRowNumber() > 0) {
                oPreStmt.setMaxRows(idFilter.getMaxRowNumber());
	            // 每次最多预取1000条记录
	            if (idFilter.getMaxRowNumber() > 1000){
	                oPreStmt.setFetchSize(1000);   
	            }else{
	            	oPreStmt.setFetchSize(idFilter.getMaxRowNumber());
	            }
	        }
	        // 把SQL语句中“？”的参值设置为对应的参数值，即防止SQL注入
	        setParameters(oPreStmt);
	        							
	        aTimer.start();
			// 执行查询
			rsData = oPreStmt.executeQuery();
			aTimer.stop();
			if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
				logger.debug("get id from db use [" + aTimer.getTime() + "]ms");
				logger.debug(idFilter);
			}
			// 加载所有符合条件的记录
			while (rsData.next()) {
				// IDs are read by column name, so the ID column must appear under that name in the
				// result. Each duplicate check scans the whole list, so large results cost time
				// quadratic in their size.
				int nId = rsData.getInt(getIdFieldName());
				Integer temp = new Integer(nId);
				if (vIdList.indexOf(temp) < 0){
					vIdList.addElement(temp); // 获取ID列表
				}
			} // while
			rsData.close();
			// The cursor goes to the first ID, or to BOF when nothing matched.
			currIndex = size() > 0 ? 0 : POS_BOF;
		} catch (SQLException ex) {
			// Database errors use code 40 and other failures code 0, the same convention as the
			// other query methods.
			throw new WCMException(40,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label11","刷新集合数据时发生数据库异常（") + getClass().getName()
							+ ".refresh)：\n"
							+ idFilter, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label10","刷新集合数据时失败（") + getClass().getName()
							+ ".refresh)", ex);
		} finally {
			try {
				if (oPreStmt != null) {
					oPreStmt.close();				
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}	
		}
	}

	// 获取集合数据库中记录的总数
	public int getSelectCount() throws WCMException {
		
		// Counts rows matching the ID query. The select is replaced by count(*), which also drops
		// the distinct prefix, and order and row cap are removed because they do not affect a
		// count.
		WCMFilter aFilter = new WCMFilter();
		aFilter.copy(getIdFilter());
		aFilter.setSelect("count(*)");
		aFilter.setOrder("");
		aFilter.setMaxRowNumber(0);
		
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		
		try{
			conn = getDBManager().getConnection();
			prepStmt = conn.prepareStatement(aFilter.toSQL());
			prepStmt.setFetchSize(1);
			setParameters(prepStmt);
			rs = prepStmt.executeQuery();
			// A count query returns exactly one row, so its first column is read directly.
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			
			return result;
		}
		catch (Exception ex) {
			throw new WCMException(40, I18NMessage.get(BaseObjs.class,"BaseObjs.label12","获取count失败！"), ex);
		}
		finally {
			if(prepStmt != null) {
				try {
					prepStmt.close();
				} catch (Exception ignored) {
				}
			}

			if(conn != null) {
				this.getDBManager().freeConnection(conn);
			}
		}
	}

	// 加载前N条记录到缓冲区中
	private synchronized void loadCurrentData(int _nMaxSize)
			throws WCMException {
		// Used by open for small result sets: one full-row query fills both the ID list and the
		// object buffer, so later getAt calls need no page loads.
		DebugTimer aTimer = new DebugTimer();
        Connection oConn 			= null;
        PreparedStatement oPreStmt  = null;
        ResultSet rsData 	    	= null;
		String strSQL 				= "";
        try {
			if (currMode == MODE_EDIT) {
				throw new WCMException(1100,I18NMessage.get(BaseObjs.class,"BaseObjs.label9","编辑模式下不允许刷新集合！")
						+ getClass().getName());
			}
			// 清除缓存
			clear();
			// 读取当前记录集合
			WCMFilter currFilter = getCurrDataFilter();
			
			// 根据当前的 filter 生成相应的 SQL 查询语句
        	strSQL = currFilter.toSQL();
			oConn = getDBManager().getConnection();
	        oPreStmt = oConn.prepareStatement(strSQL);  
	        // Fetch size and max rows both equal the requested count, so the whole result arrives
	        // in one batch.
	        oPreStmt.setFetchSize(_nMaxSize);
	        oPreStmt.setMaxRows(_nMaxSize);
	        // 把SQL语句中“？”的参值设置为对应的参数值，即防止SQL注入
	        setParameters(oPreStmt);
	        
	        aTimer.start();
        	// 执行查询
        	rsData = oPreStmt.executeQuery();	
			aTimer.stop();
			if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadCurrentData[MaxSize=" + _nMaxSize + "] execute query from db use [" + aTimer.getTime() + "]ms");
				logger.debug(currFilter);
			}
        	// 加载所有符合条件的记录

			aTimer.start();
        	ResultSetMetaData rsmdData = null;
			while (rsData.next()) {
				// The ID is added before loadAObjFromRs runs, because that method discards rows
				// whose ID is not yet in the list.
				int nId = rsData.getInt(getIdFieldName());
				Integer temp = new Integer(nId);
				if (vIdList.indexOf(temp) < 0){
					vIdList.addElement(temp); // 获取ID列表
				}
				if (rsmdData == null){
                	rsmdData = rsData.getMetaData(); 
				}
				loadAObjFromRs(rsData, rsmdData); // 从结果集中创建对象
			} // while
			rsData.close();
			aTimer.stop();
			if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadCurrentData[MaxSize=" + _nMaxSize + "] read data from db use [" + aTimer.getTime() + "]ms");
				logger.debug(currFilter);
			}
			// As in refresh, the cursor starts on the first ID or at BOF; error messages still
			// name refresh.
			currIndex = size() > 0 ? 0 : POS_BOF;
		} catch (SQLException ex) {
			throw new WCMException(40,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label10","刷新集合数据时失败（") + getClass().getName()
							+ ".refresh)：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label10","刷新集合数据时失败（") + getClass().getName()
							+ ".refresh)：SQL=" + strSQL, ex);
		} finally {
			try {                
				if (oPreStmt != null) {
					oPreStmt.close();    					
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			if (oConn != null) {
				getDBManager().freeConnection(oConn);                
			}				
		}
	}
	
	// 在prepareStatement之后，executeQuery之前使用
	private void setParameters(PreparedStatement _oPreStmt)throws WCMException {
		// Binds the filter's search values in list order; their count must equal the number of "?"
		// in the prepared SQL. Does nothing when the statement or filter is null.
		if (_oPreStmt == null || filter == null){return;}
		List<Object> listSearchValues = filter.getSearchValues();
		DBManager.setParameters(_oPreStmt, listSearchValues);
	}

	// 打开集合
	public	synchronized void open(WCMFilter _filter) throws WCMException {
		// Opening copies the given filter, sets page and buffer size from its page size,
		// reconciles the row limit, and then loads. For example, pageSize 20 and maxRowNumber 15
		// give maxSize 15, so loadCurrentData(15) runs; maxRowNumber 0 leaves maxSize 0 and
		// refresh runs.
		if (filter == null){
			filter = new WCMFilter();
		}
		
		filter.copy(_filter);
		setPageSize(filter.getPageSize());
		setMaxBufferSize(filter.getPageSize());
		
		// A limit already set on the collection overrides the filter's; otherwise the filter's
		// limit becomes the collection's.
		if(getMaxSize() > 0 ){
			filter.setMaxRowNumber(getMaxSize());
		}else if(filter.getMaxRowNumber()>0){
			setMaxSize(filter.getMaxRowNumber());
		}
		// 记录数较少时直接将数据加载到缓冲，否则只加载ID列表
		int nMaxSize = getMaxSize();
		// Full loading is skipped when the filter forces ID loading, when there is no limit, or
		// when the element class is cached.
		if(!filter.isForceFirstLoadIds() && nMaxSize > 0 && (nMaxSize <= 20 || nMaxSize <= getMaxBufferSize()) && !isCached()){
			loadCurrentData(getMaxSize());
		}else{
			refresh();
		}
	}

    /**
     * 合并过滤器条件，打开相应的子集
	 */
	public	synchronized BaseObjs filter(WCMFilter _filter) throws WCMException {
		// This collection and its filter are left untouched; the merged filter is opened on a
		// fresh instance from newInstance, which gets its own ID list and buffer.
		try {
			WCMFilter subFilter = new WCMFilter(this.filter);
			subFilter.mergeWith(_filter);
			BaseObjs subObjs = newInstance();
			subObjs.open(subFilter);
			return subObjs;
		} catch (Exception ex) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label13","筛选集合生成子集失败（") + getClass().getName()
							+ ".filter）", ex);
		}
	}

	// 按位置取对象(从0开始编号)
	public int getIdAt(int _index) {
		// Null entries and ID_NOT_LOAD placeholders both read as 0; an out-of-range index throws
		// from the Vector.
		Object oKey = vIdList.elementAt(_index);
		return oKey == null ? 0 : ((Integer) oKey).intValue();
	}

	/**
	 * Moves the cursor to the index and returns the element, loading its page when needed. An
	 * out-of-range index, including BOF/EOF passed by getCurrent, throws inside and is logged;
	 * null comes back and the cursor is unchanged.
	 */
	public BaseObj getAt(int _index) {
		try {
			Object oKey = vIdList.elementAt(_index);
			if (oKey == null) {
				// A null entry moves the cursor to EOF for non-negative indexes and to BOF
				// otherwise.
				currIndex = _index >= 0 ? POS_EOF : POS_BOF;
				return null;
			}
			currIndex = _index;
			
			// 先尝试从缓冲区获取
			BaseObj aObj = getObjFromBuffer(oKey);
			//判断如果是缓冲对象就直接返回
			if(isCached()){
				return aObj;
			}
			// For cached classes the lookup result is returned as is, even when null, without
			// touching the database.
			if (aObj != null) {
				return aObj;
			}
			// Page number is index / pageSize; index 45 with pageSize 20 is page 2.
			if (!(ensurePageLoaded(_index / pageSize))){
				return null;
			}
			return getObjFromBuffer(oKey);
		} catch (Exception ex) {
			logger.error("Fail to get the ["+_index+"] obj!", ex);
		}
		return null;
	}

	// 查找对象位置
	public synchronized int indexOf(int _nId) {
		// Matches by Integer equality; returns the first position, or -1.
		return vIdList.indexOf(new Integer(_nId));
	}

	/**
	 * Searches from the given position onwards.
	 */
	public synchronized int indexOf(int _nId, int _nStartPos) {
		return vIdList.indexOf(new Integer(_nId), _nStartPos);
	}

	public synchronized int indexOf(Integer _iId) {
		return vIdList.indexOf(_iId);
	}

	// 查找指定对象指针
	public synchronized int indexOf(BaseObj _aObj) {
		// Compares by equals against each element in turn, calling getAt, which may load every
		// page. The cursor that getAt moves is restored before returning.
		int nCount = size();
		int nOldIndex = currIndex;
		BaseObj aObj = null;
		for (int i = 0; i < nCount; i++) {
			aObj = getAt(i);
			if (aObj != null && aObj.equals(_aObj)) {
				currIndex = nOldIndex;
				return i;
			}
		}
		currIndex = nOldIndex;
		return -1;
	}

	/**
	 * An unknown ID moves the cursor to EOF and returns null.
	 */
	public synchronized BaseObj getById(int _nId) {
		int index = indexOf(_nId);
		if (index < 0) {
			currIndex = POS_EOF;
			return null;
		}
		return getAt(index);
	}

	/**
	 * An empty collection reports both BOF and EOF.
	 */
	public boolean isBOF() {
		return (currIndex == POS_BOF || size() == 0);
	}

	public boolean isEOF() {
		return (currIndex == POS_EOF || size() == 0);
	}

	public int position() {
		return currIndex;
	}

	/**
	 * With three IDs, repeated calls go BOF → 0 → 1 → 2 → EOF and then stay at EOF.
	 */
	public int moveNext() {
		if (currIndex != POS_EOF) {
			int nCount = size();
			if (nCount == 0) {
				currIndex = POS_EOF;
			} else if (currIndex == POS_BOF) {
                    currIndex = 0;
			} else {
                    currIndex = (currIndex >= nCount - 1) ? POS_EOF
					: currIndex + 1;
			}
		}
		return currIndex;
	}

	/**
	 * Mirrors moveNext: EOF steps back to the last index, 0 steps to BOF, and BOF stays put.
	 */
	public int movePrevious() {
		if (currIndex != POS_BOF) {
			if (size() == 0) {
				currIndex = POS_BOF;
			} else if (currIndex == POS_EOF) {
				currIndex = size() - 1;
			} else {
				currIndex = (currIndex == 0) ? POS_BOF : currIndex - 1;
			}
		}
		return currIndex;
	}

	/**
	 * <b>Function:</b> moveFirst
	 * <b>Return:</b> int
	 **/
	public int moveFirst() {
		// An empty collection lands at BOF, while moveLast lands at EOF.
		currIndex = (size() == 0) ? POS_BOF : 0;
		return currIndex;
	}

	public int moveLast() {
		int nCount = size();
		currIndex = (nCount == 0) ? POS_EOF : nCount - 1;
		return currIndex;
	}

	/**
	 * Out-of-range targets become BOF (negative) or EOF (past the end) rather than failing.
	 */
	public int moveTo(int _nIndex) {
		if (_nIndex < 0) {
			currIndex = POS_BOF;
		} else if (_nIndex >= size()) {
			currIndex = POS_EOF;
		} else {
			currIndex = _nIndex;
		}
		return currIndex;
	}

	// 移动到指向指定位置
	public int move(int _nStep) {
		// From EOF, a negative step counts back from the end: with 10 IDs, -1 lands on 9. From
		// BOF, step 1 lands on 0. Positive steps at EOF and negative ones at BOF leave the cursor
		// unchanged.
		if (_nStep == 0) {
			return currIndex;
		}
		switch (currIndex) {
			case POS_EOF : // 当前数据在尾部
				if (_nStep < 0) {
					moveTo(size() + _nStep);
				}
				break;
			case POS_BOF : // 当前数据在头部
				if (_nStep > 0) {
					moveTo(_nStep - 1);
				}
				break;
			default :
				 // 其它任何位置都从当前位置移动
				moveTo(currIndex + _nStep);
				break;
		}
		return currIndex;
	}

	/**
	 * 从指定的开始位置移动
	 * @param _nStep 步长
	 * @param _nStart 开始的标志位
	 */
	public int move(int _nStep, int _nStart) {
		// Start 1 (BOOKMARK_FIRST) treats the step as an absolute index, so step 3 lands on 3.
		// Start 2 (BOOKMARK_LAST) sends positive steps to EOF and counts negative ones from the
		// last index: with 10 IDs, -2 lands on 7. Any other start moves relative to the cursor.
		if (_nStep == 0) {
			return currIndex;
		}
		switch (_nStart) {
			case 1 : // 从头部开始算起
			{
				moveTo(_nStep);
				break;
			}
			case 2 : // 从尾部开始算起
			{
				if (_nStep > 0) {
					currIndex = POS_EOF;
				} else {
					int nCount = size();
					if (nCount == 0) {
						currIndex = POS_BOF;
					} else {
						moveTo(nCount - 1 + _nStep);
					}
				}
				break;
			}
			default : // 默认为0,从当前位置开始算起
			{
				move(_nStep);
				break;
			}
		}
		return currIndex;
	}

	/**
	 * At BOF or EOF the negative cursor makes getAt return null.
	 */
	public BaseObj getCurrent() {
		return getAt(currIndex);
	}

	/**
	 * Starts the add sequence: set fills the new object's properties and update saves and appends
	 * it, or cancelUpdate discards it. A second addNew before that is refused.
	 */
	public final BaseObj addNew() throws WCMException {
		if (currMode != MODE_NORM) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label15","当前模式下不允许新增元素(") + getClass().getName()
							+ ".addNew)");
		}
		try {
			objNew = BaseObj.createNewInstance(getElementClass());
			currMode = MODE_ADD;
			return objNew;
		} catch (Exception ex) {
			// A failed creation puts the collection back into normal mode so it is not left in add
			// mode with no object.
			currMode = MODE_NORM;
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label16","创建新元素时失败（") + getClassName(false)
							+ ".addNew）", ex);
		}
	}

	/**
	 * An object that is not yet a valid instance is inserted into the database first and then
	 * appended. An existing object whose ID is already listed is refused with false. The element
	 * is buffered unless the class is cached, and the cursor moves to the end.
	 */
	public synchronized boolean addElement(BaseObj _aObj) throws WCMException {
		if (_aObj == null) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label17","指定添加的元素为空(") + getClass().getName()
							+ ".addElement)");
		}
		try {
			if (!_aObj.isValidInstance()){
				_aObj.insert();
			}else if (indexOf(_aObj.getId()) >= 0){
				 return false;
			}
			// The insert happens before the ID is appended, so a failed insert leaves the list
			// unchanged.
			vIdList.addElement(new Integer(_aObj.getId()));
			// 集合缓存对象不需要加入缓冲中
			if (!isCached()){
	            getObjsBuffer().put(_aObj.getKey(), _aObj); 
			}
			currIndex = size() - 1;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label18","添加元素到集合时失败（") + getClass().getName()
							+ ".addElement)." , ex);
		}
	}

	/**
	 * Like addElement, but inserts at the given position; a position at or beyond size() falls
	 * back to appending. The cursor moves to the inserted position.
	 */
	public synchronized boolean addElement(BaseObj _aObj, int _nIndex) throws WCMException {
		if (_aObj == null) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label17","指定添加的元素为空(") + getClass().getName()
							+ ".addElement)");
		}
		if(this.size() <= _nIndex){
			return this.addElement(_aObj);
		}
		try {
			if (!_aObj.isValidInstance()){
				_aObj.insert();
			}else if (indexOf(_aObj.getId()) >= 0){
				return false;
			}
			vIdList.add(_nIndex, new Integer(_aObj.getId()));
			// 集合缓存对象不需要加入缓冲中
			if (!isCached()){
				getObjsBuffer().put(_aObj.getKey(), _aObj);
			}
			currIndex = _nIndex;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label18","添加元素到集合时失败（") + getClass().getName()
							+ ".addElement)." , ex);
		}
	}	
	
	/**
	 * Writes the element's changes through its own update.
	 */
	protected void updateElement(BaseObj _aObj) throws WCMException {
		if (_aObj == null) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label19","指定更新的元素为空(") + getClass().getName()
							+ ".updateElement)");
		}
		_aObj.update();
	}

	/**
	 * In add mode the property goes to the object from addNew, in edit mode to the cursor's
	 * element; normal mode is refused.
	 */
	public boolean set(String _sName, Object _oValue) throws WCMException {
		switch (currMode) {
			case MODE_ADD : // 新增模式
			{
				if (objNew == null) {
					throw new WCMException(1100,
							I18NMessage.get(BaseObjs.class,"BaseObjs.label20","新增对象为空(")
									+ getClass().getName() + ".set)");
				}
				return objNew.setProperty(_sName, _oValue);
			}
			case MODE_EDIT : // 修改模式
			{
				BaseObj currObj = getCurrent();
				if (currObj == null) {
					throw new WCMException(1100,
							I18NMessage.get(BaseObjs.class,"BaseObjs.label21","修改的对象为空(") + getClass().getName()
									+ ".set)");
				}
				return currObj.setProperty(_sName, _oValue);
			}
			case MODE_NORM : // 正常模式
			default : {
				throw new WCMException(1100,
						I18NMessage.get(BaseObjs.class,"BaseObjs.label22","当前模式下不允许修改元素属性(")
							+ getClass().getName() + ".set)");
			}
		}
	}

	/**
	 * In add mode the new object is saved and appended via addElement. If that throws, the mode
	 * and object are kept, so the caller can retry update or call cancelUpdate.
	 */
	public void update() throws WCMException {
		switch (currMode) {
			case MODE_ADD : {
				addElement(objNew);
				objNew = null;
				currMode = MODE_NORM;
				break;
			}
			case MODE_EDIT : // 修改模式
				updateElement(getCurrent());
				currMode = MODE_NORM;
				break;
			case MODE_NORM : // 正常模式
			default :
				throw new WCMException(1100,
						I18NMessage.get(BaseObjs.class,"BaseObjs.label23","非更新模式下不允许执行更新操作(")
								+ getClass().getName() + ".update)");
		}
	}

	/**
	 * With _bDropObj, the record is deleted first. For non-cached elements the object must also be
	 * removed from the buffer; if it is not there, false is returned and the ID stays in the list.
	 * Afterwards the cursor stays on the same index, now the following element, or goes to EOF
	 * when the last one was removed.
	 */
	protected boolean removeElement(BaseObj _aObj, int _index, boolean _bDropObj)
			throws WCMException {
		try {
			if (_bDropObj) {
				_aObj.delete();
				if (_aObj.isCached()) { // 集合中缓存对象不需要在缓冲中删除
					;
				} else { // 把记录同步从缓冲中删除
					if (getObjsBuffer().remove(_aObj.getKey()) == null) { // 看是否已经在缓冲中删除
						// 没有成功
						return false;
					}
				}
			}
			vIdList.removeElementAt(_index);
			currIndex = _index >= size() ? POS_EOF : _index;
			return true;
		} catch (Exception ex) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label24","从集合中删除元素时失败（")
							+ getClass().getName()
							+ ".removeElement).", ex);
		}
	}

	/**
	 * <b>Function:</b> remove
	 * @param _aObj 待删除的对象
	 * @param _bDrop 是否真正从数据库中删除
	 **/
	public synchronized boolean remove(BaseObj _aObj, boolean _bDrop)
			throws WCMException {
		// Finding the position uses indexOf(BaseObj), which may load every page until the object
		// is found.
		if (currMode != MODE_NORM) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label25","非普通模式下不允许执行删除操作(")
							+ getClass().getName()
							+ ".remove)");
		}
		int nIndex = indexOf(_aObj);
		if (nIndex < 0) {
			return false;
		}
		return removeElement(_aObj, nIndex, _bDrop);
	}

	/**
	 * Removing without a flag also deletes the record from the database.
	 */
	public synchronized boolean remove(BaseObj _aObj) throws WCMException {
		return remove(_aObj, true);
	}

	/**
	 * The object is loaded first so removeElement can delete it; an unknown ID returns false.
	 */
	public synchronized boolean remove(int _id, boolean _bDrop) throws WCMException {
		if (currMode != MODE_NORM) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label25","非普通模式下不允许执行删除操作(")
							+ getClass().getName() + ".remove)");
		}
		int nIndex = indexOf(_id);
		if (nIndex < 0) {
			return false;
		}
		BaseObj aObj = getAt(nIndex);
		return removeElement(aObj, nIndex, _bDrop);		
	}

	/**
	 * Removing by ID without a flag also deletes the record from the database.
	 */
	public synchronized boolean remove(int _id) throws WCMException {
		return remove(_id, true);
	}

	/**
	 * Removes the element under the cursor; returns false when the cursor is at BOF/EOF or its
	 * element cannot be loaded.
	 */
	public synchronized boolean remove(boolean _bDrop) throws WCMException {
		if (currMode != MODE_NORM) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label25","非普通模式下不允许执行删除操作(")
							+ getClass().getName() + ".remove)");
		}
		BaseObj currObj = getCurrent();
		if (currObj == null) {
			return false;
		}
		return removeElement(currObj, currIndex, _bDrop);
	}

	/**
	 * Removing the current element without a flag also deletes its record.
	 */
	public synchronized boolean remove() throws WCMException {
		return remove(true);
	}

	/**
	 * When no object can be obtained for the position, only the ID is dropped from the list, with
	 * no database delete, and true is returned.
	 */
	public synchronized boolean removeAt(int _index, boolean _bDrop) throws WCMException {
		if (currMode != MODE_NORM) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label25","非普通模式下不允许执行删除操作(")
							+ getClass().getName() + ".remove)");
		}
		BaseObj aObj = getAt(_index);
		if (aObj == null) {
            // 如果对象为空，而索引仍然存在，主动将其删除
            vIdList.remove(_index);
			return true;
		}
		return removeElement(aObj, _index, _bDrop);
	}

	/**
	 * Removing by position without a flag also deletes the record from the database.
	 */
	public synchronized boolean removeAt(int _index) throws WCMException {
		return removeAt(_index, true);
	}

	/**
	 * Walks from the last index down so removals do not shift positions still to be visited.
	 * Positions whose object cannot be loaded are skipped and their IDs remain.
	 */
	public synchronized void removeAll(boolean _bDrop) throws WCMException {
		if (currMode != MODE_NORM) {
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label25","非普通模式下不允许执行删除操作(")
							+ getClass().getName() + ".remove)");
		}
		if (isEmpty()) {
			return;
		}
		BaseObj aObj = null;
		for (int i = size() - 1; i >= 0; i--) {
			aObj = getAt(i);
			if (aObj != null) {
				removeElement(aObj, i, _bDrop);
			}
		}
	}

	/**
	 * Clearing without a flag also deletes every loaded element's record from the database.
	 */
	public synchronized void removeAll() throws WCMException {
		removeAll(true);
	}

	/**
	 * Both collections must be of the same concrete class. Each element goes through addElement,
	 * so unsaved elements are inserted and IDs already present are skipped.
	 */
	public synchronized void addWith(BaseObjs _anotherObjs) throws WCMException {
		if (_anotherObjs != null && !(_anotherObjs.getClass().equals(this.getClass()))){
			throw new WCMException(1100,I18NMessage.get(BaseObjs.class,"BaseObjs.label26","指定集合对象类型不匹配（") 
	                    + getClass().getName()+ ".addWith）");
		}	
		if (_anotherObjs == null || _anotherObjs.isEmpty()) {
			return;
		}
		for(int i=0; i<_anotherObjs.size(); i++){
			BaseObj obj = _anotherObjs.getAt(i);
			if (obj != null){
				this.addElement(obj);
			}
		}
	}

	/**
	 * Removes the matching elements only from this collection's list (drop flag false); no
	 * database rows are deleted.
	 */
	public synchronized void minusWith(BaseObjs _anotherObjs) throws WCMException {
		if (_anotherObjs != null && !(_anotherObjs.getClass().equals(this.getClass()))){
			throw new WCMException(1100,I18NMessage.get(BaseObjs.class,"BaseObjs.label26","指定集合对象类型不匹配（") 
	                    + getClass().getName()+ ".addWith）");
		}	
		if (_anotherObjs == null || _anotherObjs.isEmpty()) {
			return;
		}
		for(int i=0; i<_anotherObjs.size(); i++){
			BaseObj obj = _anotherObjs.getAt(i);
			if (obj != null){
				int index = this.indexOf(obj);
				if(index >= 0){
					this.removeAt(index, false);
				}
			}
		}
	}

	/**
	 * Returns null, not an empty string, when the list is empty. IDs 3 and 7 with ';' give "3;7",
	 * and ID_NOT_LOAD placeholders appear as 0.
	 */
	public String getIdListAsString(char _chrDelim) {
		String sIdList = null;
		Object oKey	= null;
		int nId		= 0;
		for (int i = 0; i < vIdList.size(); i ++){
			oKey = vIdList.elementAt(i);
			if(oKey != null){
				nId = ((Integer)oKey).intValue();
				if(sIdList == null){
					sIdList = String.valueOf(nId);
				}else{
					sIdList += _chrDelim + String.valueOf(nId);
				}
			}
		}
		return sIdList;
	}

	/**
	 * Same as the delimited form, with a comma between IDs.
	 */
	public String getIdListAsString() {
		return getIdListAsString(',');
	}	

	/**
	 * The given filter's contents are copied into this collection's own filter object.
	 */
	public synchronized void setFilter(WCMFilter _filter) {
		if (filter == null){
			filter = new WCMFilter();
		}
		filter.copy(_filter);
	}
	/**
	 * <b>Function:</b> setSelect
	 * @param _sSelect
	 **/
	public synchronized void setSelect(String _sSelect) {
		// Changes only the shared filter; nothing is reloaded until open or refresh runs.
		if (filter == null){
			filter = new WCMFilter();
		}
		filter.setSelect(_sSelect);
	}

	/**
	 * 设置排序条件
	 * @param _sOrder 排序字串
	 **/
	public synchronized void setOrder(String _sOrder) {
		// Like setSelect, the new order takes effect at the next open or refresh.
		if (filter == null){
			filter = new WCMFilter();
		}
		filter.setOrder(_sOrder);
	}

	/**
	 * The class is loaded by its fully qualified name; any failure is reported as code 1351.
	 */
	public static BaseObjs createInstance(String _sObjsClassName)
			throws WCMException {
		try {
			return createInstance(Class.forName(_sObjsClassName));
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			throw new WCMException(1351,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label28","创建对象[") + _sObjsClassName
							+ I18NMessage.get(BaseObjs.class,"BaseObjs.label29","]实例失败!"), ex);
		}
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor; failures are wrapped as code
	 * 1351.
	 */
	public static BaseObjs createInstance(Class _classObjs) throws WCMException {
		try {
			return (BaseObjs) _classObjs.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			throw new WCMException(1351,
					I18NMessage.get(BaseObjs.class,"BaseObjs.label28","创建对象[") + _classObjs.getName()
							+ I18NMessage.get(BaseObjs.class,"BaseObjs.label29","]实例失败!"), ex);
		}
	}

	/**
	 * Desc:获取数据库管理器
	 */
	protected DBManager getDBManager() throws WCMException {
		// Every database path goes through this check: a missing or unstarted manager fails with
		// code 10 before any SQL runs.
		DBManager currDBManager = DBManager.getDBManager();
		if (currDBManager == null){
			throw new WCMException(10,I18NMessage.get(BaseObjs.class,"BaseObjs.label30","DBManaer配置不正确！"));
		}
		if (!currDBManager.isStarted()){
			throw new WCMException(10,I18NMessage.get(BaseObjs.class,"BaseObjs.label31","DBManaer没有启动！"));
		}
		return currDBManager;
	}

	/**
	 * Ring step: the oldest slot takes the new page number and the pointer advances, wrapping to
	 * the first slot. With ring [0,1,2] and pointer at the first slot, loading page 3 gives
	 * [3,1,2] with the pointer on the second slot, and page 0's objects leave the buffer. Returns
	 * -1 when there is no ring.
	 */
	private int unloadOldestPage(int _currPageIndex) {
		if (oldPages == null || oldestPageAt < 0) {
			return -1;
		}
		int pageToUnload = oldPages[oldestPageAt];
		oldPages[oldestPageAt] = _currPageIndex;
		// 移动到下一个老页号位置
		oldestPageAt++;
		if (oldestPageAt >= oldPages.length) {
			oldestPageAt = 0;
		}
		// 从缓冲区中删除原有数据，但不影响当前缓冲区的数据统计，以免上层对页的读取发生错乱
		int nStart = getStartPos(pageToUnload);
		Object oKey = null;

		// The end is clamped so a short last page only removes the keys it has.
		int nMaxSize = size();
		if (nMaxSize > nStart + pageSize) {
			nMaxSize = nStart + pageSize;
		}
		for (int index = nStart; index < nMaxSize; index++) {
			oKey = vIdList.elementAt(index);
			getObjsBuffer().remove(oKey);
		}
		return pageToUnload;
	}

	// 获取查询数据库中记录的总数。
	public int getQueryCount() throws WCMException {
		// 用于检测当前集合记录数是否超过最大记录数
		int nSize = size();
		// A database count is needed only when the list reached maxSize, which means the query was
		// cut off. With maxSize 100, a list of 100 triggers a count(<table>.<id>) query on the
		// main filter without order, while a list of 40 returns 40.
		if (maxSize > 0 && nSize >= maxSize) {
			Connection oConn 	= null;
			Statement oStmt    	= null;
			ResultSet rsData 	= null;
			int nRecCount 		= 0;
			String strSQL 		= "";
			try {
				oConn = getDBManager().getConnection();
				WCMFilter countFilter = new WCMFilter(filter);
				countFilter.setSelect("count(" + getDbTableName() + "."
						+ getIdFieldName() + ")");
				countFilter.setOrder("");
				strSQL = countFilter.toSQL();
				PreparedStatement oPreStmt = oConn.prepareStatement(strSQL);
				oStmt = oPreStmt;
				setParameters(oPreStmt);
				rsData = oPreStmt.executeQuery();
				// If the count query returns no row, 0 is reported.
				if (rsData.next()) {
					nRecCount = rsData.getInt(1);
				}
			} catch (SQLException ex) {
				throw new WCMException(40,
						I18NMessage.get(BaseObjs.class,"BaseObjs.label32","载入本次集合查询的记录数失败（")
								+ getClass().getName() + ".loadRecCount)：SQL="
								+ strSQL, ex);
			} catch (Exception ex) {
				throw new WCMException(0,
						I18NMessage.get(BaseObjs.class,"BaseObjs.label32","载入本次集合查询的记录数失败（")
								+ getClass().getName() + ".loadRecCount)：SQL="
								+ strSQL, ex);
			} finally {
				// 关闭结果集和语句
				if (rsData != null) {
					try {
						rsData.close();
					} catch (Exception ignored) {
					}
				}
				if (oStmt != null) {
					try {
						oStmt.close();
					} catch (Exception ignored) {
					}
				}
				if (oConn != null) {
					getDBManager().freeConnection(oConn);
				}
			}
			return nRecCount;
		}
		return nSize;
	}

	/**
	 * Rolls back at most the first _end elements, capped at size(); a value of 0 or less does
	 * nothing even in add mode. In edit mode each element's cancelUpdate error is ignored, and the
	 * collection's mode is left as it is.
	 */
	public void cancelUpdateAll(int _end) {

		if (_end <= 0){
			return;
		}

		switch (currMode) {
			case MODE_ADD : {
				objNew = null;
				currMode = MODE_NORM;
				break;
			}
			case MODE_EDIT : // 修改模式
			{
				int nMax = (size() > _end) ? _end : size();
				for (int i = 0; i < nMax; i++) {
					try {
						getAt(i).cancelUpdate();
					} catch (Exception ignored) {
					}
				}
				break;
			}
			case MODE_NORM : // 正常模式
			default :
				// 无需处理
				;
		}	
		
	}
	
	/**
	 * cancelUpdateAll，回滚集合中对象可能的更改
	 */
	public void cancelUpdateAll() {

		// Covers every position in the collection.
		cancelUpdateAll(size());
	}
	
	/**
	 * cancelUpdate，将当前对象置回非更新状态，并回滚可能的更改
	 */
	public void cancelUpdate() {

		// In add mode the new object is dropped; in edit mode the cursor's element is rolled back,
		// ignoring errors. Both return to normal mode.
		switch (currMode) {
			case MODE_ADD : {
				objNew = null;
				currMode = MODE_NORM;
				break;
			}
			case MODE_EDIT : // 修改模式
			{
				try {
					BaseObj currObj = getCurrent();
					if (currObj != null) {
						currObj.cancelUpdate();
					}
				} catch (Exception ignored) {
				}
				currMode = MODE_NORM;
				break;
			}
			case MODE_NORM : // 正常模式
			default :
				// 无需处理
				;
		}
	}

	/**
	 * setLoadText 设置是否加载大文本数据
	 */	
	public void setLoadText(boolean _isLoadText){
		// Applied to each element created in loadAObjFromRs before it reads its row.
		bIsLoadText = _isLoadText;
	}
	/**
	 * reloadSpecailData 重新装载指定的数据
	 */
	public boolean reloadSpecailData(String _sFrom, String _sWhere,
			String _sSelect) throws WCMException {
		// 判断是否为缓冲集合
		if(isCached()){
			// Cached collections log the call and report success without querying.
			logger.error(I18NMessage.get(BaseObjs.class,"BaseObjs.label33","缓冲对象执行reloadSpecailData!"));
			return true;
		}
        // Runs a custom query whose rows refresh buffered elements, or add elements for listed IDs
        // not yet buffered; rows for IDs outside the list are dropped. The ID column is always
        // selected first, and user fields are added once each in upper case: "title, Title, ABC"
        // gives "<table>.<id>,TITLE,ABC".
        Connection oConn 			= null;
        Statement oStmt   			= null;
        ResultSet rsData 	    	= null;
        ResultSetMetaData rsmdData 	= null;
        String strSQL 				= "";
		try {
			WCMFilter pageFilter = new WCMFilter();
			String sSelect = getDbTableName() + "." + getIdFieldName();
			if(_sSelect != null && _sSelect.toUpperCase().indexOf("*") < 0){
				ArrayList<String> aSelectList = new ArrayList<String>(20);
				//+取出ID字段
				StringTokenizer st = new StringTokenizer(sSelect, ",");
				while(st.hasMoreTokens()) {
					aSelectList.add(st.nextToken().trim().toUpperCase());
				}
				//+连接用户的字段
				st = new StringTokenizer(_sSelect, ",");				
				while(st.hasMoreTokens()){
					String sItem = st.nextToken().trim().toUpperCase();
					if(aSelectList.indexOf(sItem) < 0){
						sSelect += "," + sItem;
						aSelectList.add(sItem);
					}
				}
				st = null;
				aSelectList.clear();
			}
			pageFilter.setSelect(sSelect);
			pageFilter.setWhere(_sWhere);
			// A from text that does not contain the table name, case-sensitively, gets the table
			// prepended.
			if(_sFrom != null && _sFrom.trim().length() > 0){
				if(_sFrom.indexOf(getDbTableName()) >= 0){
					pageFilter.setFrom(_sFrom);
				}else{
					pageFilter.setFrom(getDbTableName() + "," + _sFrom);
				}
			}else{
				pageFilter.setFrom(getDbTableName());
			}
			strSQL = pageFilter.toSQL();
			oConn = getDBManager().getConnection();
			oStmt = oConn.createStatement();  
			rsData = oStmt.executeQuery(strSQL);
			//遍历结果集
			while (rsData.next()) {
				if (rsmdData == null) {
					rsmdData = rsData.getMetaData(); 
				}
				loadAObjFromRs(rsData, rsmdData); // 从结果集中创建对象
			} // while
			return true;
		}catch (SQLException ex) {
		    throw new WCMException(40,I18NMessage.get(BaseObjs.class,"BaseObjs.label34"," 重新装载指定的数据失败（") + getClass().getName()
		      	+ ".reloadSpecailData)：SQL="
		       	+ strSQL, ex);		
		}catch (Exception ex) {
		    throw new WCMException(0,I18NMessage.get(BaseObjs.class,"BaseObjs.label35","重新装载指定的数据失败（") + getClass().getName()
		      	+ ".reloadSpecailData)：SQL="
		    + strSQL, ex);
		}finally {
			// 关闭结果集和语句
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ignored) {
				}       
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ignored) {
				}       
			}
			if (oConn != null) {
				getDBManager().freeConnection(oConn);
			}            
		}
	}
	/**
	 * 添加一个或多个对象ID到集合中
	 */
	public void addElement(String _sIds) {
		// The text is split on commas into ints; each ID is appended once, without loading
		// objects, and the cursor then goes to the first position.
		int[] arId = CMyString.splitToInt(_sIds, ",");
		int nCount = arId.length;
		if(nCount <= 0){
			return;
		}
		for (int i = 0; i < nCount; i++) {
			this.addElement(arId[i]);
		}
		currIndex = 0;
	}

	
	/**
	 * 将一组对象逐个加入到当前的集合中
	 */
	public void addElements(BaseObjs _objs) {
		// Each element is added in its own try, so one failing element is logged with its index
		// and the rest still go in.
		if(_objs == null || _objs.isEmpty()){
			return;
		}
		int nSize = _objs.size();
		for (int i = 0; i < nSize; i++) {
			try{
				addElement(_objs.getAt(i));
			}catch(Exception ignore){
				logger.warn("Exception to add element![Index=" + i + "]", ignore);
			}
		}
	}	

	/**
	 * 添加一个对象ID到集合中
	 */
	public void addElement(int _nId) {
		// Only the ID is stored; the object is loaded later by getAt.
		addElement(new Integer(_nId));
	}

	/**
	 * 增加一个 Integer 类型的对象ID
	 *
	 */
	public void addElement(Integer _iKey) {
		// Duplicates are ignored; neither the cursor nor the database is touched.
		if (vIdList.indexOf(_iKey) >= 0){
			return;
		}
		vIdList.addElement(_iKey);
	}
	
	/**
	 * 根据指定的位置插入一个 Integer 类型的对象ID
	 */
	public void addElement(int _nId, int _nIndex) {
		// A position at or beyond size() appends without moving the cursor; an insert moves the
		// cursor to the new position.
		if(this.size() <= _nIndex){
			this.addElement(_nId);
			return;
		}
		Integer _iKey = new Integer(_nId);
		if(vIdList.indexOf(_iKey) >= 0){
			return;
		}
		vIdList.add(_nIndex, _iKey);
		currIndex = _nIndex;
		return;
	}

	/**
	 * Desc:获取缓冲对象管理器
	 */
	protected static ICachedPOMgr getCachedPOMgr() throws WCMException {
		// The manager is looked up by the id "ICachedPOMgr" on each call; a null result fails with
		// code 10.
		ICachedPOMgr currCachedPOMgr = (ICachedPOMgr) DreamFactory
				.createObjectById("ICachedPOMgr");
		
		if (currCachedPOMgr== null){
			throw new WCMException(10, "ICachedPOMgr Config Error!");
		}
		return currCachedPOMgr;
	}
	
	/**
	 * Fills the list for one page of a paged query. It counts matching rows, stores that count as
	 * the record count, walks the ID query, puts ID_NOT_LOAD for each row before the page, and
	 * adds the page's rows. If the pager's first item index is 21 with page size 10, rows 1–20
	 * become placeholders and rows 21–30 are added.
	 */
	public void loadObjsOfCurrPage(int _nPageIndex, int _nPageSize, WCMFilter _filterForLoadID, String _sSelectFieldsOfLoadObj) throws WCMException {

		// 获取数据库管理器
		DBManager dbManager = DBManager.getDBManager();

		// 查询符合条件的记录数目
		String sQueryCountSQL = "select count(" + _filterForLoadID.getSelect() + ") from " + _filterForLoadID.getFrom();
		// The count query is assembled from the filter's select, from and where only; its
		// placeholders are bound from the same search values.
		if (!((CMyString.isEmpty(_filterForLoadID.getWhere()))))
			sQueryCountSQL += " where " + _filterForLoadID.getWhere();

		int nCount = dbManager.sqlExecuteIntQuery(sQueryCountSQL,
				_filterForLoadID.getSearchValues());

		// No matching rows leaves the collection untouched.
		if (nCount <= 0) {
			return;
		} 

		// 创建并设置分页信息
		CPager pager = new CPager(_nPageSize);
		pager.setItemCount(nCount);
		pager.setCurrentPageIndex(_nPageIndex);

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet result = null;

		boolean bIsCached = this.isCached();
		String sIdFieldName = this.getIdFieldName();
		try {			
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(_filterForLoadID.toSQL());
			oPreStmt.setFetchSize(_nPageSize);
			DBManager.setParameters(oPreStmt, _filterForLoadID);
			result = oPreStmt.executeQuery();
			// From here size() returns the full count, so page counts cover the whole result, not
			// just the loaded page.
			this.setRecCount(nCount);
			int nCurrIndex = 0;
			int nCurrPageCount = 0;
			while (result.next()) {
				++nCurrIndex;
				// 不是当前页
				if (nCurrIndex < pager.getFirstItemIndex()) {
					vIdList.add(ID_NOT_LOAD);
					continue;
				}
				int nCurrObjId = result.getInt(sIdFieldName);
				// 缓冲对象只需把ID加入集合即可，以后再根据id到缓冲区中获取属性
				if (bIsCached) {
					// Cached classes keep only the ID; non-cached ones load each object by ID with
					// the requested fields and add it via addElement.
					this.addElement(nCurrObjId);
				} 
				// 数据库操作对象
				else {
					BaseObj baseObj = (BaseObj) this.getElementClass()
							.newInstance();
					baseObj.loadById(nCurrObjId, _sSelectFieldsOfLoadObj);
					this.addElement(baseObj);
				}	
				// Reading stops once a page's worth of rows has been added.
				if(++nCurrPageCount >= _nPageSize) {
					break;
				}

			}

		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to Desc!", ex);
		} finally {
			if (result != null)
				try {
					result.close();
				} catch (Exception e) {
					logger.error("Failed to close result", e);
				}
			if (oPreStmt != null)
				try {
					oPreStmt.close();
				} catch (Exception e) {
					logger.error("Failed to close prepared statement", e);
				}
			if (oConn != null)
				dbManager.freeConnection(oConn);
		}
		
	}
	
	// 对象集合记录数
	private int m_nRecCount = -1;
	/** 设置当前集合的查询记录集总数 */
	public void setRecCount(int _nRecCount){
		// Negative values are ignored, so the count cannot be set back to unset here. A stored 0
		// makes size() fall back to the ID list.
		if(_nRecCount < 0){
			return;
		}
		m_nRecCount = _nRecCount;
	}	
	/** 获得当前集合的查询记录集总数 */
	public int getRecCount(){
		// Unlike size(), a stored 0 is returned as 0.
		if(m_nRecCount < 0){
			return size();
		}
		return m_nRecCount;
	}
	
	/** 生成集合中所有对象的某个属性值，形成字符串 */
	public String makeFiledValueListAsString(String _sFieldName){
		
		// Joins one property of every element with commas, loading pages as needed. Elements that
		// cannot be loaded are skipped, and the trailing comma is trimmed, so two values give
		// "a,b".
		StringBuilder sbResult = new StringBuilder();
		
		int nSize = size();
		for (int i = 0; i < nSize; i++){
			BaseObj obj = this.getAt(i);
			if (obj == null){
				continue;
			}
			sbResult.append(obj.getPropertyAsString(_sFieldName));
			sbResult.append(',');
		}
		// 去掉末尾的分隔符
		if (sbResult.length() > 0) {
			sbResult.setLength(sbResult.length() - 1);
		}
		
		return sbResult.toString();
	}
	
	/** 从List中加入对象到该集合中 */
	public synchronized void addWith(List<BaseObj> _objs) throws WCMException {
		// Elements go through addElement in list order, so unsaved ones are inserted and a null
		// entry raises the empty-element error.
		if(_objs == null || _objs.isEmpty()){
			return;
		}
		int nSize = _objs.size();
		for (int i = 0; i < nSize; i++){
			BaseObj obj = _objs.get(i);
			this.addElement(obj);
		}
	}	
}
