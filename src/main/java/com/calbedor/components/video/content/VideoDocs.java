/*
 * Loads a paged collection of video documents attached to channels or sites, in two database
 * passes. The open overloads turn channels, sites or a mixed container into a filter over the
 * channel-document table. When exactly one channel or site is involved, they store it in a map
 * that is shared with every VideoDoc built here, then hand off to openVideoDocs. That method
 * counts the matches and builds a pager. It then reads channel-document rows for the current page,
 * skipping documents the user lacks rights to and attaching their video records. When document
 * fields are configured, it runs one DocId query against the document table to fill the same
 * objects. Select fields and the right index must be set before opening, because both are read
 * during the load.
 */
package com.calbedor.components.video.content;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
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

public class VideoDocs extends CMSBaseObjs
{

    private static Logger logger = Logger.getLogger(com.calbedor.components.video.content.VideoDocs.class);
    public static final String DB_TABLE_NAME = "WCMCHNLDOC";
    public static final String ID_FIELD_NAME = "RECID";
    protected String getDbTableName()
    {
        return DB_TABLE_NAME;
    }

    /**
     * Elements of this collection are VideoDoc objects, each built from one channel-document row.
     */
    public Class getElementClass()
    {
        return com.calbedor.components.video.content.VideoDoc.class;
    }

    /**
     * Returns the same column name as ID_FIELD_NAME; loadPrePageDatas reads each row's id through
     * this name, so the ids kept in vIdList are RECID values, not DocIds.
     */
    public String getIdFieldName()
    {
        return "RECID";
    }

    /**
     * The new instance has no current user.
     */
    public BaseObjs newInstance()
        throws Exception
    {
        return new VideoDocs(null);
    }

    /**
     * A right index of -1 switches off the per-document right check in loadPrePageDatas until
     * setRightIndex is called.
     */
    public VideoDocs(User _currUser)
    {
        super(_currUser);
        m_hVideoDocsCache = null;
        m_hPublicCache = new HashMap(2);
        m_nRightIndex = -1;
    }

    public VideoDocs(User _currUser, int _initCapacity, int _incCapacity)
    {
        super(_currUser, _initCapacity, _incCapacity);
        m_hVideoDocsCache = null;
        m_hPublicCache = new HashMap(2);
        m_nRightIndex = -1;
    }

    /**
     * Returns the host recorded by the open overloads. It is null when several channels or sites
     * were opened, or before any open call.
     */
    public BaseChannel getCurrChannelOrSite()
    {
        return (BaseChannel)m_hPublicCache.get(com.calbedor.components.video.content.VideoDoc.KEY_CURR_HOST);
    }

    /**
     * Manual sorting is allowed only for a single opened channel that is not search-only, and
     * whose order-by is blank or mentions DOCORDERPRI in any case. For example, "DocOrderPri desc"
     * gives true, while "CrTime desc" gives false, and a site host always gives false.
     */
    public boolean canSort()
    {
        BaseChannel host = getCurrChannelOrSite();
        if(host == null)
            return false;
        if(host.isSite())
            return false;
        Channel channel = (Channel)host;
        if(channel.isOnlySearch())
            return false;
        String sOrderBy = channel.getOrderBy();
        return sOrderBy == null || (sOrderBy = sOrderBy.trim()).length() <= 0 || sOrderBy.toUpperCase().indexOf("DOCORDERPRI") >= 0;
    }

    public void open(Channels _channels, WCMFilter _filter)
        throws WCMException
    {
        // A null filter from the helper means there is nothing to query, so the collection stays
        // empty.
        WCMFilter hostFilter = DocumentsGetHelper.makeChannelFilter(_channels, _filter, isFromRecycle());
        if(hostFilter == null)
        {
            return;
        } else
        {
            // A host is remembered only when the set holds one channel; with several channels,
            // getCurrChannelOrSite returns null and canSort refuses.
            if(_channels.size() == 1)
                m_hPublicCache.put(com.calbedor.components.video.content.VideoDoc.KEY_CURR_HOST, _channels.getAt(0));
            openVideoDocs(hostFilter);
            return;
        }
    }

