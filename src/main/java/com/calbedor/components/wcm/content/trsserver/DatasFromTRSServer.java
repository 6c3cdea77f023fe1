package com.calbedor.components.wcm.content.trsserver;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import com.eprobiti.trs.TRSConnection;
import com.eprobiti.trs.TRSException;
import com.eprobiti.trs.TRSResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 从全文检索服务器（KMTRSServer连接的库）中按检索表达式取记录，每条记录为字段名(大写)到值的HashMap。
 * 检索的库由系统配置TRS_DATAS_DBNAME指定（缺省为WCMDOCUMENT）。
 */
public class DatasFromTRSServer {
	private static Logger s_logger = Logger.getLogger(DatasFromTRSServer.class);

	/** 缺省检索的库 */
	public static final String DEFAULT_DBNAME = "WCMDOCUMENT";

	private String m_sWhere = "";

	private String m_sSelect = "";

	private String m_sOrder = "";

	public void setWhere(String _sWhere) {
		m_sWhere = CMyString.showNull(_sWhere);
	}

	public void setSelect(String _sSelect) {
		m_sSelect = CMyString.showNull(_sSelect);
	}

	public void setOrder(String _sOrder) {
		m_sOrder = CMyString.showNull(_sOrder);
	}

	/**
	 * 检索的库名
	 */
	protected String getDBName() {
		try {
			String sDBName = ConfigServer.getServer().getSysConfigValue(
					"TRS_DATAS_DBNAME", "");
			// An empty value or a read error falls back to WCMDOCUMENT; the error is only logged.
			if (!CMyString.isEmpty(sDBName))
				return sDBName;
		} catch (Exception e) {
			s_logger.warn("Failed to read TRS_DATAS_DBNAME", e);
		}
		return DEFAULT_DBNAME;
	}

	/**
	 * 取一页记录
	 * 
	 * @param _nPageIndex 页号（从1开始）
	 * @param _nPageSize 每页记录数（不大于0时取全部）
	 * @return 记录（HashMap：字段名(大写) -> 值）的列表；全文检索服务器没有启动时为空列表
	 */
	public List getDatasFromTRSServer(int _nPageIndex, int _nPageSize)
			throws WCMException {
		List listResult = new ArrayList();
		KMTRSServer server = KMTRSServer.getKMTRSServer();
		// When the server is neither started nor starting, an empty list is returned without
		// connecting.
		if (!server.isStarted() && !server.isStarting())
			return listResult;
		TRSConnection conn = server.getConnection();
		TRSResultSet rs = null;
		try {
			rs = conn.executeSelect(getDBName(), m_sWhere, m_sOrder, "",
					m_sSelect, 0, 115, false);
			long lCount = rs.getRecordCount();
			// Example: page 3 with size 20 starts at record 40. A page of 0 or below counts as
			// page 1, and a size of 0 or below reads from the first record.
			int nStart = (_nPageSize > 0) ? Math.max(_nPageIndex - 1, 0)
					* _nPageSize : 0;
			String[] arFields = CMyString.split(m_sSelect, ",");
			// A start at or past the record count, or a failed move, gives an empty list.
			if (nStart >= lCount || !rs.moveTo(0, nStart))
				return listResult;
			// Stops once the page is full or no records remain; with size 0 or below it reads to
			// the end.
			do {
				HashMap record = new HashMap();
				for (int i = 0; i < arFields.length; i++) {
					String sField = arFields[i].trim();
					// Keys are the select-list names in upper case; blank names from stray commas
					// are skipped.
					if (sField.length() > 0)
						record.put(sField.toUpperCase(), rs.getString(sField));
				}
				listResult.add(record);
			} while ((_nPageSize <= 0 || listResult.size() < _nPageSize)
					&& rs.moveNext());
		} catch (TRSException e) {
			throw new WCMException(1100, I18NMessage.get(DatasFromTRSServer.class,
					"DatasFromTRSServer.label1", "从全文检索服务器取数据失败!["
							+ m_sWhere + "]"), e);
		} finally {
			// The result set is closed and the connection returned on every path, including early
			// returns and errors.
			if (rs != null)
				rs.close();
			server.freeConnection(conn);
		}
		return listResult;
	}
}
