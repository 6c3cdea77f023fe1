/*
 * Keeps an ordered, database-backed collection of persistent objects as a vector of integer IDs
 * plus a hashtable buffer that maps object keys to loaded instances. open copies a WCMFilter, then
 * either loads whole rows at once through loadCurrentData or loads only IDs through refresh. In
 * the second case getAt pulls element data page by page: ensurePageLoaded evicts buffered pages
 * when a size limit applies, and loadPage runs an "id in (?, ?, ...)" query. When the element
 * class has a cache index, the buffer is a table shared through ICachedPOMgr and every page counts
 * as loaded. A cursor (currIndex, with BOF and EOF sentinels) drives navigation, and a mode field
 * gates addNew/set/update and the remove methods.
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 持久化对象集合基类
 */
public abstract class BaseObjs {
	
    /**
     * Placeholder ID that loadObjsOfCurrPage pushes into vIdList for rows that come before the
     * requested page, so later IDs still sit at their real row positions.
     */
    public static final Integer ID_NOT_LOAD = new Integer(0);
    
	private static Logger logger = Logger.getLogger(BaseObjs.class);
    public static boolean IS_DEBUG = false;

    // ====== modes =====
    protected static final int MODE_NORM = 0;
    /**
     * MODE_ADD is entered by addNew and left by update or cancelUpdate. While the mode is
     * MODE_EDIT, refresh, isValidSQL and loadCurrentData refuse to run, and set writes into the
     * current element.
     */
    protected static final int MODE_ADD = MODE_NORM + 1;
    protected static final int MODE_EDIT = MODE_NORM + 2;

    // ====== current position =====
    protected static final int POS_UNKNOWN = -1;
    /**
     * The sentinels work out to BOF = -2 and EOF = -3. Both differ from POS_UNKNOWN (-1) and from
     * every real index (>= 0), so currIndex can hold either a row position or a sentinel.
     */
    protected static final int POS_BOF = POS_UNKNOWN - 1;
    protected static final int POS_EOF = POS_UNKNOWN - 2;

    // ====== type of bookmark =====
    public static final int BOOKMARK_CURRENT = 0;
    public static final int BOOKMARK_FIRST = BOOKMARK_CURRENT + 1;
    public static final int BOOKMARK_LAST = BOOKMARK_CURRENT + 2;

    // 缓冲区域，格式为；oKey-->oDataRec
    protected Hashtable m_oObjsBuffer = null;
    protected BaseObjs parentObjs = null; // 父集合
    /**
     * 0 means unlimited. open uses this value to cap the rows a query returns and to decide
     * whether to load full rows directly.
     */
    protected int maxSize = 0; // 每次最大查询记录数(0-全部)
    /**
     * A position in this vector is the element's index for getAt, moveTo and paging. size() reads
     * this vector unless m_nRecCount has been set to a positive total.
     */
    protected Vector vIdList = null; // 集合内对象ID顺序
    /**
     * open sets this filter. Every ID, count and data query derives from it, and setParameters
     * binds its search values.
     */
    protected WCMFilter filter = null; // 筛选条件定义对象（执行一次open后将记录本次的筛选条件和排序定义对象）

    protected int currIndex = POS_UNKNOWN; // 当前记录指针
    protected int currMode = MODE_NORM; // 当前操作模式
    protected BaseObj objNew = null; // 新增或复制的对象
    /**
     * Rows per page, used as the divisor in all page arithmetic. For example, index 45 with the
     * default 20 lies on page 2.
     */
    protected int pageSize = 20; // 分页大小(行数)
    protected int currPage = POS_UNKNOWN; // 当前页索引
    /**
     * 0 means no limit on buffered objects. open sets it to the page size, and ensurePageLoaded
     * compares the buffer's size against it.
     */
    private int maxBufferSize = 0; // 最大缓冲对象个数（0-全部）
    /**
     * Ring of page indexes in load order. It is sized maxBufferSize / pageSize + 1, and
     * unloadOldestPage overwrites the slot at oldestPageAt.
     */
    private int[] oldPages = null; // oldestPageAt循环维护的页面队列
    private int oldestPageAt = POS_UNKNOWN; // 最早释放页面（即最可能被淘汰掉的页面）
    /**
     * Counts pages appended to the ring before the first eviction. It is also the next free slot
     * during that phase.
     */
    private int loadedPageCount = 0; // 已加载页面数
    /**
     * Page query filter that preparePageFilter builds once and reuses for every later page.
     * makePageSQL replaces its where clause on each call.
     */
    protected WCMFilter pageFilterMum = null;
    /**
     * Passed to every element created in loadAObjFromRs before it reads its row.
     */
    private boolean bIsLoadText = false;

    // 数据库操作耗时超过该值（毫秒）时输出调试日志
    public static long DEBUG_USE_TIME = 700L;

    /**
     * The ID vector is the only state built up front. The buffer, filter and ring are all created
     * on first use.
     */
    public BaseObjs() {
        vIdList = new Vector();
    }

    /**
     * @param initialCapacity
     * @param capacityIncrement
     */
    public BaseObjs(int initialCapacity, int capacityIncrement) {
        vIdList = new Vector(initialCapacity, capacityIncrement);
    }

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() {
        // Empties the ID list when any IDs remain. The buffer is left alone.
        if (size() > 0) {
            clear();
        }
    }

    /**
     * 判断集合元素是否被缓存
     *
     * @return boolean
     */
    public boolean isCached () {
        // Any cache index of zero or more means the element class is cached. Negative values,
        // including the -1 set on lookup failure, mean it is not.
        return getCacheIndex() >= 0 ;
    }

    /**
     * -1000 marks "not yet resolved", so getCacheIndex asks the cache manager only once per
     * collection.
     */
    private static final int FLAG_NOT_INIT_CACHE_INDEX = -1000;
    private int m_nCacheIndex = FLAG_NOT_INIT_CACHE_INDEX;
    /**
     * 获取集合元素的缓冲标志（小于0表示不缓存）
     *
     * @return int
     */
    public int getCacheIndex()
    {
        // The index is memoized after the first lookup. A failed lookup pins it to -1, so later
        // calls treat the collection as uncached instead of retrying.
        if (m_nCacheIndex != FLAG_NOT_INIT_CACHE_INDEX)
            return m_nCacheIndex;

        // 获取当前对象管理器
        try
        {
            ICachedPOMgr pomgr = getCachedPOMgr();
            // 得到当前对象的缓冲标志
            m_nCacheIndex = pomgr.getCacheIndex( this.getElementClass() );
        }
        catch (Exception ex)
        {
            logger.error(I18NMessage.get(BaseObjs.class, "BaseObjs.label1", "\u83b7\u53d6\u7f13\u51b2\u5bf9\u8c61\u7ba1\u7406\u5668\u5931\u8d25\uff01"), ex);
            m_nCacheIndex = -1;
        }
        return m_nCacheIndex;
    }

    /**
     * 获取DB对应表名称
     *
     * @return String
     */
    protected abstract String getDbTableName() ;

    /**
     * 获取DB对应主键字段字段名
     *
     * @return String
     */
    public abstract String getIdFieldName() ;

    /**
     * 获取当前Objs包含子元素的类
     *
     * @return Class
     */
    public abstract Class getElementClass() ;

    /**
     * 深度复制
     *
     * @return BaseObjs
     */
    public abstract BaseObjs newInstance() throws Exception;

    /**
     * 获取当前类的名称（getClass().getName()).<br>
     * 如果 fullName参数设置为true，则返回类的全名称(带包结构）；反之，则仅返回类的简要名称
     *
     * @param fullName
     *            <br>
     * @return String 类全名或简名
     */
    public String getClassName(boolean fullName) {
        // 46 is the character code of '.'. For example, "a.b.DocObjs" is cut to "DocObjs" when
        // fullName is false.
        String str = getClass().getName();
        if (!fullName) {
            int pos = str.lastIndexOf(46);// '.'
            if (pos >= 0)
                str = str.substring(pos + 1);
        }
        return str;
    }

    /**
     * @return 父集合
     */
    public BaseObjs getParent() {
        return parentObjs;
    }

    // 返回当前Objs的数据缓冲区
    protected Hashtable getObjsBuffer() {
        // A cached collection returns the manager's shared table for its index. If that lookup
        // throws, the error is logged and the private per-collection table is returned instead.
        if (isCached()) {
            try {
                ICachedPOMgr pomgr = getCachedPOMgr();
                return pomgr.getBuffer( getCacheIndex() );
            } catch (Exception ex) {
                logger.error(I18NMessage.get(BaseObjs.class, "BaseObjs.label2", "\u83b7\u53d6\u7f13\u51b2\u533a\u51fa\u73b0\u5f02\u5e38\uff01"), ex);
            }
        }

        if (m_oObjsBuffer == null)
            m_oObjsBuffer = new Hashtable();
        return m_oObjsBuffer;
    }

    /**
     * @return the WCMFilter
     */
    public WCMFilter getFilter() {
        // Created on demand, so getFilter never returns null even before open.
        if (filter == null)
            filter = new WCMFilter();
        return filter;
    }

    /**
     * @return maxsize
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * @param size
     *            the maksize to set
     */
    public void setMaxSize(int size) {
        // Negative and zero sizes are both stored as 0, meaning unlimited.
        maxSize = (size > 0) ? size : 0;
    }

    /**
     * @return maxBufferSize
     */
    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    /**
     * @param maxBufferSize
     *            the maksize to set
     */
    public boolean setMaxBufferSize(int maxBufferSize) {
        // <0 按0处理, 不超过最大记录数
        if (maxBufferSize < 0)
            maxBufferSize = 0;
        else if (maxSize > 0 /* 最大记录数大于0 */ && maxBufferSize > maxSize)
            maxBufferSize = maxSize;
        // After clamping, a maxSize of 50 turns a request of 80 into 50. The method returns false
        // when the value is unchanged, so the ring is only resized on a real change.
        if (this.maxBufferSize == maxBufferSize)
            return false;

        this.maxBufferSize = maxBufferSize;
        resetBufferLimit();
        return true;
    }

    /**
     * 重新设置最大界限 （非缓存对象应统计页面入队列，当超出淘汰旧页面）
     */
    private void resetBufferLimit() {
        // The ring exists only after ensurePageLoaded has buffered a page, so nothing happens
        // before then. A limit of 0 drops the ring. A larger limit copies the first
        // min(loadedPageCount, old length) slots into a bigger array. A smaller limit keeps the
        // existing array.
        if (oldPages == null)
            return;
        if (maxBufferSize == 0)
            oldPages = null;
        else {
            // For example, maxBufferSize 100 with pageSize 20 needs 100/20 + 1 = 6 slots.
            int iNewSize = (maxBufferSize / pageSize) + 1; // 按最大缓冲区大小重新计算需要保存多少组分页索引
            if (iNewSize > oldPages.length) {
                int[] tmp = new int[iNewSize];
                int iPageCount = loadedPageCount;
                if (iPageCount > oldPages.length)
                    iPageCount = oldPages.length;
                for (int i = 0; i < iPageCount; i++)
                    tmp[i] = oldPages[i];
                oldPages = tmp;
                tmp = null;
            }
        }
    }