    public void open(Channel _channel, WCMFilter _filter)
        throws WCMException
    {
        // Unlike the Channels overload, the host is recorded whenever the filter is built, because
        // there is exactly one channel.
        WCMFilter hostFilter = DocumentsGetHelper.makeChannelFilter(_channel, _filter, true, isFromRecycle());
        if(hostFilter == null)
        {
            return;
        } else
        {
            m_hPublicCache.put(com.calbedor.components.video.content.VideoDoc.KEY_CURR_HOST, _channel);
            openVideoDocs(hostFilter);
            return;
        }
    }

    public void open(WebSite _site, WCMFilter _filter)
        throws WCMException
    {
        WCMFilter hostFilter = DocumentsGetHelper.makeFilter(_site, _filter, true, isFromRecycle());
        if(hostFilter == null)
        {
            return;
        } else
        {
            m_hPublicCache.put(com.calbedor.components.video.content.VideoDoc.KEY_CURR_HOST, _site);
            openVideoDocs(hostFilter);
            return;
        }
    }

    public void open(WebSites _sites, WCMFilter _filter)
        throws WCMException
    {
        WCMFilter hostFilter = DocumentsGetHelper.makeFilter(_sites, _filter, true, isFromRecycle());
        if(hostFilter == null)
        {
            return;
        } else
        {
            // As with Channels, only a one-site set records its site as the current host.
            if(_sites.size() == 1)
                m_hPublicCache.put(com.calbedor.components.video.content.VideoDoc.KEY_CURR_HOST, _sites.getAt(0));
            openVideoDocs(hostFilter);
            return;
        }
    }

    /**
     * Runs the whole load for a ready filter: count, paging, first pass over channel-document
     * rows, then an optional second pass over documents. It returns early, leaving the collection
     * empty, when the count is zero.
     */
    public void openVideoDocs(WCMFilter _filter)
        throws WCMException
    {
        // An empty From clause falls back to the channel-document table, so callers may pass a
        // filter holding only conditions.
        if(CMyString.isEmpty(_filter.getFrom()))
            _filter.setFrom(DB_TABLE_NAME);
        if(logger.isDebugEnabled())
        {
            logger.fatal("openVideoDocs SQL Info:");
            logger.fatal("" + _filter + "\n");
            logger.fatal(CMyMemory.toMemoryInfo());
        }
        DebugTimer aTimer = new DebugTimer();
        aTimer.start();
        // The total count sizes the pager, and loadPrePageDatas later uses it to pad vIdList to
        // full length.
        int nCount = DBManager.getDBManager().sqlExecuteCountQuery(_filter);
        aTimer.stop();
        if(logger.isDebugEnabled())
        {
            logger.fatal("Query Count use [" + aTimer.getTime() + "]ms!");
            logger.fatal(_filter.toCountQueryInfo() + "\n");
            logger.fatal(CMyMemory.toMemoryInfo());
        }
        if(nCount == 0)
            return;
        CPager currPager = new CPager(getPageSize());
        currPager.setItemCount(nCount);
        // The pager works out which item positions belong to the requested page; loadPrePageDatas
        // reads those bounds.
        currPager.setCurrentPageIndex(getCurrPage());
        aTimer.start();
        loadPrePageDatas(_filter, currPager);
        aTimer.stop();
        if(logger.isDebugEnabled())
        {
            logger.fatal("loadPrePageDatas use [" + aTimer.getTime() + "]ms!");
            logger.fatal(CMyMemory.toMemoryInfo());
        }
        // The second pass runs only when rows were loaded and document fields were configured
        // through setSelectFieldsFromDocument or setSelectFields; otherwise only channel-document
        // data is filled.
        if(isEmpty() || m_sSelectFieldsFromDocument == null || m_sSelectFieldsFromDocument.length() == 0)
        {
            return;
        } else
        {
            aTimer.start();
            // The argument passed is one less than the pager's current page index; the same value
            // goes to getStartPos in the SQL builder and in the parameter binder.
            loadPageDocuments(currPager.getCurrentPageIndex() - 1);
            aTimer.stop();
            if(logger.isDebugEnabled())
            {
                logger.fatal("loadPageDocuments use [" + aTimer.getTime() + "]ms!");
                logger.fatal(CMyMemory.toMemoryInfo());
            }
            return;
        }
    }

