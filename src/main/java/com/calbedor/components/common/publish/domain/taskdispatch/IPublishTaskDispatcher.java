package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;

/**
 * 发布任务调度器：接收发布任务并安排工作线程执行（Spring/DreamFactory中的IPublishTaskDispatcher）
 */
public interface IPublishTaskDispatcher {

	public void startup() throws WCMException;

	public void shutdown();

	public boolean isRunning();

	/**
	 * 加入一个待执行的发布任务
	 */
	public void pushTask(PublishTask _task) throws WCMException;

	/**
	 * Cancel, pause and resume address a task by id and may throw WCMException, while
	 * changeTaskPriority declares no checked exception.
	 */
	public boolean cancelTask(int _nTaskId) throws WCMException;

	public boolean pauseTask(int _nTaskId) throws WCMException;

	public boolean resumeTask(int _nTaskId) throws WCMException;

	public boolean changeTaskPriority(int _nTaskId, int _nPriority);

	/**
	 * Single-task lookups by id, next to getRunningTasks, which lists every running PublishTask.
	 */
	public PublishTaskRuntime getTaskRuntime(int _nTaskId);

	public PublishTask getRunningTask(int _nTaskId);

	/**
	 * 正在执行的发布任务（PublishTask）
	 */
	public Iterator getRunningTasks();
}
