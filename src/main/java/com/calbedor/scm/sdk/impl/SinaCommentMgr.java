/*
 * Wraps the weibo4j comment API. Each method validates its input, calls the library with the OAuth
 * token set in the constructor, converts the result through SinaObjectUtil, and turns library
 * failures into logged CMyException errors. Read timeouts (error code -1) are retried: the method
 * sleeps 300 ms and calls itself again, with the attempt count kept in the caller's ExtraParams
 * under a per-step key. The ExtraParams object therefore carries both request options and retry
 * state.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.SinaErrorMessage;
import com.calbedor.scm.sdk.util.SinaObjectUtil;

import org.apache.log4j.Logger;

import weibo4j.Comments;
import weibo4j.Timeline;
import weibo4j.Weibo;
import weibo4j.model.CommentWapper;
import weibo4j.model.Paging;
import weibo4j.model.Status;
import weibo4j.model.WeiboException;

/**
 * 新浪微博评论操作工具类
 */
public class SinaCommentMgr extends AbstractCommentMgr {
	
	/**
	 * log4j
	 */
	private static Logger logger = Logger.getLogger(SinaCommentMgr.class);
	
	private Weibo m_oWeibo = new Weibo();
	/**
	 * All comment operations go through this client. createComment also builds a fresh Timeline
	 * for its status lookup.
	 */
	private Comments m_oSinaComments;

	public SinaCommentMgr(OAuth oAuth) {
		super(oAuth);
		
		// The same token feeds both clients. m_oOAuth is non-null here because the superclass
		// constructor throws otherwise.
		String sToken = m_oOAuth.getOAuth_token();
		
		m_oWeibo.setToken(sToken);
		
		m_oSinaComments = new Comments();
		m_oSinaComments.setToken(sToken);
	}
	
	/**
	 * 发布一条评论<br>
	 * 
	 * @param content 评论内容<br>
	 * @param microContentId 微博ID<br>
	 * @param 扩展参数:comment_ori 当评论转发微博时，是否评论给原微博<br>
	 * @param 扩展参数:StatusTimeOut 微博超时次数(限定为3)<br>
	 * @param 扩展参数:CommentTimeOut 评论超时次数(限定为3)<br>
	 * @return 评论信息 Comment<br>
	 */
	@Override
	public Comment createComment(String content, String microContentId,
			ExtraParams extra) throws Exception {
		// The id is checked before the content, so a call with both empty reports the missing id.
		if (microContentId == null || microContentId.length() < 1) {
			throw new NullPointerException("输入的微博ID为空！");
		}
		checkContentLength(content);
		
		/*
		 * 获取评论的微博
		 */
		Timeline oSinaTimeline = new Timeline();
		// The status is fetched first to learn whether the target is a repost, which decides which
		// createComment overload is used below.
		oSinaTimeline.setToken(m_oOAuth.getOAuth_token());
		Status oSinaStatus = null;
		try {
			oSinaStatus = oSinaTimeline.showStatus(microContentId);
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nStatusTimeOut = extra.getParamAsInt("StatusTimeOut", 0);
				// StatusTimeOut counts retries of this lookup. Starting from 0, timeouts one
				// through three retry, and a fourth falls through to the error path, so at most
				// four lookups happen.
				if (nStatusTimeOut < 3) {
					++nStatusTimeOut;
					// The counter stays stored in extra after the method returns. A later call
					// that reuses the same ExtraParams therefore starts with those retries already
					// spent.
					extra.setParam("StatusTimeOut", nStatusTimeOut);
					Thread.currentThread().sleep(300);
					// The recursive call restarts the whole method, including validation of the id
					// and content.
					return createComment(content, microContentId, extra);
				}
			}
			
			// Non-timeout library errors, and timeouts once the counter reaches 3, are converted
			// to CMyException, logged and thrown.
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			// Any other failure is converted and logged the same way, without a retry.
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 调用新浪微博API，新建评论
		 */
		int nOri = -1;
		// nOri stays -1 for an original post, which selects the two-argument overload. For a
		// repost, comment_ori (default 0) is passed on, and extra must then be non-null.
		if (oSinaStatus.getRetweetedStatus() != null) {
			// 需要扩展参数：comment_ori
			nOri = extra.getParamAsInt("comment_ori", 0);
		}
		weibo4j.model.Comment oSinaComment = null;
		try {
			if(nOri >= 0) {
				oSinaComment = m_oSinaComments.createComment(content,
						microContentId,
						nOri);
			}
			else {
				oSinaComment = m_oSinaComments.createComment(content, microContentId);
			}
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nCommentTimeOut = extra.getParamAsInt("CommentTimeOut", 0);
				// A timeout here re-runs the whole method, so the status lookup happens again too.
				// This step has its own CommentTimeOut counter, independent of any lookup retries
				// already made.
				if (nCommentTimeOut < 3) {
					++nCommentTimeOut;
					extra.setParam("CommentTimeOut", nCommentTimeOut);
					Thread.currentThread().sleep(300);
					return createComment(content, microContentId, extra);
				}
			}
			
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		Comment oComment = null;
		try{
			// A conversion failure is wrapped in a plain Exception that keeps the cause, not in a
			// CMyException.
			oComment = SinaObjectUtil.constructMicroComment(oSinaComment);
		}catch(Exception exp){
			logger.error("创建MicroComment对象抛错！");
			throw new Exception("创建MicroComment对象抛错！", exp);
		}
		
		return oComment;
	}
	
