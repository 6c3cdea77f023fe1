package com.calbedor.infra.util.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of one database table, in table order; names are looked up ignoring case.
 */
public class TableInfo {
	private String m_sName;

	/**
	 * m_lstFields keeps table order and m_hmFields holds the same FieldInfo objects under
	 * upper-cased names; every change must update both.
	 */
	private List m_lstFields = new ArrayList();

	private Map m_hmFields = new HashMap();

	public TableInfo(String _sName) {
		m_sName = _sName;
	}

	public String getName() {
		return m_sName;
	}

	public String getTableName() {
		return m_sName;
	}

	public void addFieldInfo(FieldInfo _oFieldInfo) {
		m_lstFields.add(_oFieldInfo);
		// A second field whose name differs only in case replaces the map entry, but both stay in
		// the list, so getFieldCount counts both.
		m_hmFields.put(_oFieldInfo.getName().toUpperCase(), _oFieldInfo);
	}

	/**
	 * Drops a field (name matched without case) from the cached table, after the column was
	 * dropped in the database.
	 */
	public void removeFieldInfo(String _sFieldName) {
		if (_sFieldName == null)
			return;
		// Trimmed and upper-cased the same way as getFieldInfo, so " id" removes "ID".
		Object oFieldInfo = m_hmFields.remove(_sFieldName.trim().toUpperCase());
		if (oFieldInfo != null)
			m_lstFields.remove(oFieldInfo);
	}

	public int getFieldCount() {
		return m_lstFields.size();
	}

	public FieldInfo getFieldInfo(String _sFieldName) {
		return _sFieldName == null ? null : (FieldInfo) m_hmFields.get(_sFieldName.trim().toUpperCase());
	}

	public boolean isField(String _sFieldName) {
		return getFieldInfo(_sFieldName) != null;
	}

	public int size() {
		return m_lstFields.size();
	}

	/**
	 * Index follows table order, from 0 to size() - 1.
	 */
	public FieldInfo getFieldInfoAt(int _nIndex) {
		return (FieldInfo) m_lstFields.get(_nIndex);
	}

	public Enumeration<String> getFieldNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < m_lstFields.size(); i++)
			names.add(getFieldInfoAt(i).getName());
		return Collections.enumeration(names);
	}

	public String toString() {
		return m_sName + m_lstFields;
	}
}
