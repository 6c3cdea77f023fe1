/*
 * Represents one permission row, recording that an operator (a user, role or group, by type code
 * and id) holds a right value on an object (type and id). Setters check ranges and the operator
 * type before writing properties. isValid, on insert, requires the four keys plus a RIGHTVALUE or
 * NEWVALUE and rejects a second row for the same object and operator pair. Static queries build
 * filters against wcmRight to list the users, roles or groups that have, or lack, a right row on
 * an object. findBy delegates to an IRightMgr obtained from DreamFactory when the class is
 * initialized.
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
 *权限对象
 */
public class Right extends CMSObj {

	public static final int OBJ_TYPE = 202;
	public static final String DB_TABLE_NAME = "WCMRIGHT";
	public static final String DB_ID_NAME = "RIGHTID";

	/**
	 * These three codes are the only operator types setOperatorType accepts and the only ones
	 * getOperator can resolve.
	 */
	public static final int OPRTYPE_USER = 204;
	public static final int OPRTYPE_ROLE = 203;
	public static final int OPRTYPE_GROUP = 201;

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	//==========================================================================
	//	Begin:【ObjType-Property】
	//==========================================================================
	public int getObjType() {
		return getPropertyAsInt("OBJTYPE", 0);
	}
	public boolean setObjType(int objType) throws WCMException {
		// Zero is accepted and only negative values throw: setObjType(0) stores 0, while
		// setObjType(-1) raises the exception.
		if (objType >= 0)
			return setProperty("OBJTYPE", objType);
		else
			throw new WCMException(
				1104,
				I18NMessage.get(Right.class,"Right.label1",
					"ObjType值无效(Right.setObjType)"));
	}
	//==========================================================================
	//	End:【ObjType-Property】
	//==========================================================================

