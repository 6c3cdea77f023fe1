package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 工作流委托（WorkflowDelegate，表XWCMWORKFLOWDELEGATE）的集合
 */
public class WorkflowDelegates extends CMSBaseObjs
{
	public WorkflowDelegates(User user)
	{
		super(user);
	}

	public WorkflowDelegates(User operator, int loadMode, int count)
	{
		super(operator, loadMode, count);
	}

	protected String getDbTableName()
	{
		return WorkflowDelegate.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return WorkflowDelegate.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return WorkflowDelegate.class;
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合
	 */
	public static final WorkflowDelegates findByIds(User user, String sIds)
	{
		WorkflowDelegates items = createNewInstance(user);
		// A null or empty ID string gives an empty collection without touching the database.
		if (sIds == null || sIds.length() <= 0)
			return items;
		// The comma-separated string is passed to addElement unsplit.
		items.addElement(sIds);
		return items;
	}

	public static final WorkflowDelegates openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		WorkflowDelegates items = createNewInstance(user);
		// A WCMException from open propagates to the caller.
		items.open(filter);
		return items;
	}

	public static WorkflowDelegates createNewInstance(User user)
	{
		return new WorkflowDelegates(user);
	}

	public BaseObjs newInstance() throws Exception
	{
		// Keeps currUser, so new instances act for the same operator.
		return new WorkflowDelegates(currUser);
	}
}
