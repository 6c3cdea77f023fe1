// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

/**
 * Error of an API call: the HTTP status and the error code the API returns (-1 when none).
 */
public class WeiboException extends Exception {

	private int m_nStatusCode = -1;
	private int m_nErrorCode = -1;

	public WeiboException(String _sMessage) {
		super(_sMessage);
	}

	public WeiboException(Exception _cause) {
		super(_cause.getMessage(), _cause);
	}

	public WeiboException(String _sMessage, Exception _cause) {
		super(_sMessage, _cause);
	}

	public WeiboException(String _sMessage, int _nStatusCode, int _nErrorCode) {
		super(_sMessage);
		m_nStatusCode = _nStatusCode;
		m_nErrorCode = _nErrorCode;
	}

	public int getStatusCode() {
		return m_nStatusCode;
	}

	public int getErrorCode() {
		return m_nErrorCode;
	}
}
