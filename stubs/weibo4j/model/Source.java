// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

/**
 * The application a status was sent from, read from its HTML link.
 */
public class Source {

	private final String m_sUrl;
	private final String m_sName;

	public Source(String _sHtml) {
		String sUrl = "";
		String sName = _sHtml == null ? "" : _sHtml;
		if (_sHtml != null && _sHtml.indexOf("href=\"") >= 0) {
			int nStart = _sHtml.indexOf("href=\"") + 6;
			sUrl = _sHtml.substring(nStart, Math.max(nStart, _sHtml.indexOf('"', nStart)));
		}
		if (_sHtml != null && _sHtml.indexOf('>') >= 0 && _sHtml.lastIndexOf("</a>") > _sHtml.indexOf('>')) {
			sName = _sHtml.substring(_sHtml.indexOf('>') + 1, _sHtml.lastIndexOf("</a>"));
		}
		m_sUrl = sUrl;
		m_sName = sName;
	}

	public String getUrl() { return m_sUrl; }
	public String getName() { return m_sName; }
}
