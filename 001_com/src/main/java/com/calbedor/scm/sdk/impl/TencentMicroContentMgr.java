/*
 * Wraps the Tencent Weibo API to post, repost and delete posts, read post details and counts, and
 * page through three timelines for one OAuth account. Timeline reads go through
 * getMicroContentsByType, which calls refreshIfNeed to reload the list from the API when it is
 * older than two minutes. Otherwise it calls loadMicroContents to fetch only the items the
 * requested page still lacks. The fetched lists and their refresh times sit in two static maps
 * shared by every instance, keyed by timeline type and access token. Posting, reposting and
 * deleting call resetRefreshTime, which rewrites the refresh times and clears the cached lists for
 * that token.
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

/**
 *
 * 类或属性功能描述：腾讯微博内容操作类
 */
public class TencentMicroContentMgr extends AbstractMicroContentMgr {
	
	/**
	 * Timeline selectors; they form the first part of each cache key and pick the API call in
	 * loadMicroContentsByType.
	 */
	private final int HOME_TIMELINE = 1;
	private final int CURRUSER_TIME_LINE = 2;
	private final int METIONS_TIMELINE = 3;
	private TAPI m_oTAPI = new TAPI("2.a");
	private StatusesAPI m_oStatusesAPI= new StatusesAPI("2.a");
	/**
	 * Built in the constructor; every API call in this class authenticates with it.
	 */
	private OAuthV2 m_oTencentOAuth = null;
	
	/**
	 * 每个OAuth认证的每种时间线均对应一个MicroContentWrapper，
	 * key的格式为：时间线类型_token
	 */
	private static Map<String, MicroContentWrapper> m_OAuthMicroContentMap = null;
	
	/**
	 * 在Map<String,MicroContentWrapper>刷新时记录刷新的最后时间，key和m_OAuthMicroContentMap一致
	 * m_oLastRefreshDate 的value将作为判断是否需要刷新MicroContentWrapper的依据
	 */
	private static Map<String, CMyDateTime> m_oLastRefreshDate = null;
	
	private static final String UPLOAD_PIC_URL ="https://open.t.qq.com/api/t/upload_pic";
	
	//腾讯微博上传图片的最大数量
	private static final int MAX_UPLOAD_PICS_COUNTS_TENCENT = 9;
	
	/**
	 * Maps the generic OAuth onto OAuthV2: the token becomes the access token, the token secret
	 * becomes the openid and the app key becomes the client id.
	 */
	public TencentMicroContentMgr(OAuth _oAuth) {
		super(_oAuth);
		m_oTencentOAuth  = new OAuthV2();
		m_oTencentOAuth.setAccessToken(_oAuth.getOAuth_token());
		m_oTencentOAuth.setOpenid(_oAuth.getOAuth_token_secret());
		m_oTencentOAuth.setClientId(_oAuth.getAppKey());
	}
	
