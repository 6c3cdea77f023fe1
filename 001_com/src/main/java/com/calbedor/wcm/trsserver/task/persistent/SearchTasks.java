/*
 * Collects SearchTask objects for a user, taking the table, key column and element class from
 * SearchTask. Its static factories build an empty collection and then either add an id string or
 * open it with a WCMFilter.
 */
package com.calbedor.wcm.trsserver.task.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class SearchTasks extends CMSBaseObjs
{
	public SearchTasks(User _currUser)
	{
		super(_currUser);
	}

	public SearchTasks(User _currUser,int _initCapacity,int _incCapacity)
	{
		super(_currUser,_initCapacity,_incCapacity);
	}

	protected String getDbTableName(){
		return SearchTask.DB_TABLE_NAME;
	}
	public String getIdFieldName(){
		return SearchTask.DB_ID_NAME;
	}

	public Class getElementClass(){
		return SearchTask.class;
	}

	public static final SearchTasks findByIds(User _currUser,String _sIds)
	{

		SearchTasks currSearchTasks =  createNewInstance(_currUser);

		// A null or empty string returns an empty collection. Otherwise the whole string goes to
		// addElement unchanged.
		if (_sIds!=null && _sIds.length()>0)
		{
			currSearchTasks.addElement(_sIds);
			return currSearchTasks;
		}
		return currSearchTasks;
	}

	public static final SearchTasks openWCMObjs(User _currUser,WCMFilter _filter) throws WCMException
	{
		SearchTasks currSearchTasks = createNewInstance(_currUser);
		currSearchTasks.open(_filter);
		return currSearchTasks;
	}

	public static SearchTasks createNewInstance(User _currUser)
	{
		return (new SearchTasks(_currUser));
	}

	public BaseObjs newInstance() throws Exception
	{
      // Reuses the user inherited from the current collection, so copies act for the same user.
      return new SearchTasks(currUser);
	}
}
