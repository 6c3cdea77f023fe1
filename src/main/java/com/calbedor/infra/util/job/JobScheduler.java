package com.calbedor.infra.util.job;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 
 * <p>
 * Title:Job管理器
 * </p>
 * <p>
 * Description:<br>
 * 
 * 负责添加JOB，启动JOB，重启JOB，关闭JOB.
 */
public class JobScheduler {

	private static Logger s_logger = Logger.getLogger(JobScheduler.class);

	private Scheduler m_oScheduler = null;

	public JobScheduler(){		
	}
	
	/**
	 * @Comment
	 * 重启JOB管理器
	 * @throws WCMException
	 */
	public void restart() throws WCMException {
		// shutDown clears the scheduler, so the following start() builds and starts a fresh one.
		shutDown();
		start();
	}
	
	/**
	 * @Comment
	 * 关闭JOB管理器
	 */
	public void shutDown() {
		if (m_oScheduler == null) {
			return;
		}
		try {
			m_oScheduler.shutdown();
		} catch (Exception e) {
			s_logger.error(I18NMessage.get(JobScheduler.class,
                    "JobScheduler.label1",
                    "关闭调度管理器失败！"),e);
		}
		
		// Cleared even when shutdown failed, so the next getScheduler() builds a fresh instance.
		m_oScheduler = null;
	}
	
	
	
	/**
	 * @Comment 只负责启动JOB管理器，不负责重新加载作业
	 * @throws WCMException
	 */
	public boolean start() throws WCMException {
		// Returns false when a scheduler already exists; otherwise initScheduler builds and starts
		// a new one.
		if(m_oScheduler != null){
			return false;
		}
		initScheduler();
		return true;
	}	
	
	/**
	 * @param _sJobName
	 * 作业名称，用来确定JOB的唯一性。GROUP则使用系统默认分组
	 * @param _oJobClass
	 * JOB的具体实现类
	 * @param _sJobArgs
	 * JOB参数
	 * @param _dateTime
	 * JOB运行的时间
	 * @throws WCMException
	 */
	public void addJob(String _sJobName,Class _oJobClass,String _sJobArgs, CMyDateTime _dateTime) throws WCMException {

		
		JobDetail _oJobDetail = createJobDetail(_sJobName, _oJobClass, _sJobArgs);
		// The trigger name is the job name plus "[Trigger]"; listTirggers relies on this naming to
		// find each job's trigger.
		Trigger trigger = new SimpleTrigger(_sJobName+"[Trigger]",Scheduler.DEFAULT_GROUP, _dateTime.toDate());		
		scheduleJob(_oJobDetail, trigger);
	}

	/**
	 * @param _sJobName
	 * 作业名称，用来确定JOB的唯一性。GROUP则使用系统默认分组
	 * @param _oJobClass
	 * JOB的具体实现类
	 * @param _sJobArgs
	 * JOB参数
	 * @param _oTimeStart
	 * JOB开始运行的时间
	 * @param _oTimeEnd
	 * JOB结束运行的时间
	 * @param _nRepeatInterval
	 * JOB间隔运行的毫秒数
	 * @throws WCMException
	 */
	public void addJob(String _sJobName,Class _oJobClass,String _sJobArgs, CMyDateTime _oTimeStart,CMyDateTime _oTimeEnd, long _nRepeatInterval) throws WCMException {
		// Repeats indefinitely every _nRepeatInterval milliseconds between start and end, e.g.
		// 60000 fires once a minute until _oTimeEnd.
		Trigger _oTrigger = new SimpleTrigger(_sJobName + "[Trigger]", Scheduler.DEFAULT_GROUP,
				_oTimeStart.toDate(), _oTimeEnd.toDate(),
				SimpleTrigger.REPEAT_INDEFINITELY, _nRepeatInterval);
		scheduleJob(createJobDetail(_sJobName, _oJobClass, _sJobArgs),_oTrigger);
	}

	/**
	 * @Comment
	 * @param _sJobName
	 * 作业名称，用来确定JOB的唯一性。GROUP则使用系统默认分组
	 * @param _oJobClass
	 * JOB的具体实现类
	 * @param _n_nRepeatInterval
	 * JOB间隔运行的毫秒数
	 * @throws WCMException
	 */
	public void addJob(String _sJobName,Class _oJobClass,String _sJobArgs, long _n_nRepeatInterval) throws WCMException {
		Trigger _oTrigger = new SimpleTrigger(_sJobName + "[Trigger]",Scheduler.DEFAULT_GROUP,
				SimpleTrigger.REPEAT_INDEFINITELY, _n_nRepeatInterval);
		scheduleJob(createJobDetail(_sJobName, _oJobClass, _sJobArgs),_oTrigger);
	}

