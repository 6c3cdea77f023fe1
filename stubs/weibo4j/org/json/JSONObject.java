// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.org.json;

/**
 * A JSON object; wraps org.json and turns its unchecked errors into JSONException.
 */
public class JSONObject {

	private final org.json.JSONObject m_oJson;

	public JSONObject(String _sSource) throws JSONException {
		try {
			m_oJson = new org.json.JSONObject(_sSource);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject _oJson) {
		m_oJson = _oJson;
	}

	/**
	 * Keys holding JSON null count as absent here, while weibo4j's has is true for them.
	 */
	public boolean has(String _sKey) {
		return m_oJson.has(_sKey) && !m_oJson.isNull(_sKey);
	}

	public Object get(String _sKey) throws JSONException {
		try {
			return wrap(m_oJson.get(_sKey));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String _sKey) throws JSONException {
		try {
			return m_oJson.isNull(_sKey) ? null : m_oJson.get(_sKey).toString();
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String _sKey) throws JSONException {
		try {
			return m_oJson.getInt(_sKey);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String _sKey) throws JSONException {
		try {
			return m_oJson.getLong(_sKey);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String _sKey) throws JSONException {
		try {
			return m_oJson.getBoolean(_sKey);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String _sKey) throws JSONException {
		try {
			return new JSONObject(m_oJson.getJSONObject(_sKey));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String _sKey) throws JSONException {
		try {
			return new JSONArray(m_oJson.getJSONArray(_sKey));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * JSON null gives "" here, where weibo4j gives "null".
	 */
	public String optString(String _sKey) {
		return m_oJson.isNull(_sKey) ? "" : m_oJson.optString(_sKey);
	}

	public int optInt(String _sKey) {
		return m_oJson.optInt(_sKey);
	}

	public long optLong(String _sKey) {
		return m_oJson.optLong(_sKey);
	}

	public boolean optBoolean(String _sKey) {
		return m_oJson.optBoolean(_sKey);
	}

	static Object wrap(Object _oValue) {
		if (_oValue instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) _oValue);
		}
		if (_oValue instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) _oValue);
		}
		return _oValue;
	}

	public String toString() {
		return m_oJson.toString();
	}
}
