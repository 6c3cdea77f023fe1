package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

import java.sql.ResultSet;
import java.sql.Types;

/**
 * A long text value of a persistent object (a TEXT/CLOB column). It is read lazily: isLoaded()
 * stays false until readFromRs or a value is set, so objects can skip loading large texts.
 */
public class CDBText {
	private DBType m_oDBType;

	/**
	 * null stands for SQL NULL. It still counts as loaded once it has been set.
	 */
	private String m_sText = null;

	private boolean m_bLoaded = false;

	public CDBText(DBType _oDBType) {
		m_oDBType = _oDBType;
	}

	public CDBText(int _nDBType) {
		this(DBTypes.getDBType(_nDBType));
	}

	public CDBText(int _nDBType, String _sText) {
		this(DBTypes.getDBType(_nDBType), _sText);
	}

	public CDBText(DBType _oDBType, String _sText) {
		m_oDBType = _oDBType;
		setText(_sText);
	}

	public String getText() {
		return m_sText;
	}

	public void setText(String _sText) {
		// Any set marks the text loaded, a null value included, so isLoaded and isNull are
		// independent.
		m_sText = _sText;
		m_bLoaded = true;
	}

	public boolean isLoaded() {
		return m_bLoaded;
	}

	public boolean isNull() {
		return m_sText == null;
	}

	public int length() {
		return m_sText == null ? 0 : m_sText.length();
	}

	public int getLength() {
		return length();
	}

	public DBType getDBType() {
		return m_oDBType;
	}

	/**
	 * Reads the column at _nIndex (1-based) of the current row through the dialect's CLOB reader.
	 */
	public void readFromRs(ResultSet _rs, int _nIndex) throws CMyException {
		try {
			int nType = _rs.getMetaData().getColumnType(_nIndex);
			// Without a dialect, or for a column that is not CLOB/NCLOB, the value is read as a
			// plain string.
			if (m_oDBType == null || (nType != Types.CLOB && nType != Types.NCLOB)) {
				setText(_rs.getString(_nIndex));
			} else {
				setText(m_oDBType.getClob(_rs, m_oDBType.getType() == DBTypes.ORACLE, _nIndex));
			}
		} catch (java.sql.SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(CDBText.class, "CDBText.label1", "读取文本字段时出错(CDBText.readFromRs)"), e);
		}
	}

	/** Reads the named column of the current row. */
	public void readFromRs(ResultSet _rs, String _sFieldName) throws CMyException {
		try {
			// An unknown column name fails in findColumn and ends in the same error 40.
			readFromRs(_rs, _rs.findColumn(_sFieldName));
		} catch (java.sql.SQLException e) {
			throw new CMyException(40,
					I18NMessage.get(CDBText.class, "CDBText.label1", "读取文本字段时出错(CDBText.readFromRs)"), e);
		}
	}

	public String toString() {
		return m_sText;
	}
}
