// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j.data;

import org.json.JSONObject;

import t4j.TBlogResponse;

/**
 * A user as the API returns it (gender: 1 male, 2 female, 0 unknown).
 */
public class User extends TBlogResponse {

	public User(JSONObject _oJson) {
		super(_oJson);
	}

	public long getId() { return m_oJson.optLong("id"); }
	public String getName() { return str("name"); }
	public String getDescription() { return str("description"); }
	public String getLocation() { return str("location"); }
	public String getProfileImageURL() { return str("profile_image_url"); }
	public int getGender() { return m_oJson.optInt("gender"); }
	public int getFollowersCount() { return m_oJson.optInt("followers_count"); }
	public int getFriendsCount() { return m_oJson.optInt("friends_count"); }
	public int getStatusesCount() { return m_oJson.optInt("statuses_count"); }
}
