// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j;

import weibo4j.http.HttpClient;
import weibo4j.model.PostParameter;
import weibo4j.util.WeiboConfig;

/**
 * Base of the API groups: holds the HTTP client that carries the access token.
 */
public class Weibo {

	public HttpClient client = new HttpClient();

	public void setToken(String _sToken) {
		client.setToken(_sToken);
	}

	protected static String url(String _sPath) {
		return WeiboConfig.getValue("baseURL") + _sPath;
	}

	protected static PostParameter p(String _sName, Object _oValue) {
		return new PostParameter(_sName, _oValue == null ? null : _oValue.toString());
	}
}
