/*
 * Handles favorite requests for a social-media account and keeps local copies of favorited
 * content. Each public method reads AccountId from the method context, requires the account to
 * exist and the logged-in user to hold right 44 on it, then either calls the favorite manager
 * built by DreamFactory or works on XWCMLOCALFAVORITE rows. Creating a remote favorite also stores
 * the content locally, together with the reposted original when there is one. Destroying a remote
 * favorite removes those rows. A stored original is marked with -2 in RETWEETEDORIGINALID, so
 * lookups by account and content id skip it; the reposting row holds the original's local id, or
 * -1 when there is no original.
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
 * 收藏事件相应处理功能类
 *
 */
public class SCMFavoriteServiceProvider implements
		ISelfDefinedServiceProvider {
	
	/** 收藏管理操作类 */
	private ISCMFavoriteMgr m_oSCMFavoriteMgr = null;

	/** 本地收藏默认转发微博的微内容id*/
	private static final int  DEFAULT_LOCALFAVORITE_WB_ID = -1;
	/** 被转发的原微内容在本地收藏中的标记值*/
	public static final int DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID = -2;

	
	
	/**
	 * 构造器
	 */
	public SCMFavoriteServiceProvider() {
		super();
		// Every remote create, destroy and list call goes through this one manager, so the factory
		// must be able to build the object registered as "ISCMFavoriteMgr" when the provider is
		// constructed.
		m_oSCMFavoriteMgr = (ISCMFavoriteMgr) DreamFactory
				.createObjectById("ISCMFavoriteMgr");
	}	

	/**
	 * 创建收藏
	 */
	public Favorite createFavorite(MethodContext _oContext)
			throws Throwable {
		User oCurrUser = getLoginUser();

    	// 检查账户id
		int nAccountId = _oContext.getValue("AccountId", 0);
		// An AccountId of 0 (the default when the parameter is absent) or an unknown id fails here
		// with an exception. Every public method repeats this check and the right-44 check before
		// doing anything.
		Account oAccount = Account.findById(nAccountId);
		if (oAccount == null) throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		if (!SCMAuthServer.hasRight(oCurrUser, oAccount, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
    	
		// 微内容id
		String sMicroContentId = _oContext.getValue("MicroContentId");
		
		
		Favorite oFavorite = null;
		// The remote favorite is created first; the local copy is derived from what the manager
		// returns.
		oFavorite = m_oSCMFavoriteMgr.createFavorite(oAccount,sMicroContentId);
		// A local copy is written only when the result carries content with an id. A null result
		// is returned to the caller as is, with nothing stored locally.
		if(null!=oFavorite && null!=oFavorite.getMicroContent() && null!=oFavorite.getMicroContent().getId()){
			// The duplicate check uses the request's MicroContentId, while the stored row takes
			// its id from the returned content, so both are expected to be the same value.
			createLocalFavorite(oAccount.getId(),sMicroContentId,oFavorite,oCurrUser);
		}
		return oFavorite;
	}

	/**
	 * 销毁收藏
	 */
	public boolean destroyFavorite(MethodContext _oContext)
			throws Throwable {
		User oCurrUser = getLoginUser();

    	// 检查账户id
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccount = Account.findById(nAccountId);
		if (oAccount == null) throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		if (!SCMAuthServer.hasRight(oCurrUser, oAccount, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
    	
		// 处理id
		String sMicroContentId = _oContext.getValue("MicroContentId");
		boolean bDestroyFavoriteOk = false;
		
		// Local rows are removed only after the remote destroy reports true; a false result leaves
		// any local copies in place.
		bDestroyFavoriteOk = m_oSCMFavoriteMgr.destroyFavorite(oAccount,sMicroContentId);
		if(bDestroyFavoriteOk){
			destoryLocalFavorite(nAccountId,sMicroContentId,oCurrUser);
		}
		return bDestroyFavoriteOk;
	}

	/**
	 * 获取收藏微内容
	 */
	public FavoriteWrapper getFavorites(MethodContext _oContext)
			throws Throwable {
		User oCurrUser = getLoginUser();
		// 检查账户id
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetFavorites = Account.findById(nAccountId);
		if (oAccountToGetFavorites == null) throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetFavorites, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
		
		// 获取分页属性，默认值分别为1,10
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		// Page index and size default to 1 and 10, and all request parameters are passed through
		// to the manager for further filtering.
		int nPageSize = _oContext.getValue("PageSize", 10);

		return m_oSCMFavoriteMgr.getFavorites(oAccountToGetFavorites,nPageIndex, nPageSize,
					_oContext.getParams());
	}

	/**
	 * 获取登录用户
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Joins the items' string forms with commas. For example, [a, b] builds "a,b," and the
	 * trailing comma is cut to give "a,b". A null list or an empty list both give "".
	 */
	private String getStringFromStringList(List _oList) {
		if (_oList == null)
			return "";
		String sResult = "";
		StringBuffer sb = new StringBuffer();
		int len = _oList.size();
		for (int i = 0; i < len; i++)
			sb.append(_oList.get(i)).append(",");
		if (sb.length() > 0)
			sResult = sb.substring(0, sb.length() - 1);
		return sResult;
	}

	
	/**
	 * 创建本地收藏微内容
	 */
	private void createLocalFavorite(int _nAccountId, String _sMicroContentId,
			Favorite _oFavorite, User _oCurrUser) throws WCMException {

		// Matches the favorite's own row for this account and content, but not stored originals
		// (RETWEETEDORIGINALID = -2). If such a row already exists, or the query returns null,
		// nothing is written, so a repeated favorite does not duplicate local rows.
		WCMFilter oFilter = new WCMFilter("XWCMLOCALFAVORITE",
				"ACCOUNTID=? and MICROCONTENTID=? and RETWEETEDORIGINALID<>?", "", "");
		oFilter.addSearchValues(_nAccountId);
		oFilter.addSearchValues(_sMicroContentId);
		oFilter.addSearchValues(SCMFavoriteServiceProvider.DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID);
		LocalFavorites oLocalFavorites = LocalFavorites.openWCMObjs(
				_oCurrUser, oFilter);
		// 如果本地不存在则创建
		if (null != oLocalFavorites && 0 == oLocalFavorites.size()) {
			LocalFavorite oLocalFavorite = null;
			Date oDate = _oFavorite.getFavoriteTime();
			MicroContent oMicroContent = _oFavorite.getMicroContent();
			if (null != oMicroContent) {
				// Stays -1 when the content is not a repost, which tells destoryLocalFavorite that
				// there is no stored original to delete.
				int nRetweetedWBId = SCMFavoriteServiceProvider.DEFAULT_LOCALFAVORITE_WB_ID;
				// 收藏的是别人转发的微内容：先保存原内容,获取其ID
				if (null != oMicroContent.getRetweetedMicroContent()) {
					MicroContent oRetweetedMicroContent = oMicroContent
							.getRetweetedMicroContent();
					// The original is stored before the reposting row because its generated id is
					// needed for that row's RETWEETEDORIGINALID.
					LocalFavorite oRetweetedLocalFavorite = new LocalFavorite();
					oRetweetedLocalFavorite
							.setMicroContentId(oRetweetedMicroContent.getId());
					oRetweetedLocalFavorite.setContent(oRetweetedMicroContent
							.getContent());
					oRetweetedLocalFavorite
							.setThumbnailPics(this
									.getStringFromStringList(oRetweetedMicroContent
											.getThumbnailPics()));
					oRetweetedLocalFavorite.setBMiddlePics(this
							.getStringFromStringList(oRetweetedMicroContent
									.getBmiddlePics()));
					oRetweetedLocalFavorite
							.setOriginalPics(this
									.getStringFromStringList(oRetweetedMicroContent
											.getOriginalPics()));
					oRetweetedLocalFavorite.setIsRetweeted(oRetweetedMicroContent
							.isRetweeted());
					// The -2 marker hides this row from the account/content filters used for the
					// duplicate check and for deletion, so it is only reached through the
					// reposting row's link.
					oRetweetedLocalFavorite
							.setRetweetedOriginalId(SCMFavoriteServiceProvider.DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID);
					oRetweetedLocalFavorite.setSource(oRetweetedMicroContent
							.getSource());
					oRetweetedLocalFavorite.setAccountId(_nAccountId);
					// ----------------------收藏时间和发布时间----

					if (null != oDate) {
						// The original has no favorite time of its own, so it gets the time of the
						// outer favorite, the same time the reposting row gets below.
						oRetweetedLocalFavorite.setFavoriteTime(new CMyDateTime(
								oDate.getTime()));
					}

					if (null != oRetweetedMicroContent.getCreateDate())
						oRetweetedLocalFavorite
								.setCreateTime(new CMyDateTime(
										oRetweetedMicroContent.getCreateDate()
												.getTime()));

					// ---------------------------------------------------------------------
					if (null != oRetweetedMicroContent.getUser()) {
						MicroUser oUser = oRetweetedMicroContent.getUser();
						oRetweetedLocalFavorite.setCrUserId(oUser.getId());
						oRetweetedLocalFavorite.setCrUserName(oUser.getName());
						oRetweetedLocalFavorite.setCrUserPic(oUser.getHead());
						oRetweetedLocalFavorite.setDescription(oUser
								.getDescription());
						oRetweetedLocalFavorite.setProvinceCode(oUser
								.getProvinceCode());
						oRetweetedLocalFavorite.setCityCode(oUser.getCityCode());
						oRetweetedLocalFavorite.setLocation(oUser.getLocation());
						oRetweetedLocalFavorite.setIsFollowMe(oUser.isFollowMe());
						oRetweetedLocalFavorite
								.setIsFollowing(oUser.isFollowing());
						oRetweetedLocalFavorite.setIsVIP(oUser.getIsVip());
						oRetweetedLocalFavorite.setIsMale(oUser.isMale());
					}
					// Inserted with the caller's user so that getId() on the next line returns the
					// newly assigned id.
					oRetweetedLocalFavorite.insert(_oCurrUser);
					nRetweetedWBId = oRetweetedLocalFavorite.getId();
				}

				oLocalFavorite = new LocalFavorite();
				oLocalFavorite.setMicroContentId(oMicroContent.getId());
				oLocalFavorite.setContent(oMicroContent.getContent());
				oLocalFavorite.setThumbnailPics(this
						.getStringFromStringList(oMicroContent
								.getThumbnailPics()));
				oLocalFavorite.setBMiddlePics(this
						.getStringFromStringList(oMicroContent.getBmiddlePics()));
				oLocalFavorite
						.setOriginalPics(this.getStringFromStringList(oMicroContent
								.getOriginalPics()));
				oLocalFavorite.setIsRetweeted(oMicroContent.isRetweeted());
				// Either -1 or the local id of the original inserted just above.
				oLocalFavorite.setRetweetedOriginalId(nRetweetedWBId);
				oLocalFavorite.setSource(oMicroContent.getSource());
				oLocalFavorite.setAccountId(_nAccountId);
				// ----------------------收藏时间和发布时间

				if (null != oDate) {
					oLocalFavorite.setFavoriteTime(new CMyDateTime(oDate
							.getTime()));
				}

				if (null != oMicroContent.getCreateDate())
					oLocalFavorite.setCreateTime(new CMyDateTime(oMicroContent
							.getCreateDate().getTime()));
				// ---------------------------------------------------------------------
				if (null != oMicroContent.getUser()) {
					MicroUser oMicroUser = oMicroContent.getUser();

					oLocalFavorite.setCrUserId(oMicroUser.getId());
					oLocalFavorite.setCrUserName(oMicroUser.getName());
					oLocalFavorite.setCrUserPic(oMicroUser.getHead());
					oLocalFavorite.setDescription(oMicroUser.getDescription());
					oLocalFavorite.setProvinceCode(oMicroUser.getProvinceCode());
					oLocalFavorite.setCityCode(oMicroUser.getCityCode());
					oLocalFavorite.setLocation(oMicroUser.getLocation());
					oLocalFavorite.setIsFollowMe(oMicroUser.isFollowMe());
					oLocalFavorite.setIsFollowing(oMicroUser.isFollowing());
					oLocalFavorite.setIsVIP(oMicroUser.getIsVip());
					oLocalFavorite.setIsMale(oMicroUser.isMale());
				}
				// Saved with the current login user; in createFavorite this is the same user
				// passed in as _oCurrUser.
				oLocalFavorite.save(this.getLoginUser());
			}
		}
	}

	/**
	 * 删除本地收藏的内容
	 */
	private void destoryLocalFavorite(int _nAccountId, String _sMicroContentId,
			User _oCurrUser) throws WCMException {

		WCMFilter oFilter = new WCMFilter("XWCMLOCALFAVORITE",
				"ACCOUNTID=? and MICROCONTENTID=? and RETWEETEDORIGINALID<>?", "", "");
		oFilter.addSearchValues(_nAccountId);
		oFilter.addSearchValues(_sMicroContentId);
		oFilter.addSearchValues(SCMFavoriteServiceProvider.DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID);
		LocalFavorites oLocalFavorites = LocalFavorites.openWCMObjs(
				_oCurrUser, oFilter);
		// 如果本地存在则删除
		if (null != oLocalFavorites && oLocalFavorites.size() > 0) {
			// The link to the stored original is read from the first matched row before the rows
			// are removed, because it cannot be read afterwards. The property is cast to Long.
			long nRetweetedOriginalId = (Long) oLocalFavorites.getAt(0)
					.getProperty("RETWEETEDORIGINALID");
			// Deletes every matched row for this account and content; stored originals are not
			// among them because of the -2 filter.
			oLocalFavorites.removeAll(true);
			// 存在本地保存的被转发原文时一并删除
			if (SCMFavoriteServiceProvider.DEFAULT_RETWEETED_LOCALFAVORITE_WB_ID != nRetweetedOriginalId
					&& SCMFavoriteServiceProvider.DEFAULT_LOCALFAVORITE_WB_ID != nRetweetedOriginalId) {
				// Any value other than -1 or -2 is the local id of a stored original. For example,
				// 57 leads to findById(57) and that row is deleted; if the row is already gone,
				// nothing happens.
				LocalFavorite oMyLocalFavorite = LocalFavorite
						.findById((int) nRetweetedOriginalId);
				if (null != oMyLocalFavorite) {
					oMyLocalFavorite.delete(_oCurrUser);
				}
			}
		}
	}
	
	/**
	 * 删除本地收藏微内容
	 */
	public void deleteLocalFavorite(MethodContext _oContext) throws Exception {
		User oCurrUser = getLoginUser();

    	// 检查账户id
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccount = Account.findById(nAccountId);
		if (oAccount == null) throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		if (!SCMAuthServer.hasRight(oCurrUser, oAccount, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
    	
		// 微内容id
		String sMicroContentId = _oContext.getValue("MicroContentId");

		// Removes only the local copies; the remote favorite is not touched.
		destoryLocalFavorite(nAccountId, sMicroContentId, oCurrUser);
	}
	
	/**
	 * 本地收藏搜索
	 */
	public LocalFavoriteWrapper queryLocalFavorites(MethodContext _oContext)
			throws Exception {
		User oCurrUser = getLoginUser();
		// 检查账户id
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetFavorites = Account.findById(nAccountId);
		if (oAccountToGetFavorites == null) throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetFavorites, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
		
		// 获取分页属性，默认值分别为1,10
		int nPageIndex = _oContext.getValue("PageIndex", 1);
		int nPageSize = _oContext.getValue("PageSize", 10);
		// 搜索内容
		String sSearchContent = _oContext.getValue("SearchContent");
		// The search text goes to the manager under the key "sSearchContent" and is null when the
		// request has none. This manager is created for each call and takes the account id rather
		// than the Account object.
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("sSearchContent", sSearchContent);
		SCMLocalFavoriteMgr oLocalFavoriteMgr = new SCMLocalFavoriteMgr();
		LocalFavoriteWrapper oLocalFavoriteWrapper = oLocalFavoriteMgr
				.queryLocalFavorites(nAccountId, nPageIndex, nPageSize,
						extraParams);
		return oLocalFavoriteWrapper;
	}

	/**
	 * 根据id查找本地收藏
	 */
	public LocalFavorite findLocalFavoriteById(MethodContext _oContext)
			throws Exception {
		User oCurrUser = getLoginUser();
		// 检查账户id
		int nAccountId = _oContext.getValue("AccountId", 0);
		Account oAccountToGetFavorites = Account.findById(nAccountId);
		if (oAccountToGetFavorites == null) throw new WCMException("账号不存在！[ID=" + nAccountId + "]");
		if (!SCMAuthServer.hasRight(oCurrUser, oAccountToGetFavorites, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId + "]");
		
		// Defaults to 0 when the parameter is absent, which then goes to findById like any other
		// id.
		int nLocalFavoriteId = _oContext.getValue("LocalFavoriteId", 0);
		LocalFavorite oLocalFavorite = null;
		// A lookup failure is printed and treated as not found, so the method returns null instead
		// of throwing.
		try {
			oLocalFavorite = LocalFavorite.findById(nLocalFavoriteId);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		// 只返回属于该账号的本地收藏
		if (oLocalFavorite != null
				&& !String.valueOf(nAccountId).equals(
						String.valueOf(oLocalFavorite.getProperty("ACCOUNTID")))) {
			// Ownership is compared as strings so that a numeric ACCOUNTID of any boxed type
			// matches. For example, account 12 and a property of 12L both give "12". A row that
			// belongs to another account returns null, exactly like a missing row.
			return null;
		}
		return oLocalFavorite;
	}
	
}
