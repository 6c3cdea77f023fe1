// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

/**
 * Credentials of one authorised account: the application key and the account's access token
 * and secret.
 */
public class OAuth {

	private String m_sAppKey;
	private String m_sOAuthToken;
	private String m_sOAuthTokenSecret;

	public OAuth() {
	}

	public OAuth(String _sAppKey, String _sOAuthToken, String _sOAuthTokenSecret) {
		m_sAppKey = _sAppKey;
		m_sOAuthToken = _sOAuthToken;
		m_sOAuthTokenSecret = _sOAuthTokenSecret;
	}

	public String getAppKey() { return m_sAppKey; }
	public void setAppKey(String _sAppKey) { m_sAppKey = _sAppKey; }
	public String getOAuth_token() { return m_sOAuthToken; }
	public void setOAuth_token(String _sToken) { m_sOAuthToken = _sToken; }
	public String getOAuth_token_secret() { return m_sOAuthTokenSecret; }
	public void setOAuth_token_secret(String _sSecret) { m_sOAuthTokenSecret = _sSecret; }
}
