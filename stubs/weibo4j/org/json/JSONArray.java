// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.org.json;

/**
 * A JSON array; wraps org.json and turns its unchecked errors into JSONException.
 */
public class JSONArray {

	private final org.json.JSONArray m_oJson;

	public JSONArray(String _sSource) throws JSONException {
		try {
			m_oJson = new org.json.JSONArray(_sSource);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONArray(org.json.JSONArray _oJson) {
		m_oJson = _oJson;
	}

	public int length() {
		return m_oJson.length();
	}

	public Object get(int _nIndex) throws JSONException {
		try {
			return JSONObject.wrap(m_oJson.get(_nIndex));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(int _nIndex) throws JSONException {
		try {
			return new JSONObject(m_oJson.getJSONObject(_nIndex));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String toString() {
		return m_oJson.toString();
	}
}
