package com.calbedor.components.common.publish.domain.taskdispatch;

/**
 * 页面任务的分派者：页面任务执行线程（PageTaskWorker）从它取得下一个页面任务，并在任务、线程结束时通知它
 */
public interface IPageTaskDispatcher
{
	/**
	 * 取得下一个要执行的页面任务，没有时返回null
	 */
	public IPageTask getNextPageTask();

	/**
	 * 通知一个页面任务已执行完
	 */
	public void notifyPageTaskFinished(IPageTask _pageTask);

	/**
	 * 通知一个页面任务执行线程已结束
	 */
	public void notifyPageTaskWorkerFinished(int _nResult);
}
