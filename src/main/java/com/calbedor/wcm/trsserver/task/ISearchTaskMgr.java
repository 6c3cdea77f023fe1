/*
 * Declares the operations on a search task: listing, saving, deleting and reading its status. It
 * also declares the single steps that saving and deleting are built from: building the database
 * view and its SQL, picking a view name not yet in use, making the matching database on the search
 * server and the task on the gateway, and removing each again. Every method reports failure as
 * WCMException.
 */
package com.calbedor.wcm.trsserver.task;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.wcm.trsserver.task.persistent.SearchTask;
import com.calbedor.wcm.trsserver.task.persistent.SearchTasks;

public interface ISearchTaskMgr {
	SearchTasks queryTasks(WCMFilter filter)throws WCMException;

	/** 保存查询任务
	 * @param user
	 * @param searchTask
	 * @return 保存后的查询任务
	 * @throws WCMException
	 */
	SearchTask saveTask(User user, SearchTask searchTask)throws WCMException;

	int queryTaskStatus(SearchTask searchTask)throws WCMException;

	boolean deleteTask(SearchTask searchTask)throws WCMException;

	String createDBViewSQL(SearchTask task) throws WCMException;

	/**
	 * Returns a view name for the given type that is free to use, based on sViewName.
	 */
	String createDBViewNameNotUsed(int nViewType, String sViewName) throws WCMException;

	void createTableOnTRSServerFrom(SearchTask task) throws WCMException;

	String createTaskOnGateway(SearchTask task) throws WCMException;

	void createViewOnDB(SearchTask task) throws WCMException;

	void deleteTaskOnGateway(SearchTask task) throws WCMException;

	void deleteViewOnDB(SearchTask task) throws WCMException;

	void deleteTableOnTRSServerFrom(SearchTask task) throws WCMException;
	
}
