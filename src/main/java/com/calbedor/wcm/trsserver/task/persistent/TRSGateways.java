/*
 * Collection of TRSGateway records for one user, reading the table and id column from TRSGateway's
 * constants so both classes stay on the same storage. getElementClass tells the base class to
 * build TRSGateway elements. findByIds and openWCMObjs each start from createNewInstance, then
 * fill it either from an id string or from a filter.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * TRSGateways 的对象集合
 */

public class TRSGateways extends CMSBaseObjs
{
	/**
	 * 构造函数(实现CMSBaseObjs)
	 * @param user 操作用户
	 */
	public TRSGateways(User user)
	{
		super(user);
	}	
	
	/**
	 * 构造函数(实现CMSBaseObjs)
	 * @param user 操作用户
	 */	
	public TRSGateways(User user, int start, int limit)
	{
		super(user, start, limit);
	}

	/**
	 * 取得对象存储表的名称(实现CMSBaseObjs)
	 * @return 对象存储表的名称
	 */
    protected String getDbTableName()
	{
		return TRSGateway.DB_TABLE_NAME;
	}

	/**
	 * 取得唯一标识的字段名称(实现CMSBaseObjs)
	 * @return 唯一标识字段名称
	 */
    public String getIdFieldName()
	{
		return TRSGateway.DB_ID_NAME;
	}

	/**
	 * 取得对象数组中每个元素对应的对象类(实现BaseObjs)
	 * @return 对象类
	 */
	public Class getElementClass()
	{
		return TRSGateway.class;
	}

	public static final TRSGateways findByIds(User user, String ids)
	{
		TRSGateways oTRSGateWays = createNewInstance(user);
		// With null or empty ids nothing is added, and the caller still gets an empty, non-null
		// collection.
		if(ids != null && ids.length() > 0)
		{
			oTRSGateWays.addElement(ids);	
			return oTRSGateWays;
		}
		return oTRSGateWays;
	}
	
	public static final TRSGateways openWCMObjs(User user, WCMFilter oFilter) throws WCMException
	{
		TRSGateways oTRSGateWays = createNewInstance(user);
		oTRSGateWays.open(oFilter);
		return oTRSGateWays;
	}
	
	public static TRSGateways createNewInstance(User user)
	{
		return new TRSGateways(user);
	}
	
	public  BaseObjs newInstance() throws Exception
	{
		// Built with the current user only; any start and limit given to this collection are not
		// copied.
		return new TRSGateways(currUser);
	}
}
