/*
 * Decides whether a user may add, edit, delete, browse or publish specials, styles and widgets,
 * and builds the right-bit set that pages use. Two static blocks run once at class load. The first
 * maps each object class to a maintainer role and a same-group maintainer role, looked up by name.
 * The second maps classes to RightValue bit sets. hasRight answers one right index for one object,
 * and getRightValue returns the whole bit set for a class; both read the user's roles through
 * RoleUserCacheMgr, and hasRight may walk the group tree via isInSameParentGroup and exists.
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
 * <p>Title:专题添加，修改权限控制类</p>
 * <p>Description: 该类用来判断用户是否对某对象具有指定的权限</p>
 */
public class SpecialAuthServer {

	private static Logger logger = Logger.getLogger(SpecialAuthServer.class);

	/**
	 * 专题添加、删除权限范围
	 */
	private static final int [] SPECIAL_INDEX_RANGE = {1,10};
	/**
	 * Right indexes are bit positions in a RightValue; each object family owns a block of ten,
	 * here 1 to 10.
	 */
	public static final int SPECIAL_ADD = 1;
	public static final int SPECIAL_EDIT = 2;
	public static final int SPECIAL_DELETE = 3;
	public static final int SPECIAL_BROWSE = 4;
	public static final int SPECIAL_PUBLISH = 5;

	/**
	 * 风格添加、删除权限范围
	 */
	private static final int [] STYLE_INDEX_RANGE = {11, 20};
	public static final int STYLE_ADD  = 11;
	public static final int STYLE_EDIT = 12;
	public static final int STYLE_DELETE = 13;
	public static final int STYLE_BROWSE = 14;

	/**
	 * 资源添加、删除权限范围
	 */
	private static final int [] WIDGET_INDEX_RANGE = {21, 30};
	public static final int WIDGET_ADD   = 21;
	public static final int WIDGET_EDIT  = 22;
	public static final int WIDGET_DELETE= 23;
	public static final int WIDGET_BROWSE= 24;

	/**
	 * 所有用户都具有的权限
	 */
	private static final int [] EVERYONE_HAS_RIGHTINDEX =
	{SPECIAL_BROWSE,
	 STYLE_BROWSE,
	 WIDGET_BROWSE};

	/**
	 * 角色定义，管理员必须分配相应角色，否则无权限操作
	 */
	private static final String SPECIAL_ROLE  = "专题维护人员";
	private static final String SPECIAL_ROLE_FOR_SAME_GROUP  = "同组织下专题维护人员"; //$NON-NLS-1$
	private static final String STYLE_ROLE = "风格维护人员";
	private static final String STYLE_ROLE_FOR_SAME_GROUP  = "同组织下风格维护人员"; //$NON-NLS-1$
	private static final String WIDGET_ROLE = "资源维护人员";
	private static final String WIDGET_ROLE_FOR_SAME_GROUP  = "同组织下资源维护人员"; //$NON-NLS-1$