    /**
     * First pass: walks the channel-document rows in query order. Rows before the page become
     * ID_NOT_LOAD placeholders, and rows inside it become VideoDoc objects. For example, if the
     * pager reports first index 41, last index 60 and count 100, rows 1 to 40 become placeholders
     * and rows 41 to 60 become objects. The loop then stops, and the trailing loop adds 40 more
     * placeholders, so vIdList holds 100 entries.
     */
    private void loadPrePageDatas(WCMFilter _filter, CPager _pager)
        throws WCMException
    {
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        ResultSet rsData = null;
        String strSQL = "";
        WCMFilter loadPreDataFilter = null;
        DebugTimer aTimer = new DebugTimer();
        // vIdList is rebuilt on every load, with room for one entry per counted item.
        vIdList = new Vector(_pager.getItemCount());
        try
        {
            // Reloading is refused while currMode equals 2, with error code 1100.
            if(currMode == 2)
            {
                Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
                throw new WCMException(1100, I18NMessage.get(thisClass, "VideoDocs.label1", "\u7f16\u8f91\u6a21\u5f0f\u4e0b\u4e0d\u5141\u8bb8\u5237\u65b0\u96c6\u5408\uff01") + getClass().getName());
            }
            // The copied filter keeps the caller's conditions but selects only the
            // channel-document columns, so the caller's filter is not changed.
            loadPreDataFilter = makeQueryPreDataFilter(_filter);
            strSQL = loadPreDataFilter.toSQL();
            oConn = getDBManager().getConnection();
            oPreStmt = oConn.prepareStatement(strSQL);
            // The fetch size follows how many rows will be read, capped at MAX_FETCH_SIZE. A
            // negative page size means the whole result, so the item count is used: 250 items give
            // 250, and 5000 items give 1000. A page size of 20 gives 20.
            if(_pager.getPageSize() < 0)
            {
                if(_pager.getItemCount() < MAX_FETCH_SIZE)
                    oPreStmt.setFetchSize(_pager.getItemCount());
                else
                    oPreStmt.setFetchSize(MAX_FETCH_SIZE);
            } else
            if(_pager.getPageSize() < MAX_FETCH_SIZE)
                oPreStmt.setFetchSize(_pager.getPageSize());
            else
                oPreStmt.setFetchSize(MAX_FETCH_SIZE);
            DBManager.setParameters(oPreStmt, loadPreDataFilter);
            aTimer.start();
            rsData = oPreStmt.executeQuery();
            aTimer.stop();
            if(logger.isDebugEnabled())
                logger.fatal(loadPreDataFilter);
            int nCount = 0;
            ResultSetMetaData rsmdData = null;
            do
            {
                if(!rsData.next())
                    break;
                nCount++;
                // nCount is the 1-based position of the row in the result; it is compared with the
                // pager's item bounds.
                if(nCount < _pager.getFirstItemIndex())
                {
                    vIdList.add(ID_NOT_LOAD);
                } else
                {
                    // Metadata is taken once and reused for every row, because all rows come from
                    // the same statement.
                    if(rsmdData == null)
                        rsmdData = rsData.getMetaData();
                    // Each VideoDoc gets the shared map, so every document can reach the host
                    // stored under KEY_CURR_HOST.
                    VideoDoc videoDoc = new VideoDoc(m_hPublicCache);
                    videoDoc.readChnlDocPropertyFromRs(rsData, rsmdData);
                    // The right check runs only when a right index is set, the static switch is
                    // on, and rights are defined on this particular document. Documents without
                    // their own rights pass unchecked.
                    if(m_nRightIndex != -1 && QUERY_ACCORD_DOCUMENT_RIGHT && DocumentAuthServer.isDefineRightOnDocument(videoDoc.getDocId()))
                    {
                        RightValue rightValue = new RightValue();
                        rightValue.load(currUser, Document.OBJ_TYPE, videoDoc.getDocId(), true);
                        if(!hasRight(rightValue))
                        {
                            // Without the right, only the document's creator still sees it
                            String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";
                            String sCrUser = DBManager.getDBManager().sqlExecuteStringQuery("select CrUser from WCMDocument where DocId=?", new int[] {
                                videoDoc.getDocId()
                            });
                            // Rejected rows are taken back out of both the position counter and
                            // the pager's item count. A hidden row therefore uses no page slot,
                            // and the next row takes its place, although the page bounds computed
                            // earlier are kept.
                            if(!currUser.getName().equals(sCrUser))
                            {
                                nCount--;
                                _pager.setItemCount(_pager.getItemCount() - 1);
                                continue;
                            }
                        }
                    }
                    // vIdList records the RECID; the same document appearing through another
                    // channel record gets its own entry.
                    int nId = rsData.getInt(getIdFieldName());
                    vIdList.add(new Integer(nId));
                    // Video records are attached here; a document without any is still kept in the
                    // collection and only logged as a warning.
                    List xvideos = XVideo.findXVideosByDocId(videoDoc.getDocId());
                    if(xvideos.size() > 0)
                        videoDoc.loadXvideos(xvideos);
                    else
                        logger.warn((new StringBuilder()).append("Video Document [DOCID:").append(videoDoc.getDocId()).append("] has no video or thumb!").toString());
                    if(m_oObjsBuffer == null)
                        m_oObjsBuffer = new Hashtable();
                    // The object is stored in two places: the inherited buffer under its own key,
                    // and the DocId map that the second pass uses to find every copy of a
                    // document.
                    m_oObjsBuffer.put(videoDoc.getKey(), videoDoc);
                    putVideoDoc(videoDoc.getDocId(), videoDoc);
                    // Reading stops at the last item of the page, so rows after it are never
                    // fetched.
                    if(nCount >= _pager.getLastItemIndex())
                        break;
                }
            } while(true);
            rsData.close();
            // Pads the id list up to the item count, which may have shrunk through rejected rows,
            // so positions after the page exist but are not loaded.
            for(int i = nCount; i < _pager.getItemCount(); i++)
                vIdList.add(ID_NOT_LOAD);

            // The current index is 0 when elements were loaded and -2 when the collection is
            // empty.
            currIndex = size() <= 0 ? -2 : 0;
        }
        catch(SQLException ex)
        {
            Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
            throw new WCMException(40, I18NMessage.get(thisClass, "VideoDocs.label2", "\u9884\u5148\u8bfb\u5165\u5c0f\u6570\u636e\u53d1\u751f\u6570\u636e\u5e93\u5f02\u5e38\uff08") + getClass().getName() + ".refresh)\uff1a\n" + loadPreDataFilter, ex);
        }
        catch(Exception ex)
        {
            Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
            throw new WCMException(0, I18NMessage.get(thisClass, "VideoDocs.label3", "\u5237\u65b0\u96c6\u5408\u6570\u636e\u65f6\u5931\u8d25\uff08") + getClass().getName() + ".refresh)", ex);
        }
        finally
        {
            try
            {
                // Closing errors are only printed, so they never hide an exception thrown in the
                // try block; the connection is then returned to the manager.
                if(oPreStmt != null)
                    oPreStmt.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if(oConn != null)
                getDBManager().freeConnection(oConn);
        }
    }

    /**
     * A right index of 64 accepts any right value above zero; any other index is passed to
     * RightValue.isHasRight for that index.
     */
    private boolean hasRight(RightValue _rightValue)
    {
        if(m_nRightIndex == 64)
        {
            if(_rightValue.getValue() > 0L)
                return true;
            else
                return false;
        } else
        {
            return _rightValue.isHasRight(m_nRightIndex);
        }
    }

    /**
     * Builds the first-pass filter from a copy of the caller's filter, keeping its conditions but
     * replacing the select list with the channel-document fields.
     */
    private WCMFilter makeQueryPreDataFilter(WCMFilter _filter)
    {
        WCMFilter newFilter = new WCMFilter(_filter);
        String strFrom = _filter.getFrom();
        if(strFrom == null || (strFrom = strFrom.trim()).length() == 0)
            newFilter.setFrom(getDbTableName());
        newFilter.setSelect(m_sSelectFieldsFromChnlDoc);
        return newFilter;
    }

    /**
     * Second pass: fills the loaded VideoDocs from the document table, using one query whose IN
     * list covers the page's positions. It returns false when the page range is empty.
     */
    private boolean loadPageDocuments(int _pageIndex)
        throws WCMException
    {
        // A page size of -1 means everything. It is set permanently to MAX_FETCH_SIZE, and
        // successive pages are loaded until they cover size(). For example, with 2500 elements the
        // loop runs three times, for pages _pageIndex, +1 and +2, when i is 0, 1000 and 2000.
        if(pageSize == -1)
        {
            pageSize = MAX_FETCH_SIZE;
            int nPageIndex = _pageIndex;
            for(int i = 0; i < size(); nPageIndex++)
            {
                loadPageDocuments(nPageIndex);
                i += MAX_FETCH_SIZE;
            }

            return true;
        }
        String strSQL = makeLoadPageDocumentsSQL(_pageIndex);
        if(strSQL == null)
            return false;
        DebugTimer aTimer = new DebugTimer();
        Connection oConn = null;
        PreparedStatement oStmt = null;
        ResultSet rsData = null;
        ResultSetMetaData rsmdData = null;
        try
        {
            oConn = getDBManager().getConnection();
            oStmt = oConn.prepareStatement(strSQL);
            // The result cannot exceed one page, since the IN list holds at most one DocId per
            // position.
            oStmt.setMaxRows(pageSize);
            if(pageSize > MAX_FETCH_SIZE)
                oStmt.setFetchSize(MAX_FETCH_SIZE);
            else
                oStmt.setFetchSize(pageSize);
            // Binds each placeholder in the order makeLoadPageWhere created them; the two methods
            // must cover the same start and end positions.
            setPageDocumentsPreStmtParams(_pageIndex, oStmt);
            aTimer.start();
            rsData = oStmt.executeQuery();
            aTimer.stop();
            if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME)
            {
                logger.debug((new StringBuilder()).append("loadPage[PageSize=").append(pageSize).append("] executeQuery from db use [").append(aTimer.getTime()).append("]ms").toString());
                logger.debug((new StringBuilder()).append("strSQL:").append(strSQL).toString());
            }
            aTimer.start();
            while(rsData.next())
            {
                if(rsmdData == null)
                    rsmdData = rsData.getMetaData();
                // The returned DocId is matched to objects through the DocId map, since rows come
                // back in database order, not page order.
                int nDocId = rsData.getInt("DOCID");
                VideoDoc pVideoDocs[] = getVideoDocs(nDocId);
                // A DocId with no cached objects is logged and skipped, so the remaining rows are
                // still applied.
                if(pVideoDocs == null)
                {
                    Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
                    printErrorInfo(nDocId, strSQL, I18NMessage.get(thisClass, "VideoDocs.label4", "VideoDoc\u7f13\u51b2\u7ef4\u62a4\u6709\u95ee\u9898\uff1f\u6307\u5b9a\u7684DocId\u5bf9\u5e94\u7684VideoDoc\u4e0d\u80fd\u83b7\u5f97\uff01"));
                    continue;
                }
                VideoDoc currObject = pVideoDocs[0];
                // Only the first copy reads the row; further copies of the same document, held
                // through other channel records, take the document properties from it.
                currObject.readFromRs(rsData, rsmdData);
                int nCount = pVideoDocs.length;
                for(int i = 1; i < nCount; i++)
                    pVideoDocs[i].cloneDocumentProperties(currObject);

            }

            aTimer.stop();
            if(logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME)
            {
                logger.debug((new StringBuilder()).append("loadPage[PageSize=").append(pageSize).append("] get data from db use [").append(aTimer.getTime()).append("]ms").toString());
                logger.debug((new StringBuilder()).append("strSQL:").append(strSQL).toString());
            }
            return true;
        }
        catch(SQLException ex)
        {
            Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
            throw new WCMException(40, I18NMessage.get(thisClass, "VideoDocs.label5", "\u88c5\u8f7d\u6307\u5b9a\u9875\u5931\u8d25\uff08") + getClass().getName() + ".loadPage)\uff1aSQL=" + strSQL, ex);
        }
        catch(Exception ex)
        {
            Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
            throw new WCMException(0, I18NMessage.get(thisClass, "VideoDocs.label5", "\u88c5\u8f7d\u6307\u5b9a\u9875\u5931\u8d25\uff08") + getClass().getName() + ".loadPage)\uff1aSQL=" + strSQL, ex);
        }
        finally
        {
            // Result set, statement and connection are each released separately, with errors
            // ignored, so one failed close does not block the others.
            if(rsData != null)
                try
                {
                    rsData.close();
                }
                catch(Exception e) { }
            if(oStmt != null)
                try
                {
                    oStmt.close();
                }
                catch(Exception e) { }
            if(oConn != null)
                getDBManager().freeConnection(oConn);
        }
    }

