// Stands in for the favorite manager interface of the social-content server's client library (com.calbedor.scm.sdk).
package com.calbedor.scm.sdk;

import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;

/**
 * Favorites of one authorised account on one platform.
 */
public interface IFavoriteMgr {

	public Favorite createFavorite(String sMicroContentId) throws Exception;

	public boolean destroyFavorite(String sMicroContentId) throws Exception;

	public FavoriteWrapper getFavorites(int nPageIndex, int nPageSize, ExtraParams params) throws Exception;
}
