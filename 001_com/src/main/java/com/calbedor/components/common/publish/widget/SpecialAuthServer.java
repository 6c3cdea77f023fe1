/*
 * Decides what a user may do with specials, styles and resources (Special, the three style
 * classes, and Widget, Master and Layout). A static initialiser looks up six roles by name into
 * two class-keyed maps, one for full maintainers and one for same-group maintainers, and builds
 * one right-value bitmask per family. hasRight answers for one right index on one object by
 * checking, in order, administrator, creator, browse rights, the full role, then the same-group
 * role plus group ancestry through isInSameParentGroup. getRightValue returns the whole bitmask
 * for a class by a similar chain. All state is static and written only during class
 * initialisation.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUserCacheMgr;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.special.Special;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Title:SpecialAuthServer</p>
 * <p>Description:专题管理相关权限</p>
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class SpecialAuthServer {
	private static Logger logger = Logger.getLogger(SpecialAuthServer.class);
	
	// 专题权限索引
	private static final int[] SPECIAL_INDEX_RANGE = { 1, 10 };
	// Special rights occupy indices 1 to 10; the static block sets that whole range for special
	// role holders, so a new special right must use an index inside it to be granted.
	public static final int SPECIAL_ADD = 1; //	添加
	public static final int SPECIAL_EDIT = 2; //	编辑
	public static final int SPECIAL_DELETE = 3; //	删除
	public static final int SPECIAL_BROWSE = 4; //	查看（所有用户都有）
	public static final int SPECIAL_PUBLISH = 5; //	发布

	// 风格权限索引
	private static final int[] STYLE_INDEX_RANGE = { 11, 20 };
	// Style rights use 11 to 20, set as one block in STYLE_RIGHT_VALUE.
	public static final int STYLE_ADD = 11; //	添加
	public static final int STYLE_EDIT = 12; //	编辑
	public static final int STYLE_DELETE = 13; //	删除
	public static final int STYLE_BROWSE= 14; //	查看（所有用户都有）
	
	
	//资源权限索引
	private static final int[] WIDGET_INDEX_RANGE = { 21, 30 };
	// Resource rights use 21 to 30, set as one block in WIDGET_RIGHT_VALUE.
	public static final int WIDGET_ADD = 21; //	添加
	public static final int WIDGET_EDIT = 22; //	编辑
	public static final int WIDGET_DELETE = 23; //	删除
	public static final int WIDGET_BROWSE = 24; //	查看（所有用户都有）
	
	//所有用户都有的权限项
	private static final int[] EVERYONE_HAS_RIGHTINDEX = {STYLE_BROWSE,WIDGET_BROWSE,SPECIAL_BROWSE};

	private static final String SPECIAL_ROLE = "专题维护人员";
	private static final String SPECIAL_ROLE_FOR_SAME_GROUP = "同组织下专题维护人员";
	private static final String STYLE_ROLE = "风格维护人员";
	private static final String STYLE_ROLE_FOR_SAME_GROUP = "同组织下风格维护人员";
	private static final String WIDGET_ROLE = "资源维护人员";
	private static final String WIDGET_ROLE_FOR_SAME_GROUP = "同组织下资源维护人员";

	// Keyed by the exact Class object, so a lookup by getClass() misses subclasses of the mapped
	// types and treats them as unmapped.
	private static Map objRoleMapping;
	private static Map objRoleMappingForSameGroup;
	// Set only when the role lookup throws; it turns the unmapped-class fallback from full rights
	// into browse-only.
	private static boolean roleMappingFailed;
	// Class to bitmask granted to role holders; getRightValue falls back to the browse bits for a
	// mapped class that has no entry here.
	private static Map objRightValueMapping; // 指定类本类下所有权限

	// Holds bits 4, 14 and 24 only; each family value below starts as a copy of it.
	private static final RightValue EVERYONE_HAS_RIGHT_VALUE;
	private static final RightValue SPECIAL_RIGHT_VALUE; //专题相关权限值
	private static final RightValue WIDGET_RIGHT_VALUE; //资源相关权限值
	private static final RightValue STYLE_RIGHT_VALUE;   //风格相关权限值

	static {
		objRoleMapping = new HashMap();
		objRoleMappingForSameGroup = new HashMap();

		// If role lookup fails, the maps stay partly or wholly empty and the failure is recorded, so
		// unmapped classes are then restricted. The right values below are still built because they
		// sit outside this try.
		try {
			RoleMgr oRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");

			// 专题相关
			Role oSpecialRole = oRoleMgr.findRoleByName(SPECIAL_ROLE);
			objRoleMapping.put(Special.class, oSpecialRole);
			Role oSpecialRoleInSameGroup = oRoleMgr.findRoleByName(SPECIAL_ROLE_FOR_SAME_GROUP);
			objRoleMappingForSameGroup.put(Special.class, oSpecialRoleInSameGroup);

			// 风格相关
			Role oStyleRole = oRoleMgr.findRoleByName(STYLE_ROLE);
			objRoleMapping.put(PageStyle.class, oStyleRole);
			objRoleMapping.put(ContentStyle.class, oStyleRole);
			objRoleMapping.put(ResourceStyle.class, oStyleRole);
			Role oStyleRoleInSameGroup = oRoleMgr.findRoleByName(STYLE_ROLE_FOR_SAME_GROUP);
			objRoleMappingForSameGroup.put(PageStyle.class, oStyleRoleInSameGroup);
			objRoleMappingForSameGroup.put(ContentStyle.class, oStyleRoleInSameGroup);
			objRoleMappingForSameGroup.put(ResourceStyle.class, oStyleRoleInSameGroup);
			
			// 资源相关
			Role oWidgetRole = oRoleMgr.findRoleByName(WIDGET_ROLE);
			objRoleMapping.put(Widget.class, oWidgetRole);
			objRoleMapping.put(Master.class, oWidgetRole);
			objRoleMapping.put(Layout.class, oWidgetRole);
			Role oWidgetRoleInSameGroup = oRoleMgr.findRoleByName(WIDGET_ROLE_FOR_SAME_GROUP);
			objRoleMappingForSameGroup.put(Widget.class, oWidgetRoleInSameGroup);
			objRoleMappingForSameGroup.put(Master.class, oWidgetRoleInSameGroup);
			objRoleMappingForSameGroup.put(Layout.class, oWidgetRoleInSameGroup);
		} catch (Exception e) {
			roleMappingFailed = true;
			logger.error("初始化专题相关权限对象时出现异常", e);
		}

		objRightValueMapping = new HashMap();
		EVERYONE_HAS_RIGHT_VALUE = new RightValue();
		for (int i = 0; i < EVERYONE_HAS_RIGHTINDEX.length; i++) {
			EVERYONE_HAS_RIGHT_VALUE.setBit(EVERYONE_HAS_RIGHTINDEX[i], true);
		}
		
		//专题相关权限
		SPECIAL_RIGHT_VALUE = new RightValue(EVERYONE_HAS_RIGHT_VALUE);
		// Inclusive loop: bits 1 to 10 join the copied browse bits, so this value holds 1–10, 14
		// and 24.
		for (int i = SPECIAL_INDEX_RANGE[0]; i <= SPECIAL_INDEX_RANGE[1]; i++) {
			SPECIAL_RIGHT_VALUE.setBit(i, true);
		}
		objRightValueMapping.put(Special.class, SPECIAL_RIGHT_VALUE);
		
		//资源相关权限
		WIDGET_RIGHT_VALUE = new RightValue(EVERYONE_HAS_RIGHT_VALUE);
		// Gives bits 4, 14 and 21–30.
		for (int i = WIDGET_INDEX_RANGE[0]; i <= WIDGET_INDEX_RANGE[1]; i++) {
			WIDGET_RIGHT_VALUE.setBit(i, true);
		}
		objRightValueMapping.put(Widget.class, WIDGET_RIGHT_VALUE);
		objRightValueMapping.put(Master.class, WIDGET_RIGHT_VALUE);
		objRightValueMapping.put(Layout.class, WIDGET_RIGHT_VALUE);
		
		//风格相关权限
		STYLE_RIGHT_VALUE = new RightValue(EVERYONE_HAS_RIGHT_VALUE);
		// Gives bits 4, 11–20 and 24.
		for (int i = STYLE_INDEX_RANGE[0]; i <= STYLE_INDEX_RANGE[1]; i++) {
			STYLE_RIGHT_VALUE.setBit(i, true);
		}
		objRightValueMapping.put(PageStyle.class, STYLE_RIGHT_VALUE);
		objRightValueMapping.put(ContentStyle.class, STYLE_RIGHT_VALUE);
		objRightValueMapping.put(ResourceStyle.class, STYLE_RIGHT_VALUE);
	}
	
	/**
	 * 判断当前操作者对特定的对象是否拥有特定的权限
	 * 
	 * @param operator
	 *            当前操作者
	 * @param obj
	 *            待判断的对象实例
	 * @param nRightIndex
	 *            权限项索引
	 * @return 是否拥有特定权限
	 * @throws WCMException
	 * @see SpecialAuthServer#SPECIAL_ADD 等特定权限项
	 */
	public static boolean hasRight(CMSObj operator, CMSObj obj, int nRightIndex) throws WCMException{
		// The cast requires the operator to be a User; any other CMSObj throws ClassCastException.
		// Administrator and creator checks come first, so they grant access even for a class whose
		// roles failed to load.
		User oUser = (User) operator;
		// 管理员有所有权限
		if (oUser.isAdministrator()) {
			return true;
		}

		// 创建者有所有权限
		if (oUser.getName().equalsIgnoreCase(obj.getCrUserName())) {
			// The creator match compares the user name with the object's creator name, ignoring
			// case.
			return true;
		}

		// 对于查看等权限，所有人都有
		for (int i = 0; i < EVERYONE_HAS_RIGHTINDEX.length; i++) {
			// Browse indices pass for any object class, e.g. index 14 (STYLE_BROWSE) asked of a
			// Special returns true.
			if (EVERYONE_HAS_RIGHTINDEX[i] == nRightIndex) {
				return true;
			}
		}

		// From here on the index is not checked against the class's range: holding the full role
		// grants every index, such as WIDGET_DELETE on a Special.
		Role oRole = (Role) objRoleMapping.get(obj.getClass());

		// 没有相关角色，不对其进行限制（角色初始化失败时除外）。
		if (oRole == null) {
			return !roleMappingFailed;
		}

		// 尝试拿到相应角色比较
		RoleUserCacheMgr roleUserCacheMgr;
		roleUserCacheMgr = (RoleUserCacheMgr) DreamFactory
				.createObjectById("RoleUserCacheMgr");

		// The user's roles come from the role-user cache and are reused for the same-group check
		// below.
		Roles oRoles = roleUserCacheMgr.getRoles(oUser, null);
		if (oRoles.indexOf(oRole.getId()) >= 0) {
			return true;
		}

		// 尝试拿到“同组织下”的角色，然后看看是否是同组织用户。
		Role oRoleForSameGroup = (Role) objRoleMappingForSameGroup.get(obj
				.getClass());
		if (oRoleForSameGroup == null) {
			return false;
		}

		// 不是“同组织下”的角色，不予权限。
		if (oRoles.indexOf(oRoleForSameGroup.getId()) < 0) {
			return false;
		}

		// 如果判断对象是添加模式，直接有权限。
		if (obj.isAddMode()) {
			// Objects in add mode pass on the same-group role alone, before any comparison of
			// creator groups.
			return true;
		}

		// 判断是否是同一组织的成员。
		return isInSameParentGroup(oUser, obj.getCrUser());
	}
	
	// True when some group of the creator, or any ancestor of that group, is one of the operator's
	// own groups; a null creator, or either side having no groups, gives false.
	private static boolean isInSameParentGroup(User _oOperator, User _oCrUser)
			throws WCMException {
		// Starts as an empty collection so a null creator falls through to the size test and
		// returns false.
		Groups groupsOfCrUser = Groups.createNewInstance(null);
		if (_oCrUser != null) {
			groupsOfCrUser = _oCrUser.getGroups();
		}

		if (groupsOfCrUser == null || groupsOfCrUser.size() == 0) {
			return false;
		}

		Groups groupsOfOperator = _oOperator.getGroups();
		if (groupsOfOperator == null || groupsOfOperator.size() == 0) {
			return false;
		}

		int nSize = groupsOfCrUser.size();
		for (int i = 0; i < nSize; i++) {

			// 判断创建者所在组织及其所有父组织里，有没有和当前操作者的所在组相匹配的
			Group group = (Group) groupsOfCrUser.getAt(i);
			if (group == null) {
				continue;
			}

			// Walks up the parent chain. Example: creator in group 7 whose parent is 3, operator
			// in group 3: group 7 misses, parent 3 matches, result true. The match is one-way, so
			// an operator in 7 with the creator only in 3 gets false.
			for (Group parent = group; parent != null; parent = parent.getParent()) {

				// 如果有一次遍历的组id在当前操作者的groups中，返回true
				if (groupsOfOperator.indexOf(parent.getId()) >= 0) {
					return true;
				}

			}
		}
		return false;
	}

	// Delegates on the object's runtime class, so the same exact-class rule applies.
	public static RightValue getRightValue(CMSObj operator, CMSObj obj)
			throws WCMException {
		return getRightValue(operator, obj.getClass());
	}
	
	// Unlike hasRight, there is no creator check and no group comparison: this returns the widest
	// value the user's roles allow for the class.
	public static RightValue getRightValue(CMSObj operator, Class clazz)
			throws WCMException {
		User oUser = (User) operator;

		// 管理员有所有权限
		if (oUser.isAdministrator()) {
			return RightValue.getAdministratorRightValue();
		}

		Role oRole = (Role) objRoleMapping.get(clazz);

		// 没有相关角色，不对其进行限制。
		if (oRole == null) {
			// Unmapped classes get the administrator value; after a failed init, only the
			// browse bits.
			if (roleMappingFailed) {
				return EVERYONE_HAS_RIGHT_VALUE;
			}
			return RightValue.getAdministratorRightValue();
		}

		// 尝试拿到相应角色比较
		RoleUserCacheMgr roleUserCacheMgr;
		roleUserCacheMgr = (RoleUserCacheMgr) DreamFactory
				.createObjectById("RoleUserCacheMgr");

		Roles oRoles = roleUserCacheMgr.getRoles(oUser, null);
		// A mapped class missing from objRightValueMapping falls back to the browse bits only.
		RightValue rightValue = (RightValue) objRightValueMapping.get(clazz);
		if (rightValue == null) {
			rightValue = EVERYONE_HAS_RIGHT_VALUE;
		}

		if (oRoles.indexOf(oRole.getId()) >= 0) {
			return rightValue;
		}

		// 尝试拿到“同组织下”的角色
		Role oRoleForSameGroup = (Role) objRoleMappingForSameGroup.get(clazz);
		if (oRoleForSameGroup == null) {
			return EVERYONE_HAS_RIGHT_VALUE;
		}

		// 不是“同组织下”的角色，不予权限。
		if (oRoles.indexOf(oRoleForSameGroup.getId()) < 0) {
			return EVERYONE_HAS_RIGHT_VALUE;
		}

		// Holding the same-group role yields the family's full value, e.g. STYLE_RIGHT_VALUE for
		// ContentStyle, although hasRight still compares groups per object.
		return rightValue;
	}
}
