/*
 * Runtime state kept for one publish task: the persistent task, its context, a priority, and the
 * set of workers currently registered on it. The same-package dispatcher sets the task and
 * context, and workers add and remove themselves through registerWorker and deregisterWorker.
 * getCurrentWorker reports how many are registered.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;

import java.util.Hashtable;
import java.util.Iterator;

public class PublishTaskRuntime {

	private PublishTaskContext m_oTaskContext;
	private PublishTask m_oPublishTask;
	private int m_iTaskPriority;
	/**
	 * Each worker is stored as both key and value, so registering the same worker twice still
	 * counts once.
	 */
	private Hashtable m_oCurrentWorkers;
	private Hashtable m_oUnfinishedTask;

	public PublishTaskRuntime() {
		m_oCurrentWorkers = new Hashtable();
		m_oUnfinishedTask = new Hashtable();
	}

	public PublishTask getPublishTask() {
		return this.m_oPublishTask;
	}

	void setPublishTask(PublishTask task) {
		m_oPublishTask = task;
	}

	public PublishTaskContext getTaskContext() {
		return m_oTaskContext;
	}

	void setTaskContext(PublishTaskContext context) {
		m_oTaskContext = context;
	}

	public int getTaskPriority() {
		return m_iTaskPriority;
	}

	public void setTaskPriority(int priority) {
		m_iTaskPriority = priority;
	}

	/**
	 * Counts the workers registered and not yet deregistered.
	 */
	public int getCurrentWorker() {
		return m_oCurrentWorkers.size();
	}

	public int getDesiredWorker() {
		return 0;
	}

	public int getWantingWorker() {
		return 0;
	}

	public Iterator allProgressMonitor() {
		return null;
	}

	void registerWorker(TaskWorker worker) {
		m_oCurrentWorkers.put(worker, worker);
	}

	/**
	 * Removing a worker that was never registered has no effect.
	 */
	void deregisterWorker(TaskWorker worker) {
		m_oCurrentWorkers.remove(worker);
	}

	void fail(java.lang.Throwable t) {
	}

	void pause() {
	}

	void cancel() {
	}

	void resume() {
	}

	void suspend() {
	}

	void interrupt() {
	}

	/**
	 * Drops the given task from the unfinished tasks; no next task is handed
	 * out yet, so this always returns null.
	 */
	IAtomTask getNextTask(IAtomTask oCurrent) {
		if (oCurrent != null)
			m_oUnfinishedTask.remove(oCurrent); // remove it
		return null;

	}
}
