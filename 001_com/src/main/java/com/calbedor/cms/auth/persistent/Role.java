/*
 * Role wraps one row of WCMROLE, reading and writing its columns through inherited property
 * access, with a fixed default for each column that is missing. Before a save, isValid runs: in
 * add mode it requires a name and defaults REMOVEABLE and VIEWABLE to true, and in edit mode it
 * requires some changed property. It then rejects a name already used by another row and calls
 * changeOrder, which places the role in the RoleOrder sequence of viewable roles. The query
 * methods build WCMFilter conditions from this role's id and type, open the matching collections,
 * and rethrow failures as code 1100 with the cause attached.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * WCMRole对象封装类
 * <p>
 * 角色定义
 */
public class Role extends CMSObj implements Serializable {

	private static final long serialVersionUID = 7232302897977228998L;

	/**
	 * 对象类型
	 */
	public static final int OBJ_TYPE = 203;

	/**
	 * 对应的数据库表名称
	 */
	public static final String DB_TABLE_NAME = "WCMROLE";

	/**
	 * 对应表的ID字段名称
	 */
	public static final String DB_ID_NAME = "ROLEID";

	/**
	 * 定义Administrators角色属性
	 */
	public static final int ADMINISTRATORS_ID = 1;

	/**
	 * 定义Everyone角色属性
	 */
	public static final int EVERYONE_ID = 2;

	/**
	 * 角色管理角色
	 */
	public static final String ROLEMANAGERS_NAME = "RoleManagers";

	/** 普通角色，可设置权限 */
	public static final int TYPE_NORMAL = 0;

	/** 特殊角色，暂不可配置权限 */
	public static final int TYPE_SPECIAL = 0;

	/** 系统角色，不可配置权限，且始终拥有所有权限 */
	public static final int TYPE_SYSTEM = -1;

	/** 总控角色，可配置权限，且拥有所属站点的所有权限 */
	public static final int TYPE_SITE = -2;

	/**
	 * 角色范围是系统级
	 */
	public static final int RANGE_ADMINISTRATOR = -1;

	/**
	 * 角色范围是全部记录
	 */
	public static final int RANGE_ALL = 1;

	/**
	 * 角色范围是组里记录
	 */
	public static final int RANGE_GROUP = 0;

	// 角色的移动方向标记定义
	private static final int DIRECTION_MOVE_FORWARD = 1;
	/**
	 * The direction is added to RoleOrder by the shifting UPDATE in changeOrder: +1 pushes a block
	 * of roles later, -1 pulls it earlier.
	 */
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;

	/**
	 * 角色排序位置：之前
	 */
	public static final int POSITION_BEFORE = 1;

	/**
	 * 角色排序位置：之后
	 */
	public static final int POSITION_AFTER = 0;

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType() {
		return Role.OBJ_TYPE;
	}

	/**
	 * 得到名字
	 * 
	 * @return 角色名称
	 */
	public String getName() {
		return (String) getProperty("ROLENAME");
	}

	/**
	 * 设置名字
	 * 
	 * @param _name
	 *            角色名称
	 * @return 修改是否成功
	 * @throws WCMException
	 */
	public boolean setName(String _name) throws WCMException {
		return setProperty("ROLENAME", _name);
	}

	/**
	 * 得到描述信息
	 * 
	 * @return 描述信息
	 */
	public String getDesc() {
		return (String) getProperty("ROLEDESC");
	}

	/**
	 * 设置描述信息
	 * 
	 * @param _desc
	 *            描述信息
	 * @return 修改是否成功
	 * @throws WCMException
	 */
	public boolean setDesc(String _desc) throws WCMException {
		return setProperty("ROLEDESC", _desc);
	}

	/**
	 * 得到角色Email
	 * 
	 * @return 角色Email(多个Email地址以';'隔开)
	 */
	public String getEmail() {
		return (String) getProperty("EMAIL");
	}

	public StringTokenizer getEmails() {
		String sEmail = getEmail();
		// With no EMAIL value the caller gets null rather than an empty tokenizer; otherwise
		// "a@x;b@y" yields the two tokens "a@x" and "b@y".
		if (sEmail == null) {
			return null;
		}

		return new StringTokenizer(sEmail, ";");
	}

	/**
	 * 设置角色Email
	 * 
	 * @param _email
	 *            角色Email(多个Email地址以';'隔开)
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setEmail(String _email) throws WCMException {
		return setProperty("EMAIL", _email);
	}

	/**
	 * 判断为系统自带的角色
	 * 
	 * @return boolean 是否系统自带角色
	 */
	public boolean isSysDefined() {
		// Defaults to true, so a row whose SYSDEFINED is absent counts as system defined.
		return getPropertyAsBoolean("SYSDEFINED", true);
	}

