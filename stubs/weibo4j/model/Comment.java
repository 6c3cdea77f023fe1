// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.http.Response;
import weibo4j.org.json.JSONObject;

import java.util.Date;

/**
 * A comment as the API returns it, with its author, the status it is on and the comment it
 * answers.
 */
public class Comment extends WeiboResponse {

	private JSONObject m_oJson;

	public Comment(JSONObject _oJson) {
		m_oJson = _oJson;
	}

	public Comment(Response _oRes) throws WeiboException {
		m_oJson = _oRes.asJSONObject();
	}

	public long getId() { return m_oJson.optLong("id"); }
	public String getText() { return str(m_oJson, "text"); }
	public String getSource() { return str(m_oJson, "source"); }
	public Date getCreatedAt() { return parseDate(str(m_oJson, "created_at")); }

	public User getUser() {
		try {
			return m_oJson.has("user") ? new User(m_oJson.getJSONObject("user")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public Status getStatus() {
		try {
			return m_oJson.has("status") ? new Status(m_oJson.getJSONObject("status")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public Comment getReplycomment() {
		try {
			return m_oJson.has("reply_comment") ? new Comment(m_oJson.getJSONObject("reply_comment")) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
