/*
 * Runs one PublishTaskRuntime on a pool thread: it steps through the runtime's atomic tasks while
 * each returns 0, then maps the last result to suspend or fail. setTaskRuntime must be called
 * before run, and the worker registers with the runtime before looping and deregisters after.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.infra.I18NMessage;

import org.apache.log4j.Logger;

/**
 * <p>Title: TaskWorker</p>
 * <p>Description: 执行作业任务的工作者 </p>
 *
 */
public class TaskWorker implements Runnable{
    private static final Logger s_logger = Logger.getLogger(TaskWorker.class);
    private PublishTaskRuntime m_oTaskRuntime;

    /**
     * 具体执行任务信息的工作线程
     * @see java.lang.Runnable#run()
     */
    public void run(){
    	m_oTaskRuntime.registerWorker(this);
        try {
            runTaskLoop();
        }
        catch (Throwable aTh) {
        	s_logger.error(I18NMessage.get(TaskWorker.class,"TaskWorker.label1","非预期的异常"), aTh);
        }
        // The catch above absorbs any throwable from the loop, so deregistration still happens
        // after a failure.
        m_oTaskRuntime.deregisterWorker(this);
    }

    /**
     * 运行核心循环
     */
    private void runTaskLoop(){
    	try{
	    	IAtomTask lTask = null;
	    	int lResult = 0;
	        // 执行结果: 0完成, 1暂停, 2失败
	        do {
	            // The previous atomic task, null on the first call, is passed in; a null result
	            // ends the loop with result 0, the completed case.
	            lTask = m_oTaskRuntime.getNextTask(lTask);
	            
	            // 退出条件
	            if (lTask == null){
	            	break;
	            }
	
	            // 执行任务
	            lResult = lTask.execute();
	        } while (0 == lResult);
	        
	    	// 根据结果判断
	    	if (1 == lResult){
	    		// 中断整个任务
	    		m_oTaskRuntime.suspend();
	    	}
	    	else if (2 == lResult){
	    		// A result of 2 fails the runtime with no throwable. Codes other than 0, 1 and 2
	    		// become an exception, and the catch below passes it to fail.
	    		m_oTaskRuntime.fail(null);
	    	}
	    	else if (0 == lResult){
	    		// 任务已经完成,直接退出局部循环
	    	}
	    	else{
	    		throw new Exception(I18NMessage.get(TaskWorker.class,"TaskWorker.label2","非预期的任务执行结果:")+lResult);
	    	}
    	}
    	catch(Throwable aTh){
    		// 任务执行错误
    		m_oTaskRuntime.fail(aTh);
    	}
    }
        
    /**
     * @return the taskRuntime
     */
    public PublishTaskRuntime getTaskRuntime() {
        return m_oTaskRuntime;
    }

    /**
     * @param aTaskRuntime the taskRuntime to set
     */
    public void setTaskRuntime(PublishTaskRuntime aTaskRuntime) {
    	// Rejecting null here means run never reaches a null runtime once a runtime has been set.
    	if(aTaskRuntime == null){
    		throw new NullPointerException("PublishTaskRuntime is null.");
    	}
        this.m_oTaskRuntime = aTaskRuntime;
    }

}