    /**
     * @return int
     */
    public int size() {
        // loadObjsOfCurrPage sets m_nRecCount to the query's total. size() then reports that
        // total, even though only part of vIdList may hold real IDs. Values of 0 or below fall
        // back to the vector's size.
        if ( m_nRecCount <= 0 )
            return vIdList.size();
        else
            return m_nRecCount;
    }

    /**
     * 是否为空集合
     *
     * @return boolean
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    public void clear() {
        // Only the ID list and the cursor are reset. Buffered objects and m_nRecCount are kept.
        vIdList.clear();
        currIndex = POS_BOF;
        currPage = POS_UNKNOWN;
    }

    /**
     * @return int
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize
     *            The pageSize to set.
     */
    public boolean setPageSize(int pageSize) {
        // Returns false without touching currPage when the size is unchanged. A real change
        // invalidates any known page, because page boundaries move.
        if (this.pageSize == pageSize)
            return false; // 若未进行修改，则返回

        this.pageSize = pageSize;
        if (currPage >= 0)
            currPage = POS_UNKNOWN;
        return true;
    }

    /**
     * @return int
     */
    public int getPageCount() {
        int iCount = size();
        // Ceiling division. 45 items at 20 per page gives 45/20 = 2, and since 40 < 45 the count
        // becomes 3.
        int iPages = iCount / pageSize;
        if (pageSize * iPages < iCount)
            iPages++;

        return iPages;
    }

    /**
     * @return the currPage
     */
    public int getCurrPage() {
        return currPage;
    }

    /**
     * 设置当前页码（仅修改指针，而未实际加载相应数据到内存）
     *
     * @param currPage
     *            <br>
     * @return void 返回类型 <br>
     */
    public void setCurrPage(int currPage) {
        // Negative page numbers are clamped to 0. No data is loaded here.
        if (currPage <= 0)
            currPage = 0;
        this.currPage = currPage;
    }

    /**
     * 装载指定页
     *
     * @param pageIndex
     *            从0开始 <br>
     * @throws WCMException
     * @return boolean 返回类型 <br>
     */
    protected boolean ensurePageLoaded(int pageIndex) throws WCMException {
        // isPageLoaded short-circuits cached collections and pages whose first object is already
        // buffered. Other failures, including an out-of-range page, are wrapped with code 1100.
        try {
            if (isPageLoaded(pageIndex))
                return true;

            // 若当前缓冲区内对象已超出最大限制，则需清除最老页
            boolean bToBuffer = false;
            // With a limit set and the buffer already full, the oldest page is evicted, and
            // unloadOldestPage records the new page in the ring itself. Otherwise the page is
            // appended after loading. With no limit, bToBuffer stays false, no ring is kept and
            // pages accumulate.
            if (maxBufferSize > 0) {
                if (getObjsBuffer().size() >= maxBufferSize)
                    unloadOldestPage(pageIndex);
                else
                    bToBuffer = true;
            }
            loadPage(pageIndex);
            if (bToBuffer) {
                // The ring is created at the first page buffered under a limit. Eviction starts at
                // slot 0, the oldest entry.
                if (oldPages == null) { // 转为队列
                    oldPages = new int[(maxBufferSize / pageSize) + 1];
                    oldestPageAt = 0;
                }
                // Appends in load order. After eviction begins, unloadOldestPage reuses the slots
                // in a circle instead.
                oldPages[loadedPageCount++] = pageIndex;
            }
            return true;
        } catch (Exception ex) {
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label3", "\u88c5\u8f7d\u6307\u5b9a\u9875\uff08") + pageIndex + I18NMessage.get(BaseObjs.class, "BaseObjs.label4", "\uff09\u5931\u8d25(")
							+ getClass().getName() + ".ensurePageLoaded)", ex);
        }
    }

