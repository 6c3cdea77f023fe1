// Stands in for the comment manager interface of the social-content server's client library (com.calbedor.scm.sdk).
package com.calbedor.scm.sdk;

import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;

/**
 * Comments of one authorised account on one platform.
 */
public interface ICommentMgr {

	public Comment createComment(String sContent, String sMicroContentId, ExtraParams params) throws Exception;

	public boolean destroyComment(String sCommentId) throws Exception;

	public CommentWrapper getCommentMentions(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public CommentWrapper getCommentsByMCId(String sMicroContentId, int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public CommentWrapper getCommentsByMe(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public CommentWrapper getCommentsToMe(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;

	public Comment replyComment(String sContent, String sCommentId, ExtraParams params) throws Exception;
}
