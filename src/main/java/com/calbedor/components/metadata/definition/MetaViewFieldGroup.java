/*
 * Maps one row of XWCMMETAVIEWFIELDGROUP: a named field group that belongs to a view and has a
 * parent id and a GROUPORDER position. isValid checks the required properties and then calls
 * changeOrder, which renumbers the other groups of the same view with a direct SQL update and sets
 * this object's final order. Calling isValid therefore writes to the database. All groups of one
 * view share a single order sequence, whatever their PARENTID. Static finders look groups up by
 * id, key, or view and name.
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
 * 视图字段信息分组的实体类
 */
public class MetaViewFieldGroup extends CMSObj {
	
	public static final int OBJ_TYPE = 2093442339;
	public static final String DB_TABLE_NAME = "XWCMMETAVIEWFIELDGROUP";
	public static final String DB_ID_NAME = "METAVIEWFIELDGROUPID";
	
	/**移动组顺序的方向：向前*/
	private static final int DIRECTION_MOVE_FORWARD = 1;
	/**移动组顺序的方向：向后*/
	private static final int DIRECTION_MOVE_BACK = -1;
	/**移动组顺序的方向：不动*/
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

	public String getGroupName() {
		return getPropertyAsString("GROUPNAME");
	}
	
	public boolean setGroupName(String value) throws WCMException {
		return setProperty("GROUPNAME", value);
	}
	
	public int getMetaViewId() {
		return getPropertyAsInt("METAVIEWID", 0);
	}
	
	public boolean setMetaViewId(int value) throws WCMException {
		return setProperty("METAVIEWID", value);
	}
	
	public int getParentId() {
		return getPropertyAsInt("PARENTID", 0);
	}
	
	public boolean setParentId(int value) throws WCMException {
		return setProperty("PARENTID", value);
	}
	
	public int getOrder() {
		return getPropertyAsInt("GROUPORDER", 0);
	}
	
	public boolean setOrder(int value) throws WCMException {
		return setProperty("GROUPORDER", value);
	}
	
	/**
	 * In add mode GROUPNAME and METAVIEWID must be set; in edit mode some property must have
	 * changed, otherwise error 1107 is thrown. Passing validation always reorders the stored
	 * groups before it returns true.
	 */
	public boolean isValid() throws WCMException{
		
		if (isAddMode()){
			if (getProperty("GROUPNAME") == null) {
				throw new WCMException(1106,
						I18NMessage.get(MetaViewFieldGroup.class,"MetaViewFieldGroup.label1","属性GroupName没有设置(MetaViewFieldGroup.isValid)")); //$NON-NLS-1$
			}
			else if (getProperty("METAVIEWID") == null) {
				throw new WCMException(1106, 
						I18NMessage.get(MetaViewFieldGroup.class,"MetaViewFieldGroup.label2","属性MetaViewId没有设置(MetaViewFieldGroup.isValid)")); //$NON-NLS-1$
			}
		}
		else if(!isModified()){
			throw new WCMException(
					1107,
					I18NMessage.get(MetaViewFieldGroup.class,"MetaViewFieldGroup.label3","对象属性没有更改(MetaViewFieldGroup.isValid)")); //$NON-NLS-1$
		}
		changeOrder();
		return true;
	}
	
	/**
	 * Inserts only a new object that has pending changes; an existing or unchanged object is
	 * skipped without an error.
	 */
	public void insert(User cu) throws WCMException {
		if(isAddMode()){
			if(isModified())
				super.insert(cu);
		}
	}