	/**
	 * 设置是否系统自带的角色
	 * 
	 * @param _bSysDefined
	 *            是否系统自带的角色标志
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setSysDefined(boolean _bSysDefined) throws WCMException {
		return setProperty("SYSDEFINED", _bSysDefined);
	}

	/**
	 * 判断是否可见
	 * 
	 * @return boolean 是否可见
	 */
	public boolean isViewable() {
		return getPropertyAsBoolean("VIEWABLE", false);
	}

	/**
	 * 设置是否可见(是否显示在界面上)
	 * 
	 * @param _bVeiwable
	 *            是否可见标志
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setViewable(boolean _bVeiwable) throws WCMException {
		return setProperty("VIEWABLE", _bVeiwable);
	}

	/**
	 * 判断是否可删除
	 * 
	 * @return boolean 是否可删除
	 */
	public boolean isRemoveable() {
		return getPropertyAsBoolean("REMOVEABLE", false);
	}

	/**
	 * 设置是否可删除
	 * 
	 * @param _bRemoveable
	 *            是否可删除标志
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setRemoveable(boolean _bRemoveable) throws WCMException {
		return setProperty("REMOVEABLE", _bRemoveable);
	}

	/**
	 * 设置角色类别，详请参阅相应常量
	 * 
	 * @param _nRoleType
	 *            角色类别
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setRoleType(int _nRoleType) throws WCMException {
		return setProperty("RoleType", _nRoleType);
	}

	/**
	 * 获取角色类别
	 * 
	 * @return 角色类别，详请参阅相应常量
	 */
	public int getRoleType() {
		return getPropertyAsInt("RoleType", 0);
	}

	public boolean isSystemRole() {
		// True for type -2 (TYPE_SITE) or -1 (TYPE_SYSTEM); types 0 and others are not system
		// roles.
		return getRoleType() == TYPE_SITE || getRoleType() == TYPE_SYSTEM;
	}

	/**
	 * 设置角色范围，详请参阅相应常量
	 * 
	 * @param _nRoleRange
	 *            角色范围
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setRoleRange(int _nRoleRange) throws WCMException {
		return setProperty("RoleRange", _nRoleRange);
	}

	/**
	 * 获取角色范围，详请参阅相应常量
	 * 
	 * @return 角色范围
	 */
	public int getRoleRange() {
		return getPropertyAsInt("RoleRange", 0);
	}

	/**
	 * 设置角色权限值
	 * 
	 * @param _lRightValue
	 *            角色权限值
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setRightValue(long _lRightValue) throws WCMException {
		return setProperty("RightValue", _lRightValue);
	}

	/**
	 * 获取角色权限值
	 * 
	 * @return long 角色权限值
	 */
	public long getRightValue() {
		// Returns -1 when RightValue is absent, which a caller can tell apart from any stored
		// value of 0.
		return getPropertyAsLong("RightValue", -1);
	}

	/**
	 * 获取角色排序位置
	 * 
	 * @return int 角色排序位置
	 */
	public int getRoleOrder() {
		return getPropertyAsInt("RoleOrder", 0);
	}

	/**
	 * 设置角色的排序位置
	 * 
	 * @param _nOrder
	 *            角色排序位置 从0开始
	 * @return 设置是否成功
	 * @throws WCMException
	 */
	public boolean setRoleOrder(int _nOrder) throws WCMException {
		return setProperty("RoleOrder", _nOrder);
	}

	public boolean isValid() throws WCMException {
		String sName = null;
		Object prop;

		// In add mode the name is read from the full property map, so a name set before saving is
		// found.
		if (this.isAddMode()) {
			sName = (String) getAllProperty().get("ROLENAME");
			if (sName == null) {
				throw new WCMException(1106,
						I18NMessage.get(Role.class, "Role.label1",
								"属性Name没有设置(Role.isValid)"));
			}

			// Only absent flags are defaulted to true; an explicit false set by the caller is
			// kept.
			prop = getProperty("REMOVEABLE");
			if (prop == null) {
				setRemoveable(true);
			}

			prop = getProperty("VIEWABLE");
			if (prop == null) {
				setViewable(true);
			}
		} else {
			if (!this.isModified())// 没有更改
			{
				throw new WCMException(1107,
						I18NMessage.get(Role.class, "Role.label2",
								"对象属性没有更改(Role.isValid)"));
			}
			// getNewProperty gives a value only when the name was changed in this edit, so an
			// unchanged name skips the duplicate check below.
			sName = (String) getNewProperty("ROLENAME");
		}

		// Counts WCMROLE rows with the same name, and in edit mode excludes this role's own id.
		// Any count above zero raises a BizError, so two roles can never be saved with one name
		// through this path.
		if (sName != null) {
			WCMFilter filter = new WCMFilter();
			filter.setFrom("WCMROLE");
			filter.addSearchValues(sName);
			StringBuilder where = new StringBuilder("RoleName = ?");
			if (!isAddMode()) {
				where.append("and " + this.getIdFieldName() + " <> ?");
				filter.addSearchValues(getId());
			}
			filter.setWhere(where.toString());
			int nCount = DBManager.getDBManager().sqlExecuteCountQuery(filter);
			if (nCount > 0) {
				throw new BizError("角色名称[" + sName + "]已经存在");
			}
		}
		// Ordering runs only after every check above has passed, so a rejected role never shifts
		// the order of other roles.
		changeOrder();
		return true;
	}

