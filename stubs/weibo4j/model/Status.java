// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.http.Response;
import weibo4j.org.json.JSONObject;

import java.util.Date;

/**
 * A status (post) as the API returns it, with its author and the status it reposts.
 */
public class Status extends WeiboResponse {

	private JSONObject m_oJson;

	public Status(Response _oRes) throws WeiboException {
		m_oJson = _oRes.asJSONObject();
	}

	public Status(JSONObject _oJson) {
		m_oJson = _oJson;
	}

	public String getId() { return str(m_oJson, "idstr") != null ? str(m_oJson, "idstr") : str(m_oJson, "id"); }
	public String getText() { return str(m_oJson, "text"); }
	public Date getCreatedAt() { return parseDate(str(m_oJson, "created_at")); }
	public Source getSource() { return m_oJson.has("source") ? new Source(str(m_oJson, "source")) : null; }
	public String getThumbnailPic() { return str(m_oJson, "thumbnail_pic"); }
	public String getBmiddlePic() { return str(m_oJson, "bmiddle_pic"); }
	public String getOriginalPic() { return str(m_oJson, "original_pic"); }
	public boolean isFavorited() { return m_oJson.optBoolean("favorited"); }
	public boolean isTruncated() { return m_oJson.optBoolean("truncated"); }
	public int getCommentsCount() { return m_oJson.optInt("comments_count"); }
	public int getRepostsCount() { return m_oJson.optInt("reposts_count"); }

	public User getUser() {
		try {
			return m_oJson.has("user") ? new User(m_oJson.getJSONObject("user")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public Status getRetweetedStatus() {
		try {
			return m_oJson.has("retweeted_status") ? new Status(m_oJson.getJSONObject("retweeted_status")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public String toString() { return m_oJson.toString(); }
}
