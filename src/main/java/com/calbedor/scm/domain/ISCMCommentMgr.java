package com.calbedor.scm.domain;

import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import java.util.Map;

/**
 * Domain manager, answered by SCMCommentMgr (bean id "ISCMCommentMgr").
 */
public interface ISCMCommentMgr {

	/**
	 * mapParams is passed along with the new comment; bReplyComment and sCommentId go together.
	 */
	public Comment createComment(Account account, String sContent, String sMicroContentId, String sCommentId, boolean bReplyComment, Map mapParams) throws Exception;

	public boolean destroyComment(Account account, String sCommentId) throws Exception;

	/**
	 * The query methods page by nPage and nPageSize and return the page wrapped in a
	 * CommentWrapper.
	 */
	public CommentWrapper queryCommentMentions(Account account, int nPage, int nPageSize, Map _oExtraParams) throws Exception;

	public CommentWrapper queryCommentsByMCId(Account account, String sMicroContentId, int nPage, int nPageSize, Map _oExtraParams) throws Exception;

	public CommentWrapper queryCommentsByMe(Account account, int nPage, int nPageSize, Map _oExtraParams) throws Exception;

	public CommentWrapper queryCommentsToMe(Account account, int nPage, int nPageSize, Map _oExtraParams) throws Exception;
}
