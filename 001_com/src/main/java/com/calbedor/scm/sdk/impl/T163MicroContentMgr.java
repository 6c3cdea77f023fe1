/*
 * Implements the micro-blog content manager on top of the t4j TBlog client, with one client per
 * OAuth token. Posting, reposting, deleting, lookup and counting go straight to the client, and
 * each write clears this token's cached timelines. Timeline reads pass through
 * getMicroContentsByType, which calls refreshIfNeed to choose between the cached list, a fetch of
 * newer items or a full reload, may then fetch older items through loadMicroContents, and finally
 * cuts one page out with constructResult. Cached lists and their load times live in two static
 * maps shared by every instance, keyed by timeline type and access token, and stay fresh for two
 * minutes. The instance field m_sRequestDataType carries the fetch mode between these methods, so
 * it must be set just before loadMicroContents runs and is cleared afterwards.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileWrapper;
import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.T163ErrorMessage;
import com.calbedor.scm.sdk.util.CMyContentTranslate;
import com.calbedor.scm.sdk.util.T163ObjectUtil;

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
 * Each instance binds one TBlog client to the token of the OAuth it is built with; the caching
 * state is static, so instances with the same token share cached timelines.
 */
public class T163MicroContentMgr extends AbstractMicroContentMgr {

	private static Logger logger = Logger.getLogger(T163MicroContentMgr.class);
	/**
	 * HOME_TIMELINE:首页时间线,主页，展示自己和关注的人的微博内容混合排序展示 
	 * CURRUSER_TIME_LINE:当前用户时间线,也就是自己，展示当前用户发布的微博内容
	 * METIONS_TIMELINE:@时间线,页面@自己的内容 
	 */
	private final int HOME_TIMELINE = 1;
	private final int CURRUSER_TIME_LINE = 2;
	private final int METIONS_TIMELINE = 3;
	/**
	 * Cached timeline lists keyed by makeKey(type, token), shared across all instances; null until
	 * the first timeline read, and a null value for a key means resetRefreshTime cleared that
	 * list.
	 */
	private static Map<String, MicroContentWrapper> m_OAuthMicroContentMap = null;
	/**
	 * Time each key was last loaded; needReresh compares against it with a two-minute window, and
	 * resetRefreshTime back-dates it.
	 */
	private static Map<String, CMyDateTime> m_oLastRefreshDate = null;
	/**
	 * Used both as a value of m_sRequestDataType and as the parameter and attribute name for the
	 * paging cursors handed to T163ObjectUtil.constructPaging.
	 */
	private final String SINCE_ID = "Since_Id";
	private final String MAX_ID = "Max_Id";

	/**
	 * Fetch mode for the next loadMicroContents call: MAX_ID loads from the cached Max_Id cursor,
	 * SINCE_ID loads from the cached Since_Id cursor, and empty means neither. refreshIfNeed and
	 * needReresh set it as a side effect, so loadMicroContents depends on what they leave here.
	 */
	private String m_sRequestDataType = "";
	private OAuth m_oT163OAuth;
	private TBlog tBlog;
	public T163MicroContentMgr(OAuth auth) {
		super(auth);
		m_oT163OAuth = auth;
		// The token pair is set once here and every call below uses this client, so the instance
		// stays tied to that token.
		tBlog = new TBlog();
		tBlog.setToken(auth.getOAuth_token(), auth.getOAuth_token_secret());
	}

	
	@Override
	public MicroContent createMicroContent(String content,ExtraParams extraParams) throws Exception{
		MicroContent result = null;
		// Faces are translated first; the URL-shortened copy is used only for the length check,
		// while the unshortened translated text is what gets posted.
		content = CMyContentTranslate.t163TranslateFaceText(content);
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);
		checkContentLength(sTempContent);
		Status status = null;
		try {
			status = tBlog.updateStatus(content);
		} catch (Exception e) {
			// Any client error is mapped to a CMyException, logged and rethrown, so callers see
			// one exception type for service failures.
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		try{
			result = (MicroContent) T163ObjectUtil.constructMicroContent(status,
					null);
		}catch(Exception _oException){
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}
		// Posting changes this token's timelines, so the cached lists are dropped and back-dated
		// to force a reload on the next read.
		resetRefreshTime();
		return result;
	}
	