	/**
	 * 删除一条评论<br>
	 * 
	 * @param commentId 评论ID<br>
	 * @return 是否删除成功<br>
	 */
	@Override
	public boolean destroyComment(String commentId) throws Exception {
		if(commentId == null || commentId.length()<1){
			throw new NullPointerException("输入的评论ID为空！");
		}
		
		/*
		 * 调用新浪微博API，删除一条评论
		 */
		weibo4j.model.Comment oSinaComment = null;
		try{
			oSinaComment = m_oSinaComments.destroyComment(commentId);
		}catch(Exception exp){
			CMyException oMyException = SinaErrorMessage.getCMyException(exp);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		// The result is true whenever the library returns the deleted comment. Failures surface as
		// a thrown CMyException, not as false.
		return oSinaComment != null ? true : false;
	}

	/**
	 * 获取当前登录用户所发出的评论的评论<br>
	 * 
	 * @param page 页码<br>
	 * @param count 每页返回的记录条数<br>
	 * @param 扩展参数:filter_by_source 来源筛选类型<br>
	 * @param 扩展参数:filter_by_author 作者筛选类型<br>
	 * @param 扩展参数:TimeOut 获取评论的评论过程中的连接超时标志<br>
	 * @return 评论信息列表 CommentWrapper<br>
	 */
	@Override
	public CommentWrapper getCommentMentions(int page, int count,
			ExtraParams extra) throws Exception {
		/*
		 * 构造新浪微博分页对象
		 */
		Paging oSinaPaging = SinaObjectUtil.constructSinaPaging(page, count, extra);
		
		/*
		 * 调用新浪微博API，获取当前登录用户所发出的评论的评论
		 */
		Integer sinceId = extra.getParamAsInt("filter_by_source", 0);
		// extra is read here without a null check, so it must be non-null. filter_by_source and
		// filter_by_author, each defaulting to 0, become the second and third arguments of
		// getCommentMentions, in that order.
		Integer maxId = extra.getParamAsInt("filter_by_author", 0);
		CommentWapper oSinaCommentWapper = null;
		try{
			oSinaCommentWapper = m_oSinaComments.getCommentMentions(oSinaPaging,
					sinceId,
					maxId);
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nTimeOut = extra.getParamAsInt("TimeOut", 0);
				// TimeOut is one key shared by the four list methods and replyComment. One
				// ExtraParams object reused across these calls therefore shares a single budget of
				// three retries.
				if (nTimeOut < 3) {
					++nTimeOut;
					extra.setParam("TimeOut", nTimeOut);
					Thread.currentThread().sleep(300);
					return getCommentMentions(page, count, extra);
				}
			}
			
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		CommentWrapper oCommentWrapper = null;
		try{
			// The wrapper is built from the library result together with the caller's original
			// page and count.
			oCommentWrapper = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWapper, page, count);
		}catch(Exception exp){
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", exp);
		}
		
		return oCommentWrapper;
	}
	
