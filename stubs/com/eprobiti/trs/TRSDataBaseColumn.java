/*
 * Stand-in for com.eprobiti.trs.TRSDataBaseColumn of the client library of a full-text search
 * server, which no registry serves: a column of a database of that server with its integer
 * properties (TYPE, UNIQUEVALUE, CACHEDATA, RELEVANCE, MULTIVALUE, ...).
 */
package com.eprobiti.trs;

import java.util.HashMap;
import java.util.Map;

public class TRSDataBaseColumn {
	private String m_sDataBase;

	private String m_sName;

	private Map m_mapProperties = new HashMap();

	public TRSDataBaseColumn(String _sDataBase, String _sName) throws TRSException {
		if (_sName == null || _sName.length() == 0)
			throw new TRSException(-1, "Column name is empty");
		m_sDataBase = _sDataBase;
		m_sName = _sName;
	}

	public String getName() {
		return m_sName;
	}

	public void setIntProperty(String _sName, int _nValue) throws TRSException {
		m_mapProperties.put(_sName.toUpperCase(), Integer.valueOf(_nValue));
	}

	public int getIntProperty(String _sName) {
		Integer value = (Integer) m_mapProperties.get(_sName.toUpperCase());
		return value == null ? 0 : value.intValue();
	}
}
