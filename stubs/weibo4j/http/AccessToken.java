// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.http;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONObject;

/**
 * The OAuth2 access token the API's access_token endpoint answers (access_token, expires_in in
 * seconds, refresh_token, uid). toString gives
 * "AccessToken [accessToken=..., expireIn=..., refreshToken=..., uid=...]".
 */
public class AccessToken {

	private String m_sAccessToken;

	private String m_sExpireIn;

	private String m_sRefreshToken;

	private String m_sUid;

	public AccessToken(Response _oResponse) throws WeiboException {
		this(_oResponse.asJSONObject());
	}

	public AccessToken(JSONObject _oJson) {
		m_sAccessToken = _oJson.optString("access_token");
		m_sExpireIn = _oJson.optString("expires_in");
		m_sRefreshToken = _oJson.optString("refresh_token");
		m_sUid = _oJson.optString("uid");
	}

	public String getAccessToken() {
		return m_sAccessToken;
	}

	public String getExpireIn() {
		return m_sExpireIn;
	}

	public String getRefreshToken() {
		return m_sRefreshToken;
	}

	public String getUid() {
		return m_sUid;
	}

	public String toString() {
		return "AccessToken [accessToken=" + m_sAccessToken + ", expireIn=" + m_sExpireIn + ", refreshToken="
				+ m_sRefreshToken + ", uid=" + m_sUid + "]";
	}
}
