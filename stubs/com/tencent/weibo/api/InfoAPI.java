// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Unread-message counts (op 0 reads them, op 1 clears the type given).
 */
public class InfoAPI extends BasicAPI {

	public InfoAPI(String _sOAuthVersion) {
		super(_sOAuthVersion);
	}

	public String update(OAuthV2 _oAuth, String _sFormat, String _sOp, String _sType) throws Exception {
		return get("info/update", _oAuth, params("format", _sFormat, "op", _sOp, "type", _sType));
	}
}