	/**
	 * 获取该角色下的所有用户
	 * 
	 * @param _currUser
	 * @return Users 用户集合
	 */
	public Users getUsers(User _currUser) throws WCMException {
		/**
		 * select * from WCMUser where UserId in ( select UserId from
		 * WCMRoleUser where RoleId=RoleId )
		 */
		WCMFilter filter = new WCMFilter("wcmRoleUser", "RoleId=" + getId(),
				"", "UserId");
		// The collection is opened for the calling user, and the filter selects UserId values from
		// this role's WCMRoleUser rows.
		Users aUsers = new Users(_currUser);
		try {
			aUsers.open(filter);
			return aUsers;
		} catch (WCMException ex) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(Role.class, "Role.label4",
									"获取角色中用户集合时出错（Role.getUsers）"), ex);
		}
	}

	/**
	 * 得到当前角色相关联的自身权限对象
	 * 
	 * @return Rights 权限对象集合
	 */
	public Rights getMyRights(int _objType) throws WCMException {
		WCMFilter filter = null;
		Rights rights = null;
		try {
			// Selects rights rows whose operator type is this class's OBJ_TYPE and whose operator
			// id is this role, limited to objects of _objType.
			filter = new WCMFilter("", "OprType=" + this.getWCMType()
					+ " and ObjId=" + this.getId() + " and ObjType=" + _objType
					+ "", "");

			// No user is passed here, so the collection is opened without a current user.
			rights = new Rights(null);
			rights.open(filter);
			return rights;
		} catch (WCMException ex) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(Role.class, "Role.label5",
									"获取角色的权限对象集合时失败(Role.getMyRights)"),
					ex);
		}
	}

	/**
	 * 得到角色在对象_obj上的权限值
	 * 
	 * @param _obj
	 *            操作对象
	 * @return RightValue 权限值
	 */
	public RightValue getMyRightValue(CMSObj _obj) throws WCMException {
		// Both a null object and an object that fails isValidInstance raise code 10 before any
		// lookup is made.
		if (_obj != null && _obj.isValidInstance()) {
			return getMyRightValue(_obj.getWCMType(), _obj.getId());
		} else {
			throw new WCMException(10,
					I18NMessage.get(Role.class, "Role.label6",
							"无效的操作对象(Role.getMyRightValue)"));
		}
	}

	/**
	 * 得到角色在指定对象上的权限值
	 * 
	 * @param _objType
	 *            操作对象类型
	 * @param _objId
	 *            操作对象Id
	 * @return RightValue 权限值
	 */
	public RightValue getMyRightValue(int _objType, int _objId)
			throws WCMException {
		RightValue rightValue = new RightValue();
		try {
			rightValue.load(this, _objType, _objId);
			return rightValue;
		} catch (WCMException ex) {
			throw new WCMException(
					1100,
					I18NMessage
							.get(Role.class, "Role.label7",
									"获取角色在指定对象上的权限值时失败(Role.getMyRightValue)"),
					ex);
		}
	}

	/**
	 * 判断当前角色是否为Administrators角色
	 * 
	 * @return boolean 是否为Administrators角色
	 */
	public boolean isAdministrators() {
		// Identity is decided by the fixed id 1 (Administrators) or 2 (Everyone), not by the name;
		// isRoleManagers, by contrast, compares the name.
		return this.id == ADMINISTRATORS_ID;
	}

	/**
	 * 判断当前角色是否为Everyone角色
	 * 
	 * @return boolean 是否为Everyone角色
	 */
	public boolean isEveryone() {
		return this.id == EVERYONE_ID;
	}

	/**
	 * 判断当前角色是否为角色管理角色
	 * 
	 * @return boolean 是否为角色管理角色
	 */
	public boolean isRoleManagers() {
		return ROLEMANAGERS_NAME.equals(getName());
	}

	/**
	 * 工厂方法，按主键查找一角色
	 * 
	 * @param _nId
	 *            主键
	 * @return <code> Role </code> 角色对象
	 * @throws WCMException
	 */
	public final static Role findById(int _nId) throws WCMException {
		// Ids of zero or below return null at once, without a database lookup.
		if (_nId <= 0)
			return null;
		return (Role) BaseObj.findById(Role.class, _nId);
	}

	/**
	 * 工厂方法，创建新的实例
	 * 
	 * @return <code> Role </code> 角色对象
	 * @throws WCMException
	 */
	public final static Role createNewInstance() throws WCMException {
		return (Role) BaseObj.createNewInstance(Role.class);
	}

	/**
	 * 工厂方法，根据关键字查找一个角色
	 * 
	 * @param _oKey
	 *            关键字
	 * @return <code> Role </code> 角色对象
	 * @throws WCMException
	 */
	public final static Role findByKey(Object _oKey) throws WCMException {
		return (Role) BaseObj.findByKey(Role.class, _oKey);
	}

	public String toString() {
		// When IS_ENGVERSION is set only the name is returned; otherwise the id is appended after
		// a localized label and closed with "]".
		if (IS_ENGVERSION)
			return this.getName();
		else
			return this
					.getName()
					+ I18NMessage.get(Role.class, "Role.label8", "[角色-")
					+ this.getId() + "]";
	}

	/**
	 * 添加/编辑时调整角色的排序
	 * 
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException {
		if (isAddMode()) {// 添加模式
			// A new role goes after the highest RoleOrder among viewable roles. For example, a
			// maximum of 7 gives the new role order 8.
			String sSql = "select max(roleorder) from " + getDbTableName() + " where VIEWABLE=1";
			// 得到当前数据库管理器
			DBManager currDBManager = DBManager.getDBManager();
			// 数据库管理器必须存在且是启动状态
			if (null == currDBManager || !currDBManager.isStarted()) {
				throw new WCMException(10, "DBManaer配置不正确！");
			}
			if (!currDBManager.isStarted()) {
				throw new WCMException(10, "DBManaer没有启动！");
			}
			int nRoleOrder = currDBManager.sqlExecuteIntQuery(sSql);
			nRoleOrder++;
			// 新角色排到可见角色的最后
			setRoleOrder(nRoleOrder);
		} else // 编辑模式，修改顺序
		{
			// In edit mode nothing is reordered unless RoleOrder itself was changed in this edit.
			if (!isChangeProperty("RoleOrder")) {
				return;// 如果没有修改该属性则返回
			}

			// The new value is used as a position in the list of viewable roles sorted by
			// RoleOrder, not as a raw order number. The old value is this role's stored RoleOrder.
			int nNewRoleOrder = getNewPropertyAsInt("RoleOrder", 0);// 新属性
			int nOldRoleOrder = getPropertyAsInt("RoleOrder", 0);// 老属性
			// select * from WCMRole where WCMRole.VIEWABLE=true order by
			// WCMRole.RoleOrder
			WCMFilter filter = new WCMFilter("", "VIEWABLE=1",
					"ROLEORDER ASC", "RoleId");
			Roles currRoles = Roles.openWCMObjs(null, filter);// 当前角色集合
			int i, nSize = currRoles.size();
			Role oToRole;
			Role oFromRole = this; // 当前角色
			int nFromRoleOrder, nToRoleOrder; // 角色顺序数
			int nFormRoleId = oFromRole.getId();// 当前角色Id
			int nTargetRoleId = 0; // 目标角色Id
			int nPosition = POSITION_BEFORE;// 前后标志

			// A position below zero or past the end sends the role after the last viewable role.
			// For example, with 5 roles and position 9, the target is the role at index 4.
			if (nNewRoleOrder < 0 || nNewRoleOrder >= nSize) {
				nNewRoleOrder = nSize;// 超界，处理到最后一个顺序号
				nPosition = POSITION_AFTER;// 后标志
				nTargetRoleId = currRoles.getIdAt(nNewRoleOrder - 1);

			} else
			{
				if (nNewRoleOrder == 0)// 指定到最前
				{
					// Position 0 targets the first role in the list, and position n targets the
					// role at index n-1. The move is marked AFTER when this role currently sits
					// later than that target.
					nTargetRoleId = currRoles.getIdAt(0);// 队列的第一个
				} else if (nNewRoleOrder > 0) {
					nTargetRoleId = currRoles.getIdAt(nNewRoleOrder - 1);

					oToRole = findById(nTargetRoleId);
					int nToRoleOrder1 = oToRole.getRoleOrder();
					// 默认放到目标角色的前面

					if (nOldRoleOrder > nToRoleOrder1) // 如果 原顺序比 目标角色的 顺序 大，则放到其后面
					{
						nPosition = POSITION_AFTER;
					}
				}
			}
			// Nothing is moved when the chosen target is this role itself, or when both roles hold
			// the same order number.
			if (nTargetRoleId == nFormRoleId) {
				return;// 目标角色就是当前角色,什么也不用处理
			}
			oToRole = findById(nTargetRoleId);
			nFromRoleOrder = nOldRoleOrder; //原来的顺序
			nToRoleOrder = oToRole.getRoleOrder();
			if (oFromRole.equals(oToRole) || nFromRoleOrder == nToRoleOrder) // 无需改变
			{
				return;
			}

			// Both position cases compute the same range. Moving earlier (offset > 0) shifts
			// orders [to, from-1] up by 1 and puts this role at to. Moving later shifts [from+1,
			// to] down by 1 and puts this role at to.
			int nNewOrder = nFromRoleOrder;
			int nOldOffset = nFromRoleOrder - nToRoleOrder;// 要移动的距离
			int nMoveBeginAt = 0, nMoveEndAt = 0, nMoveDirection = 0;
			switch (nPosition) {
			case POSITION_AFTER: // 后移POSITION_AFTER:后移
				if (nOldOffset == 0) {
					return; // 无需改变
				} else if (nOldOffset > 0) // 向前移
				{
					// Example: the roles hold orders 1..5 and this role is at 5, with position 2
					// requested. The target is the role at order 2, so the offset is 3. Orders
					// 2..4 become 3..5, and this role becomes 2.
					nMoveBeginAt = nToRoleOrder;
					nMoveEndAt = nFromRoleOrder - 1;
					nNewOrder = nMoveBeginAt;
					nMoveDirection = DIRECTION_MOVE_FORWARD;
				} else if (nOldOffset < 0) // 向后移
				{
					// Example: this role is at order 2 and position 4 is requested. The target is
					// the role at order 4, so the offset is -2. Orders 3..4 become 2..3, and this
					// role becomes 4.
					nMoveBeginAt = nFromRoleOrder + 1;
					nMoveEndAt = nToRoleOrder;
					nNewOrder = nMoveEndAt;
					nMoveDirection = DIRECTION_MOVE_BACK;
				}
				break;
			case POSITION_BEFORE: // 前移POSITION_BEFORE:前移
				if (nOldOffset == 0) {
					return; // 无需改变
				} else if (nOldOffset > 0) // 向前移
				{
					nMoveBeginAt = nToRoleOrder;
					nMoveEndAt = nFromRoleOrder - 1;
					nNewOrder = nMoveBeginAt;

					nMoveDirection = DIRECTION_MOVE_FORWARD;
				} else if (nOldOffset < 0) // 向后移
				{
					nMoveBeginAt = nFromRoleOrder + 1;
					nMoveEndAt = nToRoleOrder;
					nNewOrder = nMoveEndAt;
					nMoveDirection = DIRECTION_MOVE_BACK;
				}
				break;
			default:
				break;
			}

			// Only viewable roles inside the range are shifted, which matches the VIEWABLE=1 set
			// used to pick the target.
			String sRegionWhere = "RoleOrder>=" + nMoveBeginAt + " AND RoleOrder <=" + nMoveEndAt
					+ " and VIEWABLE=1";

			String sMoveSql = "UPDATE " + DB_TABLE_NAME + " SET " + "RoleOrder = RoleOrder+("
					+ nMoveDirection + ") " + "WHERE " + sRegionWhere;
			WCMFilter aFilter = new WCMFilter("", sRegionWhere, "RoleOrder ASC");
			// The range is loaded before the UPDATE runs. Each loaded object then gets the same
			// shift applied to its cached RoleOrder, so memory matches the database without a
			// reload.
			Roles aRoles = Roles.openWCMObjs(null, aFilter);
			DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
			// 更新内存对象的属性
			for (i = 0; i < aRoles.size(); i++) {
				Role child = (Role) aRoles.getAt(i);
				if (child != null) {
					// 更新缓存
					child.refreshProperty("RoleOrder",
							child.getRoleOrder() + nMoveDirection);
				}
			}
			// 设置当前
			this.setRoleOrder(nNewOrder);
		}
	}

}
