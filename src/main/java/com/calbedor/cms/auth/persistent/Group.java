/*
 * Represents a user group row in WCMGROUP, with typed property accessors, a parent link (0 for a
 * top-level group), members in wcmGrpUser, administrators, and a place among its siblings. isValid
 * checks the name and parent and rejects a duplicate name under the same parent. It then calls
 * changeOrder, which either appends a new group after its siblings or moves an existing one and
 * shifts the siblings in between in the database. addUser writes membership with direct JDBC.
 * Administrators are read two ways: getAdministrator uses a per-instance table loaded once, while
 * isAdministrator asks the shared GroupAdminsCacheMgr.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CMS系统 用户组对象
 */

public class Group extends CMSObj implements Serializable {

	private static final long serialVersionUID = -2265204905756007169L;

	/**
	 * 对象类型
	 */
	public static final int OBJ_TYPE = 201;

	/**
	 * 对象数据库表名
	 */
	public static final String DB_TABLE_NAME = "WCMGROUP";

	/**
	 * 实体对象关联ID名
	 */
	public static final String DB_ID_NAME = "GROUPID";
	/**
	 * 该组的组管理员（引用）集合
	 */
	private Hashtable hAdministrator = null;

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}
	
	public String getIdFieldName() 
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * 返回父组的ID，顶级组的父组ID为0。
	 * 
	 * @return 如果无父组，则返回0，否则返回父组ID
	 */
	public int getParentId() {
		// A missing PARENTID property reads as 0, the value that marks a top-level group.
		return getPropertyAsInt("PARENTID", 0);
	}

	/**
	 * 返回父组对象
	 * 
	 * @return 父组（Group）对象，无父组时返回null
	 * @see Group#findById
	 */
	public Group getParent() throws WCMException {
		// findById returns null for ids of 0 or below without a lookup, so a top-level group
		// yields null here.
		return findById(getParentId());
	}

	/**
	 * 设置对象的父组ID，顶级组的父组ID为0。
	 * <p>
	 * 
	 * @param _parentId
	 *            父组ID
	 * @see Group#setParent
	 */
	public boolean setParent(int _parentId) throws WCMException {
		return setProperty("PARENTID", _parentId);
	}

	/**
	 * 设置对象的父组
	 * <p>
	 * 
	 * @param _parent
	 *            用户组（Group）对象，为null时设为顶级组
	 * @exception WCMException
	 *                抛出错误：
	 *                <OL>
	 *                <LI>10 无效实体对象
	 *                </OL>
	 */
	public boolean setParent(Group _parent) throws WCMException {
		// A null parent is allowed and makes the group top-level; only a non-null parent that is
		// not a valid instance is rejected, with code 10.
		if (_parent != null && !_parent.isValidInstance()) {
			throw new WCMException(
					10,
					I18NMessage.get(Group.class, "Group.label1",
							"无效的父组对象(Group.setParent)"));
		}
		return setParent(_parent == null ? 0 : _parent.getId());
	}

	/**
	 * 返回组名称，组名在同一父组下具有唯一性。
	 * 
	 * @see Group#setName
	 */
	public String getName() {
		return (String) getProperty("GNAME");
	}

	/**
	 * 设置组名称，组名在同一父组下具有唯一性。
	 * 
	 * @see Group#getName
	 */
	public boolean setName(String _name) throws WCMException {
		return setProperty("GNAME", _name);
	}

	/**
	 * 返回组描述
	 */
	public String getDesc() {
		return (String) getProperty("GDESC");
	}

	/**
	 * 设置组描述
	 */
	public boolean setDesc(String _desc) throws WCMException {
		return setProperty("GDESC", _desc);
	}

	/**
	 * 返回组的电子邮件
	 */
	public String getEmail() {
		return (String) getProperty("EMAIL");
	}

	/**
	 * 设置组的电子邮件
	 */
	public boolean setEmail(String _email) throws WCMException {
		return setProperty("EMAIL", _email);
	}

	/**
	 * 获取组排序
	 */
	public int getGroupOrder() {
		return getPropertyAsInt("GroupOrder", 0);
	}

	/**
	 * 设置组排序
	 */
	public boolean setGroupOrder(int _nOrder) throws WCMException {
		return setProperty("GroupOrder", _nOrder);
	}

	// 检查有效性。
	// 父组关联无效，抛出错误
	// GNAME为空，抛出错误
	// 同级的有相同GNAME的，抛出错误
	public boolean isValid() throws WCMException {
		// sName stays null when an existing group is modified without changing GNAME or its
		// parent. In that case the duplicate-name check is skipped.
		String sName = null;
		// In add mode the name must be among the pending properties, and a non-zero parent must
		// exist; a parent of 0 makes a top-level group.
		if (isAddMode()) // 新增模式
		{
			sName = (String) getAllProperty().get("GNAME");
			if (sName == null)
				throw new BizError(
						I18NMessage.get(Group.class, "Group.label2", "属性Name没有设置"));
			int nParentId = getParentId();

			// 有指定父类，校验
			if (nParentId != 0 && Group.findById(nParentId) == null) {
				throw new BizError(
						I18NMessage.get(Group.class, "Group.label3",
								"指定的ParentId无效"));
			}
		} else {
			// An existing group with no changed properties is rejected, so isValid cannot re-check
			// an unchanged object.
			if (isModified()) // 修改模式,Group不用创建ID
			{
				sName = (String) getNewProperty("GNAME");
				// When only the parent changes, the stored name must still be unique under the new
				// parent, so it is checked.
				if (sName == null && isChangeProperty("PARENTID"))
					sName = getName();
			} else {
				throw new BizError(
						I18NMessage.get(Group.class, "Group.label4",
								"对象属性没有更改"));
			}
		}

		if (sName != null) {
			// 如果有设置组织名称，检查
			WCMFilter filter = new WCMFilter();
			filter.setFrom(DB_TABLE_NAME);
			// The trailing space lets the id-exclusion clause be appended directly; excluding the
			// group's own id stops an existing group from counting as its own duplicate.
			StringBuilder where = new StringBuilder("ParentId = ? and GName = ? ");

			// A moved group is checked among the children of its new parent.
			Object oParentId = getNewProperty("PARENTID");
			filter.addSearchValues(oParentId == null ? getParentId() : Integer.parseInt(oParentId.toString()));
			filter.addSearchValues(sName);

			if (!isAddMode()) {
				where.append("and "+ getIdFieldName() + " <> ?");
				filter.addSearchValues(getId());
			}

			filter.setWhere(where.toString());

			if (DBManager.getDBManager().sqlExecuteCountQuery(filter) > 0)
				throw new BizError("组织名称[" + sName + "]已经存在");
		}
		// changeOrder runs only after every check has passed, and the sibling order updates it
		// makes reach the database here, during validation.
		changeOrder();
		return true;
	}

	/**
	 * 获取该组的所属用户集合。
	 */
	public Users getUsers(User _currUser) throws WCMException {
		return getUsers(_currUser, null);
	}

	/**
	 * 获取该组的所属用户集合。
	 * @param _currUser 当前用户
	 * @param _sOrder 指定排序规则
	 */
	public Users getUsers(User _currUser, String _sOrder)
			throws WCMException {
		//创建属于某用户组的用户的过滤器
		WCMFilter filter = null;
		Users aUsers = new Users(_currUser);
		// A non-blank order needs the join with wcmUser so that the order expression can name user
		// columns; without an order only wcmGrpUser is read, and its UserId column selects the
		// users.
		if ((_sOrder != null) && (_sOrder.trim().length() != 0)) {
			filter = new WCMFilter("wcmUser, wcmGrpUser",
					"(wcmGrpUser.GroupId=" + getId()
							+ ") and (wcmUser.UserId=wcmGrpUser.UserId) ",
					_sOrder, "wcmUser.USERID");

		} else {
			filter = new WCMFilter("wcmGrpUser", "GroupId=" + getId(), "",
					"UserId");
		}
		try {
			//得到集合并返回
			aUsers.open(filter);
			return aUsers;
		} catch (WCMException ex) {
			// Open failures are rewrapped with code 1100, keeping the original exception as the
			// cause.
			throw new WCMException(
					1100,
					I18NMessage.get(Group.class, "Group.label6",
							"取组中用户集合时出错(Group.getUsers)"), ex);
		}
	}

	/**
	 * 获取直属子组集合
	 */
	public Groups getChildren(User _currUser) throws WCMException {
		return getChildren(_currUser, "");
	}

	/**
	 * 获取直属子组集合，并且按照排序值从小到大排
	 */
	public Groups getChildrenByOrder(User _currUser) throws WCMException {
		return getChildren(_currUser, "GROUPORDER ASC");
	}

	/**
	 * 获取直属子组集合，支持传入属性进行排序
	 */
	public Groups getChildren(User _currUser, String _sOrder)
			throws WCMException {
		try {
			// Only direct children are returned, meaning rows whose ParentId equals this group's
			// id.
			WCMFilter filter = new WCMFilter("",
					"ParentId=" + getId(), _sOrder);
			Groups aGroups = new Groups(_currUser);
			aGroups.open(filter);
			return aGroups;
		} catch (WCMException ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(Group.class, "Group.label7",
							"取组的子组集合时出错(Group.getChildren)"), ex);
		}
	}

	/**
	 * 把指定用户添加到该组。
	 * 
	 * @param _addedUserId
	 *            待加入的用户ID
	 * @see User
	 */
	public boolean addUser(int _addedUserId, User _opUser)
			throws WCMException {
		// If findById finds no user, the null reaches the main overload, which throws code 1100.
		User userToAdd = User.findById(_addedUserId);
		return addUser(userToAdd, _opUser, false);
	}

	public boolean addUser(int _addedUserId, User _opUser,
			boolean _isAdministrator) throws WCMException {
		User userToAdd = User.findById(_addedUserId);
		return addUser(userToAdd, _opUser, _isAdministrator);
	}

	/**
	 * 把指定用户添加到该组。 _userToAdd 待加入的用户
	 * 
	 * @see User
	 */
	public boolean addUser(User _userToAdd, User _opUser)
			throws WCMException {
		return addUser(_userToAdd, _opUser, false);
	}

	public boolean addUser(User _userToAdd, User _opUser,
			boolean _isAdministrator) throws WCMException {
		Connection oConn = null;
		Statement oStmt = null;
		ResultSet rsCount = null;
		PreparedStatement oPreStmt = null;
		// Both the user to add and the operating user must be non-null valid instances, or
		// WCMException 1100 is thrown before any connection is taken.
		if ((_userToAdd != null) && _userToAdd.isValidInstance()) {
			if ((_opUser != null) && (_opUser.isValidInstance())) {
				int nUserId = _userToAdd.getId();
				boolean blExists = false;
				try {
					oConn = getDBManager().getConnection();
					String strSQL = "select count(*) from wcmGrpUser where GroupId="
							+ getId() + " and UserId=" + nUserId;
					oStmt = oConn.createStatement();
					rsCount = oStmt.executeQuery(strSQL);
					rsCount.next();
					// An existing link makes the method return false and change nothing, even when
					// _isAdministrator differs from the stored flag.
					blExists = (rsCount.getInt(1) > 0);
					rsCount.close();
					oStmt.close();
					if (blExists) {
						return false;

					} else {
						strSQL = "insert into wcmGrpUser(GroupId,UserId, isAdministrator, CrUser,CrTime) values(?,?,?,?,?)";
						CMyDateTime crTime = new CMyDateTime();
						crTime
								.setDateTimeWithCurrentTime();
						oPreStmt = oConn.prepareStatement(strSQL);
						oPreStmt.setInt(1, getId());
						oPreStmt.setInt(2, _userToAdd.getId());
						// The admin flag is stored as 1 or 0; the creator column takes the
						// operating user's name, stamped with the current time.
						oPreStmt.setInt(3, _isAdministrator == true ? 1 : 0);

						oPreStmt.setString(4, _opUser.getName());
						oPreStmt.setTimestamp(5, crTime
								.toTimestamp());
						oPreStmt.executeUpdate();
						// Only this instance's in-memory table is updated, and only if it has been
						// loaded; otherwise the next getAdministrator reads the new row from the
						// database.
						if (_isAdministrator) {
							addAdministrator(_userToAdd);
						}
					}
				} catch (SQLException ex) {
					// SQL failures get code 40 and any other failure gets code 0, both with the
					// same message.
					throw new WCMException(
							40,
							I18NMessage.get(Group.class, "Group.label10",
									"添加指定用户到组时出错（Group.addUser）"), ex);
				} catch (Exception ex) {
					throw new WCMException(
							0,
							I18NMessage.get(Group.class, "Group.label10",
									"添加指定用户到组时出错（Group.addUser）"), ex);
				} finally {
					// This block closes the statements and returns the connection on every path,
					// including the early false return and exceptions.
					if (oStmt != null)
						try {
							oStmt.close();
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					if (oPreStmt != null)
						try {
							oPreStmt.close();
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					if (oConn != null)
						getDBManager().freeConnection(oConn);
				}
			} else {
				throw new WCMException(
						1100,
						I18NMessage.get(Group.class, "Group.label9",
								"执行添加操作的用户对象无效（Group.addUser）"));
			}
		} else {
			throw new WCMException(
					1100,
					I18NMessage.get(Group.class, "Group.label8",
							"要加入组的用户对象无效（Group.addUser）"));
		}
		return true;
	}

	public void addAdministrator(User _user) {
		// A null table means the administrators are not loaded yet; the first getAdministrator
		// then reads this change from the database along with everything else.
		if (hAdministrator == null)
			return;
		
		// A duplicate add leaves the existing entry in place.
		if(hAdministrator.containsKey(new Integer(_user.getId())))return;

		hAdministrator.put(new Integer(_user.getId()), _user);
	}

	public void removeAdministrator(User _user) {
		if (hAdministrator == null)
			return;
		
		if(!hAdministrator.containsKey(new Integer(_user.getId())))return;

		hAdministrator.remove(new Integer(_user.getId()));
	}

	// 把该组的管理员列表读到hAdministrator里
	private void refreshAdministrator() throws WCMException {
		// The table maps Integer user id to User and is rebuilt from scratch, so links removed
		// from the database disappear.
		if (hAdministrator == null)
			hAdministrator = new Hashtable(1);
		else
			hAdministrator.clear();

		Users users = null;
		try {
			// Selects the UserId of each administrator link of this group; null entries in the
			// opened collection are skipped.
			WCMFilter filter = new WCMFilter("wcmGrpUser",
					"isAdministrator=1 and GroupId=" + getId(), "",
					"UserId");
			users = new Users(null);
			users.open(filter);
			for (int i = 0; i < users.size(); i++) {
				User aUser = (User) users.getAt(i);
				if (aUser != null) {
					hAdministrator.put(new Integer(aUser.getId()), aUser);
				}
			}

		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(Group.class, "Group.label11",
							"取用户所在组集合时出错(User.getGroups)"), ex);
		}
	}

	/**
	 * 获取该组的所有管理员
	 */
	public Users getAdministrator(User _opUser) throws WCMException
	{
		// The table is loaded only on first use; afterwards it holds the database state from that
		// moment plus this instance's addAdministrator and removeAdministrator calls. Result order
		// follows Hashtable enumeration, not the database.
		if (hAdministrator == null) 
			refreshAdministrator();

		//组装该组的所有管理员
		Users aUsers = new Users(_opUser);
		//遍历hAdministrator表，取出该组的所有管理员
		Enumeration els = hAdministrator.elements( );
		while (els.hasMoreElements( )) {
			aUsers.addElement((User) els.nextElement());
		}
		return aUsers;
	}

	/**
	 * 判断指定用户是否是某个组的管理员
	 * @param _currUser
	 * @return
	 * @throws WCMException
	 */
	public boolean isAdministrator(User _currUser) throws WCMException
	{
		// This check goes through the shared cache manager, not hAdministrator, so it can disagree
		// with getAdministrator on the same instance.
		GroupAdminsCacheMgr manager = (GroupAdminsCacheMgr) DreamFactory.createObjectById("GroupAdminsCacheMgr");
		return manager.getAdmins(this).indexOf(_currUser) >= 0;
	}

	/**
	 * 根据ID获取对象
	 * <p>
	 * 
	 * @param _nId
	 *            对象ID（数据库中的主键ID）
	 * @return Group 获取的对象
	 * @exception WCMException
	 */
	public static final Group findById(int _nId)
			throws WCMException {
		// Non-positive ids return null without touching the database, which is how getParent
		// reports a top-level group.
		if (_nId <= 0)
			return null;
		return (Group) BaseObj.findById(Group.class,
				_nId);
	}

	/**
	 * 创建并初始化Group对象
	 * <p>
	 * 
	 * @return 返回的新Group对象
	 */
	public static final Group createNewInstance() throws WCMException {
		return (Group) BaseObj.createNewInstance(Group.class);
	}

	/**
	 * 根据主键获取对象
	 * <p>
	 * 
	 * @param _oKey
	 *            对象的主键
	 * @exception WCMException
	 */
	public static final Group findByKey(
			Object _oKey) throws WCMException {
		return (Group) BaseObj.findByKey(Group.class, _oKey);
	}

	/**
	 * 转为字符串，取组名称
	 */
	public String toString() {
		// IS_ENGVERSION shows just the name; otherwise a localized label, the id and a closing
		// bracket are appended.
		if (IS_ENGVERSION) {
			return getName();
		} else {
			return getName()
					+ I18NMessage.get(Group.class, "Group.label12", "[组织-") + getId()
					+ "]";
		}
	}

	/**
	 * 调整组排序，不能为负数，不能大于同级组个数（从上往下）
	 * 
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException {
		int nParentId = getParentId();
		// A new group goes after its siblings: for sibling orders 1, 2 and 3 the maximum is 3 and
		// the group gets 4.
		if (this.isAddMode()) {
			String sSql = "select max(grouporder) from " + getDbTableName() + " " + "where parentid = " + nParentId;

			DBManager currDBManager = DBManager.getDBManager();
			if (currDBManager == null || !currDBManager.isStarted())
				throw new WCMException(10, "DBManaer配置不正确！");
			if (!currDBManager.isStarted())
				throw new WCMException(10, "DBManaer没有启动！");
			int nGroupOrder = currDBManager.sqlExecuteIntQuery(sSql);
			nGroupOrder++;
			setGroupOrder(nGroupOrder);
		} else {
			// An existing group keeps its place when its order is already positive and GroupOrder
			// was not changed; a group at order 0 or below always goes through the placement
			// below.
			if (getGroupOrder() > 0 && !isChangeProperty("GroupOrder"))
				return;

			// 找同级的
			WCMFilter filter = new WCMFilter("",
					"PARENTID=" + nParentId, "GROUPORDER DESC",
					"GroupId");
			Groups currGroups = Groups.openWCMObjs(
					null, filter);

			int nSize = currGroups.size();

			int nTargetGroupId = 0;
			int nNewGroupOrder = getNewPropertyAsInt("GroupOrder", 0);
			int nGroupId = this.getId();

			// 原位置
			int nOldGroupOrder = getPropertyAsInt("GroupOrder", 0);
			int nPosition = POSITION_BEFORE; // 0后1前

			// 目标位置同级数量
			if (nNewGroupOrder >= 0 && nNewGroupOrder < nSize) {
				if (nNewGroupOrder == 0) {
					nTargetGroupId = currGroups.getIdAt(0); // 最前
				} else if (nNewGroupOrder > 0) {
					nTargetGroupId = currGroups.getIdAt(nNewGroupOrder - 1);// 前
					Group toGroup = Group.findById(nTargetGroupId);
					int nToGroupOrder = toGroup.getGroupOrder();
					// The group lands in the slot just after the anchor, from either side.
					nPosition = POSITION_AFTER;
				}
			} else {
				nNewGroupOrder = nSize; // 最后
				nTargetGroupId =  currGroups.getIdAt(nSize - 1); // 最后
				nPosition = POSITION_AFTER;
			}

			// 不加到自己的前后
			if (nTargetGroupId != nGroupId) {
				Group oToGroup = Group.findById(nTargetGroupId);

				int nFromGroupOrder = nOldGroupOrder;
				int nToGroupOrder = oToGroup.getGroupOrder();

				// 同一物理位置，跳过
				if (this.equals(oToGroup) || nFromGroupOrder == nToGroupOrder) 
					return;

				// The group always takes the end of the shifted range that was nearest the anchor.
				// Example: from 5 to anchor 2 shifts orders 2..4 by +1 and the group takes order
				// 2. From 2 to anchor 5 shifts orders 3..5 by -1 and the group takes order 5 in the
				// first slot; to a later slot it shifts 3..4 and takes 4, just after the anchor.
				int nNewOrder = nFromGroupOrder; // 新根的位置
				int nOldOffset = nFromGroupOrder - nToGroupOrder; // 旧位置和新位置的偏移。=0没有变化
				// 需要整体向前或后移动的位置范围(不包括自己)
				int nMoveBeginAt = 0;
				int nMoveEndAt = 0;
				int nMoveDirection = DIRECTION_MOVE_NO; // +1前后移

				// The AFTER position, coming from a smaller order, stops the range just below the
				// anchor; otherwise both positions compute the same range and direction.
				switch (nPosition) {
				case POSITION_BEFORE: // 需要往后移
					if (nOldOffset == 0) //移到距离自己最近的前面，跳过
						return;
					else if (nOldOffset > 0) // [toGroupOrder...fromGroupOrder]
												// offset >0
					{
						nMoveBeginAt = nToGroupOrder;
						nMoveEndAt = nFromGroupOrder - 1;
						nNewOrder = nMoveBeginAt;
						nMoveDirection = DIRECTION_MOVE_FORWARD; // 1
					} else if (nOldOffset < 0) // [fromGroupOrder...toGroupOrder]
												// offset<0
					{
						nMoveBeginAt = nFromGroupOrder + 1;
						nMoveEndAt = nToGroupOrder;
						nNewOrder = nMoveEndAt;
						nMoveDirection = DIRECTION_MOVE_BACK; // -1
					}
					break;
				case POSITION_AFTER: // 需要往前移
					if (nOldOffset == 0) //移到距离自己最近的前面，跳过
						return;
					else if (nOldOffset > 0) // [toGroupOrder...fromGroupOrder]
												// offset >0
					{
						nMoveBeginAt = nToGroupOrder;
						nMoveEndAt = nFromGroupOrder - 1;
						nNewOrder = nMoveBeginAt;
						nMoveDirection = DIRECTION_MOVE_FORWARD;
					} else if (nOldOffset < 0) // [fromGroupOrder...toGroupOrder]
												// offset<0
					{
						nMoveBeginAt = nFromGroupOrder + 1;
						nMoveEndAt = nToGroupOrder - 1;
						nNewOrder = nMoveEndAt;
						nMoveDirection = DIRECTION_MOVE_BACK;
					}
					break;
				}
				// The range never includes the moving group's own order, so the UPDATE shifts only
				// siblings under the same parent.
				String sRegionWhere = "GroupOrder>=" + nMoveBeginAt
						+ " AND GroupOrder <=" + nMoveEndAt + " and parentid = " + nParentId;
				// The direction is added to GroupOrder, so +1 pushes the range one slot higher and
				// -1 pulls it one slot lower.
				String sMoveSql = "UPDATE WCMGROUP " + "SET GroupOrder = GroupOrder+("
						+ nMoveDirection + ") " + "WHERE " + sRegionWhere;

				// The siblings in the range are opened before the UPDATE because the same range
				// would afterwards match different rows; their loaded GroupOrder is then shifted
				// by the same step so the in-memory objects match the database.
				WCMFilter aFilter = new WCMFilter("",
						sRegionWhere, "GROUPORDER DESC");
				Groups groups = Groups.openWCMObjs(null, aFilter);
				DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);

				for (int i = 0; i < groups.size(); i++) {
					Group child = (Group) groups.getAt(i);
					if (child != null) {
						child.refreshProperty("GroupOrder", child
								.getGroupOrder()
								+ nMoveDirection);
					}
				}
				// The group's own new order is only set as a property here, unlike the siblings,
				// whose orders were already changed in the database.
				setGroupOrder(nNewOrder);
			} else {
				setGroupOrder(getGroupOrder());
			}
		}
	}

	/**
	 * 调整排序时同级组的移动方向
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1; // 向前动了，

	private static final int DIRECTION_MOVE_BACK = -1; // 向后动了

	private static final int DIRECTION_MOVE_NO = 0; // 没有动

	/**
	 * 加入组时的位置之:(动了加入组的位置之后)之前
	 */
	public static final int POSITION_BEFORE = 1;

	/**
	 * 加入组时的位置之:(动了加入组的位置之后)之后
	 */
	public static final int POSITION_AFTER = 0;
}
