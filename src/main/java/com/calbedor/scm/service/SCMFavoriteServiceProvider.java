/*
 * Exposes favorite operations as service methods that each take a MethodContext. Every public
 * method first loads the account named by AccountId and throws a WCMException when it is missing
 * or when the login user lacks right 44 on it. createFavorite, destroyFavorite and getFavorites
 * delegate to the favorite manager; a successful create or cancel is then mirrored into local
 * XWCMLOCALFAVORITE rows through createLocalFavorite and destoryLocalFavorite. A favorited retweet
 * is stored as two rows: a copy of the retweeted content whose RETWEETEDORIGINALID is -2, and the
 * favorited row holding that copy's id; plain content gets -1. The local lookups exclude -2 rows,
 * so they match only favorited rows.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.domain.ISCMFavoriteMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.domain.impl.SCMLocalFavoriteMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.LocalFavorite;
import com.calbedor.scm.persistent.LocalFavorites;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.LocalFavoriteWrapper;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏相关ServiceProvider。包含以下方法：<br>
 * <h3>远程微数据API</h3>
 * <li>{@linkplain #createFavorite(MethodContext)} : 收藏一条微内容</li>
 * <li>{@linkplain #destroyFavorite(MethodContext)} : 取消收藏一条微内容</li>
 * <li>{@linkplain #getFavorites(MethodContext)} : 获取用户的收藏列表</li>
 * <br>
 * <h3>本地收藏API</h3>
 * <li>{@linkplain #deleteLocalFavorite(MethodContext)} : 从本地收藏中删除一条微内容</li>
 * <li>{@linkplain #queryLocalFavorites(MethodContext)} : 获取用户的本地收藏列表</li>
 * <li>{@linkplain #findLocalFavoriteById(MethodContext)} : 获取本地收藏的一条微内容</li>
 * @see com.calbedor.scm.domain.ISCMFavoriteMgr
 */
public class SCMFavoriteServiceProvider implements ISelfDefinedServiceProvider
{
	/**
	 * Created once in the constructor and shared by createFavorite, destroyFavorite and
	 * getFavorites; queryLocalFavorites uses its own SCMLocalFavoriteMgr instead.
	 */
	private ISCMFavoriteMgr m_oSCMFavoriteMgr = null;
	// 表示默认是顶级微内容的列表属性值
	private static final int DEFAULT_LOCALFAVORITE_WB_ID = -1;
	// 表示它在列表中是被默认指向自己作为顶级微内容
	public static final int DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID = -2;

	public SCMFavoriteServiceProvider()
	{
		// The implementation is resolved by the id "ISCMFavoriteMgr" through DreamFactory, so the
		// concrete manager depends on that factory's configuration.
		m_oSCMFavoriteMgr = (ISCMFavoriteMgr) DreamFactory.createObjectById("ISCMFavoriteMgr");
	}

	/**
	 * 收藏一条微内容
	 * <br>
	 * API规格：<br>
	 * <b>传入参数:</b> <br>
	 * <li> <b>AccountId</b> <i>(Integer,必填)</i> : 用来保存收藏结果的账号</li>
	 * <li> <b>MicroContentId</b> <i>(String,必填)</i> : 待收藏的原创微内容ID或转发微内容ID。</li>
	 * <br>
	 * <b>返回结果:</b> <br>
	 * <li> <b>text</b> <i>(String)</i> : 收藏的微内容文本</li>
	 * <li> <b>id</b> <i>(String)</i> : 收藏的微内容ID</li>
	 * <li> <b>thumbnailPics</b> <i>(String[])</i> : 缩略图地址列表</li>
	 * <li> <b>bmiddlePics</b> <i>(String[])</i> : 中型图片地址列表</li>
	 * <li> <b>originalPics</b> <i>(String[])</i> : 原图地址列表</li>
	 * <li> <b>favoriteTime</b> <i>(Date)</i> : 收藏时间</li>
	 * <br>
	 * <b>Service定义：</b><br>
	 * <br>
	 * <li>id: createFavorite</li>
	 * <li>类型: SelfDefined类型</li>
	 * <li>声明: com.calbedor.scm.service.SCMFavoriteServiceProvider</li>
	 * @see com.calbedor.scm.sdk.model.Favorite
	 */
	public Favorite createFavorite(MethodContext oCtx) throws Throwable {
		User oUser = getLoginUser();
		// 取账号
		final int iAccountId = oCtx.getValue("AccountId", 0);
		// AccountId defaults to 0 when absent, so a missing parameter reaches findById as 0 and
		// normally ends in the "account does not exist" exception below.
		final Account oAccount = Account.findById(iAccountId);
		if (oAccount == null) {
			throw new WCMException("账号不存在！[ID=" + iAccountId + "]");
		}

		// 判断用户权限
		if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
			throw new WCMException("您对该账号没有操作权限！[ID=" + iAccountId + "]");
		}

