// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Posts: add, add with picture, repost, comment, delete, show, repost/comment counts and lists.
 */
public class TAPI extends BasicAPI {

	public TAPI(String _sOAuthVersion) {
		super(_sOAuthVersion);
	}

	public String add(OAuthV2 _oAuth, String _sFormat, String _sContent, String _sClientIP, String _sJing,
			String _sWei, String _sSyncflag) throws Exception {
		return post("t/add", _oAuth, params("format", _sFormat, "content", _sContent, "clientip", _sClientIP,
				"longitude", _sJing, "latitude", _sWei, "syncflag", _sSyncflag));
	}

	public String addPic(OAuthV2 _oAuth, String _sFormat, String _sContent, String _sClientIP, String _sJing,
			String _sWei, String _sPicUrl, String _sSyncflag) throws Exception {
		return post("t/add_pic_url", _oAuth, params("format", _sFormat, "content", _sContent, "clientip", _sClientIP,
				"longitude", _sJing, "latitude", _sWei, "pic_url", _sPicUrl, "syncflag", _sSyncflag));
	}

	public String reAdd(OAuthV2 _oAuth, String _sFormat, String _sContent, String _sClientIP, String _sJing,
			String _sWei, String _sReid) throws Exception {
		return post("t/re_add", _oAuth, params("format", _sFormat, "content", _sContent, "clientip", _sClientIP,
				"longitude", _sJing, "latitude", _sWei, "reid", _sReid));
	}

	public String comment(OAuthV2 _oAuth, String _sFormat, String _sContent, String _sClientIP, String _sJing,
			String _sWei, String _sReid) throws Exception {
		return post("t/comment", _oAuth, params("format", _sFormat, "content", _sContent, "clientip", _sClientIP,
				"longitude", _sJing, "latitude", _sWei, "reid", _sReid));
	}

	public String del(OAuthV2 _oAuth, String _sFormat, String _sId) throws Exception {
		return post("t/del", _oAuth, params("format", _sFormat, "id", _sId));
	}

	public String show(OAuthV2 _oAuth, String _sFormat, String _sId) throws Exception {
		return get("t/show", _oAuth, params("format", _sFormat, "id", _sId));
	}

	public String reCount(OAuthV2 _oAuth, String _sFormat, String _sIds, String _sFlag) throws Exception {
		return get("t/re_count", _oAuth, params("format", _sFormat, "ids", _sIds, "flag", _sFlag));
	}

	public String reList(OAuthV2 _oAuth, String _sFormat, String _sFlag, String _sRootId, String _sPageFlag,
			String _sPageTime, String _sReqnum, String _sTwitterId) throws Exception {
		return get("t/re_list", _oAuth, params("format", _sFormat, "flag", _sFlag, "rootid", _sRootId,
				"pageflag", _sPageFlag, "pagetime", _sPageTime, "reqnum", _sReqnum, "twitterid", _sTwitterId));
	}
}
