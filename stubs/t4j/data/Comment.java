// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j.data;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A comment as the API returns it.
 */
public class Comment {

	private final JSONObject m_oJson;

	public Comment(JSONObject _oJson) {
		m_oJson = _oJson;
	}

	public long getId() { return m_oJson.optLong("id"); }
	public String getText() { return m_oJson.isNull("text") ? null : m_oJson.optString("text"); }
	public String getSource() { return m_oJson.isNull("source") ? null : m_oJson.optString("source"); }

	public Date getCreatedAt() {
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(m_oJson.optString("created_at"));
		} catch (Exception e) {
			return null;
		}
	}

	public User getUser() {
		JSONObject oUser = m_oJson.optJSONObject("user");
		return oUser == null ? null : new User(oUser);
	}
}
