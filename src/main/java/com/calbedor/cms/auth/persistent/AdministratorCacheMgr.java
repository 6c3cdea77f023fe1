/*
 * Keeps the ids of administrator users (users holding role 1) in a shared cache as one id-list
 * string, keyed by the class name. getAdminUsers loads this entry lazily and rebuilds a Users
 * collection from the ids. Role-user add and delete events patch the list by reading it, changing
 * it and writing the whole string back. reinit clears the key before init, because initAdminUsers
 * does nothing while the key exists.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 管理员缓冲管理器
 */
public class AdministratorCacheMgr implements IAdministratorCacheMgr {
	/**
	 * Logger for this class
	 */
	private static Logger s_logger = Logger
			.getLogger(AdministratorCacheMgr.class);

	/**
	 * Only filled by initAdminUsers; reads go through the cache, not through this field.
	 */
	private Users m_oAdminUsers; // 管理员的集合

	/**
	 * Obtained from DreamFactory under the id "cache" and shared by every instance because it is
	 * static.
	 */
	private static Cache cache = (Cache) DreamFactory.createObjectById("cache");

	public AdministratorCacheMgr() {
	}

	/**
	 * 事件处理方法
	 * 
	 * @param _oObjAdded
	 *            添加的对象
	 * @throws WCMException
	 */
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		RoleUser aRoleUser = (RoleUser) _oObjAdded;
		if (aRoleUser.getRoleId() == 1) // 管理员为角色1
			addAdminToAdminUsers(User.findById(aRoleUser.getUserId()));
	}

	/**
	 * 事件处理方法
	 * 
	 * @param _oObjDeleted
	 *            要删除的对象
	 * @param _nEventType
	 *            事件类型
	 * @throws WCMException
	 */
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException {
		RoleUser aRoleUser = (RoleUser) _oObjDeleted;
		if (aRoleUser.getRoleId() == 1) // 管理员为角色1
			removeAdminFromAdminUsers(User.findById(aRoleUser.getUserId()));
	}

	/**
	 * 事件处理方法
	 * 
	 * @param _oObjModified
	 *            修改的对象
	 */
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) {
	}

	/**
	 * 获取所有管理员的集合
	 * 
	 * @return Users
	 */
	public Users getAdminUsers() throws WCMException {
		// On a miss, initAdminUsers fills the key first, so the following get finds a value.
		if(!cache.exists(getKey()))
		{
			initAdminUsers();
		}
		String _sIds = (String)cache.get(getKey());
		Users users = Users.findByIds(User.getSystem(), _sIds);
		return users;
	}

	public boolean init() throws WCMException {
		initAdminUsers();
		return true;
	}

	public boolean reinit() throws WCMException {
		clear();
		return init();
	}

	public void clear() {
		clearAdminUsers();
	}

	// ---------------- protected内部函数与功能函数的实现 -------------------------
	/*
	 * 初始化管理员信息
	 */
	protected void initAdminUsers() throws WCMException {
		if(cache.exists(getKey()))
		{
			return;
		}
		s_logger.info(I18NMessage.get(AdministratorCacheMgr.class,
            "AdministratorCacheMgr.label1", "正在初始化管理员缓冲..."));
		// 把所有的管理员的信息filler出来存放起来先
		WCMFilter aFilter = new WCMFilter("WCMRoleUser", "RoleId=1", "", "UserId");
		m_oAdminUsers = Users.openWCMObjs(User.getSystem(), aFilter);
		 String _sIds = m_oAdminUsers.getIdListAsString();
		cache.set(getKey(),_sIds);
		s_logger.info(I18NMessage.get(AdministratorCacheMgr.class,
            "AdministratorCacheMgr.label2", "初始化管理员缓冲完成！"));
	}

	/**
	 * The key is the fully qualified class name, so all instances share one cache entry.
	 */
	private String getKey() {		
		return AdministratorCacheMgr.class.getName();
	}

	protected void clearAdminUsers() {
		if(!cache.exists(getKey()))
		{
			return;
		}
		s_logger.info(I18NMessage.get(AdministratorCacheMgr.class,
            "AdministratorCacheMgr.label3", "正在清空管理员缓冲..."));
		cache.clear(getKey());
		s_logger.info(I18NMessage.get(AdministratorCacheMgr.class,
            "AdministratorCacheMgr.label4", "清空管理员缓冲完成!"));		
	}

	protected void removeAdminFromAdminUsers(User _admin) throws WCMException {
		// A null user leaves the cached list untouched.
		if (_admin == null)
			return;
		Users users = getAdminUsers();
		users.remove(_admin, false);
		String _sIds = users.getIdListAsString();			
		cache.set(getKey(), _sIds);
	}

	protected void addAdminToAdminUsers(User _admin) throws WCMException {
		if (_admin == null)
			return;
		Users users = getAdminUsers();
		// Users already in the list are skipped, so a repeated add event does not duplicate an id.
		if (users.indexOf(_admin) != -1)
			return;
		users.addElement(_admin);
        String _sIds = users.getIdListAsString();			
        cache.set(getKey(),_sIds);
		
	}
}
