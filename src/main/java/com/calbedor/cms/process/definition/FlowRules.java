package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.cms.content.CMSObj;

/**
 * 流程规则（FlowRule，表XWCMFLOWRULE）的集合
 */
public class FlowRules extends CMSBaseObjs
{
	public FlowRules(User user)
	{
		super(user);
	}

	public FlowRules(User operator, int loadMode, int count)
	{
		super(operator, loadMode, count);
	}

	protected String getDbTableName()
	{
		return FlowRule.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return FlowRule.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return FlowRule.class;
	}

	/**
	 * 按ID序列（逗号分隔）构造集合；ID序列为空时返回空集合
	 */
	public static final FlowRules findByIds(User user, String sIds)
	{
		FlowRules items = createNewInstance(user);
		// A null or empty ID string gives an empty collection without touching the database.
		if (sIds == null || sIds.length() <= 0)
			return items;
		// The comma-separated string is passed to addElement unsplit.
		items.addElement(sIds);
		return items;
	}

	public static final FlowRules openWCMObjs(User user, WCMFilter filter) throws WCMException
	{
		FlowRules items = createNewInstance(user);
		items.open(filter);
		return items;
	}

	public static FlowRules createNewInstance(User user)
	{
		return new FlowRules(user);
	}

	/**
	 * 宿主对象（流程、流程节点、分支等）上定义的全部规则，按RuleOrder排列
	 */
	public static final FlowRules findOf(User user, CMSObj host) throws WCMException
	{
		// Unlike the cache server, this loads rules of every RuleType for the host. The host must
		// not be null.
		WCMFilter filter = new WCMFilter("", "HostType=? and HostId=?", "RuleOrder");
		filter.addSearchValues(host.getWCMType());
		filter.addSearchValues(host.getId());
		return openWCMObjs(user, filter);
	}

	public BaseObjs newInstance() throws Exception
	{
		// Keeps currUser, so new instances act for the same operator.
		return new FlowRules(currUser);
	}
}
