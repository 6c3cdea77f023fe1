/*
 * Keeps a per-token cache of timelines from the 163 microblog service and serves page requests
 * from it, while also posting, reposting, deleting and looking up single posts through one TBlog
 * client. Timeline getters check the page size, then hand off to getMicroContentsByType. That
 * method calls refreshIfNeed, which uses needReresh and loadMicroContents to decide between fresh
 * loads, cursor-based top-ups and plain cache reads, then cuts the requested page out with
 * constructResult. The instance field m_sRequestDataType carries the chosen load mode from
 * refreshIfNeed and needReresh into loadMicroContents, so those calls must run in that order.
 * Every successful post, repost or delete calls resetRefreshTime so the next timeline read goes
 * back to the network.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.T163ErrorMessage;
import com.calbedor.scm.sdk.util.CMyContentTranslate;
import com.calbedor.scm.sdk.util.T163ObjectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import t4j.TBlog;
import t4j.TBlogException;
import t4j.data.Paging;
import t4j.data.Status;
import t4j.data.User;

/**
 * The two static maps below are shared by every instance in the JVM; entries are kept apart only
 * by the token part of the key built in makeKey.
 */
public class T163MicroContentMgr extends AbstractMicroContentMgr {

	private static Logger logger = Logger.getLogger(T163MicroContentMgr.class);

	/**
	 * 请求主页时间线
	 */
	private final int HOME_TIMELINE = 1;

	/**
	 * 请求当前用户发表微博时间线
	 */
	private final int CURRUSER_TIME_LINE = 2;

	/**
	 * 请求@当前用户微博列表
	 */
	private final int METIONS_TIMELINE = 3;

	/**
	 * 为了提高微博服务的效率，使用缓存的方式保存已经取回的微博数据。（没有数据就取网络数据）<br/>
	 * 失效时间为2分钟，便于和最新数据保持同步。在这2分钟以内的请求直接从缓存中获取。
	 */
	private static Map<String, MicroContentWrapper> m_OAuthMicroContentMap = null;// key:Type_AccessToken

	/**
	 * Holds the time each cache key was last filled, using the same keys as
	 * m_OAuthMicroContentMap; needReresh treats a missing entry as stale.
	 */
	private static Map<String, CMyDateTime> m_oLastRefreshDate = null;

	/**
	 * 请求参数及扩展属性名：SINCE_ID
	 */
	private final String SINCE_ID = "Since_Id";

	/**
	 * 请求参数及扩展属性名：MAX_ID
	 */
	private final String MAX_ID = "Max_Id";

	/**
	 * 网易的提供的数据取值方式为游标，此变量记录本次加载使用的方式：SINCE_ID、MAX_ID 或空串<br/>
	 * 缓存过期或没有缓存时设置为MAX_ID；缓存没过期但数据不够请求页时设置为SINCE_ID<br/>
	 * 加载完成后重置为空串<br/>
	 */
	private String m_sRequestDataType = "";

	private OAuth m_oT163OAuth;

	/**
	 * Client built once per manager and bound to this account's token pair; every network call in
	 * this class goes through it.
	 */
	private TBlog tBlog;

	/**
	 * The OAuth object is kept because its token is read again on each cache lookup to build the
	 * cache key.
	 */
	public T163MicroContentMgr(OAuth _oT163OAuth) {
		super(_oT163OAuth);
		this.m_oT163OAuth = _oT163OAuth;
		tBlog = new TBlog();
		tBlog.setToken(_oT163OAuth.getOAuth_token(), _oT163OAuth
				.getOAuth_token_secret());
	}

	/**
	 * 发表微博。
	 * 
	 * @param _sContent
	 *            微博内容
	 * @param _pExtraParams
	 *            扩展属性集
	 * @return
	 */
	public MicroContent createMicroContent(String _sContent,
			ExtraParams _pExtraParams) throws Exception {
		// 将输入的文本中的表情文本转化为网易的表情标识
		_sContent = CMyContentTranslate.t163TranslateFaceText(_sContent);

		// The length check uses a copy whose URLs are counted at short-link length, but the full
		// face-translated text is what gets posted.
		String sTempContent = CMyContentTranslate
				.microContentUrlShortLength(_sContent);
		checkContentLength(sTempContent);

		Status oStatus = null;
		try {
			// Any client failure is turned into a CMyException by T163ErrorMessage, logged and
			// rethrown, so the cache is only reset after a successful post.
			oStatus = this.tBlog.updateStatus(_sContent);
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());// LOG
			throw oCMyException;
		}

		MicroContent oMC = null;
		try {
			// No client is passed here, while findById and repostMicroContent pass this.tBlog.
			oMC = T163ObjectUtil.constructMicroContent(oStatus, null);
		} catch (Exception _oException) {
			logger.error("构造MicroContent抛出异常！");// LOG
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}

		this.resetRefreshTime();// 设置刷新时间，使得下次获取微博时可以从网络获取最新的微博列表

