/*
 * Read-only view of one task's state. isRunning and isStopped compare the run status with the
 * codes 0 (stopped) and 1 (running).
 */
package com.calbedor.gateway.client;

/**
 * 任务状态
 *
 */
public interface GWTaskStatus {

	/** 任务执行状态：已停止 */
	public static final int RUN_STATUS_STOPPED = 0;
	/** 任务执行状态：正在执行 */
	public static final int RUN_STATUS_RUNNING = 1;
	
	public String getTaskName();
	/** 返回任务是否正在执行 */
	public boolean isRunning();
	/** 返回任务是否暂停执行  */
	public boolean isStopped();
	/** 返回任务执行的次数 */
	public int getRunningCount();
	/** 获取任务执行的状态了 */
	public int getRunningStatus();
	/** 任务是否被调度（返回false表示没有被调度而是被立刻启动运行了） */
	public boolean isScheduled();
	/** 获取任务下次调度执行的时间点（时间戳） */
	public long getNextRunTime();
}
