// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

/**
 * Comment and repost counts of one micro-content.
 */
public class Count {

	private String m_sId;
	private long m_lCommentCount;
	private long m_lRepostCount;

	public Count(String _sId) {
		m_sId = _sId;
	}

	public Count(String _sId, long _lCommentCount, long _lRepostCount) {
		m_sId = _sId;
		m_lCommentCount = _lCommentCount;
		m_lRepostCount = _lRepostCount;
	}

	public String getId() { return m_sId; }
	public long getCommentCount() { return m_lCommentCount; }
	public void setCommentCount(long _lCount) { m_lCommentCount = _lCount; }
	public long getRepostCount() { return m_lRepostCount; }
	public void setRepostCount(long _lCount) { m_lRepostCount = _lCount; }
}
