// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import weibo4j.http.Response;
import weibo4j.org.json.JSONObject;

/**
 * A user as the API returns it.
 */
public class User extends WeiboResponse {

	private JSONObject m_oJson;

	public User(JSONObject _oJson) {
		m_oJson = _oJson;
	}

	public User(Response _oRes) throws WeiboException {
		m_oJson = _oRes.asJSONObject();
	}

	public String getId() { return str(m_oJson, "idstr") != null ? str(m_oJson, "idstr") : str(m_oJson, "id"); }
	public String getScreenName() { return str(m_oJson, "screen_name"); }
	public String getName() { return str(m_oJson, "name"); }
	public String getDescription() { return str(m_oJson, "description"); }
	public String getLocation() { return str(m_oJson, "location"); }
	public String getGender() { return str(m_oJson, "gender"); }
	public String getavatarLarge() { return str(m_oJson, "avatar_large"); }
	public int getProvince() { return m_oJson.optInt("province"); }
	public int getCity() { return m_oJson.optInt("city"); }
	public int getFollowersCount() { return m_oJson.optInt("followers_count"); }
	public int getFriendsCount() { return m_oJson.optInt("friends_count"); }
	public int getStatusesCount() { return m_oJson.optInt("statuses_count"); }
	public int getFavouritesCount() { return m_oJson.optInt("favourites_count"); }
	public boolean isFollowMe() { return m_oJson.optBoolean("follow_me"); }
	public boolean isFollowing() { return m_oJson.optBoolean("following"); }
	public boolean isallowAllActMsg() { return m_oJson.optBoolean("allow_all_act_msg"); }
	public boolean isallowAllComment() { return m_oJson.optBoolean("allow_all_comment"); }
	public boolean isVerified() { return m_oJson.optBoolean("verified"); }

	public String toString() { return m_oJson.toString(); }
}
