// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Named extra values a platform returns beside the common fields (paging cursors, ids, ...).
 */
public abstract class ExtraAttributes {

	private Map<String, Object> m_oExtraAttributes = new HashMap<String, Object>();

	public Object getExtraAttribute(String _sName) {
		return m_oExtraAttributes.get(_sName);
	}

	public String getExtraAttributeAsString(String _sName) {
		Object oValue = m_oExtraAttributes.get(_sName);
		return oValue == null ? null : oValue.toString();
	}

	public int getExtraAttributeAsInt(String _sName, int _nDefault) {
		Object oValue = m_oExtraAttributes.get(_sName);
		if (oValue instanceof Number) {
			return ((Number) oValue).intValue();
		}
		if (oValue == null) {
			return _nDefault;
		}
		try {
			return Integer.parseInt(oValue.toString().trim());
		} catch (NumberFormatException e) {
			return _nDefault;
		}
	}

	public void setExtraAttribute(String _sName, Object _oValue) {
		m_oExtraAttributes.put(_sName, _oValue);
	}

	public Map<String, Object> getExtraAttributes() {
		return m_oExtraAttributes;
	}

	public void setExtraAttributes(Map<String, Object> _oExtraAttributes) {
		m_oExtraAttributes = new HashMap<String, Object>();
		if (_oExtraAttributes != null) {
			m_oExtraAttributes.putAll(_oExtraAttributes);
		}
	}
}
