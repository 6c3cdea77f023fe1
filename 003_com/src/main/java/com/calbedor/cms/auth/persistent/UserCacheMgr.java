/*
 * Keeps an LRU cache of User objects keyed by lower-cased user name, filled on demand from the
 * database and kept in step by the add, delete and modify notifications. Every read and write goes
 * through getUserNameCache, which builds the container lazily, so callers need not call init
 * first. clear drops the container, and the next access rebuilds it with the system user stored
 * under "system". Cache failures are logged rather than thrown, except on removal.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;
import org.aton.cache.LRUCacheContainer;

public class UserCacheMgr implements IUserCacheMgr {
	private static Logger s_logger = Logger.getLogger(UserCacheMgr.class);

	/**
	 * Null until first use and again after clear; getUserNameCache recreates it.
	 */
	private LRUCacheContainer m_lruUserNameCache = null;
	/**
	 * Size limit handed to the container when it is built; being public and non-final, a new value
	 * only takes effect at the next initialisation.
	 */
	public static int MAX_USERNAME_CACHE_SIZE = 52000;

	/**
	 * Returns null for a null or empty name, for an unknown user or on a load failure. A cache
	 * miss falls through to loadByName, which caches its hit. Lower-casing first matches the key
	 * form of every put, so "Admin" and "admin" share one entry.
	 */
	public User _getUserByName(String userName) {
		if (userName == null || userName.length() == 0) {
			return null;
		}
		User user = null;
		userName = userName.toLowerCase();
		try {
			user = (User) getUserNameCache().get(userName);
		} catch (WCMException wcme) {
			s_logger.error(I18NMessage.get(UserCacheMgr.class,
					"UserCacheMgr.label1", "启动用户名缓冲出现异常！"), wcme);
		}
		if (user == null) {
			try {
				user = loadByName(userName);
			} catch (Exception ne) {
				s_logger.error("get user[" + userName + "] from db error!", ne);
				return null;
			}
		}

		return user;
	}

	/**
	 * Null users are ignored, and if the cache cannot be obtained the user simply stays uncached.
	 */
	protected void addUserToNameCache(User user) {
		if (user == null) {
			return;
		}
		try {
			String name = user.getName();
			// 缓冲中的用户名统一为小写
			getUserNameCache().put(name == null ? null : name.toLowerCase(), user);
		} catch (WCMException wcme) {
			s_logger.error(I18NMessage.get(UserCacheMgr.class,
					"UserCacheMgr.label2",
					"获取缓冲对象出现异常导致添加缓冲失败！"), wcme);
		}
	}

	/**
	 * Unlike the add path, a null user is rejected with a WCMException, and cache errors reach the
	 * caller.
	 */
	protected void removeUserFromNameCache(User user) throws WCMException {
		if (user == null) {
			throw new WCMException(10,
					I18NMessage.get(UserCacheMgr.class,
							"UserCacheMgr.label3", "指定的用户无效!"));
		}
		String name = user.getName();
		getUserNameCache().remove(name == null ? null : name.toLowerCase());
	}

	/**
	 * Returns at once when the container exists, so repeated init calls keep the current entries.
	 */
	protected void initUserNameCache() throws WCMException {
		if (m_lruUserNameCache != null) {
			return;
		}
		s_logger.info(I18NMessage.get(UserCacheMgr.class,
				"UserCacheMgr.label4", "正在初始化用户名缓冲..."));
		m_lruUserNameCache = new LRUCacheContainer();

		int maxSize = MAX_USERNAME_CACHE_SIZE;
		if (maxSize < UserCacheMgr.MAX_USERNAME_CACHE_SIZE) {
			maxSize = (int) (maxSize * 1.5);
			if (maxSize > UserCacheMgr.MAX_USERNAME_CACHE_SIZE) {
				maxSize = UserCacheMgr.MAX_USERNAME_CACHE_SIZE;
			}
		}

		m_lruUserNameCache.setMaxSize(maxSize);

		// The field is already set, so getUserNameCache returns it without re-entering this
		// method, and the system entry is present after each initialisation.
		getUserNameCache().put("system", User.getSystem());

		s_logger.info(I18NMessage.get(UserCacheMgr.class,
				"UserCacheMgr.label5", "初始化用户名缓冲完成"));
	}

	protected void clearUserNameCache() {
		if (m_lruUserNameCache == null) {
			return;
		}

		s_logger.info(I18NMessage.get(UserCacheMgr.class,
				"UserCacheMgr.label6", "正在清空用户名缓冲..."));

		m_lruUserNameCache.clear();
		// Setting the field to null, not just emptying it, makes the next access build a fresh
		// container with the current size limit and the system entry.
		m_lruUserNameCache = null;
		s_logger.info(I18NMessage.get(UserCacheMgr.class,
				"UserCacheMgr.label7", "正在清空用户名缓冲完成！"));
	}

	private User loadByName(String name) throws WCMException {
		WCMFilter filter = new WCMFilter("", "UserName=?", "", "", 1);

		filter.addSearchValues(name);

		if (s_logger.isDebugEnabled()) {
			s_logger.debug("Cache不够，需要重新读取用户[" + name + "]信息！");
			s_logger.debug(filter.toSQL());
		}

		// Only the first row is used, and it is cached under its own lower-cased name.
		Users users = Users.openWCMObjs(null, filter);
		if (users.isEmpty()) {
			return null;
		}

		User user = (User) users.getAt(0);
		getUserNameCache().put(user.getName().toLowerCase(), user);
		return user;
	}// end loadByName()

	public void notifyOnAddObj(BaseObj obj) {
		addUserToNameCache((User) obj);
	}

	public void notifyOnDelObj(BaseObj obj, int type) throws WCMException {
		removeUserFromNameCache((User) obj);
	}

	public void notifyOnModifyObj(BaseObj obj, int type) throws WCMException {
		// When the user name changed, the entry under the name the object now reports is dropped
		// instead of refreshed, so the next lookup reloads it from the database.
		if (obj.isChangeProperty("USERNAME")) {
			removeUserFromNameCache((User) obj);
		} else {
			addUserToNameCache((User) obj);
		}
	}

	public boolean init() throws WCMException {
		initUserNameCache();
		return true;
	}

	public void clear() {
		clearUserNameCache();
	}

	/**
	 * clear must come first: it sets the container to null, and without that init would return
	 * early and keep the old entries.
	 */
	public boolean reinit() throws WCMException {
		clear();
		return init();
	}

	protected LRUCacheContainer getUserNameCache() throws WCMException {
		if (m_lruUserNameCache == null) {
			initUserNameCache();
		}
		return m_lruUserNameCache;
	}
}
