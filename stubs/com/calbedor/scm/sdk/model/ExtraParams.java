// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Optional request parameters handed to a platform manager (page flags, cursors, coordinates, ...).
 */
public class ExtraParams {

	private Map<String, Object> m_oParams = new HashMap<String, Object>();

	public ExtraParams() {
	}

	public Object getParam(String _sName) {
		return m_oParams.get(_sName);
	}

	public String getParamAsString(String _sName) {
		Object oValue = m_oParams.get(_sName);
		return oValue == null ? null : oValue.toString();
	}

	public int getParamAsInt(String _sName, int _nDefault) {
		Object oValue = m_oParams.get(_sName);
		if (oValue instanceof Number) {
			return ((Number) oValue).intValue();
		}
		if (oValue == null || oValue.toString().trim().length() == 0) {
			return _nDefault;
		}
		try {
			return Integer.parseInt(oValue.toString().trim());
		} catch (NumberFormatException e) {
			return _nDefault;
		}
	}

	public Float getParamAsFloat(String _sName, int _nDefault) {
		Object oValue = m_oParams.get(_sName);
		if (oValue instanceof Number) {
			return Float.valueOf(((Number) oValue).floatValue());
		}
		if (oValue == null || oValue.toString().trim().length() == 0) {
			return Float.valueOf(_nDefault);
		}
		try {
			return Float.valueOf(oValue.toString().trim());
		} catch (NumberFormatException e) {
			return Float.valueOf(_nDefault);
		}
	}

	public void setParam(String _sName, Object _oValue) {
		m_oParams.put(_sName, _oValue);
	}

	/**
	 * Copies every entry of the map; keys are taken by their string form.
	 */
	public void setParams(Map _oParams) {
		if (_oParams == null) {
			return;
		}
		for (Iterator it = _oParams.entrySet().iterator(); it.hasNext();) {
			Map.Entry oEntry = (Map.Entry) it.next();
			if (oEntry.getKey() != null) {
				m_oParams.put(oEntry.getKey().toString(), oEntry.getValue());
			}
		}
	}
}
