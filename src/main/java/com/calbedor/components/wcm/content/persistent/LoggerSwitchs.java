/*
 * Groups LoggerSwitch records from WCMLOGGER. The static helpers create an empty collection and
 * then fill it, either from an id string or by opening it with a filter. findByFieldValue builds a
 * one-field equality filter and opens it as the current login user.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 日志开关集合类
 *
 */
public class LoggerSwitchs extends CMSBaseObjs
{
	public LoggerSwitchs(User user)
	{
		super(user);
	}

	public LoggerSwitchs(User user,int initialCapacity,int capacityIncrement)
	{
		super(user,initialCapacity,capacityIncrement);
	}

	protected String getDbTableName()
	{
		return LoggerSwitch.DB_TABLE_NAME;
	}

	public Class getElementClass()
	{
		return LoggerSwitch.class;
	}

	public String getIdFieldName()
	{
		return LoggerSwitch.DB_ID_NAME;
	}

	public BaseObjs newInstance() throws Exception
	{
		// The new collection keeps this collection's user.
		return new LoggerSwitchs(this.currUser);
	}

	/**
	 * 按ID来查找日志开关
	 * 
	 * @param user ：当前用户
	 * @param ids ：ID串
	 * @return 结果（可能为0个）
	 */
	public static final LoggerSwitchs findByIds(User user, String ids)
	{
		// A null or empty id string gives an empty collection. Otherwise the whole string goes to
		// addElement.
		LoggerSwitchs loggerSwitchs = createNewInstance(user);
		if (ids != null && ids.length() > 0) 
		{
			loggerSwitchs.addElement(ids);
			return loggerSwitchs;
		}
		return loggerSwitchs;
	}
	
	/**
	 * 根据条件 Filter 构建日志类型集合对象
	 *
	 * @param user ：当前用户
	 * @param filter ：条件
	 * @return 结果（可能为0个）
	 * @throws WCMException
	 */
	public static final LoggerSwitchs openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		// The collection is built first and then loaded by open with the filter, so an open
		// failure surfaces as the thrown WCMException.
		LoggerSwitchs loggerSwitchs = createNewInstance(user);
		loggerSwitchs.open(filter);
		return loggerSwitchs;
	}
	
	public static LoggerSwitchs createNewInstance(User user)
	{
		return new LoggerSwitchs(user);
	}

	public static LoggerSwitchs findByFieldValue(String sFieldName,String sValue)throws WCMException
	{
		// The field name becomes part of the condition text, while the value is bound as a
		// parameter. For example, ("CLASSNAME", "a.Foo") gives CLASSNAME=? with a.Foo bound.
		String sCondition = sFieldName+"=?";
		WCMFilter wcmFilter = new WCMFilter(null,sCondition,null);
		wcmFilter.addSearchValues(sValue);
		// The query runs as the user currently logged in through ContextHelper.
		User _user = ContextHelper.getLoginUser();
		return LoggerSwitchs.openWCMObjs(_user,wcmFilter);		
	}
}