	//==========================================================================
	//	Begin:【ObjId:Property】
	//==========================================================================
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}
	public boolean setObjId(int objId) throws WCMException {
		if (objId >= 0)
			return setProperty("OBJID", objId);
		else
			throw new WCMException(
				1104,
				I18NMessage.get(Right.class,"Right.label2",
					"ObjId值无效(Right.setObjId)"));
	}
	//==========================================================================
	//	End:【ObjId:Property】
	//==========================================================================

	//==========================================================================
	//	Begin:【groval method】
	//==========================================================================
	public boolean setObject(CMSObj pObject) throws WCMException {
		boolean bSucc = false;
		// A null or invalid object throws instead of returning false, so callers must catch rather
		// than test the result.
		if (pObject == null || pObject.isValidInstance() == false)
			throw new WCMException(
				10, 
				I18NMessage.get(Right.class,"Right.label3",
					"无效的操作对象(Right.setObject)"));
		// The object's own WCM type code becomes OBJTYPE, and a false result stops before the id
		// is written.
		bSucc = setObjType(pObject.getWCMType());
		if (bSucc == false)
			return false;
		return setObjId(pObject.getId());
	}
	public boolean setObject(int objType, int nObjID) throws WCMException {
		boolean bSucc = setObjType(objType);
		// Short-circuits like the object overload, so OBJID is written only when OBJTYPE was
		// stored.
		return bSucc && setObjId(nObjID);
	}
	//==========================================================================
	//	End:【globival method】
	//==========================================================================

	//==========================================================================
	//	Begin:【OperatorType:Property】
	//==========================================================================
	public int getOperatorType() {
		return getPropertyAsInt("OPRTYPE", 0);
	}
	public boolean setOperatorType(int oprtType) throws WCMException {
		boolean bSucc = false;
		// Only the three operator codes set bSucc. Any other value, such as 202, falls through and
		// throws below, so this setter never stores an unknown type.
		switch (oprtType) {
			case OPRTYPE_USER :
			case OPRTYPE_ROLE :
			case OPRTYPE_GROUP :
				bSucc = true;
				break;
		}
		if (bSucc == false)
			throw new WCMException(
				10, 
				I18NMessage.get(Right.class,"Right.label4",
					"无效的访问者类型（Right.setOperatorType）"));
		return setProperty("OPRTYPE", oprtType);
	}

	//==========================================================================
	//	End:【OperatorType:Property】
	//==========================================================================

	//==========================================================================
	//	Begin:【OperatorId-Property】
	//==========================================================================
	public int getOperatorId() {
		return getPropertyAsInt("OPRID", 0);
	}

	public boolean setOperatorId(int operatorId) throws WCMException {
		// Unlike setObjId, zero is rejected here as well, so a stored operator id is always at
		// least 1.
		if (operatorId <= 0)
			throw new WCMException(
				10,
				I18NMessage.get(Right.class,"Right.label5",
					"无效的访问者ID"));
		return setProperty("OPRID", operatorId);
	}

	//==========================================================================
	//	End:【OperatorId-Property】
	//==========================================================================

	//==========================================================================
	//	Begin:【global method】
	//==========================================================================
	public CMSObj getOperator() throws WCMException {
		int nOprtId = getOperatorId();
		// The stored type chooses which class looks up the id. An unset type reads as 0, matches
		// no case and returns null.
		switch (getOperatorType()) {
			case OPRTYPE_USER :
				return User.findById(nOprtId);
			case OPRTYPE_ROLE :
				return Role.findById(nOprtId);
			case OPRTYPE_GROUP :
				return Group.findById(nOprtId);

		}
		return null;
	}

	public boolean setOperator(CMSObj oprt) throws WCMException {
		boolean bSucc = false;
		if (oprt == null || oprt.isValidInstance() == false)
			throw new WCMException(
				10, 
				I18NMessage.get(Right.class,"Right.label6",
					"操作者对象为空(Right.setOperator)"));
		// The operator's WCM type must be one of the three codes, otherwise setOperatorType throws
		// before any id is written.
		bSucc = setOperatorType(oprt.getWCMType());
		if (bSucc == false)
			return false;
		return setOperatorId(oprt.getId());
	}

	public boolean setOperator(int nOprType, int nOprId) throws WCMException {
		boolean bSucc = setOperatorType(nOprType);
		return bSucc && setOperatorId(nOprId);
	}
	//==========================================================================
	//	End:【global method】
	//==========================================================================

	//==========================================================================
	//	Begin:【权限值】
	//==========================================================================
	public long getValueAsLong() {
		return getPropertyAsLong("RIGHTVALUE", 0);
	}
	public long getValueAsInt()
	{
		// Returns the same long as getValueAsLong, with no narrowing to int.
		return getValueAsLong();
	}
	public RightValue getValue() {
		// A new RightValue wraps the raw long on each call, and an unset value gives a wrapper
		// around 0.
		long lValue = getValueAsLong();
		RightValue rightVal = new RightValue(lValue);
		return rightVal;
	}

	public boolean setValue(RightValue rightVal) throws WCMException {
		if (rightVal == null)
			throw new WCMException(
				10, 
				I18NMessage.get(Right.class,"Right.label7",
					"权限值无效(Right.setValue)"));
		// Unwraps and delegates, so the non-negative check in setValue(long) applies to wrapped
		// values too.
		return setValue(rightVal.getValue());
	}

	public boolean setValue(long lValue) throws WCMException {
		// Zero is a valid right value; only negative numbers are refused.
		if (lValue < 0)
			throw new WCMException(
				10, 
				I18NMessage.get(Right.class,"Right.label8",
					"权限值无效[必须>=0](Right.setValue)"));
		return setProperty("RIGHTVALUE", lValue);
	}
	/**
	 * The right as a string of operation keys (column NEWVALUE), the form the right templates use.
	 */
	public String getNewValue() {
		return getPropertyAsString("NEWVALUE");
	}

	public boolean setNewValue(String _sNewValue) throws WCMException {
		return setProperty("NEWVALUE", _sNewValue);
	}
	//==========================================================================
	//	End:【权限值】
	//==========================================================================

	//==========================================================================
	//	begin:【检测输入有效性】
	//==========================================================================
	public boolean isValid() throws WCMException {
		String strCondition = "";
		if (isAddMode() == true) {
			//insert
			//check some properties
			Number pObjType, pObjId, pOprType, pOprId;

			// The values are read from the raw property map and cast to Number, so a non-numeric
			// value stored under these keys would fail the cast.
			pObjType = (Number) getAllProperty().get("OBJTYPE");
			pObjId = (Number) getAllProperty().get("OBJID");
			pOprType = (Number) getAllProperty().get("OPRTYPE");
			pOprId = (Number) getAllProperty().get("OPRID");
			if ( pObjType == null )
			{
				String insertRightIsValid_xf1 = I18NMessage.get(Right.class,"Right.label9",
					"属性ObjType没有设置(Right.isValid)");
			throw new WCMException(1106,
			insertRightIsValid_xf1);
			}
			if ( pObjId == null )
			{
				String insertRightIsValid_xf2 = I18NMessage.get(Right.class,"Right.label10",
					"属性ObjId没有设置(Right.isValid)");
			throw new WCMException(1106,
			insertRightIsValid_xf2);
			}
			if ( pOprType == null )
			{
				String insertRightIsValid_xf3 = I18NMessage.get(Right.class,"Right.label11",
					"属性OperType没有设置(Right.isValid)");
			throw new WCMException(
			1106,
			insertRightIsValid_xf3);
			}
			if ( pOprId == null )
			{
				String insertRightIsValid_xf4 = I18NMessage.get(Right.class,"Right.label11",
					"属性OperType没有设置(Right.isValid)");
			throw new WCMException(
			1106,
			insertRightIsValid_xf4);
			}

			// a right of part 007 carries its value as a string of operation keys (NEWVALUE, GovRightMgr.syncRight)
			if ( getAllProperty().get("RIGHTVALUE") == null && getAllProperty().get("NEWVALUE") == null )
			{
				// The error is raised only when both RIGHTVALUE and NEWVALUE are absent; either
				// one alone is enough.
				String insertRightIsValid_xf5 = I18NMessage.get(Right.class,"Right.label12",
					"权限值没有设置(Right.isValid)");
				throw new WCMException(
					1106,
				insertRightIsValid_xf5);
			}

			//check exists
			strCondition = " (ObjType=" + pObjType + ") and (ObjId=" + pObjId;
			// The four key values are embedded as text. For example, ObjType 101, ObjId 5, OprType
			// 204 and OprId 7 give " (ObjType=101) and (ObjId=5) and (OprType=204) and (OprId=7)
			// ".
			strCondition += ") and (OprType=" + pOprType + ") and (OprId=" + pOprId + ") ";
			if ( !isAddMode() )	//modify status
			{
				strCondition += " and ("+getIdFieldName()+"<>"+getId()+")";
			}
			// Any existing row with the same object and operator pair makes the insert fail, which
			// keeps at most one right row per pair when rows are added here.
			if (checkExists(strCondition))
			{
				String insertRightIsValid_xf6 = I18NMessage.get(Right.class,"Right.label13",
					"权限对象已经存在（Right.isValid）");
				throw new WCMException(
				1108, 
				insertRightIsValid_xf6 );
			}	   
		}
		else if (!isModified()) {
			// Edits skip the key and duplicate checks entirely and only require some changed
			// property.
			String insertRightIsValid_xf7 = I18NMessage.get(Right.class,"Right.label14",
				"对象属性没有更改(Right.isValid)");
			throw new WCMException(
				1107, 
				insertRightIsValid_xf7);
		}
		return true;
	}
	//==========================================================================
	//	end:【检测输入有效性】
	//==========================================================================

	//==========================================================================
	//	begin:【查寻函数】
	//==========================================================================
	//==========================================================================
	//	Begin:【查询某对象上所有权限定义的用户】
	//==========================================================================
	public static Users getUsersWithRight(
		User oLogin,
		int nObjType,
		int nObjId,
		boolean bFuzzyMatch)
		throws WCMException {
		//	Filter执行被查询对象与权限表的关联
		String strFilter = null;
		WCMFilter oFilter = null;

		// When bFuzzyMatch is true, the rows come from wcmRight, limited to user-type rows on the
		// object, with OprId renamed UserId so the Users collection can load them. When false, the
		// query returns users for whom no such right row exists.
		if (bFuzzyMatch == true) {
			strFilter =
				"ObjType="
					+ nObjType
					+ " and ObjId="
					+ nObjId
					+ " and OprType="
					+ OPRTYPE_USER;
			oFilter = new WCMFilter("wcmRight", strFilter, "", "OprId as UserId");
		} else {
			strFilter =
				"not exists(select RightId from wcmRight where (OprType="
					+ OPRTYPE_USER
					+ ") and (OprId=WCMUser.UserId)"
					+ " and (ObjType="
					+ nObjType
					+ ") and (ObjId="
					+ nObjId
					+ "))";
			oFilter = new WCMFilter("wcmUser", strFilter, "");
		}

		//执行查询
		Users oUsers = new Users(oLogin);
		try {
			// A failed open is rethrown with its own message and keeps the original exception as
			// the cause.
			oUsers.open(oFilter);
		} catch (WCMException oehm) {
			throw new WCMException(
				1100, 
				I18NMessage.get(Right.class,"Right.label15",
					"获取对象上指定/没有指定权限的用户集合时出错(Right.getUsers)")
					,oehm );
		}
		return oUsers;
	}
	//==========================================================================
	//	End:【查询某对象上所有权限定义的用户】
	//==========================================================================


	//==========================================================================
	//	Begin:【查询某对象上所有权限定义的角色】
	//==========================================================================
	public static Roles getRolesWithRight(
		User oLogin,
		int nObjType,
		int nObjId,
		boolean bFuzzyMatch)
		throws WCMException {
		//	Filter执行被查询对象与权限表的关联
		String strFilter = null;
		WCMFilter oFilter = null;

		// Same two query forms as getUsersWithRight, but for role-type rows, with OprId renamed
		// RoleId or matched against WCMRole.RoleId.
		if (bFuzzyMatch == true) {
			strFilter =
				"ObjType="
					+ nObjType
					+ " and ObjId="
					+ nObjId
					+ " and OprType="
					+ OPRTYPE_ROLE;
			oFilter = new WCMFilter("wcmRight", strFilter, "", "OprId as RoleId");
		} else {
			strFilter =
				"not exists(select RightId from wcmRight where (OprType="
					+ OPRTYPE_ROLE
					+ ") and (OprId=WCMRole.RoleId)"
					+ " and (ObjType="
					+ nObjType
					+ ") and (ObjId="
					+ nObjId
					+ "))";
			oFilter = new WCMFilter("wcmRole", strFilter, "");
		}

		//执行查询
		Roles oRoles = new Roles(oLogin);
		try {
			oRoles.open(oFilter);
		} catch (WCMException oehm) {
			throw new WCMException(
				1100,
				I18NMessage.get(Right.class,"Right.label16",
					"获取对象上指定/没有指定权限的角色集合时出错(Right.getRolesWithRight)")
					,oehm );
		}
		return oRoles;
	}
	//==========================================================================
	//	End:【查询某对象上所有权限定义的角色】
	//==========================================================================


	//==========================================================================
	//	Begin:【查询某对象上所有权限定义的用户组】
	//==========================================================================
	public static Groups getGroupsWithRight(
		User oLogin,
		int nObjType,
		int nObjId,
		boolean bFuzzyMatch)
		throws WCMException {
		//	Filter执行被查询对象与权限表的关联
		WCMFilter oFilter = null;
		String strFilter = null;
		// Same two query forms again for group-type rows, with OprId renamed GROUPID or matched
		// against wcmGroup.GroupId.
		if (bFuzzyMatch == true) {
			strFilter =
				"ObjType="
					+ nObjType
					+ " and ObjId="
					+ nObjId
					+ " and OprType="
					+ OPRTYPE_GROUP;
			oFilter = new WCMFilter("wcmRight", strFilter, "", "OprId as GROUPID");
		} else {
			strFilter =
				"not exists(select RightId from wcmRight where (OprType="
					+ OPRTYPE_GROUP
					+ ") and (OprId=wcmGroup.GroupId)"
					+ " and (ObjType="
					+ nObjType
					+ ") and (ObjId="
					+ nObjId
					+ "))";
			oFilter = new WCMFilter("wcmGroup", strFilter, "");
		}

		//执行查询
		Groups oGroups = new Groups(oLogin);
		try {
			oGroups.open(oFilter);
		} catch (WCMException oehm) {
			throw new WCMException(
				1100,
				I18NMessage.get(Right.class,"Right.label17",
					"获取对象上指定/没有指定权限的用户组集合时出错(Right.getGroupsWithRight)")
					,oehm );
		}
		return oGroups;
	}
	//==========================================================================
	//	End:【查询某对象上所有权限定义的用户组】
	//==========================================================================
	//======================================================================
	//	begin:【对象实例化相关】
	//======================================================================
	private static IRightMgr s_oRightMgr =
		(IRightMgr) DreamFactory.createObjectById("IRightMgr");

	/**
	 * The lookup is done entirely by the manager created when Right is first initialized, so its
	 * behavior on a missing row is decided there.
	 */
	public static final Right findBy(
		int nObjType,
		int nObjId,
		int nOprType,
		int nOprId)
		throws WCMException {
		return s_oRightMgr.getRight(nObjType, nObjId, nOprType, nOprId);
	}

	public static final Right findById(int rightId) throws WCMException {
		// Ids of zero or below return null without querying.
		if (rightId <= 0)
			return null;
		return (Right) BaseObj.findById(Right.class, rightId);
	}
	public static final Right createNewInstance() throws WCMException {
		return (Right) BaseObj.createNewInstance(Right.class);
	}

	public static final Right findByKey(Object propertyValue) throws WCMException {
		return (Right) BaseObj.findByKey(Right.class, propertyValue);
	}
	//======================================================================
	//	end:【对象实例化相关】
	//======================================================================

	public String toString() {
		// IS_ENGVERSION is inherited. When it is set, only the value is printed; otherwise a
		// localized label and the row id are appended.
		if (IS_ENGVERSION)
			return "Value=" + getValueAsInt();
		else
			return "Value=" + getValueAsInt() + I18NMessage.get(Right.class,"Right.label18","[权限值-")+ this.getId()+ "]";
	}
	
}
