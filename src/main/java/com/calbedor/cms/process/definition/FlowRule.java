/*
 * Persistent rule record in XWCMFLOWRULE holding a name, type, host type, host id and order, with
 * lazily loaded collections of its conditions and actions. getConditions and getActions each query
 * their table once by this rule's id, keep the result in a field and return it on later calls
 * until clearCache empties and drops both. isValid requires all five properties on a new record
 * and a change on an existing one, and insert writes only new, modified records.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * <p>Description: 规则/触发器的抽象</p>
 */
public class FlowRule extends CMSObj {

	public static final int OBJ_TYPE = 201723508;

	public final static String DB_TABLE_NAME = "XWCMFLOWRULE";

	public final static String DB_ID_NAME = "FLOWRULEID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getName() {
		return getPropertyAsString("RULENAME");
	}

	public boolean setName(String sValue) throws WCMException {
		return setProperty("RULENAME", sValue);
	}

	public int getType() {
		return getPropertyAsInt("RULETYPE", 0);
	}

	public boolean setType(int nValue) throws WCMException {
		return setProperty("RULETYPE", nValue);
	}

	public int getHostType() {
		return getPropertyAsInt("HOSTTYPE", 0);
	}

	public boolean setHostType(int nValue) throws WCMException {
		return setProperty("HOSTTYPE", nValue);
	}

	public int getHostId() {
		return getPropertyAsInt("HOSTID", 0);
	}

	public boolean setHostId(int nValue) throws WCMException {
		return setProperty("HOSTID", nValue);
	}

	public int getOrder() {
		return getPropertyAsInt("RULEORDER", 0);
	}

	public boolean setOrder(int nValue) throws WCMException {
		return setProperty("RULEORDER", nValue);
	}

	public boolean isValid() throws WCMException {
		if (isAddMode()) {
			// Properties are checked in a fixed order and only for presence; the first missing one
			// ends validation with code 1106.
			Object arrName = getProperty("RULENAME");
			if (arrName == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowRule.class, "FlowRule.label1", "属性Name没有设置(FlowRule.isValid)"));
			} // end if
			Object arrType = getProperty("RULETYPE");
			if (arrType == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowRule.class, "FlowRule.label2", "属性Type没有设置(FlowRule.isValid)"));
			} // end if
			Object arrHostType = getProperty("HOSTTYPE");
			if (arrHostType == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowRule.class, "FlowRule.label3", "属性HostType没有设置(FlowRule.isValid)"));
			} // end if
			Object arrHostId = getProperty("HOSTID");
			if (arrHostId == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowRule.class, "FlowRule.label4", "属性HostId没有设置(FlowRule.isValid)"));
			} // end if
			Object arrOrder = getProperty("RULEORDER");
			if (arrOrder == null) {
				throw new WCMException(1106,
						I18NMessage.get(FlowRule.class, "FlowRule.label5", "属性Order没有设置(FlowRule.isValid)"));
			} // end if

		} else if (!isModified()) {
			throw new WCMException(1107,
					I18NMessage.get(FlowRule.class, "FlowRule.label6", "对象属性没有更改(FlowRule.isValid)"));
		} // end if
		return true;
	} // end isValid

	public void insert(User user) throws WCMException {
		// Anything but a new object with pending changes is skipped without an exception.
		if (isAddMode() && isModified()) {
			super.insert(user);
		}// end if
	}// end method

	/**
	 * Cached conditions for this rule; null means not loaded yet.
	 */
	private FlowConditions m_oConditions = null;

	private FlowActions m_oActions = null;

	public FlowConditions getConditions(User user) throws WCMException {
		// Once cached, the collection is returned as is, even to a different user, and rows saved
		// since loading are not seen until clearCache runs.
		if (m_oConditions != null) {
			return m_oConditions;
		}// end if
		String sql = "RuleId=?";
		String sNameColumn = "ConditionORDER";
		// Rows are sorted by ConditionORDER descending, so the highest order value comes first.
		WCMFilter filter = new WCMFilter("", sql, sNameColumn + " desc"); //$NON-NLS-1$
		filter.addSearchValues(this.getId());
		m_oConditions = FlowConditions.openWCMObjs(user, filter);
		// 设置每一页显示的记录数量(页面大小)
		m_oConditions.setMaxBufferSize(m_oConditions.size());
		m_oConditions.setPageSize(m_oConditions.size());
		return m_oConditions;

	}// end method

	public FlowActions getActions(User user) throws WCMException {
		if (m_oActions != null) {
			return m_oActions;
		}// end if
		String sql = "RuleId=?";
		String sNameColumn = "ActionOrder";
		// Actions, like conditions, come in descending ActionOrder.
		WCMFilter filter = new WCMFilter("", sql, sNameColumn + " desc"); //$NON-NLS-1$
		filter.addSearchValues(this.getId());
		m_oActions = FlowActions.openWCMObjs(user, filter);
		// 设置每一页显示的记录数量(页面大小)
		m_oActions.setMaxBufferSize(m_oActions.size());
		m_oActions.setPageSize(m_oActions.size());
		return m_oActions;
	}// end method

	public void clearCache() {
		// Each collection is cleared before the reference is dropped, so the next getConditions or
		// getActions call queries again.
		if (m_oConditions != null) {
			m_oConditions.clear();
			m_oConditions = null;
		}// end if

		if (m_oActions != null) {
			m_oActions.clear();
			m_oActions = null;
		}// end if
	}// end method

	// ////////////////////////////////////////////////静态方法//////////////////////////////////////////////////////////

	public final static FlowRule findById(int flowruleid) throws WCMException {
		// Non-positive ids return null without touching the database.
		if (flowruleid <= 0) {
			return null;
		}// end if

		return (FlowRule) BaseObj.findById(FlowRule.class, flowruleid);
	}// end method

	public final static FlowRule createNewInstance() throws WCMException {
		return (FlowRule) BaseObj.createNewInstance(FlowRule.class);
	}// end method

	public final static FlowRule findByKey(Object key) throws WCMException {
		return (FlowRule) BaseObj.findByKey(FlowRule.class, key);
	}// end method

}// end class
