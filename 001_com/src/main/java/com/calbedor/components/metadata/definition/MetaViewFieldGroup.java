/*
 * Persistent record for one field group of a metadata view, stored with a name, an owning view id,
 * a parent group id and an order value. isValid checks the required properties and then calls
 * changeOrder. changeOrder shifts the order of other groups in the same view with a raw UPDATE and
 * sets this group's final order, so isValid also writes to the database. An order of -1 means
 * "place last". The static finders wrap the generic BaseObj lookups and the MetaViewFieldGroups
 * collection.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

/**
 * 元数据视图中的一个分组对象
 */
public class MetaViewFieldGroup extends CMSObj {
	// 对象的常量属性
	/**
	 * 分组对象的类型id
	 */
	public static final int OBJ_TYPE = 2093442339;
	/**
	 * 分组对象对应的DB表名
	 */
	public static final String DB_TABLE_NAME = "XWCMMETAVIEWFIELDGROUP";
	/**
	 * 分组的id的在表中的名字
	 */
	public static final String DB_ID_NAME = "METAVIEWFIELDGROUPID";

	/**
	 * Values added to GROUPORDER by the shift UPDATE in changeOrder: +1 moves the affected groups
	 * one place later, -1 moves them one place earlier.
	 */
	private static final int DIRECTION_MOVE_FORWARD = 1;
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;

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
		return OBJ_TYPE;
	}

	
	/**
	 * 获取组的名字
	 * @return
	 */
	public String getGroupName() {
		return getPropertyAsString("GROUPNAME");
	}

	/**
	 * 设置组的名字
	 * @param _sGroupName
	 * @return
	 * @throws WCMException
	 */
	public boolean setGroupName(String _sGroupName) throws WCMException {
		return setProperty("GROUPNAME", _sGroupName);
	}
	
	/**
	 * 获取组所属的视图id
	 * @return
	 */
	public int getMetaViewId() {
		return getPropertyAsInt("METAVIEWID", 0);
	}
	
	/**
	 * 设置组所属的视图id
	 * @param _nMetaViewId
	 * @return
	 * @throws WCMException
	 */
	public boolean setMetaViewId(int _nMetaViewId) throws WCMException {
		return setProperty("METAVIEWID", _nMetaViewId);
	}
	
	/**
	 * 获取组的父id
	 * @return
	 */
	public int getParentId() {
		return getPropertyAsInt("PARENTID", 0);
	}
	
	/**
	 * 设置组的父id
	 * @param _nParentId
	 * @return
	 * @throws WCMException
	 */
	public boolean setParentId(int _nParentId) throws WCMException {
		return setProperty("PARENTID", _nParentId);
	}
	
	/**
	 * 获取组的排序
	 * @return
	 */
	public int getOrder() {
		return getPropertyAsInt("GROUPORDER", 0);
	}
	
	/**
	 * 设置组的排序
	 * @param _nGoupOrder
	 * @return
	 * @throws WCMException
	 */
	public boolean setOrder(int _nGoupOrder) throws WCMException {
		return setProperty("GROUPORDER", _nGoupOrder);
	}

	/**
	 * Add mode needs GROUPNAME and METAVIEWID set (error 1106), and edit mode with nothing
	 * modified fails with 1107. Both passing paths go on to changeOrder, so this check also
	 * updates sibling orders.
	 */
	@Override
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			if (getProperty("GROUPNAME") == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(MetaViewFieldGroup.class, "MetaViewFieldGroup.label1", "属性GroupName没有设置(MetaViewFieldGroup.isValid)"));
			if (getProperty("METAVIEWID") == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(MetaViewFieldGroup.class, "MetaViewFieldGroup.label2", "属性MetaViewId没有设置(MetaViewFieldGroup.isValid)"));
		} else if(!isModified()) {
			throw new WCMException(
					1107,
					I18NMessage
							.get(MetaViewFieldGroup.class, "MetaViewFieldGroup.label3", "对象属性没有更改(MetaViewFieldGroup.isValid)"));
		}
		
		changeOrder();
		return true;
	}
	
	/**
	 * Skips the insert without error when the object is not new or has no modified properties.
	 */
	@Override
	public void insert(User _currUser) throws WCMException {
		if (isAddMode() && isModified())
			super.insert(_currUser);
	}
	
	/**
	 * 改变字段组的组内分组的位置排序 ,不做任何事务
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException {
		// Direction 0 with range 0..0 stays in place for cases that need no shift; the UPDATE
		// below still runs but adds 0, so no row changes.
		int nMoveBeginAt = 0;
		int nMoveEndAt = 0;
		int nMoveDirection = 0;
		int nNewOrder;

		if (isAddMode()) {// 新增情况
			nNewOrder = getOrder();
			int nMaxOrder = getMaxOrder();

			// Example: with max order 5 in the view, order -1 becomes 6 and no other group moves.
			if (nNewOrder == -1) {// 使用默认排序,增加置为最大排序
				nNewOrder = nMaxOrder + 1;
				
				setOrder(nNewOrder);
				
				return;
			} else {// 其他情况,影响其之后的分组
				// Inserting at a given place, e.g. order 3 with max 5: groups 3, 4 and 5 become 4,
				// 5 and 6, and this group takes 3.
				nMoveDirection = DIRECTION_MOVE_FORWARD;
				nMoveEndAt = nMaxOrder;
				nMoveBeginAt = nNewOrder;
			}
		} else {// 修改情况
			// getOrder() serves here as the stored position and getNewPropertyAsInt as the
			// requested one; without a GROUPORDER change nothing moves.
			if (!isChangeProperty("GROUPORDER"))
				return;

			nNewOrder = getNewPropertyAsInt("GROUPORDER", -1);

			if (nNewOrder == -1) {// 将其移到最后
				int nMaxOrder = getMaxOrder();

				// A new parent only appends at max+1, with no shift at the old position.
				if (isChangeProperty("PARENTID")) {// 如果改变父id,就直接放到最后面
					nNewOrder = nMaxOrder+1;	
				} else {// 父id没变,才让分组到最大的排序位置
					// Example with the parent unchanged: stored order 2 and max 5 shift groups
					// 3..5 down to 2..4, and this group takes 5; a group already at the maximum
					// keeps its order.
					if (nMaxOrder == getOrder()) {// 如果是最后一个
						nNewOrder = getOrder();
					} else {
						nMoveDirection = DIRECTION_MOVE_BACK;
						nMoveEndAt = nMaxOrder;
						nMoveBeginAt = getOrder() + 1;
						nNewOrder = nMaxOrder;
					}
				}
			}
			
			else if (nNewOrder > getOrder()) {// 往后移动
				// Moving later treats the target N as "before the group now at N": from 2 to 5,
				// groups 3 and 4 become 2 and 3, and this group takes 4.
				nNewOrder--;
				nMoveDirection = DIRECTION_MOVE_BACK;
				nMoveEndAt = nNewOrder;
				nMoveBeginAt = getOrder() + 1;
			} else {// 往前移动
				// Moving earlier, e.g. from 5 to 2: groups 2..4 become 3..5, and this group takes
				// 2.
				nMoveDirection = DIRECTION_MOVE_FORWARD;
				nMoveEndAt = getOrder() - 1;
				nMoveBeginAt = nNewOrder;
			}
		}

		// The range is limited by METAVIEWID only, not PARENTID, so groups under any parent in the
		// same view shift together.
		String sRegionWhere = "GROUPORDER>=" + nMoveBeginAt
				+ " AND GROUPORDER <= " + nMoveEndAt + " and METAVIEWID="+getMetaViewId();
		String sMoveSql = "UPDATE XWCMMETAVIEWFIELDGROUP SET GROUPORDER = GROUPORDER+("
				+ nMoveDirection + ") WHERE " + sRegionWhere;
		DBManager.getDBManager().sqlExecuteUpdate(sMoveSql);
		setOrder(nNewOrder);
	}
	
	/**
	 * 获取表中排序的最大值
	 * @return
	 * @throws WCMException
	 */
	private int getMaxOrder() throws WCMException {
		// Maximum across all groups of the view, whatever their parent.
		final String SQL_QUERY_MAX_ORDER = "select max(GROUPORDER) from XWCMMETAVIEWFIELDGROUP where METAVIEWID=?";
		return DBManager.getDBManager().sqlExecuteIntQuery(
				SQL_QUERY_MAX_ORDER, new int[] { getMetaViewId() });
	}
	
	/**
	 * 通过id查找视图分组
	 * @param _nId
	 * @return
	 * @throws WCMException
	 */
	public final static MetaViewFieldGroup findById(int _nId)
			throws WCMException {
		// Non-positive ids return null without a query.
		if (_nId <= 0)
			return null;
		return (MetaViewFieldGroup) BaseObj.findById(
				MetaViewFieldGroup.class, _nId);
	}
	
	/**
	 * 根据名字查找
	 * @param _nMetaViewId
	 * @param _sGroupName
	 * @return
	 * @throws WCMException
	 */
	public final static MetaViewFieldGroups findByName(int _nMetaViewId,String _sGroupName) throws WCMException {
		// Matches the name at any level of the view, not only among root groups, and may return
		// several groups; values bind to the ? marks in the order added.
		WCMFilter filter = new WCMFilter("", "METAVIEWID=? AND GROUPNAME =?", "");
		filter.addSearchValues(_nMetaViewId);
		filter.addSearchValues( _sGroupName);
		MetaViewFieldGroups fieldGroups = MetaViewFieldGroups.openWCMObjs(null,
				filter);
		return fieldGroups;
	}
	
	/**
	 * 创建一个新对象
	 * @return
	 * @throws WCMException
	 */
	public final static MetaViewFieldGroup createNewInstance()
			throws WCMException {
		return (MetaViewFieldGroup) BaseObj.createNewInstance(
				MetaViewFieldGroup.class);
	}

	public final static MetaViewFieldGroup findByKey(Object _oKey)
			throws WCMException {
		return (MetaViewFieldGroup) BaseObj.findByKey(
				MetaViewFieldGroup.class, _oKey);
	}
	
	
}