		// MicroContentId has no default and is passed on as given, including null when it is
		// absent.
		final String sMicroContentId = oCtx.getValue("MicroContentId");
		// 收藏
		final Favorite oFavorite = m_oSCMFavoriteMgr.createFavorite(oAccount, sMicroContentId);
		// The local copy is written only when the remote call returned a favorite whose micro
		// content carries an id. Otherwise the remote result is still returned, but nothing is
		// stored locally.
		if((null != oFavorite) && (null != oFavorite.getMicroContent()) && (null != oFavorite.getMicroContent().getId())){
			//添加本地收藏
			createLocalFavorite(oAccount.getId(),sMicroContentId,oFavorite,oUser);
		}
		
		// The remote favorite is returned whether or not a local row was added, because
		// createLocalFavorite skips the insert when a matching row already exists.
		return oFavorite;
	}	

	/**
	 * 取消收藏一条微内容
	 * <br>
	 * API规格：<br>
	 * <b>传入参数:</b> <br>
	 * <li> <b>AccountId</b> <i>(Integer,必填)</i> : 待取消收藏所关联的的账号</li>
	 * <li> <b>MicroContentId</b> <i>(String,必填)</i> : 待取消收藏的原创微内容ID或转发微内容ID。</li>
	 * <br>
	 * <b>Service定义：</b><br>
	 * <br>
	 * <li>id: destroyFavorite</li>
	 * <li>类型: SelfDefined类型</li>
	 * <li>声明: com.calbedor.scm.service.SCMFavoriteServiceProvider</li>
	 */
	public boolean destroyFavorite(MethodContext oCtx) throws Throwable {
		User oUser = getLoginUser();
		// 取账号
		final int iAccountId = oCtx.getValue("AccountId", 0);
		final Account oAccount = Account.findById(iAccountId);
		if (oAccount == null) {
			throw new WCMException("账号不存在！[ID=" + iAccountId + "]");
		}

		// 判断用户权限
		if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
			throw new WCMException("您对该账号没有操作权限！[ID=" + iAccountId + "]");
		}

		final String sMicroContentId = oCtx.getValue("MicroContentId");

		// 取消收藏
		final boolean blnIsCanceled = m_oSCMFavoriteMgr.destroyFavorite(oAccount, sMicroContentId);
		// Local rows are removed only after the remote cancel reports true. A false result leaves
		// the local favorite in place, so the two stores can disagree.
		if (blnIsCanceled) {
		       //删除本地收藏
		      destoryLocalFavorite(iAccountId,sMicroContentId,oUser);
            }
		
		return blnIsCanceled;
	}

	/**
	 * 获取用户的收藏列表
	 * <br>
	 * API规格：<br>
	 * <b>传入参数:</b> <br>
	 * <li> <b>AccountId</b> <i>(Integer,必填)</i> : 待获取收藏列表所关联的账号</li>
	 * <li> <b>PageIndex</b> <i>(Integer,选填)</i> : 结果集当前页码,缺省为1</li>
	 * <li> <b>PageSize</b> <i>(Integer,选填)</i> : 结果集每页长度,缺省为10</li>
	 * <li> <b>Params</b> <i>(String[],选填)</i>
	 *      CommonParameters.TimeRange.* <br>	 
	 * <br> 		 
	 * <b>API返回结果说明</b><br/> 
	 * <li><span style="color:red;">totalCount</span> <i>(long)</i> : 返回收藏总数</li>
	 * <li><span style="color:red;">ids</span> <i>(String[])</i> : 返回微内容ID列表</li>
	 * <li><span style="color:red;">microContent</span> <i>(array)</i> : 返回微内容列表</li>
	 * <ul>更多微内容的字段说明可参考MicroContent字段说明文档</ul>
	 * <br>
	 * <br>
	 * <b>Service定义：</b><br>
	 * <br>
	 * <li>id: getFavorites</li>
	 * <li>类型: SelfDefined类型</li>
	 * <li>声明: com.calbedor.scm.service.SCMFavoriteServiceProvider</li>
	 * @see com.calbedor.scm.sdk.model.FavoriteWrapper
	 */
	public FavoriteWrapper getFavorites(MethodContext oCtx) throws Throwable {
		User oUser = getLoginUser();
		// 取账号
		final int iAccountId = oCtx.getValue("AccountId", 0);
		final Account oAccount = Account.findById(iAccountId);
		if (oAccount == null) {
			throw new WCMException("账号不存在！[ID=" + iAccountId + "]");
		}

		// 判断用户权限
		if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
			throw new WCMException("您对该账号没有操作权限！[ID=" + iAccountId + "]");
		}

		// Paging defaults are page 1 and 10 per page. The raw context params are forwarded
		// unchanged for the manager to interpret.
		final int iPageIndex = oCtx.getValue("PageIndex", 1);
		final int iPageSize = oCtx.getValue("PageSize", 10);

		// 获取收藏列表
		return m_oSCMFavoriteMgr.getFavorites(oAccount, iPageIndex, iPageSize, oCtx.getParams());
	}

	/**
	 * 获取当前登录用户
	 * @return
	 */
	private User getLoginUser() {
		// Centralises the login-user lookup used for the permission checks and for the local
		// inserts and deletes.
		return ContextHelper.getLoginUser();
	}
	/**
	 * 将string列表数据转换为string数据
	 * @param arrNeedToTransfer
	 * @return
	 */
	private String getStringFromStringList(List<String> arrNeedToTransfer) {
		// A null list yields an empty string, just as an empty list does, so callers can store the
		// result without null checks.
		if (arrNeedToTransfer == null) {
			return "";
		}
		String sTempResult = "";
		StringBuffer oBuffer = new StringBuffer();
		int iListSize = arrNeedToTransfer.size();
		for (int iIndex = 0; iIndex < iListSize; iIndex++) {
			// Joins with a trailing comma that is cut off afterwards; for example ["a","b","c"]
			// builds "a,b,c," and returns "a,b,c". Null elements are appended as the text "null"
			// by StringBuffer.
			oBuffer.append(arrNeedToTransfer.get(iIndex)).append(",");
		}
		// The length check keeps substring from receiving -1 when the list is empty.
		if (oBuffer.length() > 0) {
			sTempResult = oBuffer.substring(0, oBuffer.length() - 1);
		}		
		return sTempResult;
	}
	/**
	 * Mirrors a remote favorite into local rows. The duplicate check uses the requested id,
	 * sMicroContentId, while the stored row takes its id from the returned content,
	 * oMContent.getId().
	 */
	private void createLocalFavorite(final int iAccountId,final String sMicroContentId,final Favorite oFavorite,final  User oUser) throws WCMException
	{
	        // 生成filter查询本地收藏中是否存在此微内容
		final WCMFilter fileter = new WCMFilter("XWCMLOCALFAVORITE", "ACCOUNTID=? and MICROCONTENTID=? and RETWEETEDORIGINALID<>?",
		                "", "");
		// Values are bound in the order of the placeholders: account, micro content id, then -2,
		// so that stored retweet originals are ignored by the duplicate check.
		fileter.addSearchValues(iAccountId);
		fileter.addSearchValues(sMicroContentId);
		fileter.addSearchValues(DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID);
		// 查询
		final LocalFavorites oLocalFavorites =LocalFavorites.openWCMObjs(oUser, fileter);
		// An insert happens only when the query succeeded and found no favorited row for this
		// account and id, which keeps repeated favorites from adding duplicates.
		if ((null != oLocalFavorites) && (0 == oLocalFavorites.size())) {
		    // 保存本地收藏
		    final Date oFavoriteTime = oFavorite.getFavoriteTime();
		    final MicroContent oMContent = oFavorite.getMicroContent();
		    // Stays -1 for non-retweets. It is replaced by the copied original's row id when the
		    // content wraps a retweet.
		    int iTempRetweetedOriginalId = DEFAULT_LOCALFAVORITE_WB_ID;
		
		    if (null != oMContent) {
		        // 判断转发微内容
		        if (null != oMContent.getRetweetedMicroContent()) {
		            // 复制一条转发微内容为本地收藏，并将转发微内容ID赋于原创的“转发微内容”字段
		            final MicroContent _oMContent = oMContent.getRetweetedMicroContent();
		            // The retweeted original is copied first, because the favorited row needs that
		            // copy's generated id. Each favorite of a retweet inserts its own copy, since
		            // the duplicate check excludes -2 rows.
		            final LocalFavorite _oLocalFavorite = new LocalFavorite();
		            _oLocalFavorite.setMicroContentId(_oMContent.getId());
		            _oLocalFavorite.setContent(_oMContent.getContent());
		            _oLocalFavorite.setThumbnailPics(getStringFromStringList(_oMContent
		            .getThumbnailPics()));
		            _oLocalFavorite.setBMiddlePics(getStringFromStringList(_oMContent.getBmiddlePics()));
		            _oLocalFavorite.setOriginalPics(getStringFromStringList(_oMContent.getOriginalPics()));
		            _oLocalFavorite.setIsRetweeted(_oMContent.isRetweeted());
		            // -2 marks this row as a stored original, so both the duplicate check and
		            // destoryLocalFavorite's query skip it.
		            _oLocalFavorite.setRetweetedOriginalId(DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID);
		            _oLocalFavorite.setSource(_oMContent.getSource());
		            _oLocalFavorite.setAccountId(iAccountId);
		            if (null != oFavoriteTime) {
		            // Dates are converted through epoch milliseconds into CMyDateTime; a null
		            // favorite time or create date leaves the field unset.
		            _oLocalFavorite.setFavoriteTime(new CMyDateTime(oFavoriteTime.getTime()));
		            }
		            if (null != _oMContent.getCreateDate()) {
		            _oLocalFavorite.setCreateTime(new CMyDateTime(_oMContent.getCreateDate().getTime()));
		            }
		            if (null != _oMContent.getUser()) {
		                final MicroUser _oUser = _oMContent.getUser();
		                _oLocalFavorite.setCrUserId(_oUser.getId());
		                _oLocalFavorite.setCrUserName(_oUser.getName());
		                _oLocalFavorite.setCrUserPic(_oUser.getHead());
		                _oLocalFavorite.setDescription(_oUser.getDescription());
		                _oLocalFavorite.setProvinceCode(_oUser.getProvinceCode());
		                _oLocalFavorite.setCityCode(_oUser.getCityCode());
		                _oLocalFavorite.setLocation(_oUser.getLocation());
		                _oLocalFavorite.setIsFollowMe(_oUser.isFollowMe());
		                _oLocalFavorite.setIsFollowing(_oUser.isFollowing());
		                _oLocalFavorite.setIsVIP(_oUser.getIsVip());
		                _oLocalFavorite.setIsMale(_oUser.isMale());
		            }
		            // The insert must come before getId, which reads the id assigned on insert.
		            _oLocalFavorite.insert(oUser);
		
		            // Links the favorited row to the copy; destoryLocalFavorite later reads this
		            // value to delete the copy as well.
		            iTempRetweetedOriginalId = _oLocalFavorite.getId();
		        }
		
		        // The favorited row itself is built the same way, field for field, as the copy
		        // above, except for RETWEETEDORIGINALID.
		        final LocalFavorite oLocalFavorite = new LocalFavorite();
		        oLocalFavorite.setMicroContentId(oMContent.getId());
		        oLocalFavorite.setContent(oMContent.getContent());
		        oLocalFavorite.setThumbnailPics(getStringFromStringList(oMContent.getThumbnailPics()));
		        oLocalFavorite.setBMiddlePics(getStringFromStringList(oMContent.getBmiddlePics()));
		        oLocalFavorite.setOriginalPics(getStringFromStringList(oMContent.getOriginalPics()));
		        oLocalFavorite.setIsRetweeted(oMContent.isRetweeted());
		        // Holds either -1, meaning no retweet, or the positive id of the copied original.
		        oLocalFavorite.setRetweetedOriginalId(iTempRetweetedOriginalId);
		        oLocalFavorite.setSource(oMContent.getSource());
		        oLocalFavorite.setAccountId(iAccountId);
		        if (null != oFavoriteTime) {
		        	oLocalFavorite.setFavoriteTime(new CMyDateTime(oFavoriteTime.getTime()));
		        }
		        if (null != oMContent.getCreateDate()) {
		        	oLocalFavorite.setCreateTime(new CMyDateTime(oMContent.getCreateDate().getTime()));	
		        }
		        if (null != oMContent.getUser()) {
		            final MicroUser _oUser = oMContent.getUser();
		            oLocalFavorite.setCrUserId(_oUser.getId());
		            oLocalFavorite.setCrUserName(_oUser.getName());
		            oLocalFavorite.setCrUserPic(_oUser.getHead());
		            oLocalFavorite.setDescription(_oUser.getDescription());
		            oLocalFavorite.setProvinceCode(_oUser.getProvinceCode());
		            oLocalFavorite.setCityCode(_oUser.getCityCode());
		            oLocalFavorite.setLocation(_oUser.getLocation());
		            oLocalFavorite.setIsFollowMe(_oUser.isFollowMe());
		            oLocalFavorite.setIsFollowing(_oUser.isFollowing());
		            oLocalFavorite.setIsVIP(_oUser.getIsVip());
		            oLocalFavorite.setIsMale(_oUser.isMale());	
		        }
		        // Saved as the current login user, which in createFavorite is the same user passed
		        // in as oUser.
		        oLocalFavorite.save(getLoginUser());
		     }	
		}
	}
	/**
	 * Removes every local row for the account and micro content id but the originals stored for a
	 * retweet. It then deletes the copied original that the first row references, if there is one.
	 * A missing row does nothing.
	 */
	private void destoryLocalFavorite(final int iAccountId,final String sMicroContentId,final  User oUser) throws WCMException
        {
	            // 生成filter查询本地收藏中是否存在此微内容
	            final WCMFilter _fileter = new WCMFilter("XWCMLOCALFAVORITE", "ACCOUNTID=? and MICROCONTENTID=? and RETWEETEDORIGINALID<>?",
	                            "", "");
	            // Same filter as in createLocalFavorite, so the rows removed are exactly the
	            // favorited rows the duplicate check would find.
	            _fileter.addSearchValues(iAccountId);
	            _fileter.addSearchValues(sMicroContentId);
	            _fileter.addSearchValues(DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID);
	            final LocalFavorites oToDeleteFavorites = LocalFavorites.openWCMObjs(oUser, _fileter);
	            if (null != oToDeleteFavorites && oToDeleteFavorites.size() > 0) {
	              // The link is read from the first row before removeAll, because the rows are
	              // gone afterwards. The property is cast to Long, so the column must come back as
	              // a Long.
	              long lngOriginalId = (Long) oToDeleteFavorites.getAt(0).getProperty("RETWEETEDORIGINALID");
	              // 删除收藏
	              oToDeleteFavorites.removeAll(true);
	
	              // 删除被引用的转发原微内容
	              if (DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID == lngOriginalId || DEFAULT_LOCALFAVORITE_WB_ID == lngOriginalId) {
	              // -1 means no linked original. -2 cannot match this query, but it is also
	              // treated as having nothing to delete.
	              return;            
	              }
	              // The long id is narrowed to int for findById. A copy already removed yields
	              // null and is then skipped.
	              LocalFavorite _oLocalFavorite = LocalFavorite.findById((int) lngOriginalId);
	              if (null != _oLocalFavorite) {
	              _oLocalFavorite.delete(oUser);
	              }
	         }	
       }	   
	
	
	 /**
	 * 从本地收藏删除一条微内容
	 * <br>
     * 删除本地收藏表中指定的收藏数据；<br>
     * 若该收藏引用了一条被转发的原微内容，则同时删除该原微内容的本地收藏记录
     * <br>
	 * API规格：<br>
	 * <b>传入参数:</b> <br>
	 * <li> <b>AccountId</b> <i>(Integer,必填)</i> : 收藏所关联的帐号</li>
	 * <li> <b>MicroContentId</b> <i>(String,必填)</i> : 待删除的微内容ID</li>
	 * <br>
	 * <b>Service定义：</b><br>
	 * <br>
	 * <li>id: deleteLocalFavorite</li>
	 * <li>类型: SelfDefined类型</li>
	 * <li>声明: com.calbedor.scm.service.SCMFavoriteServiceProvider</li>
	 * @see com.calbedor.scm.sdk.model.Favorite
	 */
  public void deleteLocalFavorite(MethodContext oCtx) throws Exception
  {
          // Only local rows are touched here; the remote favorite is left as it is, unlike
          // destroyFavorite.
          User oUser = getLoginUser();
          // 取账号
          final int iAccountId = oCtx.getValue("AccountId", 0);
          final Account oAccount = Account.findById(iAccountId);
          if (oAccount == null) {
                  throw new WCMException("账号不存在！[ID=" + iAccountId + "]");
          }
  
          // 判断用户权限
          if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
                  throw new WCMException("您对该账号没有操作权限！[ID=" + iAccountId + "]");
          }
  
          final String sMicroContentId = oCtx.getValue("MicroContentId");
          // Deletes the favorited row and, for a retweet, its copied original, after the same
          // account and permission checks as the remote methods.
          destoryLocalFavorite(iAccountId,sMicroContentId,oUser);
  }	
  /**
   * 获取用户的本地收藏列表
   * <br>
   * API规格：<br>
   * <b>传入参数:</b> <br>
   * <li> <b>AccountId</b> <i>(Integer,必填)</i> : 账号</li>
   * <li> <b>PageIndex</b> <i>(Integer,选填)</i> : 结果集当前页码,缺省为1</li>
   * <li> <b>PageSize</b> <i>(Integer,选填)</i> : 结果集每页长度,缺省为10</li>
   * <li> <b>SearchContent</b><i>(String,选填)</i> : 检索本地收藏列表中的微内容的微内容内容</li>
   * <br>
   * <b>返回结果:</b> <br>
   * <li>totalCount <i>(long)</i> : 返回收藏总数</li>
   * <li>localFavorites <i>(array)</i> : 返回本地收藏列表</li>
   * <br>
   * <b>Service定义：</b><br>
   * <br>
   * <li>id: queryLocalFavorites</li>
   * <li>类型: SelfDefined类型</li>
   * <li>声明: com.calbedor.scm.service.SCMFavoriteServiceProvider</li>
   * @see com.calbedor.scm.sdk.model.LocalFavoriteWrapper
   */
  public LocalFavoriteWrapper queryLocalFavorites(MethodContext oCtx) throws Exception
  {
          User oUser = getLoginUser();
          // 取账号
          final int iAccountId = oCtx.getValue("AccountId", 0);
          final Account oAccount = Account.findById(iAccountId);
          if (oAccount == null) {
                  throw new WCMException("账号不存在！[ID=" + iAccountId + "]");
          }
  
          // 判断用户权限
          if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
                  throw new WCMException("您对该账号没有操作权限！[ID=" + iAccountId + "]");
          }
  
          final int iPageIndex = oCtx.getValue("PageIndex", 1);
          final int iPageSize = oCtx.getValue("PageSize", 10);
          // 查询关键字
          String _sSearchContent = oCtx.getValue("SearchContent");
          // The keyword goes in under the key "sSearchContent". When SearchContent is absent the
          // value is null, and how that is handled is left to the manager.
          final Map<String, String> oParams = new HashMap<String, String>();
          oParams.put("sSearchContent", _sSearchContent);
          // A fresh manager is built on every call, independent of the factory-created
          // m_oSCMFavoriteMgr.
          SCMLocalFavoriteMgr  oSCMLocalFavoriteMgr = new SCMLocalFavoriteMgr();
          LocalFavoriteWrapper oLocalFavoriteWrapper = oSCMLocalFavoriteMgr.queryLocalFavorites(iAccountId,iPageIndex,iPageSize,oParams);
          return oLocalFavoriteWrapper;
  }
  /**
   * 获取本地收藏的一条微内容
   * <br>
   * API规格：<br>
   * <b>传入参数:</b> <br>
   * <li> <b>AccountId</b> <i>(Integer,必填)</i> : 账号</li>
   * <li> <b>LocalFavoriteId</b> <i>(Integer,选填)</i> : 本地收藏的ID</li>
   * <br>
   * <b>返回结果:</b> <br>
   * <br>
   * <b>Service定义：</b><br>
   * <br>
   * <li>id: findLocalFavoriteById</li>
   * <li>类型: SelfDefined类型</li>
   * <li>声明: com.calbedor.scm.service.SCMFavoriteServiceProvider</li>
   * @see com.calbedor.scm.persistent.LocalFavorite
   */
  public LocalFavorite findLocalFavoriteById(MethodContext oCtx) throws Exception
  {
          User oUser = getLoginUser();
          // 取账号
          final int iAccountId = oCtx.getValue("AccountId", 0);
          final Account oAccount = Account.findById(iAccountId);
          if (oAccount == null) {
                  throw new WCMException("账号不存在！[ID=" + iAccountId + "]");
          }
  
          // 判断用户权限
          if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
                  throw new WCMException("您对该账号没有操作权限！[ID=" + iAccountId + "]");
          }
  
          // LocalFavoriteId defaults to 0 when absent, and is looked up like any other id.
          final int iLocalFavoriteId = oCtx.getValue("LocalFavoriteId", 0);
          LocalFavorite _oLocalFavorite = null;
          //查询本地收藏
          try {
               // A WCMException from the lookup is printed and swallowed, leaving the result null
               // rather than failing the call.
               _oLocalFavorite = LocalFavorite.findById(iLocalFavoriteId);
          } catch (WCMException e) {
              e.printStackTrace();
          }
          // 只返回属于该账号的本地收藏
          if (_oLocalFavorite != null && !isOfAccount(_oLocalFavorite, iAccountId)) {
              // A row belonging to another account is hidden by returning null, so callers cannot
              // tell it apart from a missing id.
              _oLocalFavorite = null;
          }
          // Returns null when the id is missing, the lookup failed, or the row belongs to another
          // account.
          return _oLocalFavorite;
    }	

  /**
   * 判断本地收藏是否属于指定账号
   * @param oLocalFavorite
   * @param iAccountId
   * @return
   */
  private boolean isOfAccount(final LocalFavorite oLocalFavorite, final int iAccountId) throws WCMException
  {
          // Comparing as trimmed strings works whether ACCOUNTID comes back as Integer, Long or
          // String. For example, account 12 and a property of 12L both become "12" and match; a
          // null property gives false.
          final Object oValue = oLocalFavorite.getProperty("ACCOUNTID");
          return oValue != null && String.valueOf(iAccountId).equals(String.valueOf(oValue).trim());
  }
    
}
