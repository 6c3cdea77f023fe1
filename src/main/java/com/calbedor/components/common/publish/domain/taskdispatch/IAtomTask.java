package com.calbedor.components.common.publish.domain.taskdispatch;

/**
 * 发布任务中可由工作线程（TaskWorker）单独执行的一个原子任务
 */
public interface IAtomTask {

	/** 执行完成 */
	public static final int RESULT_DONE = 0;
	/** 需要暂停整个发布任务 */
	public static final int RESULT_SUSPEND = 1;
	/** 执行失败 */
	public static final int RESULT_FAILED = 2;

	/**
	 * 执行任务
	 * 
	 * @return 执行结果：0完成，1暂停，2失败
	 */
	public int execute() throws Exception;
}
