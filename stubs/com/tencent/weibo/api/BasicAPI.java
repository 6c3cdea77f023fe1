// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Request;
import com.tencent.weibo.utils.QArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Base of the API groups: builds the parameter list and sends it under /api/.
 */
public abstract class BasicAPI {

	protected final String m_sOAuthVersion;
	protected final RequestAPI m_oRequestAPI = new OAuthV2Request();

	protected BasicAPI(String _sOAuthVersion) {
		m_sOAuthVersion = _sOAuthVersion;
	}

	protected static QArrayList params(String... _sNameValues) {
		QArrayList oParams = new QArrayList();
		for (int i = 0; i + 1 < _sNameValues.length; i += 2) {
			oParams.add(new BasicNameValuePair(_sNameValues[i], _sNameValues[i + 1]));
		}
		return oParams;
	}

	protected String get(String _sPath, OAuthV2 _oAuth, QArrayList _oParams) throws Exception {
		return m_oRequestAPI.getResource("/api/" + _sPath, _oParams, _oAuth);
	}

	protected String post(String _sPath, OAuthV2 _oAuth, QArrayList _oParams) throws Exception {
		return m_oRequestAPI.postContent("/api/" + _sPath, _oParams, _oAuth);
	}
}
