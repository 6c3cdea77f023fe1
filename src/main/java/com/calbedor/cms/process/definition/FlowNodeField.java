/*
 * Persistent record in XWCMFLOWNODEFIELD tying a named field to a flow node, with flags for
 * whether the node may read or write it and an integer field type. isValid demands flow id, node
 * id and field name on a new record and at least one change on an existing one, and insert writes
 * only a record that is new and has been modified. Static finders load records through BaseObj by
 * id or key.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 流程节点属性对象
 */
public class FlowNodeField extends CMSObj {

	public static final int OBJ_TYPE = 1813441049;

	public final static String DB_TABLE_NAME = "XWCMFLOWNODEFIELD";

	public final static String DB_ID_NAME = "FLOWNODEFIELDID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public int getFlowId() {
		return getPropertyAsInt("FLOWID", 0);
	}

	public boolean setFlowId(int nValue) throws WCMException {
		return setProperty("FLOWID", nValue);
	}

	public int getNodeId() {
		return getPropertyAsInt("NODEID", 0);
	}

	public boolean setNodeId(int nValue) throws WCMException {
		return setProperty("NODEID", nValue);
	}

	public String getFieldName() {
		return getPropertyAsString("FIELDNAME");
	}

	public boolean setFieldName(String sValue) throws WCMException {
		return setProperty("FIELDNAME", sValue);
	}

	public String getFieldDesc() {
		return getPropertyAsString("FIELDDESC");
	}

	public boolean setFieldDesc(String sValue) throws WCMException {
		return setProperty("FIELDDESC", sValue);
	}

	public boolean isWriteField() {
		// Unset flags read as false, so a field with no stored flags is neither readable nor
		// writable at this node.
		return getPropertyAsBoolean("WriteField", false);
	}

	public boolean setWriteField(boolean valueLong) throws WCMException {
		return setProperty("WriteField", valueLong);
	}

	public boolean isReadField() {
		return getPropertyAsBoolean("ReadField", false);
	}

	public boolean setReadField(boolean valueLong) throws WCMException {
		return setProperty("ReadField", valueLong);
	}

	public int getFieldType() {
		// Returns 0, the same value as NODE_FIELD_TYPE_NORMAL, when FieldType is unset.
		return getPropertyAsInt("FieldType", 0);
	}

	public boolean setFieldType(int valueLong) throws WCMException {
		return setProperty("FieldType", valueLong);
	}
	
	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			// Each required property is only checked for presence, not for a positive value; the
			// first missing one stops validation with code 1106.
			Object arrFlowId = getProperty("FLOWID");
			if (arrFlowId == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowNodeField.class, "FlowNodeField.label1",
								"属性FlowId没有设置(FlowNodeField.isValid)"));
			} // end if
			Object arrNodeId = getProperty("NODEID");
			if (arrNodeId == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowNodeField.class, "FlowNodeField.label2",
								"属性NodeId没有设置(FlowNodeField.isValid)"));
			} // end if
			Object arrFieldName = getProperty("FIELDNAME");
			if (arrFieldName == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowNodeField.class, "FlowNodeField.label3",
								"属性FieldName没有设置(FlowNodeField.isValid)"));
			} // end if
			
		} else if (!isModified()) {
			throw new WCMException(1107,
					I18NMessage.get(FlowNodeField.class, "FlowNodeField.label4",
							"对象属性没有更改(FlowNodeField.isValid)"));
		} // end if
		return true;
	} // end isValid
	
	public void insert(User user) throws WCMException {
		// An existing object or an untouched new one is skipped silently, with no exception,
		// rather than being inserted.
		if (isAddMode() && isModified()) {
			super.insert(user);
		}
	}// end method
	
	// ////////////////////////////////////////////////静态方法//////////////////////////////////////////////////////////

	public final static FlowNodeField findById(int flownodefieldid) throws WCMException {
		// Non-positive ids return null without a lookup.
		if (flownodefieldid <= 0) {
			return null;
		}
		return (FlowNodeField) BaseObj.findById(FlowNodeField.class,
				flownodefieldid);
	}

	public final static FlowNodeField createNewInstance() throws WCMException {
		return (FlowNodeField) BaseObj.createNewInstance(FlowNodeField.class);
	}

	public final static FlowNodeField findByKey(Object key) throws WCMException {
		return (FlowNodeField) BaseObj.findByKey(FlowNodeField.class, key);
	}

	/**
	 * Field type codes; 0 is also what getFieldType reports when no type is stored.
	 */
	public static final int NODE_FIELD_TYPE_NORMAL = 0; // 普通类型

	public static final int NODE_FIELD_TYPE_GROUP = 1; // 分组类型
	
	public static final int NODE_FIELD_TYPE_VIEW = 2; // 视图类型


}