    /**
     * Logs one problem together with the DocId, the SQL and the whole object buffer, to help track
     * mismatches between the two passes.
     */
    private void printErrorInfo(int _nCurrDocId, String _sCurrSQL, String _sTitle)
    {
        logger.error(_sTitle);
        logger.error((new StringBuilder()).append("DocId:").append(_nCurrDocId).toString());
        logger.error((new StringBuilder()).append("strSQL:").append(_sCurrSQL).toString());
        logger.error((new StringBuilder()).append("m_oObjsBuffer:").append(m_oObjsBuffer).toString());
        logger.error((new StringBuilder()).append("m_oObjsBuffer.size:").append(m_oObjsBuffer.size()).toString());
    }

    /**
     * Binds one DocId for each position from start to end, counting parameters from 1. A position
     * without an object is logged, and the parameter index still advances, so later DocIds stay
     * aligned with their placeholders.
     */
    private void setPageDocumentsPreStmtParams(int _pageIndex, PreparedStatement stmt)
        throws SQLException
    {
        int nStart = getStartPos(_pageIndex);
        int nEnd = getEndPos(nStart);
        if(nStart >= nEnd || nStart < 0)
            return;
        int i = nStart;
        int nParamIndex = 1;
        do
        {
            if(i >= nEnd)
                break;
            VideoDoc videoDoc = (VideoDoc)getAt(i);
            if(videoDoc == null)
            {
                int idAt = getIdAt(i);
                Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
                printErrorInfo(idAt, null, I18NMessage.get(thisClass, "VideoDocs.label6", "setPageDocumentsPreStmtParams\u53d1\u73b0\u7a0b\u5e8f\u9519\u8bef\uff01"));
            } else
            {
                stmt.setInt(nParamIndex, videoDoc.getDocId());
            }
            i++;
            nParamIndex++;
        } while(true);
    }

