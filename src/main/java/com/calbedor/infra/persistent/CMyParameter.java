package com.calbedor.infra.persistent;

/**
 * A named value, as the XML elements (CMyXMLElement) keep their properties in set order.
 */
public class CMyParameter {
	private String m_sName;

	private Object m_oValue;

	public CMyParameter(String _sName, Object _oValue) {
		m_sName = _sName;
		m_oValue = _oValue;
	}

	public String getName() {
		return m_sName;
	}

	public Object getValue() {
		return m_oValue;
	}

	public void setValue(Object _oValue) {
		m_oValue = _oValue;
	}

	public String toString() {
		// Shows as name=value, e.g. DOCID=12. A null value shows as "null".
		return m_sName + "=" + m_oValue;
	}
}
