/*
 * Contract for per-user favorites of persistent objects: build a query filter selecting one user's
 * favorites of a given class, and add or remove a single favorite.
 */
package com.calbedor.gov.editorcenter.favorite;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 收藏夹管理接口
 */
public interface IWCMFavoriteMgr
{
	public WCMFilter makeQueryBaseObjFilter(User _user, Class<?> _c)throws Exception;

	public void addFavorite(User _user, BaseObj _instance )throws Exception;
	
	public void removeFavorite(User _user, BaseObj _instance)throws Exception;
	
}
