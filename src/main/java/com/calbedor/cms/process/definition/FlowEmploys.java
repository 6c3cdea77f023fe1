package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 流程使用关系（FlowEmploy，表WCMFLOWEMPLOY）的集合
 */
public class FlowEmploys extends CMSBaseObjs
{
	public FlowEmploys(User user)
	{
		super(user);
	}

	public FlowEmploys(User operator, int loadMode, int count)
	{
		super(operator, loadMode, count);
	}

	protected String getDbTableName()
	{
		return FlowEmploy.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return FlowEmploy.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return FlowEmploy.class;
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合
	 */
	public static final FlowEmploys findByIds(User user, String sIds)
	{
		// The collection is created first, so a null or empty ID string returns an empty
		// collection, never null.
		FlowEmploys items = createNewInstance(user);
		if (sIds == null || sIds.length() <= 0)
			return items;
		// The whole comma-separated string goes to addElement in one call; it is not split here.
		items.addElement(sIds);
		return items;
	}

	public static final FlowEmploys openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		FlowEmploys items = createNewInstance(user);
		// A WCMException from open propagates, and no collection is returned.
		items.open(filter);
		return items;
	}

	public static FlowEmploys createNewInstance(User user)
	{
		return new FlowEmploys(user);
	}

	public BaseObjs newInstance() throws Exception
	{
		// New instances made through this method act for the same user as this collection.
		return new FlowEmploys(currUser);
	}
}
