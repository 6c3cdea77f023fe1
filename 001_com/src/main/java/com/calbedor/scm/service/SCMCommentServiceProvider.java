/*
 * Exposes comment operations on a social account as service methods that take a MethodContext of
 * request parameters. Every public method follows the same path: read AccountId, load the Account,
 * throw a WCMException if it is not found, check the logged-in user's right code 44 on that
 * account, then delegate to the comment manager. The manager is created once in the constructor
 * and shared by all methods. The three timeline queries also read paging values, and all but the
 * delete call pass the full parameter map on to the manager.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.domain.ISCMCommentMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class SCMCommentServiceProvider implements ISelfDefinedServiceProvider
{

	/**
	 * Comment manager used by every operation, assigned once in the constructor and never
	 * reassigned here.
	 */
	ISCMCommentMgr m_oSCMCommentMgr = null;

	public SCMCommentServiceProvider()
	{
		// Looks up the implementation registered under the id "ISCMCommentMgr"; the cast fails
		// with a ClassCastException if the registered object does not implement ISCMCommentMgr.
		m_oSCMCommentMgr = (ISCMCommentMgr) DreamFactory
				.createObjectById("ISCMCommentMgr");
	}

	/**
	 * Creates a comment or a reply on behalf of the given account and returns the manager's
	 * resulting Comment.
	 */
	public Comment createComment(MethodContext _oContext) throws Throwable
	{
		User oCurrUser = getLoginUser();
		// AccountId defaults to 0 when absent, so the lookup still runs; if no account is found,
		// the exception below stops the call before any manager work.
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oCommentAccount = Account.findById(nAccountId);
		if (oCommentAccount == null)
		{
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		// The right check runs before any comment parameter is read, so a user without right 44 on
		// this account never reaches the manager; all six methods use this same code.
		if (!SCMAuthServer.hasRight(oCurrUser, oCommentAccount,
				44))
		{
			throw new WCMException("您对此账号没有操作权限！[ID=" + nAccountId + "]");
		}
		String sMicroContentId = _oContext.getValue("MicroContentId");
		String sCommentId = _oContext.getValue("CommentId");
		String sContent = _oContext.getValue("Content");
		// Only isReplyComment gets a default (false); CommentId is passed to the manager whether
		// or not the call is a reply.
		boolean bIsReplyComment = _oContext.getValue("isReplyComment", false);
		return m_oSCMCommentMgr.createComment(oCommentAccount, sContent,
				sMicroContentId, sCommentId, bIsReplyComment,_oContext.getParams());
	}

	/**
	 * Deletes a comment through the account after the same lookup and right checks, returning the
	 * manager's boolean result unchanged.
	 */
	public boolean destroyComment(MethodContext _oContext) throws Throwable
	{
		User oCurrUser = getLoginUser();
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oDeleteAccount = Account.findById(nAccountId);
		if (oDeleteAccount == null)
		{
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		if (!SCMAuthServer.hasRight(oCurrUser, oDeleteAccount,
				44))
		{
			throw new WCMException("您对此账号没有操作权限！[ID=" + nAccountId + "]");
		}
		String sCommentId = _oContext.getValue("CommentId");
		return m_oSCMCommentMgr.destroyComment(oDeleteAccount, sCommentId);
	}

	/**
	 * Pages through the comments on one micro content item, identified by MicroContentId.
	 */
	public CommentWrapper queryCommentsByMCId(MethodContext _oContext)
			throws Throwable
	{
		User oCurrUser = getLoginUser();
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetComments = Account.findById(nAccountId);
		if (oAccountToGetComments == null)
		{
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments,
				44))
		{
			throw new WCMException("您对此账号没有操作权限！[ID=" + nAccountId + "]");
		}
		// With neither paging value sent, the manager is asked for page 1 with 10 comments;
		// supplied values are passed through with no range check here.
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		String sMicroContentId = _oContext.getValue("MicroContentId");
		return m_oSCMCommentMgr.queryCommentsByMCId(oAccountToGetComments,
				sMicroContentId, nPageIndex, nPageSize, _oContext.getParams());
	}

	/**
	 * Same checks and paging defaults as above, with no content id; the manager decides which
	 * comments this query returns.
	 */
	public CommentWrapper queryCommentsToMe(MethodContext _oContext)
			throws Throwable
	{
		User oCurrUser = getLoginUser();
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetComments = Account.findById(nAccountId);
		if (oAccountToGetComments == null)
		{
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments,
				44))
		{
			throw new WCMException("您对此账号没有操作权限！[ID=" + nAccountId + "]");
		}
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		return m_oSCMCommentMgr.queryCommentsToMe(oAccountToGetComments,
				nPageIndex, nPageSize, _oContext.getParams());
	}

	/**
	 * Identical flow to queryCommentsToMe except for the manager method called.
	 */
	public CommentWrapper queryCommentsByMe(MethodContext _oContext)
			throws Throwable
	{
		User oCurrUser = getLoginUser();
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetComments = Account.findById(nAccountId);
		if (oAccountToGetComments == null)
		{
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments,
				44))
		{
			throw new WCMException("您对此账号没有操作权限！[ID=" + nAccountId + "]");
		}
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		return m_oSCMCommentMgr.queryCommentsByMe(oAccountToGetComments,
				nPageIndex, nPageSize, _oContext.getParams());
	}

	/**
	 * Identical flow to queryCommentsToMe, delegating to the manager's mention query.
	 */
	public CommentWrapper queryCommentMentions(MethodContext _oContext)
			throws Throwable
	{
		User oCurrUser = getLoginUser();
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetComments = Account.findById(nAccountId);
		if (oAccountToGetComments == null)
		{
			throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		}
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments,
				44))
		{
			throw new WCMException("您对此账号没有操作权限！[ID=" + nAccountId + "]");
		}
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		return m_oSCMCommentMgr.queryCommentMentions(oAccountToGetComments,
				nPageIndex, nPageSize, _oContext.getParams());
	}


	/**
	 * Single point for getting the current user, so every method checks rights against the same
	 * source.
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

}
