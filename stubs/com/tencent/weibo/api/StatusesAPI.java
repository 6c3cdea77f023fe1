// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Timelines: home, own broadcasts and mentions.
 */
public class StatusesAPI extends BasicAPI {

	public StatusesAPI(String _sOAuthVersion) {
		super(_sOAuthVersion);
	}

	public String homeTimeline(OAuthV2 _oAuth, String _sFormat, String _sPageFlag, String _sPageTime,
			String _sReqnum, String _sType, String _sContentType) throws Exception {
		return get("statuses/home_timeline", _oAuth, params("format", _sFormat, "pageflag", _sPageFlag,
				"pagetime", _sPageTime, "reqnum", _sReqnum, "type", _sType, "contenttype", _sContentType));
	}

	public String broadcastTimeline(OAuthV2 _oAuth, String _sFormat, String _sPageFlag, String _sPageTime,
			String _sReqnum, String _sLastId, String _sType, String _sContentType) throws Exception {
		return get("statuses/broadcast_timeline", _oAuth, params("format", _sFormat, "pageflag", _sPageFlag,
				"pagetime", _sPageTime, "reqnum", _sReqnum, "lastid", _sLastId, "type", _sType,
				"contenttype", _sContentType));
	}

	public String mentionsTimeline(OAuthV2 _oAuth, String _sFormat, String _sPageFlag, String _sPageTime,
			String _sReqnum, String _sLastId, String _sType, String _sContentType) throws Exception {
		return get("statuses/mentions_timeline", _oAuth, params("format", _sFormat, "pageflag", _sPageFlag,
				"pagetime", _sPageTime, "reqnum", _sReqnum, "lastid", _sLastId, "type", _sType,
				"contenttype", _sContentType));
	}
}
