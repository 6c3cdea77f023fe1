// Stands in for a model bean of the social-content server's client library (com.calbedor.scm.sdk.model).
package com.calbedor.scm.sdk.model;

import java.util.Date;

/**
 * A comment on a micro-content, possibly a reply to another comment.
 */
public class Comment extends ExtraAttributes {

	private String m_sCommentId;
	private String m_sContent;
	private Date m_dtCreateDate;
	private String m_sSource;
	private MicroUser m_oUser;
	private MicroContent m_oReplyMicroContent;
	private Comment m_oReplyComment;

	public String getCommentId() { return m_sCommentId; }
	public void setCommentId(String _sId) { m_sCommentId = _sId; }
	public String getContent() { return m_sContent; }
	public void setContent(String _sContent) { m_sContent = _sContent; }
	public Date getCreateDate() { return m_dtCreateDate; }
	public void setCreateDate(Date _dtCreateDate) { m_dtCreateDate = _dtCreateDate; }
	public String getSource() { return m_sSource; }
	public void setSource(String _sSource) { m_sSource = _sSource; }
	public MicroUser getUser() { return m_oUser; }
	public void setUser(MicroUser _oUser) { m_oUser = _oUser; }
	public MicroContent getReplyMicroContent() { return m_oReplyMicroContent; }
	public void setReplyMicroContent(MicroContent _oMicroContent) { m_oReplyMicroContent = _oMicroContent; }
	public Comment getReplyComment() { return m_oReplyComment; }
	public void setReplyComment(Comment _oComment) { m_oReplyComment = _oComment; }
}
