/*
 * Collection of SearchTask records for one user, bound to the same table and id column as
 * SearchTask through its constants, with getElementClass naming the class each element is built
 * as. Callers obtain one from findByIds, which passes an id string to addElement, or from
 * openWCMObjs, which opens it with a filter; both start from createNewInstance.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * SearchTasks 的对象集合
 */

public class SearchTasks  extends CMSBaseObjs
{
	/**
	 * 构造函数(实现CMSBaseObjs)
	 * @param user 操作用户
	 */
	public SearchTasks(User user)
	{
		super(user);
	}
	
	
	/**
	 * 构造函数(实现CMSBaseObjs)
	 * @param user 操作用户
	 */
	public SearchTasks(User user, int start, int limit)
	{
		super(user, start, limit);
	}

	/**
	 * 取得对象存储表的名称(实现CMSBaseObjs)
	 * @return 对象存储表的名称
	 */

    protected String getDbTableName()
	{
		return SearchTask.DB_TABLE_NAME;
	}

	/**
	 * 取得唯一标识的字段名称(实现CMSBaseObjs)
	 * @return 唯一标识字段名称
	 */
    public String getIdFieldName()
	{
		return SearchTask.DB_ID_NAME;
	}

	/**
	 * 取得对象数组中每个元素对应的对象类(实现BaseObjs)
	 * @return 对象类
	 */
	public Class getElementClass()
	{
		return SearchTask.class;
	}

	public static final SearchTasks findByIds(User user, String ids)
	{
		SearchTasks oSearchTasks = createNewInstance(user);
		// A null or empty id string skips addElement and returns the empty collection, never null.
		if(ids != null && ids.length() > 0)
		{
			oSearchTasks.addElement(ids);	
			return oSearchTasks;
		}
		return oSearchTasks;
	}

	public static final SearchTasks openWCMObjs(User user, WCMFilter oFilter) throws WCMException
	{
		SearchTasks oSearchTasks = createNewInstance(user);
		oSearchTasks.open(oFilter);
		return oSearchTasks;
	}
	
	public static SearchTasks createNewInstance(User user)
	{
		return new SearchTasks(user);
	}
	
	public  BaseObjs newInstance() throws Exception
	{
		// Reuses the inherited currUser but calls the one-argument constructor, so start and limit
		// are not carried over.
		return new SearchTasks(currUser);
	}
}
