package com.calbedor.components.common.job;

import org.quartz.StatefulJob;

/**
 * 计划任务执行的基类（有状态）
 * 
 */
public abstract class BaseStatefulScheduleWorker extends BaseScheduleWorker implements StatefulJob {

}
