/*
 * Keeps User objects in an LRU cache keyed by lower-cased user name, so that name lookups usually
 * avoid the database. The cache is built lazily by getUserNameCache, which loads every user plus
 * the system user on first use. A lookup that misses falls back to a one-row query, and loadByName
 * caches whatever it finds. Add, delete and rename notifications keep the cache in step, and clear
 * drops it so the next access rebuilds it.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;
import org.aton.cache.LRUCacheContainer;

/*
 * 用来管理缓冲用户的管理器<br>
 */
public class UserCacheMgr implements IUserCacheMgr {

	private static Logger s_logger = Logger.getLogger(UserCacheMgr.class);

	/**
	 * A null value means the cache is not built yet; getUserNameCache builds it on demand and
	 * clearUserNameCache sets it back to null.
	 */
	private LRUCacheContainer m_lruUserNameCache = null;
	
	/**
	 * Read only when the cache is built, so a change takes effect after the next clear or reinit.
	 */
	public static int MAX_USERNAME_CACHE_SIZE = 52000;
	
	public User _getUserByName(String strName) {
		if (strName == null || strName.length()==0)
			return null;
		User oUser = null;
		// Lower-cased to match the keys stored by initUserNameCache and loadByName, e.g. "Admin"
		// is looked up as "admin".
		strName = strName.toLowerCase();

		try {
			// The first call may trigger a full cache build; if that fails, the error is logged
			// and the lookup still goes to the database.
			oUser = (User) getUserNameCache().get(strName);
		} catch(WCMException e) {
			s_logger.error(I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label1","启动用户名缓冲出现异常！"), e);
		}
		if (oUser == null) {
			try {
				oUser = loadByName(strName);
			} catch (Exception e) {
				s_logger.error("get user["+strName+"] from db error!",e);
				// A database error returns null, the same result as an unknown name.
				return null;
			}			
		}
		return oUser;
	}

	protected void addUserToNameCache(User oUser) {
		if (oUser == null)
			return;

		try {
			getUserNameCache().put(oUser.getName(), oUser);
		} catch (WCMException e) {
			s_logger.error(I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label2","获取缓冲对象出现异常导致添加缓冲失败！"), e);
		}
	}

	protected void removeUserFromNameCache(User oUser) throws WCMException {
		if (oUser == null)
			throw new WCMException(10, I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label3","指定的用户无效!"));
		// Unlike addUserToNameCache, a null user here is an error rather than being ignored.
		getUserNameCache().remove(oUser.getName().toLowerCase());
	}

	/**
	 * 初始化用户名缓冲
	 */
	protected void initUserNameCache() throws WCMException {
		// Makes repeated init calls no-ops while a cache exists.
		if (m_lruUserNameCache != null)
			return;

		s_logger.info(I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label4","正在初始化用户名缓冲..."));

		// The field is assigned before the loop, so the getUserNameCache calls inside it return
		// this instance instead of starting another build.
		m_lruUserNameCache = new LRUCacheContainer();
		Users oAllUsers = Users.openWCMObjs(null, null);

		// 设置用户缓冲的大小
		int iSize = MAX_USERNAME_CACHE_SIZE;
		if (iSize < MAX_USERNAME_CACHE_SIZE) {
			iSize = (int) (iSize * 1.5);
			if (iSize > MAX_USERNAME_CACHE_SIZE)
				iSize = MAX_USERNAME_CACHE_SIZE;
		}
		// The maximum size is set before filling, so the limit already applies while all users are
		// loaded.
		m_lruUserNameCache.setMaxSize(iSize);

		User oUser = null;
		for (int iLoop = 0; iLoop < oAllUsers.size(); iLoop++) {
			oUser = (User) oAllUsers.getAt(iLoop);
			if (oUser != null) {
				getUserNameCache().put(oUser.getName().toLowerCase(), oUser);
			}
		}
		
		// 添加一个默认系统用户
		getUserNameCache().put("system",User.getSystem());
		
		s_logger.info(I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label5","初始化用户名缓冲完成"));
	}

	protected void clearUserNameCache() {
		if (m_lruUserNameCache == null)
			return;

		s_logger.info(I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label6","正在清空用户名缓冲..."));
		m_lruUserNameCache.clear();
		// Setting the field to null forces the next getUserNameCache call to rebuild from the
		// database.
		m_lruUserNameCache = null;
		s_logger.info(I18NMessage.get(UserCacheMgr.class,"UserCacheMgr.label7","正在清空用户名缓冲完成！"));
	}

	/*
	 * 根据用户名装载用户信息
	 */
	private User loadByName(String strName) throws WCMException {
		WCMFilter oFilter = new WCMFilter("" , "UserName=?" , "" , "", 1);
		oFilter.addSearchValues(strName);

		if (s_logger.isDebugEnabled()) {
			s_logger.debug("Cache不够，需要重新读取用户["+strName+"]信息！");
			s_logger.debug(oFilter.toSQL());
		}

		Users oTmpUser = Users.openWCMObjs(null,oFilter);
		// Unknown names are not cached, so each lookup for one queries the database again.
		if (oTmpUser.isEmpty())
			return null;
		
		User oUser =(User) oTmpUser.getAt(0);
		getUserNameCache().put(oUser.getName().toLowerCase(), oUser);
		return oUser;
	}

	/**
	 * 通知管理器，系统中有对象被添加，缓冲管理器应该根据这些通知进行及时更新缓冲
	 * 
	 * @param oObject
	 *            用户添加的对象
	 */
	public void notifyOnAddObj(BaseObj oObject) {
		addUserToNameCache((User) oObject);
	}

	/**
	 * 通知管理器，系统中有对象被删除，缓冲管理器应该根据这些通知进行及时更新缓冲
	 * 
	 * @param oObject
	 *            用户删除的对象
	 */
	public void notifyOnDelObj(BaseObj oObject, int nEventType) throws WCMException {
		removeUserFromNameCache((User) oObject);
	}

	/**
	 * 通知管理器，系统中有对象被修改，缓冲管理器应该根据这些通知进行及时更新缓冲
	 * 
	 * @param oObject
	 *            用户修改的对象
	 */
	public void notifyOnModifyObj(BaseObj oObject, int nEventType) throws WCMException {
		// 如果没有修改用户名,则跳过
		if (oObject.isChangeProperty("USERNAME") == false)
			return;
		
		// 用户名修改则从cache中删除
		removeUserFromNameCache((User) oObject);
	}

	/**
	 * 配置管理器，让管理器在系统启动之后，初始化这个管理器的内容
	 * 
	 * @return 是否初始化成功
	 */
	public boolean init() throws WCMException {
		// Always reports true; any failure comes out as a WCMException instead.
		initUserNameCache();
		return true;
	}

	/**
	 * 释放管理器占用的资源和缓冲,系统对管理器进行重新初始化
	 */
	public void clear() {
		clearUserNameCache();
	}

	/**
	 * 重新初始化管理器，以清空其中的缓冲
	 * 
	 * @return 是否初始化成功
	 */
	public boolean reinit() throws WCMException {
		// Clearing first is required, because initUserNameCache returns at once while a cache
		// exists.
		clear();
		return init();
	}
	
	
	protected LRUCacheContainer getUserNameCache() throws WCMException
	{
		if(m_lruUserNameCache == null)
			initUserNameCache();
		
		return m_lruUserNameCache;
	}
}
