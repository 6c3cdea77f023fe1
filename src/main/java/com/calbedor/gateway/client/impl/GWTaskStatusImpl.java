/*
 * Mutable GWTaskStatus that is filled through setters. isRunning and isStopped are worked out from
 * runStatus rather than stored, and setRun_time and setNext_runtime supply the values that
 * getRunningCount and getNextRunTime return.
 */
package com.calbedor.gateway.client.impl;

import com.calbedor.gateway.client.GWTaskStatus;

/**
 * 任务状态
 *
 */
public class GWTaskStatusImpl implements GWTaskStatus {
    /** 任务名 */
    private String taskName;
    /** 任务执行状态 */
    private int runStatus;
    /** 任务下次执行时间 */
    private long next_runtime;
    /** 任务执行次数 */
    private int run_time;
    /** 任务是否被计划 */
    private boolean scheduled;

    
    public String getTaskName() {
        return taskName;
    }
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    
    public int getRunningCount() {
        return run_time;
    }
    public void setRun_time(int run_time) {
        this.run_time = run_time;
    }
    
    public int getRunningStatus() {
        return runStatus;
    }
    public void setRunStatus(int runStatus) {
        this.runStatus = runStatus;
    }
    
    public long getNextRunTime() {
        return next_runtime;
    }
    /**
     * If this setter is never called, the field stays at its default of 0, so getNextRunTime
     * returns 0.
     */
    public void setNext_runtime(long next_runtime) {
        this.next_runtime = next_runtime;
    }
    
    
    @Override
    public boolean isRunning() {
        // 任务正在执行
        if( this.runStatus == RUN_STATUS_RUNNING ) {
            return true;
        }
        return false;
    }
    
    /**
     * A status other than 0 or 1 makes both this method and isRunning return false. A new object,
     * whose runStatus defaults to 0, reports stopped.
     */
    @Override
    public boolean isStopped() {
        // 任务暂时停止
        if( this.runStatus == RUN_STATUS_STOPPED ) {
            return true;
        }        
        return false;
    }
    
    @Override
    public boolean isScheduled() {
        return scheduled;
    }
    
    /**
     * If this setter is never called, scheduled defaults to false, which isScheduled reports as a
     * task started at once rather than scheduled.
     */
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
}
