// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.QArrayList;

/**
 * Sends a request with the credentials of an OAuth and returns the body of the answer.
 */
public interface RequestAPI {

	public String getResource(String _sUrl, QArrayList _oParams, OAuth _oAuth) throws Exception;

	public String postContent(String _sUrl, QArrayList _oParams, OAuth _oAuth) throws Exception;

	public String postFile(String _sUrl, QArrayList _oParams, QArrayList _oFiles, OAuth _oAuth) throws Exception;
}
