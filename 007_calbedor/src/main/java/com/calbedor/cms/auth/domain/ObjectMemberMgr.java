/*
 * Answers whether a user, group or role may see or operate on a channel or site by reading a
 * permission value from a shared cache, and keeps the XWCMOBJECTMEMBER rows and that cache in step
 * when rights or member rows are added, changed or deleted. Before reading the cache, the check
 * and notify methods call insureCacheLoaded, which runs doStart to copy every row into the cache
 * as 1 for visible plus 2 for operate and then sets a marker key. A user check tries the user's
 * own entry, then each group with its parent chain, then each non-system role. Right events grant
 * operate on the object and visibility on its hosts, or withdraw operate and prune visibility that
 * no other visible right still covers.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.cache.Cache;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 概览：索引型缓存的实现. 提供group、role对栏目、网站的相对权限（是否有权限，是否可见）</br>
 */
public class ObjectMemberMgr implements IObjectMemberMgr {

	/**
	 * 概览：对象成员的可见权限
	 */
	private static final int MEMBER_RIGHT_VISIBLE = 1;

	/**
	 * 概览：对象成员的操作权限
	 */
	private static final int MEMBER_RIGHT_OPERATION = 2;

	/**
	 * 概览：缓存
	 */
    private static Cache cache = (Cache)DreamFactory.createObjectById("cache");

	/**
	 * 函数：getLoginUser
	 * 
	 * 描述：从上下文中获取当前登录的用户
	 * 
	 * @return 当前登录的用户
	 */
	private User getLoginUser() {
		// Supplies the acting user for writes made from delete and modify events; the add path
		// uses the right's creator instead.
		return ContextHelper.getLoginUser();
	}

	/**
	 * 函数：ObjectMemberMgr
	 * 
	 * 描述： 构造{@link ObjectMemberMgr}.
	 * 
	 */
	public ObjectMemberMgr() {
	}

	/**
	 * 函数：getKey
	 * 
	 * 描述：返回缓存key的描述key.
	 * 
	 * @return 缓存key的描述key.
	 */
	private String getKey() {
		// The bare class name is the loaded marker key. doStart sets it to "true" after filling
		// the cache, and it cannot clash with value entries, which getCacheKey always extends with
		// a "." and the member key.
		return ObjectMemberMgr.class.getName();
	}

	/**
	 * 函数：getCacheKey
	 * 
	 * 描述：用类的名字与指点的key的串联, 整个作为索引型缓存CONTEXT维护的索引key.
	 * 
	 * @param key
	 *            附加的key
	 * @return 类的名字与指点的key的串联
	 */
	private String getCacheKey(String key) {
		return ObjectMemberMgr.class.getName() + "." + key;
	}

