/*
 * Builds and saves a Schedule that will run the UserInfoSyncUpdater job for a deleted user. The
 * user's type and id are recorded as the sender, which lets the job find the user again.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

public class UpdUserScheduleCreator {

	/**日程计划的执行对象worker的id*/
	private static int m_nWorkerId = 0;
	
	/**
	 * 创建用于更新相关信息的日程计划<br/>
	 * 该日程计划用于删除相关数据信息
	 * @param user 被删除的用户
	 * @param saveUser 保存日程计划的用户
	 * @throws WCMException
	 */
	public static void scheduleUpdUserRelatedInfo(User user, User saveUser) throws WCMException {
		int objType = User.OBJ_TYPE;
		
		int nId = user.getId();
		Schedule schedule = new Schedule();
		schedule.setSender(objType, user.getId());
		schedule.setName("schedule to clear userinfo:[Id=" + nId + ",type=" + objType + "]");
		schedule.setMode(3);
		CMyDateTime dt = CMyDateTime.now();
		try {
			dt.dateAdd(3, 1);
			// The run time is shifted and then set to 04:30:00. If either step throws, the error
			// is swallowed and the schedule keeps whatever time dt holds.
			dt.setTimeWithString("04:30:00", 1);
		} catch (Exception _e) {
		}
		schedule.setExeTime(dt);
		// The worker type id is looked up once and cached in a static field. If no worker type is
		// registered for UserInfoSyncUpdater, the method returns without saving any schedule.
		if (m_nWorkerId == 0) {
			JobWorkerType workerType = JobWorkerType.findByClassName(UserInfoSyncUpdater.class.getName());
			if (workerType == null) {
				return;
			}
			m_nWorkerId = workerType.getId();
		}
		schedule.setWorkerType(m_nWorkerId);
		schedule.save(saveUser);
	}
	
}
