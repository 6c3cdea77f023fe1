/*
 * Ties a user-scoped collection to the XWCMTASKINFO table, its TASKINFOID key and TaskInfo
 * elements. Static factories create an empty instance for a user, then either add an id string to
 * it or open it with a filter.
 */
package com.calbedor.task;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class TaskInfos extends CMSBaseObjs {
	public TaskInfos(User _currUser) {
		super(_currUser);
	}
	public TaskInfos(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}
	protected String getDbTableName() {
		return "XWCMTASKINFO";
	}
	public String getIdFieldName() {
		return "TASKINFOID";
	}
	public Class getElementClass() {
		return TaskInfo.class;
	}
	public static final  TaskInfos findByIds(User _currUser, String _sIds) 
	{
		TaskInfos currTaskInfos = TaskInfos.createNewInstance(_currUser);
		// A null or empty id string returns the new, empty collection without calling addElement.
		if(_sIds == null || _sIds.length() <= 0)
		{
			return currTaskInfos;
		}
		currTaskInfos.addElement(_sIds);
		return currTaskInfos;
	}
	 
	/**
     * open Objs by sql
     * @param _filter WCMFilter 
     * @return TaskInfos 
     * @throws WCMException
     */
	public static final TaskInfos openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		TaskInfos currTaskInfos = TaskInfos.createNewInstance(_currUser);
		// Each call opens a fresh instance, so callers never share one collection.
		currTaskInfos.open(_filter);
		return currTaskInfos;
	}
	/**
	 * create Object
	 * @param _currUser User 
	 * @return TaskInfos 
	 */
	public static TaskInfos createNewInstance(User _currUser) {
		return new TaskInfos(_currUser);
	}
	/**
	 * create Object
	 */
	public BaseObjs newInstance() throws Exception {
		// Reuses this instance's user, so copies made here keep the same user.
		return new TaskInfos(currUser);
	}
}
