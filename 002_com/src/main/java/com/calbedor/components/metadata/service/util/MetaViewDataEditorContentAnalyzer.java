/*
 * Scans stored HTML content for <img> tags whose src points at read_image.jsp, and logs each
 * record that holds at least one. The three public entry points reset the shared found list and
 * counters, then walk database rows: for metadata views, each row's HTML-editor fields from the
 * definition cache manager go through the string scan, and for documents, the HTML content does.
 * The string scan adds the owning object once per call that finds a match. After the rows, the
 * totals are logged and printFoundRecords lists every object found.
 */
package com.calbedor.components.metadata.service.util;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * WCM 文档内容分析器
 */
public class MetaViewDataEditorContentAnalyzer {

	private static Logger logger = Logger
			.getLogger(MetaViewDataEditorContentAnalyzer.class);

	/**
	 * 记录找到的符合过滤条件的记录
	 */
	private List m_oFoundObj;

	/**
	 * m_nIndex counts rows visited in the current run, and m_nFoundCount counts scan calls that
	 * found a match, so it always equals the size of m_oFoundObj.
	 */
	private int m_nIndex = 0;
	private int m_nFoundCount = 0;

	private Pattern m_ignoreExp = Pattern
			.compile("(?im)<img[^>]*? (ignore=(\"|')1\\1)[^>]*>");

	/**
	 * Case-insensitive; the backreference makes the closing quote match the opening one, and a
	 * space is required before src, so src="x/read_image.jsp?id=1" in an img tag matches.
	 */
	private Pattern m_readImageExp = Pattern
			.compile("(?im)<img[^>]*? src=(\"|').*?read_image.jsp.*?\\1[^>]*>");

	private IMetaDataDefCacheMgr oMetaDataDefCacheMgr;

	public MetaViewDataEditorContentAnalyzer() {
		// analyze0 relies on this manager, so it is resolved once here, when the object is built.
		oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
				.createObjectById("IMetaDataDefCacheMgr");
	}

	public void analyze() throws WCMException {
		// The reset lets one instance be run again; without it the counts and found list would
		// carry over from the last run.
		m_oFoundObj = new ArrayList();
		m_nIndex = 0;
		m_nFoundCount = 0;

		MetaViews oViews = MetaViews.createNewInstance(ContextHelper
				.getLoginUser());
		oViews.open(null);
		int nSize = oViews.size();

		for (int i = 0; i < nSize; i++) {
			MetaView oView = (MetaView) oViews.getAt(i);
			if (oView == null)
				continue;
			analyze0(oView);
		}

		logger.info("总过分析【"+m_nIndex+"】条记录");
		logger.info("共发现需要处理的文档总数:"+m_nFoundCount);
		printFoundRecords();
	}

	/**
	 * Same as analyze() but for one view; oView must not be null, because analyze0 calls getDesc
	 * on it at once.
	 */
	public void analyze(MetaView oView) throws WCMException {
		m_oFoundObj = new ArrayList();
		m_nIndex = 0;
		m_nFoundCount = 0;
		
		analyze0(oView);
		
		logger.info("总过分析【"+m_nIndex+"】条记录");
		logger.info("共发现需要处理的文档总数:"+m_nFoundCount);
		printFoundRecords();
	}

	@SuppressWarnings("rawtypes")
	private void analyze0(MetaView oView) throws WCMException {

		logger.info("开始分析视图:" + oView.getDesc());

		// 12: HTML editor field type
		Map oHtmlViewFields = oMetaDataDefCacheMgr.getMetaViewFields(oView
				.getId(), 12);

		String sTableName = oView.getTrueTableName();

		// Only the ID is selected; each row is then reloaded whole through findById before its
		// fields are scanned.
		String sSQL = "select MetaDataId from " + sTableName;

		Connection conn = null;
		// Any exception, including one from a single row, ends the loop, so the totals logged
		// afterwards cover only the rows reached.
		try {
			conn = DBManager.getDBManager().getConnection();
			Statement statement = conn.createStatement();
			ResultSet records = statement.executeQuery(sSQL);
			int nMetaDataId = 0;

			while (records.next()) {
				nMetaDataId = records.getInt(1);
				MetaViewData oViewData = MetaViewData
						.findById(nMetaDataId);
				analyze(oViewData, oHtmlViewFields);
				m_nIndex++;
				// Progress is logged every 50 rows, that is at rows 50, 100, 150 and so on.
				if (m_nIndex % 50 == 0) {
					logger.info("开始分析第【" + m_nIndex + "】条记录......");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				DBManager.getDBManager().freeConnection(conn);
		}
	}

	/**
	 * Walks every row of WCMDOCUMENT by docid; the counters are reset here, as in the other entry
	 * points.
	 */
	public void analyzeDocument() throws WCMException {
		m_oFoundObj = new ArrayList();
		m_nIndex = 0;
		m_nFoundCount = 0;

		String sSQL = "select docid from WCMDOCUMENT";

		Connection conn = null;
		try {
			conn = DBManager.getDBManager().getConnection();
			Statement statement = conn.createStatement();
			ResultSet records = statement.executeQuery(sSQL);
			int nDocId = 0;

			while (records.next()) {
				nDocId = records.getInt(1);
				Document doc = Document.findById(nDocId);
				// The scan returns its input string unchanged, so setHtmlContent receives the same
				// content that was read.
				doc.setHtmlContent(analyze(doc, doc.getHtmlContent()));
				m_nIndex++;
				if (m_nIndex % 50 == 0) {
					logger.info("开始分析第【" + m_nIndex + "】条记录......");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				DBManager.getDBManager().freeConnection(conn);
		}
		
		logger.info("总过分析【"+m_nIndex+"】条记录");
		logger.info("共发现需要处理的文档总数:"+m_nFoundCount);

		printFoundRecords();
	}

	@SuppressWarnings("rawtypes")
	private void analyze(MetaViewData oViewData, Map oHtmlViewFields)
			throws WCMException {
		// The map keys are field names; empty values are skipped, and a row matching in two fields
		// is counted and listed twice.
		Iterator iterator = oHtmlViewFields.keySet().iterator();
		while (iterator.hasNext()) {
			String sFieldName = (String) iterator.next();
			String sFieldValue = oViewData.getPropertyAsString(sFieldName);
			if (CMyString.isEmpty(sFieldValue))
				continue;
			oViewData.setPropertyWithString(sFieldName, analyze(oViewData,
					sFieldValue));
		}
	}

	private String analyze(BaseObj obj, String sHtmlContent) {
		Matcher matcher = m_readImageExp.matcher(sHtmlContent);
		boolean isFound = false;
		// Each match is logged, but the count and list grow only once per call: three
		// read_image.jsp tags in one string give three log lines and one increment.
		while (matcher.find()) {
			logger.info("找到read_image.jsp:" + matcher.group());
			isFound = true;
		}
		if (isFound) {
			m_nFoundCount++;
			m_oFoundObj.add(obj);
		}
		return sHtmlContent;
	}

	private void printFoundRecords() {
		logger.info("-------------------------");
		for (int i = 0; i < m_oFoundObj.size(); i++) {
			BaseObj obj = (BaseObj) m_oFoundObj.get(i);
			logger.info(obj.toString());
		}
	}
}