	/**
	 * 根据微博ID返回某条微博的评论列表<br>
	 * 
	 * @param microContentId 微博ID<br>
	 * @param page 页码<br>
	 * @param count 每页返回的记录条数<br>
	 * @param 扩展参数:filter_by_author 作者筛选类型<br>
	 * @param 扩展参数:TimeOut 获取评论的评论过程中的连接超时标志<br>
	 * @return 评论信息列表 CommentWrapper<br>
	 */
	@Override
	public CommentWrapper getCommentsByMCId(String microContentId, int page,
			int count, ExtraParams extra) throws Exception {
		// Only this method and createComment reject an empty post id before calling the library.
		if(microContentId == null || microContentId.length()<1){
			throw new NullPointerException("输入的微博ID为空！");
		}
		
		/*
		 * 构造新浪微博分页对象
		 */
		Paging oSinaPaging = SinaObjectUtil.constructSinaPaging(page, count, extra);
		
		/*
		 * 调用新浪微博API，根据微博ID返回其评论
		 */
		Integer maxId = extra.getParamAsInt("filter_by_author", 0);
		// Only filter_by_author is read, defaulting to 0, and it is passed after the paging
		// object.
		CommentWapper oSinaCommentWapper = null;
		try{
			oSinaCommentWapper = m_oSinaComments.getCommentById(microContentId,
					oSinaPaging,
					maxId);
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nTimeOut = extra.getParamAsInt("TimeOut", 0);
				// The retry scheme matches the other list calls: up to three retries under
				// TimeOut, then the error path.
				if (nTimeOut < 3) {
					++nTimeOut;
					extra.setParam("TimeOut", nTimeOut);
					Thread.currentThread().sleep(300);
					return getCommentsByMCId(microContentId, page, count, extra);
				}
			}
			
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		CommentWrapper oCommentWrapper = null;
		try{
			oCommentWrapper = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWapper, page, count);
		}catch(Exception exp){
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", exp);
		}
		
