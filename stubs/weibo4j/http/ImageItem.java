// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.http;

/**
 * A picture sent as one part of a multipart request.
 */
public class ImageItem {

	private final String m_sName;
	private final byte[] m_content;

	/**
	 * Any bytes are accepted here, and HttpClient sends them as application/octet-stream;
	 * weibo4j's ImageItem throws WeiboException unless the content is a GIF, JPEG or PNG image.
	 */
	public ImageItem(String _sName, byte[] _content) {
		m_sName = _sName;
		m_content = _content;
	}

	public String getName() { return m_sName; }
	public byte[] getContent() { return m_content; }
}
