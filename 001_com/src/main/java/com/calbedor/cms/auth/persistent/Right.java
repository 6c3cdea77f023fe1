/*
 * Persists one permission grant in WCMRIGHT: a long right value held by an operator (user 204,
 * role 203 or group 201) on a target object identified by its type and id. Each setter validates
 * its field before storing it as a property. isValid checks that a new grant has all five fields
 * and does not repeat an existing object/operator pair. Static helpers build WCMFilter queries
 * over wcmRight to list the users, roles or groups that do or do not hold a grant on an object,
 * and findBy hands lookup to an IRightMgr created once from DreamFactory.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.IRightMgr;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 权限设定表(设定对各对象的各类操作权限)
 */
public class Right extends CMSObj {
	public Right() {
	}

	public static final int OBJ_TYPE = 202;
	public static final String DB_TABLE_NAME = "WCMRIGHT";
	public static final String DB_ID_NAME = "RIGHTID";
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}
    
	/**
	 * These are the accepted operator type codes; setOperatorType and getOperator recognise only
	 * these three.
	 */
	public static final int OPRTYPE_USER = 204;
	public static final int OPRTYPE_ROLE = 203;
	public static final int OPRTYPE_GROUP = 201;

	/**
	 * 操作对象类型
	 */
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}

	public boolean setObjType(int _objType) throws WCMException {
		// Zero passes; only negative types are rejected.
		if (_objType < 0) {
			throw new WCMException(1104, I18NMessage.get(Right.class, "Right.label1", "ObjType值无效(Right.setObjType)"));
		}

		return setProperty("OBJTYPE", _objType);
	}

	/**
	 * 操作对象ID
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}

	public boolean setObjId(int _objId) throws WCMException {
		if (_objId < 0) {
			throw new WCMException(1104, I18NMessage.get(Right.class, "Right.label2", "ObjId值无效(Right.setObjId)"));
		}

		return setProperty("OBJID", _objId);
	}

	/**
	 * 设置权限对象
	 */
	public boolean setObject(CMSObj _obj) throws WCMException {
		// The target must be a valid instance; its WCM type and id become OBJTYPE and OBJID.
		if (_obj == null || !_obj.isValidInstance()) {
			throw new WCMException(10, I18NMessage.get(Right.class, "Right.label3", "无效的操作对象(Right.setObject)"));
		}

		// If storing the type reports false, OBJID is left untouched.
		if (!setObjType(_obj.getWCMType())) {
			return false;
		}

		return setObjId(_obj.getId());
	}

	/**
	 * 设置权限对象
	 */
	public boolean setObject(int _nObjectType, int _nObjectId)
			throws WCMException {
		// The && short-circuits, so the id is not stored when setting the type returns false. A
		// negative type throws before anything is stored, while a negative id throws after the
		// type has already been set.
		return setObjType(_nObjectType) && setObjId(_nObjectId);
	}

	/**
	 * 操作者类型（用户/角色/用户组）
	 */
	public int getOperatorType() {
		return getPropertyAsInt("OPRTYPE",0);
	}

	public boolean setOperatorType(int _operatorType) throws WCMException {
		// Any code other than 203, 204 or 201 throws, so setOperator rejects an object whose
		// getWCMType is not one of these operator types.
		if (_operatorType != OPRTYPE_ROLE && _operatorType != OPRTYPE_USER && _operatorType != OPRTYPE_GROUP)
			throw new WCMException(10,I18NMessage.get(Right.class, "Right.label4", "无效的访问者类型（Right.setOperatorType）"));

		return setProperty("OPRTYPE", _operatorType);
	}

	/**
	 * 操作者ID（用户/角色/用户组）
	 */
	public int getOperatorId() {
		return getPropertyAsInt("OPRID",0);
	}

	public boolean setOperatorId(int _operatorId) throws WCMException {
		// Unlike object ids, operator ids must be strictly positive.
		if (_operatorId <= 0)
			throw new WCMException(10,I18NMessage.get(Right.class, "Right.label5", "无效的访问者ID"));

		return setProperty("OPRID", _operatorId);
	}

	/**
	 * 获取操作者对象
	 */
	public CMSObj getOperator() throws WCMException {
		int nOperatorId = getOperatorId();
		// Dispatches on the stored operator type; an unset type reads as 0, falls to default and
		// returns null.
		switch (getOperatorType()) {
			case OPRTYPE_GROUP:
				return Group.findById(nOperatorId);
			case OPRTYPE_ROLE:
				return Role.findById(nOperatorId);
			case OPRTYPE_USER:
				return User.findById(nOperatorId);
			default:
				return null;
		}

	}

	/**
	 * 设置用户、角色或者用户组
	 */
	public boolean setOperator(CMSObj _operator) throws WCMException {
		if (_operator == null || !_operator.isValidInstance()) {
			throw new WCMException(10, I18NMessage.get(Right.class, "Right.label6", "操作者对象为空(Right.setOperator)"));
		}

		// The type is validated first, so a non-operator object throws before OPRID is touched.
		if (!setOperatorType(_operator.getWCMType())) {
			return false;
		}

		return setOperatorId(_operator.getId());
	}

	/**
	 * 设置用户、角色或者用户组
	 */
	public boolean setOperator(int _nOperType, int _nOperId)
			throws WCMException {
		return setOperatorType(_nOperType) && setOperatorId(_nOperId);
	}

	/**
	 * 权限值
	 */
	public long getValueAsLong() {
		return getPropertyAsLong("RIGHTVALUE", 0L);
	}

	public long getValueAsInt() {
		return getValueAsLong();
	}

	public RightValue getValue() {
		return new RightValue(getValueAsLong());
	}

	public boolean setValue(RightValue _rightValue) throws WCMException {
		if (_rightValue == null) {
			throw new WCMException(10, I18NMessage.get(Right.class, "Right.label7", "权限值无效(Right.setValue)"));
		}

		return setValue(_rightValue.getValue());
	}

	public boolean setValue(long _lValue) throws WCMException {
		// Negative values throw, while 0 is accepted and stored as is.
		if (_lValue < 0) {
			throw new WCMException(10, I18NMessage.get(Right.class, "Right.label8", "权限值无效[必须>=0](Right.setValue)"));
		}

		return setProperty("RIGHTVALUE", _lValue);
	}

	public boolean isValid() throws WCMException {
		// New records must have all five columns set and must not repeat an existing
		// ObjType/ObjId/OprType/OprId combination. Existing records only need at least one changed
		// property.
		if (isAddMode()) {
			// The raw property map is read so that an unset column shows as null rather than the 0
			// default that getPropertyAsInt would give.
			Number iObjType = (Number) this.getAllProperty().get("OBJTYPE");
			Number iObjId = (Number) this.getAllProperty().get("OBJID");
			Number iOprType = (Number) this.getAllProperty().get("OPRTYPE");
			Number iOprId = (Number) this.getAllProperty().get("OPRID");
			if (iObjType == null) {
				throw new WCMException(1106, I18NMessage.get(Right.class, "Right.label9", "属性ObjType没有设置(Right.isValid)"));
			} else if (iObjId == null) {
				throw new WCMException(1106, I18NMessage.get(Right.class, "Right.label10", "属性ObjId没有设置(Right.isValid)"));
			} else if (iOprType == null) {
				throw new WCMException(1106, I18NMessage.get(Right.class, "Right.label11", "属性OperType没有设置(Right.isValid)"));
			} else if (iOprId == null) {
				throw new WCMException(1106, I18NMessage.get(Right.class, "Right.label11", "属性OperType没有设置(Right.isValid)"));
			} else if (getAllProperty().get("RIGHTVALUE") == null) {
				throw new WCMException(1106, I18NMessage.get(Right.class, "Right.label12", "权限值没有设置(Right.isValid)"));
			}

			//是否重复
			String strCondition = " (ObjType=" + iObjType + ") and (" + "ObjId="
					+ iObjId + ") and (" + "OprType=" + iOprType + ")"
					+ " and (" + "OprId=" + iOprId + ") ";
			if (!isAddMode()) {
				strCondition += " and (" + getIdFieldName() + "<>" + getId()
						+ ")";
			}

			// checkExists runs the condition against this object's table; a match means the same
			// grant already exists.
			if (checkExists(strCondition)) {
				throw new WCMException(1108, I18NMessage.get(Right.class, "Right.label13", "权限对象已经存在（Right.isValid）"));
			}
		} else {
			if (!isModified()) {
				throw new WCMException(1107, I18NMessage.get(Right.class, "Right.label14", "对象属性没有更改(Right.isValid)"));
			}
		}

		return true;
	}

	public static Users getUsersWithRight(User _currUser, int _objType,
			int _objId, boolean _blHasRight) throws WCMException {
		WCMFilter filter = null;
		// With _blHasRight, the query reads wcmRight rows for user operators and projects OprId as
		// UserId so the Users collection receives user ids. For example, type 101 and id 5 give
		// ObjType=101 and ObjId=5 and OprType=204.
		if (_blHasRight) {
			filter = new WCMFilter("wcmRight", "ObjType=" + _objType
					+ " and ObjId=" + _objId + " and OprType="
					+ OPRTYPE_USER, "", "OprId as UserId");
		} else {
			// Otherwise it selects from wcmUser every user with no user-type grant row on this
			// object, using a correlated not exists on OprId=WCMUser.UserId.
			filter = new WCMFilter("wcmUser", "not exists(select RightId from "
					+ "wcmRight where " + "(OprType=" + OPRTYPE_USER + ") and "
					+ "(OprId=WCMUser.UserId) and " + "(ObjType=" + _objType
					+ ") and " + "(ObjId=" + _objId + "))", "");
		}

		Users aUsers = new Users(_currUser);
		try {
			aUsers.open(filter);
		} catch (WCMException ex) {
			// Open failures are rewrapped with code 1100, keeping the original exception as the
			// cause.
			throw new WCMException(1100,
					I18NMessage.get(Right.class, "Right.label15", "获取对象上指定/没有指定权限的用户集合时出错(Right.getUsers)"),
					ex);
		}
		return aUsers;
	}

	/**
	 * Uses the same two query shapes as getUsersWithRight, with role type 203 and OprId projected
	 * as RoleId.
	 */
	public static Roles getRolesWithRight(User _currUser, int _objType,
			int _objId, boolean _blHasRight) throws WCMException {
		WCMFilter filter = null;
		if (_blHasRight) {
			filter = new WCMFilter("wcmRight", "ObjType=" + _objType
					+ " and ObjId=" + _objId + " and OprType="
					+ OPRTYPE_ROLE, "", "OprId as RoleId");
		} else {
			filter = new WCMFilter("wcmRole", "not exists(select RightId from "
					+ "wcmRight where " + "(OprType=" + OPRTYPE_ROLE + ")"
					+ " and " + "(OprId=WCMRole.RoleId) and " + "(ObjType="
					+ _objType + ") and " + "(ObjId=" + _objId + "))", "");
		}

		Roles aRoles = new Roles(_currUser);
		try {
			aRoles.open(filter);
		} catch (WCMException ex) {
			throw new WCMException(1100,
					I18NMessage.get(Right.class, "Right.label16", "获取对象上指定/没有指定权限的角色集合时出错(Right.getRolesWithRight)"),
					ex);
		}
		return aRoles;
	}

	/**
	 * Follows the same pattern for groups, using type 201 and projecting OprId as GROUPID.
	 */
	public static Groups getGroupsWithRight(User _currUser, int _objType,
			int _objId, boolean _blHasRight) throws WCMException {
		WCMFilter filter = null;
		if (_blHasRight) {
			filter = new WCMFilter("wcmRight", "ObjType=" + _objType
					+ " and ObjId=" + _objId + " and OprType="
					+ OPRTYPE_GROUP, "", "OprId as GROUPID");
		} else {
			filter = new WCMFilter("wcmGroup", "not exists(select RightId from "
					+ "wcmRight where " + "(OprType=" + OPRTYPE_GROUP + ")"
					+ " and " + "(OprId=wcmGroup.GroupId) and " + "(ObjType="
					+ _objType + ") and " + "(ObjId=" + _objId + "))", "");
		}

		Groups aGroups = new Groups(_currUser);
		try {
			aGroups.open(filter);
		} catch (WCMException ex) {
			throw new WCMException(1100,
					I18NMessage.get(Right.class, "Right.label17", "获取对象上指定/没有指定权限的用户组集合时出错(Right.getGroupsWithRight)"),
					ex);
		}
		return aGroups;
	}

	/**
	 * Created once when the class loads, by looking up the id IRightMgr in DreamFactory; findBy
	 * depends on it.
	 */
	private static IRightMgr s_oRightMgr = (IRightMgr) DreamFactory.createObjectById("IRightMgr");

	/**
	 * 根据对象、操作者信息查找权限
	 * 
	 * @param _nObjType
	 *            操作对象类型
	 * @param _nObjId
	 *            操作对象ID
	 * @param _nOprType
	 *            访问者类型（用户/角色/用户组)
	 * @param _nOprId
	 *            访问者ID
	 * @return 权限对象
	 * @throws WCMException
	 */
	public static final Right findBy(int _nObjType, int _nObjId, int _nOprType, int _nOprId) throws WCMException {
		return s_oRightMgr.getRight(_nObjType, _nObjId, _nOprType, _nOprId);
	}

	public static final Right findById(int _nId) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (_nId <= 0)
			return null;
		return (Right) BaseObj.findById(Right.class, _nId);
	}

	public static final Right createNewInstance() throws WCMException {
		return (Right) BaseObj.createNewInstance(Right.class);
	}

	public static final Right findByKey(Object _oKey) throws WCMException {
		return (Right) BaseObj.findByKey(Right.class, _oKey);
	}

	public String toString() {
		// IS_ENGVERSION drops the localized suffix that carries the record id.
		if (IS_ENGVERSION)
			return "Value=" + getValueAsInt();
		return "Value=" + getValueAsInt()
				+ I18NMessage.get(Right.class, "Right.label18", "[权限值-") + getId() + "]";
	}
}
