// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j;

/**
 * Error of an API call: the HTTP status (error code) and the API's own message code.
 */
public class TBlogException extends Exception {

	private int m_nErrorCode = -1;
	private int m_nMessageCode = -1;

	public TBlogException(String _sMessage) {
		super(_sMessage);
	}

	public TBlogException(Exception _cause) {
		super(_cause.getMessage(), _cause);
	}

	public TBlogException(String _sMessage, int _nErrorCode, int _nMessageCode) {
		super(_sMessage);
		m_nErrorCode = _nErrorCode;
		m_nMessageCode = _nMessageCode;
	}

	public int getErrorCode() {
		return m_nErrorCode;
	}

	public int getMessageCode() {
		return m_nMessageCode;
	}
}
