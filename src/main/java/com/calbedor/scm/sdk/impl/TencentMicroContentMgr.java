/*
 * Publishes, reposts, deletes and looks up Tencent Weibo posts for one account, and pages through
 * three timelines using a cache in static maps that every instance shares. Each cache entry is
 * keyed by timeline type plus access token and holds the loaded posts, the time of the last full
 * reload and the fetch type used. A page request reloads from the start when the entry is older
 * than two minutes or the fetch type changed. It then fetches onward from the last cached post
 * when the page reaches past it, and cuts the page out of the cache. Every write ends with
 * resetRefreshTime, which invalidates the cached timelines for the token.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.api.RequestAPI;
import com.tencent.weibo.api.StatusesAPI;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Request;
import com.tencent.weibo.utils.QArrayList;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.util.CMyContentTranslate;
import com.calbedor.scm.sdk.util.TencentObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

public class TencentMicroContentMgr extends AbstractMicroContentMgr {
	
	/**
	 * These timeline codes pick the API call in loadMicroContentsByType and prefix the cache keys;
	 * for example, the home timeline with token abc gives the key "1_abc".
	 */
	private final int HOME_TIMELINE = 0x01;// home_timeline微博
	private final int CURRUSER_TIME_LINE = 0x02;// user_timeline微博
	private final int METIONS_TIMELINE = 0x03;// mentions_timeline微博
	private TAPI m_oTAPI;
	private StatusesAPI m_oStatusesAPI;
	private OAuthV2 m_oTencentOAuth;
	/**
	 * The three maps start null and are created together in refreshIfNeed under the class lock,
	 * and every reader before that point checks for null.
	 */
	private static Map<String, MicroContentWrapper> m_OAuthMicroContentMap = null;//key:微博时间线类型_accesstoken, value: 已加载的微博列表
	private static Map<String, CMyDateTime> m_oLastRefreshDate = null; //key:微博时间线类型_accesstoken, value: 微博刷新时间
	private static Map<String, Integer> m_oLoadedFetchType = null; //key:微博时间线类型_accesstoken, value: 已加载微博的类型
	
	private static final String UPLOAD_PIC_URL = "https://open.t.qq.com/api/t/upload_pic";
	/**
	 * Only the first nine comma-separated picture paths are checked and uploaded, and any further
	 * paths are ignored.
	 */
	private static final int MAX_UPLOAD_PICS_COUNTS_TENCENT = 9;// 腾讯:批量上传图片每次上传图片数目包括图片域名为9张;
	
	public TencentMicroContentMgr(OAuth oAuth) {
		super(oAuth);
		m_oTAPI = new TAPI("2.a");
		m_oStatusesAPI = new StatusesAPI("2.a");
		// The account's token-secret field is stored as the open id. This object is passed to
		// every API call, and its access token also forms the cache keys.
		m_oTencentOAuth = new OAuthV2();
		m_oTencentOAuth.setAccessToken(oAuth.getOAuth_token());
		m_oTencentOAuth.setOpenid(oAuth.getOAuth_token_secret());
		m_oTencentOAuth.setClientId(oAuth.getAppKey());
	}

	/**
	 * 发布一条微博
	 */
	public MicroContent createMicroContent(String sContent, ExtraParams params)
			throws Exception {
		// Face text is translated first, so both the length check and the posted text see the
		// translated form. The check runs on the URL-shortened form, but the unshortened text is
		// what gets posted.
		sContent = CMyContentTranslate.tencentTranslateFaceText(sContent);// 翻译表情文本
		String sContentUrlShort = CMyContentTranslate.microContentUrlShortLength(sContent);
		checkContentLength(sContentUrlShort);
		
		String sIP = params.getParamAsString("IP");
		String sLatitude = params.getParamAsString("lat");
		String sLongitude = params.getParamAsString("long");
		// The API takes longitude before latitude, so the two values are passed in that order.
		String sResult = m_oTAPI.add(m_oTencentOAuth, "json", sContent, sIP,
				sLongitude, sLatitude, "0");

		TencentObjectUtil.validResult(sResult, "发表一条微博");
		JSONObject jobj = JSONObject.fromObject(sResult);
		JSONObject dataObj = jobj.getJSONObject("data");
		String sId = dataObj.getString("id");
		long nCreateTime = dataObj.getLong("time");
		MicroContent microContent = new MicroContent();
		microContent.setId(sId);
		microContent.setContent(sContent);
		// The reply gives the creation time in seconds, and multiplying by 1000 gives the
		// milliseconds Date expects; for example, 1500 s becomes 1,500,000 ms.
		microContent.setCreateDate(new Date(nCreateTime * 1000));
		microContent.setCommentCount(0);
		microContent.setRepostCount(0);

		// Posting changes the timelines, so the cached lists for this token are invalidated.
		resetRefreshTime();
		return microContent;
	}
	
	/**
	 * 发布带图片的微博内容
	 */
	public MicroContent createMicroContent(String sContent, String sPicPaths,
			ExtraParams params) throws Exception {
		sContent = CMyContentTranslate.tencentTranslateFaceText(sContent);// 翻译表情文本
		String sContentUrlShort = CMyContentTranslate.microContentUrlShortLength(sContent);
		checkContentLength(sContentUrlShort);
		// sPicPaths must not be null. For example, "a.jpg,b.png" yields two paths, each uploaded
		// in its own request before the post is made.
		String[] arrPaths = sPicPaths.split(",");
		int nPathLen = arrPaths.length;
		// Every path that will be uploaded goes through isPicLegal before the first upload starts.
		for (int i = 0; i < nPathLen && i < MAX_UPLOAD_PICS_COUNTS_TENCENT; i++) {
			isPicLegal(arrPaths[i]);
		}
		
		String sIP = params.getParamAsString("IP");
		String sLatitude = params.getParamAsString("lat");
		String sLongitude = params.getParamAsString("long");
		StringBuffer sbPicUrls = new StringBuffer();  // 图片地址组成的字符串
		for (int i = 0, nLen = arrPaths.length; i < nLen && i < MAX_UPLOAD_PICS_COUNTS_TENCENT; i++) {
			// Type "2" sends the path as the picture body. The reply's data.imgurl is collected,
			// and the collected URLs are joined with commas for addPic.
			String sPicInfo = uploadPic(m_oTencentOAuth, "json", "", arrPaths[i], "2");
			JSONObject json = JSONObject.fromObject(sPicInfo);
			JSONObject dataObj = (JSONObject) json.get("data");
			sbPicUrls = sbPicUrls.append(dataObj.getString("imgurl"));
			if(arrPaths.length - 1 != i)
				sbPicUrls.append(",");
		}
		String sResult = m_oTAPI.addPic(m_oTencentOAuth, "json", sContent, sIP,
				sLongitude, sLatitude, sbPicUrls.toString(), "");

		TencentObjectUtil.validResult(sResult, "发表一条微博");		
		JSONObject jobj = JSONObject.fromObject(sResult);
		JSONObject dataObj = jobj.getJSONObject("data");
		String sId = dataObj.getString("id");
		long nCreateTime = dataObj.getLong("time");
		MicroContent microContent = new MicroContent();
		microContent.setId(sId);
		microContent.setContent(sContent);
		microContent.setCreateDate(new Date(nCreateTime * 1000));
		microContent.setCommentCount(0);
		microContent.setRepostCount(0);
		resetRefreshTime();
		return microContent;
	}

	/**
	 * A null or empty id is rejected before any request is made.
	 */
	public boolean destroyMicroContent(String sMicroContentId) throws Exception {
		if (sMicroContentId == null || sMicroContentId.length() == 0)
			throw new Exception("微博Id不能为空");
		String sDestroyResult = m_oTAPI.del(m_oTencentOAuth, "json",
				sMicroContentId);

		TencentObjectUtil.validResult(sDestroyResult, "删除微博");
		resetRefreshTime();
		return true;
	}

	public MicroContentWrapper getHomeTimeline(int nPageIndex, int nPageSize,
			ExtraParams params) throws Exception {

		// The home timeline and mentions ask for at most 70 posts per call and the user timeline
		// for 200. All three share the 1-70 page-size limit checked in getMicroContentsByType.
		return getMicroContentsByType(HOME_TIMELINE,
				3, nPageIndex, nPageSize,
				70);
	}

	public MicroContentWrapper getUserTimeline(int nPageIndex, int nPageSize,
			ExtraParams params) throws Exception {

		return getMicroContentsByType(CURRUSER_TIME_LINE,
				3, nPageIndex, nPageSize,
				200);
	}

	public MicroContentWrapper getUserTimelineByType(int nFetchType, int nPageIndex,
			int nPageSize, ExtraParams params) throws Exception {

		// Here the caller supplies the fetch type. A fetch type different from the one cached
		// under this key makes refreshIfNeed reload the list.
		return getMicroContentsByType(CURRUSER_TIME_LINE, nFetchType,
				nPageIndex, nPageSize, 200);
	}

	public MicroContent repostMicroContent(String sText, String sId,
			ExtraParams params) throws Exception {
		sText = CMyContentTranslate.tencentTranslateFaceText(sText);// 翻译表情文本
		String sContentUrlShort = CMyContentTranslate.microContentUrlShortLength(sText);
		
		// The limit applies to the URL-shortened text. Anything over 280 characters is rejected
		// before the id is even checked.
		if(sContentUrlShort.length()>280) {
			throw new WCMException("转发的微博内容长度超过140个字！平台：腾讯");
		}
		if (sId == null || sId.length() == 0)
			throw new Exception("转发微博的Id不能为空");
		String sIP = params.getParamAsString("IP");
		String sLatitude = params.getParamAsString("lat");
		String sLongitude = params.getParamAsString("long");

		String sResult = m_oTAPI.reAdd(m_oTencentOAuth, "json", sText, sIP,
				sLongitude, sLatitude, sId);

		TencentObjectUtil.validResult(sResult, "转发微博");		
		JSONObject jobj = JSONObject.fromObject(sResult);
		JSONObject dataObj = jobj.getJSONObject("data");
		String sRepostId = dataObj.getString("id");
		// The result carries only ids and the new text, and the reposted post is represented by a
		// stub holding just its id.
		MicroContent microContent = new MicroContent();
		microContent.setId(sRepostId);
		microContent.setContent(sText);
		microContent.setRetweeted(true);
		MicroContent microContentBeRepost = new MicroContent();
		microContentBeRepost.setId(sId);
		microContent.setRetweetedMicroContent(microContentBeRepost);

		resetRefreshTime();
		return microContent;
	}

	public MicroContent findById(String sMicroContentId) throws Exception {
		if (sMicroContentId == null || sMicroContentId.length() == 0)
			throw new Exception("微博Id不能为空");
		// This lookup goes straight to the API and never touches the timeline cache.
		String sResult = m_oTAPI.show(m_oTencentOAuth, "json", sMicroContentId);
		return TencentObjectUtil.constructMicroContent(sResult);
	}

	public MicroContentWrapper getMentions(int nPageIndex, int nPageSize,ExtraParams params)
			throws Exception {
		return getMicroContentsByType(METIONS_TIMELINE, 3, nPageIndex, nPageSize, 70);
	}

	public Map<String, Count> getCount(String sIds) throws Exception {
		// Ids come as a comma-separated list of 1 to 30 entries, for example "11,12". Each id is
		// read from the reply's data object under its own name, and duplicate ids collapse into
		// one map entry.
		if (sIds == null || sIds.length() < 1)
			throw new NullPointerException("输入的微博ID列表为空！");
		if (sIds.split(",").length > 30)
			throw new ArrayIndexOutOfBoundsException("输入的微博ID列表长度不能超过30！");
		String[] arrIds = sIds.split(",");
		String sResult = m_oTAPI.reCount(m_oTencentOAuth, "json", sIds, "2");
		JSONObject json = JSONObject.fromObject(sResult);
		JSONObject dataObj = json.getJSONObject("data");
		
		Map<String,Count> mMap = new HashMap<String,Count>();
		for (int i = 0; i < arrIds.length; i++) {
			JSONObject attObj = dataObj.getJSONObject(arrIds[i]);
			long nCommentCount = attObj.getLong("mcount");			//评论数
			long nRepostCount = attObj.getLong("count");				//转播数
			
			Count oCountInfo = new Count(arrIds[i]);
			oCountInfo.setCommentCount(nCommentCount);				//评论数
			oCountInfo.setRepostCount(nRepostCount);				//转播数
			
			mMap.put(arrIds[i], oCountInfo);
		}
		return mMap;
	}

	/**
	 * 得到某个时间线的微博分页列表内容
	 * 
	 * @param type :
	 *            时间线的类型
	 * @param nFetchCount :
	 *            获取的微博的类型
	 * @param nPageIndex :
	 *            获取第几页的信息
	 * @param nPageSize :
	 *            每页信息的大小
	 * @param nMaxRequest :
	 *            每次请求接口最大的微博条数
	 * 
	 * @return 微博分页列表内容
	 * @throws Exception
	 */
	private MicroContentWrapper getMicroContentsByType(int type,
			int nFetchCount, int nPageIndex, int nPageSize, int nMaxRequest)
			throws Exception {
		// Page size must be 1 to 70, while a page index below 1 is treated as 1.
		if (nPageSize < 1 || nPageSize > 70)
			throw new Exception("页面大小必须在1-70之间");
		if (nPageIndex < 1)
			nPageIndex = 1;

		int nMaxPerRequest = nMaxRequest;
		int nType = type;
		
		
		boolean refreshed;
		// Once refreshIfNeed returns, all three maps exist, because it either created them or
		// found the fetch-type map and a refresh time already present.
		refreshed = refreshIfNeed(nType, nFetchCount, nPageIndex, nPageSize,nMaxPerRequest);
		String key = makeKey(nType, m_oTencentOAuth.getAccessToken());
		MicroContentWrapper loadedWrapper = m_OAuthMicroContentMap.get(key);
		// A null cache entry makes the method return null; resetRefreshTime leaves one, as does a
		// load that returned nothing.
		if(loadedWrapper == null)
			return null;

		// A fresh reload already fetched page times size posts from the start, so the page can be
		// cut out directly.
		if(refreshed)
			return constructResult(nPageIndex, nPageSize, loadedWrapper);

		// For example, page 3 of size 20 gives nStart 40 and nEnd 60.
		int nStart = (nPageIndex * nPageSize) - nPageSize;		// 所请求页第一条微博的位置索引
		int nEnd = nPageIndex * nPageSize;						// 所请求页最后一条微博之后的位置索引
		long totalNumber = loadedWrapper.getTotalNumber();
		int nloadedCount = loadedWrapper.getMicroContents().size();
		int nCountNeedToload = 0;

		// When the total is -1, hasnext decides. A value of 1 means nothing more is loaded, and
		// any other value loads up to nEnd, for example 60 minus 40 cached gives 20.
		if (totalNumber == -1) {
			// exception situation(hasnext attribute exception)
			if (loadedWrapper.getExtraAttributeAsInt("hasnext", 1) == 1) {
				// 无下一页
				nCountNeedToload = 0;
			} else {
				// need to load pre page + current page
				nCountNeedToload = nEnd - nloadedCount;
			}
		} else {
			// With a known total, a page starting at or past it does not exist. Otherwise posts
			// are loaded up to the smaller of total and nEnd; total 50 with 40 cached gives 10,
			// and total 100 with 40 cached gives 20.
			if (totalNumber <= nStart) {
				// 输入的页号不存在
				return null;
			} else {

				if (totalNumber < nEnd) {
					nCountNeedToload = (int) totalNumber - nloadedCount;
				} else {
					// need to load "current" + "<" pages of contents
					nCountNeedToload = nEnd - nloadedCount;
				}
			}
		}
		// A count of zero or less means the cache already covers the requested page.
		if(nCountNeedToload <= 0){
			return constructResult(nPageIndex, nPageSize, loadedWrapper);
		}
		// The extended wrapper replaces the cache entry, so later pages continue from it.
		MicroContentWrapper loadResult = loadMicroContents(loadedWrapper, type,
				nFetchCount, nCountNeedToload, nPageSize, nMaxPerRequest);
		m_OAuthMicroContentMap.put(key, loadResult);
		return constructResult(nPageIndex, nPageSize, loadResult);

	}
	
	/**
	 * 生成键值对的key的字符串
	 * 
	 * @param nTimeLineType
	 *            微博时间线类型
	 * @return 生成的key字符串 格式为：微博时间线类型_accesstoken
	 */
	private String makeKey(int nTimeLineType, String sAccessToken) {
		// Appending the token keeps the cache entries of different accounts apart.
		String sKey = nTimeLineType + "_" + sAccessToken;
		return sKey;
	}

	/**
	 * 如果需要刷新 则加载微博到内存中
	 * 
	 * @param type
	 *            M微博列表获取的微博类型
	 * @param nFetchCount
	 *            获取的微博的类型
	 * @param page
	 *            获取第几页的信息
	 * @param perpage
	 *            每页信息的大小
	 * @param perRequest
	 *            每次请求接口最大的微博条数
	 * @return 是否进行了刷新
	 * @throws Exception
	 */
	private boolean refreshIfNeed(int type, int nFetchCount, int page,int perpage, int perRequest) throws Exception {
		boolean refreshed = false;// 是否进行了刷新
		// The cache is reused only when it is fresh and was loaded with the same fetch type;
		// otherwise the list is reloaded from the start.
		if (!needRefresh(type) && m_oLoadedFetchType != null
				&& Integer.valueOf(nFetchCount).equals(m_oLoadedFetchType.get(makeKey(type, m_oTencentOAuth.getAccessToken()))))
			return refreshed;

		// The reload requests every post up to the end of the requested page; page 2 of size 20
		// asks for 40. It happens before the maps are written, so a request that throws leaves the
		// old entry in place.
		MicroContentWrapper result = loadMicroContents(null, type, nFetchCount, page * perpage,
				perpage, perRequest);
		// The maps are static and shared by every instance; they are created on first use and are
		// keyed by timeline type and access token, so different accounts don't overwrite each
		// other. The maps themselves are synchronized.
		synchronized (TencentMicroContentMgr.class) {
			if (m_OAuthMicroContentMap == null)
				m_OAuthMicroContentMap = Collections.synchronizedMap(new HashMap<String, MicroContentWrapper>());
			if (m_oLastRefreshDate == null)
				m_oLastRefreshDate = Collections.synchronizedMap(new HashMap<String, CMyDateTime>());
			if (m_oLoadedFetchType == null)
				m_oLoadedFetchType = Collections.synchronizedMap(new HashMap<String, Integer>());
		}

		String key = makeKey(type, m_oTencentOAuth.getAccessToken());
		// Fetch type, list and refresh time are written under the same key, so later calls can
		// compare all three.
		m_oLoadedFetchType.put(key, Integer.valueOf(nFetchCount));
		m_OAuthMicroContentMap.put(key, result);
		m_oLastRefreshDate.put(key, CMyDateTime.now());
		refreshed = true;
		return refreshed;
	}

	/**
	 * 计算是否需要刷新
	 * 
	 * @param type
	 *            微博列表获取的微博类型
	 * @return true 如果需要刷新：<br>
	 *         如果键值对中没有数据或者微博数据已经过期 需要刷新<br>
	 *         false 不需要刷新
	 */
	private boolean needRefresh(int type) {	
		if (m_oLastRefreshDate == null)
			return true;
		String key = makeKey(type, m_oTencentOAuth.getAccessToken());
		CMyDateTime oLastDate = m_oLastRefreshDate.get(key);
		if(oLastDate==null)
			return true;

		// The difference is in milliseconds and is compared with 120 times 1000. For example,
		// 130,000 ms since the last reload exceeds 120,000 and forces a refresh.
		int nExpires = 120;
		long nDiffSeconds = (CMyDateTime.now().getTimeInMillis() - oLastDate
				.getTimeInMillis());				
		if (nDiffSeconds > 1000 * nExpires) ///超过两分钟刷新
			return true;
		return false;
	}

	/**
	 * 加载微博
	 * 
	 * @param loadedResult
	 *            之前已经加载过的微博
	 * @param type
	 *           微博时间线的类型
	 * @param nFetchCount
	 *            获取的微博的类型
	 * @param nCountsToLoad
	 *           需要的数据个数
	 * @param perpage
	 *            每页显示的信息个数
	 * @param perRequest
	 *            每次请求接口最大的微博条数
	 * @return 获取的微博内容
	 * @throws Exception
	 */
	private MicroContentWrapper loadMicroContents(MicroContentWrapper loadedResult, int type, int nFetchCount, int nCountsToLoad, int perpage,
			int perRequest) throws Exception {
		// 总体的查询思路：根据传入的微博截止日期和微博id 进行查询
		// 第一次查询的时候，截止日期和微博id 都为0 表示查询当前最新微博
		// 每次查询完将微博截止日期和微博id 都赋值给临时变量 留作下次查询使用

		int nPageCount = 0;// 查询接口的次数
		
		// pageParams[0] is the number of API calls, and pageParams[1] replaces perRequest as the
		// size of each call.
		int[] pageParams = calculatePageParam(nCountsToLoad, perpage, perRequest);
		nPageCount = pageParams[0];
		perRequest = pageParams[1];
		
		String sFetchCount = Integer.toString(perRequest); //该次请求需要查询的微博个数
		String sPageFlag  = "0"; //分页标识，翻页传1
		String sLastId = "0"; // 起点ID值，即从这个ID开始分页返回数据,包括自己 第一页传0，翻页传第一页返回的LastID
		String sPageZijie  = "0"; // 起始时间, 第一页传0，翻页传第一页返回的pageTime
		
		
		MicroContentWrapper currentResult = null;

		// When a cached list is being extended, the next request starts from its last post, using
		// that post's id and its creation time in seconds.
		if (loadedResult != null) {
			List<MicroContent> contentList = loadedResult.getMicroContents();
			int nPreviousCount = contentList.size();
			if(nPreviousCount > 0){
				MicroContent previousMaxMircoContent = contentList.get(nPreviousCount-1);
				sLastId = previousMaxMircoContent.getId();
				long nPageZiJie = previousMaxMircoContent.getCreateDate().getTime() / 1000;
				sPageZijie = Long.toString(nPageZiJie);
			}
			
		}

		// Every request in the loop sends page flag 1. On a first load the id and time stay at 0.
		sPageFlag = "1";
		currentResult = loadedResult;
		for (int i = 1; i <= nPageCount; i++) {
			MicroContentWrapper result = loadMicroContentsByType(type,
					nFetchCount, sPageFlag, sFetchCount, sPageZijie, sLastId);

			// A null result stops the loop and keeps what was gathered so far.
			if (result == null)
				break;
			
			if (currentResult == null)
				currentResult = result;
			else {
				List<MicroContent> oListReturn = currentResult.getMicroContents();
				List<MicroContent> oListSrc = result.getMicroContents();
				
				// New posts are appended to the existing list, and the total is taken from the
				// newest reply.
				oListReturn.addAll(oListSrc);
				currentResult.setMicroContents(oListReturn);
				currentResult.setTotalNumber(result.getTotalNumber());

			}
			int nHasNext = result.getExtraAttributeAsInt("hasnext", 1);
			currentResult.setExtraAttribute("hasnext", nHasNext);
			
			// Each reply's timestamp and lastId attributes become the starting point of the next
			// request.
			sPageZijie = result.getExtraAttributeAsString("timestamp");
			sLastId = result.getExtraAttributeAsString("lastId");
			
			// A hasnext of 1 ends the loop early, even when more calls were planned.
			if(nHasNext == 1){
				break;
			}

		}
		return currentResult;
	}
	
	/**
	 * 得到微博的信息列表
	 * 
	 * @param type
	 *            微博时间线的类型
	 * @param nFetchCount
	 *            获取的微博的类型
	 * @param sPageFlag
	 *            分页标识（0：第一页，说明向最新方向翻页，1：向下翻页）
	 * @param sFetchCount
	 *            每次请求记录的条数（1-70条）
	 * @param sPageZijie
	 *            本页起始时间戳（第一页：0，继续翻页：上一页最后一条记录的时间戳）
	 * @param sLastId
	 *            上一页最后一条微博的Id（第一页：0）
	 * 
	 * @return 某个时间线的微博的信息列表
	 * @throws Exception
	 */
	private MicroContentWrapper loadMicroContentsByType(int type, int nFetchCount,
			String sPageFlag, String sFetchCount, String sPageZijie,
			String sLastId) throws Exception {
		// The home timeline call takes no last id, so only the timestamp positions it. An unknown
		// timeline type leaves sResult empty, which is then passed on as is.
		String sType = Integer.toString(nFetchCount);
		String sResult = "";
		
		switch (type) {
		case HOME_TIMELINE: {
			sResult = m_oStatusesAPI.homeTimeline(m_oTencentOAuth, "json",
					sPageFlag, sPageZijie, sFetchCount, sType, "0"); 
			break;

		}
		case CURRUSER_TIME_LINE: {
			sResult = m_oStatusesAPI.broadcastTimeline(m_oTencentOAuth, "json",
					sPageFlag, sPageZijie, sFetchCount, sLastId, sType, "0");
			break;

		}
		case METIONS_TIMELINE: {
			sResult = m_oStatusesAPI.mentionsTimeline(m_oTencentOAuth, "json",
					sPageFlag, sPageZijie, sFetchCount, sLastId, sType, "0");
			break;
		}

		default:
		}
		return TencentObjectUtil.constructMicroContents(sResult);
	}
	

	/**
	 * 计算分页的页数和每页个数
	 * 
	 * @param total
	 *            微博总个数
	 * @param perpage
	 *            当前页面的微博条数
	 * @param nMaxPerRequestSize
	 *            每次请求接口的最大微博条数
	 * @return int[]数组，第1个元素是进行查询的页数，第2个元素是每页查询的个数
	 */
	private int[] calculatePageParam(int total, int perpage, int nMaxPerRequestSize) {

		int nMaxPerRequest = nMaxPerRequestSize;
		int nPageCount = 0; // 需要从接口里面查询的页数
		int nPerRequest = 0;// 每次从接口里面查询的个数
		// For example, total 50 with a maximum of 70 gives one call of 50. Total 150 gives 150 /
		// 70 = 2 calls plus one for the remainder of 10, so 3 calls of 70 each.
		if (total <= nMaxPerRequest) {
			nPageCount = 1; // 如果偏移量小于每页接受的微博最大数量 则只执行一次接口调用
			nPerRequest = total;
		} else {
			nPageCount = total / nMaxPerRequest;
			nPerRequest = nMaxPerRequest;
			if (total % nMaxPerRequest > 0)
				nPageCount++;
		}
		int[] pageParams = new int[]{nPageCount, nPerRequest};
		return pageParams;
	}

	/**
	 * 根据页码和页面大小截取内存中的微博及信息列表<br>
	 * 
	 * @param nPageIndex
	 *            所要获取的微博的页码
	 * @param nPageSize
	 *            所要获取的每页微博的条数
	 * @param wrapper
	 *            内存中的之前加载的微博
	 * @return 截取后的微博列表，页不存在时为null
	 */
	private MicroContentWrapper constructResult(int nPageIndex, int nPageSize,
			MicroContentWrapper wrapper) {
		if(wrapper == null)
			return null;
		// The bounds match getMicroContentsByType. Page 3 of size 20 over 45 cached posts gives
		// nStart 40 and nEnd cut down to 45, while over exactly 40 posts the page does not exist
		// and null is returned.
		List<MicroContent> oList = wrapper.getMicroContents();
		int nTotalByTime = oList.size();
		//起始位置值
		int nStart = (nPageIndex * nPageSize) - nPageSize;
		int nEnd = 0;
		if (oList == null || nTotalByTime == 0)
			return null;
		if (nTotalByTime <= nStart)// 输入的页索引不存在
			return null;
		else {
			nEnd = nPageIndex * nPageSize;
			if (nTotalByTime < nEnd) {
				//过滤取当前页面的值为其后面元素的个数
				nEnd = nTotalByTime;
			}
		}
		// The page is a subList view of a fresh ArrayList copy, not of the list returned by the
		// wrapper. Later changes to the cached list therefore do not reach the returned page.
		List<MicroContent> oListSrc = new ArrayList<MicroContent>();
		oListSrc.addAll(oList);
		List<MicroContent> oListForReturn = oListSrc.subList(nStart, nEnd); //列表位置截取
		MicroContentWrapper oReturnMicroContentWrapper = new MicroContentWrapper(oListForReturn, wrapper.getTotalNumber());
		// The total number and extra attributes such as hasnext are carried over from the cached
		// wrapper.
		oReturnMicroContentWrapper.setExtraAttributes(wrapper.getExtraAttributes());
		return oReturnMicroContentWrapper;
	}
	
	/**
	 * 写入发微博和转发微博的更新时间 不执行刷新操作
	 * @throws CMyException 
	 */
	private void resetRefreshTime() throws CMyException {
		
		String sAccessToken = m_oTencentOAuth.getAccessToken();
		CMyDateTime oLastDate = null;
		// The refresh time is moved back with dateAdd instead of being removed.
		oLastDate = CMyDateTime.now().dateAdd(5, -2);//写入过期的刷新时间
		
		// Nothing is written until refreshIfNeed has created the maps. After that, all three
		// timelines of this token get the backdated time and a null list, whichever timeline the
		// write touched.
		if(m_oLastRefreshDate != null && m_OAuthMicroContentMap != null){
			m_oLastRefreshDate.put(makeKey(CURRUSER_TIME_LINE, sAccessToken),oLastDate);
			m_OAuthMicroContentMap.put(makeKey(CURRUSER_TIME_LINE, sAccessToken), null);
			m_oLastRefreshDate.put(makeKey(HOME_TIMELINE, sAccessToken),oLastDate);
			m_OAuthMicroContentMap.put(makeKey(HOME_TIMELINE, sAccessToken), null);
			m_oLastRefreshDate.put(makeKey(METIONS_TIMELINE, sAccessToken),oLastDate);
			m_OAuthMicroContentMap.put(makeKey(METIONS_TIMELINE, sAccessToken), null);
		}
	}

	/**
	 * 上传图片和URL的接口
	 * 
	 * @param oAuth
	 * @param sFormat
	 * @param sPicUrl
	 * @param sPicContent
	 * @param sType
	 * @return
	 * @throws Exception
	 */
	public String uploadPic(com.tencent.weibo.beans.OAuth oAuth, String sFormat, String sPicUrl, String sPicContent, String sType) throws Exception {		
		// A pic_type of "1" adds pic_url to the body and "2" adds pic; any other type adds
		// neither. The file form always gets sPicContent under pic.
		QArrayList oBodyParams = new QArrayList();
		oBodyParams.add(new BasicNameValuePair("format", sFormat));
		oBodyParams.add(new BasicNameValuePair("pic_type", sType));// 图片类型（1 URL，2 BODY）默认值1，此字段必填
		
		if("1".equals(sType)){
			oBodyParams.add(new BasicNameValuePair("pic_url", sPicUrl));	
		}else if("2".equals(sType)){
			oBodyParams.add(new BasicNameValuePair("pic", sPicContent));
		}
		
		RequestAPI oRequestAPI = new OAuthV2Request();
		
		// 文件表单
		QArrayList oForms = new QArrayList();
		oForms.add(new BasicNameValuePair("pic", sPicContent));
		
		// The reply is returned as raw JSON, and createMicroContent reads data.imgurl from it.
		String sJson = oRequestAPI.postFile(UPLOAD_PIC_URL, oBodyParams, oForms, oAuth);
		return sJson;
	}

}
