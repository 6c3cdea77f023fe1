/*
 * Loads StatHost records from the WCMSTATHOST table, keyed by STATHOSTID, as a collection owned by
 * a user. The static factories either seed it from a comma-separated id string or open it through
 * a WCMFilter.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class StatHosts extends CMSBaseObjs
{

	public StatHosts(User owner)
	{
		super(owner);
	}

	public StatHosts(User owner, int pageSize, int page)
	{
		super(owner, pageSize, page);
	}

	protected String getDbTableName()
	{
		return "WCMSTATHOST";
	}

	public String getIdFieldName()
	{
		return "STATHOSTID";
	}

	public Class getElementClass()
	{
		return StatHost.class;
	}

	public static final StatHosts findByIds(User user, String idsCsv)
	{
		StatHosts objs = createNewInstance(user);
		// A null or empty id string returns the empty collection without calling addElement.
		if (idsCsv == null || idsCsv.length() <= 0)
			return objs;
		objs.addElement(idsCsv);
		return objs;
	}

	public static final StatHosts openWCMObjs(User user, WCMFilter filter)
			throws WCMException
	{
		StatHosts objs = createNewInstance(user);
		objs.open(filter);
		return objs;
	}

	public static StatHosts createNewInstance(User user)
	{
		return new StatHosts(user);
	}

	/**
	 * The copy keeps the current user but not the page size or page given to the paging
	 * constructor.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new StatHosts(currUser);
	}

}
