/*
 * Builds a paged collection of ViewDocument objects, each holding one channel-document link row
 * plus fields of the linked document. Opening against a channel, site or set of them first gets a
 * host filter from the filter helper and stores a single host in the shared public cache. It then
 * counts matching link rows and reads only link columns for rows up to the end of the current
 * page, with placeholders standing for the rows it does not read. Finally it loads the page's
 * document fields with one IN query keyed by DocId, and a DocId map lets one document row fill
 * every element linking to it. Two other loaders fill the same id list and object buffer from a
 * TRS search result or from a Documents collection.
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

import org.apache.log4j.Logger;

/**
 * Elements are keyed by WCMCHNLDOC.RECID; vIdList gets one entry per matching row in result order,
 * with ID_NOT_LOAD for rows not read, and m_oObjsBuffer holds the elements actually built.
 */
public class ViewDocuments extends CMSBaseObjs {
	private static Logger logger = Logger.getLogger(ViewDocuments.class);
	public static final String DB_TABLE_NAME = "WCMCHNLDOC";

	public static final String ID_FIELD_NAME = "RECID";
	
	/**
	 * Passed as the last argument to each filter-helper call in getHostFilter.
	 */
	private boolean m_bFromRecycle = false;
	/**
	 * Columns read from WCMDOCUMENT in the second loading phase; makeLoadPageDocumentsSQL prepends
	 * DocId. A null or empty value makes needDocumentFields false, so that phase is skipped.
	 */
	private String m_sSelectFieldsFromDocument = "DOCID,DocTitle,DocType,DocKeyWords,DocPeople,SubDocTitle,DocChannel,SiteId,DocSource,DocSourceName,CrUser,CrTime";
	/**
	 * Columns read in the first phase: RecId becomes the element key and DocId links the row to
	 * the document query. setSelectFieldsFromChnlDoc replaces this with table-qualified names.
	 */
	private String m_sSelectFieldsFromChnlDoc = "WCMCHNLDOC.RecId,WCMCHNLDOC.ChnlId,WCMCHNLDOC.DocId,WCMCHNLDOC.DocChannel";

	// placeholder id for positions outside the loaded page
	public static final Integer ID_NOT_LOAD = new Integer(0);

	/**
	 * Threshold for the slow-load warning in openTRSServerViewDocuments.
	 */
	private static final long ONE_MINUTES = 60 * 1000L;
	
	/**
	 * When false, loadPrePageDatas skips per-document right checks even if a right index is set.
	 */
	public static boolean QUERY_ACCORD_DOCUMENT_RIGHT = true;

	/**
	 * Caps the JDBC fetch size in both phases, and is the chunk size loadPageDocuments uses when
	 * paging is off.
	 */
	public static int MAX_FETCH_SIZE = 500;

	/**
	 * Maps a DocId Integer to every loaded ViewDocument with that DocId, in arrival order. One
	 * document can be linked in several channels, so an array may hold several elements. Created
	 * lazily by putViewDocument.
	 */
	private Map m_hViewDocumentsCache = null;

	/**
	 * The same map is handed to every element by createElementInstance, so the host stored under
	 * KEY_CURR_HOST is visible to all of them.
	 */
	private HashMap m_oPublicCache = new HashMap(2);

	/**
	 * -1 disables right filtering in loadPrePageDatas; any other value is checked by hasRight.
	 */
	private int m_nRightIndex = -1;


	public ViewDocuments(User user) {
		super(user);
	}


	public ViewDocuments(User user, int lPageSize, int lCurrPage) {
		super(user, lPageSize, lCurrPage);
	}

	protected String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public Class getElementClass() {
		return ViewDocument.class;
	}

	public String getIdFieldName() {
		return ID_FIELD_NAME;
	}

	public BaseObjs newInstance() throws Exception {
		return new ViewDocuments(null);
	}


	/**
	 * Null unless an open call stored a host. The Channels and WebSites overloads store one only
	 * when the collection has exactly one member.
	 */
	public BaseChannel getCurrChannelOrSite() {
		return (BaseChannel) getPublicCache().get(ViewDocument.KEY_CURR_HOST);
	}

