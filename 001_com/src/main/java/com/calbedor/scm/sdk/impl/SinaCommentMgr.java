/*
 * Implements the comment operations of the abstract comment manager against the Sina Weibo API,
 * using a weibo4j Comments client built once per instance with the caller's OAuth token. Each
 * public method checks its ids, calls one Comments method, and then converts the weibo4j result
 * through SinaObjectUtil into the SDK's Comment or CommentWrapper. When a WeiboException carries
 * error code -1, most methods sleep 300 ms and call themselves again, counting attempts in the
 * caller's ExtraParams so that each counter key allows at most three retries. Any other failed
 * call is turned into a CMyException by SinaErrorMessage, logged and thrown, while failed
 * conversions are wrapped in a plain Exception instead.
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
 * 新浪微博的评论接口实现
 *
 */
public class SinaCommentMgr extends AbstractCommentMgr {

	private static Logger logger = Logger.getLogger(SinaCommentMgr.class);
	
	/** 新浪微博的对象 */
	private weibo4j.Weibo m_oWeibo = null;
	/** 微博的评论管理类 */
	private Comments m_oSinaComments = null;
	
	/**
	 * The superclass constructor stores the OAuth object as m_oOAuth, which is why the token can
	 * be read right after super; both weibo4j objects get the same access token, so every request
	 * made through this instance acts as that one user.
	 */
	public SinaCommentMgr(OAuth _oOAuth) {
		super(_oOAuth);
		
		this.m_oWeibo = new weibo4j.Weibo();
		this.m_oWeibo.setToken(this.m_oOAuth.getOAuth_token());
		
		this.m_oSinaComments = new Comments();
		this.m_oSinaComments.setToken(this.m_oOAuth.getOAuth_token());
	}

	/* 授权通过后，用户针对已有的微博可创建评论 
	 */
	@Override
	public Comment createComment(String _sContent,
			String _sMicroContentId,
			ExtraParams _oExtraParams) throws Exception {
		
		// Null and empty ids are both rejected before any request is made, with a
		// NullPointerException that is thrown directly and never passes through SinaErrorMessage.
		if(_sMicroContentId==null || _sMicroContentId.length()<1){
			// 用户主动抛出的异常信息
			throw new NullPointerException("输入的微博ID为空！");
		}
		
		// 检查消息长度
		this.checkContentLength(_sContent);
				
		// 创建转播独有的评论
		Timeline oTimeline = new Timeline();
		oTimeline.setToken(this.m_oOAuth.getOAuth_token());
		// 根据微博id查询微博信息
		Status oStatus = null;
		try {
			oStatus = oTimeline.showStatus(_sMicroContentId);
		} catch (WeiboException _oWeiboException) {
			
			// Only code -1 is retried. The attempt count lives under "StatusTimeOut" in the
			// caller's ExtraParams, so it survives the recursive call: with the counter at 0, 1
			// and 2 the method sleeps 300 ms and starts over, and at 3 the error falls through to
			// conversion. Reusing the same ExtraParams for a later call continues from the stored
			// count.
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("StatusTimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("StatusTimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					// The retry restarts the whole method, so the id check and length check run
					// again and the status is fetched anew.
					return this.createComment(_sContent, _sMicroContentId, _oExtraParams);
				}
			}
			
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			// Exceptions that are not WeiboException skip the retry check entirely and are
			// converted and thrown at once.
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		// -1 means the comment_ori argument is left out. It changes only when the looked-up status
		// is itself a repost, and then comes from ExtraParams with default 0. For example, an
		// original post keeps -1 and uses the two-argument createComment, while a repost with no
		// extra parameter gets 0 and uses the three-argument overload.
		int comment_ori = -1;
		if(oStatus.getRetweetedStatus()!=null){
			comment_ori = _oExtraParams.getParamAsInt("comment_ori", 0);
		}
		
		weibo4j.model.Comment oSinaComment = null;
		try {
			
			if(comment_ori>=0){
				oSinaComment = this.m_oSinaComments.createComment(_sContent, _sMicroContentId, comment_ori);
			} else {
				oSinaComment = this.m_oSinaComments.createComment(_sContent, _sMicroContentId);
			}
			
		} catch (WeiboException _oWeiboException) {

			// This uses the same retry rule as the status lookup but counts under
			// "CommentTimeOut", separately from "StatusTimeOut". Because the recursion re-runs the
			// lookup too, a retried comment also repeats showStatus; each key is capped at three
			// retries.
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("CommentTimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("CommentTimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					return this.createComment(_sContent, _sMicroContentId, _oExtraParams);
				}
			}

			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;

		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		Comment oResult = null;
		try {
			// A failed conversion is neither retried nor mapped through SinaErrorMessage; it is
			// logged with a fixed message and rethrown as a plain Exception that wraps the cause.
			oResult = SinaObjectUtil.constructMicroComment(oSinaComment);

		} catch (Exception _oException) {

			// 正常未考虑到的异常
			logger.error("创建MicroComment对象抛错！");
			throw new Exception("创建MicroComment对象抛错！", _oException);
		}

		return oResult;
	}