	/**
	 * 变化顺序
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException {
		// With direction 0 and a range of 0..0, the trailing UPDATE adds zero, so no stored order
		// changes.
		int nOrderBegin = 0;
		int nOrderEnd = 0;
		int nDirectionMove = 0;
		int nNewOrder;
		if (isAddMode()) {
			nNewOrder = getOrder();
			int nCurMaxOrder = getMaxOrder();
			// An order of -1 means append. With a current max of 5 the new group gets 6 and no
			// other row moves.
			if(nNewOrder==-1){
				setOrder(nCurMaxOrder+1);
				return;
			}
			else{
				// Inserting at a position pushes up every group from that position to the max.
				// With a new order of 2 and a max of 5, orders 2..5 become 3..6 and this group
				// takes 2.
				nDirectionMove = DIRECTION_MOVE_FORWARD;
				nOrderEnd = nCurMaxOrder;
				nOrderBegin =nNewOrder;
			}
		} else if (isChangeProperty("GROUPORDER")) {
			nNewOrder = getNewPropertyAsInt("GROUPORDER", -1);
			// On edit, -1 means move to the end.
			if(nNewOrder==-1){
				int nCurMaxOrder = getMaxOrder();
				// When the parent also changes, the group takes max+1 and no other row is shifted.
				if(isChangeProperty("PARENTID")){
					nNewOrder = nCurMaxOrder+1;
				}
				else if(nCurMaxOrder==getOrder()){	
					nNewOrder = getOrder();	
				}
				else{
					// Groups after it move down by one and it takes the old max. With an order of
					// 2 and a max of 5, orders 3..5 become 2..4 and the group gets 5.
					nDirectionMove = DIRECTION_MOVE_BACK;
					nOrderEnd = nCurMaxOrder;
					nOrderBegin =getOrder()+1;
					nNewOrder = nCurMaxOrder;
				}
			}else if(nNewOrder>getOrder()){
				nNewOrder--;
				nDirectionMove = DIRECTION_MOVE_BACK;
				nOrderEnd = nNewOrder;
				nOrderBegin =getOrder()+1;
			}
			else {
				nDirectionMove = DIRECTION_MOVE_FORWARD;
				nOrderEnd = getOrder()-1;
				nOrderBegin =nNewOrder;
			}
		} else {
			return;
		}
		// Only the view id bounds the update, so groups under every parent in this view are
		// renumbered together.
		String whereClause = "GROUPORDER>="+nOrderBegin+" AND GROUPORDER <= "
			+nOrderEnd+" and METAVIEWID="+getMetaViewId();
		String strSql = "UPDATE XWCMMETAVIEWFIELDGROUP SET GROUPORDER = GROUPORDER+("
				+ nDirectionMove + ") WHERE " + whereClause;
		DBManager.getDBManager().sqlExecuteUpdate(strSql);
		// The computed order is set on this object after the update, so its pending value fits the
		// renumbered rows.
		setOrder(nNewOrder);
	}	

	/**
	 * Returns the highest GROUPORDER among all groups of this view; when editing, this includes
	 * this group's own stored row.
	 */
	private int getMaxOrder() throws WCMException{
		String strSql = "select max(GROUPORDER) from " + DB_TABLE_NAME
				+ " where METAVIEWID=?";
		return DBManager.getDBManager().sqlExecuteIntQuery(strSql,new int[]{
				getMetaViewId()
			});
	}
	
	/**
	 * 根据视图字段分组的ID获取视图字段分组的实例对象
	 * @param nId
	 * @return
	 * @throws WCMException
	 */
	public final static MetaViewFieldGroup findById(int nId) throws WCMException {
		// A non-positive id returns null without a lookup.
		if(nId <=0)
			return null;
		return (MetaViewFieldGroup)BaseObj.findById(MetaViewFieldGroup.class, nId);
	}

	public final static MetaViewFieldGroups findByName(int iMetaViewId,
			String sName) throws WCMException {
		// Matches the exact name within one view at any parent level, so several groups may come
		// back; they are opened without a user.
		WCMFilter filter = new WCMFilter("", "METAVIEWID=? AND GROUPNAME ="
				+ "?", "");
		filter.addSearchValues(iMetaViewId);
		filter.addSearchValues(sName);
		return MetaViewFieldGroups.openWCMObjs(null, filter);
	}
	
	public static final MetaViewFieldGroup createNewInstance() throws WCMException {
		return (MetaViewFieldGroup)BaseObj.createNewInstance(MetaViewFieldGroup.class);
	}

	/**
	 * 根据主键Key查找
	 * @param key
	 * @return
	 * @throws WCMException
	 */
	public final static MetaViewFieldGroup findByKey(Object key) throws WCMException {
		return (MetaViewFieldGroup)BaseObj.findByKey(MetaViewFieldGroup.class, key);
	}

}
