/*
 * Runs a document query built from a WCMFilter and walks its rows as publishable content for
 * detail-page publishing. The constructor calls initResultSet, which builds the SQL with makeSQL,
 * binds the filter's search values with setParameters and opens a cursor. Each hasNext call then
 * moves that cursor forward, skipping documents whose channel lacks a detail template or a folder
 * publish config, and wraps the row in a ContentWrapper that next returns. The connection,
 * statement and result set stay open across calls until clear releases them.
 */
package com.calbedor.components.wcm.publish.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.TableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

public class PublishElementsIteratorDocumentsImpl implements IPublishElementsIterator {
	protected static Logger logger = Logger
			.getLogger(PublishElementsIteratorDocumentsImpl.class);

	/**
	 * Query source: an empty or null select means all document columns, and search values fill the
	 * SQL placeholders in list order.
	 */
	private WCMFilter filter = null;

	/**
	 * Cursor state, owned by this instance from initResultSet until clear; hasNext returning false
	 * does not close it, so callers must call clear.
	 */
	private ResultSet m_rsData = null;
	private Connection m_oConn = null;
	private PreparedStatement m_preStmt = null;
	private ResultSetMetaData m_rsmdData = null;

	/**
	 * Threshold in milliseconds: initResultSet logs the query time and SQL at debug level only
	 * when executeQuery takes longer than this.
	 */
	public static long DEBUG_USE_TIME = 400;

	/**
	 * Wrapper built by the latest hasNext call that returned true; next hands out this same
	 * object.
	 */
	private ContentWrapper m_oContent = null;
	/**
	 * Select中含*时实际选取的文档字段：
	 * DOCID加上不在m_listExcludeFields中的字段，
	 * 使Table Scan时不取DOCPUBHTMLCON、DOCHTMLCON、DOCONTENT。
	 */
	private String m_sDocumentsFields = null;
	/**
	 * Matched by exact, case-sensitive indexOf against the column names from table metadata. DOCID
	 * is listed so the loop skips it, since initResultSet has already put it first and it would
	 * otherwise appear twice.
	 */
	public static List m_listExcludeFields = new ArrayList(3);
	static {
		m_listExcludeFields.add("DOCPUBHTMLCON");
		m_listExcludeFields.add("DOCHTMLCON");
		m_listExcludeFields.add("DOCONTENT");
		m_listExcludeFields.add("DOCID");
	}

	public PublishElementsIteratorDocumentsImpl(WCMFilter _filter)
			throws WCMException {
		filter = _filter;
		initResultSet();
	}

	/**
	 * Releases resources in order: result set, statement, then the connection goes back to
	 * DBManager. Close errors are ignored, so a field stays non-null only if its close threw. The
	 * metadata cache is dropped so a new cursor reads its own.
	 */
	public void clear() {
		m_rsmdData = null;

		if (m_rsData != null) {
			try {
				m_rsData.close();
				m_rsData = null;
			} catch (Exception ex1) {
			}
		}

		if (m_preStmt != null) {
			try {
				m_preStmt.close();
				m_preStmt = null;
			} catch (Exception ex1) {
			}
		}

		if (m_oConn != null) {
			DBManager.getDBManager().freeConnection(m_oConn);
			m_oConn = null;
		}
	}

