// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j.data;

import org.json.JSONObject;

import t4j.TBlogResponse;

import java.util.Date;

/**
 * A status (post or comment) as the API returns it.
 */
public class Status extends TBlogResponse {

	public Status(JSONObject _oJson) {
		super(_oJson);
	}

	public long getId() { return m_oJson.optLong("id"); }
	public String getText() { return str("text"); }
	public String getSource() { return str("source"); }
	public Date getCreatedAt() { return date("created_at"); }
	public Date getFavoritedAt() { return date("favorited_at"); }
	public boolean isFavorited() { return m_oJson.optBoolean("favorited"); }
	public int getCommentsCount() { return m_oJson.optInt("comments_count"); }
	public int getRetweetCount() { return m_oJson.optInt("retweet_count"); }
	public String getCursorId() { return str("cursor_id"); }
	public Long getInReplyToStatusId() { return Long.valueOf(m_oJson.optLong("in_reply_to_status_id")); }
	public long getRootInReplyToStatusId() { return m_oJson.optLong("root_in_reply_to_status_id"); }

	public User getUser() {
		JSONObject oUser = m_oJson.optJSONObject("user");
		return oUser == null ? null : new User(oUser);
	}
}