	/**
	 * Keyed by exact runtime Class, so a subclass of a mapped class finds no role.
	 */
	private static Map objRoleMapping = new HashMap();
	private static Map objRoleMappingForSameGroup = new HashMap();
	/**
	 * Set only when the first static block throws; it makes "no mapped role" restrictive in both
	 * hasRight and getRightValue.
	 */
	private static boolean roleMappingFailed;
	static {
		// Any exception is logged and recorded. Mappings stored before the failure stay and later ones are
		// absent, and a class with no mapped role is then restricted rather than unrestricted.
		try {
			// Roles are resolved only here, once per class load, so later role changes under these
			// names are not picked up.
			RoleMgr mgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");
			Role specialRole = mgr.findRoleByName(SPECIAL_ROLE);
			objRoleMapping.put(Special.class, specialRole);
			Role specialSameGroupRole = mgr.findRoleByName(SPECIAL_ROLE_FOR_SAME_GROUP);
			objRoleMappingForSameGroup.put(Special.class, specialSameGroupRole);
			Role styleRole = mgr.findRoleByName(STYLE_ROLE);
			objRoleMapping.put(PageStyle.class, styleRole);
			// One role covers all three style classes; widgets, masters and layouts likewise share
			// a single role.
			objRoleMapping.put(ContentStyle.class, styleRole);
			objRoleMapping.put(ResourceStyle.class, styleRole);
			Role styleSameGroupRole = mgr.findRoleByName(STYLE_ROLE_FOR_SAME_GROUP);
			objRoleMappingForSameGroup.put(PageStyle.class, styleSameGroupRole);
			objRoleMappingForSameGroup.put(ContentStyle.class, styleSameGroupRole);
			objRoleMappingForSameGroup.put(ResourceStyle.class, styleSameGroupRole);
			Role widgetRole = mgr.findRoleByName(WIDGET_ROLE);
			objRoleMapping.put(Widget.class, widgetRole);
			objRoleMapping.put(Master.class, widgetRole);
			objRoleMapping.put(Layout.class, widgetRole);
			Role widgetSameGroupRole = mgr.findRoleByName(WIDGET_ROLE_FOR_SAME_GROUP);
			objRoleMappingForSameGroup.put(Widget.class, widgetSameGroupRole);
			objRoleMappingForSameGroup.put(Master.class, widgetSameGroupRole);
			objRoleMappingForSameGroup.put(Layout.class, widgetSameGroupRole);
		} catch (Exception ex) {
			roleMappingFailed = true;
			logger.error("初始化专题相关权限对象时出现异常",ex);
		}


	}
	private static Map objRightValueMapping;
	private static final RightValue EVERYONE_HAS_RIGHT_VALUE;
	private static final RightValue SPECIAL_RIGHT_VALUE;
	private static final RightValue WIDGET_RIGHT_VALUE;
	private static final RightValue STYLE_RIGHT_VALUE;
	static {
		objRightValueMapping = new HashMap();
		// Browse bits 4, 14 and 24 are set here, and each family value below starts as a copy of
		// this one.
		EVERYONE_HAS_RIGHT_VALUE = new RightValue();
		for (int i=0;i<EVERYONE_HAS_RIGHTINDEX.length;i++)
		{
			EVERYONE_HAS_RIGHT_VALUE.setBit(EVERYONE_HAS_RIGHTINDEX[i],true);
		}

		// Worked example: the special value ends with bits 1 through 10 plus 14 and 24, since 4
		// already lies in its range.
		SPECIAL_RIGHT_VALUE = new RightValue(EVERYONE_HAS_RIGHT_VALUE);
		for (int i=SPECIAL_INDEX_RANGE[0];i<=SPECIAL_INDEX_RANGE[1];i++)
		{
			SPECIAL_RIGHT_VALUE.setBit(i,true);
		}
		objRightValueMapping.put(Special.class,SPECIAL_RIGHT_VALUE);

		WIDGET_RIGHT_VALUE = new RightValue(EVERYONE_HAS_RIGHT_VALUE);
		for (int i=WIDGET_INDEX_RANGE[0];i<=WIDGET_INDEX_RANGE[1];i++)
		{
			WIDGET_RIGHT_VALUE.setBit(i,true);
		}
		objRightValueMapping.put(Widget.class,WIDGET_RIGHT_VALUE);
		objRightValueMapping.put(Master.class,WIDGET_RIGHT_VALUE);
		objRightValueMapping.put(Layout.class,WIDGET_RIGHT_VALUE);

		STYLE_RIGHT_VALUE = new RightValue(EVERYONE_HAS_RIGHT_VALUE);
		for (int i=STYLE_INDEX_RANGE[0];i<=STYLE_INDEX_RANGE[1];i++)
		{
			STYLE_RIGHT_VALUE.setBit(i,true);
		}
		objRightValueMapping.put(PageStyle.class,STYLE_RIGHT_VALUE);
		objRightValueMapping.put(ContentStyle.class,STYLE_RIGHT_VALUE);
		objRightValueMapping.put(ResourceStyle.class,STYLE_RIGHT_VALUE);
	}

	/**
	 * currobj is cast to User, so any other type throws ClassCastException. The checks run in
	 * order and the first that passes grants the right: administrator, creator name matched
	 * ignoring case, a browse index, then role membership.
	 */
	public static boolean hasRight(CMSObj currobj,CMSObj currObjReq,int nRightIndex)
					throws WCMException
	{
		User loginUser = (User) currobj;
		// 判断当前是不是管理员
		if(loginUser.isAdministrator())
		{
			return true;
		}
		// 判断是不是创建者
		if(loginUser.getName().equalsIgnoreCase(currObjReq.getCrUserName()))
		{
			return true;
		}
		// 判断是不是所有人都具有的权限
		for (int i=0;i<EVERYONE_HAS_RIGHTINDEX.length;i++)
		{
			// A browse index such as STYLE_BROWSE (14) returns here before any role lookup,
			// whatever the object's class.
			if (EVERYONE_HAS_RIGHTINDEX[i] == nRightIndex)
				return true;
		}
		// 判断是不是具有关联角色
		Role role = (Role) objRoleMapping.get(currObjReq.getClass());
		// 该类对象没有配置关联角色，不做限制
		if(null == role) return !roleMappingFailed;
		// Looked up on every call; the user's roles are then read from this manager with a null
		// second argument.
		RoleUserCacheMgr cacheMgr = (RoleUserCacheMgr) DreamFactory.createObjectById("RoleUserCacheMgr");
		Roles roles = cacheMgr.getRoles(loginUser, null);
		// Roles are searched by role id, and a negative index means the user lacks the full
		// maintainer role.
		if (roles.indexOf(role.getId()) >= 0 ){ // 有特殊权限
			return true;
		}
		// 是不是同组织下的某个角色
		Role roleForSameGroup = (Role) objRoleMappingForSameGroup.get(currObjReq.getClass());
		// 没有配置同组织角色，无权限
		if(null == roleForSameGroup) return false;
		if (roles.indexOf(roleForSameGroup.getId()) >= 0 ){ // 有特殊权限
			// 新建对象的情况。
			if(currObjReq.isAddMode())
			{
				// An object still in add mode is granted to any holder of the same-group role,
				// without comparing groups.
				return true;
			}
			// 其它修改等
			return isInSameParentGroup(loginUser,currObjReq.getCrUser());
		}
		// Reached when the user holds neither the mapped role nor the same-group role.
		return false;
	}

