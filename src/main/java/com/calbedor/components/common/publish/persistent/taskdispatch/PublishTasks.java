package com.calbedor.components.common.publish.persistent.taskdispatch;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 发布任务（PublishTask）的集合
 */
public class PublishTasks extends CMSBaseObjs
{
	public static final PublishTasks openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	{
		// Any WCMException from open propagates, and no collection is returned.
		PublishTasks objs = PublishTasks.createNewInstance(_currUser);
		objs.open(_filter);
		return objs;
	}

	public static PublishTasks createNewInstance(User _currUser)
	{
		return new PublishTasks(_currUser);
	}

	/**
	 * 按逗号分隔的ID串构造集合，ID串为空时返回空集合
	 */
	public static final PublishTasks findByIds(User _currUser, String _sIds)
	{
		PublishTasks objs = PublishTasks.createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0)
			return objs;

		// A non-empty ID string goes to addElement whole, without being split here.
		objs.addElement(_sIds);
		return objs;
	}

	public PublishTasks(User _currUser)
	{
		super(_currUser);
	}

	public PublishTasks(User _currUser, int _nPageSize, int _nPageNo)
	{
		super(_currUser, _nPageSize, _nPageNo);
	}

	protected String getDbTableName()
	{
		return PublishTask.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return PublishTask.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return PublishTask.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		// Copies only the current user. The page size and page number given to the paging
		// constructor are not carried over to the new instance.
		return new PublishTasks(currUser);
	}
}