    /**
     * Assembles the document query as DocId followed by the configured fields, from WCMDOCUMENT,
     * with the DocId IN clause. DocId is always selected because loadPageDocuments reads it to
     * match rows to objects.
     */
    private String makeLoadPageDocumentsSQL(int _pageIndex)
    {
        m_sSelectFieldsFromDocument = (new StringBuilder()).append("DocId,").append(m_sSelectFieldsFromDocument).toString();
        String sFrom = "WCMDOCUMENT";
        String sWhere = makeLoadPageWhere(_pageIndex);
        // The capacity covers the field list, table name and where clause, plus the fixed keywords
        // and spaces.
        StringBuffer sbSQL = new StringBuffer(m_sSelectFieldsFromDocument.length() + sFrom.length() + sWhere.length() + 21);
        sbSQL.append("select ");
        sbSQL.append(m_sSelectFieldsFromDocument);
        sbSQL.append(" from ");
        sbSQL.append(sFrom);
        // An empty where clause (an invalid range) leaves the query without conditions.
        if(sWhere.length() > 0)
        {
            sbSQL.append(" where ");
            sbSQL.append(sWhere);
        }
        return sbSQL.toString();
    }

    /**
     * Produces one placeholder for each position in the page. With a start of 0 and an end of 3,
     * the first "?" is written, then ", ?" is added for positions 1 and 2, giving "DOCID in(?, ?,
     * ?)". An empty or negative range gives an empty string.
     */
    private String makeLoadPageWhere(int _pageIndex)
    {
        int nStart = getStartPos(_pageIndex);
        int nEnd = getEndPos(nStart);
        if(nStart >= nEnd || nStart < 0)
        {
            return "";
        } else
        {
            String sWhere = "DOCID in(";
            for(sWhere = sWhere + "?"; ++nStart < nEnd; sWhere = sWhere + ", ?");
            sWhere = sWhere + ")";
            return sWhere;
        }
    }

