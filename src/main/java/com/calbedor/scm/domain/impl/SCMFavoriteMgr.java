/*
 * Performs favorite operations (add, remove and paged listing) for an account on its social
 * platform. Each method builds the platform's favorite manager from the account's OAuth data and
 * platform name, then delegates. Post ids and paging values are passed through without local
 * checks.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.scm.domain.ISCMFavoriteMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.IFavoriteMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.OAuth;

import java.util.Map;

public class SCMFavoriteMgr implements ISCMFavoriteMgr{

	public Favorite createFavorite(Account oAccount, String sMicroContentID) throws Exception {
		IFavoriteMgr oFavoriteMgr = getFavoriteMgrByAccount(oAccount);
		Favorite oFavorite = oFavoriteMgr.createFavorite(sMicroContentID);
		return oFavorite;
	}

	public boolean destroyFavorite(Account oAccount, String sMicroContentID) throws Exception {
		IFavoriteMgr oFavoriteMgr = getFavoriteMgrByAccount(oAccount);
		boolean bSucessful = oFavoriteMgr.destroyFavorite(sMicroContentID);
		return bSucessful;
	}

	public FavoriteWrapper getFavorites(Account oAccount, int nPage,int nPageSize, Map oMap) throws Exception {
		IFavoriteMgr oFavoriteMgr = getFavoriteMgrByAccount(oAccount);
		ExtraParams oExtraParams = null;
		// A null map leaves the extra parameters null, while an empty map is still wrapped.
		if(oMap != null){
			oExtraParams = new ExtraParams();
			oExtraParams.setParams(oMap);
		}
		FavoriteWrapper oFavoriteWrapper = oFavoriteMgr.getFavorites(nPage, nPageSize, oExtraParams);
		return oFavoriteWrapper;
	}
	
	private IFavoriteMgr getFavoriteMgrByAccount(Account oAccount)throws Exception{
		// A null account is rejected before any platform manager is created, so every public
		// method fails early on it.
		if(oAccount == null)
			throw new Exception("指定的账号为空！");
		OAuth oAuth = OAuthObjUtil.constructOAuth(oAccount);
		String sPlatform = oAccount.getPlatform();
		IFavoriteMgr oFavoriteMgr = PlatformFactory.createFavoriteMgr(sPlatform, oAuth);
		return oFavoriteMgr;
	}

}
