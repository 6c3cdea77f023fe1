/*
 * Extends the cache manager contract with a lookup of a User by a string name.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.support.cache.ICacheMgr;

public interface IUserCacheMgr extends ICacheMgr
{
	public User _getUserByName(String s);
}
