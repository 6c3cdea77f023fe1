// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Users: the own profile and other users' profiles.
 */
public class UserAPI extends BasicAPI {

	public UserAPI(String _sOAuthVersion) {
		super(_sOAuthVersion);
	}

	public String info(OAuthV2 _oAuth, String _sFormat) throws Exception {
		return get("user/info", _oAuth, params("format", _sFormat));
	}

	public String otherInfo(OAuthV2 _oAuth, String _sFormat, String _sName, String _sFopenid) throws Exception {
		return get("user/other_info", _oAuth, params("format", _sFormat, "name", _sName, "fopenid", _sFopenid));
	}
}