	/* 用户删除自己已评论的评论
	 */
	@Override
	public boolean destroyComment(String _sCommentId) throws Exception {
		
		if(_sCommentId==null || _sCommentId.length()<1){
			// 用户主动抛出的异常信息
			throw new NullPointerException("输入的评论ID为空！");
		}
		
		weibo4j.model.Comment oSinaComment = null;
		try {
			// This call has no retry on error code -1: any exception from the delete goes straight
			// to conversion and is thrown.
			oSinaComment = this.m_oSinaComments.destroyComment(_sCommentId);
		} catch (Exception _oWeiboException) {

			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		} 
		
		// The result is true only when weibo4j returns the deleted comment object; a null return
		// without an exception gives false.
		if(oSinaComment!=null){
			return true;
		}
		return false;
	}

	/* 获取提到登录用户的评论，通过@用户的方式来获取，即@@xxx
	 */
	@Override
	public CommentWrapper getCommentMentions(int pageIndex,
			int pageSize,
			ExtraParams _oExtraParams) throws Exception {
		
		// SinaObjectUtil builds the paging from the index, the size and ExtraParams. Both filter
		// values default to 0 when their keys are absent and are passed to weibo4j unchanged.
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex, pageSize, _oExtraParams);
		Integer filter_by_source = _oExtraParams.getParamAsInt("filter_by_source", 0);
		Integer filter_by_author = _oExtraParams.getParamAsInt("filter_by_author", 0);
		
