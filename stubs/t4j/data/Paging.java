// Stands in for the t4j client library of the 163 micro-blog web API (called members only; talks HTTP to the baseURL of t4j.properties).
package t4j.data;

/**
 * Page size and since/max cursors of a list request.
 */
public class Paging {

	private int m_nCount = -1;
	private String m_sSinceId;
	private String m_sMaxId;

	public void setCount(int _nCount) { m_nCount = _nCount; }
	public int getCount() { return m_nCount; }
	public void setSinceId(String _sSinceId) { m_sSinceId = _sSinceId; }
	public String getSinceId() { return m_sSinceId; }
	public void setMaxId(String _sMaxId) { m_sMaxId = _sMaxId; }
	public String getMaxId() { return m_sMaxId; }
}