    /**
     * Maps a DocId to every VideoDoc that shares it, because the same document can appear through
     * several channel-document records.
     */
    private void putVideoDoc(int _nDocId, VideoDoc videoDoc)
    {
        // The map is created on first use, sized to the page size, or to the id list capacity when
        // the page size is not positive.
        if(m_hVideoDocsCache == null)
            if(pageSize > 0)
                m_hVideoDocsCache = new HashMap(pageSize);
            else
                m_hVideoDocsCache = new HashMap(vIdList.capacity());
        VideoDoc pVideoDocs[] = null;
        Integer iDocIdKey = new Integer(_nDocId);
        pVideoDocs = (VideoDoc[])m_hVideoDocsCache.get(iDocIdKey);
        // A new DocId gets a one-element array. A repeat grows the array by one: two channel
        // records for the same document give an array of length 2.
        if(pVideoDocs == null)
        {
            pVideoDocs = new VideoDoc[1];
            pVideoDocs[0] = videoDoc;
        } else
        {
            int nOldLength = pVideoDocs.length;
            VideoDoc pTemp[] = new VideoDoc[nOldLength + 1];
            if(nOldLength > 0)
                System.arraycopy(pVideoDocs, 0, pTemp, 0, nOldLength);
            pTemp[nOldLength] = videoDoc;
            pVideoDocs = pTemp;
        }
        m_hVideoDocsCache.put(iDocIdKey, pVideoDocs);
    }

