/*
 * Stand-in for com.eprobiti.trs.TRSDataBase of the client library of a full-text search server,
 * which no registry serves: a database (table) of that server, created with its properties and
 * columns or deleted. Every call needs an open connection; the stand-in connection never opens,
 * so the callers report the server as unavailable.
 */
package com.eprobiti.trs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TRSDataBase {
	private TRSConnection m_oConnection;

	private String m_sName;

	private Map m_mapProperties = new HashMap();

	private List m_listColumns = new ArrayList();

	public TRSDataBase(TRSConnection _oConnection, String _sName) throws TRSException {
		if (_oConnection == null)
			throw new TRSException(-1, "No connection");
		m_oConnection = _oConnection;
		m_sName = _sName;
	}

	public String getName() {
		return m_sName;
	}

	public void setProperty(String _sName, String _sValue) throws TRSException {
		m_mapProperties.put(_sName.toUpperCase(), _sValue);
	}

	public void addColumn(TRSDataBaseColumn[] _arColumns) throws TRSException {
		for (int i = 0; _arColumns != null && i < _arColumns.length; i++)
			m_listColumns.add(_arColumns[i]);
	}

	public void create() throws TRSException {
		m_oConnection.checkOpen();
		if (m_listColumns.isEmpty())
			throw new TRSException(-1, "Database " + m_sName + " has no column");
	}

	public void delete() throws TRSException {
		m_oConnection.checkOpen();
	}
}
