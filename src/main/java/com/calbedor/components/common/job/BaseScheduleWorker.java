/*
 * Runs the job through BaseJob's execute and then deletes the Schedule record when the trigger
 * reports no next fire time. That happens once a one-time schedule has fired for the last time.
 * The record's id is read back from the job name. Subclasses supply the work; this class adds the
 * debug logging and the cleanup step, which runs after the job itself.
 */
package com.calbedor.components.common.job;

import com.calbedor.infra.util.job.BaseJob;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

/**
 * 计划任务执行的基类
 */
public abstract class BaseScheduleWorker extends BaseJob {
    private static Logger logger = Logger.getLogger(BaseScheduleWorker.class);


    @Override
    public void execute(JobExecutionContext context) {
        super.execute(context);
        if (logger.isDebugEnabled()) {
            logger.debug("Job:" + context.getJobDetail() + " next fire at:"
                    + context.getTrigger().getNextFireTime());
        }
        clearScheduleIfNecessary(context);
    }

    /**
     * 如果记录是一次性的记录，删除相应的计划记录
     * @param context
     */
    private void clearScheduleIfNecessary(JobExecutionContext context) {
        String jobName = "";
        // 如果一次性调用的，数据库中删除之
        if (context.getTrigger().getNextFireTime() == null) {
            try {
                // Job名称形如 SCHEDULE[id]name，从中取出计划的ID
                jobName = context.getJobDetail().getName();
                // With a job name of SCHEDULE[12]Remind, the text between the first '[' and the
                // first ']' is "12". A name without brackets or with a non-numeric id throws here
                // and is only logged below.
                Schedule schedule = Schedule.findById(Integer.parseInt(jobName
                        .substring(jobName.indexOf("[") + 1, jobName.indexOf("]"))));
                if (schedule != null) {
                    if (schedule.getParam() > 0) {
                        // 如果是日历计划任务，则需要特别的处理
                    }
                    schedule.delete();
                }
            } catch (Exception e) {
                logger.error("failed to delete the one time schedule[" + jobName
                        + " after it had excuted!", e);
            }
        }
    }
}