		return oMC;
	}

	/**
	 * 发表带图片的微博
	 * 
	 * @param _sContent
	 *            微博内容
	 * @param _sPicPath
	 *            微博的插图
	 * @param _pExtraParams
	 *            扩展属性集
	 * @return
	 */
	public MicroContent createMicroContent(String _sContent, String _sPicPath,
			ExtraParams _pExtraParams) throws Exception {
		// 将输入的文本中的表情文本转化为网易的表情标识
		_sContent = CMyContentTranslate.t163TranslateFaceText(_sContent);

		String sTempContent = CMyContentTranslate
				.microContentUrlShortLength(_sContent);
		checkContentLength(sTempContent);

		// Runs before the upload, so an invalid path stops the call before any network request.
		isPicLegal(_sPicPath);// 判断图片是否合法，如果不合法，会抛错

		Status oStatus = null;
		try {
			// The path is wrapped as a File and uploaded together with the text in one call.
			oStatus = this.tBlog.updateImage(_sContent, new File(_sPicPath));
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());// LOG
			throw oCMyException;
		}

		MicroContent oMC = null;
		try {
			oMC = T163ObjectUtil.constructMicroContent(oStatus, null);
		} catch (Exception _oException) {
			logger.error("构造MicroContent抛出异常！");// LOG
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}

		this.resetRefreshTime();// 设置刷新时间，使得下次获取微博时可以从网络获取最新的微博列表

		return oMC;
	}

	/**
	 * 根据微博ID删除微博
	 * 
	 * @param _sMicroContentID
	 *            微博ID
	 * @return true:删除成功 false:删除失败
	 */
	public boolean destroyMicroContent(String _sMicroContentID)
			throws Exception {
		// Blank or whitespace-only IDs are rejected before any request; surrounding spaces are
		// trimmed for the parse below.
		if (_sMicroContentID == null || _sMicroContentID.trim().length() < 1) {
			throw new NullPointerException("输入微博ID为空！");
		}
		boolean bResult = false;
		Status oStatus = null;
		try {
			// A non-numeric ID makes parseLong throw NumberFormatException, which this catch also
			// routes through T163ErrorMessage.
			oStatus = tBlog.destroy(Long.parseLong(_sMicroContentID.trim()));
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());// LOG
			throw oCMyException;
		}

		// Success is judged only by getting a Status back; a thrown error never reaches this
		// point.
		if (oStatus != null) {
			bResult = true;
		}

		this.resetRefreshTime();// 设置刷新时间，使得下次获取微博时可以从网络获取最新的微博列表

		return bResult;
	}

	/**
	 * 根据微博ID返回微博对象
	 * 
	 * @param _sMicroContentID
	 * @return MicroContent
	 */
	public MicroContent findById(String _sMicroContentID) throws Exception {
		// Same ID rules as destroyMicroContent: blank rejected, then trimmed and parsed as a long.
		if (_sMicroContentID == null || _sMicroContentID.trim().length() < 1) {
			throw new NullPointerException("输入微博ID为空！");
		}
		Status oStatus = null;
		try {
			oStatus = tBlog
					.showStatus(Long.parseLong(_sMicroContentID.trim()));
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());// LOG
			throw oCMyException;
		}

		MicroContent oMC = null;
		try {
			// The client is passed along, so building the result may use it for further lookups.
			oMC = T163ObjectUtil.constructMicroContent(oStatus, this.tBlog);
		} catch (Exception _oException) {
			logger.error("构造MicroContent抛出异常！");// LOG
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}
		return oMC;
	}

	/**
	 * 根据微博ID列表批微博的评论||转发数<br />
	 * 列表长度不能超过50<br />
	 * 
	 * @param _sMicroContentIDList
	 * @return Map<String, Count>
	 */
	public Map<String, Count> getCount(String _sMicroContentIDList)
			throws Exception {
		// IDs are comma separated and at most 50 are accepted; each remaining ID costs one
		// showStatus call.
		int nIDListLen = _sMicroContentIDList.split(",").length;
		if (_sMicroContentIDList == null || _sMicroContentIDList.length() < 1) {
			throw new NullPointerException("输入的微博ID列表为空！");
		}
		if (nIDListLen > 50) {
			throw new ArrayIndexOutOfBoundsException("输入的微博ID列表长度不能超过50！");
		}

		String[] sMicroContentIDArr = _sMicroContentIDList.split(",");

		Map<String, Count> oResultsMap = new HashMap<String, Count>();
		Count oMicroCount = null;
		Status oStatus = null;
		// Empty pieces from input such as "12,,34" are skipped.
		for (String sMCID : sMicroContentIDArr) {
			if (CMyString.isEmpty(sMCID)) {
				continue;
			}

			oStatus = null;
			try {
				// Unlike destroyMicroContent, the piece is not trimmed, so "12, 34" skips " 34" as
				// a bad number. Per-ID parse or service failures are logged and skipped, so the
				// map may hold fewer entries than IDs given.
				oStatus = tBlog.showStatus(Long.parseLong(sMCID));
			} catch (NumberFormatException e) {
				logger.error("获取网易微博时抛错！网易微博ID不合法！微博ID：[" + sMCID + "]", e);// LOG
				continue;
			} catch (TBlogException e) {
				CMyException oCMyException = T163ErrorMessage
						.getCMyException(e);
				logger.error(oCMyException.getMyMessage());// LOG
				continue;
			}

			if (oStatus != null) {
				try {
					oMicroCount = new Count(String.valueOf(oStatus.getId()),
							oStatus.getCommentsCount(), oStatus
									.getRetweetCount());
				} catch (Exception e) {
					logger.error("构造MicroCount对象时出错！微博ID:[" + sMCID + "]", e);
					continue;
				}
				// The map is keyed by the ID string as the caller wrote it, not by the ID the
				// service returned.
				oResultsMap.put(sMCID, oMicroCount);
			}
		}
		return oResultsMap;
	}

	/**
	 * 获取主页时间线信息，页面大小1-70。<br />
	 * 
	 * @param _nPageIndex
	 * @param _nPageSize
	 * 
	 * @return MicroContentWrapper
	 */
	public MicroContentWrapper getHomeTimeline(int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		// Page size must be 1 to 70; a page index below 1 is treated as 1, so index 0 or -3
		// returns page 1.
		if (_nPageSize < 1 || _nPageSize > 70)
			throw new Exception("页面大小必须在1-70之间");
		_nPageIndex = _nPageIndex >= 1 ? _nPageIndex : 1;
		int nMicroContentType = this.HOME_TIMELINE;
		int nType = 0;// 未使用
		return this.getMicroContentsByType(nMicroContentType, nType,
				_nPageIndex, _nPageSize, _extraParams);
	}

	/**
	 * 获取@当前用户的最新微博<br />
	 * 
	 * @param _nPageIndex
	 * @param _nPageSize
	 * 
	 * @return MicroContentWrapper
	 */
	public MicroContentWrapper getMentions(int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		if (_nPageSize < 1 || _nPageSize > 70)
			throw new Exception("页面大小必须在1-70之间");
		_nPageIndex = _nPageIndex >= 1 ? _nPageIndex : 1;
		int nMicroContentType = this.METIONS_TIMELINE;
		int nType = 0;// 未使用
		return this.getMicroContentsByType(nMicroContentType, nType,
				_nPageIndex, _nPageSize, _extraParams);
	}

	/**
	 * 获取当前用户发表的微博列表<br />
	 * 
	 * @param _nPageIndex
	 * @param _nPageSize
	 * @return MicroContentWrapper
	 */
	public MicroContentWrapper getUserTimeline(int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		if (_nPageSize < 1 || _nPageSize > 70)
			throw new Exception("页面大小必须在1-70之间");
		_nPageIndex = _nPageIndex >= 1 ? _nPageIndex : 1;
		int nMicroContentType = this.CURRUSER_TIME_LINE;
		int nType = 0;
		return this.getMicroContentsByType(nMicroContentType, nType,
				_nPageIndex, _nPageSize, _extraParams);
	}

	/**
	 * 获取当前用户发表的微博列表<br />
	 * 
	 * @param _nType
	 *            0-7，超出范围时按0处理
	 * @param _nPageIndex
	 * @param _nPageSize
	 * @return MicroContentWrapper
	 */
	public MicroContentWrapper getUserTimelineByType(int _nType,
			int _nPageIndex, int _nPageSize, ExtraParams _extraParams)
			throws Exception {
		if (_nPageSize < 1 || _nPageSize > 70)
			throw new Exception("页面大小必须在1-70之间");
		_nPageIndex = _nPageIndex >= 1 ? _nPageIndex : 1;
		// Values 1 to 3 filter by post kind and 4 to 7 by media kind, per the method comments
		// below; anything outside 0 to 7 falls back to 0, all posts.
		int nType = 0;// 0未使用 1-3 header 4-7 body
		int nMicroContentType = this.CURRUSER_TIME_LINE;
		nType = _nType;
		// A nonzero type gives the list its own cache key through makeKeyType, so filtered lists
		// are cached apart from the plain user timeline.
		if (nType < 0 || nType > 7) {
			nType = 0;
		}
		return this.getMicroContentsByType(nMicroContentType, nType,
				_nPageIndex, _nPageSize, _extraParams);
	}

	/**
	 * 转发微博
	 * 
	 * @param _sContent
	 *            要发表的内容
	 * @param _sSrcMicroContentId
	 *            原微博id
	 * @return
	 */
	public MicroContent repostMicroContent(String _sContent,
			String _sSrcMicroContentId, ExtraParams _extraParams)
			throws Exception {
		// Face text is translated first, and the short-link length version is used only for the
		// checks below.
		_sContent = CMyContentTranslate.t163TranslateFaceText(_sContent);
		String sTempContent = CMyContentTranslate
				.microContentUrlShortLength(_sContent);

		// When the measured text is empty, an empty comment is sent with the repost.
		if (CMyString.isEmpty(sTempContent)) {
			_sContent = "";
		}

		// The limit is applied to the short-link length version of the text, so long URLs do not
		// push a repost over 280 characters.
		if (sTempContent.length() > 280)
			throw new WCMException("转发输入的内容大于140个字！");

		if (_sSrcMicroContentId == null || _sSrcMicroContentId.length() < 1) {
			throw new WCMException("输入微博ID为空！");
		}

		Status oStatus = null;
		try {
			// A non-numeric source ID throws inside this try and is reported through
			// T163ErrorMessage.
			oStatus = this.tBlog.retweet(Long.parseLong(_sSrcMicroContentId),
					_sContent);
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());// LOG
			throw oCMyException;
		}

		MicroContent oResult = null;
		try {
			oResult = T163ObjectUtil.constructMicroContent(oStatus, this.tBlog);
		} catch (Exception _oException) {
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}

		// Clears every cached timeline for this token, as after a new post.
		this.resetRefreshTime();
		return oResult;
	}

	/**
	 * 根据微博类型获取微博首页信息
	 * 
	 * @param _nMicroContentType
	 *            微博列表类型
	 *            <ul>
	 *            <li>1:主页时间线</li>
	 *            <li>2:当前用户发表的微博</li>
	 *            <li>3:@当前用户的微博</li>
	 *            </ul>
	 * @param _nType
	 *            <li>0:所有微博</li>
	 *            <li>微博发表类型选项(header):
	 *            <ul>
	 *            <li>1:原创发表</li>
	 *            <li>2:转发</li>
	 *            <li>3:回复</li>
	 *            </ul>
	 *            </li>
	 *            <li>微博媒体类型（body）
	 *            <ul>
	 *            <li>4:视频</li>
	 *            <li>5:音乐</li>
	 *            <li>6:照片</li>
	 *            <li>7:长文</li>
	 *            </ul>
	 *            </li>
	 * @param _nPageIndex
	 *            页索引
	 * @param _nPageSize
	 *            页面大小
	 * @return MicroContentWrapper
	 */
	private MicroContentWrapper getMicroContentsByType(int _nMicroContentType,
			int _nType, int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		// refreshIfNeed may set m_sRequestDataType through needReresh or loadMicroContents; it is
		// cleared here so a stale mode cannot leak into the loads below.
		boolean bRefreshed = this.refreshIfNeed(_nMicroContentType, _nType,
				_nPageIndex, _nPageSize, _extraParams);// 如果需要更新，会调用
														// loadMicroContents，其中会改变m_sRequestDataType
		this.m_sRequestDataType = "";// 重置数据请求类型
		String sAccessToken = this.m_oT163OAuth.getOAuth_token();
		String sKey = this.makeKey(this.makeKeyType(_nMicroContentType, _nType), sAccessToken);
		// The map cannot be null here: refreshIfNeed returns false only after finding an entry in
		// it, and creates it before returning true.
		MicroContentWrapper oMicroContentWrapper = m_OAuthMicroContentMap
				.get(sKey);
		if (bRefreshed) {
			// 如果已经更新了缓存，那么直接返回请求页的数据
			return constructResult(_nPageIndex, _nPageSize,
					oMicroContentWrapper);

		} else {
			// A cached but empty list gives null to the caller, the same as having no data.
			if (oMicroContentWrapper == null
					|| oMicroContentWrapper.getMicroContents().size() == 0) {
				return null;
			}

			List<MicroContent> microContents = oMicroContentWrapper
					.getMicroContents();
			// 从缓存中取时，判断列表长度是否大于 请求页数*页面大小,确定是否需要向网络请求数据
			int nToIndex = _nPageIndex * _nPageSize;
			int nListSize = microContents.size();
			// Strictly greater is needed for a page to be served from cache. Example: page 2, size
			// 20 and 40 cached items gives 40 > 40 false, so older posts are fetched even though
			// page 2 is full.
			if (nListSize > nToIndex) {
				return constructResult(_nPageIndex, _nPageSize,
						oMicroContentWrapper);
			}
			// 缓存数量不够，像网络请求数据
			m_sRequestDataType = MAX_ID;
			// Fetches older posts below the cached MAX_ID cursor. The merged result is only
			// returned; the map entry is left as it was.
			oMicroContentWrapper = loadMicroContents(oMicroContentWrapper,
					_nMicroContentType, _nType, _nPageIndex, _nPageSize,
					_extraParams);
			m_sRequestDataType = "";// 恢复数据请求变量
			return constructResult(_nPageIndex, _nPageSize,
					oMicroContentWrapper);
		}

	}

	/**
	 * 如果缓存已经失效或数据不够，那么重新加载最新的微博到缓存中
	 * 
	 * @param _nMicroContentType
	 *            微博列表类型
	 * @param _nType
	 *            微博类型
	 * @param _nPageIndex
	 *            页索引
	 * @param _nPageSize
	 *            页面大小
	 * @param _oExtraParams
	 *            扩展属性集
	 * @return true:已更新缓存 false:直接使用缓存
	 */
	private boolean refreshIfNeed(int _nMicroContentType, int _nType,
			int _nPageIndex, int _nPageSize, ExtraParams _oExtraParams)
			throws Exception {
		// The cache key mixes list type, post type and token, so each combination is checked and
		// filled on its own.
		String sAccessToken = this.m_oT163OAuth.getOAuth_token();
		String sKey = this.makeKey(this.makeKeyType(_nMicroContentType, _nType), sAccessToken);
		boolean bIsSatisfied = false;
		MicroContentWrapper oMicroContentWrapper = null;
		if (m_OAuthMicroContentMap != null) {
			oMicroContentWrapper = m_OAuthMicroContentMap.get(sKey);
		}

		if (oMicroContentWrapper != null) {
			// "Enough" means at least pageIndex * pageSize items. Example: page 3, size 20 needs
			// 60; with 45 cached the mode becomes SINCE_ID.
			bIsSatisfied = oMicroContentWrapper.getMicroContents().size() >= _nPageIndex
					* _nPageSize;
			if (!bIsSatisfied) {
				this.m_sRequestDataType = SINCE_ID;
			}
		}

		// needReresh runs after the SINCE_ID choice and sets MAX_ID when the entry is stale, so
		// staleness wins over a top-up.
		boolean bIsOutdated = this.needReresh(this.makeKeyType(_nMicroContentType, _nType));
		if ((!bIsOutdated) && bIsSatisfied) {
			// 缓存没过期并且有足够大小的数据，那么直接返回
			return false;

		}
		// 执行到此处有两种情况：
		// 1、缓存过期或没有缓存 2、缓存没过期但数据不够请求页
		if ((!bIsOutdated) && (!bIsSatisfied) && (oMicroContentWrapper != null)) {// 第2种情况
			// Fresh cache that is too short: the SINCE_ID mode set above makes loadMicroContents
			// fetch newer items and merge them into the cached list.
			oMicroContentWrapper = this.loadMicroContents(
					oMicroContentWrapper, _nMicroContentType, _nType,
					_nPageIndex, _nPageSize, _oExtraParams);

		} else {
			// Stale or absent cache: passing null makes loadMicroContents drop any cached list and
			// do a fresh first-page load.
			oMicroContentWrapper = loadMicroContents(null,
					_nMicroContentType, _nType,
					_nPageIndex, _nPageSize, _oExtraParams);// 第1种情况
		}

		logger.debug("更新缓存数据！");// LOG
		if (m_OAuthMicroContentMap == null) {
			m_OAuthMicroContentMap = new HashMap<String, MicroContentWrapper>();
		}
		if (m_oLastRefreshDate == null) {
			m_oLastRefreshDate = new HashMap<String, CMyDateTime>();
		}
		// The refresh time is recorded at every store, including a SINCE_ID top-up, which restarts
		// the two-minute window.
		m_OAuthMicroContentMap.put(sKey, oMicroContentWrapper);
		m_oLastRefreshDate.put(sKey, CMyDateTime.now());
		return true;
	}

	/**
	 * 判断当前的缓存数据是否过时
	 * 
	 * @param _nMicroContentType
	 *            微博列表类型
	 * @return
	 */
	private boolean needReresh(int _nMicroContentType) {
		// Callers pass the combined value from makeKeyType, so the key matches the one used in
		// refreshIfNeed.
		String sKey = makeKey(_nMicroContentType,
				this.m_oT163OAuth.getOAuth_token());

		if (m_oLastRefreshDate == null) {
			m_sRequestDataType = MAX_ID;
			return true;
		}

		CMyDateTime oLastRefreshTime = m_oLastRefreshDate.get(sKey);
		if (oLastRefreshTime == null) {
			m_sRequestDataType = MAX_ID;
			return true;
		}

		// 刷新缓存(2分钟)
		CMyDateTime now = CMyDateTime.now();
		// The window is 120,000 ms. Example: filled 125 seconds ago gives 125,000 > 120,000, so
		// the entry is stale and the mode becomes MAX_ID.
		if (now.getTimeInMillis() - oLastRefreshTime.getTimeInMillis() > 2 * 60 * 1000L) {
			m_sRequestDataType = MAX_ID;
			return true;
		}

		return false;
	}

	/**
	 * 载入最新的微博信息
	 * 
	 * @param _oMicroContentWrapper
	 *            缓存中的微博包装对象，为空时重新加载
	 * @param _nMicroContentType
	 *            微博列表类型
	 * @param _nType
	 *            微博类型
	 * @param _nPageIndex
	 *            页索引
	 * @param _nPageSize
	 *            页面大小
	 * @param _extraParams
	 *            扩展属性集
	 * @return MicroContentWrapper 微博包装对象
	 */
	private MicroContentWrapper loadMicroContents(
			MicroContentWrapper _oMicroContentWrapper, int _nMicroContentType,
			int _nType, int _nPageIndex, int _nPageSize,
			ExtraParams _extraParams) throws Exception {
		// Page-size and index rules repeat those of the public getters, because
		// getMicroContentsByType calls this method directly.
		if (_nPageSize < 1 || _nPageSize > 70)
			throw new Exception("输入的页面大小不符合要求！页面大小范围为：1-70。");
		_nPageIndex = _nPageIndex >= 1 ? _nPageIndex : 1;
		MicroContentWrapper oAllCachedWrapper = _oMicroContentWrapper;
		MicroContentWrapper oNewestWrapper = null;
		Paging oPage = null;
		int nRequestNumber = 0;
		// No cached list: a fresh load of one page, ignoring _extraParams and any previous
		// cursors.
		if (oAllCachedWrapper == null) {
			this.m_sRequestDataType = MAX_ID;
			nRequestNumber = _nPageSize;
			// One more item than the page is asked for. Example: size 20 asks for 21.
			oPage = T163ObjectUtil.constructPaging(nRequestNumber + 1, null);
			oNewestWrapper = this.loadMicroContentsByType(_nMicroContentType,
					_nType, oPage);

			// A total at least as large as the page is taken to mean more data exists, and is
			// replaced by 100 so callers see further pages.
			if (oNewestWrapper != null
					&& oNewestWrapper.getTotalNumber() >= nRequestNumber) {
				// 返回的长度不小于请求长度，说明后面还有数据，将总微博数置为100
				oNewestWrapper.setTotalNumber(100L);
			}
			this.m_sRequestDataType = "";// 重置请求变量
			return oNewestWrapper;
		}

		// The MAX_ID and SINCE_ID branches write into _extraParams, so a null value there fails
		// with an exception on these paths.
		if (m_sRequestDataType.equals(MAX_ID)) {
			_extraParams.setParam(SINCE_ID, "");
			// The SINCE_ID parameter is blanked so the request is bounded only by the oldest
			// cached cursor and returns older posts.
			_extraParams.setParam(MAX_ID, oAllCachedWrapper
					.getExtraAttribute(MAX_ID));
			// This branch asks for 200 items regardless of the page size.
			oPage = T163ObjectUtil.constructPaging(200, _extraParams);
			oNewestWrapper = this.loadMicroContentsByType(_nMicroContentType,
					_nType, oPage);

			// 如果网络加载的数据不能覆盖缓存的数据，则返回原缓存
			if (oNewestWrapper != null
					&& (oNewestWrapper.getMicroContents().size() > 1 || oAllCachedWrapper == null)) {
				// New results lead the merged list; cached items are kept only if their cursor is
				// below the new list's since cursor (see mergeWrapper).
				oNewestWrapper = mergeWrapper(oNewestWrapper, oAllCachedWrapper);
				int nSize = (int) oNewestWrapper.getTotalNumber();
				// Example: with page size 20, a merged total of 80 is reported as 100 and a total
				// of 150 is kept. A total below 20 is also kept as is.
				if (nSize <= 100 && nSize >= _nPageSize) {
					oNewestWrapper.setTotalNumber(100L);
				} else {
					oNewestWrapper.setTotalNumber(nSize);
				}
				oNewestWrapper.setExtraAttribute(SINCE_ID, oAllCachedWrapper
						.getExtraAttribute(SINCE_ID));// 将原since_id取出来，供将来使用
				this.m_sRequestDataType = "";// 重置请求变量
				return oNewestWrapper;
			}
			// A single item or none counts as no progress, so the cached wrapper comes back
			// unchanged.
			return oAllCachedWrapper;

		} else if (m_sRequestDataType.equals(SINCE_ID)) {
			// Only the shortfall is requested. Example: page 3, size 20 with 45 cached asks for 60
			// - 45 + 1 = 16 items.
			int nToIndex = _nPageIndex * _nPageSize;
			int nListSize = oAllCachedWrapper.getMicroContents().size();
			// Since this branch runs only when the cache is short, the difference is at least 1.
			nRequestNumber = nToIndex - nListSize;
			_extraParams.setParam(SINCE_ID, oAllCachedWrapper
					.getExtraAttribute(SINCE_ID));
			_extraParams.setParam(MAX_ID, "");
			oPage = T163ObjectUtil.constructPaging(nRequestNumber + 1,
					_extraParams);
			oNewestWrapper = this.loadMicroContentsByType(_nMicroContentType,
					_nType, oPage);

			// A zero total means nothing new, and the cached wrapper is returned unchanged.
			if (oNewestWrapper != null && oNewestWrapper.getTotalNumber() != 0L) {
				// Here the cache is the head and the new items the tail, the opposite of the
				// MAX_ID branch. The cached wrapper is changed in place and given the newest since
				// cursor.
				oAllCachedWrapper = mergeWrapper(oAllCachedWrapper, oNewestWrapper);
				oAllCachedWrapper.setExtraAttribute(SINCE_ID, oNewestWrapper
						.getExtraAttribute(SINCE_ID));// 将最新的取出来
				int nSize = oAllCachedWrapper.getMicroContents().size();
				// Example: 60 items for a page needing 60 gives a total of 100; 45 items would
				// give 45.
				if (nSize <= 100 && nSize >= nToIndex) {
					oAllCachedWrapper.setTotalNumber(100L);
				} else {
					oAllCachedWrapper.setTotalNumber(nSize);
				}
				this.m_sRequestDataType = "";// 重置请求变量
				return oAllCachedWrapper;
			}
			return oAllCachedWrapper;

		} else {
			logger.debug("加载微博的设定逻辑未执行！请重新检查逻辑！");
			// Fallback when no mode is set: one page is loaded with the caller's parameters and
			// returned without merging.
			nRequestNumber = _nPageSize;
			oPage = T163ObjectUtil.constructPaging(nRequestNumber + 1,
					_extraParams);
			oNewestWrapper = this.loadMicroContentsByType(_nMicroContentType,
					_nType, oPage);
			return oNewestWrapper;
		}

	}

	/**
	 * 根据微博列表类型从网易获取微博列表
	 * 
	 * @param _nMicroContentType
	 *            微博列表类型
	 * @param _nType
	 *            0:所有
	 * @param _oPage
	 *            分页对象
	 * @return MicroContentWrapper 微博包装对象
	 * @throws Exception
	 *             如果发生错误则抛出此异常
	 */
	private MicroContentWrapper loadMicroContentsByType(int _nMicroContentType,
			int _nType, Paging _oPage) throws Exception {
		List<Status> oStatusList = null;
		try {
			// The HOME_TIMELINE, CURRUSER_TIME_LINE and METIONS_TIMELINE fields work as case
			// labels because they are final int fields with constant initializers.
			switch (_nMicroContentType) {
			case HOME_TIMELINE:
				oStatusList = this.tBlog.getHomeTimeline(_oPage);
				break;
			case CURRUSER_TIME_LINE:
				// Each user-timeline load first fetches the logged-in user to get the ID, which is
				// one extra request per load.
				User oLoginUser = tBlog.verifyCredentials();
				oStatusList = tBlog.getUserTimeline(oLoginUser.getId(), _nType,
						_oPage);
				break;
			case METIONS_TIMELINE:
				oStatusList = tBlog.getMentions(_oPage);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			// Both the credentials call and the timeline calls fail through this one translation
			// to CMyException.
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());// LOG
			throw oCMyException;
		}

		MicroContentWrapper oResult = null;
		try {
			// The client is passed so the wrapper builder can use it while building each post.
			oResult = T163ObjectUtil.constructMicroContentWrapper(oStatusList,
					this.tBlog);
		} catch (Exception _oException) {
			logger.error("构造MicroContentWrapper抛出异常！");
			throw new Exception("构造MicroContentWrapper抛出异常！", _oException);
		}
		return oResult;

	}

	/**
	 * 将后面的数据合并到前面的数据中，前面的数据在前
	 * 
	 * @param _oHeadWrapper
	 *            排在前面的数据
	 * @param _oTailWrapper
	 *            新来的数据往后面加
	 * @return
	 */
	private MicroContentWrapper mergeWrapper(
			MicroContentWrapper _oHeadWrapper,
			MicroContentWrapper _oTailWrapper) {
		// An empty or missing head simply yields the tail, which may be null.
		if (_oHeadWrapper == null || _oHeadWrapper.getMicroContents().size() == 0) {
			return _oTailWrapper;
		}

		String sSince_Id = (String) _oHeadWrapper
				.getExtraAttribute(SINCE_ID);
		// The SINCE_ID attribute must hold a colon followed by a number; a value without a colon
		// fails with ArrayIndexOutOfBoundsException and a non-number fails in Long.valueOf.
		String[] sTemp = sSince_Id.split(":");
		// 取冒号后的游标值，只追加游标小于此值的微博
		long lTailCursor = Long.valueOf(sTemp[1]);

		List<MicroContent> oHeadMicroContetns = _oHeadWrapper
				.getMicroContents();
		List<MicroContent> oTailMicroContetns = null;
		if (_oTailWrapper != null) {
			oTailMicroContetns = _oTailWrapper.getMicroContents();
		}

		if (oTailMicroContetns != null) {
			MicroContent oTempMicroContent = null;
			String sCurrCursor = "";
			long lCurrCursor = 0;

			// Each tail item's "Cursor_Id" attribute is read the same way, by taking the number
			// after the colon.
			for (int i = 0; i < oTailMicroContetns.size(); i++) {
				oTempMicroContent = oTailMicroContetns.get(i);
				sCurrCursor = oTempMicroContent.getExtraAttributeAsString(
						"Cursor_Id").split(":")[1];
				lCurrCursor = Long.valueOf(sCurrCursor);

				// Only items strictly older than the head's cursor are appended. Example: a head
				// cursor of 500 keeps tail cursors 499 and 120 but drops 500 and 612, which skips
				// items the head already covers.
				if (lCurrCursor < lTailCursor) {
					oHeadMicroContetns.add(oTempMicroContent);
				}

			}
		}

		// The items are added to the list taken from the head, then that list is set back on the
		// head, which is also the return value.
		_oHeadWrapper.setMicroContents(oHeadMicroContetns);

		return _oHeadWrapper;
	}

	/**
	 * 生成缓存字典的key<br/>
	 * key为：“_nMicroContentType_sAccessToken”<br/>
	 * 由于是由微博类型和访问令牌共同决定，所以字典中有多个缓存列表
	 * 
	 * @param _nMicroContentType
	 * @param _sAccessToken
	 * @return
	 */
	private String makeKey(int _nMicroContentType, String _sAccessToken) {
		// Example: type 26 and token "abc" give "26_abc".
		return String.valueOf(_nMicroContentType) + "_" + _sAccessToken;
	}

	/**
	 * 生成缓存key使用的类型值，微博类型不为0时与列表类型组合
	 */
	private int makeKeyType(int _nMicroContentType, int _nType) {
		// Example: makeKeyType(2, 6) is 26 and makeKeyType(1, 0) is 1, so a filtered list never
		// shares a key with the plain lists 1 to 3.
		return _nType == 0 ? _nMicroContentType : _nMicroContentType * 10 + _nType;
	}

	/**
	 * 根据页码和页面大小从缓存数据中提取需要返回的请求页面数据
	 * 
	 * @param _nPageIndex
	 * @param _nPageSize
	 * @param _oMicroContentWrapper
	 * @return
	 */
	private MicroContentWrapper constructResult(int _nPageIndex,
			int _nPageSize, MicroContentWrapper _oMicroContentWrapper) {
		// Empty results give null, not an empty wrapper.
		if (_oMicroContentWrapper == null) {
			return null;
		}

		List<MicroContent> oMicroContents = _oMicroContentWrapper
				.getMicroContents();
		int nNum = oMicroContents.size();

		if (oMicroContents == null || nNum == 0) {
			return null;
		}

		// One-based page index: page 3 of size 20 covers indices 40 to 59.
		int nFromIndex = _nPageIndex * _nPageSize - _nPageSize;
		int nToIndex = _nPageIndex * _nPageSize;
		// Requested page past the end: the slice moves back to the last page boundary. Example: 45
		// items, page 4, size 20 gives from 60, to 45, then from 40, so items 40 to 44 come back.
		// With exactly 40 items and page 3 the slice is 40 to 40.
		if (nNum <= nFromIndex) {
			nToIndex = nNum;
			nFromIndex = nNum / _nPageSize * _nPageSize;
			_oMicroContentWrapper.setTotalNumber(nNum);
		}
		// A partial last page is clipped, and the total is set to the real count so callers can
		// see the end.
		if (nNum < nToIndex) {
			nToIndex = nNum;
			_oMicroContentWrapper.setTotalNumber(nNum);
		}

		List<MicroContent> oAllMicroContents = new ArrayList<MicroContent>();
		// The slice is taken from a copy, so the returned wrapper is not backed by the cached list
		// that later merges append to.
		oAllMicroContents.addAll(oMicroContents);

		List<MicroContent> oResultMCs = oAllMicroContents.subList(nFromIndex,
				nToIndex);
		MicroContentWrapper oResultMCWrapper = new MicroContentWrapper(
				oResultMCs, _oMicroContentWrapper.getTotalNumber());
		return oResultMCWrapper;
	}

	/**
	 * 发表、转发或删除微博时，重置上次刷新的时间以及清空缓存的微博，使得下次请求必须到网络加载。
	 * 
	 * @throws CMyException
	 *             CMyException
	 */
	private void resetRefreshTime() throws CMyException {
		// The shifted time is computed before the null check, but it is used only when both maps
		// exist.
		String sAccessToken = this.m_oT163OAuth.getOAuth_token();
		CMyDateTime oLastRefreshedTime = null;
		oLastRefreshedTime = CMyDateTime.now().dateAdd(5, -2);// 设置成过期的时间
		// Nothing has been cached yet, so there is nothing to clear.
		if (m_oLastRefreshDate == null || m_OAuthMicroContentMap == null) {
			return;
		}
		String sKey1 = makeKey(CURRUSER_TIME_LINE, sAccessToken);
		String sKey2 = makeKey(HOME_TIMELINE, sAccessToken);
		String sKey3 = makeKey(METIONS_TIMELINE, sAccessToken);

		m_oLastRefreshDate.put(sKey1, oLastRefreshedTime);
		// A null entry alone already forces a network load: refreshIfNeed then finds no wrapper
		// and takes the fresh-load path.
		m_OAuthMicroContentMap.put(sKey1, null);
		m_oLastRefreshDate.put(sKey2, oLastRefreshedTime);
		m_OAuthMicroContentMap.put(sKey2, null);
		m_oLastRefreshDate.put(sKey3, oLastRefreshedTime);
		m_OAuthMicroContentMap.put(sKey3, null);
		// Types 1 to 7 cover the filtered user-timeline keys from makeKeyType, 21 to 27, so those
		// lists are cleared too.
		for (int nType = 1; nType <= 7; nType++) {
			String sTypeKey = makeKey(makeKeyType(CURRUSER_TIME_LINE, nType), sAccessToken);
			m_oLastRefreshDate.put(sTypeKey, oLastRefreshedTime);
			m_OAuthMicroContentMap.put(sTypeKey, null);
		}

	}

}