	@Override
	public MicroContent createMicroContent(String content, String picPath,
			ExtraParams extraParams) throws Exception {
		MicroContent result = null;
		content = CMyContentTranslate.t163TranslateFaceText(content);
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);
		checkContentLength(sTempContent);
		// The inherited picture check runs before the upload, so a rejected path fails before any
		// request is sent.
		isPicLegal(picPath);
		Status status = null;
		try {
			status = tBlog.updateImage(content, new FileWrapper(new FileService(picPath)));
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		try {
			result = (MicroContent) T163ObjectUtil.constructMicroContent(status,
					null);
		}catch(Exception _oException){
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}
		resetRefreshTime();
		return result;
	}

	@Override
	public boolean destroyMicroContent(String id) throws Exception {
		// Null or blank ids are rejected before any request; a non-numeric id fails in
		// Long.parseLong inside the try and so surfaces as the mapped CMyException.
		if (null == id || id.trim().length() < 1) {
			throw new NullPointerException("输入微博ID为空！");
		}
		boolean result = false;
		Status status = null;
		try {
			status = tBlog.destroy(Long.parseLong(id.trim()));
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		// The result only reflects whether the client returned a status; service failures throw
		// instead of returning false.
		if (status != null) {
			result=true;
		}
		resetRefreshTime();
		return result;
	}

	@Override
	public MicroContent findById(String id) throws Exception {
		if (null == id || id.trim().length() < 1) {
			throw new NullPointerException("输入微博ID为空！");
		}
		Status status = null;
		MicroContent result = null;
		try {
			status = tBlog.showStatus(Long.parseLong(id.trim()));
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		try{
			result = T163ObjectUtil.constructMicroContent(status,
					tBlog);
		}catch(Exception _oException){
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}
		return result;
	}

	@Override
	public Map<String, Count> getCount(String ids) throws Exception {
		int nIDListLen = ids.split(",").length;
		if (null == ids || ids.length() < 1) {
			throw new NullPointerException("输入的微博ID列表为空！");
		} else if (nIDListLen > 50) {
			throw new ArrayIndexOutOfBoundsException("输入的微博ID列表长度不能超过50！");
		}
		String[] idss = ids.split(",");
		Map<String, Count> oResultsMap = new HashMap<String, Count>();
		Count oMicroCount = null;
		// Ids are queried one by one and failures do not stop the loop: for "12,,abc,34" the empty
		// piece is skipped, "abc" fails parsing and is logged, and only 12 and 34 can reach the
		// result.
		for (String id : idss) {
			Status status = null;
			if (!CMyString.isEmpty(id)) {
				try {
					status = tBlog.showStatus(Long.parseLong(id));
				} catch(NumberFormatException e){
					logger.error("获取网易微博时报错！网易微博ID不合法！微博ID：["+id+"]",e);
					continue;
				} catch (TBlogException e) {
					CMyException oCMyException = T163ErrorMessage.getCMyException(e);
					logger.error(oCMyException.getMyMessage());
					continue;
				}
				if (status != null) {
					try{
						oMicroCount = new Count(String.valueOf(status.getId()),
								status.getCommentsCount(),
								status.getRetweetCount());	
					}catch(Exception e){
						logger.error("构造MicroCount对象时出错！微博ID:["+id+"]",e);
						continue;
					}
					// Keyed by the id string as given, not by the id the service returns; ids that
					// are not found or that fail are simply absent.
					oResultsMap.put(id, oMicroCount);
				}
			}
		}
		return oResultsMap;
	}

	@Override
	public MicroContentWrapper getHomeTimeline(int pageIndex, int pageSize, ExtraParams extraParams) throws Exception {
		// Page size must be 1 to 70; a page index below 1 is moved to 1 rather than rejected.
		if(pageSize<1 || pageSize>70){
			throw new Exception("页面大小必须在1-70之间");
		}
		if(pageIndex<1){
			pageIndex = 1;
		}
		// Sub-type 0 is passed here; loadMicroContentsByType only uses the sub-type for the
		// current-user timeline.
		int nMicroContentType = HOME_TIMELINE;
		int nType = 0;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,extraParams);
	}


	@Override
	public MicroContentWrapper getMentions(int pageIndex, int pageSize, ExtraParams extraParams) throws Exception {
		if(pageSize<1 || pageSize>70){
			throw new Exception("页面大小必须在1-70之间");
		}
		if(pageIndex<1){
			pageIndex = 1;
		}
		int nMicroContentType = METIONS_TIMELINE;
		int nType = 0;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,extraParams);
	}
	@Override
	public MicroContentWrapper getUserTimeline(int pageIndex, int pageSize, ExtraParams extraParams) throws Exception {
		if(pageSize<1 || pageSize>70){
			throw new Exception("页面大小必须在1-70之间");
		}
		if(pageIndex<1){
			pageIndex = 1;
		}
		int nMicroContentType = CURRUSER_TIME_LINE;
		int nType = 0;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,extraParams);
	}

	@Override
	public MicroContentWrapper getUserTimelineByType(int type, int pageIndex, int pageSize, ExtraParams extraParams) throws Exception {
		if(pageSize<1 || pageSize>70){
			throw new Exception("页面大小必须在1-70之间");
		}
		if(pageIndex<1){
			pageIndex = 1;
		}
		int nMicroContentType = CURRUSER_TIME_LINE;
		int nType = type;
		// Sub-types outside 0 to 7 fall back to 0 before reaching getUserTimeline.
		if(nType < 0 || nType > 7){
			nType = 0;
		}
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,extraParams);
	}

	@Override
	public MicroContent repostMicroContent(String content, String id,
			ExtraParams extraParams) throws Exception {
		//检查content长度
		content = CMyContentTranslate.t163TranslateFaceText(content);
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);
		// When the shortened text is empty the repost is sent with empty text; the 280 limit
		// applies to the shortened length.
		if(CMyString.isEmpty(sTempContent)){
			content = "";
		}
		if(sTempContent.length() > 280){
			throw new WCMException("转发输入的内容大于140个字！");
		}
		// The id is parsed untrimmed, so surrounding spaces make Long.parseLong fail inside the
		// try and surface as the mapped CMyException.
		if(null == id || id.length() < 1){
			throw new WCMException("输入微博ID为空！");
		}
		Status status = null;
		MicroContent oResult = null;
		try {
			status = tBlog.retweet(Long.parseLong(id),content);
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		try{
			oResult = T163ObjectUtil.constructMicroContent(status,tBlog);	
		}catch(Exception _oException){
			logger.error("构造MicroContent抛出异常！");
			throw new Exception("构造MicroContent抛出异常！", _oException);
		}
		// As with posting, a repost clears this token's cached timelines.
		resetRefreshTime();
		return oResult;
	}

	/**
	 * Returns one page of a timeline. refreshIfNeed first brings the cached list up to date, then
	 * the page is cut from the cached wrapper, with an extra fetch of older items when the cache
	 * holds exactly as many items as the page needs.
	 */
	private MicroContentWrapper getMicroContentsByType(int nMicroContentType,
			int _nType, int _nPageIndex, int _nPageSize,
			ExtraParams extraParams) throws Exception {
		//加载缓存
		boolean bRefreshed = refreshIfNeed(nMicroContentType,_nType,_nPageIndex,_nPageSize,extraParams);
		//恢复默认请求数据类型。
		m_sRequestDataType = "";
		
		String sAccessToken = m_oT163OAuth.getOAuth_token();
		String sKey = makeKey(nMicroContentType, sAccessToken);
		// After refreshIfNeed this is either the wrapper it just stored or the one it found fresh
		// and large enough.
		MicroContentWrapper oMicroContentWrapper = m_OAuthMicroContentMap.get(sKey);
		
		/**首先检测请求的Page是不是刚好落在当前加载的列表中*/
		//直接返回数据。
		if(bRefreshed){
			return constructResult(_nPageIndex, _nPageSize,oMicroContentWrapper);
		}else if(oMicroContentWrapper == null || oMicroContentWrapper.getMicroContents().size() == 0){
			return null;
		}
		List<MicroContent> microContents = oMicroContentWrapper.getMicroContents();
		// When refreshIfNeed returned false the list holds at least pageIndex*pageSize items, so
		// the else below runs only when it holds exactly that many; 20 items for page 2 of size 10
		// triggers a fetch of older items.
		int nToIndex = _nPageIndex*_nPageSize;
		int nListSize = microContents.size();
		if(nListSize > nToIndex){
			return constructResult(_nPageIndex, _nPageSize,oMicroContentWrapper);
		}else{//追加缓存
			//保存原有数据
			m_sRequestDataType = MAX_ID;
			// With MAX_ID the load asks for up to 200 items from the cached Max_Id cursor and
			// merges them; the merged wrapper serves this page and is not put back into the map
			// here.
			oMicroContentWrapper = loadMicroContents(oMicroContentWrapper, nMicroContentType, _nType, _nPageIndex, _nPageSize, extraParams);
			//恢复默认请求数据类型。
			m_sRequestDataType = "";
			return constructResult(_nPageIndex, _nPageSize,oMicroContentWrapper);
		}		
	}

	/**
	 * 内部逻辑函数<br>
	 * <b>功能：</b>根据实际情况分类讨论<br>
	 * 1.首先判断Key对应的缓存是否存在 <br>
	 * 2.如果不存在，加载数据，返回 <br>
	 * 3.如果存在 <br>
	 * &nbsp;3.1判断缓存的时间是否在有效范围内 <br>
	 * &nbsp;3.2如果缓存有效，判断缓存所装载的数据是否满足请求，如果满足，直接返回，不看其他逻辑，如果不满足，重新load,返回<br>
	 * &nbsp;3.3如果缓存无效，重新load数据，返回，并更新刷新时间 <br>
	 * @param _nMicroContentType 微博消息类型
	 * @param _nType 消息子类型（目前仅用于当前用户）
	 * @param _nPageIndex 需要的页面索引
	 * @param _nPageSize 页面大小
	 * @param _extraParams 额外的参数
	 * @return 如果根据是否需要重新加载的结果。如果重新加载了，返回true,否则返回false
	 * @throws Exception 
	 */	
	private boolean refreshIfNeed(int _nMicroContentType, int _nType,
			int _nPageIndex, int _nPageSize, ExtraParams _extraParams) throws Exception {
		String sAccessToken = m_oT163OAuth.getOAuth_token();
		String sKey = makeKey(_nMicroContentType, sAccessToken);
		//1.获取MicroContentWrapper。如果没有，那么为null，数据为空
		boolean bIsSatisfied = false;
		MicroContentWrapper oMicroContentWrapper = null;
		if(m_OAuthMicroContentMap != null){//原来有缓存，直接从缓存中取数据，否则，直接重新执行
			oMicroContentWrapper = m_OAuthMicroContentMap.get(sKey);
		}
		if(oMicroContentWrapper!=null){
			// The cache satisfies the request only if it already reaches the end of the page: 25
			// items satisfy page 2 of size 10 but not page 3, which switches the mode to SINCE_ID
			// to fill the gap.
			bIsSatisfied = oMicroContentWrapper.getMicroContents().size() >= _nPageIndex*_nPageSize;
			if(!bIsSatisfied){
				m_sRequestDataType = SINCE_ID;
			}
		}
		// Checked after the SINCE_ID choice so that an expired or unknown key overrides it with
		// MAX_ID.
		boolean bIsOutdated = needReresh(_nMicroContentType);
		//时间有效并有数据存在，直接返回
		if(!bIsOutdated && bIsSatisfied){//不需要刷新
			return false;
		}else if(!bIsOutdated&&!bIsSatisfied&&oMicroContentWrapper!=null){
			//重新加载
			oMicroContentWrapper = loadMicroContents(oMicroContentWrapper,_nMicroContentType,_nType,_nPageIndex,_nPageSize,_extraParams);
		}else{
			// A fresh but too-short cache is extended in place above; an expired cache, a missing
			// one or one cleared by resetRefreshTime is reloaded from scratch by passing null,
			// which fetches only the first pageSize+1 items.
			oMicroContentWrapper = loadMicroContents(null,_nMicroContentType,_nType,_nPageIndex,_nPageSize,_extraParams);
		}
		logger.debug("更新缓存数据！");
		// These two checks are the only places the maps are created.
		if(m_OAuthMicroContentMap == null){
			m_OAuthMicroContentMap = new HashMap<String,MicroContentWrapper>();
		}
		if(m_oLastRefreshDate == null){
			m_oLastRefreshDate = new HashMap<String,CMyDateTime>();
		}
		m_OAuthMicroContentMap.put(sKey, oMicroContentWrapper);
		// Every load restarts the two-minute window for this key, including loads that only added
		// newer items.
		m_oLastRefreshDate.put(sKey, CMyDateTime.now());
		return true;
	}

	/**
	 * 根据时间判断数据是否需要刷新。
	 * @param _nMicroContentType 微博消息类型
	 * @return 是，true,否，false
	 */
	private boolean needReresh(int _nMicroContentType) {
		String sKey = makeKey(_nMicroContentType,m_oT163OAuth.getOAuth_token());
		// Entries older than two minutes are reloaded: a key loaded 3 minutes ago gives 180000 ms
		// > 120000 ms and returns true, while exactly two minutes still counts as fresh.
		int nIntervalWithMinutes = 2;
		if(m_oLastRefreshDate == null){
			// Each true result also switches the fetch mode to MAX_ID, which refreshIfNeed relies
			// on as a side effect.
			m_sRequestDataType = MAX_ID;
			return true;
		}else{
			CMyDateTime oLastRefreshTime = m_oLastRefreshDate.get(sKey);
			if(oLastRefreshTime == null){
				m_sRequestDataType = MAX_ID;
				return true;
			}else{
				CMyDateTime now = CMyDateTime.now();
				if(now.getTimeInMillis() - oLastRefreshTime.getTimeInMillis() > nIntervalWithMinutes*60*1000){
					m_sRequestDataType = MAX_ID;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 内部逻辑函数<br>
	 * <b>功能：</b>根据实际状态来加载未被缓存的微博信息。<br>
	 * <b>逻辑：</b>
	 * 1.无缓存时，从网易微博服务器加载最新的一页数据，返回。 <br>
	 * 2.Max_Id请求：加载缓存之后的更早数据，与缓存合并后返回。 <br>
	 * 3.Since_Id请求：加载缓存之后的更新数据，合并到缓存中返回。 <br>
	 * 4.没有新数据时，直接返回缓存。
	 * 
	 * @param _oMicroContentWrapper 传入的微博列表
	 * @param _nMicroContentType 微博消息类型
	 * @param _nType 消息子类型（目前仅用于当前用户）
	 * @param _nPageIndex 需要的页面索引
	 * @param _nPageSize 页面大小
	 * @param _extraParams 额外的参数
	 * @return 返回的MicroContentWrapper
	 * @throws Exception
	 */	
	private MicroContentWrapper loadMicroContents(MicroContentWrapper _oMicroContentWrapper,
			int _nMicroContentType, int _nType, int _nPageIndex, int _nPageSize,ExtraParams _extraParams) throws Exception {
		// The same 1 to 70 page size range is enforced here as in the public methods.
		if(_nPageSize<1 || _nPageSize>70){
			throw new Exception("输入的页面大小不符合要求！页面大小范围为：1-70。");
		}
		if(_nPageIndex<1){
			_nPageIndex = 1;
		}
		/**1.initialization*/
		MicroContentWrapper oAllCachedWrapper = _oMicroContentWrapper;
		MicroContentWrapper oNewestWrapper = null;
	    Paging page = null;
	    int nRequestNumber = 0;
	    
	    //1.无缓存，直接查询一页数据，返回。
	    if(oAllCachedWrapper == null){
	    	m_sRequestDataType = MAX_ID;
	    	nRequestNumber =  _nPageSize;
	    	//构造paging对象时不用考虑Max_Id的概念
	    	page = T163ObjectUtil.constructPaging(nRequestNumber+1, null);
	    	oNewestWrapper = loadMicroContentsByType(_nMicroContentType, _nType, page);
	    	if(oNewestWrapper != null && oNewestWrapper.getTotalNumber() >= nRequestNumber){
	    		oNewestWrapper.setTotalNumber(100);
	    	}
	    	m_sRequestDataType = "";
	    	return oNewestWrapper;
	    }else{
	    	// MAX_ID asks for up to 200 items from the cached Max_Id cursor, with Since_Id
	    	// emptied; this branch does not return but falls through to the merge below.
	    	if(m_sRequestDataType.equals(MAX_ID)){//Max_Id
	    		_extraParams.setParam(SINCE_ID, "");
	    		_extraParams.setParam(MAX_ID, oAllCachedWrapper.getExtraAttribute(MAX_ID));
	    		page = T163ObjectUtil.constructPaging(200, _extraParams);
	    		oNewestWrapper = loadMicroContentsByType(_nMicroContentType, _nType, page);
	    	}else if(m_sRequestDataType.equals(SINCE_ID)){//Since_Id
				// SINCE_ID requests only the shortfall plus one: a cache of 25 items for page 3 of
				// size 10 asks for 30-25+1 = 6 items from the cached Since_Id cursor.
				int nToIndex = _nPageIndex*_nPageSize;
				int nListSize = oAllCachedWrapper.getMicroContents().size();
				nRequestNumber = nToIndex - nListSize;
				_extraParams.setParam(SINCE_ID, oAllCachedWrapper.getExtraAttribute(SINCE_ID));
				_extraParams.setParam(MAX_ID, "");
	    		page = T163ObjectUtil.constructPaging(nRequestNumber+1, _extraParams);
	    		oNewestWrapper = loadMicroContentsByType(_nMicroContentType, _nType, page);
	    		//有新数据时合并到缓存中
	    		if(oNewestWrapper!=null&&oNewestWrapper.getTotalNumber()!=0){
	    			// The new items go after the cached ones through mergeWrapper and the Since_Id
	    			// cursor moves to the new load's; the total becomes 100 unless the list is
	    			// above 100 or still short of the page end, in which case it is the list size.
	    			oAllCachedWrapper = mergeWrapper(oAllCachedWrapper,oNewestWrapper);
	    			oAllCachedWrapper.setExtraAttribute(SINCE_ID, oNewestWrapper.getExtraAttribute(SINCE_ID));
	    			int nSize = oAllCachedWrapper.getMicroContents().size();
	    			if(nSize>100||nSize<nToIndex){
	    				oAllCachedWrapper.setTotalNumber(nSize);
	    			}else{
	    				oAllCachedWrapper.setTotalNumber(100);
	    			}
	    			// The mode is cleared only when new data arrived; with none, SINCE_ID stays
	    			// set and the cache is returned unchanged.
	    			m_sRequestDataType = "";
	    		}
	    		return oAllCachedWrapper;
	    	}else{
	    		// Runs when the mode is empty: it requests pageSize+1 items with the caller's
	    		// parameters and returns them without merging or touching the cache.
	    		logger.debug("加载微博的设定逻辑未执行！请重新检查逻辑！");
		    	nRequestNumber =  _nPageSize;
		    	//构造paging对象时不用考虑Max_Id的概念
		    	page = T163ObjectUtil.constructPaging(nRequestNumber+1, _extraParams);
		    	oNewestWrapper = loadMicroContentsByType(_nMicroContentType, _nType, page);
	    		return oNewestWrapper;
	    	}
	    	//如果没有新数据
	    	if(oNewestWrapper!=null&&(oNewestWrapper.getMicroContents().size()>1||oAllCachedWrapper==null)){
	    	}else{
	    		// Reached from the MAX_ID branch only: unless the load returned more than one
	    		// item, the cached wrapper is returned unchanged.
	    		return oAllCachedWrapper;
	    	}
	    	// Here the new load is the head and the cache the tail, so cached items are added
	    	// after it only when their cursor is below the new load's Since_Id cursor.
	    	oNewestWrapper = mergeWrapper(oNewestWrapper,oAllCachedWrapper);
	    	// This size rule reads the wrapper's total rather than the list length, and compares
	    	// against pageSize rather than the page end used in the SINCE_ID branch.
	    	int nSize = (int) oNewestWrapper.getTotalNumber();
	    	if(nSize>100||nSize<_nPageSize){
	    		oNewestWrapper.setTotalNumber(nSize);
	    	}else{//可以理解为，数据不会少于100
	    		oNewestWrapper.setTotalNumber(100);
	    	}
	    	// The merged result keeps the cache's Since_Id cursor, so a later SINCE_ID load still
	    	// starts from the cache's cursor.
	    	oNewestWrapper.setExtraAttribute(SINCE_ID, oAllCachedWrapper.getExtraAttribute(SINCE_ID));
	    	m_sRequestDataType = "";
	    	return oNewestWrapper;
	    }
	}


	/**
	 * 辅助工具函数<br>
	 * <b>说明</b>:从前往后请求类型_nType类型的微博列表<br>
	 * @param  _nMicroContentType 微博消息类型
	 * @param  _nType 消息子类型（目前仅用于当前用户）
	 * @param  _oPage 分页对象
	 * @return MicroContentWrapper
	 * @throws Exception 
	 */
	private MicroContentWrapper loadMicroContentsByType(int _nMicroContentType,
			int _nType, Paging _oPage) throws Exception {
		List<Status> list = null;
		try {
			// The timeline type picks the client call; the sub-type is passed on only for the
			// current user.
			switch (_nMicroContentType) {
				case HOME_TIMELINE:
				    list = tBlog.getHomeTimeline(_oPage);
					break;
				case METIONS_TIMELINE:
					list = tBlog.getMentions(_oPage);
					break;
				case CURRUSER_TIME_LINE:
					// The current user's id is looked up with an extra verifyCredentials request
					// on every such load.
					User user = tBlog.verifyCredentials();
					list = tBlog.getUserTimeline(user.getId(), _nType, _oPage);
					break;
				// Any other type leaves list null, and that null is passed to
				// constructMicroContentWrapper as is.
				default:
					break;
			}
		} catch (Exception e) {
			CMyException oCMyException = T163ErrorMessage.getCMyException(e);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		MicroContentWrapper result = null;
		try {
			result = (MicroContentWrapper) (T163ObjectUtil
					.constructMicroContentWrapper(list,tBlog));
		} catch (Exception _oException) {
			logger.error("构造MicroContentWrapper抛出异常！");
			throw new Exception("构造MicroContentWrapper抛出异常！", _oException);
		}
		return result;
	}

	/**
	 * 辅助工具函数<br>
	 * <b>功能：</b>合并两个MicroContent<br>
	 * @param _oHeadWrapper 头部Wrapper
	 * @param _oTailWrapper 尾部Wrapper
	 * @return MicroContentWrapper，返回最合并的Since_ID是多少的那个wrapper。
	 */
	private MicroContentWrapper mergeWrapper(MicroContentWrapper _oHeadWrapper,MicroContentWrapper _oTailWrapper) {
		// An empty or null head yields the tail as is, so the result is null when both are
		// missing.
		if(_oHeadWrapper == null || _oHeadWrapper.getMicroContents().size() == 0){
			return _oTailWrapper;
		}
		String sSince_Id = (String) _oHeadWrapper.getExtraAttribute(SINCE_ID);
		// Both cursors are the second ':'-separated piece parsed as a long; an attribute without
		// ':' or with a non-numeric piece throws here.
		long lTailCursor = Long.valueOf(sSince_Id.split(":")[1]);
		List<MicroContent> oHeadMicroContetns = _oHeadWrapper.getMicroContents();
		List<MicroContent> oTailMicroContetns = null;
		if(_oTailWrapper!=null)oTailMicroContetns = _oTailWrapper.getMicroContents();
		if(oTailMicroContetns != null){
			MicroContent oTempMicroContent = null;
			String sCurrCursor = "";
			long lCurrCursor = 0;
			for(int i = 0; i < oTailMicroContetns.size(); i++){
				oTempMicroContent = oTailMicroContetns.get(i);
				sCurrCursor = oTempMicroContent.getExtraAttributeAsString("Cursor_Id").split(":")[1];
				lCurrCursor = Long.valueOf(sCurrCursor);
				// Tail items are kept only when their Cursor_Id is below the head's Since_Id
				// cursor: with a head cursor of 500, tail items at 520 and 480 add only 480.
				if(lCurrCursor < lTailCursor)oHeadMicroContetns.add(oTempMicroContent);
			}
		}
		// Items are added to the list the head returns and that list is set back on the head,
		// which is returned; no new wrapper is created.
		_oHeadWrapper.setMicroContents(oHeadMicroContetns);
		return _oHeadWrapper;
	}

	/**
	 * 辅助工具函数<br>
	 * 根据接口协议规定，生成Key
	 * @param _nMicroContentType 微博消息类型
	 * @param _sAccessToken 访问Token
	 * @return Key
	 */
	private String makeKey(int _nMicroContentType, String _sAccessToken) {
		// Type 2 with token t gives "2_t", so each timeline of each token has its own cache slot.
		return _nMicroContentType + "_" + _sAccessToken;
	}
	
	/**
	 * 辅助工具函数<br>
	 * <b>功能：</b>给予缓存的MicroContentWrapper以及分页信息，将请求结果构造并返回<br>
	 * @param _nPageIndex 页面索引
	 * @param _nPageSize 页面大小
	 * @param _oMicroContentWrapper 缓存的微博列表
	 * @return 当前页的MicroContentWrapper，无数据时返回null
	 */
	private MicroContentWrapper constructResult(int _nPageIndex,
			 int _nPageSize,
			MicroContentWrapper _oMicroContentWrapper) {
		if(_oMicroContentWrapper == null){
			return null;
		}
		List<MicroContent> oMicroContents = _oMicroContentWrapper.getMicroContents();
		int nNum = oMicroContents.size();
		if(oMicroContents!=null&&nNum!=0){
    		// Page p of size s covers items (p-1)*s up to but not including p*s, so page 3 of size
    		// 10 is 20 to 30.
    		int nFromIndex = _nPageIndex*_nPageSize-_nPageSize;
    		int nToIndex = _nPageIndex*_nPageSize;
    		// A page starting past the end moves to the last partial page: 23 items with page 5 of
    		// size 10 gives from 40 to 50, reset to 20 to 23; with exactly 20 items, page 3 gives
    		// 20 to 20 and an empty page.
    		if(nNum<=nFromIndex){//总数目不大于开始值
    			nToIndex = nNum;
    			nFromIndex = nNum/_nPageSize*_nPageSize;
    			_oMicroContentWrapper.setTotalNumber(nNum);
    		}
    		// A page running past the end is cut short and the total set to the item count, so 23
    		// items for page 3 of size 10 give items 20 to 22 with a total of 23.
    		if(nNum<nToIndex){//总数目小于结束值
    			nToIndex = nNum;
    			_oMicroContentWrapper.setTotalNumber(nNum);
    		}
    		List<MicroContent> oAllMicroContents = new ArrayList<MicroContent>();
    		// The page is a subList of a fresh copy, so the returned wrapper does not share the
    		// list object held by the cached wrapper.
    		oAllMicroContents.addAll(oMicroContents);
    		List<MicroContent> oResultMCs = oAllMicroContents.subList(nFromIndex, nToIndex);
    		MicroContentWrapper oResultMCWrapper = new MicroContentWrapper(oResultMCs,_oMicroContentWrapper.getTotalNumber());
			return oResultMCWrapper;
		}else{
			return null;
		}
	}


	/**
	 * 辅助工具函数<br>
	 * 重置刷新时间<br>
	 * @throws CMyException 
	 */
	private void resetRefreshTime() throws CMyException {
		String sAccessToken = m_oT163OAuth.getOAuth_token();
		CMyDateTime oLastRefreshedTime = null;
		// Each key's stored time becomes now shifted by dateAdd(5, -2) and each cached list is set
		// to null, so refreshIfNeed finds no wrapper and reloads from scratch.
		oLastRefreshedTime = CMyDateTime.now().dateAdd(5, -2);
		// Acts only once both maps exist; before the first timeline read there is nothing to
		// clear.
		if(m_oLastRefreshDate !=null && m_OAuthMicroContentMap !=null){
			String sKey1 = makeKey(CURRUSER_TIME_LINE, sAccessToken);
			String sKey2 = makeKey(HOME_TIMELINE, sAccessToken);
			String sKey3 = makeKey(METIONS_TIMELINE, sAccessToken);
			m_oLastRefreshDate.put(sKey1, oLastRefreshedTime);
			m_OAuthMicroContentMap.put(sKey1,null);
			m_oLastRefreshDate.put(sKey2, oLastRefreshedTime);
			m_OAuthMicroContentMap.put(sKey2,null);
			m_oLastRefreshDate.put(sKey3, oLastRefreshedTime);
			m_OAuthMicroContentMap.put(sKey3,null);
		}
		return;
	}

}
