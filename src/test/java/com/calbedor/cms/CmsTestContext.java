package com.calbedor.cms;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.support.cache.CacheServer;

/**
 * Test support: the caches started and a user logged in to the thread's context, as the cms tests
 * need them behind the licence check (after DBManagerStarter.start()); and both ended again.
 */
public class CmsTestContext {
	/**
	 * The caches start before the user goes on the thread's context, and logout undoes both in
	 * reverse order.
	 */
	public static void login(User _oUser) throws Exception {
		((CacheServer) DreamFactory.createObjectById("CacheServer")).startup();
		ContextHelper.initContext(_oUser);
	}

	/** The user named, found once the caches run. */
	public static void login(String _sUserName) throws Exception {
		((CacheServer) DreamFactory.createObjectById("CacheServer")).startup();
		// findByName runs only after the caches are started.
		ContextHelper.initContext(User.findByName(_sUserName));
	}

	public static void logout() throws Exception {
		// The context is cleared before the caches it was built on are shut down.
		ContextHelper.clear();
		((CacheServer) DreamFactory.createObjectById("CacheServer")).shutdown();
	}
}
