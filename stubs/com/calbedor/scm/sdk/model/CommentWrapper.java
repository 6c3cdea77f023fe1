// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of comments and the total the platform reports.
 */
public class CommentWrapper extends ExtraAttributes {

	private List<Comment> m_oComments;
	private long m_lTotalNumber;

	public CommentWrapper() {
		this(new ArrayList<Comment>(), 0L);
	}

	public CommentWrapper(List<Comment> _oComments, long _lTotalNumber) {
		m_oComments = _oComments == null ? new ArrayList<Comment>() : _oComments;
		m_lTotalNumber = _lTotalNumber;
	}

	public List<Comment> getComments() { return m_oComments; }
	public void setComments(List<Comment> _oComments) { m_oComments = _oComments == null ? new ArrayList<Comment>() : _oComments; }
	public long getTotalNumber() { return m_lTotalNumber; }
	public void setTotalNumber(long _lTotalNumber) { m_lTotalNumber = _lTotalNumber; }
}