	/**
	 * 函数：canOperate
	 * 
	 * 描述：是否可以操作目标对象，只有用户起作用。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oUser
	 *            用户
	 * @param _nObjType
	 *            对像的类型。
	 * @param _nObjId
	 *            目标对象。
	 * @return 是否可以操作目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean canOperate(User _oUser, int _nObjType, int _nObjId) throws WCMException {
		// The user's own entry is checked first. A cached 2 or 3 means operate was granted
		// directly, so groups and roles are not consulted.
		String key = makeKey(_oUser, _nObjType, _nObjId);
		insureCacheLoaded();
		Integer iValue = getObjecMemberValue(key);
		if (iValue != null && iValue.intValue() >= MEMBER_RIGHT_OPERATION) {
			return true;
		}
		// 组操作权限
		Groups groups = _oUser.getGroups();
		int nSize = groups.size();
		Group oGroup = null;
		// One group with operate, or one with an ancestor that has it, is enough. Null slots in
		// the list are skipped.
		for (int i = 0; i < nSize; i++) {
			oGroup = (Group) groups.getAt(i);
			if (oGroup == null) {
				continue;
			}
			if (canOperate(oGroup, _nObjType, _nObjId)) {
				return true;
			}
		}
		// 角色操作权限
		Roles roles = _oUser.getRoles();
		nSize = roles.size();
		Role oRole = null;
		for (int i = 0; i < nSize; i++) {
			oRole = (Role) roles.getAt(i);
			if (oRole == null) {
				continue;
			}
			// System roles are skipped here and also refused by canOperate(Role), so they never
			// grant operate through this path.
			if (oRole.isSystemRole()) {
				continue;
			}
			if (canOperate(oRole, _nObjType, _nObjId)) {
				return true;
			}
		}
		// Reached only when the user, every group with its ancestors, and every non-system role
		// lack a value of at least 2.
		return false;
	}

	/**
	 * 函数：canOperate
	 * 
	 * 描述：是否可以操作目标对象，只有组起作用。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oGroup
	 *            组
	 * @param _nObjType
	 *            对像的类型。
	 * @param _nObjId
	 *            目标对象。
	 * @return 是否可以操作目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean canOperate(Group _oGroup, int _nObjType, int _nObjId) throws WCMException {
		// A null group also ends the parent walk below, so a broken chain returns false instead of
		// failing.
		if (_oGroup == null) {
			return false;
		}
		insureCacheLoaded();
		String key = makeKey(_oGroup, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		int nValue = 0;
		if (iValue != null) {
			nValue = iValue.intValue();
		}
		// A missing entry counts as 0. A visible-only value of 1 fails the test as well, so it
		// still falls through to the parent.
		boolean bResult = nValue >= MEMBER_RIGHT_OPERATION;
		if (bResult) {
			return true;
		}
		// A parent id of 0 or less marks the top of the chain. Otherwise the parent is checked
		// recursively, so group 9 with parent 4, whose parent id is 0, checks 9 and then 4.
		if (_oGroup.getParentId() <= 0) {
			return false;
		}
		return canOperate(_oGroup.getParent(), _nObjType, _nObjId);
	}

	/**
	 * 函数：canOperate
	 * 
	 * 描述：是否可以操作目标对象，只有角色起作用。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oRole
	 *            角色
	 * @param _nObjType
	 *            对像的类型。
	 * @param _nObjId
	 *            目标对象。
	 * @return 是否可以操作目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean canOperate(Role _oRole, int _nObjType, int _nObjId) throws WCMException {
		// System roles are refused before the cache is even loaded.
		if (_oRole.isSystemRole()) {
			return false;
		}
		String key = makeKey(_oRole, _nObjType, _nObjId);
		insureCacheLoaded();
		Integer iValue = getObjecMemberValue(key);
		if (iValue == null) {
			return false;
		}
		return iValue.intValue() >= MEMBER_RIGHT_OPERATION;

	}

	/**
	 * 函数：canOperate
	 * 
	 * 描述：是否可以操作目标对象，其他情况机目标核对一致。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oOperator
	 *            操作者（组、角色）
	 * @param _nObjType
	 *            对像的类型。
	 * @param _nObjId
	 *            目标对象。
	 * @return 是否可以操作目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean canOperate(CMSObj _oOperator, int _nObjType, int _nObjId) throws WCMException {
		// A User gets the full check with groups and roles. Any other operator is matched only on
		// its own WCM type and id, without the parent walk or the system-role test of the typed
		// overloads.
		if (_oOperator instanceof User) {
			return canOperate((User) _oOperator, _nObjType, _nObjId);
		}
		String key = makeKey(_oOperator, _nObjType, _nObjId);
		insureCacheLoaded();
		Integer iValue = getObjecMemberValue(key);
		if (iValue == null) {
			return false;
		}
		return iValue.intValue() >= MEMBER_RIGHT_OPERATION;
	}

	/**
	 * 函数：isVisible
	 * 
	 * 描述：是否可以看见当前目标对象，只针对用户起作用。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oUser
	 *            用户
	 * @param _nObjType
	 *            类型
	 * @param _nObjId
	 *            对象ID
	 * @return 是否可以看见当前目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean isVisible(User _oUser, int _nObjType, int _nObjId) throws WCMException {
		// Same order as canOperate(User) but with threshold 1. Any value from 1 to 3 passes, so an
		// entry holding operate only (2) also counts as visible.
		insureCacheLoaded();
		String key = makeKey(_oUser, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		if (iValue != null && iValue.intValue() >= MEMBER_RIGHT_VISIBLE) {
			return true;
		}
		// 组操作权限
		Groups groups = _oUser.getGroups();
		int nSize = groups.size();
		Group oGroup = null;
		for (int i = 0; i < nSize; i++) {
			oGroup = (Group) groups.getAt(i);
			if (oGroup == null) {
				continue;
			}
			// Each group is tested together with its parent chain through isVisible(Group).
			if (isVisible(oGroup, _nObjType, _nObjId)) {
				return true;
			}
		}
		// 角色操作权限
		Roles roles = _oUser.getRoles();
		nSize = roles.size();
		Role oRole = null;
		for (int i = 0; i < nSize; i++) {
			oRole = (Role) roles.getAt(i);
			if (oRole == null) {
				continue;
			}
			if (oRole.isSystemRole()) {
				continue;
			}
			if (isVisible(oRole, _nObjType, _nObjId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 函数：getObjecMemberValue
	 * 
	 * 描述：从缓存中取得成员对对象的权限值
	 * 
	 * 参数：参数如下：
	 * 
	 * @param key
	 *            参数key
	 * @return 缓存中的权限值，没有时为null
	 */
	public Integer getObjecMemberValue(String key) {
		// Returns null when no row exists for this member and object, and every caller treats null
		// as no rights. The cast relies on doStart and putToCache storing Integer values.
		Integer iValue = (Integer) cache.get(getCacheKey(key));
		return iValue;
	}

	/**
	 * 函数：insureCacheLoaded
	 * 
	 * 描述：缓存尚未加载时加载缓存
	 * 
	 * @throws WCMException
	 */
	private void insureCacheLoaded() throws WCMException {
		// A cheap test on each call. doStart repeats it under its lock, so a thread that waited
		// while another thread loaded does not load again.
		if (!cache.exists(getKey())) {
			doStart();
		}
	}

