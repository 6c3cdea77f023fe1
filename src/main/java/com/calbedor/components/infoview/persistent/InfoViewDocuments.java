/*
 * Loads pages of channel-document rows for one InfoView and fills each row's element with fields
 * from both the document tables and that InfoView's own data table. getHostFilter builds the row
 * filter from a channel, site or set of them, then limits rows to WCMChnlDoc.DocFlag equal to the
 * InfoView id. For each page, realLoadPageDocuments first lets the parent load document fields,
 * then runs a second query against the InfoView table keyed by DocumentId. The InfoView id must be
 * set before the filter helper is first used, because the helper keeps the id it was created with.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.helper.InfoViewChnlDocFilterHelper;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class InfoViewDocuments extends ViewDocuments {

    public static final String DEFAULT_DOCUMENT_SELECTFIELDS = "DocId,DocTitle,CrTime,CrUser,DocChannel";

    private static Logger logger = Logger.getLogger(InfoViewDocuments.class);
    
    /**
     * 当前InfoView的ID
     */
    private int m_nInfoViewId = 0;

    /**
     * @param infoViewId InfoView ID
     */
    public void setInfoViewId(int infoViewId) {
        m_nInfoViewId = infoViewId;
    }

    /**
     * @return InfoView ID
     */
    public int getInfoViewId() {
        return m_nInfoViewId;
    }

    /**
     * 延迟创建的过滤器辅助对象
     */
    private InfoViewChnlDocFilterHelper m_oInfoViewChnlDocFilterHelper = null;

    /**
     * @return InfoViewChnlDocFilterHelper
     * 
     * @throws WCMException 创建辅助对象失败
     */
    public InfoViewChnlDocFilterHelper getInfoViewChnlDocFilterHelper()
            throws WCMException {
        // The id is read only here, at creation; calling setInfoViewId afterwards leaves the
        // cached helper on the old id.
        if (m_oInfoViewChnlDocFilterHelper == null) {
            m_oInfoViewChnlDocFilterHelper = new InfoViewChnlDocFilterHelper(
                    getInfoViewId());
        }
        return m_oInfoViewChnlDocFilterHelper;
    }

    public InfoViewDocuments(User op) {
        super(op);
    }

    public InfoViewDocuments(User op, int curPage, int pageSize) {
        super(op, curPage, pageSize);
    }

    public static InfoViewDocuments createNewInstance(User op)
            throws WCMException {
        // The result of createInstance is cast, so it must be asked for InfoViewDocuments.class
        // for the cast to hold.
        return (InfoViewDocuments) createInstance(op, InfoViewDocuments.class);
    }

    public BaseObjs newInstance() throws Exception {
        // The new container gets only the current user; paging settings are not carried over.
        return new InfoViewDocuments(currUser);
    }

    /**
     * Rows of this container are channel-document records keyed by RECID, not InfoView table rows.
     */
    protected String getDbTableName() {
        return "WCMCHNLDOC";
    }

    public String getIdFieldName() {
        return "RECID";
    }

    public Class getElementClass() {
        return InfoViewDocument.class;
    }

    /**
     * 根据来源对象（栏目、站点）构造过滤条件，并限定为当前InfoView的文档
     */
    protected WCMFilter getHostFilter(Object objSource, WCMFilter filter)
            throws WCMException {
        // A source of any other type, or null, adds no host condition and leaves the filter passed
        // in unchanged.
        if (objSource != null) {
            if (objSource instanceof Channels) {
                Channels chnls = (Channels) objSource;
                filter = getInfoViewChnlDocFilterHelper().makeChannelFilter(
                        chnls, filter, isFromRecycle());
            }
            else if (objSource instanceof Channel) {
                Channel chnl = (Channel) objSource;
                filter = getInfoViewChnlDocFilterHelper()
                        .makeChannelFilter(chnl, filter, true, isFromRecycle());
            }
            else if (objSource instanceof WebSite) {
                WebSite site = (WebSite) objSource;
                filter = getInfoViewChnlDocFilterHelper().makeFilter(site,
                        filter, true, isFromRecycle());
            }
            else if (objSource instanceof WebSites) {
                WebSites sites = (WebSites) objSource;
                filter = getInfoViewChnlDocFilterHelper().makeFilter(sites,
                        filter, true, isFromRecycle());
            }
        }
        // The InfoView limit is applied after the host filter is built. For example, a where of
        // "DocChannel=?" becomes "DocChannel=? and WCMChnlDoc.DocFlag=?", with the InfoView id as
        // the value for the new trailing placeholder.
        if (getInfoViewId() > 0) {
            // The helper can return null, or no source was given, so an empty filter is created to
            // carry the DocFlag condition.
            if (filter == null) {
                filter = new WCMFilter();
            }

            String strWhere = "";
            if (!CMyString.isEmpty(filter.getWhere())) {
                strWhere = filter.getWhere() + " and ";
            }
            filter.setWhere(strWhere + "WCMChnlDoc.DocFlag=?");
            filter.addSearchValues(getInfoViewId());
        }

        return filter;
    }

    /**
     * @return boolean 是否需要从WCMDocument表取属性
     */
    protected boolean needDocumentFields() {
        // Reports true whenever InfoView fields are wanted as well, so code that checks this also
        // treats the document rows as needed in that case.
        return super.needDocumentFields() || needInfoViewFields();
    }

    /**
     * @return boolean 是否需要读取InfoView属性字段
     */
    private boolean needInfoViewFields() {
        // Both conditions are required: a positive InfoView id names the table, and a non-empty
        // field list gives something to select.
        return getInfoViewId() > 0
                && !CMyString.isEmpty(getSelectFieldsFromInfoView());
    }

    /**
     * 创建对应得对像
     */
    protected BaseObj createElementInstance() throws WCMException {
        return new InfoViewDocument(getPublicCache());
    }

    /**
     * 读取所有符合IDS的WCMDocument属性字段到容器的子对像中。 子类可以override该方法以实现从其他表读取特有的属性字段的功能
     */
    protected boolean realLoadPageDocuments(int pageIndex) throws WCMException {
        // Must run first, because both the parent load and needInfoViewFields depend on the field
        // lists it may fill.
        prepareSelectFields();
        boolean isSucc = true;
        //父读取:WCMCHNLDOC+WCMDocument
        if (super.needDocumentFields()) {
            isSucc = super.realLoadPageDocuments(pageIndex);
        }
        // Short-circuit: when the parent load fails, the InfoView query is not run and false is
        // returned.
        isSucc = isSucc && realLoadInfoViewDocuments(pageIndex);
        return isSucc;
    }

    /**
     * 未指定字段时，按InfoView的概览字段拆分出WCMDocument字段和InfoView字段
     */
    private void prepareSelectFields() throws WCMException {
        // Only when the caller has set neither list is the default used: the InfoView's outline
        // fields, split into document fields (tmp[0]) and InfoView table fields (tmp[1]).
        if (CMyString.isEmpty(getSelectFieldsFromDocument())
                && CMyString.isEmpty(getSelectFieldsFromInfoView())) {
            InfoView objInfoView = InfoView.findById(getInfoViewId());
            String strInfoViewTblName = getInfoViewTableName();
            String[] tmp = InfoViewHelper.splitSelectFields(objInfoView
                    .getOutlineDBFields(), strInfoViewTblName);
            setSelectFieldsFromDocument(CMyString.showNull(tmp[0]));
            setSelectFieldsFromInfoView(CMyString.showNull(tmp[1]));
        }
    }

    /**
     * 读取当前页文档在InfoView数据表中的属性字段到容器的子对像中。
     * 
     * @param pageIndex
     *            要读取的页的Indx
     * 
     * @return boolean 是否读取成功
     * 
     * @throws WCMException
     *             当读取SQL执行出错
     */
    private boolean realLoadInfoViewDocuments(int pageIndex)
            throws WCMException {
        if (!needInfoViewFields()) {
            return true;
        }
        // The builder prepends the id columns to the InfoView field list, so each row carries the
        // DocumentId that is read below.
        String strSQL = makeLoadPageInfoViewDocumentsSQL(pageIndex);

        if (strSQL == null) {
            return false;
        }
        DebugTimer timer = new DebugTimer();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;

        try {
            conn = getDBManager().getConnection(); //取得数据库连接
            stmt = conn.prepareStatement(strSQL); //预编译用户的查询SQL

            //设置每页的记录数 把分页功能交给SQL处理
            stmt.setMaxRows(pageSize);

            //设置处理数据量的大小
            if (pageSize > MAX_FETCH_SIZE) {
                stmt.setFetchSize(MAX_FETCH_SIZE);
            }
            else {
                stmt.setFetchSize(pageSize);
            }

            // The ? placeholders are bound to the page's document ids before execution.
            setPageInfoViewDocumentsPreStmtParams(pageIndex, stmt);
            timer.start();
            rs = stmt.executeQuery(); //执行查询
            timer.stop();
            // Slow queries are logged only when debug logging is on and the time exceeds
            // DEBUG_USE_TIME.
            if (logger.isDebugEnabled() && timer.getTime() > DEBUG_USE_TIME) {
                logger.debug("loadPage[PageSize=" + pageSize
                        + "] executeQuery from db use [" + timer.getTime() + "]ms");
                logger.debug("strSQL:" + strSQL);
            }

            timer.start();
            ViewDocument[] ds = null;
            ViewDocument docCur = null;
            while (rs.next()) {
                // The metadata is fetched once, on the first row, and reused for every later row.
                if (rsmd == null) {
                    //先取得相关字段的集合
                    rsmd = rs.getMetaData();
                }
               int docId = rs.getInt(getInfoViewIdFieldName());
               // One document id can map to several ViewDocuments on the page. The first reads the
               // row and the rest copy its properties, so the row is parsed once.
               ds = getViewDocuments(docId);
               // A row whose id matches no element is logged and skipped, and loading goes on.
               if (ds == null) {
                   printErrorInfo(docId,
                           strSQL,
                           I18NMessage
                                   .get(
                                           InfoViewDocuments.class,
                                           "InfoViewDocuments.label1",
                                           "ViewDocument缓冲维护有问题？指定的DocId对应的ViewDocument不能获得！"));
                   continue;
               }
               docCur = ds[0];
               docCur.readFromRs(rs, rsmd);
               // 同一文档的其它引用复制已读取的属性
               for (int inner = 1, size = ds.length; inner < size; inner++) {
                   ds[inner].cloneDocumentProperties(docCur);
               }
            }
            timer.stop();
            if (logger.isDebugEnabled() && timer.getTime() > DEBUG_USE_TIME) {
                logger.debug("loadPage[PageSize=" + pageSize
                        + "] get data from db use [" + timer.getTime() + "]ms");
                logger.debug("strSQL:" + strSQL);
            }
            return true;
        }
        catch (java.sql.SQLException sqlex) {
            // SQL failures are wrapped with code 40; every other failure gets code 0. Both
            // messages include the SQL text.
            throw new WCMException(40,
                    I18NMessage.get(InfoViewDocuments.class,
                    "InfoViewDocuments.label2", "装载指定页失败（")
                    + getClass().getName() + ".loadPage)：SQL=" + strSQL, sqlex);
        }
        catch (Exception ex) {
            throw new WCMException(0, I18NMessage.get(InfoViewDocuments.class,
                    "InfoViewDocuments.label2", "装载指定页失败（")
                    + getClass().getName() + ".loadPage)：SQL=" + strSQL, ex);
        }
        finally {
            // 关闭ResultSet
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ignore) {
                }
            }
            // 关闭Preparedstatement
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ignore) {
                }
            }
            // 关闭连接
            if (conn != null) {
                // The connection goes back through the DB manager, not Connection.close.
                getDBManager().freeConnection(conn);
            }
        }
    }

    /**
     * 将当前页各文档的DocId设置为查询参数
     * 
     * @param pageIndex
     *            要读取的页的Indx
     * @param stmt
     *            待设置参数的查询
     * 
     * @throws SQLException
     *             设置参数出错
     */
    private void setPageInfoViewDocumentsPreStmtParams(int pageIndex,
            PreparedStatement stmt) throws SQLException {
        int start = getStartPos(pageIndex);
        int end = getEndPos(start);
        // An empty or invalid range binds nothing.
        if (end <= start || start < 0) {
            return;
        }
        ViewDocument docCur = null;
        int dx = 1;
        // dx advances even when an entry is null, so each id stays bound to its own slot. For
        // example, with start=20 and end=30, positions 1..10 receive the ids at indexes 20..29.
        for (int i = start; i < end; i++, dx++) {
            docCur = (ViewDocument) getAt(i);
            if (docCur == null) {
                printErrorInfo(getIdAt(i),
                        null,
                        I18NMessage
                                .get(
                                        InfoViewDocuments.class,
                                        "InfoViewDocuments.label3",
                                        "setPageDocumentsPreStmtParams发现程序错误！"));
                continue;
            }
            stmt.setInt(dx, docCur.getDocId());
        }
    }

    /**
     * 编译成重复使用的PrepareStatement SQL
     * 
     * @param pageIndex
     * 
     * @return String
     */
    private String makeLoadPageInfoViewDocumentsSQL(int pageIndex) {
        // DocumentId and InfoViewId are prepended so that the row's document id is always selected
        // and can be matched to its elements.
        setSelectFieldsFromInfoView(getInfoViewIdFieldName() + "," + "InfoViewId"
                + "," + getSelectFieldsFromInfoView());
        String strTblName = getInfoViewTableName();
        String strWhere = makeLoadPageWhere(pageIndex, getInfoViewIdFieldName());
        // The capacity is an estimate: "select " (7), " from " (6) and " where " (7) add up to 20
        // characters, plus 1.
        StringBuffer sbSQL = new StringBuffer(
                getSelectFieldsFromInfoView().length() + strTblName.length()
                        + strWhere.length() + 21);
        sbSQL.append("select ");
        sbSQL.append(getSelectFieldsFromInfoView());
        sbSQL.append(" from ");
        sbSQL.append(strTblName);
        // When there is no where text, the statement has no where clause.
        if (strWhere.length() > 0) {
            sbSQL.append(" where ");
            sbSQL.append(strWhere);
        }
        return sbSQL.toString();
    }

    /**
     * @return String 数据ID字段名
     */
    private String getInfoViewIdFieldName() {
        return "DocumentId";
    }

    /**
     * @return String InfoView数据表名
     */
    private String getInfoViewTableName() {
        // The table name is derived from the InfoView id, so each InfoView has its own data table.
        return InfoViewConstants.makeTrueTableName(getInfoViewId());
    }

    /**
     * @param selectFieldsFromChnlDoc
     * @param selectFieldsFromDocument
     * @param selectFieldsFromInfoView
     */
    public void setSelectFields(String selectFieldsFromChnlDoc,
            String selectFieldsFromDocument, String selectFieldsFromInfoView) {
        // Setting all three lists here also means prepareSelectFields will not replace them, as
        // long as a document or InfoView list is non-empty.
        setSelectFieldsFromChnlDoc(selectFieldsFromChnlDoc);
        setSelectFieldsFromDocument(selectFieldsFromDocument);
        setSelectFieldsFromInfoView(selectFieldsFromInfoView);
    }

    /**
     * 从InfoView数据表读取的字段
     */
    private String m_sSelectFieldsFromInfoView = null;

    public void setSelectFieldsFromInfoView(String selectFieldsFromInfoView) {
        m_sSelectFieldsFromInfoView = selectFieldsFromInfoView;
    }

    public String getSelectFieldsFromInfoView() {
        return m_sSelectFieldsFromInfoView;
    }

    /**
     * @return String 字符串化
     */
    public String toString() {
        StringBuffer sbBuff = new StringBuffer();
        // Each element is preceded by a newline; an empty container gives an empty string.
        for (int i = 0; i < size(); i++) {
            InfoViewDocument objDoc = (InfoViewDocument) getAt(i);
            sbBuff.append("\n");
            sbBuff.append(objDoc);
        }

        return sbBuff.toString();
    }
}
