/*
 * Extends the cache manager contract with a method returning the administrator users as a Users
 * collection.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

public interface IAdministratorCacheMgr extends ICacheMgr
{
	public Users getAdminUsers() throws WCMException;
}
