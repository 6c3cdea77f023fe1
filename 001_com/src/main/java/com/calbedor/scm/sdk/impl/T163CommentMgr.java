/*
 * Creates, deletes and lists microblog comments through the t4j TBlog client, authorised with the
 * OAuth token and secret given to the constructor. Listing calls funnel into getCommentsByType,
 * which keeps comment lists in two static maps shared by every instance, keyed by list type,
 * access token and microblog id, and used under a lock on the class. refreshIfNeed reloads a list
 * when its timestamp is missing or over two minutes old, or extends it when it holds too few
 * comments for the requested page. loadComments fetches and merges, and constructResult cuts out
 * the page. createComment and destroyComment rewrite the stored refresh time of affected lists.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.T163ErrorMessage;
import com.calbedor.scm.sdk.util.T163ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import t4j.TBlog;
import t4j.data.Paging;
import t4j.data.Status;

public class T163CommentMgr extends AbstractCommentMgr {
	private static Logger logger = Logger.getLogger(T163CommentMgr.class);

	/**
	 * The four list types; each value selects a TBlog call in loadCommentsByType and is the first
	 * part of every cache key from makeKey.
	 */
	private final int COMMENTS_OF_MC = 1;

	private final int COMMENTS_BY_ME = 2;

	private final int COMMENTS_TO_ME = 3;

	private final int COMMENTS_MENTIONS = 4;

	/**
	 * Static, so the cache is shared by every instance; created lazily in refreshIfNeed and read
	 * or written only inside synchronized (T163CommentMgr.class) blocks.
	 */
	private static Map<String, CommentWrapper> m_OAuthCommentMap = null;

	/**
	 * Time each cache entry was last loaded, under the same key; needRefresh compares it with now.
	 * It is created together with the comment map, so the two are null or non-null together.
	 */
	private static Map<String, CMyDateTime> m_oLastRefreshDate = null;

	private OAuth m_oT163OAuth;

	private TBlog tBlog;

	public T163CommentMgr(OAuth _oT163OAuth) {
		super(_oT163OAuth);
		m_oT163OAuth = _oT163OAuth;
		tBlog = new TBlog();
		tBlog.setToken(_oT163OAuth.getOAuth_token(),
				_oT163OAuth.getOAuth_token_secret());
	}

	@Override
	public Comment createComment(String _content, String _microContentId,
			ExtraParams _extraParams) throws Exception {
		if (_microContentId == null || _microContentId.length() < 1) {
			throw new NullPointerException("输入的微博ID为空！");
		}
		checkContentLength(_content);

		// 1.若是回复，则根据微博id获取微博详情，判断是否是评论
		Status oStatus = null;
		try {
			oStatus = tBlog.showStatus(Long.parseLong(_microContentId));
		} catch (Exception _oException) {
			CMyException oCMyException = T163ErrorMessage
					.getCMyException(_oException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		// comment_ori stays -1, which picks the plain two-argument reply below, unless the target
		// status is a root post: its root reply id is 0 or its own id. Then the caller's
		// comment_ori parameter is read, defaulting to 0.
		int comment_ori = -1;
		if (oStatus.getRootInReplyToStatusId() == 0
				|| oStatus.getRootInReplyToStatusId() == oStatus.getId()) {
			comment_ori = _extraParams.getParamAsInt("comment_ori", 0);
		}

		t4j.data.Comment t163Comment = null;
		Status status = null;
		// 2. 回复微博
		try {
			if (comment_ori >= 0) {
				boolean bIsRepleyComment = false;// 评论时是否同时发给要回复的微博
				// isReplyComment is parsed as an integer, so any nonzero value such as "1" gives
				// true and "0" gives false; a non-numeric value throws and is converted by
				// T163ErrorMessage like a failed request.
				if (_extraParams.getParam("isReplyComment") != null) {
					bIsRepleyComment = (Integer.valueOf(_extraParams.getParamAsString("isReplyComment")) == 0 ? false : true);
				}
				status = tBlog.reply(Long.parseLong(_microContentId), _content,
						false, bIsRepleyComment);
			} else {
				status = tBlog.reply(Long.parseLong(_microContentId), _content);
			}
		} catch (Exception _oException) {
			CMyException oCMyException = T163ErrorMessage
					.getCMyException(_oException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}

		Comment oResult = null;
		try {
			oResult = T163ObjectUtil.constructMicroComment(status, tBlog);
			// A second showStatus fetches the status that the new reply answers, so the returned
			// Comment carries it as its reply content; any failure here is wrapped in a plain
			// Exception.
			Long wbid = status.getInReplyToStatusId();
			MicroContent oResult1 = null;
			oResult1 = T163ObjectUtil.constructMicroContent(
					tBlog.showStatus(wbid), tBlog);
			oResult.setReplyMicroContent(oResult1);
		} catch (Exception _oException) {
			logger.error("创建MicroComment对象抛错！");
			throw new Exception("创建MicroComment对象抛错！", _oException);
		}
		// 3. 刷新评论列表.
		synchronized (T163CommentMgr.class) {
			// Only lists already cached are touched: the COMMENTS_BY_ME and COMMENTS_OF_MC entries
			// for this token and microblog id get their refresh time set to a value dateAdd
			// derives from now, which needRefresh then measures against.
			String sKey = makeKey(COMMENTS_BY_ME, m_oT163OAuth.getOAuth_token(),
					_microContentId);
			if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
				m_oLastRefreshDate.put(sKey, CMyDateTime.now().dateAdd(5, -2));
			}
			sKey = makeKey(COMMENTS_OF_MC, m_oT163OAuth.getOAuth_token(),
					_microContentId);
			if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
				m_oLastRefreshDate.put(sKey, CMyDateTime.now().dateAdd(5, -2));
			}
		}
		return oResult;
	}

	@Override
	public boolean destroyComment(String _commentId) throws Exception {
		if (_commentId == null || _commentId.trim().length() < 1) {
			throw new NullPointerException("输入的评论ID为空！");
		}
		boolean bool = false;
		Status status = null;
		try {
			// The id is trimmed before parsing; a non-numeric id makes Long.parseLong throw inside
			// the try, so it is reported through T163ErrorMessage.
			status = tBlog.destroy(Long.parseLong(_commentId.trim()));
		} catch (Exception _oException) {
			CMyException oCMyException = T163ErrorMessage
					.getCMyException(_oException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		if (status != null) {
			bool = true;
			// 1. 刷新评论列表.
			synchronized (T163CommentMgr.class) {
				// Deleting touches only the cached COMMENTS_BY_ME list, whose key ends in an empty
				// id because makeKey turns null into "".
				String sKey = makeKey(COMMENTS_BY_ME,
						m_oT163OAuth.getOAuth_token(), null);
				if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
					m_oLastRefreshDate.put(sKey, CMyDateTime.now().dateAdd(5, -2));
				}
			}
		}
		return bool;
	}

	@Override
	public CommentWrapper getCommentMentions(int _pageIndex, int _pageSize,
			ExtraParams _extraParams) throws Exception {
		int nCommentType = COMMENTS_MENTIONS;
		return getCommentsByType(nCommentType, null, _pageIndex, _pageSize,
				_extraParams);
	}

	@Override
	public CommentWrapper getCommentsByMCId(String _microContentId,
			int _pageIndex, int _pageSize, ExtraParams _extraParams)
			throws Exception {
		if (CMyString.isEmpty(_microContentId)) {
			throw new WCMException("输入的微博ID为空！");
		}
		int nCommentType = COMMENTS_OF_MC;
		return getCommentsByType(nCommentType, _microContentId, _pageIndex,
				_pageSize, _extraParams);
	}

	@Override
	public CommentWrapper getCommentsByMe(int _pageIndex, int _pageSize,
			ExtraParams _extraParams) throws Exception {
		int nCommentType = COMMENTS_BY_ME;
		return getCommentsByType(nCommentType, null, _pageIndex, _pageSize,
				_extraParams);
	}

	@Override
	public CommentWrapper getCommentsToMe(int _pageIndex, int _pageSize,
			ExtraParams _extraParams) throws Exception {
		int nCommentType = COMMENTS_TO_ME;
		return getCommentsByType(nCommentType, null, _pageIndex, _pageSize,
				_extraParams);
	}

	@Override
	public Comment replyComment(String _content, String _commentId,
			ExtraParams _extraParams) throws Exception {
		if (_commentId == null || _commentId.length() < 1) {
			throw new NullPointerException("输入的微博ID为空！");
		}
		checkContentLength(_content);

		Comment oResult = null;
		Status status = null;
		try {
			status = tBlog.reply(Long.parseLong(_commentId), _content);
		} catch (Exception _oException) {
			CMyException oCMyException = T163ErrorMessage
					.getCMyException(_oException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		try {
			oResult = T163ObjectUtil.constructMicroComment(status, tBlog);
		} catch (Exception _oException) {
			logger.error("创建MicroComment对象抛错！");
			throw new Exception("创建MicroComment对象抛错！", _oException);
		}
		return oResult;
	}

	private CommentWrapper getCommentsByType(int _nCommentType,
			String _sMicroContentId, int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		// The whole read runs under the class lock, so refresh, lookup and slicing see one state
		// of the static maps even with many instances.
		synchronized (T163CommentMgr.class) {
			boolean bRefreshed = refreshIfNeed(_nCommentType, _sMicroContentId,
					_nPageIndex, _nPageSize, _extraParams);
			String sAccessToken = m_oT163OAuth.getOAuth_token();
			String sKey = makeKey(_nCommentType, sAccessToken, _sMicroContentId);
			CommentWrapper commentWrapper = m_OAuthCommentMap.get(sKey);
			if (bRefreshed) {
				return constructResult(_nPageIndex, _nPageSize, commentWrapper);
			}
			if (commentWrapper == null || commentWrapper.getComments().size() == 0) {
				return null;
			}
			// For page 3 of size 20 the cache must hold at least 60 comments to answer from
			// memory.
			int nToIndex = _nPageIndex * _nPageSize;
			List<Comment> oCommentsList = commentWrapper.getComments();
			int nListSize = oCommentsList.size();
			if (nListSize >= nToIndex) {
				return constructResult(_nPageIndex, _nPageSize, commentWrapper);
			} else {// 加载
				commentWrapper = loadComments(commentWrapper, _nCommentType,
						_sMicroContentId, _nPageIndex, _nPageSize, _extraParams);
				return constructResult(_nPageIndex, _nPageSize, commentWrapper);
			}
		}
	}

	private boolean refreshIfNeed(int _nCommentType, String _sMCId,
			int _nPageIndex, int _nPageSize, ExtraParams _extraParams)
			throws Exception {
		String sAccessToken = m_oT163OAuth.getOAuth_token();
		String sKey = makeKey(_nCommentType, sAccessToken, _sMCId);
		boolean bIsSatisfied = false;// 当前获取的最新数据切片列表数量够不够
		CommentWrapper oCommentWrapper = null;
		if (m_OAuthCommentMap != null) {
			oCommentWrapper = m_OAuthCommentMap.get(sKey);
		}
		if (oCommentWrapper != null) {
			// Satisfied means the cache reaches the end of the requested page, for example at
			// least 40 comments for page 2 of size 20.
			bIsSatisfied = (oCommentWrapper.getComments().size() >= _nPageIndex
					* _nPageSize);
		}
		boolean bIsOutdated = needRefresh(_nCommentType, _sMCId);
		if (!bIsOutdated && bIsSatisfied) {
			return false;
		}

		// 至此，有两种情况：
		// 1. 缓存未过期但数量不够，在缓存基础上加载.
		// 2. 重新加载最新数据
		if (!bIsOutdated && !bIsSatisfied && oCommentWrapper != null) {
			// Fresh but short: fetch again and merge into the cached wrapper. Any other case, a
			// stale entry or no entry, is rebuilt from a fetch with no cache.
			oCommentWrapper = loadComments(oCommentWrapper, _nCommentType,
					_sMCId, _nPageIndex, _nPageSize, _extraParams);
		} else
		// 2.
		{
			oCommentWrapper = loadComments(null, _nCommentType, _sMCId,
					_nPageIndex, _nPageSize, _extraParams);
		}
		if (m_OAuthCommentMap == null) {
			m_OAuthCommentMap = new HashMap<String, CommentWrapper>();
		}
		if (m_oLastRefreshDate == null) {
			m_oLastRefreshDate = new HashMap<String, CMyDateTime>();
		}
		m_OAuthCommentMap.put(sKey, oCommentWrapper);
		// Both branches store the result and stamp it with now, so extending a short list also
		// restarts its two-minute lifetime.
		m_oLastRefreshDate.put(sKey, CMyDateTime.now());
		return true;
	}

	private CommentWrapper loadComments(CommentWrapper _oWrapper,
			int _nCommentType, String _sMCId, int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		// Page sizes outside 1 to 70 are refused before any request; a page index below 1 is
		// treated as 1 for the fetch only.
		if (_nPageSize < 1 || _nPageSize > 70) {
			throw new Exception("页面大小必须在1-70之间");
		}
		if (_nPageIndex < 1) {
			_nPageIndex = 1;
		}
		CommentWrapper oAllCachedWrapper = _oWrapper;
		CommentWrapper oNewestWrapper = null;
		Paging page = null;
		int nRequestNumber = 0;
		// Every comment up to the end of the requested page is fetched, for example 3*20 = 60.
		if (oAllCachedWrapper == null || oAllCachedWrapper.getComments().size() == 0) {// 初始化获取到请求页为止的数据
			nRequestNumber = _nPageIndex * _nPageSize;
		} else {
			nRequestNumber = _nPageIndex * _nPageSize;
		}
		page = T163ObjectUtil.constructPaging(nRequestNumber + 1, null);
		oNewestWrapper = loadCommentsByType(_nCommentType, _sMCId, page);
		// With nothing cached the fetched list is returned as is; if the fetch comes back empty
		// the cache is kept unchanged.
		if (oAllCachedWrapper == null || oAllCachedWrapper.getComments().size() == 0) {// 初始化获取一页的数据
			return oNewestWrapper;
		}
		if (oNewestWrapper == null || oNewestWrapper.getComments().size() == 0) {
			return oAllCachedWrapper;
		}
		oAllCachedWrapper = mergeWrapper(oAllCachedWrapper, oNewestWrapper);

		int nSize = oAllCachedWrapper.getComments().size();
		// With 60 requested, 75 merged comments report a total of 100, while 120 report 120 and 50
		// report 50.
		if (nSize <= 100 && nSize >= nRequestNumber) {
			oAllCachedWrapper.setTotalNumber(100L); // 假数据在这里
		} else {
			oAllCachedWrapper.setTotalNumber(nSize);
		}
		return oAllCachedWrapper;
	}

	private CommentWrapper loadCommentsByType(int _nCommentType,
			String _sMCId, Paging page) throws Exception {
		List pCommentlist = null;
		try {
			// The type picks the TBlog call; only COMMENTS_OF_MC uses the microblog id, which must
			// parse as a long.
			switch (_nCommentType) {
			case COMMENTS_OF_MC:// 一条微博的评论
				pCommentlist = tBlog.getComments(Long.parseLong(_sMCId), page);
				break;
			case COMMENTS_BY_ME:// 我发出的评论
				pCommentlist = tBlog.getCommentsByMe(page);
				break;
			case COMMENTS_TO_ME:// 收到的评论
				pCommentlist = tBlog.getCommentsToMe(page);
				break;
			case COMMENTS_MENTIONS:// 微博提及
				pCommentlist = tBlog.getMentions(page);
				break;
			}
		} catch (Exception _oException) {
			CMyException oCMyException = T163ErrorMessage
					.getCMyException(_oException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		CommentWrapper oResult = null;
		try {
			// Conversion happens outside the request try block, so its failures become a plain
			// Exception rather than a T163ErrorMessage conversion.
			oResult = T163ObjectUtil.constructCommentWrapper(pCommentlist, tBlog);
		} catch (Exception _oException) {
			logger.error("创建CommentWrapper对象抛错！");
			throw new Exception("创建CommentWrapper对象抛错！", _oException);
		}
		return oResult;
	}

	private CommentWrapper constructResult(int _nPageIndex, int _nPageSize,
			CommentWrapper commentWrapper) {
		if (commentWrapper == null) {
			return null;
		}
		List<Comment> oCommentsList = commentWrapper.getComments();
		int nNum = oCommentsList.size();
		if (oCommentsList == null || nNum == 0) {
			return null;
		}
		// Page bounds are 1-based: page 3 of size 20 covers indexes 40 to 60. With 45 comments and
		// page 5, the start 80 is past the end, so the last partial page 40 to 45 is returned and
		// the total is set to 45.
		int nFromIndex = (_nPageIndex * _nPageSize - _nPageSize);
		int nToIndex = (_nPageIndex * _nPageSize);
		if (nNum <= nFromIndex) {// 请求页超出总数时，显示最后一页
			nToIndex = nNum;
			nFromIndex = nNum / _nPageSize * _nPageSize;
			commentWrapper.setTotalNumber(nNum);
		}
		if (nNum < nToIndex) {
			nToIndex = nNum;
			commentWrapper.setTotalNumber(nNum);
		}
		List<Comment> oAllComments = new ArrayList<Comment>();
		// The slice is a view of this fresh copy, not of the cached list, so later merges into the
		// cache do not reach the returned page.
		oAllComments.addAll(oCommentsList);
		List<Comment> oResultComments = oAllComments
				.subList(nFromIndex, nToIndex);
		CommentWrapper oResultCommentWrapper = new CommentWrapper(
				oResultComments, commentWrapper.getTotalNumber());
		return oResultCommentWrapper;
	}

	private boolean needRefresh(int _nCommentType, String _sMCId) {
		if (m_oLastRefreshDate == null) {
			return true;
		}
		String sKey = makeKey(_nCommentType, m_oT163OAuth.getOAuth_token(),
				_sMCId);
		CMyDateTime oLastRefreshTime = m_oLastRefreshDate.get(sKey);
		if (oLastRefreshTime == null) {
			return true;
		}
		CMyDateTime now = CMyDateTime.now();
		// Entries older than 120000 ms, two minutes, are stale; a missing map or missing timestamp
		// also counts as stale.
		if (now.getTimeInMillis() - oLastRefreshTime.getTimeInMillis() > 120000L) {
			return true;
		}
		return false;
	}

	/**
	 * 将最新评论合并到缓存评论中，返回合并的结果
	 * 
	 * @param _oCachedWrapper
	 * @param _oNewWrapper
	 * @return CommentWrapper
	 */
	private CommentWrapper mergeWrapper(CommentWrapper _oCachedWrapper,
			CommentWrapper _oNewWrapper) {
		if (_oCachedWrapper == null || _oCachedWrapper.getComments().size() == 0) {
			return _oNewWrapper;
		}

		List<Comment> oCachedComments = _oCachedWrapper.getComments();
		List<Comment> oLatestComments = null;
		if (_oNewWrapper != null) {
			oLatestComments = _oNewWrapper.getComments();
		}
		if (oLatestComments != null) {
			// 在最新列表中找到第一条不晚于缓存首条评论的位置
			int index = 0;
			// Count the leading fetched comments whose create date is strictly later than the
			// cached head; these are prepended to the cache.
			while (index < oLatestComments.size()
					&& oLatestComments.get(index).getCreateDate()
							.compareTo(oCachedComments.get(0).getCreateDate()) > 0) {
				index++;
			}
			// 比缓存更新的评论插到缓存列表前面
			if (index > 0) {
				oCachedComments.addAll(0, oLatestComments.subList(0, index));
			}
			// If the cache is still shorter than the fetch, fetched items from the cache's length
			// onward are appended. Example: 5 cached, 8 fetched of which 2 are newer; after
			// prepending the cache holds 7, so the fetched item at index 7 is appended.
			if (oCachedComments.size() < oLatestComments.size()) {
				oCachedComments.addAll(oLatestComments.subList(oCachedComments
						.size(), oLatestComments.size()));
			}
		}
		_oCachedWrapper.setComments(oCachedComments);
		return _oCachedWrapper;
	}

	private String makeKey(int _nCommentType, String _sAccessToken,
			String _sMCId) {
		// A null microblog id becomes empty, so type 2 for token t gives "2_t_" and type 1 for id
		// 123 gives "1_t_123".
		if (_sMCId == null) {
			_sMCId = "";
		}
		return _nCommentType + "_" + _sAccessToken + "_" + _sMCId;
	}
}