    /**
     * Returns every VideoDoc loaded for a DocId, or null when nothing has been cached yet or the
     * id is unknown.
     */
    private VideoDoc[] getVideoDocs(int _nDocId)
    {
        if(m_hVideoDocsCache == null)
        {
            return null;
        } else
        {
            Integer iDocIdKey = new Integer(_nDocId);
            return (VideoDoc[])m_hVideoDocsCache.get(iDocIdKey);
        }
    }

    /**
     * Accepts either channels or sites. Channels are opened directly. Sites are first expanded
     * into the channels that the logged-in user can reach with right index 30. Any other container
     * type is rejected with an exception that names its class.
     */
    public void open(CMSBaseObjs _oSitesOrChannels, WCMFilter _extraFilter)
        throws WCMException
    {
        User loginUser = ContextHelper.getLoginUser();
        int nRightIndex = 30;
        boolean bAdminstrator = loginUser.isAdministrator();
        Channels oQueryChannels = null;
        if(_oSitesOrChannels instanceof Channels)
        {
            open((Channels)_oSitesOrChannels, _extraFilter);
        } else
        {
            if(!(_oSitesOrChannels instanceof WebSites))
            {
                Class thisClass = com.calbedor.components.video.content.VideoDocs.class;
                throw new WCMException(I18NMessage.get(thisClass, "VideoDocs.label7", "\u672a\u77e5\u7684\u6570\u636e\u7c7b\u578b[") + _oSitesOrChannels.getClassName(true) + "]\uff01");
            }
            oQueryChannels = makeChildChannelsWithRightOfSites(loginUser, bAdminstrator, nRightIndex, _oSitesOrChannels);
            open(oQueryChannels, _extraFilter);
        }
    }

    public boolean isFromRecycle()
    {
        return m_bFromRecycle;
    }

    public void setFromRecycle(boolean fromRecycle)
    {
        m_bFromRecycle = fromRecycle;
    }

    /**
     * Prefixes each comma-separated field that has no dot with "WCMCHNLDOC.". For example,
     * "RecId,t.DocId" becomes "WCMCHNLDOC.RecId,t.DocId". A null or blank argument keeps the
     * current list.
     */
    public void setSelectFieldsFromChnlDoc(String _sSelectFieldsFromChnlDoc)
    {
        if(_sSelectFieldsFromChnlDoc == null || (_sSelectFieldsFromChnlDoc = _sSelectFieldsFromChnlDoc.trim()).length() == 0)
        {
            return;
        } else
        {
            String pSelectFields[] = _sSelectFieldsFromChnlDoc.split(",");
            String sAppendPrex = "WCMCHNLDOC.";
            // The prefix length only sizes the buffer; it is counted when a dot appears after the
            // first character of the string.
            int nAppendPrexLength = _sSelectFieldsFromChnlDoc.indexOf('.') <= 0 ? 0 : sAppendPrex.length();
            StringBuffer sbSelectFields = new StringBuffer(_sSelectFieldsFromChnlDoc.length() + nAppendPrexLength * pSelectFields.length);
            for(int i = 0; i < pSelectFields.length; i++)
            {
                if(i > 0)
                    sbSelectFields.append(",");
                if(pSelectFields[i].indexOf('.') < 0)
                    sbSelectFields.append(sAppendPrex);
                sbSelectFields.append(pSelectFields[i]);
            }

            m_sSelectFieldsFromChnlDoc = sbSelectFields.toString();
            return;
        }
    }

    /**
     * The value is stored as given; an empty or null value makes openVideoDocs skip the second
     * pass.
     */
    public void setSelectFieldsFromDocument(String selectFieldsFromDocument)
    {
        m_sSelectFieldsFromDocument = selectFieldsFromDocument;
    }

