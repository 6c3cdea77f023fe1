/*
 * Collection of AutoBakConfig rows over the same table and ID column. It can be built empty,
 * filled from an ID string, or opened with a WCMFilter.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 自动备份配置集合类
 */
public class AutoBakConfigs extends CMSBaseObjs
{
	public AutoBakConfigs(User user)
	{
		super(user);
	}

	public AutoBakConfigs(User user, int pageIndex, int pageSize)
	{
		super(user, pageIndex, pageSize);
	}

	protected String getDbTableName()
	{
		return AutoBakConfig.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return AutoBakConfig.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return AutoBakConfig.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		return (BaseObjs) (new AutoBakConfigs(currUser));
	}

	public final static AutoBakConfigs findByIds(User user, String autoBakIds)
	{
		AutoBakConfigs autoBakConfigs = createNewInstance(user);
		// A null or empty ID string gives back the empty collection and does not throw.
		if (autoBakIds == null || autoBakIds.length() <= 0)
			return autoBakConfigs;
		autoBakConfigs.addElement(autoBakIds);
		return autoBakConfigs;
	}

	public static final AutoBakConfigs openWCMObjs(User loginUser, WCMFilter filter) throws WCMException
	{
		// createNewInstance only constructs the object, so open must be called to load the rows
		// that match the filter.
		AutoBakConfigs autoBakConfigs = createNewInstance(loginUser);
		autoBakConfigs.open(filter);
		return autoBakConfigs;
	}

	// 创建一个空的集合对象，不打开任何对象
	public static AutoBakConfigs createNewInstance(User loginUser)
	{
		return new AutoBakConfigs(loginUser);
	}
}
