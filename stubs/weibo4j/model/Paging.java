// Stands in for the weibo4j client library of the Sina micro-blog web API (called members only; talks HTTP to the base URL of config.properties).
package weibo4j.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Page number, page size and the since/max id cursors of a list request.
 */
public class Paging {

	private int m_nPage = -1;
	private int m_nCount = -1;
	private String m_sSinceId;
	private String m_sMaxId;

	public Paging() {
	}

	public Paging(int _nPage, int _nCount) {
		m_nPage = _nPage;
		m_nCount = _nCount;
	}

	public void setPage(int _nPage) { m_nPage = _nPage; }
	public int getPage() { return m_nPage; }
	public void setCount(int _nCount) { m_nCount = _nCount; }
	public int getCount() { return m_nCount; }
	public void setSinceId(String _sSinceId) { m_sSinceId = _sSinceId; }
	public String getSinceId() { return m_sSinceId; }
	public void setMaxId(String _sMaxId) { m_sMaxId = _sMaxId; }
	public String getMaxId() { return m_sMaxId; }

	/**
	 * The paging as request parameters (only the ones set).
	 */
	public List<PostParameter> toParameters() {
		List<PostParameter> oParams = new ArrayList<PostParameter>();
		if (m_nPage > 0) oParams.add(new PostParameter("page", m_nPage));
		if (m_nCount > 0) oParams.add(new PostParameter("count", m_nCount));
		if (m_sSinceId != null && m_sSinceId.length() > 0) oParams.add(new PostParameter("since_id", m_sSinceId));
		if (m_sMaxId != null && m_sMaxId.length() > 0) oParams.add(new PostParameter("max_id", m_sMaxId));
		return oParams;
	}
}