	/**
	 * 函数：isVisible
	 * 
	 * 描述：组是否可以看见当前目标对象，只针对组起作用。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oGroup
	 *            组
	 * @param _nObjType
	 *            类型
	 * @param _nObjId
	 *            对象ID
	 * @return 组是否可以看见当前目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean isVisible(Group _oGroup, int _nObjType, int _nObjId) throws WCMException {
		if (_oGroup == null) {
			return false;
		}
		insureCacheLoaded();
		String key = makeKey(_oGroup, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		int nValue = 0;
		if (iValue != null) {
			nValue = iValue.intValue();
		}
		// Values 1 to 3 all include visibility. Below that, the parent's visibility is inherited,
		// in the same way as canOperate(Group).
		if (nValue >= MEMBER_RIGHT_VISIBLE) {
			return true;
		}
		if (_oGroup.getParentId() <= 0) {
			return false;
		}
		return isVisible(_oGroup.getParent(), _nObjType, _nObjId);
	}

	/**
	 * 函数：isVisible
	 * 
	 * 描述：角色是否可以看见当前目标对象，只针对角色起作用。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oRole
	 *            角色
	 * @param _nObjType
	 *            类型
	 * @param _nObjId
	 *            对象ID
	 * @return 角色是否可以看见当前目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean isVisible(Role _oRole, int _nObjType, int _nObjId) throws WCMException {
		// System roles are never visible through this path, whatever their cached value.
		if (_oRole.isSystemRole()) {
			return false;
		}
		insureCacheLoaded();
		String key = makeKey(_oRole, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		if (iValue == null) {
			return false;
		}
		return iValue.intValue() >= MEMBER_RIGHT_VISIBLE;
	}

	/**
	 * 函数：isVisible
	 * 
	 * 描述：是否可以看见当前对象，其他情度机目标核对一致。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oOperator
	 *            操作者（组、角色）
	 * @param _nObjType
	 *            类型
	 * @param _nObjId
	 *            对象ID
	 * @return 操作者是否可以看见当前目标对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 */
	@Override
	public boolean isVisible(CMSObj _oOperator, int _nObjType, int _nObjId) throws WCMException {
		// The cache is loaded before the type test. The User branch then repeats only the quick
		// marker check.
		insureCacheLoaded();
		if (_oOperator instanceof User) {
			return isVisible((User) _oOperator, _nObjType, _nObjId);
		}
		String key = makeKey(_oOperator, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		if (iValue == null) {
			return false;
		}
		return iValue.intValue() >= MEMBER_RIGHT_VISIBLE;
	}

	/**
	 * 函数：clear
	 * 
	 * 描述：空实现，不清除缓存
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#clear()
	 */
	@Override
	public void clear() {
	}

	/**
	 * 函数：init
	 * 
	 * 描述：加载缓存
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#init()
	 */
	@Override
	public boolean init() throws WCMException {
		// Loads only when the marker is absent, so calls after the first load leave the cache as
		// it is.
		return doStart();
	}

	/**
	 * 函数：doStart
	 * 
	 * 描述：尚未加载时，把XWCMOBJECTMEMBER表中的数据加载到缓存
	 * 
	 * @return 总是true
	 * @throws WCMException
	 */
	private synchronized boolean doStart() throws WCMException {
		// Second check under the lock. A caller that waited while another thread loaded returns at
		// once.
		if (cache.exists(this.getKey())) {
			return true;
		}
		// The loaded marker is set only after the query has filled the cache. Concurrent callers
		// of insureCacheLoaded wait on this lock until then. If the query fails, the marker stays
		// unset, so later calls reload.
		String strSQL = "select MemberType, MemberId, ObjType, ObjId, Visible, DoOperation from XWCMOBJECTMEMBER";
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		DBManager dbMgr = DBManager.getDBManager();
		try {
			oConn = dbMgr.getConnection();
			String key = null;
			int nValue = 0;
			oStmt = oConn.prepareStatement(strSQL);
			// Rows are fetched in batches of 1000 because the whole table is read in one pass.
			oStmt.setFetchSize(1000);
			rsData = oStmt.executeQuery();
			while (rsData.next()) {
				// 将ObjectMember的数据缓存起来
				key = makeKey(rsData.getInt("MemberType"), rsData.getInt("MemberId"), rsData.getInt("ObjType"), rsData
						.getInt("ObjId"));
				// Reset for each row. The flags are summed: Visible=1 and DoOperation=1 give 3,
				// Visible only gives 1, and DoOperation only gives 2.
				nValue = 0;
				if (rsData.getInt("Visible") > 0) {
					nValue += MEMBER_RIGHT_VISIBLE;
				}
				if (rsData.getInt("DoOperation") > 0) {
					nValue += MEMBER_RIGHT_OPERATION;
				}
				// A later row with the same four key fields overwrites an earlier one, so the last
				// row read wins.
				cache.set(getCacheKey(key), nValue);
			}
		} catch (SQLException ex) {
			throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException("查询数据失败：SQL=" + strSQL, ex);
		} finally {
			if (oConn != null) {
				dbMgr.freeConnection(oConn);
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception ignore) {
				}
			}
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex) {
				}
			}
		}
		// Reached only after the loop ends normally. Any exception above leaves the marker unset.
		cache.set(this.getKey(), "true");
		return true;
	}

	/**
	 * 函数：reinit
	 * 
	 * 描述：缓存尚未加载时加载缓存
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#reinit()
	 */
	@Override
	public boolean reinit() throws WCMException {
		// Same as init. While the marker stays set, data already in the cache is not reloaded from
		// the table.
		return doStart();
	}

	/**
	 * 函数：notifyOnAddObj
	 * 
	 * 描述：因新增某对象而触发的调用.
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oObjAdded
	 *            指点新增的对象
	 * @throw WCMException 封装所有的 {@link Exception }，在外面进行统一处理.
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#notifyOnAddObj(com.calbedor.infra.persistent.BaseObj)
	 */
	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		insureCacheLoaded();
		// Member rows are mirrored into the cache straight from their visible and operate flags.
		if (_oObjAdded instanceof ObjectMember) {
			putToCache((ObjectMember) _oObjAdded);
			return;
		} else if (_oObjAdded instanceof Right) {
			Right right = (Right) _oObjAdded;
			// 扩展属性是继承时直接退出
			String sInherit = right.getAttributeValue("ISINHERIT");
			// A right whose ISINHERIT attribute is "true", in any letter case, leaves the member
			// rows alone.
			if (!CMyString.isEmpty(sInherit) && "true".equalsIgnoreCase(sInherit)) {
				return;
			}
			// 栏目、站点的真实对象
			BaseChannel currBaseChannel = null;
			// A right on any type other than channel or site, or on an object that no longer
			// exists, yields null and is ignored.
			currBaseChannel = makeCurrBaseChannel(right);
			if (currBaseChannel == null) {
				return;
			}
			// 新权限是否可见
			String sRightValue = right.getPropertyAsString("NewValue");
			// Any '1' character in NewValue counts as visible, so "0101" grants. A null value or
			// "000" takes the branch that withdraws operate only, and ancestor visibility is left
			// as it is.
			if (sRightValue != null && sRightValue.indexOf('1') >= 0) {
				addOperation(right.getCrUser(), right.getOperatorType(), right.getOperatorId(), right.getObjType(),
						right.getObjId());
				// A site has no host to expose, so granting on the site itself is enough.
				if (currBaseChannel.isSite()) {
					return;
				}
				// Climbs host by host so the target can be reached in the tree. A right on channel
				// 30 under channel 20 under site 5 grants operate on 30 and visibility on 20 and
				// 5. The walk stops after the site or at a null host.
				BaseChannel parent = currBaseChannel.getHost();
				while (parent != null) {
					addVisible(right.getCrUser(), right.getOperatorType(), right.getOperatorId(), parent.getWCMType(),
							parent.getId());
					if (parent.isSite()) {
						break;
					}
					parent = parent.getHost();
				}
			} else {
				// 不可见
				removeOperation(right.getCrUser(), right.getOperatorType(), right.getOperatorId(), right.getObjType(),
						right.getObjId());
			}
		}
	}

	/**
	 * 函数：addOperation
	 * 
	 * 描述：得把可见性也赋上
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _currUser
	 *            参数_currUser
	 * @param _nMemberType
	 *            参数_nMemberType
	 * @param _nMemberId
	 *            参数_nMemberId
	 * @param _nObjType
	 *            参数_nObjType
	 * @param _nObjId
	 *            参数_nObjId
	 * 
	 * @throws WCMException
	 */
	@Override
	public void addOperation(User _currUser, int _nMemberType, int _nMemberId, int _nObjType, int _nObjId)
			throws WCMException {
		// No cached value is taken to mean no row, so a new row with both flags is inserted. Only
		// the row is written here; inside this class the cached value changes through putToCache
		// and removeFromCache, which the notify methods call for ObjectMember events.
		String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		if (iValue == null) {
			// 第一个权限
			ObjectMember member = ObjectMember.createNewInstance();
			member.setMemberType(_nMemberType);
			member.setMemberId(_nMemberId);
			member.setObjType(_nObjType);
			member.setObjId(_nObjId);
			member.setVisible(true);
			member.setDoOperation(true);
			member.insert(_currUser);
			return;
		}
		// A value of 2 or 3 already holds operate, so nothing is written.
		if (iValue.intValue() >= MEMBER_RIGHT_OPERATION) {
			return;
		}
		// 更新记录
		ObjectMember member = ObjectMember.findByMemberObj(_nMemberType, _nMemberId, _nObjType, _nObjId);
		if (member == null) {
			// The cache reports a row that the database lacks. The stale entry is cleared and the
			// call retried, which is meant to reach the insert branch.
			removeFromCache(key);
			addOperation(_currUser, _nMemberType, _nMemberId, _nObjType, _nObjId);
			return;
		}
		member.setVisible(true);
		member.setDoOperation(true);
		member.update(_currUser);
	}

	/**
	 * 函数：removeFromCache
	 * 
	 * 描述：从缓存中移除指定key的权限值
	 * 
	 * 参数：参数如下：
	 * 
	 * @param key
	 */
	public void removeFromCache(String key) {
		// Takes the unprefixed member key, like getObjecMemberValue and putToCache, and adds the
		// class prefix itself.
		cache.clear(getCacheKey(key));
	}

	/**
	 * 函数：addVisible
	 * 
	 * 描述：赋上可见性
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _currUser
	 *            参数_currUser
	 * @param _nMemberType
	 *            参数_nMemberType
	 * @param _nMemberId
	 *            参数_nMemberId
	 * @param _nObjType
	 *            参数_nObjType
	 * @param _nObjId
	 *            参数_nObjId
	 * 
	 * @throws WCMException
	 */
	@Override
	public void addVisible(User _currUser, int _nMemberType, int _nMemberId, int _nObjType, int _nObjId)
			throws WCMException {
		// Follows the same steps as addOperation, but a new row gets only the visible flag set.
		String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		if (iValue == null) {
			// 第一个权限
			ObjectMember member = ObjectMember.createNewInstance();
			member.setMemberType(_nMemberType);
			member.setMemberId(_nMemberId);
			member.setObjType(_nObjType);
			member.setObjId(_nObjId);
			member.setVisible(true);
			member.insert(_currUser);

			return;
		}
		// Any value from 1 to 3 already includes visibility, so an operate-only entry (2) is left
		// untouched.
		if (iValue.intValue() >= MEMBER_RIGHT_VISIBLE) {
			return;
		}
		// 更新记录
		ObjectMember objMember = ObjectMember.findByMemberObj(_nMemberType, _nMemberId, _nObjType, _nObjId);
		if (objMember == null) {
			// Same stale-cache retry as in addOperation.
			removeFromCache(key);
			addVisible(_currUser, _nMemberType, _nMemberId, _nObjType, _nObjId);
			return;
		}
		objMember.setVisible(true);
		objMember.update(_currUser);
	}

	/**
	 * 函数：makeCurrBaseChannel
	 * 
	 * 描述：创建相应页面上的站点或栏目对象
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _right
	 *            参数_right
	 * 
	 * @return 返回当前所编辑的站点或栏目对象
	 * @throws WCMException
	 */
	private BaseChannel makeCurrBaseChannel(Right _right) throws WCMException {

		BaseChannel currBaseChannel = null;

		int nObjType = _right.getObjType();
		// Type 101 is looked up as a Channel and 103 as a WebSite. Any other type returns null, so
		// callers skip the right.
		switch (nObjType) {
		case 101:
			currBaseChannel = Channel.findById(_right.getObjId());
			break;
		case 103:
			currBaseChannel = WebSite.findById(_right.getObjId());
			break;
		default:
			return null;
		}

		return currBaseChannel;
	}

	/**
	 * 函数：removeOperation
	 * 
	 * 描述：取消成员对对象的操作权限
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _currUser
	 *            参数_currUser
	 * @param _nMemberType
	 *            参数_nMemberType
	 * @param _nMemberId
	 *            参数_nMemberId
	 * @param _nObjType
	 *            参数_nObjType
	 * @param _nObjId
	 *            参数_nObjId
	 * 
	 * @throws WCMException
	 */
	private void removeOperation(User _currUser, int _nMemberType, int _nMemberId, int _nObjType, int _nObjId)
			throws WCMException {
		String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		// Acts only when the cache shows operate (2 or 3). A missing or visible-only entry has
		// nothing to withdraw.
		if (iValue == null || iValue.intValue() < MEMBER_RIGHT_OPERATION) {
			return;
		}
		ObjectMember member = ObjectMember.findByMemberObj(_nMemberType, _nMemberId, _nObjType, _nObjId);
		if (member == null) {
			return;
		}
		member.canEdit(_currUser);
		// The row and its visible flag are kept, so the member can still see the object.
		member.setDoOperation(false);
		member.update(_currUser);
	}

	/**
	 * 函数：removeVisible
	 * 
	 * 描述：删除成员对对象的可见记录
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _currUser
	 *            参数_currUser
	 * @param _nMemberType
	 *            参数_nMemberType
	 * @param _nMemberId
	 *            参数_nMemberId
	 * @param _nObjType
	 *            参数_nObjType
	 * @param _nObjId
	 *            参数_nObjId
	 * @throws WCMException
	 */
	private void removeVisible(User _currUser, int _nMemberType, int _nMemberId, int _nObjType, int _nObjId)
			throws WCMException {
		String key = makeKey(_nMemberType, _nMemberId, _nObjType, _nObjId);
		Integer iValue = getObjecMemberValue(key);
		// Unlike removeOperation, this deletes the whole row, including its operate flag. For that
		// reason the site step in dowithPathVisibleOnDelete checks operate first.
		if (iValue == null || iValue.intValue() < MEMBER_RIGHT_VISIBLE) {
			return;
		}

		ObjectMember member = ObjectMember.findByMemberObj(_nMemberType, _nMemberId, _nObjType, _nObjId);
		if (member == null) {
			return;
		}
		member.delete(_currUser);
	}

	/**
	 * 函数：notifyOnDelObj
	 * 
	 * 描述：因删除某对象而触发的调用.
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oObjDeleted
	 *            已经删除的对象
	 * @param _nEventType
	 *            删除的方式
	 * @throw WCMException 封装所有的 {@link Exception }，在外面进行统一处理.
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#notifyOnDelObj(com.calbedor.infra.persistent.BaseObj,
	 *      int)
	 */
	@Override
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) throws WCMException {
		insureCacheLoaded();
		// A deleted member row needs only its cache entry dropped. A deleted right first loses its
		// operate entry under the login user, and then its visibility path is pruned.
		if (_oObjDeleted instanceof ObjectMember) {
			// 只需要移除缓存
			removeFromCache((ObjectMember) _oObjDeleted);
		} else if (_oObjDeleted instanceof Right) {
			Right right = (Right) _oObjDeleted;
			User oLoginUser = getLoginUser();
			removeOperation(oLoginUser, right.getOperatorType(), right.getOperatorId(), right.getObjType(), right
					.getObjId());

			/*
			 * 删除权限后，判断其他权限是否含当前栏目/站点，其余权限不含当前栏目/站点时，当前权限非可见操作则不需要向上递归，可见操作向上递归 查询OprType OprId ObjId
			 * ObjType 作为查询条件，判断权限类型下面新值是否含1（可见），并以此为依据，进行以下逻辑。 否：含1（可见），不递归向上，对ObjType判断站点还是栏目删除相应站点/栏目
			 * 是：不含1（可见），递归往上，获取父栏目（站点比如下面ObjType变成栏目，ObjId变成相应栏目，依次在向上查找）的权限，当找到栏目链上面都无权限为止，对父栏目以及父栏目链以上的站点/栏目删除，
			 * 当有一个含权限（新值可见）向后者该终止当前查询，
			 */
			dowithPathVisibleOnDelete(right);
		}
	}

	/**
	 * @param _oRightOnDelete
	 * @throws WCMException
	 */
	private void dowithPathVisibleOnDelete(Right _oRightOnDelete) throws WCMException {
		// Only channel (101) and site (103) rights carry visibility paths.
		if (_oRightOnDelete.getObjType() != 103
				&& _oRightOnDelete.getObjType() != 101) {
			return;
		}
		// 当前栏目
		Channel oCurrChannel = null;
		// 当前站点
		WebSite oCurrSite = null;
		// oCurrChannel || oCurrSite,一个为空，一个不为null
		// 周边查询，删除其中所有无权限的
		if (_oRightOnDelete.getObjType() == 101) {
			// 查找权限相关的栏目，如果不存在说明是栏目的删除，或计算栏目ID时出错
			oCurrChannel = Channel.findById(_oRightOnDelete.getObjId());
			// Nothing can be pruned when the channel or its site is gone.
			if (oCurrChannel == null) {
				return;
			}
			oCurrSite = oCurrChannel.getSite();
			if (oCurrSite == null) {
				return;
			}
		} else {
			// For a site right oCurrChannel stays null, so the path holds only the site.
			oCurrSite = WebSite.findById(_oRightOnDelete.getObjId());
			if (oCurrSite == null) {
				return;
			}
		}

		User loginUser = getLoginUser();

		// 得到删除权限后需要删除的可见权限
		List<Integer> arRemoveVisiblePath = makePathNotVisibleOnDelete(_oRightOnDelete, oCurrSite, oCurrChannel);

		// 删除相应权限过程
		int nOprType = _oRightOnDelete.getOperatorType();
		int nOprId = _oRightOnDelete.getOperatorId();

		int nSize = arRemoveVisiblePath.size();

		// Slot 0 holds the site, so channel removal starts at index 1 and runs from the top down.
		// The path [5, 30] deletes only channel 30's visible row.
		for (int nRemoveChannelIndex = 1; nRemoveChannelIndex < nSize; ++nRemoveChannelIndex) {
			int nRemoveChannelId = arRemoveVisiblePath.get(nRemoveChannelIndex).intValue();
			removeVisible(loginUser, nOprType, nOprId, 101, nRemoveChannelId);
		}

		// A 0 in slot 0 means some right still keeps the site visible.
		int nRemoveSiteId = arRemoveVisiblePath.get(0).intValue();
		if (nRemoveSiteId > 0) {
			Integer iSiteValue = getObjecMemberValue(makeKey(nOprType, nOprId, 103, nRemoveSiteId));
			// A site the operator can still operate on keeps its record, so its operate flag stays.
			if (iSiteValue == null || iSiteValue.intValue() < MEMBER_RIGHT_OPERATION) {
				removeVisible(loginUser, nOprType, nOprId, 103, nRemoveSiteId);
			}
		}
	}

	/**
	 * 描述：计算删除权限后需要取消可见的路径，第0位是站点ID（0表示站点仍可见），其后是由上到下的栏目ID
	 * 
	 * @param _oRightOnDelete
	 * @param oCurrSite
	 * @param oCurrChannel
	 * @return 需要取消可见的站点和栏目
	 * @throws WCMException
	 */
	private List<Integer> makePathNotVisibleOnDelete(Right _oRightOnDelete, WebSite oCurrSite, Channel oCurrChannel)
			throws WCMException {
		List<Integer> arPath = new ArrayList<Integer>(10);

		// 该站点不可见，并且其下的所有栏目不可见
		arPath.add(Integer.valueOf(oCurrSite.getId()));
		Channel parent = oCurrChannel;
		while (parent != null) {
			// Inserting at index 1 each time puts ancestors before descendants. With site 5 and
			// channels 10 > 20 > 30, where 30 is current, the list grows [5,30], then [5,20,30],
			// then [5,10,20,30].
			arPath.add(1, Integer.valueOf(parent.getId()));
			parent = parent.getParent();
		}

		// 递归往上找
		// ）得到删除的这条权限的操作者操作者类型，操作者ID，操作对象类型，删除用户，找到的这些权限不能为被删除的，就是排除无需删除的权限后，看剩余的是否还有权限
		WCMFilter oFilterForChannelsHasRight = new WCMFilter("", "OprType=? and OprId=? and ObjType=?", "",
				"RightId,ObjId,NewValue");
		oFilterForChannelsHasRight.addSearchValues(_oRightOnDelete.getOperatorType());
		oFilterForChannelsHasRight.addSearchValues(_oRightOnDelete.getOperatorId());
		oFilterForChannelsHasRight.addSearchValues(_oRightOnDelete.getObjType());
		// Loads every right of the same operator on the same object type. These are the other
		// rights that may still need part of the path.
		Rights rights = Rights.openWCMObjs(null, oFilterForChannelsHasRight);

		// 查询结果中仍包含本权限，需排除
		rights.remove(_oRightOnDelete, false);
		// 如果该用户其他权限为空,即没有除了参数本权限外的其他权限
		if (rights.isEmpty()) {
			// 只可能在本站点本栏目及其子栏目获得新权限
			if (!isVisible(_oRightOnDelete, oCurrSite)) {
				return arPath;
			}
			// 本权限可见
			arPath.set(0, 0);
			return arPath;
		}
		// 从其余权限的新值中判断当前栏目或其父栏目是否可见，可见则不删除
		int nSize = rights.size();
		for (int i = 0; i < nSize; ++i) {

			Right right = (Right) rights.getAt(i);

			if (right == null) {
				continue;
			}
			String sRightValue = right.getPropertyAsString("NewValue");

			// 该权限非可见
			if (sRightValue.indexOf('1') < 0) {
				continue;
			}

			// 查找权限相关的栏目，如果不存在说明是栏目的删除，或计算栏目ID时出错
			Channel channel = Channel.findById(right.getObjId());
			if (channel == null) {
				continue;
			}

			Channel oParentVisible = channel;
			while (oParentVisible != null) {

				// Walks up from the other right's channel until it meets a channel on the path. A
				// result of -1 (absent) or 0 (the site slot) moves on to the parent.
				int nIndex = arPath.lastIndexOf(oParentVisible.getId());
				if (nIndex <= 0) {
					oParentVisible = oParentVisible.getParent();
					continue;
				}

				for (int nVisibelIndex = nIndex; nVisibelIndex > 0; --nVisibelIndex) {

					// Removes the matched channel and every path entry above it, since the other
					// right keeps them visible, while entries below are still pruned. With
					// [5,10,20,30] and another visible right on channel 40 under 20, index 2
					// matches and the list becomes [5,30].
					arPath.remove(nVisibelIndex);

				}
				// 继续往上判断
				arPath.set(0, 0);
				break;
			}
			// A visible right on any channel of the same site keeps the site visible, even without
			// a shared path channel.
			if (channel.getSiteId() == arPath.get(0).intValue()) {
				arPath.set(0, 0);
			}
			// Only the site slot is left, so no channel remains to protect and the rest of the
			// rights need not be checked.
			if (arPath.size() == 1) {
				break;
			}
		}
		if (arPath.get(0).intValue() == 0) {
			return arPath;
		}
		// Falling through here means no other right covered the site, so this right's own value
		// decides, as in the empty case.
		if (!isVisible(_oRightOnDelete, oCurrSite)) {
			return arPath;
		}

		// 本权限可见
		arPath.set(0, 0);
		return arPath;
	}

	/**
	 * 描述：权限的新值（有修改时用修改后的值）是否含可见
	 * 
	 * @param _oRightOnDelete
	 * @param _oCurrSite
	 * @return 是否可见
	 */
	private boolean isVisible(Right _oRightOnDelete, WebSite _oCurrSite) throws WCMException {
		// Prefers the pending new NewValue when that property is being changed, so during a modify
		// event the value being written decides. A change from "1" to "0" returns false.
		String sValue = _oRightOnDelete.getPropertyAsString("NewValue");
		if (_oRightOnDelete.isChangeProperty("NewValue")) {
			sValue = _oRightOnDelete.getNewPropertyAsString("NewValue");
		}
		if (CMyString.isEmpty(sValue)) {
			return false;
		}
		if (sValue.indexOf('1') < 0) {
			return false;
		}
		return true;
	}

	/**
	 * 函数：notifyOnModifyObj
	 * 
	 * 描述：因修改某对象而触发的调用.
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _oObjModified
	 *            已经修改的对象
	 * @param _nEventType
	 *            触发事件类型
	 * @throw WCMException 封装所有的 {@link Exception }，在外面进行统一处理.
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#notifyOnModifyObj(com.calbedor.infra.persistent.BaseObj,
	 *      int)
	 */
	@Override
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) throws WCMException {
		insureCacheLoaded();
		if (_oObjModified instanceof ObjectMember) {
			ObjectMember member = (ObjectMember) _oObjModified;
			// Each flag is taken from its pending new value when it is being changed, otherwise
			// from its current value. VISIBLE unchanged at 1 with DOOPERATION changed to 0 stores
			// 1.
			String key = makeKey(member);
			int nNewValue = 0;
			// 原则：用新值就用新值
			if (_oObjModified.isChangeProperty("VISIBLE")) {
				if (_oObjModified.getNewPropertyAsInt("VISIBLE", 0) > 0) {
					nNewValue += MEMBER_RIGHT_VISIBLE;
				}
			} else {
				if (_oObjModified.getPropertyAsInt("VISIBLE", 0) > 0) {
					nNewValue += MEMBER_RIGHT_VISIBLE;
				}
			}
			if (_oObjModified.isChangeProperty("DOOPERATION")) {
				if (_oObjModified.getNewPropertyAsInt("DOOPERATION", 0) > 0) {
					nNewValue += MEMBER_RIGHT_OPERATION;
				}
			} else {
				if (_oObjModified.getPropertyAsInt("DOOPERATION", 0) > 0) {
					nNewValue += MEMBER_RIGHT_OPERATION;
				}
			}
			putToCache(key, nNewValue);
			return;
		} else if (_oObjModified instanceof Right) {
			Right right = (Right) _oObjModified;
			// Only a change to NewValue affects member rows; other edits to the right are ignored.
			if (!right.isChangeProperty("NewValue")) {
				return;
			}
			String sNewRightValue = right.getNewPropertyAsString("NewValue");
			// 栏目、站点的真实对象
			BaseChannel currBaseChannel = null;
			currBaseChannel = makeCurrBaseChannel(right);
			if (currBaseChannel == null) {
				return;
			}
			// Unlike notifyOnAddObj, the login user makes the writes here, and the ISINHERIT
			// attribute is not checked.
			User oLoginUser = getLoginUser();
			if (sNewRightValue != null && sNewRightValue.indexOf('1') >= 0) {
				if (sNewRightValue.indexOf('1') >= 0) {
					// Same grant as in notifyOnAddObj: operate on the target, then visibility on
					// each host up to and including the site.
					addOperation(oLoginUser, right.getOperatorType(), right.getOperatorId(), right.getObjType(), right
							.getObjId());
					if (currBaseChannel.isSite()) {
						return;
					}
					BaseChannel parent = currBaseChannel.getHost();
					while (parent != null) {
						addVisible(oLoginUser, right.getOperatorType(), right.getOperatorId(), parent.getWCMType(),
								parent.getId());
						if (parent.isSite()) {
							break;
						}
						parent = parent.getHost();
					}
				}
			} else {
				// 不可见
				removeOperation(oLoginUser, right.getOperatorType(), right.getOperatorId(), right.getObjType(), right
						.getObjId());

				// Here isVisible(Right, WebSite) reads the new value, which has no '1', so the
				// path is pruned unless another visible right covers it.
				dowithPathVisibleOnDelete(right);
			}
		}
	}

	/**
	 * 函数：putToCache
	 * 
	 * 描述：把权限值放入缓存
	 * 
	 * 参数：参数如下：
	 * 
	 * @param key
	 * @param nNewValue
	 */
	public void putToCache(String key, int nNewValue) {
		// Overwrites any earlier value for the key. Readers expect values from 0 to 3.
		cache.set(getCacheKey(key), nNewValue);
	}

	/**
	 * 函数：makeKey
	 * 
	 * 描述：由对象成员生成缓存key
	 * 
	 * @param _oMember
	 * @return 缓存key
	 */
	private String makeKey(ObjectMember _oMember) {
		return makeKey(_oMember.getMemberType(), _oMember.getMemberId(), _oMember.getObjType(), _oMember.getObjId());
	}

	/**
	 * 函数：makeKey
	 * 
	 * 描述：由成员和目标对象生成缓存key
	 * 
	 * @param _currMember
	 * @param _nObjType
	 * @param _nObjId
	 * @return 缓存key
	 */
	private String makeKey(BaseObj _currMember, int _nObjType, int _nObjId) {
		// The key comes from the member's WCM type and id, so users, groups and roles share one
		// key space kept apart by type.
		return makeKey(_currMember.getWCMType(), _currMember.getId(), _nObjType, _nObjId);
	}

	/**
	 * 函数：makeKey
	 * 
	 * 描述：生成形如 成员类型.成员ID.对象类型.对象ID 的缓存key
	 * 
	 * @param _nMemberType
	 * @param _nMemberId
	 * @param _nObjType
	 * @param _nObjId
	 * @return 缓存key
	 */
	private String makeKey(int _nMemberType, int _nMemberId, int _nObjType, int _nObjId) {
		StringBuffer sbKey = new StringBuffer(32);
		sbKey.append(_nMemberType).append('.').append(_nMemberId).append('.').append(_nObjType).append('.').append(
				_nObjId);
		return sbKey.toString().intern();
	}

	/**
	 * 函数：removeFromCache
	 * 
	 * 描述：从缓存中移除对象成员的权限值
	 * 
	 * @param oMember
	 */
	private void removeFromCache(ObjectMember oMember) {
		// Used when a member row is deleted. The database already reflects the delete, so only the
		// cache changes.
		String key = makeKey(oMember);
		removeFromCache(key);
	}

	/**
	 * 函数：putToCache
	 * 
	 * 描述：把对象成员的权限值放入缓存
	 * 
	 * @param oMember
	 */
	private void putToCache(ObjectMember oMember) {
		String key = makeKey(oMember);
		int nValue = 0;
		// Uses the same 1 + 2 encoding as doStart, so a row with both flags caches 3.
		if (oMember.isVisible()) {
			nValue += MEMBER_RIGHT_VISIBLE;
		}
		if (oMember.isDoOperation()) {
			nValue += MEMBER_RIGHT_OPERATION;
		}
		putToCache(key, nValue);
	}

	/**
	 * 函数：getObjectMember
	 * 
	 * 描述：获得某一确定对象A中的成员，如：获取栏目A下，具体到某个角色B的ObjectMember对象。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _nMemberType
	 *            成员在WCM中的类型
	 * @param _nMemberId
	 *            成员在WCM中的ID
	 * @param _nObjType
	 *            对象在WCM中的类型
	 * @param _nObjId
	 *            对象在WCM中的ID
	 * @return 满足条件的ObjectMember对象
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#getObjectMember(int,
	 *      int, int, int)
	 */
	@Override
	public ObjectMember getObjectMember(int _nMemberType, int _nMemberId, int _nObjType, int _nObjId)
			throws WCMException {
		// Reads the database directly and does not use the cache.
		return ObjectMember.findByMemberObj(_nMemberType, _nMemberId, _nObjType, _nObjId);
	}

	/**
	 * 函数：getObjectMembers
	 * 
	 * 描述：获得某一确定对象中的所有成员，如：获得网站A下，所上有角色、组、用户的ObjectMember对象。
	 * 
	 * 参数：参数如下：
	 * 
	 * @param _obj
	 *            确定存在的某一对象
	 * @return 满足条件的ObjectMember对象的集合，只判断类型和ID
	 * @throws WCMException
	 *             封装WCM相关处理由外界处理。
	 * 
	 * @see com.calbedor.cms.auth.domain.IObjectMemberMgr#getObjectMembers(com.calbedor.cms.content.CMSObj)
	 */
	@Override
	public ObjectMembers getObjectMembers(CMSObj _obj) throws WCMException {
		// Matches every member type and member id on the given object, read from the database
		// rather than the cache.
		WCMFilter filter = new WCMFilter("", "ObjType=? and ObjId=?", "");
		filter.addSearchValues(_obj.getWCMType());
		filter.addSearchValues(_obj.getId());

		ObjectMembers members = ObjectMembers.openWCMObjs(null, filter);

		return members;
	}

	public static void main(String[] args) {
		// Shows the index-1 insertion used by makePathNotVisibleOnDelete. The printed list is [0,
		// 100, 90, 80, 70, 60, 50, 40, 30, 20, 10], with the latest insert first after slot 0.
		List<Integer> arPath = new ArrayList<Integer>(10);

		arPath.add(Integer.valueOf(0));
		for (int i = 1; i < 11; ++i) {
			arPath.add(1, Integer.valueOf(i * 10));
		}
		System.out.println(arPath);
	}
}