		return oCommentWrapper;
	}
	
	/**
	 * 当前登录用户所发出的评论<br>
	 * 
	 * @param page 页码<br>
	 * @param count 每页返回的记录条数<br>
	 * @param 扩展参数:filter_by_source 来源筛选类型<br>
	 * @param 扩展参数:TimeOut 获取评论的评论过程中的连接超时标志<br>
	 * @return 评论信息列表 CommentWrapper<br>
	 */
	@Override
	public CommentWrapper getCommentsByMe(int page, int count, ExtraParams extra)
			throws Exception {
		/*
		 * 构造新浪微博分页对象
		 */
		Paging oSinaPaging = SinaObjectUtil.constructSinaPaging(page, count, extra);
		
		/*
		 * 调用新浪微博API，获取当前登录用户发出的评论
		 */
		Integer maxId = extra.getParamAsInt("filter_by_source", 0);
		// filter_by_source (default 0) is the only filter value, passed as the second argument of
		// getCommentByMe.
		CommentWapper oSinaCommentWapper = null;
		try{
			oSinaCommentWapper = m_oSinaComments.getCommentByMe(oSinaPaging, maxId);
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nTimeOut = extra.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3) {
					++nTimeOut;
					extra.setParam("TimeOut", nTimeOut);
					Thread.currentThread().sleep(300);
					return getCommentsByMe(page, count, extra);
				}
			}
			
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		CommentWrapper oCommentWrapper = null;
		try{
			oCommentWrapper = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWapper, page, count);
		}catch(Exception exp){
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", exp);
		}
		
		return oCommentWrapper;
	}

	/**
	 * 获取当前登录用户所接收到的评论列表<br>
	 * 
	 * @param page 页码<br>
	 * @param count 每页返回的记录条数<br>
	 * @param 扩展参数:filter_by_source 来源筛选类型<br>
	 * @param 扩展参数:filter_by_author 作者筛选类型<br>
	 * @param 扩展参数:TimeOut 获取评论的评论过程中的连接超时标志<br>
	 * @return 评论信息列表 CommentWrapper<br>
	 */
	@Override
	public CommentWrapper getCommentsToMe(int page, int count, ExtraParams extra)
			throws Exception {
		/*
		 * 构造新浪微博分页对象
		 */
		Paging oSinaPaging = SinaObjectUtil.constructSinaPaging(page, count, extra);
		
		/*
		 * 调用新浪微博API，获取当前登录用户接收到的评论列表
		 */
		Integer sinceId = extra.getParamAsInt("filter_by_source", 0);
		// Uses the same two filters, in the same argument order, as getCommentMentions.
		Integer maxId = extra.getParamAsInt("filter_by_author", 0);
		CommentWapper oSinaCommentWapper = null;
		try{
			oSinaCommentWapper = m_oSinaComments.getCommentToMe(oSinaPaging,
					sinceId,
					maxId);
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nTimeOut = extra.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3) {
					++nTimeOut;
					extra.setParam("TimeOut", nTimeOut);
					Thread.currentThread().sleep(300);
					return getCommentsToMe(page, count, extra);
				}
			}
			
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		CommentWrapper oCommentWrapper = null;
		try{
			oCommentWrapper = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWapper, page, count);
		}catch(Exception exp){
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", exp);
		}
		
		return oCommentWrapper;
	}
	
	/**
	 * 回复一条评论<br>
	 * 
	 * @param 回复内容<br>
	 * @param 被回复的评论ID<br>
	 * @param 扩展参数:MicroContentId-微博ID(新浪微博API接口必须同时输入评论ID和微博ID)<br>
	 * @param 扩展参数:without_mention 回复中是否自动加入“回复@用户名”<br>
	 * @param 扩展参数:TimeOut 回复评论过程中的连接超时标志<br>
	 * @return 评论信息 Comment<br>
	 */
	@Override
	public Comment replyComment(String content, String commentId,
			ExtraParams extra) throws Exception {
		if (commentId == null || commentId.length() < 1) {
			throw new NullPointerException("输入的评论ID为空！");
		}
		checkContentLength(content);
		/*
		 * 新浪微博API的评论回复接口必须输入：评论ID、微博ID
		 */
		String sMCId = extra.getParamAsString("MicroContentId");
		// The post id is required in extra because the library's reply call takes both ids. A
		// missing value throws before any network call.
		if (sMCId == null || sMCId.length() < 1) {
			throw new NullPointerException("新浪API接口必须同时输入评论ID和微博ID，请在额外参数中加入微博ID：<\"MicroContentId\",微博ID>！");
		}
		
		/*
		 * 调用新浪微博API，回复一条评论
		 */
		Integer withoutMention = extra.getParamAsInt("without_mention", 0);
		// comment_ori is read with default 0 whatever the target is. Unlike in createComment, no
		// status lookup decides it.
		Integer ority = extra.getParamAsInt("comment_ori", 0);
		weibo4j.model.Comment oSinaComment = null;
		try{
			oSinaComment = m_oSinaComments.replyComment(commentId,
					sMCId,
					content,
					withoutMention,
					ority);
		}catch(WeiboException e) {
			if (e.getErrorCode() == -1) {
				// socket read time out, try 3 times
				int nTimeOut = extra.getParamAsInt("TimeOut", 0);
				if (nTimeOut < 3) {
					++nTimeOut;
					extra.setParam("TimeOut", nTimeOut);
					Thread.currentThread().sleep(300);
					// The retry re-runs validation and reads the same extra values, with the
					// counter now raised.
					return replyComment(content, commentId, extra);
				}
			}
			
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}catch(Exception e) {
			CMyException oMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		Comment oComment = null;
		try{
			oComment = SinaObjectUtil.constructMicroComment(oSinaComment);
		}catch(Exception exp){
			logger.error("创建MicroComment对象抛错！");
			throw new Exception("创建MicroComment对象抛错！", exp);
		}
		
		return oComment;
	}

}
