/*
 * Caches, in the shared Cache, which users administer each SCM group and which SCM groups each
 * user administers, using the link rows in XWCMSCMGROUPUSER. Each group gets a ".group<id>" list
 * of user ids and each user a ".user<id>" list of group ids, and two flag keys, "scmGroup" and
 * "scmUser", mark each side as loaded. init and reinit go through doStart, which fills a side only
 * if its flag is missing. The notify methods take added, deleted or modified SCMGroupUser or
 * SCMGroup objects, make sure the cache is loaded, then rewrite or trim the lists they affect.
 * querySCMGroupsOfUser and queryAdminsOfSCMGroup read the lists when the flag is set and otherwise
 * load from the database and write the result back.
 */
package com.calbedor.scm.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroupUser;
import com.calbedor.scm.persistent.SCMGroups;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SCMGroupUserCacheMgr implements ICacheMgr {
	private static Logger logger = Logger.getLogger(
			SCMGroupUserCacheMgr.class);
	/**
	 * Static, so every instance shares one Cache obtained by the id "cache"; all state lives
	 * there, not in instance fields.
	 */
	private static Cache cache = (Cache) DreamFactory.createObjectById("cache");
	/**
	 * Caps how many groups and users doStart preloads: with 250 groups, only the first 100
	 * returned get a ".group" list at startup.
	 */
	private static int MAX_CACHE_SIZE = 100;// 最大缓存数量

	/**
	 * Does nothing, so reinit keeps existing keys and flags, and doStart then returns at once if
	 * both flags are still set.
	 */
	@Override
	public void clear() {
	}

	@Override
	public boolean init() throws WCMException {

		return doStart();
	}

	@Override
	public boolean reinit() throws WCMException {
		clear();
		return doStart();
	}

	/**
	 * Synchronized on this instance, so init, reinit and ensureCacheLoaded callers on the same
	 * manager cannot fill the lists at the same time.
	 */
	private synchronized boolean doStart() throws WCMException {
		// 如果缓存数据已存在
		if (cache.exists(getKey("scmGroup"))
				&& cache.exists(getKey("scmUser"))) {
			return true;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("init SCMGroupUsersCache & UserSCMGroupsCache ....");
		}

		// initCache
		if (!cache.exists(getKey("scmGroup"))) {
			initSCMGroupUsersCache();
		}
		if (!cache.exists(getKey("scmUser"))) {
			initUsersSCMGroupsCache();
		}
		if(logger.isDebugEnabled())
		{
			logger.debug("SCMGroupUsersCache & UserSCMGroupsCache are inited....");
		}
		return true;
	}

	private void initUsersSCMGroupsCache() throws WCMException {
		// init only for the Users which have managed SCMGroups
		// construct the sWhere
		String sWhere = "exists (select 1 from XWCMSCMGROUPUSER  where XWCMSCMGROUPUSER.UserId = WCMUser.UserId)";

		WCMFilter oFilter = new WCMFilter("", sWhere, "");

		Users oUsers = (Users) Users.openWCMObjs(null, oFilter);

		int nSize = oUsers.size();
		// Stops at the smaller of MAX_CACHE_SIZE and the number of users found.
		for (int i = 0; i < MAX_CACHE_SIZE && i < nSize; i++) {
			User oUser = (User) oUsers.getAt(i);
			if (oUser == null) {
				continue;
			}

			int nUserId = oUser.getId();
			SCMGroups oSCMGroups = loadSCMGroupsOfUser(nUserId);

			baseObj2Ids(oSCMGroups, getUserKey(nUserId));
		}

		// The flag is set only after the loop, so a failure part way leaves it unset and the next
		// ensureCacheLoaded retries.
		cache.set(getKey("scmUser"), "true");
	}

	private void initSCMGroupUsersCache() throws WCMException {
		SCMGroups oSCMGroups = (SCMGroups) SCMGroups.openWCMObjs(null, null);

		// add each scm-group and its users ...
		int nSize = oSCMGroups.size();
		for (int i = 0; i < MAX_CACHE_SIZE && i < nSize; i++) {
			SCMGroup oSCMGroup = (SCMGroup) oSCMGroups.getAt(i);
			if (oSCMGroup == null) {
				continue;
			}

			int nSCMGroupId = oSCMGroup.getId();
			// load & cache the users belong to the scm-group
			Users oUsers = loadAdminsOfSCMGroup(nSCMGroupId);

			baseObj2Ids(oUsers, getGroupKey(nSCMGroupId));
		}

		cache.set(getKey("scmGroup"), "true");
	}

	/**
	 * Clears the key, then right-pushes each object's id in collection order, so a collection of
	 * ids 3 and 7 becomes the list [3, 7]. A null collection returns first and leaves the old list
	 * untouched.
	 */
	private void baseObj2Ids(BaseObjs objs, String key) {
		if (objs == null) return;
		cache.clear(key);
		int size = objs.size();
		for (int i = 0; i < size; i++) {
			BaseObj obj = objs.getAt(i);
			Integer id = obj.getId();
			cache.rpush(key, id);
		}
	}

	/**
	 * Calls doStart if either flag is missing, because each notify handler reads and edits lists
	 * from both sides.
	 */
	private void ensureCacheLoaded() throws WCMException {
		if (!cache.exists(getKey("scmUser"))
				|| !cache.exists(getKey("scmGroup"))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ensure the SCM Cache is loaded! init the Cahce....");
			}
			doStart();
		}
	}

	// change the cache for add

	/*
	 * param _oObjAdded : It might be SCMGroupUser or SCMGroup ~
	 */
	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		if (!isListening(_oObjAdded)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Return ----- Not the listening object! ObjectType - ["
						+ _oObjAdded.getWCMType() + "]");
			}
			return;
		}

		// ensureCacheLoaded
		ensureCacheLoaded();

		// 根据类型不同，更改缓存中的内容
		if (_oObjAdded instanceof SCMGroupUser) {
			SCMGroupUser oSCMGroupUser = (SCMGroupUser) _oObjAdded;
			int nSCMGroupId = oSCMGroupUser.getSCMGroupId();
			int nUserId = oSCMGroupUser.getUserId();

			// load the user's scm-groups from db
			SCMGroups oSCMGroups = loadSCMGroupsOfUser(nUserId);

			if (oSCMGroups == null) {
				// Swaps a null result for an empty collection so addElement has something to add
				// to.
				oSCMGroups = (SCMGroups) SCMGroups.createNewInstance(null);
			}

			// add the changed group to oSCMGroups ...
			oSCMGroups.addElement(SCMGroup.findById(nSCMGroupId));

			// update the cahce : load data from db
			if (logger.isDebugEnabled()) {
				logger.debug("update the adding SCMGroupUser into Cache, UserId ["
						+ nUserId
						+ "] & belonged groups' size: "
						+ oSCMGroups.size()
						+ ".....");
			}
			baseObj2Ids(oSCMGroups, getUserKey(nUserId));

			// 更改对应scm-group的管理员信息
			String sSCMGroupId = Integer.toString(nSCMGroupId);
			// get the users belong to the scm-group
			Users oUsers = loadAdminsOfSCMGroup(nSCMGroupId);

			if (oUsers == null) {
				oUsers = (Users) Users.createNewInstance(null);
			}

			// add the changed user to oUsers ...
			oUsers.addElement(User.findById(nUserId));

			// update the cahce : load data from db
			if (logger.isDebugEnabled()) {
				logger.debug("update the modified SCMGroupUser into Cache, SCMGroupId ["
						+ sSCMGroupId
						+ "] & its User's size: "
						+ oUsers.size()
						+ ".....");
			}
			baseObj2Ids(oUsers, getGroupKey(nSCMGroupId));

		} else {
			// 如果是scm-group，新的scm-group并无管理员信息，在缓存中建立空的管理员列表
			SCMGroup oSCMGroup = (SCMGroup) _oObjAdded;
			int nSCMGroupId = oSCMGroup.getId();

			if (logger.isDebugEnabled()) {
				logger.debug("update the added SCMGroup into Cache, SCMGroupId ["
						+ nSCMGroupId
						+ "] & its User's size: "
						+ 0
						+ ".....");
			}
			// An empty collection makes baseObj2Ids clear the key and push nothing.
			Users newUsers = (Users) Users.createNewInstance(null);
			baseObj2Ids(newUsers, getGroupKey(nSCMGroupId));
		}
	}

	// 同样，根据不同的objectType，更新缓存
	@Override
	public void notifyOnDelObj(BaseObj _oObjDeleted, int eventType)
			throws WCMException {
		if (!isListening(_oObjDeleted)) {
			return;
		}

		// ensureCacheLoaded
		ensureCacheLoaded();

		// 根据类型不同，更改缓存中的内容
		if (_oObjDeleted instanceof SCMGroupUser) {

			SCMGroupUser oSCMGroupUser = (SCMGroupUser) _oObjDeleted;
			int nSCMGroupId = oSCMGroupUser.getSCMGroupId();
			int nUserId = oSCMGroupUser.getUserId();
			// delete from cache maps
			// 更改用户对应的scm-group列表
			// update the cache
			long resultGroup = cache.lrem(getUserKey(nUserId), 0, nSCMGroupId);
			if (resultGroup > 0) { // updated successfully cahce
				if (logger.isDebugEnabled()) {
					logger.debug("Removing the deleting Group [" + nSCMGroupId
							+ "] from Cache successfully....");
					logger.debug("Put the updated Groups into Cache.....");
				}
			} else {
				logger.error("Removing Group [" + nSCMGroupId
						+ "] from Cache failed...");
			}

			// 更改对应scm-group的管理员信息---delete the user
			long resultUser = cache.lrem(getGroupKey(nSCMGroupId), 0, nUserId);
			if (resultUser > 0) { // updated successfully cahce
				if (logger.isDebugEnabled()) {
					logger.debug("Removing the deleting user [" + nUserId
							+ "] from Cache successfully....");
					logger.debug("Put the updated Users into Cache.....");
				}
			} else {
				logger.error("Removing User [" + nUserId
						+ "] from Cache failed...");
			}

		} else {
			// 如果是 scm-group
			SCMGroup oSCMGroup = (SCMGroup) _oObjDeleted;
			int nSCMGroupId = oSCMGroup.getId();
			// 删除UserSCMGroupsCache中的scm-group对应的Users

			// delete all the group 's user
			if (logger.isDebugEnabled()) {
				logger.debug("Removing the deleting SCMGroup ["
						+ nSCMGroupId
						+ "] from Cache....");
			}
			// 清除前先取出scm-group对应的admins
			List<Object> userIds = cache.lrange(getGroupKey(nSCMGroupId), 0, -1);
			cache.clear(getGroupKey(nSCMGroupId));
			// UserSCMGroupsCache中对应于以上的 更新或者删除
			// 把scm-group对应的所有admins找出来，并且更新或者删除其拥有的scm-groups列表
			Users oSCMGroupAdmins = Users.findByIds(null, StringUtils.join(userIds, ","));

			if (oSCMGroupAdmins != null) {
				for (int i = 0; i < oSCMGroupAdmins.size(); i++) {
					User user = (User) oSCMGroupAdmins.getAt(i);

					if (logger.isDebugEnabled()) {
						logger.debug("updating the deleting SCMGroup ["
								+ nSCMGroupId + "]'s Users in Cache....");
					}

					// May load from the database and rewrite this user's list before the group id
					// is removed from it below.
					SCMGroups oSCMGroups = querySCMGroupsOfUser(user.getId());
					if (oSCMGroups != null) // 在缓存中更新该User的SCMGroup列表
					{
						long result = cache.lrem(getUserKey(user.getId()), 0, nSCMGroupId);
						if (result > 0) { // updated successfully cahce
							if (logger.isDebugEnabled()) {
								logger.debug("Removing the deleting SCMGroup ["
										+ nSCMGroupId
										+ "] from Cache successfully....");
								logger.debug("Put the updated Groups into Cache.....");
								logger.debug("the updated User -["
										+ user.getId()
										+ "] & Groups' size - "
										+ (oSCMGroups.size() - 1));
							}
						} else {
							logger.error("Removing Group [" + nSCMGroupId
											+ "] from Cache failed...");
						}
					} else {
						// 删除缓存中的数据，由后面去更新
						cache.clear(getUserKey(user.getId()));
					}
				}
			}
		}
	}

	@Override
	public void notifyOnModifyObj(BaseObj _objModified, int eventType)
			throws WCMException {
		if (!isListening(_objModified)) {
			return;
		}

		// ensureCacheLoaded
		ensureCacheLoaded();
		// 如果是scm-group的修改
		if (_objModified instanceof SCMGroup) {
			// 更新SCMGroupUsersCache的修改：get管理员之后更新其SCMGroups
			if (logger.isDebugEnabled()) {
				logger.debug("is Listening For SCMGroup Modifying ...");
			}
			int nSCMGroupId = _objModified.getId();

			// Admins come from the database, and each one's group list is reloaded; the group's
			// own admin list is left as it is.
			Users oUsers = loadAdminsOfSCMGroup(nSCMGroupId);
			if (oUsers == null) {
				oUsers = (Users) Users.createInstance(Users.class);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("the modified group has " + oUsers.size()
						+ " users...");
			}

			// 更新UserSCMGroupsCache
			int nSize = oUsers.size();
			for (int i = 0; i < nSize; i++) {
				User oTempUser = (User) oUsers.getAt(i);
				if (oTempUser == null) {
					continue;
				}

				int nUserId = oTempUser.getId();
				// get the temp user 's scm-groups
				SCMGroups oTempGroups = loadSCMGroupsOfUser(nUserId);

				String sUserId = Integer.toString(nUserId);

				// update the user 's scm-group
				if (logger.isDebugEnabled()) {
					logger.debug("update the user [" + sUserId
							+ "] 's groups, size is " + oTempGroups.size());
				}
				baseObj2Ids(oTempGroups, getUserKey(nUserId));
			}
		}
	}

	/**
	 * Only SCMGroupUser and SCMGroup objects are handled; null is rejected.
	 */
	private boolean isListening(BaseObj _oBaseObj) {
		return (_oBaseObj != null)
				&& ((_oBaseObj instanceof SCMGroupUser) || (_oBaseObj instanceof SCMGroup));
	}

	/**
	 * 根据用户id取得管理的栏目组数据,先查cache,若无,查数据库,拿到后更新cache; <br>
	 * SCM管理员直接查数据库<br>
	 *
	 * @param _nUserId
	 *            用户id
	 * @return SCMGroups
	 * @throws WCMException
	 */
	public SCMGroups querySCMGroupsOfUser(int _nUserId) throws WCMException {
		// 若为SCM管理员 则不缓存 直接查库
		User user = User.findById(_nUserId);
		// SCM administrators bypass the cache and always get every group from XWCMSCMGROUP.
		if (SCMAuthServer.isAdminOfSCM(user)) {
			if (logger.isDebugEnabled()) {
				logger.debug("User [" + _nUserId
						+ "] is Admin~ return the data from DB....");
			}
			//这里的直接从数据库里面读取
			return loadSCMGroupsOfSCMAdmins();
		} else {
			// 先尝试从缓存中读取
			if (cache.exists(getKey("scmUser"))) {
				List<Object> groupIds = cache.lrange(getUserKey(_nUserId), 0, -1);
				SCMGroups groups = SCMGroups.findByIds(null, StringUtils.join(groupIds, ","));
				if (groups != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Load Data from Cache, the managed group size for user ["
								+ _nUserId + "] is: " + groups.size());
					}
					return groups;
				}
			}
			// 缓存中无,则读取数据库
			SCMGroups oSCMGroups = loadSCMGroupsOfUser(_nUserId);
			if (logger.isDebugEnabled()) {
				logger.debug("No releated Data in Cache, Load data from DB, the managed group size for user ["
						+ _nUserId
						+ "] is: "
						+ (oSCMGroups == null ? 0 : oSCMGroups.size()));
			}
			// 把结果更新到缓存中
			baseObj2Ids(oSCMGroups, getUserKey(_nUserId));
			// Sets the flag even on a cold cache, so later calls for other users read their lists
			// from the cache.
			cache.set(getKey("scmUser"), "true");

			return oSCMGroups;
		}
	}

	/**
	 * 根据栏目组获得其所有管理员 先查cache,若无,查数据库,拿到后更新cache; <br>
	 *
	 * @param _nSCMGroupId
	 *            栏目组id
	 * @return Users 该栏目组管理员列表
	 * @throws WCMException
	 */
	public Users queryAdminsOfSCMGroup(int _nSCMGroupId) throws WCMException {
		// 先尝试从缓存中读取
		if (cache.exists(getKey("scmGroup"))) {

			List<Object> userIds = cache.lrange(getGroupKey(_nSCMGroupId), 0, -1);
			Users oUsers = Users.findByIds(null, StringUtils.join(userIds, ","));
			if (oUsers != null) {

				// 状态不为30的用户从结果和缓存中清除
				User oTempUser = null;
				// Users whose status is not 30 are dropped from both the result and the group's
				// list. The i-- undoes the shift after a removal: with statuses [30, 10, 30],
				// index 1 is removed and index 1 is checked again, now holding the third user.
				for (int i = 0; i < oUsers.size(); i++) {
					oTempUser = (User) oUsers.getAt(i);
					int nStatus = oTempUser.getStatus();
					if (nStatus != 30) {
						oUsers.remove(oUsers.getAt(i), false);
						cache.lrem(getGroupKey(_nSCMGroupId), 0, oTempUser.getId());
						i--;
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Load Data from Cache, the group admin size for group ["
							+ _nSCMGroupId + "] is: " + oUsers.size());
				}
				return oUsers;
			}
		}
		// 缓存中无,则读取数据库
		Users oUsers = loadAdminsOfSCMGroup(_nSCMGroupId);
		if (logger.isDebugEnabled()) {
			logger.debug("No releated Data in Cache, Load data from DB, the group admin size for group ["
					+ _nSCMGroupId
					+ "] is: "
					+ (oUsers == null ? 0 : oUsers.size()));
		}
		// 把结果更新到缓存中
		baseObj2Ids(oUsers, getGroupKey(_nSCMGroupId));
		// As in querySCMGroupsOfUser, this marks the group side as loaded after writing a single
		// group's list.
		cache.set(getKey("scmGroup"), "true");

		return oUsers;
	}

	private SCMGroups loadSCMGroupsOfUser(int _nUserId) throws WCMException {
		String sWhere = "USERID = ?";
		String sFrom = "XWCMSCMGROUPUSER";
		WCMFilter oFilter = new WCMFilter(sFrom, sWhere, "");
		// The user id fills the ? in the USERID condition.
		oFilter.addSearchValues(_nUserId);

		SCMGroups oSCMGroups = (SCMGroups) SCMGroups.openWCMObjs(null, oFilter);
		return oSCMGroups;
	}

	private Users loadAdminsOfSCMGroup(int _nSCMGroupId) throws WCMException {
		// Selects users who have a link row with the bound group id.
		String sWhere = "exists (select 1 from XWCMSCMGROUPUSER  where SCMGROUPID = ? and XWCMSCMGROUPUSER.UserId = WCMUser.UserId)";
		WCMFilter oFilter = new WCMFilter("", sWhere, "");
		oFilter.addSearchValues(_nSCMGroupId);
		Users oUsers = (Users) Users.openWCMObjs(null, oFilter);

		return oUsers;
	}

	/**
	 * No condition is set, so every SCM group is returned.
	 */
	private SCMGroups loadSCMGroupsOfSCMAdmins() throws WCMException {
		String sFrom = "XWCMSCMGROUP";
		WCMFilter oFilter = new WCMFilter(sFrom, "", "");
		SCMGroups oSCMGroups = (SCMGroups) SCMGroups.openWCMObjs(null, oFilter);
		return oSCMGroups;
	}

	/**
	 * Every key starts with the class name: group 5 becomes "<class>.group5" and a flag becomes
	 * "<class>.scmGroup".
	 */
	private String getKey() {
		return SCMGroupUserCacheMgr.class.getName();
	}

	/**
	 * A null id gives a null key; the callers here pass autoboxed ints.
	 */
	private String getGroupKey(Integer groupId) {
		if (groupId == null) return null;
		return getKey() + ".group" + groupId;
	}

	private String getUserKey(Integer userId) {
		if (userId == null) return null;
		return getKey() + ".user" + userId;
	}

	private String getKey(String key) {
		return getKey() + "." + key;
	}

}
