// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the objects the API returns, holding their JSON.
 */
public class TBlogResponse {

	protected final JSONObject m_oJson;

	public TBlogResponse(JSONObject _oJson) {
		m_oJson = _oJson == null ? new JSONObject() : _oJson;
	}

	protected String str(String _sKey) {
		return m_oJson.isNull(_sKey) ? null : m_oJson.optString(_sKey);
	}

	protected Date date(String _sKey) {
		String sDate = str(_sKey);
		if (sDate == null || sDate.length() == 0) return null;
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(sDate);
		} catch (Exception e) {
			return null;
		}
	}

	public String toString() {
		return m_oJson.toString();
	}
}
