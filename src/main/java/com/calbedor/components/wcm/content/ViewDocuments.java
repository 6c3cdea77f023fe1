/*
 * Loads a paged collection of ViewDocument elements from the channel-document link table
 * WCMCHNLDOC, and can also fill each element's document columns from WCMDOCUMENT. An open overload
 * turns a channel, site or collection of them into a filter and records a single host in the
 * public cache that is passed to every element it creates. It then calls openViewDocuments, which
 * counts the matches, reads link rows up to the current page with placeholders around it, and
 * loads document fields for that page by DocId. One document can be linked into several channels,
 * so a DocId maps to an array of elements: the first is read from the database and the rest copy
 * its properties. Two other entry points fill the collection from a TRS result set or from an
 * existing Documents collection, and the select-field setters screen their input before it is
 * spliced into SQL.
 */
package com.calbedor.components.wcm.content;

import com.eprobiti.trs.TRSException;
import com.eprobiti.trs.TRSResultSet;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.domain.DatasWithChnlDocFilterHelper;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.content.trsserver.TRSToWCMFilter;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.InjectSQLHelper;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyMemory;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ViewDocuments extends CMSBaseObjs {
	private static final long serialVersionUID = 7839476804435044166L;
	private static Logger logger = Logger.getLogger(ViewDocuments.class);
    /**
     * Link table behind the collection. It is also the default FROM of query filters and the
     * prefix added to bare select field names.
     */
    public static final String DB_TABLE_NAME = "WCMCHNLDOC";
    /**
     * Key column read into the id list. Each element is identified by its link row, so one
     * document in two channels yields two ids.
     */
    public static final String ID_FIELD_NAME = "RECID";
    /**
     * Passed to every filter-maker call in getHostFilter, so it must be set before open is called
     * to take effect.
     */
    private boolean m_bFromRecycle = false;
    /**
     * 仅允许从WCMDocument表中查询数据。
     */
    private String m_sSelectFieldsFromDocument = "DOCID,DocTitle,DocType,DocKeyWords,DocPeople,SubDocTitle,DocChannel," +
    		"SiteId,DocSource,DocSourceName,CrUser,CrTime";
    /**
     * 仅允许从WCMCHNLDOC表中选择数据。
     */
    private String m_sSelectFieldsFromChnlDoc = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel";
    /**
     * 预先读取的WCMCHNLDOC中RecId的值，若其相应的对象还没有读入内存，则用统一的
     * 标记值ViewDocuments.ID_NOT_LOAD占位，这样集合可以容纳大数据量。
     */
    public static final Integer ID_NOT_LOAD = new Integer(0);
    /**
     * Milliseconds in one minute. openTRSServerViewDocuments logs a warning when its load takes
     * longer than this.
     */
    private static final long ONE_MINUTES = 60000L;
    /**
     * 是否根据当前登录用户对所取得的文档进行权限过滤。
     */
    public static boolean QUERY_ACCORD_DOCUMENT_RIGHT = true;

    /**
     * Upper bound for JDBC fetch sizes and the chunk size used when the page size is -1. It is a
     * public static, so changing it affects every instance.
     */
    public static int MAX_FETCH_SIZE = 500;
    /**
     * Maps a DocId, as an Integer, to every element in this collection with that DocId. Filled by
     * putViewDocument, read by getViewDocuments, and set to null when a count query finds nothing.
     */
    private Map m_hViewDocumentsCache = null;
    /**
     * Handed to each element through createElementInstance. The current host is stored in it under
     * ViewDocument.KEY_CURR_HOST.
     */
    private HashMap m_oPublicCache = new HashMap(2);
    /**
     * 本集合用于判断对象有没有权限的权限索引。
     */
    private int m_nRightIndex = -1;

    /**
     * The current user is kept by the base class and used in loadPrePageDatas for per-document
     * right checks and the creator comparison.
     */
    public ViewDocuments(User _currUser) {
        super(_currUser);
    }

    public ViewDocuments(User _currUser, int _initCapacity, int _incCapacity) {
        super(_currUser, _initCapacity, _incCapacity);
    }

    /**
     * 用于直接打开一个频道或站点中的文档。
     * @param _currUser 当前用户
     * @param _oChannelOrSite 要打开的频道或站点。
     */
    public ViewDocuments(User _currUser, BaseChannel _oChannelOrSite) {
        super(_currUser);
        // Setting the host here makes it visible to canSort before any open call. A later open on
        // a single host overwrites it.
        setCurrChannelOrSite(_oChannelOrSite);
    }

    /**
     * 返回本对象对应的数据表。
     * @return 数据表的名称。
     */
    protected String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 给出集合内部元素的类对象。
     * @return 元素的类对象。
     */
    public Class getElementClass() {
        return ViewDocument.class;
    }

    /**
     * 给出集合内部元素的ID域名称。
     * @return 内部元素ID域名称。
     */
    public String getIdFieldName() {
        return ID_FIELD_NAME;
    }

    /**
     * 用于产生一个本类的新实例。
     * @return 本类的一个新实例。
     */
    public BaseObjs newInstance() throws Exception {
        return new ViewDocuments((User) null);
    }
    /**
     * 取得当前用于确定文档权限与文档详细属性的频道或站点。
     * @return 当前用于确定文档权限与文档详细属性的频道或站点，未设置时为null。
     */
    public BaseChannel getCurrChannelOrSite() {
        // The host is kept in the public cache rather than in a field, so the same map handed to
        // elements carries it. The cast fails if something other than a BaseChannel was stored
        // under the key.
        return (BaseChannel) getPublicCache().get(ViewDocument.KEY_CURR_HOST);
    }

    /**
     * 本方法用于设置当前用于确定文档权限与文档详细属性的频道或站点。
     * @param _oChannelOrSite 当前用于确定文档权限与文档详细属性的频道或站点。
     */
    public void setCurrChannelOrSite(BaseChannel _oChannelOrSite) {
        getPublicCache().put(ViewDocument.KEY_CURR_HOST, _oChannelOrSite);
    }

    /**
     * 文档是否允许被排序。
     */
    public boolean canSort() {
        // Sorting is allowed only for a single ordinary channel whose order-by is empty or
        // mentions DOCORDERPRI, compared case-insensitively. For example "DocOrderPri desc,
        // CrTime" returns true while "CrTime desc" returns false.
        BaseChannel host = getCurrChannelOrSite();
        if (host == null) {
            return false;
        }
        // A site host is never sortable, and any non-site host is assumed to be a Channel by the
        // cast below.
        if (host.isSite()) {
            return false;
        }
        Channel channel = (Channel) host;
        //仅检索频道
        if (channel.isOnlySearch()) {
            return false;
        }
        String sOrderBy = channel.getOrderBy();
        if (sOrderBy != null && (sOrderBy = sOrderBy.trim()).length() > 0
            && sOrderBy.toUpperCase().indexOf("DOCORDERPRI") < 0) //指定了排序字段，且不包含文档排序字段
        {
            return false;
        }
        return true;
    }

    /**
     * 本方法取得本集合中文档对象共用的HashMap，其中以
     * <code>ViewDocument.KEY_CURR_HOST</code>为键存放当前所依托的频道或站点对象。
     * @return 公共缓存对象。
     */
    public HashMap getPublicCache() {
        return m_oPublicCache;
    }

    /**
     * Picks the filter-maker overload by the runtime type of the host; an object matching none of
     * the four types gets the extra filter back unchanged. A null result tells each open overload
     * to return without loading anything.
     */
    protected WCMFilter getHostFilter(Object _hostObject, WCMFilter _filter)
        throws WCMException {
        if (_hostObject instanceof Channels) {
            return m_oFilterMaker.makeChannelFilter((Channels) _hostObject, _filter, isFromRecycle());
        }

        if (_hostObject instanceof Channel) {
            return m_oFilterMaker.makeChannelFilter((Channel) _hostObject,
                            _filter, true, isFromRecycle());
        }

        if (_hostObject instanceof WebSite) {
            return m_oFilterMaker.makeFilter((WebSite) _hostObject, _filter, true, isFromRecycle());
        }

        if (_hostObject instanceof WebSites) {
            return m_oFilterMaker.makeFilter((WebSites) _hostObject, _filter, true, isFromRecycle());
        }
        return _filter;
    }

    /**
     * 读入指定频道集合下的文档，并应用给出的过滤条件。
     * 只有一个频道时，将其设为当前所依托的频道。
     * @param _channels 频道集合
     * @param _filter 扩展过滤条件
     */
    public void open(Channels _channels, WCMFilter _filter)
        throws WCMException {
        // The filter is built before the host is touched, so a null filter leaves both the
        // collection and the current host as they were.
        WCMFilter hostFilter = getHostFilter(_channels, _filter);
        if (hostFilter == null) {
            return;
        }

        // With several channels no single host is stored, so any host recorded earlier stays in
        // the public cache.
        if (_channels.size() == 1) {
            this.getPublicCache().put(ViewDocument.KEY_CURR_HOST, _channels.getAt(0));
        }

        openViewDocuments(hostFilter);
    }

    public void open(Channel _channel, WCMFilter _filter)
        throws WCMException {
        WCMFilter hostFilter = getHostFilter(_channel, _filter);
        if (hostFilter == null) {
            return;
        }

        // A single channel always becomes the host, which canSort then consults.
        this.getPublicCache().put(ViewDocument.KEY_CURR_HOST, _channel);
        openViewDocuments(hostFilter);
    }

    public void open(WebSite _site, WCMFilter _filter)
        throws WCMException {
        WCMFilter hostFilter = getHostFilter(_site, _filter);
        if (hostFilter == null) {
            return;
        }

        // The site becomes the host, so canSort returns false for this collection.
        getPublicCache().put(ViewDocument.KEY_CURR_HOST, _site);
        openViewDocuments(hostFilter);
    }

    public void open(WebSites _sites, WCMFilter _filter)
        throws WCMException {
        WCMFilter hostFilter = getHostFilter(_sites, _filter);
        if (hostFilter == null) {
            return;
        }

        if (_sites.size() == 1) {
            getPublicCache().put(ViewDocument.KEY_CURR_HOST, _sites.getAt(0));
        }

        openViewDocuments(hostFilter);
    }

    /**
     * The filter must describe link rows. Its FROM is set to WCMCHNLDOC when empty, and this
     * changes the caller's filter object as well.
     */
    public void openViewDocuments(WCMFilter _filter)
        throws WCMException {
        if (CMyString.isEmpty(_filter.getFrom())) {
            _filter.setFrom("WCMCHNLDOC");
        }
        if (logger.isDebugEnabled()) {
            logger.fatal("openViewDocuments SQL Info:");
            logger.fatal(_filter + "\n");
            logger.fatal(CMyMemory.toMemoryInfo());
        }
        //通过count查询获取总记录数
        DebugTimer timer = new DebugTimer();
        timer.start();
        // The count sizes the pager and the id list. Rows later dropped by right checks lower the
        // pager's item count but not this local value.
        int nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
        timer.stop();
        if (logger.isDebugEnabled()) {
            logger.fatal("Query Count use [" + timer.getTime() + "]ms!");
            logger.fatal(_filter.toCountQueryInfo() + "\n");
            logger.fatal(CMyMemory.toMemoryInfo());
        }
        // A zero count empties the collection and returns, so nothing is loaded and no page query
        // runs.
        if (nCount == 0) {
            vIdList = new Vector(0);
            if (m_oObjsBuffer != null) {
                m_oObjsBuffer.clear();
            }
            m_hViewDocumentsCache = null;
            currIndex = -2;
            return;
        }
        // The pager maps the collection's page size and current page to item positions. The page
        // index passed on to loadPageDocuments is made zero-based by subtracting one.
        CPager currPager = new CPager(this.getPageSize());
        currPager.setItemCount(nCount);
        currPager.setCurrentPageIndex(this.getCurrPage());
        //为当前页及之前的全部数据获得recid。
        timer.start();
        loadPrePageDatas(_filter, currPager);
        timer.stop();
        if (logger.isDebugEnabled()) {
            logger.fatal("loadPrePageDatas use [" + timer.getTime() + "]ms!");
            logger.fatal(CMyMemory.toMemoryInfo());
        }
        // Skipped when no rows survived or when no document fields are wanted, which leaves the
        // elements with link-table properties only.
        if (!this.isEmpty() && needDocumentFields()) //是否获取Documents表的数据
        {
            //读取页数据。
            timer.start();
            loadPageDocuments(currPager.getCurrentPageIndex() - 1);
            timer.stop();
            if (logger.isDebugEnabled()) {
                logger.fatal("loadPageDocuments use [" + timer.getTime() + "]ms!");
                logger.fatal(CMyMemory.toMemoryInfo());
            }
        }
    }

    /**
     * 子类可以按需求来决定是否需要获取Documents表的数据。
     * 
     * @return boolean
     */
    protected boolean needDocumentFields() {
        // A subclass can override this to skip the WCMDOCUMENT query. By default it depends only
        // on the document field list set through setSelectFieldsFromDocument.
        return !CMyString.isEmpty(this.getSelectFieldsFromDocument());
    }

    /**
     * Runs the link-row query and walks it in order, counting rows. Rows before the page become
     * ID_NOT_LOAD placeholders, rows on the page become elements stored in the buffer and the
     * DocId cache, and the walk stops at the page's last item. The rest of the id list is then
     * padded with placeholders up to the pager's item count. For example, with first and last item
     * indexes 21 and 30 and 95 rows: rows 1 to 20 are placeholders, rows 21 to 30 are loaded, and
     * 65 placeholders follow.
     */
    private void loadPrePageDatas(WCMFilter _filter, CPager _pager)
        throws WCMException {
        DebugTimer aTimer = new DebugTimer();
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        ResultSet rsData = null;
        String strSQL = "";
        WCMFilter loadPreDataFilter = null;

        try {
            //编辑模式下不允许刷新
            if (this.currMode == 2) {
                // The check runs before the id list is replaced, so a rejected refresh keeps the
                // current contents.
                throw new WCMException(1100,
            		I18NMessage.get(ViewDocuments.class, "ViewDocuments.label1", "编辑模式下不允许刷新集合！") +
            		this.getClass().getName());
            }
            // The capacity is the total count, since the list ends up with one entry per counted
            // row, loaded or not.
            vIdList = new Vector(_pager.getItemCount());
            loadPreDataFilter = makeQueryPreDataFilter(_filter);
            strSQL = loadPreDataFilter.toSQL();
            oConn = this.getDBManager().getConnection();
            oPreStmt = oConn.prepareStatement(strSQL);
            // The fetch size is the page size, or the whole count when the page size is negative,
            // capped at MAX_FETCH_SIZE. With a page size of 20 it is 20; with -1 and 1200 rows it
            // is 500.
            if (_pager.getPageSize() < 0) {
                if (_pager.getItemCount() < MAX_FETCH_SIZE) { //ALL
                    oPreStmt.setFetchSize(_pager.getItemCount());
                } else {
                    oPreStmt.setFetchSize(MAX_FETCH_SIZE);
                }
            } else {
                if (_pager.getPageSize() < MAX_FETCH_SIZE) {
                    oPreStmt.setFetchSize(_pager.getPageSize());
                } else {
                    oPreStmt.setFetchSize(MAX_FETCH_SIZE);
                }
            }
            // Binds the values the filter carries for its SQL, so the statement must be built from
            // this same filter object.
            DBManager.setParameters(oPreStmt, loadPreDataFilter);
            aTimer.start();
            rsData = oPreStmt.executeQuery();
            aTimer.stop();
            if (logger.isDebugEnabled()) {
                logger.fatal(loadPreDataFilter);
            }
            int nCount = 0;
            ResultSetMetaData rsmdData = null;
            while (rsData.next()) {
                nCount++;
                // Rows before the page are only counted and held by a placeholder; no element is
                // built and no right check runs for them.
                if (nCount < _pager.getFirstItemIndex()) {
                    vIdList.add(ID_NOT_LOAD);
                    continue;
                }
                // Metadata is fetched once, on the first row that becomes an element.
                if (rsmdData == null) {
                    rsmdData = rsData.getMetaData();
                }

                ViewDocument viewDocument = (ViewDocument) createElementInstance();
                viewDocument.readChnlDocPropertyFromRs(rsData,
                    rsmdData);

                // Per-document rights are checked only when a right index is set, the static
                // switch is on, and rights are defined on that document.
                if (m_nRightIndex != -1
                    && QUERY_ACCORD_DOCUMENT_RIGHT
                    && DocumentAuthServer.isDefineRightOnDocument(viewDocument.getDocId())) {
                    RightValue rightValue = new RightValue();
                    rightValue.load(currUser, Document.OBJ_TYPE,
                        viewDocument.getDocId(), true);
                    // A denied row is still kept when the current user's name equals the
                    // document's CrUser.
                    if (!hasRight(rightValue)) {
                    	String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";
                    	String sCrUser = DBManager.getDBManager().sqlExecuteStringQuery(GET_CRUSER_SQL, new int[]{viewDocument.getDocId()});
                    	if(!currUser.getName().equals(sCrUser)){
	                    	// Dropping a row moves the counter back and shrinks the pager, so the
	                    	// next row is counted in this slot. For example, if the 22nd row is
	                    	// dropped, the row after it is counted as 22.
	                    	nCount--;
	                    	_pager.setItemCount(_pager.getItemCount()-1);
	                        continue;
                    	}
                    }
                }

                // The id comes from the RECID column, so the chnldoc select list must include it;
                // the default list does.
                int nId = rsData.getInt(getIdFieldName());
                vIdList.add(new Integer(nId));
                if (m_oObjsBuffer == null) {
                    m_oObjsBuffer = new Hashtable();
                }
                // Elements go into both the base-class buffer by key and the DocId cache, which
                // realLoadPageDocuments uses to match WCMDOCUMENT rows.
                m_oObjsBuffer.put(viewDocument.getKey(), viewDocument);
                this.putViewDocument(viewDocument.getDocId(), viewDocument);

                //最后一条记录已经设置了。
                if (nCount >= _pager.getLastItemIndex()) {
                    break;
                }
            }
            rsData.close();

            // Pads from the last counted row to the pager's item count, which right checks may
            // have lowered.
            for (int i = nCount; i < _pager.getItemCount(); i++) {
                vIdList.add(ID_NOT_LOAD);
            }

            // -2 is the value used when the collection has no entries, as in the zero-count branch
            // of openViewDocuments.
            currIndex = (size() > 0) ? 0 : -2;
        } catch (SQLException ex) {
            // SQL errors get code 40 and the filter text. Any other failure, including the
            // edit-mode exception above, is wrapped again with code 0.
            throw new WCMException(40,
            	I18NMessage.get(ViewDocuments.class, "ViewDocuments.label2", "预先读入小数据发生数据库异常（") +
            	this.getClass().getName() + ".refresh)：\n" + loadPreDataFilter, ex);
        } catch (Exception ex) {
            throw new WCMException(0,
            	I18NMessage.get(ViewDocuments.class, "ViewDocuments.label3", "刷新集合数据时失败（") +
            	this.getClass().getName() + ".refresh)", ex);
        } finally {
            // Under JDBC, closing the statement also closes its result set. The connection goes
            // back through the DB manager rather than being closed.
            try {
                if (oPreStmt != null) {
                    oPreStmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (oConn != null) {
                this.getDBManager().freeConnection(oConn);
            }
        }
    }

    protected BaseObj createElementInstance()
        throws WCMException {
        // Every element is built with this collection's public cache, which holds the current
        // host.
        return new ViewDocument(this.getPublicCache());
    }

    /**
     * With index 64, any nonzero right value passes. Any other index asks RightValue.isHasRight
     * for that one index.
     */
    private boolean hasRight(RightValue _rightValue) {
        //只要有任一权限，即视为有权限。
        if (m_nRightIndex == 64) {
            return _rightValue.getValue() > 0L;
        } else {
            return _rightValue.isHasRight(m_nRightIndex);
        }
    }

    private WCMFilter makeQueryPreDataFilter(WCMFilter _filter) {
        // The copy leaves the caller's filter untouched. Only the select list is replaced, with
        // the link-table fields, and FROM defaults to WCMCHNLDOC when blank.
        WCMFilter newFilter = new WCMFilter(_filter);

        String strFrom = _filter.getFrom();
        if (strFrom == null || (strFrom = strFrom.trim()).length() == 0) {
            newFilter.setFrom(this.getDbTableName());
        }
        newFilter.setSelect(m_sSelectFieldsFromChnlDoc);
        return newFilter;
    }

    /**
     * A page size of -1 means load everything. The size is set to MAX_FETCH_SIZE for the duration,
     * each recursive call takes the other branch, and the finally block restores -1 even on
     * failure. With 1200 entries and a cap of 500, pages 0, 1 and 2 are loaded; _pageIndex is
     * ignored in this mode.
     */
    private boolean loadPageDocuments(int _pageIndex)
        throws WCMException {
        if (pageSize == -1) { //读入全部
            pageSize = MAX_FETCH_SIZE;
            int nPageIndex = 0;
            try {
                for (int i = 0; i < size(); i += MAX_FETCH_SIZE) {
                    //按MAX_FETCH_SIZE的大小分N次读入。
                    loadPageDocuments(nPageIndex);
                    nPageIndex++;
                }
            } finally {
                pageSize = -1;
            }

            return true;
        } else {
            return realLoadPageDocuments(_pageIndex);
        }

    }

    /**
     * Loads the document columns for one page with a single IN query, copies them into the
     * matching elements, and returns true once the rows are read.
     */
    protected boolean realLoadPageDocuments(int _pageIndex)
        throws WCMException {
        String strSQL = makeLoadPageDocumentsSQL(_pageIndex);

        if (strSQL == null) {
            return false;
        }
        DebugTimer aTimer = new DebugTimer();
        java.sql.Connection oConn = null;
        java.sql.PreparedStatement oStmt = null;
        java.sql.ResultSet rsData = null;
        java.sql.ResultSetMetaData rsmdData = null;
        try {
            oConn = this.getDBManager().getConnection();
            oStmt = oConn.prepareStatement(strSQL);
            // At most one page of rows is read, and the fetch size is the page size capped at
            // MAX_FETCH_SIZE.
            oStmt.setMaxRows(pageSize);
            if (pageSize > MAX_FETCH_SIZE) {
                oStmt.setFetchSize(MAX_FETCH_SIZE);
            } else {
                oStmt.setFetchSize(pageSize);
            }
            // Must use the same page index as the SQL, so the number of bound values equals the
            // number of placeholders.
            setPageDocumentsPreStmtParams(_pageIndex, oStmt);
            aTimer.start();
            rsData = oStmt.executeQuery();
            aTimer.stop();
            if (logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
                logger.debug("loadPage[PageSize=" + pageSize +
                    "] executeQuery from db use [" + aTimer.getTime() +
                    "]ms");
                logger.debug("strSQL:" + strSQL);
            }

            aTimer.start();
            while (rsData.next()) {
                if (rsmdData == null) {
                    rsmdData = rsData.getMetaData();
                }
                // Rows come back in database order, not list order, so each one is matched to its
                // elements by DocId.
                int nDocId = rsData.getInt("DOCID");
                ViewDocument[] pViewDocuments = this.getViewDocuments(nDocId);

                // A DocId with no cached element is logged and skipped rather than failing the
                // page.
                if (pViewDocuments == null) {
                    printErrorInfo(nDocId,
                        strSQL,
                        I18NMessage.get(ViewDocuments.class, "ViewDocuments.label4",
                        "ViewDocument缓冲维护有问题？指定的DocId对应的ViewDocument不能获得！"));
                    continue;
                }

                //第一个对象从结果集读取，其余的从它克隆。
                ViewDocument currObject = pViewDocuments[0];

                currObject.readFromRs(rsData, rsmdData);

                int nCount = pViewDocuments.length;
                for (int i = 1; i < nCount; i++) { //第1个已经读取，不需要克隆。
                    // Copies document properties from the element just read, so every channel
                    // holding the same document shows identical document fields.
                    pViewDocuments[i].cloneDocumentProperties(currObject);
                }
            }
            aTimer.stop();
            if (logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
                logger.debug("loadPage[PageSize=" + pageSize +
                    "] get data from db use [" + aTimer.getTime() +
                    "]ms");
                logger.debug("strSQL:" + strSQL);
            }
            return true;
        } catch (SQLException ex) {
            throw new WCMException(40,
            	I18NMessage.get(ViewDocuments.class, "ViewDocuments.label5", "装载指定页失败（") + this.getClass().getName() +
            	".loadPage)：SQL=" + strSQL, ex);
        } catch (Exception ex) {
            throw new WCMException(0,
            	I18NMessage.get(ViewDocuments.class, "ViewDocuments.label5", "装载指定页失败（") +
            	this.getClass().getName() + ".loadPage)：SQL=" + strSQL, ex);
        } finally {
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception e) {
                }
            }
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (Exception e) {
                }
            }
            if (oConn != null) {
                this.getDBManager().freeConnection(oConn);
            }
        }
    }

    /**
     * Logs the message, DocId, SQL and buffer contents. It calls size on m_oObjsBuffer, so the
     * buffer must be non-null when this runs.
     */
    protected void printErrorInfo(int _nCurrDocId, String _sCurrSQL,
                                  String _sTitle) {
        logger.error(_sTitle);
        logger.error("DocId:" + _nCurrDocId);
        logger.error("strSQL:" + _sCurrSQL);
        logger.error("m_oObjsBuffer:" + this.m_oObjsBuffer);
        logger.error("m_oObjsBuffer.size:" + this.m_oObjsBuffer.size());
    }

    private void setPageDocumentsPreStmtParams(int _pageIndex,
                                               PreparedStatement stmt)
        throws SQLException {
        // Uses the same start and end positions as makeLoadPageWhere. For start 20 and end 30 it
        // binds ten DocIds to parameters 1 to 10.
        int nStart = this.getStartPos(_pageIndex);
        int nEnd = this.getEndPos(nStart);
        if (nStart >= nEnd || nStart < 0) {
            return;
        }

        for (int i = nStart, nParamIndex = 1; i < nEnd; i++, nParamIndex++) {
            ViewDocument viewDocument = (ViewDocument) this.getAt(i);
            // A missing element is logged and still given a value, so every placeholder ends up
            // bound.
            if (viewDocument == null) {
                printErrorInfo(this.getIdAt(i),
                    null,
                    I18NMessage.get(ViewDocuments.class, "ViewDocuments.label6", "setPageDocumentsPreStmtParams发现程序错误！"));

                stmt.setInt(nParamIndex, 0); //设为0，使该位置查不到数据。
            } else {
                stmt.setInt(nParamIndex, viewDocument.getDocId());
            }
        }
    }

    private String makeLoadPageDocumentsSQL(int _pageIndex) {
        // DocId is always selected first because realLoadPageDocuments reads the DOCID column to
        // find elements; the configured fields follow.
        String sSelectFields = "DocId"
                                    + "," + getSelectFieldsFromDocument();
        String sFrom = "WCMDOCUMENT";
        String sWhere = makeLoadPageWhere(_pageIndex,
                                          "DOCID");

        // The 21 added to the capacity leaves room for the 20 characters of keyword text appended
        // below.
        StringBuffer sbSQL = new StringBuffer(sSelectFields.
                                              length()
                                              + sFrom.length() +
                                              sWhere.length() + 21);
        sbSQL.append("select ");
        sbSQL.append(sSelectFields);
        sbSQL.append(" from ");
        sbSQL.append(sFrom);
        // With an empty where part, the statement has no where clause and no parameters are bound
        // for it.
        if (sWhere.length() > 0) {
            sbSQL.append(" where ");
            sbSQL.append(sWhere);
        }

        return sbSQL.toString();
    }

    /**
     * Builds "FIELD in(?, ?, ...)" with one placeholder per position from start to end. For start
     * 0 and end 3 the result is "DOCID in(?, ?, ?)". An empty or negative range yields an empty
     * string.
     */
    protected String makeLoadPageWhere(int _pageIndex,
                                       String _sFieldName) {
        int nStart = this.getStartPos(_pageIndex);
        int nEnd = this.getEndPos(nStart);
        if (nStart >= nEnd || nStart < 0) {
            return "";
        }
        String sWhere = _sFieldName + " in(";
        sWhere += "?";
        for (int i = nStart + 1; i < nEnd; i++) {
            sWhere += ", ?";
        }
        sWhere += ")";
        return sWhere;
    }

    /**
     * Appends an element to the array kept for its DocId by copying into an array one longer, so
     * [a] becomes [a, b]. The map is created lazily, sized by the page size or, for non-positive
     * page sizes, by the id list's capacity.
     */
    private void putViewDocument(int _nDocId, ViewDocument _ViewDocument) {
        if (m_hViewDocumentsCache == null) {
            if (pageSize > 0) {
                m_hViewDocumentsCache = new HashMap(pageSize);
            } else {
                m_hViewDocumentsCache = new HashMap(vIdList.capacity());
            }
        }
        ViewDocument[] pViewDocuments = null;

        Integer iDocIdKey = new Integer(_nDocId);
        pViewDocuments = (ViewDocument[]) this.m_hViewDocumentsCache.get(
            iDocIdKey);
        if (pViewDocuments == null) {
            pViewDocuments = new ViewDocument[1];
            pViewDocuments[0] = _ViewDocument;
        } else {
            int nOldLength = pViewDocuments.length;
            ViewDocument[] pTemp = new ViewDocument[nOldLength + 1];
            if (nOldLength > 0) {
                System.arraycopy(pViewDocuments, 0, pTemp, 0, nOldLength);
            }
            pTemp[nOldLength] = _ViewDocument;
            pViewDocuments = pTemp;
        }
        this.m_hViewDocumentsCache.put(iDocIdKey, pViewDocuments);
    }

    /**
     * 取得文档对应的实际文档对象ViewDocument实例。<br>
     * 说明：一个文档可能放置到多个频道中。此时，m_hViewDocumentsCache映射中对应一个ViewDocument
     * 的数组，保持着此对象在当前集合中的镜像缓冲。
     * @param _nDocId 需要得到所有ViewDocument对象的文档Id。
     * @return 放置的多个该Id对应的文档对象ViewDocument对应的数组，当该文档没有放置在该集合时，返回null。
     */
    protected ViewDocument[] getViewDocuments(int _nDocId) {
        // Returns null both before any element has been cached and for a DocId not in the map.
        if (this.m_hViewDocumentsCache == null) {
            return null;
        }
        Integer iDocIdKey = new Integer(_nDocId);
        return (ViewDocument[]) this.m_hViewDocumentsCache.get(iDocIdKey);

    }

    /**
     * Only channel and site collections are accepted. Any other CMSBaseObjs type raises a
     * WCMException naming its class.
     */
    public void open(CMSBaseObjs _oSitesOrChannels, WCMFilter _extraFilter)
        throws WCMException {
        if (_oSitesOrChannels instanceof Channels) {
            open((Channels) _oSitesOrChannels, _extraFilter);
        } else if (_oSitesOrChannels instanceof WebSites) {
            open((WebSites) _oSitesOrChannels, _extraFilter);
        } else {
            throw new WCMException(I18NMessage.get(ViewDocuments.class, "ViewDocuments.label7", "未知的数据类型[") + _oSitesOrChannels.getClassName(true) + "]！");
        }
    }

    public boolean isFromRecycle() {
        return m_bFromRecycle;
    }

    public void setFromRecycle(boolean fromRecycle) {
        m_bFromRecycle = fromRecycle;
    }

    /**
     * Case-insensitive pattern for the words delete, from, select and where. The non-letter runs
     * around them may be empty, so the words also match inside longer names such as "DocFrom".
     */
    private static final String REG_INJECT_SQL = "(?i)([^a-zA-Z]*(delete|from|select|where)[^a-zA-Z]*)";

    /**
     * Returns false for empty input, and true when the pattern occurs anywhere in the value.
     */
    public static final boolean containsInjectSQL(String _sValue) {
        if (CMyString.isEmpty(_sValue)) {
            return false;
        }
        Pattern oPattern = Pattern.compile(REG_INJECT_SQL);
        Matcher oMatcher = oPattern.matcher(_sValue);
        return oMatcher.find();
    }

    /**
     * 仅允许设置如：ChnlId,RecId,DocId,DocChannel等值。
     * @param _sSelectFieldsFromChnlDoc String
     */
    public void setSelectFieldsFromChnlDoc(String _sSelectFieldsFromChnlDoc) {
        // Blank or null input is ignored, which keeps the current list.
        if (_sSelectFieldsFromChnlDoc == null
            ||
            (_sSelectFieldsFromChnlDoc = _sSelectFieldsFromChnlDoc.trim()).
            length() == 0) {
            return;
        }

        // Validation happens before any prefixing, so a rejected value throws and leaves the
        // stored list unchanged.
        validInjectSQL(_sSelectFieldsFromChnlDoc, DB_TABLE_NAME);

        // Each field without a dot gets the link-table prefix. "RecId,DocId" becomes
        // "WCMCHNLDOC.RecId,WCMCHNLDOC.DocId", and "x.ChnlId,DocId" becomes
        // "x.ChnlId,WCMCHNLDOC.DocId".
        String[] pSelectFields = _sSelectFieldsFromChnlDoc.split(",");
        String sAppendPrex = DB_TABLE_NAME + ".";
        int nAppendPrexLength = 0;
        if (_sSelectFieldsFromChnlDoc.indexOf('.') > 0) {
            nAppendPrexLength = sAppendPrex.length();
        }
        StringBuffer sbSelectFields = new StringBuffer(
            _sSelectFieldsFromChnlDoc.length() +
            nAppendPrexLength * pSelectFields.length);
        for (int i = 0; i < pSelectFields.length; i++) {
            if (i > 0) {
                sbSelectFields.append(",");
            }
            if (pSelectFields[i].indexOf('.') < 0) {
                sbSelectFields.append(sAppendPrex);
            }
            sbSelectFields.append(pSelectFields[i]);
        }
        m_sSelectFieldsFromChnlDoc = sbSelectFields.toString();
    }

    public void setSelectFieldsFromDocument(String selectFieldsFromDocument) {
        // The value is stored as given, without prefixes, because makeLoadPageDocumentsSQL selects
        // from WCMDOCUMENT alone and prepends DocId itself.
        validInjectSQL(selectFieldsFromDocument, "WCMDOCUMENT");
        m_sSelectFieldsFromDocument = selectFieldsFromDocument;
    }

    public String getSelectFieldsFromDocument() {
        return m_sSelectFieldsFromDocument;
    }

    public void setSelectFields(String _sSelectFieldFromChnlDoc,
                                String _sSelectFieldsFromDocument) {
        // The link-table list is set first; if it fails validation, the document list is not
        // touched.
        setSelectFieldsFromChnlDoc(_sSelectFieldFromChnlDoc);
        setSelectFieldsFromDocument(_sSelectFieldsFromDocument);
    }

    public int getRightIndex() {
        return m_nRightIndex;
    }

    /**
     * Index checked by hasRight. -1, the initial value, turns per-document checks off, and 64
     * accepts any right.
     */
    public void setRightIndex(int rightIndex) {
        m_nRightIndex = rightIndex;
    }

    /**
     * 用于构造查询过滤条件的帮助类。
     */
    private DatasWithChnlDocFilterHelper m_oFilterMaker =
        new DatasWithChnlDocFilterHelper();

    /**
     * 设置是否在集合端再按具体的权限进行过滤。
     * @param _loginUser 当前登录用户
     * @param _bNeedWithAuthFilter boolean
     */
    public void setNeedWithAuthFilter(User _loginUser, boolean _bNeedWithAuthFilter) {
        // Forwarded to the filter helper, so it affects the filters built by later open calls.
        m_oFilterMaker.setNeedWithAuthFilter(_loginUser, _bNeedWithAuthFilter);
    }

    /**
     * Fills the collection from a TRS result set for the pager's current page. Earlier slots get
     * placeholders, the cursor moves to the page's first row, and up to a page of rows becomes
     * elements keyed by their recid. Errors are logged, not thrown, and the rest of the id list is
     * padded up to the item count. Unlike loadPrePageDatas, it neither fills the DocId cache nor
     * applies per-document rights.
     */
    public void openTRSServerViewDocuments(TRSResultSet _sTrsRs, TRSToWCMFilter _filter, CPager _sCurrPager) {
        vIdList = new Vector(_sCurrPager.getItemCount());
        if (m_oObjsBuffer == null) {
            m_oObjsBuffer = new Hashtable();
        }
        // Zero-based cursor position of the page's first row; page 3 with a size of 10 gives 20.
        int nStartIndex = (_sCurrPager.getCurrentPageIndex() - 1) *
            _sCurrPager.getPageSize();

        DebugTimer aTimer = new DebugTimer(); //从TRS Server读取数据所用的时间。
        int nCount = 0;
        // Fills the slots before the page; with a first item index of 21 this adds 20
        // placeholders.
        for (; nCount < _sCurrPager.getFirstItemIndex() - 1; nCount++) {
            vIdList.add(ID_NOT_LOAD);
        }
        try {
            int nExecCount = 0;
            aTimer.start();
            /**
             * 第一参数表示第一个结果集，第二个参数表示游标移动的位置（从零开始）。
             */
            _sTrsRs.moveTo(0, nStartIndex); //nStartIndex从0开始
            int nPageSize = _sCurrPager.getPageSize();
            while (nExecCount < nPageSize) {
                nExecCount++;
                nCount++;
                ViewDocument newViewDocument = (ViewDocument) createElementInstance();
                // Each TRS field is mapped to a WCM property through the filter. The id field sets
                // the DocId, and doctitle and doccontent are read with extra arguments. doccontent
                // is also stored as the attribute "doccontent", cut to 200.
                Enumeration enTRSFields = _filter.getTRSFields();
                while (enTRSFields.hasMoreElements()) {
                    String sTRSFieldName = (String) enTRSFields.nextElement();
                    String sWCMFiledName = _filter.getWCMField(sTRSFieldName);
                    if (sTRSFieldName.equalsIgnoreCase(_filter.getIDFieldName())) {
                        newViewDocument.setDocId(_sTrsRs.getInt(sTRSFieldName));
                    } else if (sTRSFieldName.equalsIgnoreCase("doctitle")) {
                        newViewDocument.setPropertyWithString(sWCMFiledName, _sTrsRs.getString(sTRSFieldName, "red"));
                    } else if (sTRSFieldName.equalsIgnoreCase("doccontent")) {
                        newViewDocument.setPropertyWithString(sWCMFiledName, _sTrsRs.getString(sTRSFieldName));
                        newViewDocument.setAttribute("doccontent", _sTrsRs.getStringWithCutsize(sTRSFieldName, 200, "red"));
                    } else {
                        newViewDocument.setPropertyWithString(sWCMFiledName, _sTrsRs.getString(sTRSFieldName));
                    }
                }

                //设置一些特殊字段，否则可能会出错。
                Integer recId = null;
                // A row whose recid cannot be read is skipped: the counter moves back, and the
                // loop ends if there is no next row. The skipped row still counts toward the page
                // size through nExecCount.
                try {
                    int nRecId = _sTrsRs.getInt("recid");
                    recId = new Integer(nRecId);
                } catch (TRSException ex) {
                    nCount--;
                    if (!_sTrsRs.moveNext()) {
                        break;
                    }
                    continue;
                }
                // The link properties are set by hand from TRS fields: chnlid comes from
                // docchannel, followed by docstatus, docorderpri and modal.
                newViewDocument.setChnlDocProperty("recid", recId);
                newViewDocument.setChnlDocProperty("chnlid", new Integer(_sTrsRs.getInt("docchannel")));
                String[] sFields = { "docstatus", "docorderpri", "modal"};
                for (int i = 0, len = sFields.length; i < len; i++) {
                    String sField = sFields[i];
                    newViewDocument.setChnlDocProperty(sField, new Integer(_sTrsRs.getInt(sField)));
                }

                // Unlike the database path, the buffer here is keyed by the recid directly.
                vIdList.add(recId);
                m_oObjsBuffer.put(recId, newViewDocument);
                if (nCount >= _sCurrPager.getLastItemIndex()) {
                    break;
                }
                if (!_sTrsRs.moveNext()) {
                    break;
                }
            }
            aTimer.stop();
        } catch (Exception e) {
            logger.error("load data from trsserver failed.", e);
        }
        // Loads that take more than a minute are logged as warnings.
        if (aTimer.getTime() > ONE_MINUTES) {
            logger.warn("load data from trsserver too long(ms): " +
                        aTimer.getTime());
        }

        // Pads to the item count, so the id list length matches the pager even when fewer rows
        // were read.
        for (; nCount < _sCurrPager.getItemCount(); nCount++) {
            vIdList.add(ID_NOT_LOAD);
        }
    }

    /**
     * Builds one element per Document that has a link row with Modal=1, reading the first such row
     * and then copying the Document's properties onto the element. Documents without one are
     * skipped. An empty collection returns before anything changes, and all queries share one
     * connection.
     */
    public void loadFrom(Documents _documents, String _sSelectFieldsFromChnlDoc)
        throws WCMException {
        int nCount = _documents.size();
        if (nCount <= 0) {
            return;
        }
        if (!CMyString.isEmpty(_sSelectFieldsFromChnlDoc)) {
            validInjectSQL(_sSelectFieldsFromChnlDoc, DB_TABLE_NAME);
        }
        vIdList = new Vector(nCount);
        DBManager dbManager = DBManager.getDBManager();
        Connection oConn = dbManager.getConnection();
        PreparedStatement oPreStmt = null;
        ResultSet rsData = null;

        // The field list is lowercased and gets recid appended when missing, since the id list is
        // read from that column. "docid,chnlid" becomes "docid,chnlid,recid", and an empty list
        // becomes "recid".
        _sSelectFieldsFromChnlDoc = CMyString.showNull(_sSelectFieldsFromChnlDoc,
            "");
        _sSelectFieldsFromChnlDoc = _sSelectFieldsFromChnlDoc.toLowerCase();
        if ( ("," + _sSelectFieldsFromChnlDoc + ",").indexOf(",recid,") < 0) {
            _sSelectFieldsFromChnlDoc = CMyString.isEmpty(_sSelectFieldsFromChnlDoc) ?
                "recid" : _sSelectFieldsFromChnlDoc + ",recid";
        }

        String sQueryChnlDocSQL = "select " + _sSelectFieldsFromChnlDoc +
            " from " +
            "WCMChnlDoc" + " where DocId=?" + " and " +
            "Modal" + "=" + 1;
        try {
            int nSize = _documents.size();
            for (int i = 0; i < nSize; i++) {
                Document document = (Document) _documents.getAt(i);
                if (document != null) {
                    ViewDocument viewDocument = (ViewDocument) createElementInstance();

                    // A new statement is prepared for each document and closed on both branches,
                    // so the finally block only closes what an exception left open.
                    oPreStmt = oConn.prepareStatement(sQueryChnlDocSQL);
                    oPreStmt.setInt(1, document.getId());
                    rsData = oPreStmt.executeQuery();

                    // Only the first matching row is used if several come back.
                    if (rsData.next()) {
                        viewDocument.readChnlDocPropertyFromRs(rsData,
                            rsData.getMetaData());
                        int nId = rsData.getInt(getIdFieldName());
                        vIdList.add(new Integer(nId));
                        if (m_oObjsBuffer == null) {
                            m_oObjsBuffer = new Hashtable();
                        }
                        m_oObjsBuffer.put(viewDocument.getKey(), viewDocument);
                        this.putViewDocument(viewDocument.getDocId(),
                            viewDocument);
                        rsData.close();
                        rsData = null;
                        oPreStmt.close();
                        oPreStmt = null;
                        viewDocument.setProperties(document.getProperties());
                    } else {
                        rsData.close();
                        rsData = null;
                        oPreStmt.close();
                        oPreStmt = null;
                    }

                }
            }

        } catch (Exception e) {
            // Any failure is wrapped in one WCMException; entries added before it stay in the id
            // list.
            throw new WCMException("查询数据失败！", e);
        } finally {
            try {
                if (oPreStmt != null) {
                    oPreStmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (rsData != null) {
                    rsData.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (oConn != null) {
                dbManager.freeConnection(oConn);
            }
        }
    }

    /**
     * Delegates the check to InjectSQLHelper, with the table the fields belong to. On a hit it
     * logs the value with a stack trace showing the caller and throws an unchecked exception, so
     * the setters and loadFrom stop before the value is used.
     */
    private final void validInjectSQL(String _sValue, String _sTableName) {
        if (InjectSQLHelper.containsInjectSelectSQL(_sValue, _sTableName)) {
            logger.error("Inject Select[" + _sValue + "]",
                         new Exception("who call me?"));
            throw new com.sun.star.uno.RuntimeException(
                "Invalid select! Inject?!");
        }
    }

}