	/**
	 * @Comment
	 * 增加加一标准执行表达式JOB，Job将按规定的时间周期执行
	 * @param _sJobName
	 * 作业名称，用来确定JOB的唯一性。GROUP则使用系统默认分组
	 * @param _oJobClass
	 * JOB的具体实现类
	 * @param _sJobArgs
	 * JOB参数
	 * @param _sCronExpression
	 * Job执行的周期。其表达式如下：
	 * <ul>
	 * <li>0 35 14 ? * 1#3 每月的第3个星期的星期天的14点35分00秒
	 * <li>0 42 14 * * ? 每天下午的14点42分00秒
	 * <li>0 8,18 * * * ? 每小时的08分00秒和18分00秒
	 * </ul>
	 * @throws WCMException
	 */
	public void addJob(String _sJobName,Class _oJobClass,String _sJobArgs, String _sCronExpression) throws WCMException {
		JobDetail _oJobDetail = createJobDetail(_sJobName,_oJobClass,_sJobArgs);
		Trigger trigger = null;
		try {
			trigger = new CronTrigger(_sJobName + "[Trigger]",Scheduler.DEFAULT_GROUP, _sCronExpression);
		} catch (ParseException e) {
		    String message = I18NMessage.get(JobScheduler.class,
		                            "JobScheduler.label2", 
		                            "控制表达式有误[");
			throw new WCMException(1100,message
					+ _sCronExpression + "].",e);
		}
		scheduleJob(_oJobDetail, trigger);		
	}
	
	
	/**
	 * @Comment
	 * 加入若干标准执行表达式JOB，Job将按规定的时间周期执行
	 * @param _sJobName
	 * 作业名称，用来确定JOB的唯一性。GROUP则使用系统默认分组
	 * @param _oJobClass
	 * JOB的具体实现类
	 * @param _sJobArgs
	 * JOB参数
	 * @param _sCronExpressions
	 * Job执行的周期。其表达式如下：
	 * <ul>
	 * <li>0 35 14 ? * 1#3 每月的第3个星期的星期天的14点35分00秒
	 * <li>0 42 14 * * ? 每天下午的14点42分00秒
	 * <li>0 8,18 * * * ? 每小时的08分00秒和18分00秒
	 * </ul>
	 * @throws WCMException
	 */
	public void addJob(String _sJobName,Class _oJobClass,String _sJobArgs, String[] _sCronExpressions) throws WCMException {
		// A single expression keeps the plain job name; several get suffixes "-1", "-2", ... so
		// each name is unique. An empty array schedules nothing.
		if (_sCronExpressions.length == 1) {
			addJob(_sJobName, _oJobClass, _sJobArgs, _sCronExpressions[0]);
			return;
		}
		for (int i = 0; i < _sCronExpressions.length; i++) {			
			addJob(_sJobName + "-" + (i + 1),_oJobClass, _sJobArgs, _sCronExpressions[i]);
		}
	}
	
	/**
	 * @Comment
	 * 根据作业名称删除一个作业
	 * @param _sJobName
	 * @throws WCMException
	 */
	public void deleteJob(String _sJobName) throws WCMException {
		try {
			// Only the default group is searched, matching how every job here is created.
			getScheduler().deleteJob(_sJobName, Scheduler.DEFAULT_GROUP);
		} catch (SchedulerException e) {
		    String message = I18NMessage.get(JobScheduler.class,
		            "JobScheduler.label3", 
		            "删除JOB[");
            throw new WCMException(1100,message+ _sJobName + I18NMessage.get(JobScheduler.class,
            		"JobScheduler.label4", 
                    "]失败！"), e);
		}
	}
	
