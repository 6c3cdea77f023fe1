/*
 * Collection of TRSServer records for one user, tied to TRSServer's table and id column through
 * its constants, with TRSServer named as the element class. A collection comes from
 * createNewInstance and is then filled either by findByIds, which hands over an id string, or by
 * openWCMObjs, which opens it with a filter.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * TRSServers 的对象集合
 */

public class TRSServers extends CMSBaseObjs
{
	/**
	 * 构造函数(实现CMSBaseObjs)
	 * @param user 操作用户
	 */
	public TRSServers(User user)
	{
		super(user);
	}	
	
	/**
	 * 构造函数(实现CMSBaseObjs)
	 * @param user 操作用户
	 */	
	public TRSServers(User user, int start, int limit)
	{
		super(user, start, limit);
	}

	/**
	 * 取得对象存储表的名称(实现CMSBaseObjs)
	 * @return 对象存储表的名称
	 */
    protected String getDbTableName()
	{
		return TRSServer.DB_TABLE_NAME;
	}

	/**
	 * 取得唯一标识的字段名称(实现CMSBaseObjs)
	 * @return 唯一标识字段名称
	 */
    public String getIdFieldName()
	{
		return TRSServer.DB_ID_NAME;
	}

	/**
	 * 取得对象数组中每个元素对应的对象类(实现BaseObjs)
	 * @return 对象类
	 */
	public Class getElementClass()
	{
		return TRSServer.class;
	}

	public static final TRSServers findByIds(User user, String ids)
	{
		TRSServers oTRSServers = createNewInstance(user);
		// An empty or null id string leaves the new collection empty instead of returning null.
		if(ids != null && ids.length() > 0)
		{
			oTRSServers.addElement(ids);	
			return oTRSServers;
		}
		return oTRSServers;
	}
	
	public static final TRSServers openWCMObjs(User user, WCMFilter oFilter) throws WCMException
	{
		TRSServers oTRSServers = createNewInstance(user);
		// open can throw WCMException, so on failure no collection reaches the caller.
		oTRSServers.open(oFilter);
		return oTRSServers;
	}
	
	public static TRSServers createNewInstance(User user)
	{
		return new TRSServers(user);
	}
	
	public  BaseObjs newInstance() throws Exception
	{
		// Uses the inherited currUser and the plain constructor, so start and limit are dropped.
		return new TRSServers(currUser);
	}
	
	
}