	/**
	 * The length check runs on the URL-shortened copy, but the API receives the face-translated
	 * content without shortening. The returned object is built from the response id and time, with
	 * zero comment and repost counts.
	 */
	@Override
	public MicroContent createMicroContent(String content,
			ExtraParams extraParams) throws Exception {
		content = CMyContentTranslate.tencentTranslateFaceText(content);//处理表情
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);//处理URL长度缩短
		checkContentLength(sTempContent);
			String sIp = extraParams.getParamAsString("IP");
			String sLatitude = extraParams.getParamAsString("lat");
			String sLongitude = extraParams.getParamAsString("long");
			// The API takes longitude before latitude, so the two values are passed in swapped
			// order relative to how they are read.
			String sResponse = m_oTAPI.add(m_oTencentOAuth, "json",content,
											 sIp,sLongitude, sLatitude,"0");
			TencentObjectUtil.validResult(sResponse,"发表一条微博");
			JSONObject oJsonObject = JSONObject.fromObject(sResponse);
            oJsonObject = oJsonObject.getJSONObject("data");
            String sId = oJsonObject.getString("id");
            long lTimeStamp = oJsonObject.getLong("time");
            MicroContent microContent = new MicroContent();
            microContent.setId(sId);
            microContent.setContent(content);
            // The API time is in seconds, so 1000 becomes 1000000 ms.
            microContent.setCreateDate(new Date(lTimeStamp * 1000L));
            microContent.setCommentCount(0);
            microContent.setRepostCount(0);
            // Cached timelines would otherwise not show the new post until their two-minute
            // refresh window expires.
            resetRefreshTime();
            return microContent;
	}
	/**
	 * picPaths is a comma-separated list of local file paths. Each of up to nine files is
	 * validated, uploaded, and its returned image URL is attached to the post.
	 */
	@Override
	public MicroContent createMicroContent(String content, String picPaths,
			ExtraParams extraParams) throws Exception {
		content = CMyContentTranslate.tencentTranslateFaceText(content);//处理表情
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);//处理URL长度缩短
		checkContentLength(sTempContent);
		    //检验所要上传的图片路径是否合法
			String[] sPicPathArray = picPaths.split(",");
			int length = sPicPathArray.length;
			// The same bound of nine applies here and in the upload loop below.
			for ( int i=0; i<length&&i<9; i++) {
				String sTempPicPath = sPicPathArray[i];
				isPicLegal(sTempPicPath);
			}
			String sIp = extraParams.getParamAsString("IP");
			String sLatitude = extraParams.getParamAsString("lat");
			String sLongitude = extraParams.getParamAsString("long");
			StringBuffer sfImgUrl = new StringBuffer();
			int length1 = sPicPathArray.length ;
			for(int i = 0 ; i < length1&&i < 9 ; i++){
				// Each file is uploaded as a file (pic_type "2", empty URL), and the response's
				// data.imgurl is collected.
				String sUploadPicJson = this.uploadPic(m_oTencentOAuth, "json", "", sPicPathArray[i],"2");
				JSONObject oJsonObj = JSONObject.fromObject(sUploadPicJson);
				JSONObject dataJsonObj = (JSONObject)oJsonObj.get("data");
				sfImgUrl = sfImgUrl.append(dataJsonObj.getString("imgurl"));
				// A comma follows each URL unless i is the last index of sPicPathArray, so three
				// paths give "u0,u1,u2".
				if((sPicPathArray.length-1)!=i){
					sfImgUrl.append(",");
				}
			}
			String sResponse = m_oTAPI.addPic(m_oTencentOAuth, "json",
					                      content,sIp,sLongitude,sLatitude,sfImgUrl.toString(),"");
			TencentObjectUtil.validResult(sResponse,"发表一条微博");
			JSONObject oJsonObject = JSONObject.fromObject(sResponse);
            oJsonObject = oJsonObject.getJSONObject("data");
            String sId = oJsonObject.getString("id");
            long lTimeStamp = oJsonObject.getLong("time");
            MicroContent microContent = new MicroContent();
            microContent.setId(sId);
            microContent.setContent(content);
            microContent.setCreateDate(new Date(lTimeStamp * 1000L));
            microContent.setCommentCount(0);
            microContent.setRepostCount(0);
            resetRefreshTime();
            return microContent;
	}

	/**
	 * Rejects an empty id, then deletes the post. It returns true once validResult has accepted
	 * the response, and resets the timeline caches.
	 */
	@Override
	public boolean destroyMicroContent(String id) throws Exception {
		if(id == null || id.length() == 0) {
			throw new Exception("微博Id不能为空");
		}
	        String sResponse = m_oTAPI.del(m_oTencentOAuth, "json", id);
	        TencentObjectUtil.validResult(sResponse,"删除微博");
	        resetRefreshTime();
	        return true;
	}

	/**
	 * Home timeline: at most 70 items per API call, request type 3.
	 */
	@Override
	public MicroContentWrapper getHomeTimeline(int pageIndex, int pageSize,
			ExtraParams extraParams) throws Exception {
		int nMaxPageSize = 70;
		int nMicroContentType = HOME_TIMELINE;
		int nType = 3;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,nMaxPageSize);
	}

	/**
	 * The current user's own posts allow up to 200 items per API call. Requested page sizes are
	 * still limited to 70 by getMicroContentsByType.
	 */
	@Override
	public MicroContentWrapper getUserTimeline(int pageIndex, int pageSize,
			ExtraParams extraParams) throws Exception {
		int nMaxPageSize = 200;
		int nMicroContentType = CURRUSER_TIME_LINE;
		int nType = 3;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,nMaxPageSize);
	}

	/**
	 * Same as getUserTimeline, but the caller supplies the request type passed through to the API.
	 */
	@Override
	public MicroContentWrapper getUserTimelineByType(int type, int pageIndex,
			int pageSize,  ExtraParams extraParams) throws Exception {
		int nMaxPageSize = 200;
		int nMicroContentType = CURRUSER_TIME_LINE;
		int nType = type;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,nMaxPageSize);
	}

	/**
	 * The 280 limit is checked on the URL-shortened text before the id is checked. The result
	 * carries only the new id, the content, the retweeted flag and a stub original that holds just
	 * the source id.
	 */
	@Override
	public MicroContent repostMicroContent(String content, String id,
			ExtraParams extraParams) throws Exception {
		content = CMyContentTranslate.tencentTranslateFaceText(content);//处理表情
		String sTempContent = CMyContentTranslate.microContentUrlShortLength(content);//处理URL长度缩短
		if (sTempContent.length() > 280) {
			throw new WCMException("转发的微博内容长度超过140个字！平台：" + "腾讯");
		}
		if(id == null || id.length()==0) {
			throw new Exception("转发微博的Id不能为空");
		}
	         String sIp = extraParams.getParamAsString("IP");
	         String sLatitude = extraParams.getParamAsString("lat");
	         String sLongitude = extraParams.getParamAsString("long");
	         String sResponse = m_oTAPI.reAdd(m_oTencentOAuth,"json", content,
	        		                         sIp, sLongitude,sLatitude,id);
	         TencentObjectUtil.validResult(sResponse,"转发微博");
	         JSONObject oJsonObject = JSONObject.fromObject(sResponse);
	         oJsonObject = oJsonObject.getJSONObject("data");
	         String sNewId = oJsonObject.getString("id");
	         MicroContent oRepostMicroContent = new MicroContent();
	         oRepostMicroContent.setId(sNewId);
	         oRepostMicroContent.setContent(content);
	         oRepostMicroContent.setRetweeted(true);
	         MicroContent oMicroContent = new MicroContent();
	         oMicroContent.setId(id);
	         oRepostMicroContent.setRetweetedMicroContent(oMicroContent);
	         resetRefreshTime();
	         return oRepostMicroContent;
	}

	
	/**
	 * The raw response is passed straight to TencentObjectUtil for parsing, without a validResult
	 * call here.
	 */
	@Override
	public MicroContent findById(String id) throws Exception {
		if(id==null||id.length()==0) {
			throw new Exception("微博Id不能为空");
		}
		String sResponse = m_oTAPI.show(m_oTencentOAuth, "json",id);
		MicroContent oMicroContent = TencentObjectUtil.
				                         constructMicroContent(sResponse);
		return oMicroContent;
	}
	
	@Override
	public MicroContentWrapper getMentions(int pageIndex, int pageSize,
			ExtraParams extraParams) throws Exception {
		int nMaxPageSize = 70;
		int nMicroContentType = METIONS_TIMELINE;
		int nType = 3;
		return getMicroContentsByType(nMicroContentType,nType,pageIndex,pageSize,nMaxPageSize);
	}

	/**
	 * ids is a comma-separated list of 1 to 30 post ids. The response's data object holds one
	 * entry per id; "mcount" becomes the comment count and "count" the repost count. For example,
	 * "11,22" yields a map with keys "11" and "22".
	 */
	@Override
	public Map<String, Count> getCount(String ids) throws Exception {
		if(ids == null || ids.length() < 1 ) {
			throw new NullPointerException("输入的微博ID列表为空！");
		}
		int length = ids.split(",").length;
		if(length > 30) {
			throw new ArrayIndexOutOfBoundsException("输入的微博ID列表长度不能超过30！");
		}
		 String [] pIds = ids.split(",");
		 String sResult = m_oTAPI.reCount(m_oTencentOAuth,"json", ids, "2");
		 JSONObject oJsonObject = JSONObject.fromObject(sResult);
         oJsonObject = oJsonObject.getJSONObject("data");
         Map<String,Count> result = new HashMap<String, Count>();
         for(int i = 0 ; i < pIds.length; i++) {
        	 JSONObject oJsonCountAndMcount = oJsonObject.getJSONObject(pIds[i]);
        	 long lCommentCount = oJsonCountAndMcount.getLong("mcount");
        	 long lRepostCount = oJsonCountAndMcount.getLong("count");
        	 Count count = new Count(pIds[i]);
        	 count.setCommentCount(lCommentCount);
        	 count.setRepostCount(lRepostCount);
        	 result.put(pIds[i], count);
         }
		return result;
	}
	
	
	/**
	 * 方法功能描述：提供获取微博内容方法，按三种时间线类型
	 * 刷新并获取时间线中微博集合。<br>
	 */
	private MicroContentWrapper getMicroContentsByType(int _nMicroContentType,
			                     int _nType,int _nPageIndex, int _nPageSize,int _nMaxPageSize) throws Exception {
		// Page sizes outside 1–70 are rejected, and a page index below 1 is treated as 1.
		if(_nPageSize < 1 || _nPageSize > 70) {
			throw new Exception("页面大小必须在1-70之间");
		}
		if(_nPageIndex < 1) {
			_nPageIndex = 1;
		}
		   //检测是否需要刷新，并在此检测是否已经刷新
		   int nMaxPageSize = _nMaxPageSize;
		   int nMicroContentType = _nMicroContentType;
		   // After a refresh the cache already holds pageIndex*pageSize items fetched from the
		   // start, so the page is sliced directly.
		   boolean bRefreshed = refreshIfNeed(nMicroContentType,_nType,_nPageIndex,_nPageSize,nMaxPageSize);
		   String sAccessToken = m_oTencentOAuth.getAccessToken();
		   String sKey = makeKey(nMicroContentType,sAccessToken);
		   // The map is static and shared by every instance, and the key includes the access token
		   // so accounts stay apart. The map itself is synchronized.
		   MicroContentWrapper oMicroContentWrapper = m_OAuthMicroContentMap.get(sKey);
		   //若oMicroContentWrapper为空，则返回null
		   if(oMicroContentWrapper == null) {
			   return null;
		   }
		   if(bRefreshed) {
			   return constructResult(_nPageIndex,_nPageSize,oMicroContentWrapper);
		   }
		   //计算本次请求还需要加载的数量
		   int nFromIndex = (_nPageIndex * _nPageSize - _nPageSize);
		   int nToIndex = (_nPageIndex * _nPageSize);
		   long lTotalNum = oMicroContentWrapper.getTotalNumber();
		   List<MicroContent> microContents = oMicroContentWrapper.getMicroContents();
		   int nListSize = microContents.size();
		   int nRequestNum = 0;
		   // A total of -1 means the API gave no total; the "hasnext" extra then decides whether
		   // more can be fetched.
		   if(lTotalNum == -1) {
			   //获取是否有下一页,1表示没有下一页
			   int nHasNext = oMicroContentWrapper.getExtraAttributeAsInt("hasnext", 1);
			   if(nHasNext == 1) {
				   //已经是最后一页,不需要在获取了
				   nRequestNum = 0;
			   }else {
				   nRequestNum = nToIndex- nListSize;
			   }
		   }else {
			   // With from 40 and to 60 and 45 cached items: a total of 40 returns null, a total
			   // of 50 requests 5 more, and a total of 100 requests 15.
			   if(lTotalNum <= nFromIndex) {
				   return null;
			   }else if(lTotalNum < nToIndex) {
				   nRequestNum = (int)lTotalNum -nListSize;
			   }else {
				   nRequestNum = nToIndex - nListSize;
			   }
		   } 
		   //此种情况可能存在，比如说现第一次请求微博，内容有100条，当第一次请求第二页的
		   //时候，因经调用needRefresh判断为不需刷新，则此时返回第二页的数据
		   if(nRequestNum <= 0) {
			   return constructResult(_nPageIndex,_nPageSize,oMicroContentWrapper);
		   }
		   // The missing items are appended after the cached list, and the result is stored back
		   // under the same key.
		   oMicroContentWrapper = loadMicroContents(oMicroContentWrapper,nMicroContentType,
				                                 _nType,nRequestNum,_nPageSize,nMaxPageSize);
		   m_OAuthMicroContentMap.put(sKey, oMicroContentWrapper);
		   return constructResult(_nPageIndex,_nPageSize,oMicroContentWrapper);
	}
	
	/**
	 * A home timeline with token "abc" gives the key "1_abc".
	 */
	private String makeKey(int _nMicroContentType,String _sAccessToken) {
		 return _nMicroContentType + "_" + _sAccessToken;
	}
	
	/**
	 * 方法功能描述：此方法在每次请求微博时都会调用，主要完成以下功能：<br>
	 * 1.检测是否需要刷新当前OAuth的MicroContentWrapper缓存
	 * 2.如果需要刷新，则刷新当前OAuth当前时间线类型的MicroContentWrapper，并返回true
	 * 3.如果不需刷新，则返回false
	 */
	private boolean refreshIfNeed(int _nMicroContentType,int _nType,int _nPageIndex,
			                      int _nPageSize, int _nMaxPageSize) throws Exception {
	    // Refreshing reloads from the first item rather than appending, so older cached items are
	    // discarded.
	    if(needRefresh(_nMicroContentType) == false) {
	    	return false;
	    }
	    // Page 3 of size 20 loads 60 items. With a maximum of 70 per call, that is one call of 60.
	    int nRequestNum = _nPageIndex * _nPageSize;
	    MicroContentWrapper oMicroContentWrapper = loadMicroContents(null,
	   		                    _nMicroContentType,_nType,nRequestNum,_nPageSize,_nMaxPageSize);
	    // The maps are created once under the class lock, while the network load above runs
	    // outside it. Both maps are synchronized wrappers, so the puts below need no extra lock.
	    synchronized (TencentMicroContentMgr.class) {
	    	if(m_OAuthMicroContentMap == null) {
	    		m_OAuthMicroContentMap = Collections.synchronizedMap(new HashMap<String,MicroContentWrapper>());
	    	}
	    	if(m_oLastRefreshDate == null) {
	    		m_oLastRefreshDate = Collections.synchronizedMap(new HashMap<String, CMyDateTime>());
	    	}
	    }
	    String sAccessToken = m_oTencentOAuth.getAccessToken();
	    String sKey = makeKey(_nMicroContentType,sAccessToken);
	    m_OAuthMicroContentMap.put(sKey, oMicroContentWrapper);
	    // needRefresh compares against this time.
	    m_oLastRefreshDate.put(sKey, CMyDateTime.now());
	    return true;
	}
	
	
	/**
	 * 方法功能描述：检测是否需要刷新当前时间线类型的MicroContentWrapper，
	 * 从未刷新过或距上次刷新超过两分钟时需要刷新
	 */
	private boolean needRefresh(int _nMicroContentType) {
		  // A refresh is needed if no refresh has ever created the map, if this key has no time
		  // yet, or if more than 120000 ms (two minutes) have passed.
		  if(m_oLastRefreshDate == null) {
			  return true;
		  }
		  String sKey = makeKey(_nMicroContentType,m_oTencentOAuth.getAccessToken());
		  CMyDateTime oLastRefreshTime = m_oLastRefreshDate.get(sKey);
		  if(oLastRefreshTime == null) {
			  return true;
		  }
		  CMyDateTime now = CMyDateTime.now();
		  if((now.getTimeInMillis() - oLastRefreshTime.getTimeInMillis()) > 
		                          120000L){
			  return true;
		  }
		  return false;
	}
	
	/**
	 * 方法功能描述：<br>
	 * 加载微博数据，并追加到已经获取了的微博数据之后
	 * @param _oMicroContentWrapper  已经获取了的微博数据
	 * @param _nMicroContentType 微博内容类型
	 * @param _nType 微博类型
	 * @param _nRequestNum 还需要请求的微博内容数量
	 * @param _nPageSize 页面大小
	 * @param _nMaxPageSize 此pageSize是调用腾讯微博本身允许的最大分页
	 */
	private MicroContentWrapper loadMicroContents(MicroContentWrapper _oMicroContentWrapper,
			int _nMicroContentType,int _nType,int _nRequestNum, int _nPageSize, int _nMaxPageSize) 
			                               throws Exception {
			// The number of API calls and the size of each call come from calculatePageParam.
			int[] nPageParams = calculatePageParam(_nRequestNum,_nPageSize,_nMaxPageSize);
			int nPageNum = nPageParams[0];//请求的次数
			int nPageSize = nPageParams[1];//表示变更之后的页面大小
			String sReqnum = Integer.toString(nPageSize);
			String sLastId = "0";
			String sPageTime = "0";
			// To continue after cached data, the last item's id and its creation time in seconds
			// are sent. With no wrapper or an empty list, both stay "0".
			if(_oMicroContentWrapper != null) {
				List<MicroContent> microContents = _oMicroContentWrapper.getMicroContents();
				int nListSize = microContents.size();
				if(nListSize > 0) {
					MicroContent lastMicroContent = microContents.get(nListSize - 1);
					sLastId = lastMicroContent.getId();
					sPageTime = Long.toString(lastMicroContent.getCreateDate().getTime()/1000);
				}
			}
			// The page flag is always "1", whether loading from scratch or continuing.
			String sPageFlag = "1";
			MicroContentWrapper allMicroContentWrapper = _oMicroContentWrapper;
			for(int i = 1 ; i <= nPageNum; i++) {
				MicroContentWrapper tempMicroContentWrapper = loadMicroContentsByType(_nMicroContentType,_nType,sPageFlag,
						sReqnum,sPageTime,sLastId);
				// A null batch ends the loop, keeping whatever was already gathered.
				if(tempMicroContentWrapper == null) {
					break;
				}
				if(allMicroContentWrapper == null) {
					allMicroContentWrapper = tempMicroContentWrapper;
				}else {
					List<MicroContent> allMicroContents = allMicroContentWrapper.getMicroContents();
					List<MicroContent> tempMicroContents = tempMicroContentWrapper.getMicroContents();
					// The batch is appended to the list of the passed-in wrapper itself, and the
					// total number is overwritten with the latest batch's value.
					allMicroContents.addAll(tempMicroContents);
					allMicroContentWrapper.setMicroContents(allMicroContents);
					allMicroContentWrapper.setTotalNumber(tempMicroContentWrapper.getTotalNumber());
				}
				// A missing "hasnext" defaults to 1, which ends the loop below.
				int nHasNext = tempMicroContentWrapper.getExtraAttributeAsInt("hasnext", 1);
				allMicroContentWrapper.setExtraAttribute("hasnext", nHasNext);
				// Each following call continues from the position reported by the previous batch.
				sPageTime = tempMicroContentWrapper.getExtraAttributeAsString("timestamp");
				sLastId = tempMicroContentWrapper.getExtraAttributeAsString("lastId");
				if(nHasNext == 1) {
					//已经是最后一页，退出循环
					break;
				}
			}
			return allMicroContentWrapper;
	}
	
	
	
	/**
	 * 方法功能描述：<br>
	 * 请求微博列表
	 * @param _nMicroContentType 微博时间线类型
	 * @param _nType 微博内容类型
	 * @param _sPageFlag 分页标识
	 */
	private MicroContentWrapper loadMicroContentsByType(int _nMicroContentType, int _nType,String _sPageFlag,
			                                      String _sReqnum,String _sPageTime,String _sLastId) throws Exception {
		 // The home timeline call takes no last-id argument. A type not matched by the switch
		 // leaves the response as the empty string.
		 String sRequestType = Integer.toString(_nType);
		 String sResponse = "";
		 switch(_nMicroContentType) {
		    case HOME_TIMELINE:
		    	  sResponse = m_oStatusesAPI.homeTimeline(m_oTencentOAuth,"json",
		    			                                 _sPageFlag,_sPageTime, _sReqnum, sRequestType,"0");
		        break;
		    case CURRUSER_TIME_LINE:
			      sResponse = m_oStatusesAPI.broadcastTimeline(m_oTencentOAuth,"json",
		    			                                      _sPageFlag,_sPageTime, _sReqnum,_sLastId,sRequestType,"0");
		    	break;
		    case METIONS_TIMELINE :
			      sResponse = m_oStatusesAPI.mentionsTimeline(m_oTencentOAuth,"json",
		                                                                    _sPageFlag,_sPageTime, _sReqnum,_sLastId,sRequestType,"0");
		    	break;
		 }
		 
			MicroContentWrapper oMicroContentWrapper = 
					TencentObjectUtil.constructMicroContents(sResponse);
			return oMicroContentWrapper;
	}
	
	/**
	 * 方法功能描述：<br>
	 * 分析请求数量与微博最大分页的关系，获得两个参数
	 * 1.调用接口的次数
	 * 2.每次调用时的页面大小 
	 * @param _nRequestNum 请求的数量
	 * @param _nPageSize 请求的页面大小
	 * @param _nMaxPageSize 最大允许的页面大小
	 */
	private int[] calculatePageParam(int _nRequestNum,int _nPageSize, int _nMaxPageSize) {
		// For 150 items with a maximum of 70: 150/70 = 2 with remainder 10, giving 3 calls of 70
		// each.
		int nPageNum = 0;//请求的次数
		int nPageSize = _nPageSize;//表示变更之后的页面大小
		int nRequestNum = _nRequestNum;
		// For 40 items with a maximum of 70: one call of 40.
		if(_nRequestNum <= _nMaxPageSize) {
			nPageNum = 1;
			nPageSize = nRequestNum;
		}else {
			nPageNum = nRequestNum/_nMaxPageSize;
			nPageSize = _nMaxPageSize;
			int nLastPageNum = nRequestNum%_nMaxPageSize;
			if(nLastPageNum > 0) {
				nPageNum ++;
			}
		}
		int[] pageParam = {nPageNum,nPageSize};
		return pageParam;
	}
	
	/**
	 * 方法功能描述：在刷新并构造MicroContentWrapper完成后，获取具体页面的数据<br>
	 * @param _nPageIndex 请求的页
	 * @param _nPageSize 页面大小
	 * @param _oMicroContentWrapper 刷新构造完成后的MicroContentWrapper
	 */
	private MicroContentWrapper constructResult(int _nPageIndex,
			         int _nPageSize, MicroContentWrapper _oMicroContentWrapper) {
		 // Slices one page out of the full cached list. Returns null if the wrapper is null, the
		 // list is empty, or the page starts at or past its end; for example, 30 items, page 4,
		 // size 10 gives from 30.
		 if(_oMicroContentWrapper == null) {
			 return null;
		 }
		 List<MicroContent> oMicroContents = _oMicroContentWrapper.getMicroContents();
		 int nNum = oMicroContents.size();
		 int nFromIndex = (_nPageIndex * _nPageSize - _nPageSize);
		 if((oMicroContents == null || nNum == 0) || nNum <= nFromIndex) {
			 return null;
		 }
		 int nToIndex = _nPageIndex * _nPageSize;
		 // The end is clamped to the list size: 30 items, page 2, size 20 gives the range 20–30.
		 nToIndex = nNum < nToIndex ? nNum : nToIndex;
		 List<MicroContent> oNewMicroContents = new ArrayList<MicroContent>();
		 oNewMicroContents.addAll(oMicroContents);
		 List<MicroContent> oResultMCs = oNewMicroContents.subList(nFromIndex, nToIndex);
		 MicroContentWrapper oResultMCWrapper = new MicroContentWrapper(oResultMCs,
				 _oMicroContentWrapper.getTotalNumber());
		 // The extra attributes, such as "hasnext", are carried over so callers see the same
		 // paging hints.
		 oResultMCWrapper.setExtraAttributes(_oMicroContentWrapper.getExtraAttributes());
		 return oResultMCWrapper;//先复制列表再取子列表，不会影响原来的MicroContentWrapper
	}
	
	/**
	 * 方法功能描述：发表、转发或删除微博后，将各时间线的刷新时间提前并清空缓存，
	 * 使下次请求时重新加载<br>
	 */
	private void resetRefreshTime() throws CMyException {
        // The same refresh time is written for all three timelines of this token, and their cached
        // wrappers are set to null.
        String sAccessToken = m_oTencentOAuth.getAccessToken();
        CMyDateTime oLastRefreshedTime = null;
        oLastRefreshedTime = CMyDateTime.now().dateAdd(5, -2);
		// Before any timeline read has created the maps, there is nothing cached to reset.
		if (m_oLastRefreshDate != null && m_OAuthMicroContentMap != null) {
			m_oLastRefreshDate.put(makeKey(CURRUSER_TIME_LINE, sAccessToken)
					, oLastRefreshedTime);
			m_OAuthMicroContentMap.put(makeKey(CURRUSER_TIME_LINE,sAccessToken),
					null);

			m_oLastRefreshDate.put(makeKey(HOME_TIMELINE, sAccessToken),
					oLastRefreshedTime);
			m_OAuthMicroContentMap.put(makeKey(HOME_TIMELINE, sAccessToken),
					null);

			m_oLastRefreshDate.put(makeKey(METIONS_TIMELINE, sAccessToken),
					oLastRefreshedTime);
			m_OAuthMicroContentMap.put(makeKey(METIONS_TIMELINE, sAccessToken),
					null);
		}
	}
	
	/**
	 * 方法功能描述：发表带图片微博同时将图片上传至腾讯微博<br>
	 * @param oAuth  鉴权信息
	 * @param format 响应的数据格式
	 * @param pic_url 网络图片的url地址
	 * @param pic 上传的图片
	 * @param pic_type 用于区分图片来源，1表示传的参数是图片url、2表示传的参数是file
	 * @throws Exception
	 */
	public String uploadPic(com.tencent.weibo.beans.OAuth oAuth,String format,String pic_url,
            String pic,String pic_type) throws Exception{
		// pic_type "1" sends the image URL as a form field, and "2" sends the path as the pic
		// field.
		QArrayList paramsList = new  QArrayList();
		paramsList.add(new BasicNameValuePair("format",format));
		paramsList.add(new BasicNameValuePair("pic_type",pic_type));
		if("1".equals(pic_type)){
			paramsList.add(new BasicNameValuePair("pic_url",pic_url));
		}else if("2".equals(pic_type)){
			paramsList.add(new BasicNameValuePair("pic",pic));
		}
		// A new request object is used per upload. pic is always placed in the file-part list,
		// whatever pic_type is.
		RequestAPI requestAPI = new OAuthV2Request();
		QArrayList picc = new QArrayList();
		picc.add(new BasicNameValuePair("pic",pic));
		return requestAPI.postFile(UPLOAD_PIC_URL, paramsList, picc, oAuth);
	}

}