	/**
	 * @Comment
	 * @param _oTrigger
	 * @throws WCMException
	 */
	private void scheduleJob(JobDetail _oJobDetail, Trigger _oTrigger) throws WCMException{
		try {
			// Scheduling a name already in the group fails and is rethrown as WCMException 1100
			// naming the job.
			getScheduler().scheduleJob(_oJobDetail, _oTrigger);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(
                    JobScheduler.class, "JobScheduler.label5",
                    "添加指定的任务[")
                     + _oJobDetail.getName() + I18NMessage.get(JobScheduler.class,
                    		"JobScheduler.label4", 
                            "]失败！"), e);
		}		
	}	
	
	
	/**
	 * @Comment
	 * @throws WCMException
	 */
	private void initScheduler() throws WCMException {
		if (m_oScheduler != null) {
			return;
		}
		try {
			// Builds the scheduler from StdSchedulerFactory's default configuration and starts it
			// immediately; any Throwable becomes WCMException 1100.
			SchedulerFactory sf = new StdSchedulerFactory();
			m_oScheduler = sf.getScheduler();
			m_oScheduler.start();
		} catch (Throwable e) {
		    throw new WCMException(1100, I18NMessage.get(
                    JobScheduler.class, "JobScheduler.label6", 
                    "构造计划管理器出现异常！"), e);
		}
	}
	
	/**
	 * @Comment 得到当前工作的JOB管理器
	 * @return
	 * @throws WCMException
	 */
	private Scheduler getScheduler() throws WCMException {
		// Lazily creates and starts the scheduler, so addJob and deleteJob work without an
		// explicit start().
		if(m_oScheduler == null){
			initScheduler();
		}
		return m_oScheduler;
	}
	
	
	
	/**
	 * @Comment 创建Job
	 * @param _sJobName
	 * @param _sJobArgs
	 * @param _oJobClass
	 * @return
	 */
	private JobDetail createJobDetail(String _sJobName,Class _oJobClass,String _sJobArgs){
		JobDetail job = new JobDetail(_sJobName, Scheduler.DEFAULT_GROUP,_oJobClass);

		String _sTrimedJobArgs = null;
		// Null or blank argument strings leave the data map empty; otherwise each attribute name
		// is upper-cased to match the BaseJob getters.
		if(_sJobArgs != null && (_sTrimedJobArgs = _sJobArgs.trim()).length() > 0){
			AttributesString attrs = new AttributesString(_sTrimedJobArgs);
			int nSize=attrs.size();
			for(int i=0;i<nSize;i++){
			    String sName=attrs.getNameAt(i);
				job.getJobDataMap().put(sName.toUpperCase(), attrs.getAttributeValue(sName));
			}
		}
		return job;
	}

	
	public void addJob(String _sJobName,Class _oJobClass,String _sJobArgs, Trigger _oTrigger) throws WCMException {
	    JobDetail _oJobDetail = createJobDetail(_sJobName, _oJobClass, _sJobArgs);
	    // The supplied trigger is bound to this job's name and group, overwriting whatever it
	    // referred to before.
	    _oTrigger.setJobGroup(_oJobDetail.getGroup());
		_oTrigger.setJobName(_oJobDetail.getName());
		
		scheduleJob(_oJobDetail, _oTrigger);
		
		try{
			if(s_logger.isDebugEnabled()){
				// Reading back the stored job and trigger only happens with debug logging on;
				// failures here are printed and never affect scheduling.
				JobDetail job = getScheduler().getJobDetail(_oJobDetail.getName(), _oJobDetail.getGroup());
				Trigger t = getScheduler().getTrigger(_oTrigger.getName(), _oTrigger.getGroup());
				s_logger.debug("job:"+job);
				s_logger.debug("trigger"+t);
				
				s_logger.debug("start:" + t.getStartTime());
				s_logger.debug("end:" + t.getEndTime()); 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * 注册日历
	 * @param _sCalendarName
	 * @param _oCalendar
	 * @throws WCMException
	 */
	public void registerCalendar(String _sCalendarName, Calendar _oCalendar) throws WCMException {
		try {
			Scheduler scheduler = getScheduler();
			/**
			 * 如果使用相同的名字添加会抛出alerdy exists错误:
			 * cant replace calendar without replace calendar flag set
			 */
			if (scheduler.getCalendar(_sCalendarName) != null) {
				scheduler.addCalendar(_sCalendarName, _oCalendar, true, false);
				return;
			}
			// Neither replace nor trigger update is requested, so triggers already using the
			// calendar are not recomputed.
			scheduler.addCalendar(_sCalendarName, _oCalendar, false,false);
		} catch (SchedulerException e) {
			throw new WCMException(1100, "fail to add calendar:"+_sCalendarName,e);
		}
	}	
	
private static final String DEFAULT_GROUP="DEFAULT";
	
	@SuppressWarnings("unchecked")
	public Iterator listTirggers() throws Exception{
		Scheduler scheduler = getScheduler();
		String[] jobNames = scheduler.getJobNames(DEFAULT_GROUP);

		List triggers = new ArrayList(jobNames.length);
		Trigger trigger = null;
		JobDetail detail = null;
		
		for (String jobName : jobNames) {
			detail = scheduler.getJobDetail(jobName, DEFAULT_GROUP);
			// Looks up the trigger by the "[Trigger]" naming convention; jobs scheduled with a
			// differently named trigger yield null entries.
			trigger = scheduler.getTrigger(detail.getName() + "[Trigger]",DEFAULT_GROUP);
			triggers.add(trigger);
		}
		
		return triggers.iterator();
	}

}
