/*
 * Collection counterpart of Recent: it tells the CMSBaseObjs loaders to read WCMRECENT rows keyed
 * by RECENTID into Recent elements, optionally paged. The static openWCMObjs and findByIds wrap
 * the generic loaders and cast their results, and RecentMgr opens every Recent query through
 * openWCMObjs.
 */
package com.calbedor.components.wcm.recent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 最近访问对象的集合
 */
public class Recents extends CMSBaseObjs
{

	public Recents(User loginUser)
	{
		super(loginUser);
	}

	public Recents(User loginUser, int page, int pageSize)
	{
		super(loginUser, page, pageSize);
	}

	protected String getDbTableName()
	{
		return Recent.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return Recent.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return Recent.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		// The copy keeps the current user but not the page and page size given to the paging
		// constructor.
		return new Recents(currUser);
	}
	
	public static final Recents findByIds(User loginUser, String ids) throws WCMException
	{
		// An empty id string is rejected with code 10 before any lookup is made.
		if (ids.length() <= 0)	throw new WCMException(10, I18NMessage.get(Recents.class, "Recents.label1", "指定对象ID序列无效！"));
		
		return (Recents) CMSBaseObjs.findWCMObjsByIds(loginUser, Recents.class, ids);
	}

	public static final Recents openWCMObjs(User loginUser, WCMFilter filter)
		throws WCMException
	{
		return (Recents) CMSBaseObjs.openWCMObjs(loginUser, Recents.class, filter);
	}
	
}
