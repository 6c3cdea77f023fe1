/*
 * Keeps the Quartz scheduler in step with the stored Schedule records. On start, a master or
 * non-clustered node opens the schedules, turns them into named jobs with triggers and starts the
 * scheduler; a slave node skips all of it. Afterwards the server acts as a lifecycle listener: it
 * adds, replaces or removes the matching job when a Schedule is added, modified or deleted. Job
 * and trigger names are built from the schedule id and name, so one schedule always maps to the
 * same job. Static helpers save, delete and find the schedule attached to a CMS object for a given
 * worker type.
 */
package com.calbedor.components.common.job;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.ClusterConfigHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.reminder.Reminder;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.job.JobScheduler;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.calendar.DailyCalendar;

/**
 * Job Schedule的调度中心，从数据库中加载记录到队列中
 */

public class JobScheduleServer extends BaseServer
		implements IObjectLCListenerOnAdd, IObjectLCListenerOnModify, IObjectLCListenerOnDel {
	private static Logger logger = Logger.getLogger(JobScheduleServer.class);
	
	/**
	 * Created once in the constructor; starting, shutting down, adding and deleting jobs and
	 * registering calendars all go through this one instance.
	 */
	private JobScheduler m_oJobScheduler = null;
	/**
	 * 是否是从节点。
	 * 即为集群环境下，此节点不作为主节点
	 */
	private boolean m_bSlaveNode = true;
	
	
	/**
	 * 创建调度服务，获取Job的调度器
	 */
	public JobScheduleServer() {
		// The concrete scheduler is whatever DreamFactory builds for the id JobScheduler.
		m_oJobScheduler = (JobScheduler)DreamFactory.createObjectById("JobScheduler");
	}

	@Override
	protected void doShutdown() {
		m_oJobScheduler.shutDown();
	}
	
	@Override
	protected boolean doStart() {
		//集群环境下，该服务器是不是调度服务器。
		ClusterConfig oConfig = ClusterConfigHelper.getConfig();
		// Without clustering the node acts as master; only an enabled cluster in which this node
		// is not master makes it a slave. The field starts as true, so listener calls that arrive
		// before doStart are ignored.
		m_bSlaveNode = oConfig.isEnabled() && !oConfig.isMaster();
		// A slave reports a successful start without loading schedules or starting the Quartz
		// scheduler.
		if (m_bSlaveNode)
			return true;	//不是主节点，则不需要执行以下任务
		try {
			// Reads the schedules as the system user with an empty filter. If this fails the error
			// is recorded, but the scheduler is still started below.
			Schedules schedules = new Schedules(User.getSystem());
			schedules.open(new WCMFilter());
			long lCurrTime = System.currentTimeMillis();
			int iCount = schedules.size();
			
			for (int i = 0; i < iCount; i++) {
				Schedule schedule = null;
				// Each schedule is added inside its own try, so one bad record is logged and
				// recorded through addError while the rest still load.
				try {
					schedule = (Schedule) schedules.getAt(i);
					if (schedule != null) {
						// 将任务放入到队列中，在start之前
						if (schedule.getMode() == 3) {
							if (schedule.getStatus() >= 7) {
								continue; // 一次性的任务已经被停止或过期，则跳过
							}
							CMyDateTime sExeTime = schedule.getExeTime();
							if (sExeTime == null || sExeTime.isNull()) {
								logger.warn("Invalid job: " + schedule);
								continue;
							}
							if (sExeTime.getTimeInMillis() < lCurrTime) {
								logger.info("Reschedule a one time only job: "
										+ schedule); //启动的时候，任务过期了，但还是要运行
							}
						}
						// Jobs are queued before the scheduler starts, so it begins with the full
						// set.
						scheduleJob(schedule);
					}
				} catch (Exception e) {
					logger.warn(schedule + "schedule faild.", e);

					addError(I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label2", "将Job加入队列失败!"), e);
				}
			}
		} catch (WCMException e) {
			addError(I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label1", "获取系统的Schedule失败!"), e);
		}
		try {
			// Only a failure here makes doStart return false; the load errors above do not.
			m_oJobScheduler.start();
			return true;
		} catch (WCMException e) {
			addError(I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label3", "启动Scheduler失败!"), e);
		}
		return false;
	}

	public void notifyOnAddObj(BaseObj oAdded) throws WCMException {
		scheduleJob((Schedule) oAdded);
	}

	public void notifyOnModifyObj(BaseObj oModified, int nEventType) throws WCMException {
		// 通知时新值尚未并入对象：按原名称移出，再按数据库中的新值加入
		deleteJob((Schedule) oModified);
		// If findById yields null, scheduleJob returns without adding anything and the schedule
		// stays removed.
		scheduleJob(Schedule.findById(oModified.getId()));
	}

	public void notifyOnDelObj(BaseObj oDeleted, int nEventType) throws WCMException {
		deleteJob((Schedule) oDeleted);
	}

	void deleteJob(Schedule schedule) throws WCMException {
		if (m_bSlaveNode)
			return; //如果不是主节点，则不执行该功能。
		// Removal is by name, so it depends on getJobName producing the same string that was used
		// when the job was added.
		m_oJobScheduler.deleteJob(getJobName(schedule));
	}
	
	void scheduleJob(Schedule schedule) throws WCMException {
		if (m_bSlaveNode)
			return; //从节点，则返回
		if (schedule == null)
			return;
		// Job data starts from the schedule's own operation arguments, then gains SenderType,
		// SenderId, ScheduleId and, when set, CrUser. The whole set reaches the worker as the
		// single string from params.toString().
		AttributesString params = new AttributesString(schedule.getOperArgs());
		try {
			params.putAttributeValue("SenderType", String.valueOf(schedule
					.getSenderType()));
			params.putAttributeValue("SenderId", String.valueOf(schedule
					.getSenderId()));
			params.putAttributeValue("ScheduleId", "" + schedule.getId());
			String sCrUser = schedule.getCrUserName();
			if (!CMyString.isEmpty(sCrUser)) {
				params.putAttributeValue("CrUser", sCrUser);
			}
		} catch (Exception exp) {
		}

		// 一次性任务，在指定的时间执行
		if (schedule.getMode() == 3) {
			// A one-time schedule is handed over with its execution time instead of a trigger. It
			// returns before the worker-type check and the trigger building below.
			m_oJobScheduler.addJob(getJobName(schedule), schedule
					.getWorkerType().getWorkerClass(), params.toString(),
					schedule.getExeTime());
			return;
		}
		JobWorkerType oWorkerType = schedule.getWorkerType();
		// A schedule whose worker type is not found is logged and skipped without throwing, so the
		// caller sees no error.
		if (oWorkerType == null) {
			logger.error(schedule + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label4", "指定的WorkerType[")
					+ schedule.getWorkerTypeId() + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label5", "]无效！"));
			return;
		}
		// getTrigger may first register a daily calendar with the scheduler, and that calendar
		// must exist before the trigger that names it is added on the next line.
		Trigger trigger = getTrigger(schedule);
		m_oJobScheduler.addJob(getJobName(schedule), oWorkerType
				.getWorkerClass(), params.toString(), trigger);
		if (logger.isDebugEnabled()) {
			logger.debug("Schedule To Start AT:" + trigger.getStartTime());
			logger.debug("Schedule jod:" + getJobName(schedule) + " next fire at:"
					+ trigger.getNextFireTime());
		}
	}

	/**
	 * @param schedule
	 * @return
	 */
	private String getJobName(Schedule schedule) {
		// For id 12 and name Remind this yields SCHEDULE[12]Remind. BaseScheduleWorker parses the
		// id back out of it, so this format must stay in step with that parsing.
		return "SCHEDULE[" + schedule.getId() + "]" + schedule.getName();
	}
	
	/**
	 * @param schedule
	 * @return
	 * @throws WCMException 
	 */
	private Trigger getTrigger(Schedule schedule) throws WCMException {
		// Mode 1 becomes a daily cron trigger. Any other mode that reaches here repeats inside a
		// daily window; mode 3 never reaches here because scheduleJob returns earlier. A
		// CMyException from the repeat path is rewrapped as a WCMException.
		if (1 == schedule.getMode())
			return getCronTrigger(schedule, getTriggerName(schedule));
		try {
			//一天分多次执行
			return getSimpleTrigger2(schedule, getTriggerName(schedule));
		} catch (CMyException e) {
			throw new WCMException(1100, 
					I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label6", "获取计划任务的触发器失败!"), e
							);
		}
	}

	/**
	 * @param schedule
	 * @return
	 */
	private String getTriggerName(Schedule schedule) {
		// Example: SCHEDULE[12]Remind[Trigger]. getSimpleTrigger2 derives the calendar name
		// SCHEDULE[12]Remind[Trigger]_dailyCalendar from it.
		return getJobName(schedule) + "[Trigger]";
	}
	
	/**
	 * 一天分多次执行：在每天的开始时间与结束时间之间按间隔重复触发
	 * 
	 * @param oSchedule
	 * @param szTriggerName
	 * @return
	 * @throws CMyException 
	 */
	protected SimpleTrigger getSimpleTrigger2(Schedule oSchedule, String szTriggerName)
			throws CMyException {
		// 计算出开始时间&结束时间
		CMyDateTime oStartTime = oSchedule.getStartTime();
		CMyDateTime oEndTime = oSchedule.getEndTime();
		int iStartHour = oStartTime.getHour();
		int iStartMinute = oStartTime.getMinute();
		int iEndHour = oEndTime.getHour();
		int iEndMinute = oEndTime.getMinute();
		
		// With a param of 15 the interval is 15 * 60 * 1000 = 900000 ms, so the trigger fires
		// every 15 minutes.
		int iRepeatCount = oSchedule.getParam();
		long lRepeatInterval = iRepeatCount * 60 * 1000; //间隔以分钟计，转化为毫秒
		
		// Only the time of day is overwritten, so both calendars keep today's date from
		// Calendar.getInstance().
		Calendar oStartCalendar = Calendar.getInstance();
		oStartCalendar.set(Calendar.HOUR_OF_DAY, iStartHour);
		oStartCalendar.set(Calendar.MINUTE, iStartMinute);
		oStartCalendar.set(Calendar.SECOND, 0);
		oStartCalendar.set(Calendar.MILLISECOND, 0);
		
		Calendar oEndCalendar = Calendar.getInstance();
		oEndCalendar.set(Calendar.HOUR_OF_DAY, iEndHour);
		oEndCalendar.set(Calendar.MINUTE, iEndMinute);
		oEndCalendar.set(Calendar.SECOND, 0);
		oEndCalendar.set(Calendar.MILLISECOND, 0);
		
		String szDailyCalendarName = szTriggerName + "_dailyCalendar";
		// Example: a start of 09:00 and an end of 17:00 give a 09:00–17:00 window every day. With
		// a 15-minute interval the firings inside it are 09:00, 09:15, 09:30 and so on until the
		// window closes.
		DailyCalendar oDailyCalendar = new DailyCalendar(oStartCalendar, oEndCalendar);
		oDailyCalendar.setInvertTimeRange(true); //Invert（反向）：只在该时间段内触发
		// Registered under a name derived from the trigger name before the trigger is built, so
		// each schedule has its own calendar name.
		m_oJobScheduler.registerCalendar(szDailyCalendarName, oDailyCalendar);
		
		SimpleTrigger oTrigger = new SimpleTrigger(szTriggerName, "DEFAULT");
		// The repeats never run out; the calendar, not a repeat count or an end time, bounds when
		// the firings happen.
		oTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
		oTrigger.setRepeatInterval(lRepeatInterval);
		oTrigger.setCalendarName(szDailyCalendarName);
		// The first firing is set to today at the window's opening time.
		oTrigger.setStartTime(oStartCalendar.getTime());
		return oTrigger;
	}
	
	/**
	 * 按开始日期、开始时间和结束时间生成Simple触发器
	 * 
	 * @param oSchedule
	 * @param szTriggerName
	 * @return
	 * @throws CMyException 
	 */
	protected SimpleTrigger getSimpleTrigger(Schedule oSchedule, String szTriggerName)
			throws CMyException {
		// 计算出开始日期
		CMyDateTime oStartDate = this.computeStartDate(oSchedule);
		// 计算出开始时间&结束时间
		CMyDateTime oStartTime = oSchedule.getStartTime();
		CMyDateTime oEndTime = oSchedule.getEndTime();
		int iMonth = oStartDate.getMonth() - 1; //Calendar的月份从0开始
		int iDay = oStartDate.getDay();
		int iStartHour = oStartTime.getHour();
		int iStartMinute = oStartTime.getMinute();
		int iEndHour = oEndTime.getHour();
		int iEndMinute = oEndTime.getMinute();
		
		int iRepeatCount = oSchedule.getParam();
		long lRepeatInterval = iRepeatCount * 60 * 1000; //间隔以分钟计，转化为毫秒
		
		SimpleTrigger oTrigger = new SimpleTrigger(
				szTriggerName
				, "DEFAULT");
		
		// Only month and day come from computeStartDate, and the year stays the current one, so
		// start and end fall on that single date. Because an end time is set, the indefinite
		// repeats stop at that end time.
		Calendar oStartCalendar = Calendar.getInstance();
		oStartCalendar.set(Calendar.MONTH, iMonth); //起始执行的月份、日期
		oStartCalendar.set(Calendar.DAY_OF_MONTH, iDay);
		oStartCalendar.set(Calendar.HOUR_OF_DAY, iStartHour);
		oStartCalendar.set(Calendar.MINUTE, iStartMinute);
		oStartCalendar.set(Calendar.SECOND, 0);
		oStartCalendar.set(Calendar.MILLISECOND, 0);
		
		Calendar oEndCalendar = Calendar.getInstance();
		oEndCalendar.set(Calendar.MONTH, iMonth);
		oEndCalendar.set(Calendar.DAY_OF_MONTH, iDay);
		oEndCalendar.set(Calendar.HOUR_OF_DAY, iEndHour);
		oEndCalendar.set(Calendar.MINUTE, iEndMinute);
		oEndCalendar.set(Calendar.SECOND, 0);
		oEndCalendar.set(Calendar.MILLISECOND, 0);
		
		oTrigger.setStartTime(oStartCalendar.getTime());
		oTrigger.setEndTime(oEndCalendar.getTime());
		oTrigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
		oTrigger.setRepeatInterval(lRepeatInterval);
		
		return oTrigger;
	}
	
	/**
	 * 计算开始日期
	 * 逻辑：
	 * 如果上次执行时间为空或者null，则开始时间为当前时间
	 * 如果上次执行时间与当前时间为同一天，则开始日期顺延一天。
	 * 
	 * @param oSchedule
	 * @return
	 * @throws CMyException 
	 */
	private CMyDateTime computeStartDate(Schedule oSchedule) throws CMyException {
		CMyDateTime oLastExeTime = oSchedule.getLastExeTime();
		CMyDateTime oCurrentDate = CMyDateTime.now();
		//如果上次执行时间为空或者null，则开始时间为当前时间
		if (oLastExeTime == null || oLastExeTime.isNull()) {
			return oCurrentDate;
		}
		
		//如果上次执行时间与当前时间为同一天，则开始日期为下一日
		if (oCurrentDate.dateDiff(3, oLastExeTime) == 0 
				&& (oCurrentDate.getDay() == oLastExeTime.getDay())) {
			// Both the dateDiff result and the day of the month must match before the date is
			// moved. Otherwise the current date is returned as it is.
			oCurrentDate.dateAdd(3, 1);
		}
		
		return oCurrentDate;
	}
	
	private Trigger getCronTrigger(Schedule schedule, String sTiggerName)
			throws WCMException {
		CronTrigger trigger = new CronTrigger(sTiggerName, "DEFAULT");
		try {
			// An exe time of 08:30 yields the expression 0 30 8 * * ?, which fires at 08:30:00
			// every day. Any failure here, including a missing exe time, is rethrown as a
			// WCMException naming the schedule.
			int iMinute = schedule.getExeTime().getMinute();
			int iHour = schedule.getExeTime().getHour();
			// 每天在指定的时分执行
			String sExpression = "0 " + iMinute + " " + iHour
					+ " * * ?";
			trigger.setCronExpression(sExpression);
		} catch (Exception e) {
			throw new WCMException(10, 
					I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label7", "计划[") + schedule.getName()
							+ "][" + schedule.getId() + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label8", "]设定的时间有误！"), e
							);
		}
		return trigger;
	}

	public static Schedule saveSchedule(JobWorkerType workType, Schedule schedule,
			CMSObj obj) throws WCMException {
		String sErrHeader = I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label9", "保存") + obj + 
				I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label10", "上指定的计划");
		// The error header is built before this check, so a null obj appears as the text null in
		// the message.
		if (obj == null || schedule == null) {
			throw new WCMException(sErrHeader + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label11", "没有指定计划或者对象！"));
		}
		
		// Sender and worker type are set only for a new schedule; an existing one keeps the values
		// it was saved with.
		if (schedule.isAddMode()) {
			schedule.setSender(obj);
			schedule.setWorkerType(workType.getId());
		}
		// Saved as the user returned by ContextHelper.getLoginUser.
		schedule.save(ContextHelper.getLoginUser());
		return schedule;
	}
	
	public static Schedule deleteSchedule(JobWorkerType workType, CMSObj obj) throws WCMException {
		String sErrHeader = I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label12", "删除") + obj + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label10", "上指定的计划");
		if (obj == null) {
			throw new WCMException(sErrHeader + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label13", "失败——没有指定对象！"));
		}
		// Looks up the schedule tied to this worker type and object. Not finding one is an error
		// here, whereas findSchedule returns the lookup result as it is.
		Schedule schedule = Schedule.findBySender(workType.getId(), obj);
		if (schedule == null) {
			throw new WCMException(sErrHeader + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label14", "失败——没有找到") + obj + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label15", "上设定的计划！"));
		}
		schedule.delete(ContextHelper.getLoginUser());
		return schedule;
	}

	public static Schedule findSchedule(JobWorkerType workType, CMSObj obj) throws WCMException {
		String sErrHeader = I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label16", "获取") + obj + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label17", "上的计划");
		if (obj == null) {
			throw new WCMException(sErrHeader + I18NMessage.get(JobScheduleServer.class, "JobScheduleServer.label13", "失败——没有指定对象！"));
		}

		return Schedule.findBySender(workType.getId(), obj);
	}

	/**
	 * Manual test harness. It starts a server, saves a message for the admin user and creates a
	 * reminder schedule for it at the current time; any error is printed to stderr.
	 */
	public static void main(String[] args) {
		try {
			JobScheduleServer server = new JobScheduleServer();
			server.startup();
			Message message = new Message();
			message.setTitle("test");
			message.setBody("dfasfadsf");
			message.setReceivers(User.OBJ_TYPE, String.valueOf(User.findByName("admin").getId()));
			message.setValidTime(CMyDateTime.now().dateAdd(3, 1));
			message.save(User.findByName("admin"));
			Reminder.createSchedule(message, CMyDateTime.now());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