	/**
	 * True only for a single channel that is not a site and not search-only, and whose order-by is
	 * blank or contains DOCORDERPRI in any case. For example, "crtime desc" gives false and
	 * "docorderpri desc,crtime" gives true.
	 */
	public boolean canSort() {
		BaseChannel oBaseChannel = getCurrChannelOrSite();
		if (oBaseChannel == null)
			return false;
		if (oBaseChannel.isSite())
			return false;
		Channel oChannel = (Channel) oBaseChannel;
		if (oChannel.isOnlySearch())
			return false;
		String sOrderBy = oChannel.getOrderBy();
		if (sOrderBy == null || sOrderBy.trim().length() <= 0)
			return true;

		sOrderBy = sOrderBy.trim().toUpperCase();
		if (sOrderBy.indexOf("DOCORDERPRI") >= 0)
			return true;
		return false;
	}

	public HashMap getPublicCache() {
		return m_oPublicCache;
	}

	/**
	 * Chooses the helper call by runtime type; the single-channel and site variants pass an extra
	 * true flag. An unrecognised host returns the caller's filter unchanged. A null result makes
	 * each open method return without loading anything.
	 */
	protected WCMFilter getHostFilter(Object oHost, WCMFilter oFilter)
			throws WCMException {
		if (oHost instanceof Channels) {
			return m_oFilterMaker.makeChannelFilter((Channels)oHost, oFilter, isFromRecycle());
		} else if (oHost instanceof Channel) {
			return m_oFilterMaker.makeChannelFilter((Channel)oHost, oFilter, true, isFromRecycle());
		} else if (oHost instanceof WebSite) {
			return m_oFilterMaker.makeFilter((WebSite) oHost, oFilter, true, isFromRecycle());
		} else if (oHost instanceof WebSites) {
			return m_oFilterMaker.makeFilter((WebSites) oHost, oFilter, true, isFromRecycle());
		}
		return oFilter;
	}

	public void open(Channels oChannels, WCMFilter oFilter) throws WCMException {
		WCMFilter oAuthFilter = getHostFilter(oChannels, oFilter);
		if (oAuthFilter == null)
			return;

		// Only a lone channel becomes the current host; with several channels this call stores
		// none.
		if(oChannels.size() == 1)
			getPublicCache().put(ViewDocument.KEY_CURR_HOST,
					oChannels.getAt(0));
		
		openViewDocuments(oAuthFilter);
	}

	public void open(Channel oChannel, WCMFilter oFilter) throws WCMException {
		WCMFilter oAuthFilter = getHostFilter(oChannel, oFilter);
		if (oAuthFilter == null)
			return;
		
		getPublicCache().put(ViewDocument.KEY_CURR_HOST, oChannel);
		
		openViewDocuments(oAuthFilter);
	}

	public void open(WebSite oWebSite, WCMFilter oFilter) throws WCMException {
		WCMFilter oAuthFilter = getHostFilter(oWebSite, oFilter);
		if (oAuthFilter == null)
			return;
		
		getPublicCache().put(ViewDocument.KEY_CURR_HOST, oWebSite);

		openViewDocuments(oAuthFilter);
	}

	public void open(WebSites oWebSites, WCMFilter oFilter) throws WCMException {
		WCMFilter oAuthFilter = getHostFilter(oWebSites, oFilter);
		if (oAuthFilter == null)
			return;

		if(oWebSites.size() == 1)
			getPublicCache().put(ViewDocument.KEY_CURR_HOST,
					oWebSites.getAt(0));
		
		openViewDocuments(oAuthFilter);
	}