	/**
	 * Returns true when the login user belongs to any of the creator's groups or to an ancestor of
	 * one of them. A null creator leaves the empty Groups instance in place, so the size check
	 * returns false.
	 */
	private static boolean isInSameParentGroup(User loginUser,User crUser)
					throws WCMException
	{
		Groups crUserGroups = Groups.createNewInstance(null);
		if (crUser != null) {
			crUserGroups = crUser.getGroups();
		}
		if (crUserGroups == null || crUserGroups.size() == 0)
			return false;
		Groups loginUserGroups = loginUser.getGroups();
		if (loginUserGroups == null || loginUserGroups.size() == 0)
			return false;
		int creatorGroupsCount = crUserGroups.size();
		// Example: the creator is in group C, whose parent is B; a login user in B matches when
		// exists walks from C up to B.
		for (int i = 0; i < creatorGroupsCount; i++) {
			Group creatorGroup = (Group) crUserGroups.getAt(i);
			if(creatorGroup == null) continue;
			if (exists(loginUserGroups, creatorGroup)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断group或其任一上级组织是否在groups中
	 */
	private static boolean exists(Groups groups, Group group)
					throws WCMException
	{
		// Checks the starting group first, then each parent in turn until getParent returns null.
		while (group != null) {
			if (groups.indexOf(group.getId()) >= 0) {
				return true;
			}
			group = group.getParent();
		}
		return false;
	}

	/**
	 * 创建端取得当前操作者所拥有权限给页面控制使用
	 */
	public static RightValue getRightValue(CMSObj currobj,CMSObj currObjReq)
					throws WCMException
	{
		// Delegates by the object's runtime class, so every object of one class gets the same
		// result.
		return getRightValue(currobj,currObjReq.getClass());
	}

	/**
	 * 创建端取得当前操作者所拥有的权限
	 *
	 */
	public static RightValue getRightValue(CMSObj currobj,Class specialClass)
					throws WCMException
	{
		// Administrators and classes with no mapped role both get the full administrator right
		// value, unless role initialization failed, in which case unmapped classes get browse-only bits.
		User loginUser = (User) currobj;
		// 判断当前是不是管理员
		if (loginUser.isAdministrator())
			return RightValue.getAdministratorRightValue();

		// HashMap.get returns null both for an absent class and for a class stored with a null
		// role.
		Role role = (Role) objRoleMapping.get(specialClass);
		if (null == role) { // 该类对象没有配置关联角色，不做限制
			if (roleMappingFailed) return EVERYONE_HAS_RIGHT_VALUE;
			return RightValue.getAdministratorRightValue();
		}
		RoleUserCacheMgr cacheMgr = (RoleUserCacheMgr) DreamFactory.createObjectById("RoleUserCacheMgr");
		Roles roles = cacheMgr.getRoles(loginUser, null);
		// proval is the class's family bit set; when the class has none, the browse-only value is
		// used.
		RightValue proval = (RightValue) objRightValueMapping.get(specialClass);
		if(proval== null) proval = EVERYONE_HAS_RIGHT_VALUE;
		// Example: a holder of the style role asking about PageStyle gets bits 11 to 20 plus 4 and
		// 24. Unlike hasRight, there is no creator or group-tree check, so the same-group role
		// alone also yields the full set.
		if (roles.indexOf(role.getId()) >= 0) { // 有特殊权限
			return proval;
		}
		// 是不是同组织下的某个角色
		Role roleForSameGroup = (Role) objRoleMappingForSameGroup.get(specialClass);
		// 没有配置同组织角色，只有所有人都具有的权限
		if (null == roleForSameGroup) {
			// Without a same-group role the user keeps only the browse bits.
			return EVERYONE_HAS_RIGHT_VALUE;
		} else {
			if (roles.indexOf(roleForSameGroup.getId()) >= 0) { // 有特殊权限
				return proval;
			}
		}
		return EVERYONE_HAS_RIGHT_VALUE;
	}

}