	public void remove() {
	}
	/**
	 * Id of the last document hasNext returned; used only to locate the row in the cursor-error
	 * log.
	 */
	int m_nPreDocId = 0;
	/**
	 * Each call moves the cursor forward, so calling it twice without next skips a row. A row is
	 * skipped by continue when its channel, read from DOCCHANNEL, has no detail template or no
	 * FolderPublishConfig. Any database or lookup failure becomes a RuntimeException.
	 */
	public synchronized boolean hasNext() {
		if (m_rsData == null) {
			return false;
		}

		boolean bHasNext = false;
		int nMoveCount = 0;
		int nDocId = 0;
		while (true) {
			if(++nMoveCount > 4000 ){
			}
			
			try {
				bHasNext = m_rsData.next();
			} catch (SQLException e) {
				logger.error(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label2", "移动游标发生数据库异常！前一个DocId为")+m_nPreDocId, e);
				throw new RuntimeException(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label3", "移动游标发生数据库异常！\n")+CMyException.getStackTraceText(e));
			}

			if( !bHasNext ) return false;

			nDocId = 0;
			try {
				// DOCID is always in the select, because makeSQL adds it when the filter's select
				// list omits it.
				nDocId = m_rsData.getInt("DOCID");
			} catch (SQLException e1) {
				logger.error(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label4", "获取ID发生数据库异常！"), e1);
				throw new RuntimeException(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label3", "移动游标发生数据库异常！\n")+CMyException.getStackTraceText(e1));
			}
			
			Template detailTemplate = null;
			int nChannelId = 0;
			try {
				nChannelId = m_rsData.getInt("DOCCHANNEL");
				TemplateEmployMgr mgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	            detailTemplate = mgr.getDetailTemplate(Channel.OBJ_TYPE, nChannelId);
			} catch (Exception e) {
				throw new RuntimeException(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label5", "获取细览模板[")+nChannelId+I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label6", "]失败!"), e);
			}
						
			try {
				FolderPublishConfig aFolderConfig = FolderPublishConfig.findOf(Channel.OBJ_TYPE, nChannelId);			
				// A missing template or config is not an error; continue fetches the next row. If
				// every remaining row is skipped, the loop ends with false.
				if( detailTemplate == null || aFolderConfig == null ){					
					if (logger.isDebugEnabled())
						logger.debug(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label7", "文档[ID=")
								+ nDocId + I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label8", "]不能生成细览页面！"));
					continue;
				}				
			} catch (Exception e2) {
				logger.error(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label9", "获取所属频道配置信息发生异常！"), e2);
				throw new RuntimeException(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label9", "获取所属频道配置信息发生异常！")+ CMyException.getStackTraceText(e2));
			}

			try {
				//1、获取MetaData
				if (m_rsmdData == null) {
					// Metadata is read once per cursor and reused for every row; clear resets it.
					m_rsmdData = m_rsData.getMetaData();
				}
				//2、构建数据来源
				Document document = new Document() ;
				document.readFromRs(m_rsData, m_rsmdData);
				m_oContent = new ContentWrapper(document);
				m_oContent.setDetailTemplate(detailTemplate);
			} catch (Exception e1) {
				logger.error(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label10", "获取ID=")
						+ nDocId + I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label11", "的文档发生异常！"), e1);
				throw new RuntimeException(I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label10", "获取ID=")
						+ nDocId + I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label11", "的文档发生异常！")
						+ CMyException.getStackTraceText(e1));
			}

			m_nPreDocId = nDocId;
			return true;
		}
	}

	/**
	 * 内部类：PublishContentDocumentImpl的Wrapper
	 */
	private class ContentWrapper extends PublishContentDocumentImpl {
		/**
		 * The status clauses are appended after these WHERE clauses. In WCMChnlDoc only rows with
		 * Modal 1 or 2 are updated.
		 */
		static final String UPDATE_DOCUMENT_URL_SQL = "update WCMDocument "
				+ " set DOCPUBTIME=?, DocPubURL=? where DocId=?";
		static final String UPDATE_CHNLDOC_URL_SQL = "update WCMChnlDoc set "
				+ "DOCPUBTIME=?, DocPubURL=? where DocId=? and Modal in(1, 2)";
		static final String UPDATE_DOCUMENT_STATUS_SQL = "update WCMDocument "
				+ "set DOCStatus=? where DocId=?";
		static final String UPDATE_CHNLDOC_STATUS_SQL = "update WCMChnlDoc set "
				+ "DOCStatus=? where DocId=? and Modal in(1, 2)";
		/**
		 * Both are obtained when each wrapper is built, so once per returned row.
		 */
		DBManager dbMgr = null;
		IFolderPubStatusCacheMgr m_oCacheMgr = null;

		public ContentWrapper(Document _doc) {
			super(_doc);
			dbMgr = DBManager.getDBManager();
			m_oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
		}

		public void setDetailTemplate(Template _template) {
			m_oDetailTemplate = _template;
		}

		/**
		 * Only two publish states lead to a write, and only for documents whose current status is
		 * one the site's cache allows for incremental publishing. Example: _nStatus 10 with
		 * allowed statuses {3, 7} runs "set DOCStatus=? where DocId=? and DOCStatus in(?,?)" with
		 * parameters {15, id, 3, 7} on both tables.
		 */
		public void setPublishStatus(int _nStatus) throws WCMException {
			// 发布状态映射为要写入的文档状态，其余状态不更新
			int nUpdateStatusId;
			switch (_nStatus) {
			case 10:
				nUpdateStatusId = 15;
				break;
			case 50:
				nUpdateStatusId = 10;
				break;
			default:
				return;
			}
			
			//获取可递增发布的状态ID数组
			Channel channel = (Channel)getFolder().getSubstance();
			// The allowed statuses come from the channel's site. A null or empty array means no
			// row could match, so nothing is written.
			int[] pStatusesCanDoPub = m_oCacheMgr.findStatusesCanDoIncreasePub(WebSite.OBJ_TYPE, channel.getSiteId());
			if (pStatusesCanDoPub==null ||  pStatusesCanDoPub.length<=0)
				return;
			
			// Parameter order matches the placeholders: new status, document id, then the allowed
			// statuses in array order.
			int[] pParameters = new int[2+pStatusesCanDoPub.length];
			pParameters[0] = nUpdateStatusId;
			pParameters[1] = getId();
			System.arraycopy(pStatusesCanDoPub,0,pParameters,2,pStatusesCanDoPub.length);
			
			StringBuffer sbStatus = new StringBuffer(2+pStatusesCanDoPub.length*2+19);
			sbStatus.append(" and DOCStatus in(?");
			int nSize = pStatusesCanDoPub.length;
			// The loop starts at 1 because the opening "?" already covers the first status, so n
			// statuses give n placeholders.
			for (int i=1; i<nSize; i++)
				sbStatus.append(",?");
			sbStatus.append(")");
			
			String[] sUpdateSQL = new String[2];
			StringBuffer sbTemp = new StringBuffer(UPDATE_DOCUMENT_STATUS_SQL.length()+sbStatus.length());
			sbTemp.append(UPDATE_DOCUMENT_STATUS_SQL);
			sbTemp.append(sbStatus);
			sUpdateSQL[0] = sbTemp.toString();
			sbTemp.setLength(0);
			sbTemp = new StringBuffer(UPDATE_CHNLDOC_STATUS_SQL.length()+sbStatus.length());
			sbTemp.append(UPDATE_CHNLDOC_STATUS_SQL);
			sbTemp.append(sbStatus);
			sUpdateSQL[1] = sbTemp.toString();
			sbTemp.setLength(0);
			
			// Both statements receive one parameter array, which fits because they use the same
			// placeholder order.
			dbMgr.sqlExecuteUpdate(sUpdateSQL, pParameters);
		}

		/**
		 * Writes publish time and URL to WCMDocument and to WCMChnlDoc rows with Modal 1 or 2. It
		 * applies only when the document's status is one the site allows for publishing, and skips
		 * the update when no statuses are returned.
		 */
		public void setPublishTimeAndURL(CMyDateTime _time, String _url)
				throws WCMException {
			//获取可发布的状态ID数组
			Channel channel = (Channel)getFolder().getSubstance();
			int[] pStatusesCanDoPub = m_oCacheMgr.findStatusesCanDoPub(WebSite.OBJ_TYPE, channel.getSiteId());
			if (pStatusesCanDoPub==null ||  pStatusesCanDoPub.length<=0)
				return;
				
			// Three fixed values (time, URL, id) come before the statuses, so status i goes to
			// index 3+i.
			Object[] pParameters = new Object[3+pStatusesCanDoPub.length];
			pParameters[0] = _time.toDate();
			pParameters[1] = _url;
			pParameters[2] = new Integer(getId());
			StringBuffer sbStatus = new StringBuffer(2+pStatusesCanDoPub.length*2+19);
			sbStatus.append(" and DOCStatus in(?");
			// The first status is stored outside the loop to pair with the "?" already written
			// into the clause.
			pParameters[3] = new Integer(pStatusesCanDoPub[0]);
			int nSize = pStatusesCanDoPub.length;
			for (int i=1; i<nSize; i++){
				pParameters[3+i] = new Integer(pStatusesCanDoPub[i]);
				sbStatus.append(",?");
			}	
			sbStatus.append(")");
			
			String[] sUpdateSQL = new String[2];
			StringBuffer sbTemp = new StringBuffer(UPDATE_DOCUMENT_URL_SQL.length()+sbStatus.length());
			sbTemp.append(UPDATE_DOCUMENT_URL_SQL);
			sbTemp.append(sbStatus);
			sUpdateSQL[0] = sbTemp.toString();
			sbTemp.setLength(0);
			sbTemp = new StringBuffer(UPDATE_CHNLDOC_URL_SQL.length()+sbStatus.length());
			sbTemp.append(UPDATE_CHNLDOC_URL_SQL);
			sbTemp.append(sbStatus);
			sUpdateSQL[1] = sbTemp.toString();
			sbTemp.setLength(0);
			
			dbMgr.sqlExecuteUpdate(sUpdateSQL, pParameters);
		}
	}

	/**
	 * Does not move the cursor. Before any hasNext returns true it gives null; otherwise it gives
	 * the last wrapper built.
	 */
	public synchronized Object next() {
		return m_oContent;
	}

	/**
	 * Steps: choose the column list, release any previous cursor, build the SQL, cap the row count
	 * when the filter sets a maximum, bind parameters, then execute. An SQLException becomes
	 * WCMException code 40 and any other failure code 0, and clear runs first in both cases so the
	 * connection is returned.
	 */
	private void initResultSet() throws WCMException {
		DebugTimer aTimer = new DebugTimer();
		DBManager dbMgr = DBManager.getDBManager();
		String strSQL = ""; // used for log
		String sSelect = "*";
		// An empty select is treated as "*", the same way makeSQL treats it.
		if( filter != null ){
			sSelect = CMyString.showNull(filter.getSelect());
			if (sSelect.trim().length() == 0)
				sSelect = "*";
		}
		/**
		 * 如果有*则需要校正Select语句中的文档相关字段
		 */
		if( sSelect.indexOf('*') >= 0 ){
			// Column names come from table metadata, so the list follows the live WCMDOCUMENT
			// schema minus the excluded columns.
			TableInfo tableInfo = dbMgr.getTableInfo("WCMDOCUMENT");
			Enumeration enFieldNames = tableInfo.getFieldNames();
			m_sDocumentsFields = "DOCID";
			String sFieldName = null;
			while (enFieldNames.hasMoreElements()) {
				sFieldName = (String) enFieldNames.nextElement();
				if( m_listExcludeFields.indexOf(sFieldName) >= 0 )
					continue;
				m_sDocumentsFields+=","+sFieldName;
			}
		}
		try {
			// 1. clear
			clear();

			// 2. make SQL.
			strSQL = makeSQL();

			logger.info(strSQL);
			
			// 3. prepare statement
			m_oConn = dbMgr.getConnection();
			m_preStmt = m_oConn.prepareStatement(strSQL);

			// 4. set max row number
			if ((filter != null) && (filter.getMaxRowNumber() > 0))
				m_preStmt.setMaxRows(filter.getMaxRowNumber());

			// 5. set parameters
			setParameters(m_preStmt);

			// 6. executeQuery
			aTimer.start();
			m_rsData = m_preStmt.executeQuery();
			aTimer.stop();
			if (logger.isDebugEnabled() && aTimer.getTime() > DEBUG_USE_TIME) {
				logger.debug("[" + "initResultSet" + "]executeQuery from db use ["
						+ aTimer.getTime() + "]ms");
				logger.debug("[" + "initResultSet" + "]SQL:" + strSQL);
			}
		}
		catch (SQLException ex) {
			clear();
			throw new WCMException(40,
					I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label12", "刷新集合数据时失败（") + getClass().getName()
							+ ".refresh)：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			clear();
			throw new WCMException(0,
					I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label12", "刷新集合数据时失败（") + getClass().getName()
							+ ".refresh)：SQL=" + strSQL, ex);
		}
	}
	/**
	 * Builds the SQL text. With no filter it selects the computed columns from WCMDOCUMENT.
	 * Otherwise a missing FROM defaults to WCMDOCUMENT, and an empty select becomes "*", or
	 * "WCMDOCUMENT.*" when FROM lists several tables.
	 */
	private String makeSQL() {
		
		if (filter == null)
			return "select " + m_sDocumentsFields + " from WCMDOCUMENT";

		String sTableName = getDbTableName();
		String sIdFieldName = getIdFieldName();
		// The default FROM and the rewritten select are set on newFilter, and newFilter.toSQL
		// gives the final SQL.
		WCMFilter newFilter = new WCMFilter(filter);
		String strFrom = filter.getFrom();
		String strSelect = filter.getSelect();

		if ((strFrom == null) || ((strFrom = strFrom.trim()).length() == 0))
			newFilter.setFrom(sTableName);
		if ((strSelect == null)
				|| ((strSelect = strSelect.trim()).length() == 0)) {
			if (strFrom != null && strFrom.indexOf(',') >= 0)
				strSelect = sTableName + ".*";
			else
				strSelect = "*";
		} else if ((strSelect.indexOf('*') < 0)
				&& (filter.findSelectField(sIdFieldName) == null)) {
			// A DOCID column is added so hasNext can read the id, for example "DOCTITLE" becomes
			// "DOCTITLE,WCMDOCUMENT.DOCID".
			strSelect = strSelect + "," + sTableName + "." + sIdFieldName;
		}
		if( strSelect.indexOf( '*' ) >= 0 ){
			// With a join, each column gets the table prefix so names stay unambiguous:
			// "DOCID,DOCTITLE" becomes "WCMDOCUMENT.DOCID,WCMDOCUMENT.DOCTITLE". This uses the
			// list that initResultSet built from the table metadata.
			if (strFrom != null && strFrom.indexOf(',') >= 0)
				strSelect = sTableName + "." + m_sDocumentsFields.replaceAll(",", "," + sTableName + ".");
			else
				strSelect = m_sDocumentsFields;
		}
		newFilter.setSelect(strSelect);

		return newFilter.toSQL();
	}

	/**
	 * Used by makeSQL as the default FROM table and as the prefix on columns.
	 */
	public String getDbTableName() {
		return "WCMDOCUMENT";
	}

	public String getIdFieldName() {
		return "DOCID";
	}

	// 把过滤器中的SearchValues值填入到SQL语句的参数中
	private void setParameters(PreparedStatement _oPreStmt) throws WCMException {
		// Placeholders are numbered from 1, so search value i binds to index i+1. A null value is
		// skipped but still takes its index, which leaves that placeholder unbound. An unsupported
		// type throws code 1103, and JDBC errors become code 40.
		if ((_oPreStmt == null) || (filter == null))
			return;

		List listSearchValues = filter.getSearchValues();
		if (listSearchValues == null)
			return;

		try {
			Object value;
			int nSize = listSearchValues.size();
			for (int i = 0; i < nSize; i++) {
				value = listSearchValues.get(i);
				if (value == null)
					continue;
				if (value instanceof Long)
					_oPreStmt.setLong(i + 1, ((Long) value).longValue());
				else if (value instanceof Double)
					_oPreStmt.setDouble(i + 1, ((Double) value).doubleValue());
				else if (value instanceof Integer)
					_oPreStmt.setInt(i + 1, ((Integer) value).intValue());
				else if (value instanceof String)
					_oPreStmt.setString(i + 1, (String) value);
				else if (value instanceof CMyDateTime)
					_oPreStmt.setTimestamp(i + 1, ((CMyDateTime) value)
							.toTimestamp());
				else if (value instanceof CDBText)
					_oPreStmt.setString(i + 1, ((CDBText) value).getText());
				else
					throw new WCMException(1103,
							I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label13", "未知的对象") + (i + 1) + I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label14", "属性类型：(")
									+ getClass().getName() + ".setParameters)");
			}
		}
		catch (SQLException ex) {
			throw new WCMException(40,
					I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label15", "查询数据库，填写PreparedStatement参数时出错（")
							+ getClass().getName() + ".setParameters）", ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					I18NMessage.get(PublishElementsIteratorDocumentsImpl.class, "PublishElementsIteratorDocumentsImpl.label15", "查询数据库，填写PreparedStatement参数时出错（")
							+ getClass().getName() + ".setParameters）", ex);
		}
	}

}