    public void setSelectFields(String _sSelectFieldFromChnlDoc, String _sSelectFieldsFromDocument)
    {
        setSelectFieldsFromChnlDoc(_sSelectFieldFromChnlDoc);
        setSelectFieldsFromDocument(_sSelectFieldsFromDocument);
    }

    public int getRightIndex()
    {
        return m_nRightIndex;
    }

    /**
     * Setting -1 turns off the per-document right check; 64 makes any positive right value enough.
     */
    public void setRightIndex(int rightIndex)
    {
        m_nRightIndex = rightIndex;
    }

    /**
     * Collects the channels to query for each site. An administrator or the site's creator gets
     * all of the site's channels. Other users get only the channels where AuthServer grants the
     * given right. Null sites are skipped.
     */
    private Channels makeChildChannelsWithRightOfSites(User _loginUser, boolean _bAdminstrator, int _nRightIndex, CMSBaseObjs _sites)
        throws WCMException
    {
        Channels oQueryChannels = new Channels(null, 200, 1);
        int nSize = _sites.size();
        for(int nSiteIndex = 0; nSiteIndex < nSize; nSiteIndex++)
        {
            WebSite site = (WebSite)_sites.getAt(nSiteIndex);
            if(site != null)
            {
                WCMFilter filterChannels = null;
                // When the configured leaf mode is "true" (any case) or "1", only channels with no
                // child channel in the same site are read.
                String sLeafMode = ConfigServer.getServer().getSysConfigValue(sQueryLeafChannelMode, "false");
                if(sLeafMode.equalsIgnoreCase("true") || sLeafMode.equals("1"))
                {
                    // The site id is bound twice, once for the outer channel and once for the
                    // subquery's child check.
                    String sLeafChannelsWhere = "SiteId=? and not exists(select 1 from WCMChannel b where b.SiteId=? and b.ParentId = a.ChannelId)";
                    filterChannels = new WCMFilter("WCMChannel a", sLeafChannelsWhere, "");
                    filterChannels.addSearchValues(site.getId());
                    filterChannels.addSearchValues(site.getId());
                } else
                {
                    String sChannelsWhere = "SiteId = ?";
                    filterChannels = new WCMFilter("", sChannelsWhere, "");
                    filterChannels.addSearchValues(site.getId());
                }
                Channels channels = Channels.openWCMObjs(null, filterChannels);
                if(_bAdminstrator || _loginUser.getName().equals(site.getCrUserName()))
                {
                    // For the first site, the result becomes that site's channel set itself; sites
                    // after it are merged in with addWith.
                    if(nSiteIndex == 0)
                        oQueryChannels = channels;
                    else
                        oQueryChannels.addWith(channels);
                    continue;
                }
                int nChannelsSize = channels.size();
                for(int nChannelIndex = 0; nChannelIndex < nChannelsSize; nChannelIndex++)
                {
                    Channel channel = (Channel)channels.getAt(nChannelIndex);
                    if(channel != null && AuthServer.hasRight(_loginUser, channel, _nRightIndex))
                        oQueryChannels.addElement(channel);
                }

            }
        }

        return oQueryChannels;
    }

    /**
     * Placeholder id for list positions whose records were not read into objects.
     */
    public static final Integer ID_NOT_LOAD;
    private boolean m_bFromRecycle;
    private String m_sSelectFieldsFromDocument;
    /**
     * Default first-pass columns: the record id, channel id, document id and DocChannel, all
     * qualified with the channel-document table.
     */
    private String m_sSelectFieldsFromChnlDoc = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel";
    /**
     * DocId to VideoDoc-array map, filled in the first pass and read in the second.
     */
    private Map m_hVideoDocsCache;
    /**
     * Shared with each VideoDoc; holds the current host under KEY_CURR_HOST.
     */
    private HashMap m_hPublicCache;
    /**
     * Global switch for the per-document right check; it applies to every instance.
     */
    public static boolean QUERY_ACCORD_DOCUMENT_RIGHT = true;
    private int m_nRightIndex;
    /**
     * Upper limit for JDBC fetch sizes, and chunk size for loading everything when the page size
     * is -1.
     */
    public static int MAX_FETCH_SIZE = 1000;
    private static String sQueryLeafChannelMode = "QUERY_LEAF_CHANNEL_MODE";

    static 
    {
        ID_NOT_LOAD = new Integer(0);
    }

}
