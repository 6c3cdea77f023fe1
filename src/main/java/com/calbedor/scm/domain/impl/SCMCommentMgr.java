/*
 * Performs comment operations for an account on its social platform. Each public method builds the
 * platform's comment manager from the account and its OAuth data, wraps the optional parameter map
 * in ExtraParams, and delegates. createComment chooses between replying to a comment and
 * commenting on a post by its boolean flag. It validates only the id that the chosen branch uses,
 * and the content itself is never checked here. Page numbers and sizes for the queries pass
 * through unchanged.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMCommentMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.ICommentMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.OAuth;

import java.util.Map;

public class SCMCommentMgr implements ISCMCommentMgr{

	public Comment createComment(Account account, String sContent,
			String sMicroContentId, String sCommentId, boolean bReplyComment,
			Map mapParams) throws Exception {
		// 1.校验参数
	    if (bReplyComment) {
	        // A reply needs only the comment id; sMicroContentId may be empty in this branch.
	        if (CMyString.isEmpty(sCommentId)) {
	            throw new Exception("要回复的评论的Id为空！");
	        }
        }
	    else{
	        if (CMyString.isEmpty(sMicroContentId)) {
                throw new Exception("要评论的微博的Id为空！");
            }
	    }
		// 2.根据具体的平台创建评论管理者
		ICommentMgr commentMgr = queryCommentMgrByAccount(account);
		// 3.构造参数
		ExtraParams params = getExtraParams(mapParams);
		Comment oCurComment = null;
		// 4.发布评论
		if (bReplyComment) {
		    // For example, bReplyComment true with sCommentId "123" calls replyComment with "123",
		    // and any post id passed in is ignored.
		    oCurComment = commentMgr.replyComment(sContent, sCommentId, params);
        }
		else{
		    oCurComment = commentMgr.createComment(sContent, sMicroContentId, params);
		}
        return oCurComment;
	}
	
	/**
	 * 构造ExtraParams，参数为空时返回null
	 */
	private ExtraParams getExtraParams(Map _oExtraParamMap){
	    // A null map yields null, so platform managers must accept missing parameters. An empty
	    // map is still wrapped.
	    if(_oExtraParamMap == null)
	        return null;
	    ExtraParams oExtraParams = new ExtraParams();
	    oExtraParams.setParams(_oExtraParamMap);
	    return oExtraParams;
	}

	public boolean destroyComment(Account account, String sCommentId)
			throws Exception {
		// 1.校验参数
	    if (CMyString.isEmpty(sCommentId)) {
            throw new Exception("要删除的评论的Id为空！");
        }
		// 2.根据具体的平台创建评论管理者
		ICommentMgr commentMgr = queryCommentMgrByAccount(account);
		// 3.删除评论
		boolean bSuccess = commentMgr.destroyComment(sCommentId);
		return bSuccess;
	}

	public CommentWrapper queryCommentMentions(Account account, int nPage,
			int nPageSize, Map _oExtraParams) throws Exception {
	    // 根据具体的平台创建评论管理者
	    ICommentMgr commentMgr = queryCommentMgrByAccount(account);
	    // 构造参数
	    ExtraParams params = getExtraParams(_oExtraParams);
	    // 获取最新评论（评论提及我的）
	    CommentWrapper commentWrapper = commentMgr.getCommentMentions(nPage, nPageSize, params);
	    return commentWrapper;
	}

	public CommentWrapper queryCommentsByMCId(Account account,
			String sMicroContentId, int nPage, int nPageSize, Map _oExtraParams)
			throws Exception {
		// 根据具体的平台创建评论管理者
	    ICommentMgr commentMgr = queryCommentMgrByAccount(account);
		// 构造参数
		ExtraParams params = getExtraParams(_oExtraParams);
		// 获取微博下最新评论
		CommentWrapper commentWrapper = commentMgr.getCommentsByMCId(sMicroContentId, nPage, nPageSize, params);
		return commentWrapper;
	}
	

	public CommentWrapper queryCommentsByMe(Account account, int nPage,
			int nPageSize, Map _oExtraParams) throws Exception {
	    // 根据具体的平台创建评论管理者
	    ICommentMgr commentMgr = queryCommentMgrByAccount(account);
	    // 构造参数
	    ExtraParams params = getExtraParams(_oExtraParams);
	    // 获取最新评论（我评论过的）
	    CommentWrapper commentWrapper = commentMgr.getCommentsByMe(nPage, nPageSize, params);
	    return commentWrapper;
	}

	public CommentWrapper queryCommentsToMe(Account account, int nPage,
			int nPageSize, Map _oExtraParams) throws Exception {
	    // 根据具体的平台创建评论管理者
	    ICommentMgr commentMgr = queryCommentMgrByAccount(account);
	    // 构造参数
	    ExtraParams params = getExtraParams(_oExtraParams);
	    // 获取最新评论（评论我的）
	    CommentWrapper commentWrapper = commentMgr.getCommentsToMe(nPage, nPageSize, params);
	    return commentWrapper;
	}
	
	/**
	 * 根据账号得到相应平台的管理者
	 */
	private ICommentMgr queryCommentMgrByAccount(Account account) throws Exception{
		if (account==null) {
			throw new Exception("指定的账号为空！");
		}
		// The platform name selects the manager implementation, and the OAuth object built from
		// the account authorises its calls.
		OAuth oAuth = OAuthObjUtil.constructOAuth(account);
		String sPlatform = account.getPlatform();
		ICommentMgr oCommentMgr = PlatformFactory.createCommentMgr(sPlatform, oAuth);
		return oCommentMgr;
	}

}
