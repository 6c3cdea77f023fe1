// Stands in for the automatic authorization helper of the social-content server's client library (com.calbedor.scm.sdk): gets a Sina access token for an account's user name and password.
package com.calbedor.scm.sdk.OAuthTemp;

import org.apache.log4j.Logger;

import weibo4j.http.AccessToken;
import weibo4j.http.HttpClient;
import weibo4j.model.PostParameter;
import weibo4j.util.WeiboConfig;

/**
 * Asks the OAuth2 access_token endpoint (accessTokenURL of config.properties, else the oauth2
 * path beside the API base URL) for a new token with the password grant, sending client_id and
 * client_secret of config.properties. Answers null when the user name or password is empty or
 * the endpoint refuses.
 */
public class AutoOAuth4Code {

	private static Logger s_logger = Logger.getLogger(AutoOAuth4Code.class);

	public static AccessToken AccessTokenRefresh(String _sUserId, String _sPassword) {
		if (_sUserId == null || _sUserId.length() == 0 || _sPassword == null || _sPassword.length() == 0) {
			return null;
		}
		String sUrl = WeiboConfig.getValue("accessTokenURL");
		if (sUrl == null || sUrl.length() == 0) {
			String sBase = WeiboConfig.getValue("baseURL");
			int nPos = sBase.indexOf("/2/");
			sUrl = (nPos > 0 ? sBase.substring(0, nPos + 1) : sBase) + "oauth2/access_token";
		}
		try {
			return new AccessToken(new HttpClient().post(sUrl, new PostParameter[] {
					new PostParameter("client_id", WeiboConfig.getValue("client_ID")),
					new PostParameter("client_secret", WeiboConfig.getValue("client_SERCRET")),
					new PostParameter("grant_type", "password"),
					new PostParameter("username", _sUserId),
					new PostParameter("password", _sPassword) }));
		} catch (Exception e) {
			s_logger.error("refreshing the access token of [" + _sUserId + "] failed", e);
			return null;
		}
	}
}
