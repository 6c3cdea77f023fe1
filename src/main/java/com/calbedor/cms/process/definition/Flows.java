package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 流程（Flow，表WCMFLOW）的集合
 */
public class Flows extends CMSBaseObjs
{
	public Flows(User user)
	{
		super(user);
	}

	public Flows(User operator, int loadMode, int count)
	{
		super(operator, loadMode, count);
	}

	protected String getDbTableName()
	{
		return Flow.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return Flow.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return Flow.class;
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合
	 */
	public static final Flows findByIds(User user, String sIds)
	{
		Flows items = createNewInstance(user);
		// A null or empty ID string gives an empty collection without touching the database.
		if (sIds == null || sIds.length() <= 0)
			return items;
		// The comma-separated string is passed to addElement unsplit.
		items.addElement(sIds);
		return items;
	}

	public static final Flows openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		Flows items = createNewInstance(user);
		// A WCMException from open propagates to the caller.
		items.open(filter);
		return items;
	}

	public static Flows createNewInstance(User user)
	{
		return new Flows(user);
	}

	public BaseObjs newInstance() throws Exception
	{
		// Keeps currUser, so new instances act for the same operator.
		return new Flows(currUser);
	}
}