		CommentWapper oSinaCommentWrapper = null;
		try {
			
			oSinaCommentWrapper = this.m_oSinaComments.getCommentMentions(page,
					filter_by_source,
					filter_by_author);
			
		} catch (WeiboException _oWeiboException) {
			
			// Retries here count under the generic "TimeOut" key, which getCommentsByMCId,
			// getCommentsByMe, getCommentsToMe and replyComment also use. So one ExtraParams
			// object reused across these methods shares a single budget of three retries.
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("TimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("TimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					return this.getCommentMentions(pageIndex, pageSize, _oExtraParams);
				}
			}

			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;

		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		CommentWrapper oResult = null;
		try {
			// The wrapper is built from the weibo4j result together with the caller's original
			// pageIndex and pageSize.
			oResult = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWrapper,
					pageIndex,
					pageSize);

		} catch (Exception _oException) {

			// 正常未考虑到的异常
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", _oException);
		}

		return oResult;
	}

	/* 获取某条微博的评论列表
	 */
	@Override
	public CommentWrapper getCommentsByMCId(String _sMicroContentId,
			int pageIndex,
			int pageSize,
			ExtraParams _oExtraParams) throws Exception {
		
		if(_sMicroContentId==null || _sMicroContentId.length()<1){
			// 用户主动抛出的异常信息
			throw new NullPointerException("输入的微博ID为空！");
		}
		
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex, pageSize, _oExtraParams);
		// Only the author filter applies to a single status's comment list; no source filter is
		// read or sent.
		Integer filter_by_author = _oExtraParams.getParamAsInt("filter_by_author", 0);
		
		CommentWapper oSinaCommentWrapper = null;
		try {
			
			oSinaCommentWrapper = this.m_oSinaComments.getCommentById(_sMicroContentId,
					page,
					filter_by_author);
			
		} catch (WeiboException _oWeiboException) {
			
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("TimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("TimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					// The retry re-enters with the same arguments, so Paging is rebuilt from the
					// same ExtraParams, whose only change is the incremented counter.
					return this.getCommentsByMCId(_sMicroContentId,pageIndex, pageSize, _oExtraParams);
				}
			}
			
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		CommentWrapper oResult = null;
		try {
			oResult = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWrapper,
					pageIndex,
					pageSize);

		} catch (Exception _oException) {

			// 正常未考虑到的异常
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", _oException);
		}

		return oResult;
	}

	/* 获取当前用户发出的评论(包括发表评论和回复评论)
	 */
	@Override
	public CommentWrapper getCommentsByMe(int pageIndex,
			int pageSize,
			ExtraParams _oExtraParams) throws Exception {
		
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex, pageSize, _oExtraParams);
		// This value is read from the "filter_by_source" key and passed as the only filter
		// argument.
		Integer filter_by_source = _oExtraParams.getParamAsInt("filter_by_source", 0);
		
		CommentWapper oSinaCommentWrapper = null;
		try {
			
			oSinaCommentWrapper = this.m_oSinaComments.getCommentByMe(page, filter_by_source);
			
		} catch (WeiboException _oWeiboException) {
			
			// This follows the same three-retry rule as the other listing methods, counted under
			// the shared "TimeOut" key.
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("TimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("TimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					return this.getCommentsByMe(pageIndex, pageSize, _oExtraParams);
				}
			}
			
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		CommentWrapper oResult = null;
		try {
			oResult = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWrapper,
					pageIndex,
					pageSize);

		} catch (Exception _oException) {

			// 正常未考虑到的异常
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", _oException);
		}

		return oResult;
	}

	/* 获取当前用户收到的评论
	 */
	@Override
	public CommentWrapper getCommentsToMe(int pageIndex,
			int pageSize,
			ExtraParams _oExtraParams) throws Exception {
		
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex, pageSize, _oExtraParams);
		Integer filter_by_source = _oExtraParams.getParamAsInt("filter_by_source", 0);
		Integer filter_by_author = _oExtraParams.getParamAsInt("filter_by_author", 0);
		
		CommentWapper oSinaCommentWrapper = null;
		try {
			
			oSinaCommentWrapper = this.m_oSinaComments.getCommentToMe(page,
					filter_by_source,
					filter_by_author);
			
		} catch (WeiboException _oWeiboException) {
			
			// Same retry rule under "TimeOut"; after the third retry the error is converted and
			// thrown.
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("TimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("TimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					return this.getCommentsToMe(pageIndex, pageSize, _oExtraParams);
				}
			}
			
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		CommentWrapper oResult = null;
		try {
			oResult = SinaObjectUtil.constructMicroCommentWrapper(oSinaCommentWrapper,
					pageIndex,
					pageSize);

		} catch (Exception _oException) {

			// 正常未考虑到的异常
			logger.error("创建MicroCommentWrapper对象抛错！");
			throw new Exception("创建MicroCommentWrapper对象抛错！", _oException);
		}

		return oResult;
	}

	/* 针对已有评论的回复，额外参数中必须包含微博ID
	 */
	@Override
	public Comment replyComment(String _sContent,
			String _sCommentId,
			ExtraParams _oExtraParams) throws Exception {
		
		if(_sCommentId==null || _sCommentId.length()<1){
			// 用户主动抛出的异常信息
			throw new NullPointerException("输入的评论ID为空！");
		}
		
		// 检查消息长度
		this.checkContentLength(_sContent);
		
		// 微博id
		String oMicroContentID = _oExtraParams.getParamAsString("MicroContentId");
		// The Sina reply call needs both the comment id and the status id. The status id comes
		// from the "MicroContentId" key, and a missing or empty value gives a NullPointerException
		// before any request.
		if(oMicroContentID == null || 
				oMicroContentID.length()<1){
			// 用户主动抛出的异常信息
			throw new NullPointerException("新浪API接口必须同时输入评论ID和微博ID，请在额外参数中加入微博ID：<\"MicroContentId\",微博ID>！");
		}
		
		// 回复时是否不@被回复人，可选参数
		Integer without_mention = _oExtraParams.getParamAsInt("without_mention", 0);;
		// 当评论转发微博时，是否评论给原微博，可选参数
		Integer comment_ori = _oExtraParams.getParamAsInt("comment_ori", 0);;
		
		weibo4j.model.Comment oSinaComment = null;
		try {
			
			// The arguments go in this order: comment id, status id, content, then the two flags.
			oSinaComment = this.m_oSinaComments.replyComment(_sCommentId,
					oMicroContentID,
					_sContent,
					without_mention,
					comment_ori);
			
		} catch (WeiboException _oWeiboException) {
			
			if(_oWeiboException.getErrorCode()==-1){
				int nTimeOut = _oExtraParams.getParamAsInt("TimeOut", 0);
				if(nTimeOut<3) {
					_oExtraParams.setParam("TimeOut", nTimeOut+1);
					Thread.currentThread().sleep(300);
					// The retry re-runs every check, including the "MicroContentId" lookup, before
					// replying again.
					return this.replyComment(_sContent,  _sCommentId, _oExtraParams);
				}
			}
			
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		} catch (Exception e) {
			// 转换异常
			CMyException oCMyException = SinaErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		Comment oResult = null;
		try {
			// The reply is converted the same way as a new comment, and a failed conversion
			// becomes a plain Exception.
			oResult = SinaObjectUtil.constructMicroComment(oSinaComment);

		} catch (Exception _oException) {

			// 正常未考虑到的异常
			logger.error("创建MicroComment对象抛错！");
			throw new Exception("创建MicroComment对象抛错！", _oException);
		}

		return oResult;
	}

}
