/*
 * Manages favorites for the logged-in Sina Weibo user: it creates them, removes them and lists
 * them. Create and remove go through weibo4j's Favorite client. Listing instead sends a raw GET to
 * the favorites.json endpoint through the Weibo object's HTTP client and parses the response
 * itself. Both clients share the access token set in the constructor. Results are mapped to the
 * SDK's Favorite, MicroContent and FavoriteWrapper types through SinaObjectUtil, most failures are
 * converted to CMyException, logged and thrown, and no method retries.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.SinaErrorMessage;
import com.calbedor.scm.sdk.util.SinaObjectUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import weibo4j.Favorite;
import weibo4j.Weibo;
import weibo4j.http.Response;
import weibo4j.model.Favorites;
import weibo4j.model.Paging;
import weibo4j.model.Status;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONException;
import weibo4j.util.WeiboConfig;

/**
 * 新浪微博的收藏接口实现类
 *
 */
public class SinaFavoriteMgr extends AbstractFavoriteMgr {

	private static Logger logger = Logger.getLogger(SinaFavoriteMgr.class);
	/** 官方接口对象 */
	private Weibo m_oSinaWeibo;
	/** 收藏接口对象 */
	private Favorite m_oSinaWeiboFavorite;
	
	/**
	 * The token is read once from the superclass's m_oOAuth and set on both clients.
	 */
	public SinaFavoriteMgr(OAuth _oOAuth) {
		super(_oOAuth);
		
		String sAccessToken = this.m_oOAuth.getOAuth_token();
		//初始化新浪微博官方接口
		this.m_oSinaWeibo = new Weibo();
		this.m_oSinaWeibo.setToken(sAccessToken);
		
		//初始化收藏接口
		this.m_oSinaWeiboFavorite = new Favorite();
		this.m_oSinaWeiboFavorite.setToken(sAccessToken);
	}

	/* 创建收藏
	 */
	@Override
	public com.calbedor.scm.sdk.model.Favorite createFavorite(String _sMicroContentId) throws Exception {

		Favorites oSinaWeiboFavorites = null;
		// The result is created before the request so the early return in the catch block can hand
		// back an object whose favorite time and content are still unset.
		com.calbedor.scm.sdk.model.Favorite oResult = new com.calbedor.scm.sdk.model.Favorite();
		try {
			
			oSinaWeiboFavorites =  this.m_oSinaWeiboFavorite.createFavorites(_sMicroContentId);
			
		} catch (Exception _oWeiboException) {

			// Only a WeiboException with a code other than 20704 is converted and thrown; for any
			// other exception type the condition is false, so it is never converted.
			if (_oWeiboException instanceof WeiboException
					&& ((WeiboException)_oWeiboException).getErrorCode()!=20704) {
				// 转换异常，新浪微博独有的错误代码
				CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
				logger.error(oCMyException.getMyMessage());
				throw oCMyException;
			}
			
			// 错误代码20704（微博已被收藏）及非新浪微博异常时返回空的收藏对象
			return oResult;
		}

		// The favorite time and the favorited status both come from the weibo4j result, and the
		// status is mapped to MicroContent before either is stored.
		Date oDate = oSinaWeiboFavorites.getFavoritedTime();
		Status oStatus = oSinaWeiboFavorites.getStatus();
		MicroContent oMicroContent = null;
		try {
			
			oMicroContent = SinaObjectUtil.constructMicroContent(oStatus);
			
		} catch (Exception _oWeiboException) {

			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		oResult.setFavoriteTime(oDate);
		oResult.setMicroContent(oMicroContent);
		
		return oResult;
	}
	
	/* 移除收藏
	 */
	@Override
	public boolean destroyFavorite(String _sMicroContentId) throws Exception {
		
		Favorites SinaWeiboFavorites = null;
		try {
			
			// The id is passed to weibo4j without a null or empty check.
			SinaWeiboFavorites = this.m_oSinaWeiboFavorite.destroyFavorites(_sMicroContentId);
			
		} catch (Exception _oWeiboException) {

			// 其他错误信息直接抛出
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		// The result is true only when weibo4j returns the removed favorite; a null return without
		// an exception gives false.
		if(SinaWeiboFavorites!=null) {
			return true;
		}
		return false;
	}
	
	/* 获取登陆用户的收藏信息
	 */
	@Override
	public FavoriteWrapper getFavorites(int pageIndex, int pageSize, ExtraParams _oExtraParams)
			throws Exception {
		
		// Paging is the only query data sent. The URL is the configured "baseURL" value followed
		// by "favorites.json".
		Paging page = SinaObjectUtil.constructSinaPaging(pageIndex,pageSize, _oExtraParams);
		
		Response oResponse = null;
		try {
			// 获取登陆用户的收藏列表
			oResponse = this.m_oSinaWeibo.client.get(WeiboConfig.getValue("baseURL")
							+ "favorites.json",
					null,
					page);
			
		} catch (Exception _oWeiboException) {

			// 其他错误信息直接抛出
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		List<Favorites> oSinaFavoritesList = null;
		int nTotalNumber = 0;
		try {
			
			// The list is parsed first, and the total is then read from the same response object.
			oSinaFavoritesList = Favorites.constructFavorites(oResponse);
			
		} catch (Exception _oWeiboException) {

			// 其他错误信息直接抛出
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		// 获取关联用户的收藏数
		try {
			
			// total_number is read from the top-level JSON object. A JSONException is wrapped in a
			// plain Exception rather than converted, and its catch must come before the general
			// handler.
			nTotalNumber = oResponse.asJSONObject().getInt("total_number");
			
		} catch (JSONException _oJSONException) {

			// JSON解析异常
			logger.error(_oJSONException.getStackTrace());
			throw new Exception("JSON获取收藏总数参数错误", _oJSONException);
		} catch (Exception _oWeiboException) {

			// 其他错误信息直接抛出
			// 转换异常，新浪微博独有的错误代码
			CMyException oCMyException = SinaErrorMessage.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		
		FavoriteWrapper oResult = null;
		List<com.calbedor.scm.sdk.model.Favorite> oMicroFavoriteList = null;
		
		// A wrapper is returned only when at least one favorite was parsed. A null or empty list,
		// such as a page past the end, returns null rather than an empty wrapper, and the total
		// number is then dropped.
		if(oSinaFavoritesList!=null && oSinaFavoritesList.size()>0) {
			
			oMicroFavoriteList = new ArrayList<com.calbedor.scm.sdk.model.Favorite>();
			// Each weibo4j favorite is converted in response order, so the wrapper keeps the
			// server's ordering.
			for (Favorites oSinaFavors : oSinaFavoritesList) {
				oMicroFavoriteList.add(SinaObjectUtil.constructMicroFavorites(oSinaFavors));
			}
			oResult = new FavoriteWrapper(oMicroFavoriteList, nTotalNumber);
			
			return oResult;
		}
		
		return null;
	}

}
