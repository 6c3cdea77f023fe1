/*
 * Collects FlowAction records for one user, taking the table and id column from FlowAction.
 * openWCMObjs loads the records through a WCMFilter. findByIds passes a non-empty condition string
 * to addElement and returns an empty collection for null or empty input.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class FlowActions extends CMSBaseObjs 
{
	// 构造函数，实例化一个FlowActions
	public FlowActions(User user) 
	{
		super(user); // 调用父类的构造函数，传入用户
	}

	// 构造函数，传入用户、加载模式和数量
	public FlowActions(User operator, int loadMode, int count)
	{
		super(operator, loadMode, count); 
	}

	protected String getDbTableName()
	{
		return FlowAction.DB_TABLE_NAME;
	}

	public String getIdFieldName() 
	{
		return FlowAction.DB_ID_NAME;
	}

	public Class getElementClass() 
	{
		return FlowAction.class;
	}

	public static final FlowActions findByIds(User user, String conditions)
	{
		// 创建一个当前用户的空集合
		FlowActions items = createNewInstance(user); 
		if (conditions == null || conditions.length() <= 0)
		{
			return items;
		}
		items.addElement(conditions);
		return items;
	}

	public static final FlowActions openWCMObjs(User user, WCMFilter filter) 
			throws WCMException 
	{
		FlowActions items = createNewInstance(user);
		items.open(filter);
		return items;
	}

	// 这个的目的是为了传入user
	public static FlowActions createNewInstance(User user) 
	{
		// 使用有参构造器，传入的是用户
		return new FlowActions(user);
	}
	
	public BaseObjs newInstance() throws Exception 
	{
		// Returns a new, empty collection bound to the same currUser.
		return new FlowActions(currUser);
	}
}