    /**
     * 从数据库加载指定页
     *
     * @exception WCMException
     */
    private boolean loadPage(int pageIndex) throws WCMException {
		// Fetches the buffer contents for one page: builds the SQL, binds the page's IDs, then
		// reads every row into the buffer. The connection always goes back to the pool in finally.
		DebugTimer deg = new DebugTimer();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData ismd = null;
		String strSQL = "";
		try {
			// 获取系统使用数据库连接对象
			strSQL = makePageSQL(pageIndex);
			// A null SQL means the page has no positions, for example a page index past the end.
			// No database access happens and the method returns false.
			if (strSQL == null)
				return false;
			conn = getDBManager().getConnection();
			stmt = conn.prepareStatement(strSQL);
			// Rows are capped at pageSize, and the fetch size is pageSize but never more than
			// 1000.
			stmt.setMaxRows(pageSize); // 设置最大返回行数
			if (pageSize > 1000) {
				stmt.setFetchSize(1000);
			} else {
				stmt.setFetchSize(pageSize);
			}
			// 对预查询语句设置参数变量
			setPagePreStmtParams(pageIndex, stmt);
			deg.start();
			rs = stmt.executeQuery();
			deg.stop();
			// Timings and SQL are logged only at debug level, and only when a step takes longer
			// than DEBUG_USE_TIME milliseconds.
			if (logger.isDebugEnabled() && deg.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadPage[PageSize=" + pageSize + "] executeQuery from db use [" + deg.getTime()
						+ "]ms");
				logger.debug("strSQL:" + strSQL);
			}
			deg.start();
			// Row order does not matter, because each object goes into the hashtable by key.
			// loadAObjFromRs discards rows whose ID is not in vIdList.
			while (rs.next()) {
				if (ismd == null) {
					ismd = rs.getMetaData();
				}
				// 当前对象读入，并建立索引
				loadAObjFromRs(rs, ismd);
			}
			deg.stop();
			if (logger.isDebugEnabled() && deg.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadPage[PageSize=" + pageSize + "] get data from db use [" + deg.getTime() + "]ms");
				logger.debug("strSQL:" + strSQL);
			}
			return true;
		} catch (SQLException ex) {
			// SQL failures carry code 40 and other failures code 0. Both messages include the
			// generated SQL.
			throw new WCMException(40,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label5", "\u88c5\u8f7d\u6307\u5b9a\u9875\u5931\u8d25\uff08") + getClass().getName() + ".loadPage)\uff1aSQL=" + strSQL,
					ex);
        } catch (Exception ex) // 其他异常
        {
			throw new WCMException(0, I18NMessage.get(BaseObjs.class, "BaseObjs.label5", "\u88c5\u8f7d\u6307\u5b9a\u9875\u5931\u8d25\uff08") + getClass().getName() + ".loadPage)\uff1aSQL="
					+ strSQL, ex);
        } finally {
            // Close errors are swallowed so that the connection is still returned to the pool.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ey) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ey) {
                }
            }
            if (conn != null) {
                getDBManager().freeConnection(conn);
            }
        }
    }

    private void setPagePreStmtParams(int pageIndex, PreparedStatement stmt)
			throws SQLException {
		// Uses the same start and end positions as makePageSQL. For page 1 with size 20 it binds
		// the IDs at positions 20..39 to JDBC parameters 1..20, since JDBC parameters are 1-based.
		int iStartPos = getStartPos (pageIndex) ;
		int iEndPos = this.getEndPos(iStartPos) ;
		if (iStartPos >= iEndPos || iStartPos < 0) {
			return;
		}
		for (int i = iStartPos, j = 1; i < iEndPos; i++, j++) {
			stmt.setInt(j, this.getIdAt(i) );
		}
	}

    /**
     *使用预查询组成SQL语句
     *
     * @param pageIndex
     * @return 返回组成的SQL对象
     * @throws WCMException
     */
    private String makePageSQL(int pageIndex) throws WCMException {
        // For 3 positions the where clause becomes "ID in(?, ?, ?)" with the ID field's name. The
        // page query selects by ID alone; neither the original where nor the order clause applies,
        // because vIdList already fixes the order.
        int iStartPos = getStartPos(pageIndex);
        int iEndPos = getEndPos (iStartPos) ;
        if (iStartPos >= iEndPos || iStartPos < 0)
            return null;

        // A page spanning more than 2000 positions is refused with an exception before any SQL is
        // built.
        if ((iEndPos - iStartPos) > 2000)
            throw new WCMException(I18NMessage.get(BaseObjs.class, "BaseObjs.label6", "\u6570\u636e\u5e93\u4e0d\u652f\u6301\u4e00\u6b21\u62fc\u51fa2000\u6761\u4ee5\u4e0a\u8bb0\u5f55\u7684\u5206\u9875\u8f7d\u5165SQL\uff01"));
        // Since start < end here, getIdListOfPage cannot return null, so this always yields the
        // shared pageFilterMum. Its where clause is replaced on every call.
        WCMFilter filter = preparePageFilter(pageIndex);
        String strWhere = getIdFieldName() + " in(";
        strWhere += "?";
        for (int i = iStartPos + 1; i < iEndPos; i++) {
            strWhere += ", ?";
        }
        strWhere += ")";
        filter.setWhere(strWhere);
        return filter.toSQL();
    }

    /**
     * Cached collections always count as loaded. Otherwise only the first ID of the page is
     * checked in the buffer. A page start past the end makes elementAt throw, and ensurePageLoaded
     * wraps that.
     */
    private boolean isPageLoaded(int pageIndex) {
        if ( isCached() )
            return true ;

        int iStartPos = getStartPos(pageIndex);
        Object oKey = vIdList.elementAt(iStartPos);
        BaseObj obj = getObjFromBuffer(oKey);
        return obj != null;
    }

    /**
     * 从记录集中装载对象数据
     * @param rs
     * @param ismd 记录集元数据
     * @return 返回已装载对象
     * @throws WCMException
     */
    protected BaseObj loadAObjFromRs(ResultSet rs, ResultSetMetaData ismd)
            throws WCMException {
        // Reads the row into a fresh instance first, because the ID is needed before deciding what
        // to keep. Rows whose ID is not in vIdList yield null and are not buffered.
        try {
            BaseObj obj = createElementInstance();
            obj.setLoadText(bIsLoadText);
            obj.readFromRs(rs, ismd);
            if (indexOf(obj.getId()) < 0) {
                // 不在集合ID列表中的剔除
                return null;
            }
            Hashtable buffer = getObjsBuffer();
            // When the key is already buffered, the new property values are copied onto the
            // existing instance, so callers holding it see refreshed data. The temporary instance
            // is then emptied.
            if (buffer.containsKey(obj.getKey())) {
                BaseObj objInBuffer = (BaseObj) buffer.get(obj.getKey()); // 需判断是否已删除
                if(objInBuffer == null )
                    return null;
                objInBuffer.resetProperties(obj.getAllProperty());
                obj.clearProperties();
                return objInBuffer;
            } else {
                buffer.put(obj.getKey(), obj);
                return obj;
            }
        } catch (Exception ex) {
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label7", "\u4ece\u8bb0\u5f55\u96c6\u4e2d\u88c5\u8f7d\u5bf9\u8c61\u6570\u636e\u65f6\u5931\u8d25\uff08") + getClass().getName() + ".loadAObjFromRs\uff09",
					ex);
        }
    }

    /**
     * Subclasses can override this to build elements differently. loadAObjFromRs uses it for every
     * row.
     */
    protected BaseObj createElementInstance() throws WCMException {
        return BaseObj.createNewInstance(this.getElementClass());
    }

    /**
     * 生成分页要装载对象的相关SQL语句
     *
     * @param pageIndex
     * @return
     * @throws WCMException
     */
    protected WCMFilter preparePageFilter(int pageIndex) throws WCMException {
        // Returns null for an empty page. Otherwise the filter is built once. An empty select
        // becomes "*", and a select without "*" that lacks the ID field (case-insensitive
        // substring test) gets "table.id" appended, so rows can be matched to IDs.
        String strIDs = getIdListOfPage(pageIndex);
        if (strIDs == null)
            return null;
        // Once built, this filter is reused even if open or setSelect later change the
        // collection's select.
        if (pageFilterMum != null) // 其他对象的筛选条件
            return pageFilterMum;

        pageFilterMum = new WCMFilter(); // 对象私有的筛选条件项（仅第一次创建）

        String strSelect = getFilter().getSelect();
        if (strSelect == null || strSelect.trim().length() == 0)
            strSelect = "*";
        else if (strSelect.toUpperCase().indexOf("*") < 0 /* 非全选 */
                && strSelect.toUpperCase().indexOf(getIdFieldName().toUpperCase()) < 0 /* 且没有选择编号字段则补上 */
        )
            strSelect += "," + getDbTableName() + "." + getIdFieldName();
        pageFilterMum.setSelect(strSelect);
        pageFilterMum.setFrom(getDbTableName());
        return pageFilterMum;
    }

    /**
     * 获取指定页的ID占位符串（"?,?,..."）
     *
     * @param pageIndex
     * @return String
     * @throws WCMException
     */
    protected String getIdListOfPage(int pageIndex) throws WCMException {
        // For 3 positions this returns "?,?,?". preparePageFilter uses the result only as an
        // empty-page check.
        String strIDs = null;
        try {
            int iStartPos = getStartPos(pageIndex);
            int iEndPos = getEndPos (iStartPos) ;

            if (iEndPos <= iStartPos)
                return null;

            strIDs = "?";
            for (int i = iStartPos + 1; i < iEndPos; i++) {
                strIDs += ",?";
            }
            return strIDs;
        } catch (Exception ex) {
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label8", "\u63d0\u53d6\u6307\u5b9a\u9875\u5185\u7684\u5143\u7d20ID\u5931\u8d25\uff08") + getClass().getName() + ".getIdListOfPage\uff09",
					ex);
        }
    }

    /**
     *@param iStartPos
     *@return
     */
    protected int getEndPos(int iStartPos) {
        // 最后无法分页，则为最后元素索引号+1
        int iEndPos = iStartPos + pageSize;
        // The end is exclusive and capped at size(). With size 45, pageSize 20 and start 40, the
        // end is 45 rather than 60.
        int iSize = size();
        if (iEndPos > iSize)
            iEndPos = iSize;
        return iEndPos;
    }

    /**
     *@param pageIndex
     *@return
     */
    protected int getStartPos(int pageIndex) {
        // No bounds check: page 3 at size 20 starts at 60 whether or not that many IDs exist.
        int iStartPos = pageIndex * pageSize;
        return iStartPos;
    }

    // =============== 缓冲对象池程序 =====================

    protected BaseObj getObjFromBuffer(Object oKey) {
        // Reads from whichever buffer getObjsBuffer chooses, shared or private. Hashtable never
        // holds null values, so null means "not loaded".
        return (BaseObj) getObjsBuffer().get(oKey);
    }

    protected BaseObj getObjFromBuffer(int iObjID) {
        // Wraps the ID so that it matches the Integer keys getAt uses.
        return getObjFromBuffer(new Integer(iObjID));
    }

    /**
     * 验证SQL正确性
     *
     * @throws WCMException
     */
    public synchronized void isValidSQL() throws WCMException {
        // Cached collections skip the check entirely. Otherwise the method clears the ID list,
        // rewrites the collection's filter select/from in place and runs the query for at most one
        // row. SQL errors therefore surface as WCMException without any data being loaded.
        if (isCached())
            return;

        Connection conn = null;
        Statement stmt = null;

        String strSQL = "";
        try {
            if (currMode == MODE_EDIT)
                throw new WCMException(1100, I18NMessage.get(BaseObjs.class, "BaseObjs.label9", "\u7f16\u8f91\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u5237\u65b0\u96c6\u5408\uff01") + getClass()
                        .getName());

            clear(); // 先清除 Vectors
            String strTable = getDbTableName();
            String strIDField = getIdFieldName().toUpperCase();

            // open must have set filter first. Otherwise this line fails, and the failure is
            // wrapped with code 0.
            String strSelect = filter.getSelect().toUpperCase();
            // An empty select becomes "TABLE.*", a select containing "*" is kept as is, and a
            // select without the ID field has "TABLE.ID" appended. All of these are upper-cased.
            if (strSelect.length() == 0)
                strSelect = strTable + ".*";
            else if (strSelect.indexOf("*") >= 0) { // 如果包含*,则不处理（且应定义了from后缀）
                ;
            } else if (strSelect.indexOf(strIDField) < 0)
                strSelect += "," + strTable + "." + strIDField;
            filter.setSelect(strSelect);

            String strFrom = filter.getFrom().toUpperCase();
            // An empty from becomes the table. A from that does not mention the table gets it
            // appended after a comma.
            if (strFrom.length() == 0)
                filter.setFrom(strTable);
            else if (strFrom.indexOf(strTable) < 0)
                filter.setFrom(strFrom + "," + strTable); // 增加

            strSQL = filter.toSQL();

            // 获取系统使用数据库连接对象
            conn = getDBManager().getConnection();
            PreparedStatement pstmt = conn.prepareStatement(strSQL);
            stmt = pstmt;

            // 设置最大返回行数
            stmt.setMaxRows(1);
            // Binds the filter's search values so that placeholders in its where clause are valid.
            this.setParameters(pstmt);

            // 执行查询
            ResultSet rs = pstmt.executeQuery();
            // Only execution matters, so the result is closed unread.
            rs.close();
        } catch (SQLException ex) {
            throw new WCMException(40, I18NMessage.get(BaseObjs.class, "BaseObjs.label10", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08")
                    + getClass().getName() + ".isValidSQL)\uff1aSQL=" + strSQL, ex);
        } catch (Exception ex) // 其他异常
        {
            throw new WCMException(0, I18NMessage.get(BaseObjs.class, "BaseObjs.label10", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08")
                    + getClass().getName() + ".isValidSQL)\uff1aSQL=" + strSQL, ex);
        } finally {
            try {
                if (stmt != null)
                    // 关闭连接
                    stmt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (conn != null)
                getDBManager().freeConnection(conn);
        }
    }

    /**
     * 将排序字段中未出现在筛选字段内的字段追加到筛选字段列表
     *
     * @param strSrc 排序字段
     * @param strFinalSelect 筛选字段
     * @return
     */
    private String getSelectSql(String strSrc, String strFinalSelect) {
        // Compares field names without table prefixes. For example, select "ID" with order "T.NAME
        // DESC, ID" gives the list [ID]; T.NAME is appended and ID skipped, returning "ID,T.NAME".
        // Both inputs come back upper-cased.
        if (strSrc == null || strSrc.trim().length() <= 0)
            return strFinalSelect;

        java.util.Vector vec = new Vector(4);
        
        strFinalSelect = strFinalSelect.toUpperCase();
        for (java.util.StringTokenizer stk = new java.util.StringTokenizer(strFinalSelect, ","); stk
                .hasMoreElements();) {
            String strItem = ((String) stk.nextElement()).trim();
            int pos = strItem.indexOf('.');
            if (pos > 0) {
                strItem = strItem.substring(pos + 1); // 去掉"table."的前缀
            }
            vec.add(strItem);
        }

        strSrc = strSrc.toUpperCase();
        StringTokenizer tk = new StringTokenizer(strSrc, ",");
        while (tk.hasMoreElements()) {
            String strItem = ((String) tk.nextElement()).trim();
            int pos = strItem.indexOf(' ');
            if (pos > 0)
                strItem = strItem.substring(0, pos); // 去掉"field asc"的排序标记
            String strFieldName = strItem;
            pos = strItem.indexOf('.');
            if (pos > 0) {
                strFieldName = strItem.substring(pos + 1); // 去掉"table."的前缀
            }
            if (vec.indexOf(strFieldName) < 0) { // 不存在于当前筛选字段列表中
                strFinalSelect += "," + strItem;
            }
        }
        return strFinalSelect;
    }

    private WCMFilter getIdFilter() {
        // Builds the ID-only query that refresh and getSelectCount use. It starts from a copy of
        // the filter and chooses how to name the ID column: it is table-qualified when the from
        // clause lists several tables, so it cannot clash with another table's ID column.
        String strTable = getDbTableName();
        String strFinalSelect = getIdFieldName();

        WCMFilter filter1 = new WCMFilter(filter);
        String strFrom = filter.getFrom();
        String strSelect = filter.getSelect();
        if (strFrom == null || (strFrom = strFrom.trim()).length() == 0)
            filter1.setFrom(strTable);
        // A comma in the from text is taken to mean a multi-table query.
        boolean bMulti = strFrom.indexOf(',') >= 0; // 可能为多表FROM定义

        if (strSelect == null || (strSelect = strSelect.trim()).length() == 0) {
            if (bMulti)
                strFinalSelect = strTable + "." + strFinalSelect;
        } else {
            // With "*" in the select, only the ID is selected in the ID query, qualified for
            // multi-table froms.
            if (strSelect.indexOf('*') >= 0) { // 筛选字段中包含*,如："table1.*"，则始终明确选择 table1.id
                if (bMulti) {
                    strFinalSelect = strTable + "." + strFinalSelect;
                }
            } else {
                // filter_table.field1 asc, cms_table.id, field2
                String strField = filter.findSelectField(strFinalSelect);
                if (strField == null) { // | Search filter do not contain
                    // ID field
                    if (bMulti) {
                        strFinalSelect = strTable + "." + strFinalSelect;
                    }

                } else if (bMulti) // 含ID字段且为多表查询
                {
                    strField = strField.trim();
                    if (strField.equalsIgnoreCase(strFinalSelect)) {
                        // 必须明确标识源table 的ID字段（避免与其他表id冲突并忽略大小写）
                        strFinalSelect = strTable + "." + strFinalSelect;
                    } else {
                        strFinalSelect = strField;
                    }
                } else {
                    strFinalSelect = strField;
                }
            }
        }

        // 增加排序后的字段，否则SELECT 字段与ORDERBY字段不能存在不匹配
        String strFinalSQLSelect = "";
        // Order columns are added to the select, either those given by getOderSelect or those
        // derived by getSelectSql. Example: table DOC, ID DOCID, from "DOC,CHNL", empty select and
        // order "DOCTITLE" give "DOC.DOCID,DOCTITLE".
        if (getFilter().getOderSelect().length() == 0) {
            strFinalSQLSelect = getSelectSql(filter.getOrder(), strFinalSelect);
        } else {
            strFinalSQLSelect = strFinalSelect + "," + getFilter().getOderSelect();
        }

        /* 若未包含DISTINCT关键字，则添加 */
        if ((" " + strFinalSQLSelect.toUpperCase()).indexOf(" DISTINCT ") < 0) {
            // 若filter定了Group 则不加
            String strWhere = filter1.getWhere();
            // distinct is added unless the select already has it, the where text contains "group
            // by" or a group clause is set. This keeps joins from repeating an ID. The example
            // above becomes " distinct DOC.DOCID,DOCTITLE".
            if ((strWhere.toLowerCase().indexOf("group by")) < 0
                    && filter1.getGroup().trim().length() <= 0)
                strFinalSQLSelect = " distinct " + strFinalSQLSelect;
        }
        filter1.setSelect(strFinalSQLSelect);

        if (filter.getMaxRowNumber() > 0)
            filter1.setMaxRowNumber(filter.getMaxRowNumber());
        return filter1;
    }

    /**
     *获取实际目标数据的SQL查询对象
     *
     * @return WCMFilter
     */
    private WCMFilter getCurrDataFilter() {
        // Builds the full-row query for loadCurrentData. The where and order come from a copy of
        // the filter, while the select is adjusted so that the main table's ID column is always
        // readable by name.
        String strTable = this.getDbTableName(); // 对象主实体表
        String strIDField = getIdFieldName(); // 主实体表的ID字段名

        // 将筛选条件、排序条件 复制并修改SELECT项
        WCMFilter filter1 = new WCMFilter(filter); // 新建一个FILTER对象用于SQL生成
        String strFrom = filter.getFrom();
        String strSelect = filter.getSelect();

        if (strFrom == null || (strFrom = strFrom.trim()).length() == 0)
            filter1.setFrom(strTable);

        // With an empty select, multi-table froms read only the main table ("TABLE.*") and
        // single-table froms read "*". A select containing "*" is left alone.
        if (strSelect == null || (strSelect = strSelect.trim()).length() == 0)
            strSelect = (strFrom.indexOf(',') >= 0) ? (strTable + ".*") : "*"; // 多表查询时默认为筛选主实体表字段
        else if (strSelect.indexOf('*') >= 0) // 对筛选字段中包含*,如："aa.*"，则不做处理
            ;
        else { // 确保主实体表ID字段明确包含在筛选字段中
            // A missing ID field is put first. For example, "title" becomes "DOC.DOCID,title".
            String strField = filter1.findSelectField(strIDField);
            if (strField == null) // Search filter do not contain ID field
                strSelect = strTable + "." + strIDField + "," + strSelect;
        }
        filter1.setSelect( strSelect ); // 最终设定以确保筛选字段列表中包括主实体表的ID字段
        return filter1;
    }

    /**
     *刷新集合内当前元素数据及数量
     *
     * @throws WCMException
     */
    public synchronized void refresh() throws WCMException {
		// Rebuilds only the ID list; no element data is read. The query comes from getIdFilter,
		// rows are capped by the filter's max row number and the fetch size is capped at 1000.
		DebugTimer deg = new DebugTimer();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String strSQL = "";
		WCMFilter curFilter = null;
		try {
            if (currMode == MODE_EDIT) // 编辑模式下不允许刷新
                throw new WCMException(1100,
						I18NMessage.get(BaseObjs.class, "BaseObjs.label9", "\u7f16\u8f91\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u5237\u65b0\u96c6\u5408\uff01") + getClass().getName());

            clear(); // 先清除原有数据

            curFilter = getIdFilter();
            strSQL = curFilter.toSQL();

            // 获取系统使用数据库连接对象
            conn = getDBManager().getConnection();
            stmt = conn.prepareStatement(strSQL);
            if ( curFilter.getMaxRowNumber() > 0 ) {
            	stmt.setMaxRows(curFilter.getMaxRowNumber() ) ; // 设置最大返回行数
            	if (curFilter.getMaxRowNumber() > 1000)	{
                    stmt.setFetchSize(1000);
                } else {
                    stmt.setFetchSize(curFilter.getMaxRowNumber());
                }

			}
            this.setParameters(stmt);
            deg.start();
            rs = stmt.executeQuery();
            deg.stop();
            if (logger.isDebugEnabled() && deg.getTime() > DEBUG_USE_TIME) {
            	logger.debug("get id from db use [" + deg.getTime() + "]ms");
            	logger.debug(curFilter);
            }
            // IDs are read by column name. Repeats are skipped, so each ID appears once, in the
            // query's order.
            while (rs.next()) {
                int id = rs.getInt(getIdFieldName());
                Integer objid = new Integer(id);
                if (vIdList.indexOf(objid) < 0)
                    vIdList.addElement(objid);
            }
            rs.close();
            // After reloading, the cursor sits on the first element, or on BOF when nothing
            // matched.
            currIndex = size() > 0 ? 0 : POS_BOF;
        } catch (SQLException ex) {
            throw new WCMException(40,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label11", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u53d1\u751f\u6570\u636e\u5e93\u5f02\u5e38\uff08") + getClass().getName()
							+ ".refresh)\uff1a\n" + curFilter, ex);
        } catch (Exception ex) // 其他异常
        {
			throw new WCMException(0, I18NMessage.get(BaseObjs.class, "BaseObjs.label10", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08")
					+ getClass().getName() + ".refresh)", ex);
        } finally {
            try {
                if (stmt != null)
                    // 关闭连接
                    stmt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (conn != null)
                getDBManager().freeConnection(conn);
        }
    }

    /**
     * Counts with a copy of the ID query whose select is replaced by count(*), with no order and
     * no row limit. Because the select is replaced, the distinct added by getIdFilter does not
     * apply to the count.
     */
    public int getSelectCount() throws WCMException {
        WCMFilter filterEx = new WCMFilter() ;
        filterEx.copy( this.getIdFilter() ) ;
        filterEx.setSelect( "count(*)" ) ;
        filterEx.setOrder( "" ) ;
        filterEx.setMaxRowNumber ( 0 ) ;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getDBManager().getConnection() ;
            stmt = conn.prepareStatement( filterEx.toSQL() ) ;
            stmt.setFetchSize(1);
            this.setParameters(stmt);
            ResultSet rs = stmt.executeQuery() ;
            // An aggregate count query returns exactly one row, so the first row is read without a
            // check.
            rs.next();
            int n = rs.getInt(1) ;
            rs.close() ;
            return n ;
        }
        catch (Exception exx ) {
            throw new WCMException(40, I18NMessage.get(BaseObjs.class, "BaseObjs.label12", "\u83b7\u53d6count\u5931\u8d25\uff01"), exx);
        }
        finally {
            if (stmt != null) {
                try { stmt.close(); }
                catch (Exception exx) {}
            }
            if (conn != null) {
                getDBManager().freeConnection(conn);
            }
        }
    }

    /**
     *装载当前有效数据到集合内
     *
     * @throws WCMException
     */
    private synchronized void loadCurrentData(int maxSize) throws WCMException {
		// Loads IDs and full rows in one query. open calls it only with a positive maxSize of at
		// most 20, or at most the buffer limit, so fetch size and row cap stay small.
		DebugTimer deg = new DebugTimer();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String strSQL = "";
		try {
            if (currMode == MODE_EDIT) // 编辑模式下不允许刷新
                throw new WCMException(1100,
						I18NMessage.get(BaseObjs.class, "BaseObjs.label9", "\u7f16\u8f91\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u5237\u65b0\u96c6\u5408\uff01") + getClass().getName());
            clear(); // 先清除原有数据
            WCMFilter filter1 = this.getCurrDataFilter();
            strSQL = filter1.toSQL();
            // 获取系统使用数据库连接对象
            conn = getDBManager().getConnection();
            stmt = conn.prepareStatement(strSQL);

            stmt.setFetchSize(maxSize);
            stmt.setMaxRows(maxSize);
            this.setParameters(stmt);

            deg.start();
			rs = stmt.executeQuery();
			deg.stop();
			if (logger.isDebugEnabled() && deg.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadCurrentData[MaxSize=" + maxSize
						+ "] execute query from db use [" + deg.getTime() + "]ms");
				logger.debug(filter1);
			}
			deg.start();
			ResultSetMetaData ismd = null;
			// The ID must be added before loadAObjFromRs runs, because that method drops rows
			// whose ID is not yet in vIdList.
			while (rs.next()) {
				int id = rs.getInt(getIdFieldName());
				Integer objid = new Integer(id);
				if (vIdList.indexOf(objid) < 0)
					vIdList.addElement(objid);
				if (ismd == null) {
					ismd = rs.getMetaData();
				}
				// 当前对象读入，并建立索引
				loadAObjFromRs(rs, ismd);
			}
            rs.close();
            deg.stop();
            if (logger.isDebugEnabled() && deg.getTime() > DEBUG_USE_TIME) {
            	logger.debug("loadCurrentData[MaxSize=" + maxSize + "] read data from db use [" + deg.getTime()
						+ "]ms");
            	logger.debug(filter1);
            }
            // Same cursor rule as refresh: first element, or BOF when the result is empty.
            currIndex = size() > 0 ? 0 : POS_BOF;
        } catch (SQLException ex) {
            throw new WCMException(40,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label10", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08") + getClass().getName()
							+ ".refresh)\uff1aSQL=" + strSQL, ex);
        } catch (Exception ex) // 其他异常
        {
			throw new WCMException(0, I18NMessage.get(BaseObjs.class, "BaseObjs.label10", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08")
					+ getClass().getName() + ".refresh)\uff1aSQL=" + strSQL, ex);
        } finally {
            try {
                if (stmt != null)
                    // 关闭连接
                    stmt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (conn != null)
                getDBManager().freeConnection(conn);
        }
    }

    /**
     * Does nothing without a statement or filter. Otherwise it binds the filter's search values to
     * the statement's placeholders.
     */
    private void setParameters(PreparedStatement stmt) throws WCMException {
        if (stmt == null || filter == null)	{
            return ;
        }
        DBManager.setParameters(stmt, filter.getSearchValues());
    }

    /**
     * 由WCMFilter打开创建所有集合
     *
     * @throws WCMException
     */
    public synchronized void open(WCMFilter filter) throws WCMException {
        // 初始化变量
        if (this.filter == null)
            this.filter = new WCMFilter();
        // Copies the filter and takes the page size from it. The buffer limit starts equal to the
        // page size, clamped by whatever maxSize was set before this call.
        this.filter.copy(filter);
        setPageSize(this.filter.getPageSize());
        setMaxBufferSize(this.filter.getPageSize());//初始化缓冲数 default = pageSize
        // A maxSize set on the collection overrides the filter's row limit. Otherwise the filter's
        // limit becomes maxSize.
        if (getMaxSize() > 0) {
            this.filter.setMaxRowNumber(getMaxSize());
        } else if (this.filter.getMaxRowNumber() > 0) {
            setMaxSize(this.filter.getMaxRowNumber());
        }

        int iMaxLoadCount = getMaxSize();
        boolean bLoadAllIds = this.filter.isForceFirstLoadIds(); // 要求先加载全部ID
        // Full rows load directly only if IDs are not forced first, the collection is not cached,
        // and the limit is positive and no more than 20 or no more than the buffer limit. For
        // example, a maxSize of 10 loads data now, while a maxSize of 0 or 50 (with a buffer of
        // 20) loads IDs only.
        boolean bLoadCurrentData = (!bLoadAllIds) && (iMaxLoadCount > 0
                && (iMaxLoadCount <= 20 || iMaxLoadCount <= getMaxBufferSize())
                && (!isCached()));

        if (bLoadCurrentData) // 记录数较少时直接加载实际数据
            loadCurrentData(getMaxSize());
        else
            // 其他情况下，都不加载实际数据，只加载ID字段
            refresh();
    }

    /**
     * 根据当前集合的筛选条件，增加指定参数后的筛选子集合
     * <p>
     *
     * @return BaseObjs <br>
     * @throws WCMException
     */
    public synchronized BaseObjs filter(WCMFilter filterPara)
            throws WCMException {
        // The new collection is opened with this collection's filter merged with filterPara. This
        // collection is left unchanged.
        try {
            WCMFilter filter = new WCMFilter(this.filter);
            filter.mergeWith(filterPara);
            BaseObjs objs = newInstance();
            objs.open(filter);
            return objs;
        } catch (Exception e) {
            throw new WCMException(1100, I18NMessage.get(BaseObjs.class, "BaseObjs.label13", "\u7b5b\u9009\u96c6\u5408\u751f\u6210\u5b50\u96c6\u5931\u8d25\uff08")
                    + getClass().getName() + ".filter\uff09", e);
        }
    }

    /**
     * 指定索引号的元素编号
     *
     * @param iIndex 索引号
     * @return int 元素编号
     */
    public int getIdAt(int iIndex) {
        // A null slot gives 0. An index outside 0..size-1 of the vector makes elementAt throw.
        Object oIDIns = vIdList.elementAt(iIndex);
        return oIDIns == null ? 0 : ((Integer) oIDIns).intValue();
    }

    /**
     *逻辑位置，返回当前记录   触发装载页相关的初始化现场
     *
     * @param iIndex
     * @return BaseObj 返回类型 <br>
     */
    public BaseObj getAt(int iIndex) {
        // An out-of-range index throws inside the try, so the error is logged, null is returned
        // and the cursor is unchanged. BOF and EOF are negative indexes and take this path too.
        try {

            Object oIDIns = vIdList.elementAt(iIndex);

            if (oIDIns == null) {
            	// A null ID slot parks the cursor at EOF (or BOF for a negative index) and yields
            	// null.
            	currIndex = (iIndex >= 0 ? POS_EOF : POS_BOF);
            	return null;
            }

            currIndex = iIndex;
            Object oKey = oIDIns;

            BaseObj obj = getObjFromBuffer(oKey);

            // Cached collections return the shared buffer entry directly, null or not, and never
            // load a page.
            if (isCached() ) { // 若集合缓冲则直接读取后返回
                return obj;
            } else if (obj != null) {
                return obj;
            } else if (ensurePageLoaded(iIndex / pageSize))	{
				return getObjFromBuffer(oKey);
			} else {
				return null;
			}

        } catch (Exception ex) {
            logger.error("Fail to get the [" + iIndex + "] obj!", ex);
            return null;
        }
    }

    /**
     * 锁定指定元素编号的索引号
     * @param objID
     * @return int
     */
    public synchronized int indexOf(int objID) {
        // Linear search on boxed values. Returns -1 when the ID is absent.
        return vIdList.indexOf(new Integer(objID));
    }

    /**
     * 锁定指定元素编号的索引从指定位置的索引号
     * @param objID 元素编号
     * @param index 起始搜索位置
     * @return int
     * @see java.util.Vector#indexOf(Object, int)
     */
    public synchronized int indexOf(int objID, int index) {
        return vIdList.indexOf(new Integer(objID), index);
    }

    /**
     * @param oIDIns
     * @return int
     */
    public synchronized int indexOf(Integer oIDIns) {
        return vIdList.indexOf(oIDIns);
    }

    /**
     * 取得满足相同属性（等于）的对象的当前索引位置
     * @param oBaseObj 对象
     * @return int 索引位置，没找到则返回-1
     */
    public synchronized int indexOf(BaseObj oBaseObj) {
        // Compares with equals at every position. Each getAt may load pages and moves the cursor,
        // so the cursor is saved and restored on both exits.
        int iCnt = size();
        int iSaveIndex = currIndex;
        BaseObj oTmp = null;
        for (int i = 0; i < iCnt; i++) {
            oTmp = getAt(i);
            if (oTmp != null && oTmp.equals(oBaseObj)) {
                currIndex = iSaveIndex;
                return i;
            }
        }
        currIndex = iSaveIndex;
        return -1;
    }

    /**
     * @param objID 元素编号
     * @return obj
     */
    public synchronized BaseObj getById(int objID) {
        // An unknown ID parks the cursor at EOF. A found ID goes through getAt, which moves the
        // cursor to it.
        int iPos = indexOf(objID);
        if (iPos < 0) {
            currIndex = POS_EOF;
            return null;
        } else
            return getAt(iPos);
    }

    /**
     * @return boolean
     */
    public boolean isBOF() {
        // An empty collection reports both BOF and EOF, whatever currIndex holds.
        return currIndex == POS_BOF || size() == 0;
    }

    /**
     * @return boolean
     */
    public boolean isEOF() {
        return currIndex == POS_EOF || size() == 0;
    }

    /**
     * 当前记录指针
     *
     * @return int
     */
    public int position() {
        return currIndex;
    }

    /**
     *@return int
     */
    public int moveNext() {
        // With size 3 the cursor steps BOF → 0 → 1 → 2 → EOF and then stays at EOF. POS_UNKNOWN
        // (-1) takes the last branch and advances to 0.
        if (currIndex != POS_EOF) {
            int iSize = size();
            if (iSize == 0)
                currIndex = POS_EOF;
            else if (currIndex == POS_BOF)
                currIndex = 0;
            else
                currIndex = (currIndex >= iSize - 1) ? POS_EOF
						: currIndex + 1;
        }
        return currIndex;
    }

    /**
     *@return int
     */
    public int movePrevious() {
        // Mirrors moveNext: EOF steps back to the last index, 0 steps to BOF, and BOF stays put.
        if (currIndex != POS_BOF) {
            if (size() == 0)
                currIndex = POS_BOF;
            else
                currIndex = (currIndex == POS_EOF)
						? size() - 1 : ((currIndex == 0) ? POS_BOF
								: currIndex - 1);
        }
        return currIndex;
    }

    /**
     *@return int
     */
    public int moveFirst() {
        // Empty collections park at BOF; otherwise the cursor goes to index 0.
        currIndex = (size() == 0)
				? POS_BOF : 0;
        return currIndex;
    }

    /**
     * @return int
     */
    public int moveLast() {
        // Empty collections park at EOF; otherwise the cursor goes to the last index, size - 1.
        int iSize = size();
        currIndex = iSize == 0 ? POS_EOF
				: iSize - 1;
        return currIndex;
    }

    /**
     * 移动到指定记录
     * @param iIndex 第一条记录为0
     * @return int
     */
    public int moveTo(int iIndex) {
        // A negative index leaves the cursor at BOF, an index past the end at EOF.
        if (iIndex < 0)
            currIndex = POS_BOF;
        else
            currIndex = (iIndex >= size()) ? POS_EOF
					: iIndex;
        return currIndex;
    }

    /**
     * 移动游标
     * @param iOffset 偏移量
     * @return int
     */
    public int move(int iOffset) {
        // From BOF an offset of k lands on index k-1. From EOF a negative offset counts back from
        // size, so size 5 with move(-2) gives index 3. Moves away from the sentinels are ignored,
        // and moveTo turns other out-of-range results into BOF or EOF.
        if (iOffset == 0)
			return currIndex;
        switch (currIndex) {
        case POS_BOF:
            if (iOffset > 0) // 否则不处理 (<=0 )
                moveTo(iOffset - 1);
            break;
        case POS_EOF:
            if (iOffset < 0)
                moveTo(size() + iOffset);
            break;
        default:
            moveTo(currIndex + iOffset);
        }
        return currIndex;
    }

    /**
     * 移动游标到起点
     * @param iOffset 偏移量
     * @param iOrigin 起始点（1-首条,2-末尾,其他-当前）
     * @return int
     */
    public int move(int iOffset, int iOrigin) {
        // Origin 1 treats the offset as an absolute index. Origin 2 with a positive offset goes to
        // EOF; with a negative offset it counts from the last element, so size 5 and offset -1
        // gives index 3. Any other origin is relative to the cursor. An offset of 0 leaves the
        // cursor unchanged for every origin.
        if (iOffset == 0)
			return currIndex;
        switch (iOrigin) {
        case 1:
            moveTo(iOffset);
            break;
        case 2: {
            if (iOffset > 0)
                currIndex = POS_EOF;
            else {
                int iSize = size();
                if (iSize == 0)
                    currIndex = POS_BOF;
                else
                    moveTo(iSize - 1 + iOffset);
            }
            break;
        }

        default:
			move(iOffset);
        }
        return currIndex;
    }

    /**
     * 当前记录
     * @return BaseObj
     */
    public BaseObj getCurrent() {
        // At BOF or EOF the negative index makes getAt log an error and return null.
        BaseObj obj = getAt(currIndex) ;
        return obj ;
    }

    /**
     * 说明: 增加一个新元素（当前处理模式必须为普通模式）
     *
     * @return obj
     *
     * @throws WCMException
     */
    public final BaseObj addNew() throws WCMException {
        // The new element only exists in objNew until update adds it. On a creation failure the
        // mode is reset to normal before rethrowing.
        if (currMode != MODE_NORM)
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label15", "\u5f53\u524d\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u65b0\u589e\u5143\u7d20(") + getClass().getName()
							+ ".addNew)");
        try {
            objNew = BaseObj.createNewInstance(this.getElementClass());
            currMode = MODE_ADD;
            return objNew;
        } catch (Exception ex) {
            currMode = MODE_NORM;
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label16", "\u521b\u5efa\u65b0\u5143\u7d20\u65f6\u5931\u8d25\uff08") + getClassName(false)
							+ ".addNew\uff09", ex);
        }
    }

    /**
     * 添加一个新的元素到集合
     * @param obj
     * @throws WCMException
     */
    public synchronized boolean addElement(BaseObj obj) throws WCMException {
        // An element that is not yet a valid instance is inserted into the database first. An
        // already listed ID returns false. Cached collections leave buffering to the shared cache;
        // otherwise the element is put in the private buffer. The cursor moves to the new last
        // position.
        if (obj == null)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label17", "\u6307\u5b9a\u6dfb\u52a0\u7684\u5143\u7d20\u4e3a\u7a7a(")
							+ getClass().getName() + ".addElement)");
        try {
            if (!obj.isValidInstance())
                obj.insert();
            else if (indexOf(obj.getId()) >= 0)
                // 已经添加了，不在添加
                return false;
            // 对象的IDs集合列表
            vIdList.addElement(new Integer(obj.getId()));
            if (!isCached()) {
                Hashtable objsBuffer = getObjsBuffer();
                objsBuffer.put(obj.getKey(), obj);
            }
            currIndex = size() - 1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label18", "\u6dfb\u52a0\u5143\u7d20\u5230\u96c6\u5408\u65f6\u5931\u8d25\uff08") + getClass().getName()
							+ ".addElement).", e);
        }
    }

    /**
     * 添加一个新的元素到集合的指定位置
     * @param obj
     * @param index
     * @throws WCMException
     */
    public synchronized boolean addElement(BaseObj obj, int index) throws WCMException {
        if (obj == null)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label17", "\u6307\u5b9a\u6dfb\u52a0\u7684\u5143\u7d20\u4e3a\u7a7a(")
							+ getClass().getName() + ".addElement)");
        // An index at or past the end falls back to appending. Otherwise the ID is inserted at the
        // index, later IDs shift right by one and the cursor lands on the new element.
        if (this.size() <= index) {
            return addElement(obj);
        }
        try {
            if (!obj.isValidInstance())
                obj.insert();
            else if (indexOf(obj.getId()) >= 0)
                // 已经添加了，不在添加
                return false;
            // 对象的IDs集合列表
            vIdList.add(index, new Integer(obj.getId()));
            if (!isCached()) {
                Hashtable objsBuffer = getObjsBuffer();
                objsBuffer.put(obj.getKey(), obj);
            }
            this.currIndex = index;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label18", "\u6dfb\u52a0\u5143\u7d20\u5230\u96c6\u5408\u65f6\u5931\u8d25\uff08") + getClass().getName()
							+ ".addElement).", e);
        }
    }

    /**
     *更新指定元素
     * @param obj
     * @throws WCMException
     */
    protected void updateElement(BaseObj obj) throws WCMException {
        // Only writes the element's changes. The ID list and buffer are unchanged.
        if (obj == null)
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label19", "\u6307\u5b9a\u66f4\u65b0\u7684\u5143\u7d20\u4e3a\u7a7a(")
							+ getClass().getName() + ".updateElement)");
        obj.update();
    }

    /**
     * 设置新增或修改状态下操作元素的属性
     * @param strProp
     * @param oVal
     * @return
     * @throws WCMException
     */
    public boolean set(String strProp, Object oVal) throws WCMException {
        // In add mode the property goes onto the pending new element, and in edit mode onto the
        // element under the cursor. Normal mode throws.
        switch (currMode) {
        case MODE_ADD:
            if (objNew == null)
				throw new WCMException(1100,
						I18NMessage.get(BaseObjs.class, "BaseObjs.label20", "\u65b0\u589e\u5bf9\u8c61\u4e3a\u7a7a(") + getClass().getName()
								+ ".set)");
            return objNew.setProperty(strProp, oVal);
        case MODE_EDIT: {
            BaseObj oCurBaseObj = getCurrent();
            if (oCurBaseObj == null)
				throw new WCMException(1100,
						I18NMessage.get(BaseObjs.class, "BaseObjs.label21", "\u4fee\u6539\u7684\u5bf9\u8c61\u4e3a\u7a7a(") + getClass().getName()
								+ ".set)");
            return oCurBaseObj.setProperty(strProp, oVal);
        }
        default:
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label22", "\u5f53\u524d\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u4fee\u6539\u5143\u7d20\u5c5e\u6027(")
							+ getClass().getName() + ".set)");
        }
    }

    /**
     * 根据当前操作模式完成集合的更新(注意仅集合类调用)
     * @throws WCMException
     */
    public void update() throws WCMException {
        // In add mode the pending element is inserted and appended. If addElement throws, the mode
        // stays MODE_ADD with objNew kept, so cancelUpdate can still discard it. Edit mode saves
        // the current element and returns to normal.
        switch (currMode) {
        // INSERT_CASE
        case MODE_ADD: {
            addElement(objNew);
            objNew = null;
            currMode = MODE_NORM;
            break;
        }
        // UPDATE_CASE
        case MODE_EDIT: {
            updateElement(getCurrent());
            currMode = MODE_NORM;
            break;
        }
        default:
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label23", "\u975e\u66f4\u65b0\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u6267\u884c\u66f4\u65b0\u64cd\u4f5c(")
							+ getClass().getName() + ".update)");
        }
    }

    /**
     * 从集合内移除指定位置的元素
     * <p>
     * 若bDeleteObjData为false，则只移除元素而不删除已关联的数据库记录
     *
     * @param objR
     * @param objPos
     * @throws WCMException
     */
    protected boolean removeElement(BaseObj objR, int objPos, boolean bDeleteObjData)
            throws WCMException {
        // With bDeleteObjData, the database row is deleted first. For a non-cached element, if its
        // key was not buffered, the method returns false with the ID still listed. Without
        // deletion, only the ID goes and any buffered instance stays. The cursor then points at
        // the element that slid into objPos, or EOF if the last one was removed.
        try {
            if (bDeleteObjData) {
                objR.delete();
                // 非缓存对象，则从缓冲区删除
                if (objR.isCached() == false) {
                    Hashtable objsBuffer = getObjsBuffer();
                    if (objsBuffer.remove(objR.getKey()) == null) {
                        return false;
                    }
                }
            }
            vIdList.removeElementAt(objPos);
            currIndex = objPos >= size() ? POS_EOF : objPos;
            return true;
        } catch (Exception ex) {
            throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label24", "\u4ece\u96c6\u5408\u4e2d\u5220\u9664\u5143\u7d20\u65f6\u5931\u8d25\uff08")
							+ getClass().getName() + ".removeElement).", ex);
        }
    }

    /**
     *从集合内移除指定元素
     * <p>
     * bDeleteObjData为true时同时删除该元素保存的数据库记录
     *
     * @param objR
     * @throws WCMException
     */
    public synchronized boolean remove(BaseObj objR, boolean bDeleteObjData) throws WCMException {
        // The position is found by equals through indexOf(BaseObj), which may load every page.
        if (currMode != MODE_NORM)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label25", "\u975e\u666e\u901a\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u6267\u884c\u5220\u9664\u64cd\u4f5c(")
							+ getClass().getName() + ".remove)");
        int iPos = indexOf(objR);
        if (iPos < 0)
            return false;
        else
            return removeElement(objR, iPos, bDeleteObjData);
    }

    /**
     *从集合内移除指定元素
     * <p>
     * 彻底删除该元素保存的数据库记录
     *
     * @param objR
     * @throws WCMException
     */
    public synchronized boolean remove(BaseObj objR) throws WCMException {
        return remove(objR, true);
    }

    /**
     * 从集合中删除指定ID的元素
     * @param id 元素编号
     * @throws WCMException
     * @return boolean
     */
    public synchronized boolean remove(int id, boolean bDeleteObjData) throws WCMException {
        if (currMode != MODE_NORM)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label25", "\u975e\u666e\u901a\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u6267\u884c\u5220\u9664\u64cd\u4f5c(")
							+ getClass().getName() + ".remove)");
        // The element is loaded through getAt so that removeElement can delete it and drop it from
        // the buffer.
        int iPos = indexOf(id);
        if (iPos < 0)
            return false;
        else
            return removeElement(getAt(iPos), iPos, bDeleteObjData);
    }

    /**
     * 从集合中删除指定ID的元素
     * @param id 元素编号
     * @throws WCMException
     * @return boolean
     */
    public synchronized boolean remove(int id) throws WCMException {
        return remove(id, true);
    }

    /**
     * 从集合中删除当前元素
     * @return boolean
     * @throws WCMException
     */
    public synchronized boolean remove(boolean bDeleteObjData) throws WCMException {
        if (currMode != MODE_NORM)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label25", "\u975e\u666e\u901a\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u6267\u884c\u5220\u9664\u64cd\u4f5c(")
							+ getClass().getName() + ".remove)");

    	// Nothing happens, and false is returned, when the cursor is at BOF/EOF or its element
    	// cannot be loaded.
    	BaseObj objCur = getCurrent();
    	if(objCur == null) {
        	return false;
        }
    	return removeElement(objCur, currIndex, bDeleteObjData);
    }

    /**
     * 从集合中删除当前元素
     * <p>
     * @return boolean
     * @throws WCMException
     */
    public synchronized boolean remove() throws WCMException {
        return remove(true);
    }

    /**
     * 从集合中删除指定位置的元素
     * <p>
     *
     * @param bDeleteObjData
     * @return boolean
     * @throws WCMException
     */
    public synchronized boolean removeAt(int iPos, boolean bDeleteObjData)
            throws WCMException {
        if (currMode != MODE_NORM)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label25", "\u975e\u666e\u901a\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u6267\u884c\u5220\u9664\u64cd\u4f5c(")
							+ getClass().getName() + ".remove)");

        // When no element can be loaded at iPos, the ID is simply dropped and true is returned,
        // without touching the database.
        BaseObj objCur = getAt(iPos);
        if (objCur == null) {
        	vIdList.remove(iPos);
        	return true;
        }
        return removeElement(objCur, iPos, bDeleteObjData);
    }

    /**
     * 从集合中删除指定位置的元素
     * @param iPos 索引号
     * @return boolean
     * @throws WCMException
     */
    public synchronized boolean removeAt(int iPos) throws WCMException {
        return removeAt(iPos, true);
    }

    /**
     * 从集合中删除所有元素
     * @throws WCMException
     */
    public synchronized void removeAll(boolean bDeleteObjData)
            throws WCMException {
        if (currMode != MODE_NORM)
			throw new WCMException(1100,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label25", "\u975e\u666e\u901a\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u6267\u884c\u5220\u9664\u64cd\u4f5c(")
							+ getClass().getName() + ".remove)");

        // Runs from last to first, so each removal leaves the positions still to visit unshifted.
        // Positions whose element cannot be loaded are skipped and keep their IDs.
        if (isEmpty())
            return;
        BaseObj objCur = null;
        for (int i = size() - 1; i >= 0; i--) {
            objCur = getAt(i);

            if (objCur != null)
                removeElement(objCur, i, bDeleteObjData);
        }
    }

    /**
     * 从集合中删除所有元素
     * @throws WCMException
     */
    public synchronized void removeAll() throws WCMException {
        removeAll(true);
    }

    /**
     * 将两个对象的数据集合求并（已存在的元素不重复添加）
     * @param objs 指定合并的对象集合
     * @throws WCMException
     */
    public synchronized void addWith(BaseObjs objs) throws WCMException {
        // Both collections must be the same concrete class. Each element goes through addElement,
        // so unsaved elements are inserted into the database and IDs already present are skipped.
        if (objs != null && !objs.getClass().equals(this.getClass())) {
            throw new WCMException(1100, I18NMessage.get(BaseObjs.class, "BaseObjs.label26", "\u6307\u5b9a\u96c6\u5408\u5bf9\u8c61\u7c7b\u578b\u4e0d\u5339\u914d\uff08")
					+ getClass().getName() + ".addWith\uff09");
        }
        if (objs == null || objs.isEmpty())
            return;
        BaseObj oUnit = null;
        for (int i = 0; i < objs.size(); i++) {
            oUnit = objs.getAt(i);
            if (oUnit != null)
                addElement(oUnit);
        }
    }

    /**
     * 将两个对象的数据集合求差值（objs中出现的对象从当前集合中移除）
     * @throws WCMException
     */
    public synchronized void minusWith(BaseObjs objs) throws WCMException {
        // Matching uses equals, and matched elements are removed from this collection without
        // deleting their database rows.
        if (objs != null && !objs.getClass().equals(this.getClass())) {
            throw new WCMException(1100, I18NMessage.get(BaseObjs.class, "BaseObjs.label26", "\u6307\u5b9a\u96c6\u5408\u5bf9\u8c61\u7c7b\u578b\u4e0d\u5339\u914d\uff08")
					+ getClass().getName() + ".addWith\uff09");
        }
        if (objs == null || objs.isEmpty())
            return;
        BaseObj oUnit = null;
        for (int i = 0; i < objs.size(); i++) {
            oUnit = objs.getAt(i);
            if (oUnit != null) {
                int iPos = indexOf(oUnit);
                if (iPos >= 0)
                    removeAt(iPos, false); // 移除当前集合内当前元素，但不删除该对象数据内容
            }
        }
    }

    /**
     * 集合的ID列表字符串
     * @param splitChar
     * @return String
     */
    public String getIdListAsString(char splitChar) {
        // Skips null slots. Returns null when no ID is present; for example [3, 7] with ';' gives
        // "3;7".
        String ret = null;
        Integer objID = null;
        for (int i = 0; i < vIdList.size(); i++) {
            objID = (Integer) vIdList.elementAt(i);
            if (objID != null) {
                if (ret == null)
                    ret = String.valueOf(objID.intValue());
                else
                    ret += splitChar + String.valueOf(objID.intValue());
            }
        }
        return ret;
    }

    /**
     * 集合的ID列表字符串
     * @return String
     */
    public String getIdListAsString() {
        return getIdListAsString(',');
    }

    /** 生成集合中所有对象的某个属性值，以逗号分隔形成字符串 */
    public String makeFiledValueListAsString(String _sFieldName) {
        // Elements that cannot be loaded are skipped, and the trailing comma is trimmed. An empty
        // collection yields "".
        StringBuilder sbResult = new StringBuilder();
        int nSize = size();
        for (int i = 0; i < nSize; i++) {
            BaseObj obj = this.getAt(i);
            if (obj == null) {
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

    // ====================================================
    // =============== property methods ===================
    // ====================================================

    public synchronized void setFilter(WCMFilter filter) {
        // Only the filter changes; no data is reloaded until open, refresh or another query runs.
        if (this.filter == null)
            this.filter = new WCMFilter();
        this.filter.copy(filter);
    }

    /**
     * Takes effect on the next query built from the filter. The page filter already cached in
     * pageFilterMum keeps its old select.
     */
    public synchronized void setSelect(String strSelect) {
        if (this.filter == null)
            this.filter = new WCMFilter();
        this.filter.setSelect(strSelect);
    }

    public synchronized void setOrder(String strOrder) {
        if (this.filter == null)
            this.filter = new WCMFilter();
        this.filter.setOrder(strOrder);
    }

    /**
     * 生成指定集合对象
     * @param strClassName 集合类名称
     * @return Objs
     * @throws WCMException
     */
    public static BaseObjs createInstance(String strClassName)
            throws WCMException {
        try {
            // The class is loaded by name and then handed to createInstance(Class). A missing
            // class is reported with code 1351, like any instantiation failure.
            return createInstance(Class.forName(strClassName));
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new WCMException(1351,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label28", "\u521b\u5efa\u5bf9\u8c61[") + strClassName
							+ I18NMessage.get(BaseObjs.class, "BaseObjs.label29", "]\u5b9e\u4f8b\u5931\u8d25!"), e);
        }
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor. Any failure, including a
     * class that is not a BaseObjs, is wrapped with code 1351.
     */
    public static BaseObjs createInstance(Class clazz) throws WCMException {
        try {
            return (BaseObjs) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new WCMException(1351,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label28", "\u521b\u5efa\u5bf9\u8c61[") + clazz.getName()
							+ I18NMessage.get(BaseObjs.class, "BaseObjs.label29", "]\u5b9e\u4f8b\u5931\u8d25!"), e);
        }
    }

    protected DBManager getDBManager() throws WCMException {
        // A missing pool and a pool that is not started both raise code 10 before any connection
        // is requested.
        DBManager pool = DBManager.getDBManager();
        if (pool == null)
            throw new WCMException(10,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label30", "DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01"));
        if (!pool.isStarted()) {
            throw new WCMException(10,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label31", "DBManaer\u6ca1\u6709\u542f\u52a8\uff01"));
        }
        return pool;
    }

    /**
     * 将老页面从缓冲目录清除
     *
     * @param iNewPageIndex
     * @return int 被清除的页索引
     */
    private int unloadOldestPage(int iNewPageIndex) {
        // Returns -1 without evicting anything when no ring exists yet. Example: ring [0,1,2] with
        // oldestPageAt 0, loading page 5, evicts page 0, stores 5 in slot 0 and advances
        // oldestPageAt to 1. It then removes the buffered objects at positions 0..19 with size 20.
        if (oldPages == null || oldestPageAt < 0)
            return -1;

        int iOldPageIndex = oldPages[oldestPageAt];
        oldPages[oldestPageAt] = iNewPageIndex; // 将当前页放到堆尾
        oldestPageAt++;
        if (oldestPageAt >= oldPages.length)
            oldestPageAt = 0;

        int iStartPos = getStartPos(iOldPageIndex);

        // 获取id信息 根据id删除
        Object oKey = null;
        int iEndPos = size();
        if (iEndPos > (iStartPos + pageSize))
            iEndPos = iStartPos + pageSize;
        // 清除
        for (int i = iStartPos; i < iEndPos; i++) {
            oKey = vIdList.elementAt(i);
            getObjsBuffer().remove(oKey);
        }
        return iOldPageIndex;
    }

    /**
     *获取当前执行筛选条件下，集合的最超数量(无排序的限制)，
     * <p>
     * 采用复制当前WCMFilter参数，并重新设置select值和清除排序
     *
     * @return int
     * @throws WCMException
     */
    public int getQueryCount() throws WCMException {
        // A collection that is unlimited or below its maxSize already holds every match, so size()
        // is the answer. Otherwise a count over the filter, with the order cleared, gives the full
        // total. The result is 0 if no row comes back.
        int iCount = size();
        if (maxSize <= 0 || (iCount < maxSize)) {
            // 当前对象SIZE没达到最大值时，不在做处理直接返回数组长度。其他情况下需再查询一次数据库
            return iCount;
        } else {
            Connection conn = null;
            Statement stmt = null;
            java.sql.ResultSet rs = null;
            int i = 0;
            String strSQL = "";
            try {
                conn = this.getDBManager().getConnection();

                WCMFilter filter = new WCMFilter(this.filter);
                filter.setSelect("count(" + getDbTableName() + "." + getIdFieldName()
                        + ")");
                // 不需要排序
                filter.setOrder("");
                strSQL = filter.toSQL();
                PreparedStatement pstmt = conn.prepareStatement(strSQL);
                stmt = pstmt;
                this.setParameters(pstmt);
                rs = pstmt.executeQuery();
                if (rs.next())
                    i = rs.getInt(1);
            } catch (java.sql.SQLException ex) {
                throw new WCMException(40,
						I18NMessage.get(BaseObjs.class, "BaseObjs.label32",
								"\u8f7d\u5165\u672c\u6b21\u96c6\u5408\u67e5\u8be2\u7684\u8bb0\u5f55\u6570\u5931\u8d25\uff08") + getClass().getName()
								+ ".loadRecCount)\uff1aSQL=" + strSQL, ex);
            } catch (Exception ex) {
                throw new WCMException(0,
						I18NMessage.get(BaseObjs.class, "BaseObjs.label32",
								"\u8f7d\u5165\u672c\u6b21\u96c6\u5408\u67e5\u8be2\u7684\u8bb0\u5f55\u6570\u5931\u8d25\uff08") + getClass().getName()
								+ ".loadRecCount)\uff1aSQL=" + strSQL, ex);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ey) {
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ey) {
                    }
                }
                if (conn != null)
                    this.getDBManager().freeConnection(conn);

            }
            return i; // 集合数量
        }
    }

    /**
     * Add mode discards the pending element. Edit mode cancels changes on the first min(size,
     * iCount) elements, ignores individual failures and, unlike cancelUpdate, leaves the mode at
     * MODE_EDIT.
     */
    public void cancelUpdateAll(int iCount) {
        if (iCount <= 0)
            return;

        switch (currMode) {
        case MODE_ADD:
            objNew = null;
            currMode = MODE_NORM;
            break;
        case MODE_EDIT: {
            int iM = size();
            if (iM > iCount)
                iM = iCount;
            for (int i = 0; i < iM; i++) {
                try {
                    getAt(i).cancelUpdate();
                } catch (Exception e) {
                }
            }
            break;
        }
        default:
            ;
        }
    }

    public void cancelUpdateAll() {
        cancelUpdateAll(size());
    }

    /**
     * Both add and edit modes return to normal. In edit mode, only the current element's changes
     * are cancelled.
     */
    public void cancelUpdate() {
        switch (currMode) {
        case MODE_ADD:
            objNew = null;
            currMode = MODE_NORM;
            break;
        case MODE_EDIT:
            try {
                BaseObj obj = getCurrent();
                if (obj != null)
                    obj.cancelUpdate();
            } catch (Exception e) {
            }
            currMode = MODE_NORM;
            break;
        default:
            ;
        }
    }

    /**
     * 设置是否加载text字段
     * @param bIsLoadText
     */
    public void setLoadText(boolean bIsLoadText) {
        // Affects only elements created afterwards in loadAObjFromRs.
        this.bIsLoadText = bIsLoadText;
    }

    public boolean reloadSpecailData(String strFrom, String strWhere, String strSelect) throws WCMException {
    	// Cached collections only log an error and report success without querying.
    	if (isCached() ) {
    	    logger.error(I18NMessage.get(BaseObjs.class, "BaseObjs.label33", "\u7f13\u51b2\u5bf9\u8c61\u6267\u884creloadSpecailData!"));
    		return true ;
    	}

    	Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData ismd = null;
		String strSQL = "";
		try {
			WCMFilter filter1 = new WCMFilter();
			// The select always starts with TABLE.ID. Extra fields are upper-cased and added once;
			// a null select or one containing "*" adds nothing. For example, table DOC, ID DOCID
			// and "title, doc.docid" give "DOC.DOCID,TITLE".
			String strFinalSelect = getDbTableName() + "." + getIdFieldName();
			if (strSelect != null && strSelect.toUpperCase().indexOf("*") < 0) {
				ArrayList vecTmp = new ArrayList(20);
				StringTokenizer st = new StringTokenizer(strFinalSelect, ",");
				while (st.hasMoreTokens()) {
					vecTmp.add(st.nextToken().trim().toUpperCase());
				}
				st = new StringTokenizer(strSelect, ",");
				while (st.hasMoreTokens()) {
					String strTmp = st.nextToken().trim().toUpperCase();
					if (vecTmp.indexOf(strTmp) < 0) {
						strFinalSelect = strFinalSelect + "," + strTmp;
						vecTmp.add(strTmp);
					}
				}
				vecTmp.clear();
				vecTmp = null;
			}
			filter1.setSelect(strFinalSelect);
			filter1.setWhere(strWhere);
			// A from text that already mentions the table is used as is; otherwise the table is
			// put first. An empty from means the table alone.
			if (strFrom != null && strFrom.trim().length() > 0) {
				if (strFrom.indexOf(getDbTableName()) >= 0) {
					filter1.setFrom(strFrom);
				} else {
					filter1.setFrom(getDbTableName() + "," + strFrom);
				}
			} else {
				filter1.setFrom(getDbTableName());
			}

			strSQL = filter1.toSQL();
			// 获取系统使用数据库连接对象
			conn = this.getDBManager().getConnection();
			// A plain statement is used, so strWhere is inlined into the SQL text and no
			// parameters are bound.
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strSQL);
			while (rs.next()) {
				if (ismd == null)
					ismd = rs.getMetaData();
				// Only rows whose ID is already listed are kept, and buffered instances are
				// refreshed in place.
				loadAObjFromRs(rs, ismd); // 加载当前对象，并建立索引
			}
		} catch (SQLException ex) {
			throw new WCMException(40,
					I18NMessage.get(BaseObjs.class, "BaseObjs.label34", " \u91cd\u65b0\u88c5\u8f7d\u6307\u5b9a\u7684\u6570\u636e\u5931\u8d25\uff08") + getClass().getName()
							+ ".reloadSpecailData)\uff1aSQL=" + strSQL, ex);
        } catch (Exception ex) // 其他异常
        {
			throw new WCMException(0, I18NMessage.get(BaseObjs.class, "BaseObjs.label35", "\u91cd\u65b0\u88c5\u8f7d\u6307\u5b9a\u7684\u6570\u636e\u5931\u8d25\uff08")
					+ getClass().getName() + ".reloadSpecailData)\uff1aSQL=" + strSQL,
					ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ey) {
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ey) {
            }
            if (conn != null)
                this.getDBManager().freeConnection(conn);

        }
		return true;
	}

	/**
	 * Splits the text on commas into integers and adds each ID, skipping duplicates. No element
	 * data is loaded, and the cursor is reset to 0.
	 */
	public void addElement(String strIDs) {
        int aryIDs[] = CMyString.splitToInt(strIDs, ",");
        int iCount = aryIDs.length;
        if (iCount <= 0)
            return;
        for (int i = 0; i < iCount; i++)
            addElement(aryIDs[i]);
        currIndex = 0;
    }

    /**
     * Each element goes through addElement(BaseObj). A failure on one index is logged and the rest
     * are still added.
     */
    public void addElements(BaseObjs objs) {
        if (objs == null || objs.isEmpty())
            return ;
        int iSize = objs.size();
        for (int i = 0; i < iSize; i++) {
            try {
				addElement(objs.getAt(i));
			} catch (Exception e) {
				logger.warn("Exception to add element![Index=" + i
						+ "]", e);
			}
        }
    }

    /**
     * Registers the ID only; its data loads later through getAt.
     */
    public void addElement(int iId) {
        addElement(new Integer(iId));
    }

	/**
	 * Duplicates are ignored. The buffer and the cursor are not touched.
	 */
	public void addElement(Integer oIDIns) {
		if (vIdList.indexOf(oIDIns) >= 0 ) {
			return ;
		}
		vIdList.addElement(oIDIns);
	}

	/**
	 * Positions at or past the end append. Otherwise a new ID is inserted at objPos and the cursor
	 * moves there; a duplicate leaves everything unchanged.
	 */
	public void addElement(int id, int objPos ) {
		if (size() <= objPos) {
            addElement(id);
        } else {
        	Integer oIDIns = new Integer(id);
        	if (vIdList.indexOf(oIDIns) >= 0 ) {
    			return ;
    		}
        	vIdList.add(objPos, oIDIns) ;
            this.currIndex = objPos;
        }
	}

    /**
     * Looks up the manager by the id "ICachedPOMgr" each time it is called. A null result raises
     * code 10.
     */
    protected static ICachedPOMgr getCachedPOMgr() throws WCMException {
        ICachedPOMgr pomgr = (ICachedPOMgr)DreamFactory.createObjectById( "ICachedPOMgr" ) ;
        if ( pomgr == null ) {
            throw new WCMException( 10 , "ICachedPOMgr Config Error!" ) ;
        }
        return pomgr ;
    }

	/**
	 * 加载某一页的某些字段（存入对象集合中）
	 * @param pageIndex 页索引
	 * @param pageSize 分页大小
	 * @param condition 筛选条件
	 * @param strFields 字段列表
	 * @throws WCMException
	 */
	public void loadObjsOfCurrPage(int pageIndex, int pageSize, WCMFilter condition, String strFields)
    		throws WCMException	{
    	// The count query wraps the condition's select inside count(), so that select must be a
    	// single expression. For example, "DOCID" gives "select count(DOCID) from ...", followed
    	// by the condition's where if one is set.
    	DBManager pool = DBManager.getDBManager();
    	// 查询总数
    	StringBuffer strCount = new StringBuffer("select count(");
    	strCount.append(condition.getSelect()).append(") from ").append(condition.getFrom());
    	if (!CMyString.isEmpty(condition.getWhere())) {
    		strCount.append(" where ").append(condition.getWhere());
    	}
    	int n = pool.sqlExecuteIntQuery(strCount.toString(), condition.getSearchValues());
    	// With no matching rows the collection is left untouched.
    	if (n <= 0) {
    		return ;
    	}
		CPager pager = new CPager(pageSize);
		pager.setItemCount(n);
		pager.setCurrentPageIndex(pageIndex);
		Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 0, iLoadCount = 0;
        boolean isCache = this.isCached() ;
        String idField = this.getIdFieldName() ;
        try {
        	conn = pool.getConnection();
        	stmt = conn.prepareStatement(condition.toSQL());
        	stmt.setFetchSize(pageSize);
        	DBManager.setParameters(stmt, condition);
        	rs = stmt.executeQuery();
        	// From here on size() reports the full total n, even though only one page of IDs is
        	// real.
        	setRecCount(n);
        	while (rs.next()) {
        		i++;
        		// i is the 1-based row number. Rows before the pager's first item add ID_NOT_LOAD
        		// placeholders, so the page's IDs sit at their real positions.
        		if (i < pager.getFirstItemIndex()) {
        			vIdList.add(BaseObjs.ID_NOT_LOAD) ;
        			continue;
        		}
        		int id = rs.getInt(idField);
        		// Cached collections register the ID only. Otherwise each row's element is built
        		// by reflection, loaded by ID with only strFields, and then added.
        		if (isCache == true) {
	        		this.addElement(id);
	        	} else {
	        		BaseObj obj = (BaseObj)this.getElementClass().newInstance();
	        		obj.loadById(id, strFields);
	        		if (obj == null) {
	        			continue;
	        		}
	        		this.addElement(obj);
	        	}

				// Stops once the page is filled. The check runs after adding, so at most pageSize
				// rows are added.
				if (++iLoadCount >= pageSize) {
					break;
				}
			}
        	rs.close();
        	rs = null ;
        }
        catch (Exception e) {
        	// Any failure, including in the loop, is wrapped with code 1100. The finally block
        	// still closes the result set and statement and returns the connection.
        	throw new WCMException(1100, "Failed to Desc!", e);
        }
        finally {
        	if (rs != null) {
				try {
					rs.close();
				}
				catch(Exception e){
					logger.error("Failed to close result", e);
				}
				rs = null;
			}
        	if (stmt != null) {
        		try {
        			stmt.close();
        		}
        		catch(Exception e){
        			logger.error("Failed to close prepared statement", e);
        		}
        		stmt = null;
        	}
        	if (conn != null) {
        		pool.freeConnection(conn);
			}
        }
    }

	/**
	 * -1 means unset. setRecCount ignores negative counts, and clear does not reset this field.
	 */
	private int m_nRecCount = -1 ;
	public void setRecCount( int nCount ) {
	    if ( nCount < 0 )
	        return ;
	    this.m_nRecCount = nCount ;
	}
	/**
	 * Falls back to size() while no count has been set. Once set, the stored total is returned as
	 * is, including 0.
	 */
	public int getRecCount() {
	    if ( m_nRecCount < 0 )
	        return size() ;
	    else
	        return m_nRecCount ;
	}
}