	/**
	 * Steps run in order: count, then link rows for the page, then document fields. A zero count
	 * returns before vIdList is rebuilt. An empty From clause defaults to WCMCHNLDOC.
	 */
	public void openViewDocuments(WCMFilter oFilter) throws WCMException {
		if (CMyString.isEmpty(oFilter.getFrom())) {
			oFilter.setFrom(DB_TABLE_NAME);
		}

		if (logger.isDebugEnabled()) {
			logger.fatal("openViewDocuments SQL Info:");
			logger.fatal(oFilter + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		
		DebugTimer dt = new DebugTimer();
		dt.start();
		int lDataCount = DBManager.getDBManager().sqlExecuteCountQuery(oFilter);
		dt.stop();
		
		if (logger.isDebugEnabled()) {
			logger.fatal("Query Count use [" + dt.getTime() + "]ms!");
			logger.fatal(oFilter.toCountQueryInfo() + "\n");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		
		if (lDataCount == 0) {
			return;
		}
		// The pager turns the count, page size and current page into the first and last item
		// positions that loadPrePageDatas uses to bound its read.
		CPager oPager = new CPager(getPageSize());
		oPager.setItemCount(lDataCount);
		oPager.setCurrentPageIndex(getCurrPage());
		dt.start();
		loadPrePageDatas(oFilter, oPager);
		dt.stop();
		
		if (logger.isDebugEnabled()) {
			logger.fatal("loadPrePageDatas use [" + dt.getTime() + "]ms!");
			logger.fatal(CMyMemory.toMemoryInfo());
		}
		
		// isEmpty is checked after the first phase, so the document query is skipped when no link
		// row was loaded.
		if (!isEmpty() && needDocumentFields()) {
			dt.start();
			// The pager's page index is reduced by one for loadPageDocuments, whose unpaged branch
			// counts chunks from 0.
			loadPageDocuments(oPager.getCurrentPageIndex() - 1);
			dt.stop();
			
			if (logger.isDebugEnabled()) {
				logger.fatal("loadPageDocuments use [" + dt.getTime() + "]ms!");
				logger.fatal(CMyMemory.toMemoryInfo());
			}
		}		
	}

	/**
	 * False for a null or empty document field list; elements then carry only link columns.
	 */
	protected boolean needDocumentFields() {
		return !CMyString.isEmpty(getSelectFieldsFromDocument());
	}

	/**
	 * Reads link columns for every row up to the page's last item, so earlier rows are stepped
	 * over on the client. The fetch size is the smaller of MAX_FETCH_SIZE and either the page size
	 * or, when paging is off (negative size), the item count. For example, size 20 gives 20, size
	 * 1000 gives 500, and unpaged with 120 rows gives 120.
	 */
	private void loadPrePageDatas(WCMFilter oFilter, CPager oPager)
			throws WCMException {
		DebugTimer dt = new DebugTimer();
		vIdList = new Vector(oPager.getItemCount());
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet ors2 = null;
		String strSQL = "";
		WCMFilter oNewFilter = null;
		try {
			// Refused with code 1100 while currMode is 2.
			if (currMode == 2) {
				throw new WCMException(
						1100,
						I18NMessage
								.get(
										com.calbedor.components.wcm.content.ViewDocuments.class,
										"ViewDocuments.label1",
										"编辑模式下不允许刷新集合！") + getClass().getName());
			}

			oNewFilter = makeQueryPreDataFilter(oFilter);
			strSQL = oNewFilter.toSQL();
			oConn = getDBManager().getConnection();
			oStmt = oConn.prepareStatement(strSQL);
			if (oPager.getPageSize() < 0) {
				if (oPager.getItemCount() < MAX_FETCH_SIZE) {
					oStmt.setFetchSize(oPager.getItemCount());
				} else {
					oStmt.setFetchSize(MAX_FETCH_SIZE);
				}
			} else {
				if (oPager.getPageSize() < MAX_FETCH_SIZE) {
					oStmt.setFetchSize(oPager.getPageSize());
				} else {
					oStmt.setFetchSize(MAX_FETCH_SIZE);
				}
			}
			DBManager.setParameters(oStmt, oNewFilter);
			dt.start();
			ors2 = oStmt.executeQuery();
			dt.stop();
			if (logger.isDebugEnabled())
				logger.fatal(oNewFilter);
			// l counts rows kept so far, starting at 1. If the first item index is 21, rows 1 to
			// 20 become placeholders without being parsed.
			int l = 0;
			ResultSetMetaData oRsMetaData = null;
			while (ors2.next()) {
				l++;
				if (l < oPager.getFirstItemIndex()) {
					vIdList.add(ID_NOT_LOAD);
					continue;
				}
				if (oRsMetaData == null)
					oRsMetaData = ors2.getMetaData();
				ViewDocument oViewDocument = (ViewDocument) createElementInstance();
				oViewDocument.readChnlDocPropertyFromRs(ors2, oRsMetaData);
				
				// documents without the required right are skipped unless the user created them
				if(m_nRightIndex != -1 && QUERY_ACCORD_DOCUMENT_RIGHT && DocumentAuthServer.isDefineRightOnDocument(oViewDocument.getDocId())) {
					RightValue oRightValue = new RightValue();
					oRightValue.load(currUser, 605, oViewDocument.getDocId(), true);
					if(!hasRight(oRightValue)) {
						String sCrUser = DBManager.getDBManager().sqlExecuteStringQuery("select CrUser from WCMDocument where DocId=?", new int[]{oViewDocument.getDocId()});
						if(!currUser.getName().equals(sCrUser)) {
							// Undoing the increment keeps the page window counted in visible rows,
							// and lowering the item count shortens the trailing padding. For
							// example, dropping one of 50 rows leaves 49 vIdList entries.
							l--;
							oPager.setItemCount(oPager.getItemCount()-1);
							continue;
						}
					}
				}
				
				// Each kept row goes three places: its RECID into vIdList, the element into
				// m_oObjsBuffer under its key, and the element into the DocId map for the document
				// phase.
				int lRecId = ors2.getInt(getIdFieldName());
				vIdList.add(new Integer(lRecId));
				if (m_oObjsBuffer == null) {
					m_oObjsBuffer = new Hashtable();
				}
				m_oObjsBuffer.put(oViewDocument.getKey(), oViewDocument);
				putViewDocument(oViewDocument.getDocId(), oViewDocument);
				// Rows after the page's last item are never fetched.
				if (l >= oPager.getLastItemIndex()) {
					break;
				}
			}
			ors2.close();
			
			// Pads vIdList so its size equals the item count; positions after the page hold
			// placeholders.
			for(int i = l; i < oPager.getItemCount(); i++)
				vIdList.add(ID_NOT_LOAD);
			// Resets the cursor to 0 when size() is positive, otherwise to -2.
			currIndex = size()>0?0:-2;
		} catch (SQLException ex) {
			// SQL failures are wrapped with code 40 and the filter text, other failures with code
			// 0. The finally block closes the statement and returns the connection either way.
			throw new WCMException(
					40,
					I18NMessage
							.get(
									com.calbedor.components.wcm.content.ViewDocuments.class,
									"ViewDocuments.label2",
									"预先读入小数据发生数据库异常（") + getClass().getName()
							+ ".refresh)：\n" + oNewFilter, ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage
							.get(
									com.calbedor.components.wcm.content.ViewDocuments.class,
									"ViewDocuments.label3",
									"刷新集合数据时失败（") + getClass().getName()
							+ ".refresh)", ex);
		} finally {
			try {
				if (oStmt != null)
					oStmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (oConn != null)
				getDBManager().freeConnection(oConn);
		}
		
	}

	/**
	 * Every element shares this collection's public cache map rather than getting its own.
	 */
	protected BaseObj createElementInstance() throws WCMException {
		return new ViewDocument(getPublicCache());
	}

	/**
	 * Index 64 accepts any positive right value; other indexes are tested individually through
	 * isHasRight.
	 */
	private boolean hasRight(RightValue oRightValue) {
		if(m_nRightIndex == 64) {
			return oRightValue.getValue() > 0;
		}
		return oRightValue.isHasRight(m_nRightIndex);
	}

	/**
	 * Builds a new filter from the caller's, fills an empty From with the table name, and sets the
	 * select list on the new filter to the link columns.
	 */
	private WCMFilter makeQueryPreDataFilter(WCMFilter oFilter) {
		WCMFilter oNewFilter = new WCMFilter(oFilter);
		String strFrom = oFilter.getFrom();
		if (strFrom == null || strFrom.trim().length() == 0)
			oNewFilter.setFrom(getDbTableName());
		oNewFilter.setSelect(m_sSelectFieldsFromChnlDoc);
		return oNewFilter;
	}

	/**
	 * When paging is off, pageSize is set to MAX_FETCH_SIZE for good and the method calls itself
	 * for chunks 0, 1, 2 and so on. Each call then goes to realLoadPageDocuments, so 1200 entries
	 * give three chunks. Chunk results are not checked, and this branch returns true.
	 */
	private boolean loadPageDocuments(int pageIndex) throws WCMException {
		if (pageSize == -1) {
			// no paging: load all documents in chunks of MAX_FETCH_SIZE
			pageSize = MAX_FETCH_SIZE;
			int l = 0;
			for (int i = 0; i < size(); i += MAX_FETCH_SIZE, l++) {
				loadPageDocuments(l);
			}
			return true;
		}
		return realLoadPageDocuments(pageIndex);
	}

	/**
	 * One query fetches document fields for every element on the page. Each row's DOCID is looked
	 * up in the DocId map; the first element reads the row and the rest copy its document
	 * properties. A DocId with no map entry is logged and skipped.
	 */
	protected boolean realLoadPageDocuments(int nPageIndex) throws WCMException {
		String strSQL = makeLoadPageDocumentsSQL(nPageIndex);
		if (strSQL == null)
			return false;

		DebugTimer dt = new DebugTimer();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData oRsMetaData = null;
		try {
			conn = getDBManager().getConnection();
			stmt = conn.prepareStatement(strSQL);
			// Rows are capped at one page, and the fetch size at MAX_FETCH_SIZE.
			stmt.setMaxRows(pageSize);
			if (pageSize > MAX_FETCH_SIZE)
				stmt.setFetchSize(MAX_FETCH_SIZE);
			else
				stmt.setFetchSize(pageSize);
			setPageDocumentsPreStmtParams(nPageIndex, stmt);

			dt.start();
			rs = stmt.executeQuery();
			dt.stop();
			// DEBUG_USE_TIME comes from the superclass; timings are logged only above it.
			if (logger.isDebugEnabled() && dt.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadPage[PageSize=" + pageSize
						+ "] executeQuery from db use [" + dt.getTime() + "]ms");
				logger.debug("strSQL:" + strSQL);
			}
			dt.start();
			while (rs.next()) {
				if (oRsMetaData == null)
					oRsMetaData = rs.getMetaData();
				int lDocId = rs.getInt("DOCID");
				ViewDocument[] vds = getViewDocuments(lDocId);
				if (vds == null) {
					printErrorInfo(
									lDocId,
									strSQL,
									I18NMessage
											.get(
													com.calbedor.components.wcm.content.ViewDocuments.class,
													"ViewDocuments.label4",
													"ViewDocument缓冲维护有问题？指定的DocId对应的ViewDocument不能获得！"));
					continue;
				}
				// A document linked three times on the page is read once into the first element
				// and cloned into the other two.
				ViewDocument vd1 = vds[0];
				vd1.readFromRs(rs, oRsMetaData);

				int len = vds.length;
				for (int i = 1; i < len; i++) {
					vds[i].cloneDocumentProperties(vd1);
				}
			}
			dt.stop();
			if (logger.isDebugEnabled() && dt.getTime() > DEBUG_USE_TIME) {
				logger.debug("loadPage[PageSize=" + pageSize
						+ "] get data from db use [" + dt.getTime() + "]ms");
				logger.debug("strSQL:" + strSQL);
			}
			return true;
		} catch (SQLException ex) {
			throw new WCMException(
					40,
					I18NMessage
							.get(
									com.calbedor.components.wcm.content.ViewDocuments.class,
									"ViewDocuments.label5",
									"装载指定页失败（") + getClass().getName()
							+ ".loadPage)：SQL=" + strSQL,
									ex);
		} catch (Exception ex) {
			throw new WCMException(
					0,
					I18NMessage.get(com.calbedor.components.wcm.content.ViewDocuments.class,
									"ViewDocuments.label5",
									"装载指定页失败（") + getClass().getName()
							+ ".loadPage)：SQL=" + strSQL,
									ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}
			if (conn != null)
				getDBManager().freeConnection(conn);
		}
	}

	protected void printErrorInfo(int iDocId, String strSQL, String strMsg) {
		logger.error(strMsg);
		logger.error("DocId:" + iDocId);
		logger.error("strSQL:" + strSQL);
		logger.error("m_oObjsBuffer:" + m_oObjsBuffer);
		logger.error("m_oObjsBuffer.size:" + m_oObjsBuffer.size());
	}

	/**
	 * Binds one DocId per position from start to end, with parameter numbers from 1. This matches
	 * the placeholders makeLoadPageWhere built, because both compute the same range from the page
	 * index. A missing element binds 0, so the placeholder count still lines up.
	 */
	private void setPageDocumentsPreStmtParams(int pageIndex,
			PreparedStatement stmt) throws SQLException {
		int iBeginIndex = getStartPos(pageIndex);
		int iTmp = getEndPos(iBeginIndex);
		// An empty or negative range binds nothing, matching the empty WHERE that
		// makeLoadPageWhere returns for it.
		if (iBeginIndex >= iTmp || iBeginIndex < 0)
			return;

		for (int i = iBeginIndex, l = 1; i < iTmp; i++, l++) {
			ViewDocument vd1 = (ViewDocument) getAt(i);
			if (vd1 == null) {
				printErrorInfo(
								getIdAt(i),
								null,
								I18NMessage
										.get(
												com.calbedor.components.wcm.content.ViewDocuments.class,
												"ViewDocuments.label6",
												"setPageDocumentsPreStmtParams发现程序错误！"));
				stmt.setInt(l, 0);
				continue;
			}
			int lDocId = vd1.getDocId();
			stmt.setInt(l, lDocId);
		}
	}

	/**
	 * Stores the document field list with DocId prepended so realLoadPageDocuments can read DOCID.
	 * A three-item page gives "select DocId,DocTitle,... from WCMDOCUMENT where DOCID in(?, ?,
	 * ?)". With an empty range the where clause is omitted.
	 */
	private String makeLoadPageDocumentsSQL(int nPageIndex) {
		setSelectFieldsFromDocument("DocId,"+getSelectFieldsFromDocument());
		String strTableName = "WCMDOCUMENT";
		String strWHERE = makeLoadPageWhere(nPageIndex, "DOCID");
		StringBuffer sb = new StringBuffer(getSelectFieldsFromDocument().length()
				+ strTableName.length() + strWHERE.length() + 21);
		sb.append("select ").append(getSelectFieldsFromDocument()).append(
				" from ").append(strTableName);
		if (strWHERE.length() > 0)
			sb.append(" where ").append(strWHERE);
		return sb.toString();
	}

	/**
	 * Emits one placeholder per position in the page's range. For example, start 10 and end 13
	 * give "DOCID in(?, ?, ?)".
	 */
	protected String makeLoadPageWhere(int pageIndex, String columnName) {
		int iBeginIndex = getStartPos(pageIndex);
		int iTmp = getEndPos(iBeginIndex);
		if (iBeginIndex >= iTmp || iBeginIndex < 0)
			return "";
		String strWhere = columnName + " in(";

		for (int i = iBeginIndex; i < iTmp; i++) {
			strWhere += (i == iBeginIndex ? "?" : ", ?");
		}
		strWhere += ")";
		return strWhere;
	}

	/**
	 * The map is sized by pageSize when paging is on, otherwise by vIdList's capacity. A repeated
	 * DocId gets a new array one longer with the element appended, so index 0 stays the first link
	 * loaded.
	 */
	private void putViewDocument(int lDocId, ViewDocument oViewDocument) {
		if (m_hViewDocumentsCache == null) {
			if (pageSize > 0) {
				m_hViewDocumentsCache = new HashMap(pageSize);
			} else {
				m_hViewDocumentsCache = new HashMap(vIdList.capacity());
			}
		}
		ViewDocument[] oViewDocuments = null;
		Integer oKey = new Integer(lDocId);
		oViewDocuments = (ViewDocument[]) m_hViewDocumentsCache.get(oKey);
		if (oViewDocuments == null) {
			oViewDocuments = new ViewDocument[1];
			oViewDocuments[0] = oViewDocument;
		} else {
			int len = oViewDocuments.length;
			ViewDocument[] vdExs = new ViewDocument[len + 1];
			if (len > 0) {
				System.arraycopy(oViewDocuments, 0, vdExs, 0, len);
			}
			vdExs[len] = oViewDocument;
			oViewDocuments = vdExs;
		}
		m_hViewDocumentsCache.put(oKey, oViewDocuments);
	}

	/**
	 * Null both before any element is stored and for a DocId never stored.
	 */
	protected ViewDocument[] getViewDocuments(int lDocId) {
		if (m_hViewDocumentsCache == null)
			return null;
		Integer oKey = new Integer(lDocId);
		return (ViewDocument[]) m_hViewDocumentsCache.get(oKey);
	}

	/**
	 * Only Channels and WebSites are accepted; any other collection type raises an error naming
	 * its class.
	 */
	public void open(CMSBaseObjs oChannelOrSites, WCMFilter oFilter)
			throws WCMException {
		if(oChannelOrSites instanceof Channels)
			open((Channels)oChannelOrSites, oFilter);
		else if(oChannelOrSites instanceof WebSites)
			open((WebSites)oChannelOrSites, oFilter);
		else
			throw new WCMException(
					I18NMessage
							.get(
									com.calbedor.components.wcm.content.ViewDocuments.class,
									"ViewDocuments.label7",
									"未知的数据类型[") + oChannelOrSites.getClassName(true)
							+ "]！");
	}

	public boolean isFromRecycle() {
		return m_bFromRecycle;
	}

	public void setFromRecycle(boolean bInRecycle) {
		this.m_bFromRecycle = bInRecycle;
	}

	/**
	 * A blank argument leaves the current list unchanged. Each field without a dot is prefixed
	 * with WCMCHNLDOC., so "RecId,WCMCHNLDOC.DocId" becomes "WCMCHNLDOC.RecId,WCMCHNLDOC.DocId".
	 * The buffer size is only a capacity hint.
	 */
	public void setSelectFieldsFromChnlDoc(String strSelectFields) {
		if (strSelectFields == null || strSelectFields.trim().length() == 0){
			return;
		}
		strSelectFields = strSelectFields.trim();
		String a[] = strSelectFields.split(",");
		String sDefaultTableName = "WCMCHNLDOC.";
		int i = 0;
		if (strSelectFields.indexOf('.') > 0)
			i = sDefaultTableName.length();
		StringBuffer sFields = new StringBuffer(strSelectFields.length()
				+ i * (a.length));

		// fields without a table prefix get the WCMCHNLDOC prefix
		for (int j = 0; j < a.length; j++) {
			if (j > 0)
				sFields.append(",");
			if (a[j].indexOf('.') < 0)
				sFields.append(sDefaultTableName);
			sFields.append(a[j]);
		}
		m_sSelectFieldsFromChnlDoc = sFields.toString();
	}

	/**
	 * Stored as given; null or empty turns off the document-field phase.
	 */
	public void setSelectFieldsFromDocument(String strSelectFields) {
		m_sSelectFieldsFromDocument = strSelectFields;
	}

	public String getSelectFieldsFromDocument() {
		return m_sSelectFieldsFromDocument;
	}

	/**
	 * A blank link-field list keeps the previous value, while the document list is always
	 * replaced.
	 */
	public void setSelectFields(String strChnlDocSelectFields,
			String strDocumentSelectFields) {
		setSelectFieldsFromChnlDoc(strChnlDocSelectFields);
		setSelectFieldsFromDocument(strDocumentSelectFields);
	}

	public int getRightIndex() {
		return m_nRightIndex;
	}

	public void setRightIndex(int nRightIndex) {
		this.m_nRightIndex = nRightIndex;
	}
    
	/**
	 * Builds every host filter in getHostFilter; setNeedWithAuthFilter configures it before an
	 * open call.
	 */
	private DatasWithChnlDocFilterHelper m_oFilterMaker = new DatasWithChnlDocFilterHelper();

	public void setNeedWithAuthFilter(User oCurrUser, boolean isNeed) {
		m_oFilterMaker.setNeedWithAuthFilter(oCurrUser, isNeed);
	}
	
	/**
	 * Fills the collection from a TRS result positioned at the current page's start. Each TRS
	 * field is mapped to a WCM property by the filter. The ID field sets DocId, doctitle is read
	 * with the extra argument "red", and doccontent is stored whole plus a 200-cut copy in
	 * attribute doccontent. Link properties come from recid, docchannel, docstatus, docorderpri
	 * and modal. The DocId map is not filled here.
	 */
	public void openTRSServerViewDocuments(TRSResultSet rs, TRSToWCMFilter filter,
			CPager pager) {
		vIdList = new Vector(pager.getItemCount());
		if (m_oObjsBuffer == null) {
			m_oObjsBuffer = new Hashtable();
		}

		// Zero-based row offset of the page: page 3 of size 10 starts at 20.
		int currPos = (pager.getCurrentPageIndex() - 1) * pager.getPageSize();

		DebugTimer dt = new DebugTimer();
		int k = 0;
		// k counts vIdList entries; a first item index of 21 adds 20 placeholders.
		for (; k < pager.getFirstItemIndex() - 1; k++) {
			vIdList.add(ID_NOT_LOAD);
		}
		
		try {
			dt.start();
			rs.moveTo(0, currPos);

			int count = 0;
			int iPageSize = pager.getPageSize();			
			// Stops after pageSize rows, at the page's last item, or when the result has no next
			// row.
			while (count < iPageSize) {
				count++;
				k++;
				    ViewDocument viewDocument = (ViewDocument) createElementInstance();
				    Enumeration enum1 = filter.getTRSFields();
				    while (enum1.hasMoreElements()) {
				    	String keyTRS = (String) enum1.nextElement();
				    	String wcmField = filter.getWCMField(keyTRS);
		            if (keyTRS.equalsIgnoreCase(filter.getIDFieldName())) {
		            	viewDocument.setDocId(rs.getInt(keyTRS));
		            } else {
		            	if (keyTRS.equalsIgnoreCase("doctitle")) {
		            		String docTitle = rs.getString(keyTRS, "red");
		            		viewDocument.setPropertyWithString(wcmField, docTitle);
		            	} else {
		            		if (keyTRS.equalsIgnoreCase("doccontent")) {
		            			String docContent = rs.getString(keyTRS);
		            			viewDocument.setPropertyWithString(wcmField, docContent);
		            			String docCont_2 = rs.getStringWithCutsize(keyTRS, 200, "red");
		            			viewDocument.setAttribute("doccontent", docCont_2);
		            		} else {
		            			viewDocument.setPropertyWithString(wcmField, rs.getString(keyTRS));
		            		}
		            	}
		            }
			    }


				// A row whose recid cannot be read keeps an ID_NOT_LOAD placeholder, and its
				// already-filled ViewDocument is discarded.
				Integer objKey = null;
				try {
					int idVal = rs.getInt("recid");
					objKey = new Integer(idVal);
				} catch (TRSException ignore) {
					vIdList.add(ID_NOT_LOAD);
					if (k >= pager.getLastItemIndex() || !rs.moveNext())
						break;
					continue;
				}
				viewDocument.setChnlDocProperty("recid", objKey);
				viewDocument.setChnlDocProperty("chnlid", new Integer(rs
						.getInt("docchannel")));

				String[] props = { "docstatus", "docorderpri", "modal" };
				for (int i = 0; i < props.length; i++) {
					String key = props[i];
					viewDocument.setChnlDocProperty(key, new Integer(rs
							.getInt(key)));
				}

				vIdList.add(objKey);
				m_oObjsBuffer.put(objKey, viewDocument);

				if (k >= pager.getLastItemIndex())
					break;
				if (!rs.moveNext())
					break;
			}
			dt.stop();
		} catch (Exception ex) {
			logger.error("load data from trsserver failed.", ex);
		}
		
		if (dt.getTime() > ONE_MINUTES)
			logger
					.warn("load data from trsserver too long(ms): "
							+ dt.getTime());

		// Pads vIdList to the full item count so positions after the page exist.
		for (; k < pager.getItemCount(); k++) {
			vIdList.add(ID_NOT_LOAD);
		}
	}
    
	
	/**
	 * Builds elements from an already loaded Documents collection, running one query per document
	 * for its WCMChnlDoc row with Modal 1. Null documents and documents without such a row are
	 * skipped, so vIdList holds only found rows. An empty collection returns before vIdList is
	 * replaced.
	 */
	public void loadFrom(Documents oDocs, String strFields)
			throws WCMException {
		int l = oDocs.size();
		if (l <= 0)
			return;
		vIdList = new Vector(l);
		
		Connection oConn = null;
		DBManager db = null;
		PreparedStatement oStmt = null;
		ResultSet rs = null;
		ResultSetMetaData oRsMetaData = null;
		String strSQL = ""; 
		int i = 0;
		
		strFields = CMyString.showNull(strFields, "").toLowerCase();
		
		// Commas on both sides make only a whole recid field match. "docid,recid" is left as is,
		// "docid" becomes "docid,recid", and an empty list becomes "recid".
		String strFieldsRaw = "," + strFields + ",";
		String ID_FIELD_NAME_WITH_COMMA = ",recid,";
		
		if (strFieldsRaw.indexOf(ID_FIELD_NAME_WITH_COMMA) < 0) {
			strFields = CMyString.isEmpty(strFields) ? "recid" : strFields + ",recid";
		}
		strSQL = "select " + strFields + " from WCMChnlDoc"
				+ " where DocId=? and Modal=" + 1;
		
		db = DBManager.getDBManager();
		oConn = db.getConnection();

		try {
			i = 0;
			l = oDocs.size();
			while( i < l) {
				Document oDoc = (Document)oDocs.getAt(i);
				i++;
				if(oDoc == null)
					continue;
				ViewDocument oViewDocument = (ViewDocument) createElementInstance();
				
				oStmt = oConn.prepareStatement(strSQL);
				oStmt.setInt(1, oDoc.getId());
				rs = oStmt.executeQuery();
				if(rs.next()) {
			        oViewDocument.readChnlDocPropertyFromRs(rs, (oRsMetaData = rs.getMetaData()));
					int lRecId = rs.getInt(getIdFieldName());
					vIdList.add(new Integer(lRecId));
					if (m_oObjsBuffer == null) {
						m_oObjsBuffer = new Hashtable();
					}
					m_oObjsBuffer.put(oViewDocument.getKey(), oViewDocument);
					putViewDocument(oViewDocument.getDocId(), oViewDocument);
					rs.close();
					rs = null;
			        oStmt.close();
					oStmt = null;
					
					// Copies the document's properties onto the element already placed in the
					// buffer and the DocId map.
					oViewDocument.setProperties(oDoc.getProperties());
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (oStmt != null) {
					oStmt.close();
					oStmt = null;
				}
			}
		}catch (Exception e) {
			// Any failure is wrapped; the finally block closes leftover statement and result set
			// and frees the single shared connection.
			throw new WCMException("查询数据失败！", e);
		}finally{
			try {
				if (oStmt != null) {
					oStmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (oConn != null) {
				db.freeConnection(oConn);
			}
		}
	}
}
