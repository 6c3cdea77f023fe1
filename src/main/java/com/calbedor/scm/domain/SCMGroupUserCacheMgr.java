/*
 * Keeps two in-memory maps of the link between SCM groups and users: one from a group id to the
 * users linked to it, and one from a user id to the groups that user belongs to. Both maps are
 * keyed by the decimal string of the id and are filled from the database by doStart, which runs
 * when init is called or on the first use through ensureCacheLoaded. Add, delete and modify events
 * for SCMGroupUser and SCMGroup objects update both maps in place. The query methods read the maps
 * first and fall back to the database on a miss, storing what they load.
 */
package com.calbedor.scm.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroupUser;
import com.calbedor.scm.persistent.SCMGroups;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SCMGroupUserCacheMgr implements ICacheMgr {

	private static Logger logger = Logger
			.getLogger(SCMGroupUserCacheMgr.class);
	/**
	 * SCMGroup - Users 角色缓存
	 */
	private Map<String, Users> m_hSCMGroupUsersCache = null;

	/**
	 * User - SCMGroups 角色缓存
	 */
	private Map<String, SCMGroups> m_hUserSCMGroupsCache = null;
	/**
	 * 最大缓存上限
	 */
	private static int MAX_CACHE_SIZE = 100;

	/**
	 * 清空缓存内容
	 */
	public synchronized void clear() {
		if (m_hSCMGroupUsersCache != null) {
			m_hSCMGroupUsersCache.clear();
			// Setting the field to null, not just emptying it, is what makes the next doStart or
			// ensureCacheLoaded rebuild the map from the database.
			m_hSCMGroupUsersCache = null;
		}

		if (m_hUserSCMGroupsCache != null) {
			m_hUserSCMGroupsCache.clear();
			m_hUserSCMGroupsCache = null;
		}
	}

	public boolean init() throws WCMException {
		return doStart();
	}

	public synchronized boolean reinit() throws WCMException {
		this.clear();
		return doStart();
	}

	private synchronized boolean doStart() throws WCMException {
		// Returns early only when both maps exist; if one was left null, only that one is rebuilt
		// below, and the other keeps its current entries.
		if (m_hSCMGroupUsersCache != null && m_hUserSCMGroupsCache != null)
			return true;

		if(logger.isDebugEnabled()){
			logger.debug("init SCMGroupUsersCache & UserSCMGroupsCache ....");
		}

		// 缓存SCMGroupUsers记录
		if (m_hSCMGroupUsersCache == null) {
			initSCMGroupUsersCache();
		}

		// 缓存UserSCMGroups记录
		if (m_hUserSCMGroupsCache == null) {
			initUsersSCMGroupsCache();
		}
		if(logger.isDebugEnabled()){
			logger.debug("SCMGroupUsersCache & UserSCMGroupsCache are inited....");
		}
		return true;
	}
	/**
	 * 缓存Users - SCMGroup关联表
	 */
	private void initUsersSCMGroupsCache() throws WCMException {
		// Selects only users that have at least one row in XWCMSCMGROUPUSER, so users without
		// groups get no entry here.
		Users users = Users.openWCMObjs(null, new WCMFilter("",
				"exists (select 1 from XWCMSCMGROUPUSER "
						+ " where XWCMSCMGROUPUSER.UserId = WCMUser.UserId)",
				""));
		Map m = new HashMap();
		User user = null;
		// 默认缓存最大上限MAX_CACHE_SIZE
		int totalSize = users.size();
		// Stops at whichever is smaller, MAX_CACHE_SIZE or the result size; a null row is skipped
		// but still counts toward the cap.
		for (int i = 0; i < MAX_CACHE_SIZE && i < totalSize; i++) {
			user = (User) users.getAt(i);

			if (user == null) {
				continue;
			}
			int userId = user.getId();
			
			// 缓存当前用户所属的所有Group
			SCMGroups groups = loadSCMGroupsOfUser(userId);
			m.put(Integer.toString(userId), groups);
		}
		// The field is assigned only after the map is fully built, so a database exception
		// part-way leaves the field as it was.
		m_hUserSCMGroupsCache = m;
	}
	/**
	 * 缓存SCMGroup - Users关联表
	 */
	private void initSCMGroupUsersCache() throws WCMException {
		// A null filter opens every SCM group, and each one up to the cap gets an entry, even when
		// it has no users.
		SCMGroups scmGroups = SCMGroups.openWCMObjs(null, null);
		Map m = new HashMap();
		SCMGroup scmGroup = null;
		int totalSize = scmGroups.size();
		for (int i = 0; i < MAX_CACHE_SIZE && i < totalSize; i++) {
			scmGroup = (SCMGroup) scmGroups.getAt(i);
			if (scmGroup == null) {
				continue;
			}
			int scmGroupId = scmGroup.getId();
			// 缓存当前Group下所有的用户
			Users users = loadAdminsOfSCMGroup(scmGroupId);
			m.put(Integer.toString(scmGroupId), users);
		}
		m_hSCMGroupUsersCache = m;
	}
	/**
	 * 确保缓存对象被初始化
	 * 
	 * @throws WCMException
	 */
	private void ensureCacheLoaded() throws WCMException {
		// Rebuilds when either map is null; doStart then loads only the missing one.
		if (m_hSCMGroupUsersCache == null || m_hUserSCMGroupsCache == null) {
			if(logger.isDebugEnabled()){
				logger.debug("Ensure the SCM Cache is loaded! init the Cahce....");
			}
			this.doStart();
		}
	}

	/**
	 * 监听保存操作,将最新内容更新进缓存中
	 */
	public synchronized void notifyOnAddObj(BaseObj objAdded) throws WCMException {
		if (!this.isListening(objAdded)) {
			if(logger.isDebugEnabled()){
				logger.debug("Return ----- Not the listening object! ObjectType - ["+objAdded.getWCMType()+"]");
			}
			return;
		}

		ensureCacheLoaded();
		// isListening has already restricted objAdded to SCMGroupUser or SCMGroup, so the else
		// branch can cast to SCMGroup.
		if (objAdded instanceof SCMGroupUser) {
			SCMGroupUser scmGroupUser = (SCMGroupUser) objAdded;
			int scmGroupId = scmGroupUser.getSCMGroupId();
			int userId = scmGroupUser.getUserId();
			// 更新UserId对应的缓存内容
			SCMGroups groups = loadSCMGroupsOfUser(userId);
			if(groups == null){
				groups = SCMGroups.createNewInstance(null);
			}
			groups.addElement(SCMGroup.findById(scmGroupId));
			if(logger.isDebugEnabled()){
				logger.debug("update the adding SCMGroupUser into Cache, UserId ["+userId+"] & belonged groups' size: "+groups.size()+".....");
			}
			m_hUserSCMGroupsCache.put(Integer.toString(userId), groups);
			
			//-----缓存SCMGroup对应的Users---------//
			String scmUserId = Integer.toString(scmGroupId);
			// The same reload-and-append is done on the group side with the user found by id, so
			// both maps reflect the new link.
			Users users = loadAdminsOfSCMGroup(scmGroupId);
			if(users == null){
				users = Users.createNewInstance(null);
			}
			users.addElement(User.findById(userId));
			if(logger.isDebugEnabled()){
				logger.debug("update the modified SCMGroupUser into Cache, SCMGroupId ["+scmUserId+"] & its User's size: "+users.size()+".....");
			}
			m_hSCMGroupUsersCache.put(scmUserId, users);
		} else {
			int create_id = ((SCMGroup) objAdded).getId();
			if(logger.isDebugEnabled()){
				logger.debug("update the added SCMGroup into Cache, SCMGroupId ["+create_id+"] & its User's size: "+0+".....");
			}
			// A newly added group starts with an empty user list, so a later lookup hits the cache
			// instead of querying the database.
			m_hSCMGroupUsersCache.put(create_id+"", Users.createNewInstance(null));
		}
		
	}
	/**
	 * 监听删除操作,将最新内容更新进缓存中
	 */
	public synchronized void notifyOnDelObj(BaseObj objDeleted, int nEventType)
			throws WCMException {
		if (!this.isListening(objDeleted)) {
			return;
		}

		ensureCacheLoaded();
		if (objDeleted instanceof SCMGroupUser) {
			SCMGroupUser scmGroupUser = (SCMGroupUser) objDeleted;
			int scmGroupId = scmGroupUser.getSCMGroupId();
			int userId = scmGroupUser.getUserId();
			String userKey = Integer.toString(userId);

			// 更新UserId对应的缓存内容
			SCMGroups groups = querySCMGroupsOfUser(userId);
			if (groups != null) {
				// remove is given the group id; when it reports false the cached entry is left as
				// it is and only an error is logged.
				if (groups.remove(scmGroupId, false)) {
					if(logger.isDebugEnabled()){
						logger.debug("Removing the deleting Group ["+scmGroupId+"] from Cache successfully....");
						logger.debug("Put the updated Groups into Cache.....");
						logger.debug("the updated User -["+userKey+"] & Groups' size - "+groups.size());
					}
					m_hUserSCMGroupsCache.put(userKey, groups);
				} else {
					// 移除失败,记录错误
					logger.error("Removing Group ["+scmGroupId+"] from Cache failed...");
				}
			} else {
				// 从缓存中移除
				m_hUserSCMGroupsCache.remove(userKey);
			}
			
			//-----更新最新KEY对应的缓存内容-------//
			String scmGroupKey = Integer.toString(scmGroupId);
			// queryAdminsOfSCMGroup loads the group's entry if needed; the removal works on the
			// cached list itself, not on the enabled users it returns.
			queryAdminsOfSCMGroup(scmGroupId);
			Users users = m_hSCMGroupUsersCache.get(scmGroupKey);
			if (users != null) {
				if (users.remove(userId, false)) {
					if(logger.isDebugEnabled()){
						logger.debug("Removing the deleting user ["+userId+"] from Cache successfully....");
						logger.debug("Put the updated Users into Cache.....");
						logger.debug("the updated SCMGroup -["+scmGroupKey+"] & Users' size - "+users.size());
					}
					m_hSCMGroupUsersCache.put(scmGroupKey, users);
				} else {
					// 移除失败,记录错误
					logger.error("Removing User ["+userId+"] from Cache failed...");
				}
			} else {
				// 从缓存中移除
				m_hSCMGroupUsersCache.remove(scmGroupKey);
			}
		} else {
			// The group's user list is read before its entry is removed, because each of those
			// users must also lose this group from their own entry.
			int deleted_id = ((SCMGroup) objDeleted).getId();
			if(logger.isDebugEnabled()){
				logger.debug("Removing the deleting SCMGroup ["+deleted_id+"] from Cache....");
			}
			Users users = m_hSCMGroupUsersCache.get(deleted_id+"");
			m_hSCMGroupUsersCache.remove(deleted_id+"");

			if (users != null) {
				for (int i = 0; i < users.size(); i++) {
					// Each member's list is fetched and edited with the deleted group id; members
					// whose lookup returns null lose their whole entry.
					SCMGroups groups = querySCMGroupsOfUser(users.getAt(i).getId());
					if(logger.isDebugEnabled()){
						logger.debug("updating the deleting SCMGroup ["+deleted_id+"]'s Users in Cache....");
					}
					if (groups != null) {
						if (groups.remove(deleted_id, false)) {
							if(logger.isDebugEnabled()){
								logger.debug("Removing the deleting SCMGroup ["+deleted_id+"] from Cache successfully....");
								logger.debug("Put the updated Groups into Cache.....");
								logger.debug("the updated User -["+users.getAt(i).getId()+"] & Groups' size - "+groups.size());
							}
							m_hUserSCMGroupsCache.put(Integer.toString(users.getAt(i).getId()), groups);
						} else {
							// 移除失败,记录错误
							logger.error("Removing Group ["+deleted_id+"] from Cache failed...");
						}
					} else {
						// 从缓存中移除
						m_hUserSCMGroupsCache.remove(Integer.toString(users.getAt(i).getId()));
					}
				}
			}
		}
		
	}
	/**
	 * 监听修改操作,将最新内容更新进缓存中
	 */
	public synchronized void notifyOnModifyObj(BaseObj objModified, int nEventType)
			throws WCMException {
		if (!this.isListening(objModified)) {
			return;
		}

		ensureCacheLoaded();
		
		if (objModified instanceof SCMGroup) {
			if(logger.isDebugEnabled()){
			logger.debug("is Listening For SCMGroup Modifying ...");
			}
			int scmgroupId = ((SCMGroup) objModified).getId();
			// The group's members are reloaded from the database, and only the user-side map is
			// rewritten; the group's own entry in the group-side map is not touched here.
			Users users = loadAdminsOfSCMGroup(scmgroupId);
			if (users == null) {
				users = ((Users) Users.createInstance(Users.class));
			}
			if(logger.isDebugEnabled()){
				logger.debug("the modified group has " + users.size() + " users...");
			}
			int size = users.size();
			
			for (int i = 0; i < size; i++) {
				User user = (User) users.getAt(i);
				if (user == null)
					continue;
				int userid = user.getId();
				// Each member's group list is fully reloaded from the database rather than
				// patched, so it picks up the modified group object.
				SCMGroups groups = loadSCMGroupsOfUser(userid);
				String userIdKey = Integer.toString(userid);
				//初始化 User-SCMGroups Cache
				if (m_hUserSCMGroupsCache==null) {
					m_hUserSCMGroupsCache = new HashMap<String, SCMGroups>();
				}
				if(logger.isDebugEnabled()){
					logger.debug("update the user ["+userIdKey+"] 's groups, size is "+groups.size());
				}
				m_hUserSCMGroupsCache.put(userIdKey, groups);
			}
		}
	}

	/**
	 * 监听对象是否有我需要处理的
	 */
	private boolean isListening(BaseObj _oBaseObj) {
		if (_oBaseObj != null && (_oBaseObj instanceof SCMGroupUser || _oBaseObj instanceof SCMGroup)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取指定用户所管理的SCMGroup,首先从缓存中获取. 若缓存没有，则从数据库中加载，加入缓存并返回
	 */
	public synchronized SCMGroups querySCMGroupsOfUser(int userId) throws WCMException {
		User user = User.findById(userId);
		
		// SCM admins bypass both maps: they always get every group freshly loaded from the
		// database, and nothing is cached for them.
		if(SCMAuthServer.isAdminOfSCM(user)){
			//SCM管理员直接从数据库中返回所有内容库，不经过缓存
			if(logger.isDebugEnabled()){
				logger.debug("User ["+userId+"] is Admin~ return the data from DB....");
			}
			return loadSCMGroupsOfSCMAdmins();
		}
		
		// 先获取缓存中的数据
		if (m_hUserSCMGroupsCache != null) {
			SCMGroups groups = m_hUserSCMGroupsCache.get(Integer.toString(userId));
			//缓存中有数据，认为是一个合法状态，直接返回
			if (groups != null) {
				if(logger.isDebugEnabled()){
					logger.debug("Load Data from Cache, the managed group size for user ["+userId+"] is: " + groups.size());
				}
				return groups;
			}
		}
		// 缓存没有，则从数据库中获取同时初始化缓存
		SCMGroups groups = loadSCMGroupsOfUser(userId);
		if(logger.isDebugEnabled()){
			logger.debug("No releated Data in Cache, Load data from DB, the managed group size for user ["+userId+"] is: " + (groups==null?0:groups.size()));
		}
		// The map can still be null here if no init has run, so a query can create it; doStart
		// later sees it as present and does not reload it.
		if(m_hUserSCMGroupsCache == null){
			m_hUserSCMGroupsCache = new HashMap<String, SCMGroups>();
		}
		m_hUserSCMGroupsCache.put(Integer.toString(userId), groups);
		return groups;
	}
	
	/**
	 * 获取指定SCMGroup下管理的User,首先从缓存中获取. 若缓存没有，则从数据库中加载，加入缓存并返回
	 * 同时，屏蔽非启用的用户
	 */
	public synchronized Users queryAdminsOfSCMGroup(int scmGroupId) throws WCMException {
		// 先获取缓存中的数据
		if (m_hSCMGroupUsersCache != null) {
			Users users = m_hSCMGroupUsersCache.get(Integer.toString(scmGroupId));
			if (users != null) {
				// 遍历缓存，只返回状态为30(启用)的用户，缓存本身保持不变
				Users enabledUsers = Users.createNewInstance(null);
				for (int i = 0; i < users.size(); i++) {
					User user = (User) users.getAt(i);
					if (user != null && user.getStatus() == 30) {
						enabledUsers.addElement(user);
					}
				}
				if(logger.isDebugEnabled()){
					logger.debug("Load Data from Cache, the group admin size for group ["+scmGroupId+"] is: " + enabledUsers.size());
				}
				m_hSCMGroupUsersCache.put(Integer.toString(scmGroupId), users);
				return enabledUsers;
			}
		}
		
		// 缓存没有，则从数据库中获取同时初始化缓存
		Users users = loadAdminsOfSCMGroup(scmGroupId);
		if(logger.isDebugEnabled()){
			logger.debug("No releated Data in Cache, Load data from DB, the group admin size for group ["+scmGroupId+"] is: " + (users==null?0:users.size()));
		}
		if(m_hSCMGroupUsersCache == null){
			m_hSCMGroupUsersCache = new HashMap<String, Users>();
		}
		m_hSCMGroupUsersCache.put(Integer.toString(scmGroupId), users);
		return users;
	}
	
	/**
	 * 从数据库中获取指定用户所管理的SCMGroup
	 */
	private SCMGroups loadSCMGroupsOfUser(int userId) throws WCMException {
		// The filter joins XWCMSCMGROUPUSER and binds the user id to the placeholder, giving the
		// groups linked to that user.
		WCMFilter wcmFilter = new WCMFilter("XWCMSCMGROUPUSER", "USERID = ?","");
		wcmFilter.addSearchValues(userId);
		return SCMGroups.openWCMObjs(null, wcmFilter);
	}

	/**
	 * 从数据库中获取指定SCMGroup下管理的User
	 */
	private Users loadAdminsOfSCMGroup(int scmGroupId) throws WCMException {
		// The correlated EXISTS subquery keeps users with a link row for the bound group id;
		// duplicate link rows do not duplicate users.
		WCMFilter wcmFilter = new WCMFilter("",
				"exists (select 1 from XWCMSCMGROUPUSER "
						+" where SCMGROUPID = ? and XWCMSCMGROUPUSER.UserId = WCMUser.UserId)",
				"");
		wcmFilter.addSearchValues(scmGroupId);
		return Users.openWCMObjs(null, wcmFilter);
	}

	/**
	 * 从数据库中获取所有的SCMGroup,供SCM管理员使用
	 * 
	 * @throws WCMException
	 */
	private SCMGroups loadSCMGroupsOfSCMAdmins() throws WCMException {
		// The filter names only the XWCMSCMGROUP table with an empty condition, so every group is
		// returned.
		return SCMGroups.openWCMObjs(null,new WCMFilter("XWCMSCMGROUP","",""));
	}

}
