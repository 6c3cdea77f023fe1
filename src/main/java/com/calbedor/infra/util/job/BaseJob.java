/*
 * Runs a Quartz job through a subclass hook and records the job's failures.
 * execute(JobExecutionContext) first binds the job detail's JobDataMap to a field, then calls the
 * no-arg execute() that subclasses supply. The arg accessors upper-case every key, so they can
 * only be used after that binding; before it the map is null. A failure becomes the context result
 * and is also stored as a JobFailedResult under the "ScheduleId" arg.
 */
package com.calbedor.infra.util.job;

import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * <p>
 * Title:支持按索引获取参数值的抽象JOB
 * </p>
 * <p>
 * Description:外部的JOB，需要通过参数配置文件配置相应参数，那么Job就应该继承此类
 * 
 */
public abstract class BaseJob implements Job {

	private JobDataMap m_oDataMap = null;

	private static Logger s_logger = Logger.getLogger(BaseJob.class);
	
	/**
	 * @Comment
	 * 得到某个参数的整型值
	 * @param _sArg
	 * @return
	 */
	protected int getArgAsInt(String _sArg) {
		// A String value is parsed, so "15" gives 15 and "abc" throws NumberFormatException; any
		// other value goes to JobDataMap.getInt.
		Object oValue = m_oDataMap.get(_sArg.toUpperCase());
		if (oValue instanceof String) {
			return Integer.parseInt((String) oValue);
		}
		return m_oDataMap.getInt(_sArg.toUpperCase());
	}

	protected String getArgAsString(String _sArg) {
		return m_oDataMap.getString(_sArg.toUpperCase());
	}
	
	protected Object getArgAsObject(String _sArg) {
		return m_oDataMap.get(_sArg.toUpperCase());
	}
	
	protected boolean containsArg(String _sArg) {
		return m_oDataMap.containsKey(_sArg.toUpperCase());
	}

	protected void putArg(String _sArg, int _nValue) {
		m_oDataMap.put(_sArg.toUpperCase(), _nValue);
	}

	protected void putArg(String _sArg, String _sValue) {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("_sArg:" + _sArg);
			s_logger.debug("_sValue:" + _sValue);
		}
		m_oDataMap.put(_sArg.toUpperCase(), _sValue);
	}

	protected void putArg(String _sArg, Object _oValue) {
		m_oDataMap.put(_sArg.toUpperCase(), _oValue);
	}

	/**
	 * @Comment
	 * 执行具体的Job的方法
	 * @throws WCMException
	 */
	protected abstract void execute() throws WCMException;
	
	public void execute(JobExecutionContext jobCtx) {
		this.m_oDataMap = jobCtx.getJobDetail().getJobDataMap();
		JobExecutionException execErr = null;
		try {
			this.execute();
		} catch (Exception e) {
			// The exception is not rethrown, only set as the context result; on success the result
			// is set to null.
			execErr = new JobExecutionException(e);
			// The key is upper-cased to "SCHEDULEID" by getArgAsString before the lookup.
			recordFailedResult(this.getArgAsString("ScheduleId"), e);
		}
		jobCtx.setResult(execErr);
	}
	
	/**
	 * A missing or non-numeric id makes parseInt throw; that error and any insert error are
	 * logged, not rethrown, so the first error is still the context result.
	 */
	private void recordFailedResult(String scheduleId, Exception e) {
		try {
			int scheduleIdInt = Integer.parseInt(scheduleId);
			JobFailedResult failedResult = new JobFailedResult(scheduleIdInt,
					e);		
			failedResult.insert();
		} catch (Exception e1) {
			s_logger.error("failed to record job excute fail result.",e1);
		}
	}

}
