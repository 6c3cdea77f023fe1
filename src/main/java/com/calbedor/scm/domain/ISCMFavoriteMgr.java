package com.calbedor.scm.domain;

import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import java.util.Map;

/**
 * Domain manager, answered by SCMFavoriteMgr (bean id "ISCMFavoriteMgr").
 */
public interface ISCMFavoriteMgr {

	public Favorite createFavorite(Account oAccount, String sMicroContentID) throws Exception;

	public boolean destroyFavorite(Account oAccount, String sMicroContentID) throws Exception;

	public FavoriteWrapper getFavorites(Account oAccount, int nPage,int nPageSize, Map oMap) throws Exception;
}
