// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.http;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

/**
 * The HTTP status and body of an answer.
 */
public class Response {

	private final int m_nStatusCode;
	private final String m_sBody;

	public Response(int _nStatusCode, String _sBody) {
		m_nStatusCode = _nStatusCode;
		m_sBody = _sBody;
	}

	public int getStatusCode() {
		return m_nStatusCode;
	}

	public String asString() {
		return m_sBody;
	}

	public JSONObject asJSONObject() throws WeiboException {
		try {
			return new JSONObject(m_sBody);
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ":" + m_sBody, e);
		}
	}

	public JSONArray asJSONArray() throws WeiboException {
		try {
			return new JSONArray(m_sBody);
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage() + ":" + m_sBody, e);
		}
	}
}
