// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.oauthv2;

import com.tencent.weibo.beans.OAuth;

/**
 * OAuth 2 credentials: application id (client id), access token and the user's openid.
 */
public class OAuthV2 extends OAuth {

	private String m_sClientId;
	private String m_sAccessToken;

	public String getClientId() { return m_sClientId; }
	public void setClientId(String _sClientId) { m_sClientId = _sClientId; }
	public String getAccessToken() { return m_sAccessToken; }
	public void setAccessToken(String _sAccessToken) { m_sAccessToken = _sAccessToken; }
}
