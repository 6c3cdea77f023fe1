package com.calbedor.infra.persistent;

/**
 * One row of a free query read by CMyResultSets: every column a property (upper-case column
 * label); its key is the value of the id column named to open, or the row number.
 */
public class CMyResultSet extends BaseObj {
	private Object m_oKey = null;

	/** A row made by its caller (StatMgr joins the rows of several queries into one) takes any column: there is no table to check against. */
	public CMyResultSet() {
		// Columns are not checked against a table, as there is none.
		m_bCheckPropertyValid = false;
	}

	public int getWCMType() {
		return 0;
	}

	public String getDbTableName() {
		return "WCMRESULTSET";
	}

	public String getIdFieldName() {
		return "WCMRESULTSETID";
	}

	/** Rows of a query are read only; there is nothing to check before a save. */
	public boolean isValid() {
		return true;
	}

	public Object getKey() {
		// A key set by CMyResultObjs wins over the base key.
		return m_oKey != null ? m_oKey : super.getKey();
	}

	/**
	 * Package-private, so only classes of this package set keys.
	 */
	void setKey(Object _oKey) {
		m_oKey = _oKey;
	}
}
