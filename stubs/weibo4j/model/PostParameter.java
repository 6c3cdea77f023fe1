// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

/**
 * One name/value parameter of a request.
 */
public class PostParameter {

	private final String m_sName;
	private final String m_sValue;

	public PostParameter(String _sName, String _sValue) {
		m_sName = _sName;
		m_sValue = _sValue;
	}

	public PostParameter(String _sName, int _nValue) {
		this(_sName, String.valueOf(_nValue));
	}

	public String getName() { return m_sName; }
	public String getValue() { return m_sValue; }
}
