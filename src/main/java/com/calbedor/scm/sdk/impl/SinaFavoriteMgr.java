/*
 * Wraps the weibo4j favorite API for the OAuth user: adding or removing a favorite by post id, and
 * listing favorites page by page. Library results are converted through SinaObjectUtil, and
 * failures become logged CMyException errors. The exception is adding a favorite: when the post is
 * already favorited (code 20704) or a non-Weibo error occurs, an empty Favorite is returned
 * instead. Listing issues a raw GET through the Weibo client, so the total count can be read from
 * the same response.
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

public class SinaFavoriteMgr extends AbstractFavoriteMgr {

	/**
	 * log4j
	 */
	private static Logger logger = Logger.getLogger(SinaFavoriteMgr.class);
	
	/**
	 * The HTTP client of this object carries the token for the raw request in getFavorites.
	 */
	private Weibo m_oSinaWeibo;
	private Favorite m_oSinaWeiboFavorite;
	
	public SinaFavoriteMgr(OAuth oAuth) {
		super(oAuth);
		
		String token = m_oOAuth.getOAuth_token();
		m_oSinaWeibo = new Weibo();
		m_oSinaWeibo.setToken(token);
		
		m_oSinaWeiboFavorite = new Favorite();
		m_oSinaWeiboFavorite.setToken(token);
	}
	
	/**
	 * 收藏一条微消息内容<br>
	 * 
	 * @param microContentId 微消息ID<br>
	 * @return 该收藏内容<br>
	 */
	@Override
	public com.calbedor.scm.sdk.model.Favorite createFavorite(String microContentId) throws Exception {
		com.calbedor.scm.sdk.model.Favorite oFavorite = new com.calbedor.scm.sdk.model.Favorite();
		/*
		 * 调用新浪微博API，新建收藏
		 */
		Favorites oSinaFavorites = null;
		try{
			oSinaFavorites = m_oSinaWeiboFavorite.createFavorites(microContentId);
		}catch(Exception exp){
			/*
			 * 已经收藏(20704)或非新浪API异常时不抛出异常,直接返回
			 */
            if(exp instanceof WeiboException){
            	int nErrorCode = ((WeiboException) exp).getErrorCode();
            	// Only WeiboException codes other than 20704 are thrown. Code 20704 and every
            	// non-Weibo exception fall through and return the Favorite with no time or content
            	// set.
            	if(nErrorCode != 20704){
            		CMyException oMyException = SinaErrorMessage.getCMyException(exp);
            		logger.error(oMyException.getMyMessage());
            		throw oMyException;
            	}
            }

			return oFavorite;
		}
		
		/*
		 * 构造返回实体
		 */
		Date dtFavoriteTime = oSinaFavorites.getFavoritedTime();
		Status oSinaStatus = oSinaFavorites.getStatus();
		MicroContent oMicroContent = null;
		try{
			oMicroContent = SinaObjectUtil.constructMicroContent(oSinaStatus);
		}catch(Exception exp){
			CMyException oMyException = SinaErrorMessage.getCMyException(exp);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		oFavorite.setFavoriteTime(dtFavoriteTime);
		oFavorite.setMicroContent(oMicroContent);
		
		return oFavorite;
	}
	
	/**
	 * 删除一条收藏<br>
	 * 
	 * @param microContentId 微消息ID<br>
	 * @return 是否删除成功<br>
	 */
	@Override
	public boolean destroyFavorite(String microContentId) throws Exception {
		/*
		 * 调用新浪微博API，删除一条收藏
		 */
		Favorites oSinaFavorites = null;
		try{
			oSinaFavorites = m_oSinaWeiboFavorite.destroyFavorites(microContentId);
		}catch(Exception exp){
			CMyException oMyException = SinaErrorMessage.getCMyException(exp);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		// The result is true whenever the library returns a result. Failures throw instead of
		// returning false.
		return oSinaFavorites != null ? true : false;
	}
	
	/**
	 * 获取当前登录用户的收藏列表<br>
	 * 
	 * @param page 页码<br>
	 * @param count 每页返回的记录条数<br>
	 * @return 收藏信息列表 FavoriteWrapper<br>
	 */
	@Override
	public FavoriteWrapper getFavorites(int page, int count, ExtraParams extra) throws Exception {
		/*
		 * 构造新浪微博分页对象
		 */
		Paging oSinaPaging = SinaObjectUtil.constructSinaPaging(page, count, extra);
		
		/*
		 * 调用新浪微博API，获取当前登录用户的收藏列表
		 */
		List<Favorites> oSinaFavoritesList = null;
		Response oRes = null;
		try{
			// The request URL is the configured baseURL plus favorites.json, with paging from
			// constructSinaPaging and null as the second argument.
			oRes = m_oSinaWeibo.client.get(WeiboConfig.getValue("baseURL") + "favorites.json",
					null,
					oSinaPaging);

		}catch(Exception exp){
			CMyException oMyException = SinaErrorMessage.getCMyException(exp);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		try {
			oSinaFavoritesList = Favorites.constructFavorites(oRes);
		} catch (Exception exp) {
			CMyException oMyException = SinaErrorMessage.getCMyException(exp);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		int nTotal = 0;
		try {
			// total_number is read from the same response, so the wrapper reports the server's
			// total rather than this page's size.
			nTotal = oRes.asJSONObject().getInt("total_number");
		} catch (JSONException exp) {
			logger.error(exp.getStackTrace());
			throw new Exception("JSON获取收藏总数参数错误", exp);
		} catch (Exception exp) {
			CMyException oMyException = SinaErrorMessage.getCMyException(exp);
			logger.error(oMyException.getMyMessage());
			throw oMyException;
		}
		
		/*
		 * 构造返回实体
		 */
		List<com.calbedor.scm.sdk.model.Favorite> oFavoriteList = null;
		FavoriteWrapper oFavoriteWrapper = null;
		// A null or empty list leaves the wrapper null. Callers therefore get null, not an empty
		// wrapper, for a page with no favorites.
		if(oSinaFavoritesList != null && oSinaFavoritesList.size() > 0){
			oFavoriteList = new ArrayList<com.calbedor.scm.sdk.model.Favorite>();
			
			for(Favorites oFavorites : oSinaFavoritesList){
				oFavoriteList.add(SinaObjectUtil.constructMicroFavorites(oFavorites));
			}
			oFavoriteWrapper = new FavoriteWrapper(oFavoriteList, nTotal);
		}
		
		return oFavoriteWrapper;

	}

}
