/*
 * Stand-in for com.eprobiti.trs.ClassInfo of the full-text search server's client library, which
 * no registry serves: one classification value of a search result and the number of records in it.
 */
package com.eprobiti.trs;

public class ClassInfo {
	private String m_sValue;

	private long m_lRecordNum;

	public ClassInfo(String _sValue, long _lRecordNum) {
		m_sValue = _sValue;
		m_lRecordNum = _lRecordNum;
	}

	public String getValue() {
		return m_sValue;
	}

	public long getRecordNum() {
		return m_lRecordNum;
	}
}
