package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * A list of rows of a free query (CMyResultSets): open(sql, idFields) reads every row at once into
 * CMyResultSet objects, keyed by the id column(s) named (several joined by ",") or, with none, by
 * the row number. The site and user it was made for are kept for its callers.
 */
public abstract class CMyResultObjs extends BaseObjs {
	protected int m_nSiteId = 0;

	protected int m_nUserId = 0;

	public CMyResultObjs() {
	}

	public CMyResultObjs(int _nSiteId, int _nUserId) {
		m_nSiteId = _nSiteId;
		m_nUserId = _nUserId;
	}

	public int getSiteId() {
		return m_nSiteId;
	}

	public int getUserId() {
		return m_nUserId;
	}

	public synchronized void open(String _sSQL, String _sIdFields) throws WCMException {
		// The collection cannot be reloaded while it is being edited.
		if (currMode == MODE_EDIT) {
			throw new WCMException(I18NMessage.get(CMyResultObjs.class, "CMyResultObjs.label1", "编辑模式下不允许刷新集合！")
					+ getClass().getName());
		}
		// Rows from an earlier open are dropped before the query runs.
		clear();
		// Upper-cased to match the row's property names.
		String sIdFields = _sIdFields == null ? "" : _sIdFields.toUpperCase();
		DBManager dbm = DBManager.getDBManager();
		Connection conn = dbm.getConnection();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// A maxSize of 0 or less leaves the row count unlimited.
			if (maxSize > 0)
				stmt.setMaxRows(maxSize);
			ResultSet rs = stmt.executeQuery(_sSQL);
			ResultSetMetaData md = null;
			int nRow = 0;
			while (rs.next()) {
				// Metadata is read once, at the first row. An empty result never reads it.
				if (md == null)
					md = rs.getMetaData();
				vIdList.addElement(loadAObjFromRs(rs, md, sIdFields, nRow++).getKey());
			}
			rs.close();
			// Positioned at the first row, or at EOF when there are none.
			currIndex = size() > 0 ? 0 : POS_EOF;
		} catch (java.sql.SQLException e) {
			throw new WCMException(40, I18NMessage.get(CMyResultObjs.class, "CMyResultObjs.label2", "刷新集合数据时失败：SQL=")
					+ _sSQL, e);
		} finally {
			// The statement is closed and the connection returned even on failure. Closing the
			// statement also closes its ResultSet under JDBC, and close errors are ignored.
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			dbm.freeConnection(conn);
		}
	}

	/** Reads the current row into a new CMyResultSet, keyed as open describes, and buffers it. */
	protected BaseObj loadAObjFromRs(ResultSet _rs, ResultSetMetaData _md, String _sIdFields, int _nRow)
			throws WCMException {
		CMyResultSet obj = (CMyResultSet) createElementInstance();
		obj.readFromRs(_rs, _md, "");
		Object oKey;
		// With no id field, the key is the row number: 0, 1, 2...
		if (CMyString.isEmpty(_sIdFields)) {
			oKey = Integer.valueOf(_nRow);
		} else if (_sIdFields.indexOf(',') < 0) {
			Object value = obj.getProperty(_sIdFields.trim());
			// Numbers become Integer, so a Long 5 and a BigDecimal 5 give the same key; fractions
			// are truncated. A null id falls back to the row number.
			oKey = value instanceof Number ? (Object) Integer.valueOf(((Number) value).intValue()) : value;
			if (oKey == null)
				oKey = Integer.valueOf(_nRow);
		} else {
			// With several fields, the key is their values joined, e.g. "3,17".
			String[] fields = CMyString.split(_sIdFields, ",");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < fields.length; i++)
				sb.append(i == 0 ? "" : ",").append(obj.getPropertyAsString(fields[i].trim()));
			oKey = sb.toString();
		}
		obj.setKey(oKey);
		getObjsBuffer().put(oKey, obj);
		return obj;
	}
}
