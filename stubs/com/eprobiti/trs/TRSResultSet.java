/*
 * Stand-in for com.eprobiti.trs.TRSResultSet of the client library of a full-text search server,
 * which no registry serves: the records a search returned, read with a cursor. This stand-in
 * holds the records in memory (one map of field name to value per record).
 */
package com.eprobiti.trs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRSResultSet {
	private List m_listRecords;

	private int m_nCursor = -1;

	private int m_nBufferSize = 0;

	private String m_sReadFields = null;

	private int m_nCutSize = 0;

	public TRSResultSet(List _listRecords) {
		m_listRecords = (_listRecords == null) ? new ArrayList() : _listRecords;
	}

	/** Sets how many records the server sends at a time; all records are in memory here. */
	public void setBufferSize(int _nBufferSize, int _nReadSize) {
		m_nBufferSize = _nBufferSize;
	}

	/** Sets the fields read and the read options; every field is in memory here. */
	public void setReadOptions(int _nOption, String _sFields, String _sDelimiter) {
		m_sReadFields = _sFields;
	}

	/** Sets the default number of characters getString returns (0: all). */
	public void setCutSize(int _nCutSize, boolean _bCutWord) {
		m_nCutSize = _nCutSize;
	}

	public long getRecordCount() {
		return m_listRecords.size();
	}

	/** Moves the cursor of the given result set (only set 0 exists) to the position (from 0). */
	public boolean moveTo(int _nSet, long _lPosition) {
		if (_nSet != 0 || _lPosition < 0 || _lPosition >= m_listRecords.size())
			return false;
		m_nCursor = (int) _lPosition;
		return true;
	}

	public boolean moveNext() {
		return moveTo(0, m_nCursor + 1);
	}

	public String getString(String _sField) throws TRSException {
		Object value = currentRecord().get(_sField.toUpperCase());
		String sValue = value == null ? "" : value.toString();
		return (m_nCutSize > 0 && sValue.length() > m_nCutSize) ? sValue.substring(0, m_nCutSize) : sValue;
	}

	/** The value with the search hits marked in the given colour; the stand-in marks nothing. */
	public String getString(String _sField, String _sColor) throws TRSException {
		return getString(_sField);
	}

	/** At most the given number of characters of the value, hits marked in the given colour. */
	public String getStringWithCutsize(String _sField, int _nCutSize, String _sColor)
			throws TRSException {
		String sValue = getString(_sField);
		return (_nCutSize > 0 && sValue.length() > _nCutSize) ? sValue.substring(0, _nCutSize) : sValue;
	}

	public int getInt(String _sField) throws TRSException {
		String sValue = getString(_sField).trim();
		try {
			return Integer.parseInt(sValue);
		} catch (NumberFormatException e) {
			throw new TRSException(-1, "Field " + _sField + " is not a number: " + sValue);
		}
	}

	public void close() {
		m_listRecords = new ArrayList();
		m_nCursor = -1;
	}

	private Map currentRecord() throws TRSException {
		if (m_nCursor < 0 || m_nCursor >= m_listRecords.size())
			throw new TRSException(-1, "No current record");
		return (Map) m_listRecords.get(m_nCursor);
	}
}
