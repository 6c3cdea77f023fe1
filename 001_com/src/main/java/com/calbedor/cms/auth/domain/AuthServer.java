/*
 * Decides whether a user, or another operator object, holds a numbered right on a content object.
 * Documents, channel documents and groups go to their own services. Other objects are resolved
 * through a right object from RightObjectFactory, or else through rights stored on the object
 * itself: super right, direct user entry, role entries, site roles and group entries, read from a
 * right cache keyed by object type, object id, owner kind and owner id. Rights that have no object
 * are read from RightValue rows of object type 1 under fixed object ids. Every bit test also
 * accepts any configured similar right. The class also saves attribute rights, builds a 0/1 right
 * string and checks whether one user may manage another through shared administrator groups.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUserCacheMgr;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class AuthServer {
	private static Logger logger = Logger.getLogger(AuthServer.class);

	/**
	 * Filled on first use by getRightConfigServer and then reused for every similar-right lookup.
	 */
	private static RightConfigServer s_oRightConfigServer = null;

	/**
	 * Created once when the class loads; hasRightOnSelfExcludeSuper uses it to get the roles a
	 * user holds within the site of an object.
	 */
	private static RoleUserCacheMgr roleUserCacheMgr = (RoleUserCacheMgr) DreamFactory
			.createObjectById("RoleUserCacheMgr");

	/**
	 * 判断用户对某个对象是否有某个权限
	 * 
	 * @param _currUser
	 * @param _objCurrent
	 * @param _index
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasRight(User _currUser, CMSObj _objCurrent, int _index) throws WCMException {
		// System objects skip the bit test: only administrators pass, whatever _index is.
		if (_objCurrent instanceof WCMSystemObject)
			return _currUser.isAdministrator();
		else
			return hasRight(_currUser, _objCurrent, _index, false);
	}

	/**
	 * 判断当前的用户对多个对象是否有指定的权限，只要有一个没有指定权限，则函数返回false
	 * 
	 * @param _currUser
	 * @param _objects
	 * @param _index
	 *            权限位的值，它在WCMRightTypes中定义
	 * @return true:当前用户对所有的对象都有指定的权限 false:当前用户对其中的某个对象没有指定权限
	 */
	public static boolean hasRightInObjects(User _currUser, CMSBaseObjs _objects, int _index) throws WCMException {
		// Null entries are skipped instead of failing, so an empty collection yields true.
		int nSize = _objects.size();
		for (int i = 0; i < nSize; i++) {
			CMSObj cmsObj = (CMSObj) _objects.getAt(i);
			if (cmsObj == null)
				continue;
			// Stops at the first object that is denied; true therefore means every non-null object
			// passed.
			if (hasRight(_currUser, cmsObj, _index) == false)
				return false;
		}
		return true;
	}

	/**
	 * 增加判断是否从自身取权限的参数
	 * 
	 * @param _currUser
	 * @param _objCurrent
	 * @param _index
	 * @param _bGetFromSelf
	 * @return
	 */
	private static boolean hasRight(User _currUser, CMSObj _objCurrent, int _index, boolean _bGetFromSelf)
			throws WCMException {
		// 文档、频道文档和组交给各自的权限服务判断
		if (_objCurrent instanceof com.calbedor.components.wcm.content.persistent.Document) {
			Document doc = (Document) _objCurrent;
			if (doc == null)
				return false;
			// Passes the document's channel together with the document to the document right
			// service.
			return DocumentAuthServer.hasRight(_currUser, doc.getChannel(), doc, _index);
		} else if (_objCurrent instanceof com.calbedor.components.wcm.content.persistent.ChnlDoc) {
			ChnlDoc chnldoc = (ChnlDoc) _objCurrent;
			if (chnldoc == null)
				return false;
			return DocumentAuthServer.hasRight(_currUser, chnldoc, _index);
		} else if (_objCurrent instanceof com.calbedor.cms.auth.persistent.Group) {
			return GroupAuthServer.hasRight(_currUser, (Group) _objCurrent, _index);
		}
		// Index -1 means no right is required. It is tested before the null-user check, so a null
		// user passes with -1 for objects that are not delegated above.
		if (_index == -1)
			return true;
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		// The system user is denied here even before administrator status is considered, and a
		// warning is logged on each call.
		if (_currUser.isSystem()) {
			logger.warn(I18NMessage.get(AuthServer.class, "AuthServer.label2", "当前判断权限用户为System!"));
			return false;
		}

		// 没有对象时判断属性类权限，否则先取对象的权限对象，再判断对象自身的权限
		if (_objCurrent == null)
			return hasAttributeRight(_currUser, _index);
		else {
			// The public overload always passes false, so the factory's right object decides
			// whenever one exists; only a null from the factory falls through to the object's own
			// stored rights.
			if (!_bGetFromSelf) {
				IRightObj rightObj = RightObjectFactory.makeRightObjectFrom(_objCurrent);
				if (rightObj != null)
					return rightObj.hasRight(_currUser, _index);
			}

			return hasRightOnSelf(_currUser, _objCurrent, _index);
		}
	}

	/**
	 * 判断用户已有的属性类的权限
	 * 
	 * @param _currUser
	 * @param _index
	 * @return
	 */
	private static boolean hasAttributeRight(User _currUser, int _index) throws WCMException {
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		if (_currUser.isAdministrator())
			return true;
		// Indexes outside SysMin..ExtMax are denied without reading any stored value.
		int nExtMaxIndex = WCMRightTypes.getExtMaxIndex();
		int nSysMinIndex = WCMRightTypes.getSysMinIndex();
		if (_index < nSysMinIndex || _index > nExtMaxIndex)
			return false;
		int nSysMaxIndex = WCMRightTypes.getSysMaxIndex();
		RightValue rightValue = new RightValue();
		// 系统属性权限存于对象ID 1，扩展属性权限存于对象ID 2
		rightValue.load(_currUser, 1, (_index <= nSysMaxIndex) ? 1 : 2);
		return rightValue.isHasRight(_index);
	}

	/**
	 * 判断用户已有的统计属性类的权限
	 * 
	 * @param _currUser
	 * @param _index
	 * @return
	 */
	private static boolean hasStatisticAttributeRight(User _currUser, int _index) throws WCMException {
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		if (_currUser.isAdministrator())
			return true;
		int nStstisticMaxIndex = WCMRightTypes.getStatisticMaxIndex();
		int nSysMinIndex = WCMRightTypes.getSysMinIndex();
		// The bounds are SysMin and StatisticMax; the stored value is always read from object type
		// 1, object id 3.
		if (_index < nSysMinIndex || _index > nStstisticMaxIndex)
			return false;
		RightValue rightValue = new RightValue();
		rightValue.load(_currUser, 1, 3);
		return rightValue.isHasRight(_index);
	}

	/**
	 * 判断用户是否有系统属性的权限，只要用户有一个则认为有该类
	 * 
	 * @param _currUser
	 * @return
	 */
	public static boolean hasAttributeRight(User _currUser) throws WCMException {
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		if (_currUser.isAdministrator())// 如果是系统管理员，显然有该权限
			return true;

		int nMin = WCMRightTypes.getSysMinIndex();// 系统属性的最小值
		int nMax = WCMRightTypes.getSysMaxIndex();// 系统属性的最大值
		// Each pass calls hasAttributeRight, which checks the user again and builds and loads a
		// new RightValue; the loop returns at the first granted index.
		for (int i = nMin; i <= nMax; i++) {
			if (hasAttributeRight(_currUser, i))// 只要用户有一个，就认为它有该权限
				return true;
		}
		return false;
	}

	/**
	 * 判断用户是是否有扩展属性类中任意的一个或多个权限
	 * 
	 * 如果用户有一组扩展权限中的一个或多个权限，则认为该用户有扩展属性权限
	 * 
	 * @param _currUser
	 * @return
	 */
	public static boolean hasExtendedRight(User _currUser) throws WCMException {
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		if (_currUser.isAdministrator())// 如果是系统管理员，显然有该权限
			return true;

		int nExtMaxIndex = WCMRightTypes.getExtMaxIndex();
		int nExtMinIndex = WCMRightTypes.getExtMinIndex();
		// Same scan as for system attributes, over the extended range; the first granted index
		// ends it.
		for (int i = nExtMinIndex; i <= nExtMaxIndex; i++) {
			if (hasAttributeRight(_currUser, i))// 只要用户有一个，就认为它有该权限
				return true;
		}
		return false;
	}

	/**
	 * 判断用户是否是扩展属性相关权限，如果是，判断用户是否有该权限
	 * 
	 * @param _currUser
	 * @param _nRightIndex
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasExtendedRight(User _currUser, int _nRightIndex) throws WCMException {
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		// Administrators pass for any index. Other users pass only for an index from 53 to 60 that
		// hasAttributeRight grants, and every other index is false.
		if (_currUser.isAdministrator())
			return true;
		// 53 到 60 是扩展属性权限
		if ((_nRightIndex >= 53) && (_nRightIndex <= 60))
			return hasAttributeRight(_currUser, _nRightIndex);
		else
			return false;
	}

	/**
	 * 判断用户是是否具备统计概览权限，如果具备，则用户可以进入统计概览页面
	 */
	public static boolean hasStatisticRight(User _currUser) throws WCMException {
		// Unlike the other checks, a null user raises an exception with an empty message.
		if (_currUser == null)
			throw new WCMException("");

		if (_currUser.isAdministrator())
			return true;
		int nStatiticMaxIndex = WCMRightTypes.getStatisticMaxIndex();
		int nStatisticMinIndex = WCMRightTypes.getStatisticMinIndex();
		// Any single granted statistic index is enough to give the overview right.
		for (int i = nStatisticMinIndex; i <= nStatiticMaxIndex; i++) {
			if (hasStatisticAttributeRight(_currUser, i))// 只要用户有一个，就认为它有该权限
				return true;
		}
		return false;
	}

	/**
	 * 判断用户是否是统计相关权限，如果是，判断用户是否有该权限
	 * 
	 * @param _currUser
	 * @param _nRightIndex
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasStatisticRight(User _currUser, int _nRightIndex) throws WCMException {
		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		// For non-administrators only index 60 reaches the stored check; every other index returns
		// false.
		if (_currUser.isAdministrator())
			return true;
		// 60是统计属性相关权限。
		if ((_nRightIndex >= 60)
				&& (_nRightIndex <= 60))
			return hasStatisticAttributeRight(_currUser, _nRightIndex);
		else
			return false;
	}

	/**
	 * 判断用户是否有某个对象某个权限（不判断作者）
	 * 
	 * @param _currUser
	 * @param _nObjType
	 * @param _nObjId
	 * @param _index
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasRightOnSelf(User _currUser, int _nObjType, int _nObjId, int _index) throws WCMException {
		if (_currUser == null)
			throw new WCMException("没有指定需要校验的用户！");

		if (_currUser.isAdministrator())
			return true;

		// Reads the stored value for this type and id directly. It does not use the cache, roles,
		// groups or creator rule that the CMSObj overload applies.
		RightValue rightValue = new RightValue();
		rightValue.load(_currUser, _nObjType, _nObjId);
		return rightValue.isHasRight(_index);
	}

	/**
	 * 
	 * @param _currUser
	 * @param _objCurrent
	 * @param _index
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasRightOnSelfExcludeSuper(User _currUser, CMSObj _objCurrent, int _index)
			throws WCMException {

		if (_index == -1)
			return true;

		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		if (_currUser.isSystem()) {
			logger.warn(I18NMessage.get(AuthServer.class, "AuthServer.label2", "当前判断权限用户为System!"));
			return false;
		}

		// Without an object to check, only administrators pass.
		if (_objCurrent == null)
			return _currUser.isAdministrator();

		Roles roles = null;
		Groups groups = null;
		// Every cache lookup below passes -1 as the default, so -1 means nothing is stored for
		// that owner.
		RightCacheMgr rightCacheMgr = (RightCacheMgr) DreamFactory.createObjectById("RightCacheMgr"); // 权限缓冲管理对象
		try {
			// 先取用户对docment的直接权限，如果DB中没有保存checksum为-1
			// 先取用户对该WCMChnlDoc的直接权限（204：用户）
			long lRightValue = rightCacheMgr.getRightValue(_objCurrent.getWCMType(), _objCurrent.getId(),
					204, _currUser.getId(), -1L);
			// A direct user entry is final: when it exists, its bits decide and roles and groups
			// are never consulted, even if it denies.
			if (lRightValue != -1L) {
				return hasRight(lRightValue, _index);
			}
			// 再取用户对WCMChnlDoc的角色权限（203：角色）
			roles = _currUser.getRoles();
			// Role entries can only grant. A role whose value lacks the bit does not deny; the
			// loop moves on to the next role.
			for (int i = 0; i < roles.size(); i++) {
				Role role = (Role) roles.getAt(i);
				if (role == null) {
					logger.error("The cache is error? The role[ID=" + roles.getIdAt(i) + "] of user["
							+ _currUser.getName() + "] not exists!");
				} else {
					// System roles are skipped here; the site pass below reads their own value
					// instead of a cache entry.
					if (role.isSystemRole())
						continue;
					// 取角色对WCMChnlDoc的权限
					lRightValue = rightCacheMgr.getRightValue(_objCurrent.getWCMType(), _objCurrent.getId(),
							203, roles.getIdAt(i), -1L);
					if (lRightValue != -1L) {
						if (hasRight(lRightValue, _index))
							return true;
					}
				}
			}
			// 再取用户对WCMChnlDoc的系统角色权限
			roles = roleUserCacheMgr.getRoles(_currUser, RightValue.getSite(_objCurrent.getWCMType(),
					_objCurrent.getId()));
			// This second pass covers the roles the user holds within the object's site, as given
			// by RightValue.getSite. A non-system role found again here is looked up a second
			// time.
			for (int i = 0; i < roles.size(); i++) {
				Role role = (Role) roles.getAt(i);
				if (role == null) {
					logger.error("The cache is error? The role[ID=" + roles.getIdAt(i) + "] of user["
							+ _currUser.getName() + "] not exists!");
				} else {
					// 先取系统角色的权限
					if (role.isSystemRole())
						lRightValue = role.getRightValue();
					else {
						// 再取用户对document的角色权限
						lRightValue = rightCacheMgr.getRightValue(_objCurrent.getWCMType(), _objCurrent.getId(),
								203, roles.getIdAt(i), -1L);
					}
					if (lRightValue != -1L) {
						if (hasRight(lRightValue, _index))
							return true;
					}
				}
			}
			// 再取用户对WCMChnlDoc的组权限（201：组）
			groups = _currUser.getGroups();
			// Null groups are skipped; each group that has a stored entry grants or moves on, the
			// same way roles do.
			for (int i = 0; i < groups.size(); i++) {
				Group group = (Group) groups.getAt(i);
				if (group == null)
					continue;
				// 再取用户对document的组权限
				lRightValue = rightCacheMgr.getRightValue(_objCurrent.getWCMType(), _objCurrent.getId(),
						201, groups.getIdAt(i), -1L);
				// A group with no entry falls back to its ancestors, but only while the
				// SUBGROUP_IS_INHERITS_PARENTGROUP_RIGHTS setting equals "true" ignoring case. The
				// default is "true", and the setting is read again for each such group.
				if (lRightValue == -1L) {
					// 对当前组的父亲组的权限进行判断
					String isPermit = ConfigServer.getServer().getSysConfigValue(
							"SUBGROUP_IS_INHERITS_PARENTGROUP_RIGHTS", "true");
					if (isPermit.equalsIgnoreCase("true")) {
						Group parentGroup = group.getParent();
						// The walk stops at any ancestor the user belongs to directly, since that
						// group is checked in its own pass. The first ancestor with a stored value
						// decides the chain: it grants, or it ends the walk.
						while ((parentGroup != null) && (groups.indexOf(parentGroup.getId()) < 0)) {
							lRightValue = rightCacheMgr.getRightValue(_objCurrent.getWCMType(), _objCurrent.getId(),
									201, parentGroup.getId(), -1L);
							if (lRightValue != -1L) {
								if (hasRight(lRightValue, _index)) {
									return true;
								} else
									break;
							}
							parentGroup = parentGroup.getParent();
						}
					}
					// A group without its own entry never reaches the bit test below, whatever its
					// ancestors gave.
					continue;
				}
				if (hasRight(lRightValue, _index))
					return true;
			}
			return false;
		} catch (WCMException ex) {
			// Failures are wrapped again with their cause: a WCMException with code 1100, and any
			// other exception with code 0.
			throw new WCMException(1100, I18NMessage.get(AuthServer.class,
					"AuthServer.label3", "取用户权限值时失败(RightValue.load)"), ex);
		} catch (Exception ex) {
			throw new WCMException(0, I18NMessage.get(AuthServer.class, "AuthServer.label3",
					"取用户权限值时失败(RightValue.load)"), ex);
		} finally {
			// Clears the role and group collections taken from the user and the cache once the
			// check ends, whichever branch returned or threw.
			if (roles != null)
				roles.clear();
			if (groups != null)
				groups.clear();
		}
	}

	/**
	 * 判断用户是否有某个对象某个权限，直接从对象获取对象的TYPE和ID 如果是对象的作者，直接返回true
	 * 
	 * @param _currUser
	 * @param _objCurrent
	 * @param _index
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasRightOnSelf(User _currUser, CMSObj _objCurrent, int _index) throws WCMException {
		if (_index == -1)
			return true;

		if (_currUser == null)
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label1", "没有指定需要校验的用户！"));

		if (_currUser.isSystem()) {
			logger.warn(I18NMessage.get(AuthServer.class, "AuthServer.label2", "当前判断权限用户为System!"));
			return false;
		}

		// Same guards as in hasRightOnSelfExcludeSuper, applied first so that hasSuperRight only
		// ever sees a non-null, non-system user.
		if (_objCurrent == null)
			return _currUser.isAdministrator();
		else {
			// 先判断超级权限
			if (hasSuperRight(_currUser, _objCurrent))
				return true;
			return hasRightOnSelfExcludeSuper(_currUser, _objCurrent, _index);
		}
	}

	public static boolean hasRight(CMSObj _operator, CMSObj _currObj, int _nRightIndex) throws WCMException {
		// Users get the full check. Any other operator gets its value from IRightMgr, and only the
		// bit test and similar rights apply.
		if (_operator instanceof User)
			return hasRight((User) _operator, _currObj, _nRightIndex);

		RightValue aRightValue = getRightMgr().getRightValue(_currObj, _operator);
		return hasRight(aRightValue, _nRightIndex);
	}

	/**
	 * 判断权限值是否具有特定权限，在所有方法中应该尽量多用此方法
	 * 
	 * @param aRightValue
	 *            权限值
	 * @param _index
	 *            权限位的值，它在WCMRightTypes中定义
	 * @return true:具有指定权限 false:没有指定权限
	 */
	public static boolean hasRight(RightValue aRightValue, int _index) throws WCMException {
		// A null value is an error with code 20, not a denial.
		if (aRightValue == null) {
			throw new WCMException(20, I18NMessage.get(AuthServer.class,
					"AuthServer.label4", "权限值异常，无法验证权限！"));
		}

		// 权限位64：只要有任意权限即认为具有
		if ((_index == 64) && (aRightValue.getValue() > 0L)) {
			// Index 64 means any right at all. For example, a value of 4 passes index 64 even
			// though bit 64 itself is clear.
			return true;
		} else if (aRightValue.isHasRight(_index))
			return true;

		// Default检测
		// 如果该权限在SimilarRight中有配置，那么只要其中一个生效，即生效
		if (hasSimlarRight(aRightValue, _index))
			return true;

		return false;
	}

	/**
	 * Same rules as the RightValue overload, for a raw long. A value of 0 fails index 64 unless a
	 * similar right is set; an index of 64 with a positive value always passes.
	 */
	public static boolean hasRight(long _lRightValue, int _index) {
		if ((_index == 64) && (_lRightValue > 0L)) {
			return true;
		}
		CMyBitsValue bitesValue = new CMyBitsValue(_lRightValue);
		if (bitesValue.getBit(_index))
			return true;

		if (hasSimlarRight(bitesValue, _index))
			return true;

		return false;
	}

	private static boolean hasSimlarRight(CMyBitsValue aRightValue, int _nRightIndex) {
		// Similar indexes come from the right configuration. A 0 entry ends the list: for [5, 0,
		// 7] only bit 5 is tested, and bit 7 is never reached.
		int pSimilarIndex[] = getRightConfigServer().getSimilarIndexs(_nRightIndex);
		int nSimilarIndex;
		for (int i = 0; i < pSimilarIndex.length; i++) {
			nSimilarIndex = pSimilarIndex[i];
			if (nSimilarIndex == 0)
				return false;
			if (aRightValue.getBit(nSimilarIndex))
				return true;
		}
		return false;
	}

	/**
	 * 检测用户对_currObj是否具有权限位64所代表的权限
	 * 
	 * @param _currUser
	 * @param _currObj
	 * @return
	 * @throws WCMException
	 */
	public static boolean hasRight(User _currUser, CMSObj _currObj) throws WCMException {
		// Uses index 64, so any stored right on the object is enough.
		return (hasRight(_currUser, _currObj, 64));
	}

	/**
	 * 判断指定的用户是否具有对对象的超级权限，注意这里不是说对对象某项权限，而是对对象的操作的总权限
	 * 
	 * @param _currUser
	 * @param _currObj
	 * @return true:该用户具有对传入对象的超级权限 false:该用户不具有对传入对象的超级权限
	 * @throws WCMException
	 */
	
	public static boolean hasSuperRight(User _currUser, CMSObj _currObj) throws WCMException {
		// A null user throws with code 10. A null object is none of the three kinds, so it goes to
		// the else branch and passes only for administrators.
		if (_currUser == null)
			throw new WCMException(10, I18NMessage.get(
					AuthServer.class, "AuthServer.label5", "传入的对象为空,无法校验权限!"));

		// User/Group/Role对象，只有安全管理员具有超级权限
		// 其他对象，系统管理员或创建者具有超级权限
		if (isUserObj(_currObj) || isGroupObj(_currObj) || isRoleObj(_currObj)) {
			// On users, groups and roles, neither system administrators nor creators get super
			// right; only security administrators do.
			return _currUser.isSecurityAdmin();
		} else {
			if (_currUser.isAdministrator()) {
				return true;
			}
			// A creator is matched by name, ignoring case, against the object's creator name.
			if (_currObj != null) {
				// 如果当前用户是对象的创建者
				if (_currUser.getName().equalsIgnoreCase(_currObj.getCrUserName()))
					return true;
			}
		}
		return false;
	}

	public static boolean setSystemMgrRights(int _nObjId, List _currRightList) throws WCMException {
		// Only the login user from the context is checked, not any user passed by a caller;
		// non-administrators get error 1002.
		if (!ContextHelper.getLoginUser().isAdministrator()) {
			throw new WCMException(1002, I18NMessage.get(AuthServer.class,
					"AuthServer.label6", "当前操作用户没有权限设置系统属性的权限！"));
		}
		// 先删除不在列表中的属性权限
		deleteAttributeRights(WCMObjHelper.toIdsString(_currRightList), _nObjId);
		// The delete above has already run, so an empty list removes every attribute right of this
		// object id and then returns.
		if ((_currRightList == null) || _currRightList.isEmpty()) {
			return true;
		}

		// 逐个保存权限对象
		for (int i = 0; i < _currRightList.size(); i++) {
			com.calbedor.cms.auth.persistent.Right currRight = (com.calbedor.cms.auth.persistent.Right) _currRightList.get(i);
			if (currRight == null) {
				logger.error(I18NMessage.get(AuthServer.class, "AuthServer.label7", "从权限集合列表中取得单独的权限为空！"));
				continue;
			}

			// A failed save is logged and skipped; the method still returns true.
			if (saveAttributeRight(currRight, _nObjId) == false)
				logger.error(I18NMessage.get(AuthServer.class, "AuthServer.label8", "从权限集合中保存一个权限时发生错误"));
		}
		return true;
	}

	/**
	 * 验证当前对象是否是IRightHost的实现，也就是说该对象是否可以作为权限的父亲存在，主要用于被权限模块之外的其它模块调用,比如说公共模块。
	 * 
	 * @param _nHostType
	 *            对象类型
	 * @param _nHostId
	 *            对象ID
	 * @return
	 * @throws WCMException
	 *             当前对象不是IRightHost的实现,则抛出异常。
	 */
	public static IRightHost makeRightHost(int _nHostType, int _nHostId) throws WCMException {
		IRightHost host = null;
		try {
			// A null result from findById is returned as null. Only a cast failure turns into a
			// WCMException that names the type and id.
			host = (IRightHost) BaseObj.findById(_nHostType, _nHostId);
		} catch (ClassCastException ex) {
			throw new WCMException(I18NMessage.get(AuthServer.class, "AuthServer.label9", "指定的元素对象[HostType=")
					+ _nHostType + ",HostId=" + _nHostId
					+ I18NMessage.get(AuthServer.class, "AuthServer.label10", "]不是IRightHost的实现！"));
		}
		return host;
	}

	private static boolean deleteAttributeRights(String _sCurrentRightIds, int _nObjId) throws WCMException {
		// Keeps only rights whose RIGHTID is in the comma-separated id list. With an empty list,
		// every object type 1 right for this id is deleted.
		String sWhere = "OBJTYPE=1 and OBJID= " + _nObjId;
		if (_sCurrentRightIds.length() > 0) {
			sWhere += " and RIGHTID not in (" + _sCurrentRightIds + ")";
		}

		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		Rights delRights = Rights.openWCMObjs(ContextHelper.getLoginUser(), aFilter);

		delRights.removeAll(true);

		return true;
	}

	private static IRightMgr getRightMgr() throws WCMException {
		// Looked up from the factory on every call; a missing configuration raises error 1400.
		IRightMgr aMgr = (IRightMgr) DreamFactory.createObjectById("IRightMgr");
		if (aMgr == null)
			throw new WCMException(1400,
					I18NMessage.get(AuthServer.class, "AuthServer.label11", "IRightMgr在工厂中配置不正确！"));
		return aMgr;
	}

	private static boolean saveAttributeRight(com.calbedor.cms.auth.persistent.Right _aRight, int _nObjId)
			throws WCMException {
		if (_aRight == null)
			return false;

		// A right with no object type is attached to object type 1 and _nObjId; a right that
		// already has a type is saved unchanged.
		if (_aRight.getObjType() == 0)
			_aRight.setObject(1, _nObjId);

		_aRight.save(ContextHelper.getLoginUser());

		return true;
	}

	public static RightValue getRightValue(CMSObj _currObj, User _currOpUser) throws WCMException {
		return getRightMgr().getRightValue(_currObj, _currOpUser);
	}

	public static RightValue getRightValue(CMSObj _currObj, CMSObj _currOperator) throws WCMException {
		return getRightMgr().getRightValue(_currObj, _currOperator);
	}

	/**
	 * 获取用户对某个对象在指定权限位上的权限串，高位在前，每位为'1'或'0'
	 * 
	 * @param _currObj
	 * @param _currOpUser
	 * @param _rightIndexes
	 * @return
	 * @throws WCMException
	 */
	public static String getLogicalRightValue(CMSObj _currObj, User _currOpUser, int[] _rightIndexes)
			throws WCMException {
		// A null or empty index list yields the single character "0".
		if ((_rightIndexes == null) || (_rightIndexes.length <= 0))
			return "0";
		// Administrators and creators get the single character "1", not a full-length string,
		// unless the object type is 605.
		if ((_currOpUser != null)
				&& (_currOpUser.isAdministrator() || _currOpUser.equals(_currObj.getCrUser()))
				&& (_currObj.getWCMType() != 605))
			return "1"; // 如果是系统管理员或创建者，有所有权限
		// Sorts the caller's array in place, so the last element is the largest index.
		Arrays.sort(_rightIndexes);
		// For indexes {1, 3} the buffer is "0000". If the user holds 3 but not 1 it becomes
		// "0001", and reversing gives "1000", so the highest index comes first.
		int nBufferLength = _rightIndexes[_rightIndexes.length - 1] + 1;
		StringBuffer sbRightValue = new StringBuffer(nBufferLength);
		sbRightValue.setLength(nBufferLength);
		for (int i = 0; i < nBufferLength; i++)
			sbRightValue.setCharAt(i, '0');
		for (int i = 0; i < _rightIndexes.length; i++) {
			int nIndex = _rightIndexes[i];
			if (nIndex < 0)
				continue;
			// Each index costs a full hasRight call through the user overload; negative indexes
			// were skipped above and stay '0'.
			sbRightValue.setCharAt(nIndex, hasRight(_currOpUser, _currObj, nIndex) ? '1' : '0');
		}
		sbRightValue = sbRightValue.reverse();
		return sbRightValue.toString();
	}

	/**
	 * Lazy lookup without locking: concurrent first calls may each fetch the instance.
	 */
	private static RightConfigServer getRightConfigServer() {
		if (s_oRightConfigServer == null)
			s_oRightConfigServer = RightConfigServer.getInstance();
		return s_oRightConfigServer;
	}

	/**
	 * instanceof is false for null, so a null object is never a user, group or role.
	 */
	public static boolean isUserObj(CMSObj _currObj) throws WCMException {
		if (_currObj instanceof User)
			return true;
		return false;
	}

	public static boolean isGroupObj(CMSObj _currObj) throws WCMException {
		if (_currObj instanceof Group)
			return true;
		return false;
	}

	public static boolean isRoleObj(CMSObj _currObj) throws WCMException {
		if (_currObj instanceof Role)
			return true;
		return false;
	}

	/**
	 * 判断用户对用户_dstUser是否具有管理权限
	 * 
	 * @param _loginUser
	 * @param _dstUser
	 * @return
	 * @throws WCMException
	 */
	public static boolean isManagerOfUser(User _loginUser, User _dstUser) throws WCMException {
		// Security administrators manage every user; the creator of the target user may manage it
		// as well.
		if (_loginUser.isSecurityAdmin()) {
			return true;
		}
		// 当前用户是否为目标用户的创建者
		if (_loginUser.getName().equalsIgnoreCase(_dstUser.getCrUserName()))
			return true;

		// 被管理的用户的创建者
		User owner = _dstUser.getCrUser();
		// A target with no known creator, or a creator who is a security administrator, cannot be
		// managed by anyone else.
		if (owner == null)
			return false;
		// 创建者是否为安全管理员，如果是，则其余用户无需管理它
		if (owner.isSecurityAdmin())
			return false;

		// Counts groups where both the login user and the creator are administrators. The
		// parameters are bound in order: the login user first, then the creator. Any shared group
		// grants management.
		String sQueryMgrGroupsWhere = "select GroupId from WCMGrpUser where UserId=? and IsAdministrator=1";
		String sMgrSameGroupSQL = sQueryMgrGroupsWhere + " and GroupId in(" + sQueryMgrGroupsWhere + ")";
		int[] pParametors = new int[] { _loginUser.getId(), owner.getId() };
		int nResult = DBManager.getDBManager().sqlExecuteIntQuery(sMgrSameGroupSQL, pParametors);

		return nResult > 0;
	}

	/**
	 * 
	 * 判断用户是否具有至少一个管理源的权限
	 * 
	 * @param _currUser
	 * @return true:对至少一个站点具有权限位1所代表的权限 false:对所有站点都没有该权限
	 * @throws WCMException
	 */
	public static boolean hasMgrDocSourceRight(User _currUser) throws WCMException {
		// Opens every site visible to the user with no filter and returns true at the first site
		// where right 1 passes.
		WebSites oWebSites = WebSites.openWCMObjs(_currUser, null);
		int nLen = oWebSites.size();
		for (int i = 0; i < nLen; i++) {
			WebSite currWebSite = (WebSite) oWebSites.getAt(i);
			if (currWebSite == null)
				continue;
			boolean bEditSite = AuthServer.hasRight(_currUser, currWebSite, 1);
			if (bEditSite) {
				return true;
			}
		}
		return false;
	}
}
