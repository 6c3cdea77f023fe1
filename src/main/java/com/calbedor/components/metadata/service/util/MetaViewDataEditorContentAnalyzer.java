/*
 * Scans stored content for img tags whose src points at read_image.jsp, logging each match and
 * collecting every record that has one. Each public entry point resets the shared counters and
 * found-list, walks rows by id (one metadata view, every view, or the WCMDOCUMENT table), loads
 * each record and passes its string content to the string-level analyze. That method only inspects
 * and returns its input unchanged, so values written back equal those read. A run ends by logging
 * the totals and each collected record.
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MetaViewDataEditorContentAnalyzer {
	private static Logger logger = Logger.getLogger(MetaViewDataEditorContentAnalyzer.class);

	/**
	 * Records with at least one match, in scan order; the string-level analyze adds to it, so a
	 * public entry point must create it first.
	 */
	private List m_oFoundObj;

	/**
	 * Rows visited in the current run; every 50th row logs a progress line.
	 */
	private int m_nIndex = 0;

	/**
	 * Records with at least one match; a record holding three matching tags adds one here.
	 */
	private int m_nFoundCount = 0;

	private Pattern m_ignoreExp = Pattern
			.compile("(?im)<img[^>]*? (ignore=(\"|')1\\1)[^>]*>");

	/**
	 * Case-insensitive; needs a space before src, and \1 requires the closing quote to match the
	 * opening one.
	 */
	private Pattern m_readImageExp = Pattern
			.compile("(?im)<img[^>]*? src=(\"|').*?read_image.jsp.*?\\1[^>]*>");

	private IMetaDataDefCacheMgr oMetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
			.createObjectById("IMetaDataDefCacheMgr");

	public void analyze() throws WCMException {
		m_oFoundObj = new ArrayList();
		m_nIndex = 0;
		m_nFoundCount = 0;
		MetaViews oViews = MetaViews.createNewInstance(ContextHelper
				.getLoginUser());
		oViews.open(null);
		int nViewsCount = oViews.size();
		MetaView oView = null;
		for (int i = 0; i < nViewsCount; i++) {
			oView = (MetaView) oViews.getAt(i);
			// Null entries in the loaded view list are skipped; counters keep accumulating across
			// views until the final log.
			if (oView == null)
				continue;
			analyze0(oView);
		}
		logger.info("总过分析【" + m_nIndex + "】条记录");
		logger.info("共发现需要处理的文档总数:" + m_nFoundCount);
		printFoundRecords();
	}

	public void analyze(MetaView oMetaView) throws WCMException {
		m_oFoundObj = new ArrayList();
		m_nIndex = 0;
		m_nFoundCount = 0;
		analyze0(oMetaView);
		logger.info("总过分析【" + m_nIndex + "】条记录");
		logger.info("共发现需要处理的文档总数:" + m_nFoundCount);
		printFoundRecords();
	}

	private void analyze0(MetaView oMetaView) throws WCMException {
		logger.info("开始分析视图:" + oMetaView.getDesc());
		Map map = oMetaDataDefCacheMgr.getMetaViewFields(oMetaView.getId(),
				12);
		String sCurrTableName = oMetaView.getTrueTableName();
		// The table name is taken from the view definition and concatenated into the query text.
		String sql = "select MetaDataId from " + sCurrTableName;
		Connection conn = null;
		try {
			conn = DBManager.getDBManager().getConnection();
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			MetaViewData oViewData = null;

			while (rs.next()) {
				int nId = rs.getInt(1);
				oViewData = MetaViewData.findById(nId);

				analyze(oViewData, map);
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
	}

	/**
	 * 分析WCMDocument表中记录
	 * 
	 * @throws WCMException
	 */
	public void analyzeDocument() throws WCMException {
		m_oFoundObj = new ArrayList();
		m_nIndex = 0;
		m_nFoundCount = 0;
		String sql = "select docid from WCMDOCUMENT";
		Connection conn = null;
		try {
			conn = DBManager.getDBManager().getConnection();
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			Document oDoc = null;

			while (rs.next()) {
				int nId = rs.getInt(1);
				oDoc = Document.findById(nId);
				oDoc.setHtmlContent(analyze(oDoc, oDoc.getHtmlContent()));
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
		logger.info("总过分析【" + m_nIndex + "】条记录");
		logger.info("共发现需要处理的文档总数:" + m_nFoundCount);
		printFoundRecords();

	}

	/**
	 * 分析一个记录
	 * 
	 * @throws WCMException
	 */
	private void analyze(MetaViewData oViewData, Map oViewMetaFields)
			throws WCMException {
		for (Object oFieldName : oViewMetaFields.keySet()) {
			String sFieldValue = oViewData.getPropertyAsString((String) oFieldName);
			// Empty values are neither searched nor written back.
			if (CMyString.isEmpty(sFieldValue))
				continue;
			oViewData.setPropertyWithString((String) oFieldName, analyze(oViewData, sFieldValue));
		}
	}

	/**
	 * 对数据进行处理
	 * 
	 * @param oData
	 *            被分析的对象
	 * @param sSource
	 *            被处理的字符串
	 */
	private String analyze(BaseObj oData, String sSource) {
		String sReturn = sSource;
		Matcher readImageSrcMatcher = m_readImageExp.matcher(sSource);
		boolean bFound = false;

		// Every match is logged, but bFound makes the record count once: two matching tags give
		// two log lines and raise m_nFoundCount by one.
		while (readImageSrcMatcher.find()) {
			logger.info("找到read_image.jsp:" + readImageSrcMatcher.group());
			bFound = true;
		}

		if (bFound) {
			m_nFoundCount++;
			m_oFoundObj.add(oData);
		}
		return sReturn;
	}

	private void printFoundRecords() {
		logger.info("-------------------------");
		BaseObj oBObj = null;
		// Prints each collected record's toString after the separator line.
		for (int i = 0; i < m_oFoundObj.size(); i++) {
			oBObj = (BaseObj) m_oFoundObj.get(i);
			logger.info(oBObj.toString());
		}
	}
}
