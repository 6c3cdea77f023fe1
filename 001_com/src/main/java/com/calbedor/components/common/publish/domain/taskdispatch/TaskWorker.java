/*
 * Runs one publish task runtime on a pool thread. It registers with the runtime and repeatedly
 * asks it for the next atomic task, executing each while the result is 0. It then maps result 1 to
 * suspend and 2 to fail, and deregisters.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.infra.I18NMessage;

import org.apache.log4j.Logger;

public class TaskWorker implements Runnable {
	
	private static final Logger s_logger = Logger.getLogger(TaskWorker.class);

	private PublishTaskRuntime m_oTaskRuntime;
	
	/**
	 * setTaskRuntime must have been called first. Because every Throwable is caught,
	 * deregisterWorker runs even when the loop fails.
	 */
	public void run() {
		// 运行之前，先在任务运行时中注册
		m_oTaskRuntime.registerWorker(this);
		try{
			runTaskLoop();
		} 		
		catch (Throwable _tw) {
			s_logger.error(I18NMessage.get(TaskWorker.class, "TaskWorker.label1", "非预期的异常"), _tw);
		} 
		// 运行结束，从当前worker中注销
		m_oTaskRuntime.deregisterWorker(this);
	}

	private void runTaskLoop() {
		try {
			IAtomTask oAtomTask = null;
			int iResult;
			do {
				// The previous atomic task is passed back so the runtime can choose the next one;
				// null ends the loop without calling suspend or fail.
				oAtomTask = m_oTaskRuntime.getNextTask(oAtomTask);
				if (oAtomTask == null) {
					return;
				}
				iResult = oAtomTask.execute();
			} while (0 == iResult); //未中断、未暂停、未失败
			if (1 == iResult) {
				m_oTaskRuntime.suspend();
			} else if (2 == iResult) {
				m_oTaskRuntime.fail(null);
			} else {//非预期的结果
				// Any other code is thrown here, caught just below and reported to the runtime
				// through fail.
				throw new Exception(I18NMessage.get(TaskWorker.class, "TaskWorker.label2", "非预期的任务执行结果:")+iResult);
			}
		} catch (Throwable _tw) {
			m_oTaskRuntime.fail(_tw);
		}
	}

	public PublishTaskRuntime getTaskRuntime() {
		return m_oTaskRuntime;
	}

	public void setTaskRuntime(PublishTaskRuntime _oTaskRuntime) {
		if(_oTaskRuntime == null) {
			throw new NullPointerException("PublishTaskRuntime is null.");
		}
		m_oTaskRuntime = _oTaskRuntime;
	}
}
