/*
 * Persists one action of a flow rule in XWCMFLOWACTION: the id of the rule it belongs to, a
 * handler class name, a parameter string and an order value. A handler class is checked before it
 * is stored, by loading it and instantiating it to confirm it implements IActionHandler. isValid
 * demands a rule, a handler and an order on a new record and some change on an existing one, and
 * insert writes a record only when it is new and modified.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 工作流规则对应的动作
 */
public class FlowAction extends CMSObj 
{
	public static final int OBJ_TYPE = 79689646;

	public static final String DB_TABLE_NAME = "XWCMFLOWACTION";

	public static final String DB_ID_NAME = "FLOWACTIONID";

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

	public String getParams()
	{
		return getPropertyAsString("PARAMS");
	}

	public boolean setParams(String params) throws WCMException
	{
		return setProperty("PARAMS", params);
	}

	public int getRuleId()
	{
		return getPropertyAsInt("RULEID", 0);
	}

	public boolean setRuleId(int ruleId) throws WCMException
	{
		return setProperty("RULEID", ruleId);
	}

	public String getHandler()
	{
		return getPropertyAsString("HANDLER");
	}

	public boolean setHandler(String sValue) throws WCMException
	{
		// 如果为空抛出异常
		if (sValue == null || sValue.length() == 0)
			throw new WCMException(1106,
					I18NMessage
							.get(FlowAction.class, "FlowAction.label1", "\u6ca1\u6709\u6307\u5b9aClassName\uff01"));
		Class oClass = null;
		try
		{
			// The name is resolved with Class.forName; a load failure becomes WCMException 13 and
			// nothing is stored.
			oClass = Class.forName(sValue);
		}
		catch (Exception e1)
		{
			throw new WCMException(13, sValue
					+ I18NMessage.get(FlowAction.class, "FlowAction.label2", "-->Class\u6709\u8bef\uff01"),
					e1);
		}
		return setHandler(oClass);
	}

	public boolean setHandler(Class oClass) throws WCMException
	{
		// 校验是否实现了IActionHandler
		try
		{
			// The check needs a public no-argument constructor; the instance is discarded and only
			// oClass.getName() is saved, so HANDLER holds the fully qualified class name.
			if ( !(oClass.newInstance() instanceof IActionHandler))
				throw new WCMException(2, oClass
						+ I18NMessage.get(FlowAction.class, "FlowAction.label3", "\u4e0d\u662f")
						+ IActionHandler.class.getName()
						+ I18NMessage.get(FlowAction.class, "FlowAction.label4", "\u7684\u5b9e\u73b0\uff01"));
		}
		catch (Exception e1)
		{
			throw new WCMException(12, oClass
					+ I18NMessage.get(FlowAction.class, "FlowAction.label5", ".newInstance\u6709\u8bef\uff01"),
					e1);
		}
		return setProperty("HANDLER", oClass.getName());
	}

	public int getOrder()
	{
		return getPropertyAsInt("ACTIONORDER", 0);
	}

	public boolean setOrder(int nOrder) throws WCMException
	{
		return setProperty("ACTIONORDER", nOrder);
	}

	public boolean isValid() throws WCMException
	{
		if ( isAddMode() )
		{
			if ( getProperty("RULEID") == null )
				throw new WCMException(1106, I18NMessage.get(
						FlowAction.class, "FlowAction.label6", "\u5c5e\u6027RuleId\u6ca1\u6709\u8bbe\u7f6e(FlowAction.isValid)"));
			if ( getProperty("HANDLER") == null )
				throw new WCMException(1106, I18NMessage.get(
						FlowAction.class, "FlowAction.label7",
						"\u5c5e\u6027Handler\u6ca1\u6709\u8bbe\u7f6e(FlowAction.isValid)"));
			if ( getProperty("ACTIONORDER") == null )
				throw new WCMException(1106, I18NMessage.get(FlowAction.class,
						"FlowAction.label8", "\u5c5e\u6027Order\u6ca1\u6709\u8bbe\u7f6e(FlowAction.isValid)"));
		}
		else
		{
			// Saving an existing action with no changed property is rejected with 1107.
			if ( !this.isModified() )
				throw new WCMException(1107, I18NMessage.get(
						FlowAction.class, "FlowAction.label9",
						"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(FlowAction.isValid)"));
		}
		return true;
	}

	public void insert(User user) throws WCMException
	{
		// Outside add mode, or with no property set, insert returns without writing anything and
		// without an error.
		if ( isAddMode() && isModified() )
			super.insert(user);
	}

	public static final FlowAction findById(int id) throws WCMException
	{
		// An id of zero or below returns null without a lookup.
		if ( id <= 0 )
			return null;
		return (FlowAction) BaseObj.findById(FlowAction.class, id);
	}

	public static final FlowAction createNewInstance() throws WCMException
	{
		return (FlowAction) BaseObj.createNewInstance(FlowAction.class);
	}

	public static final FlowAction findByKey(Object key) throws WCMException
	{
		return (FlowAction) BaseObj.findByKey(FlowAction.class, key);
	}
}
