/*
 * A scheduled job that deletes database rows tied to a deleted user and then removes its own
 * schedule. execute first calls analyzeParams, which loads the user from the SenderId argument and
 * sets the login context to the CrUser user, or to the system user if none is found. It then runs
 * the id-based deletes, followed by the name-based deletes, on one Statement. Each SQL template
 * has #v replaced by the user id or by the quoted name prefix. clearSchedule runs only when every
 * delete succeeds, so a failure leaves the schedule in place.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.job.BaseJob;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

/***
 * 
 * 
 *删除用户后清理其关联数据的日程计划操作类 
 */
public class UserInfoSyncUpdater extends BaseJob {

	private static final Logger logger = Logger.getLogger(UserInfoSyncUpdater.class);

	/**被删除的用户对象*/
	private User m_oDeleted;
	/**该日程操作类的id标识*/
	private static int m_nWorkerId = 0;

	/**
	 * 根据用户名删除表格中关联该删除用户的记录信息
	 */
	private static final String[] SQL_BY_NAME = new String[] {
			"delete from WCMEVENT where OWNER = #v", // 日历中关联该删除用户的数据
			"delete from WCMCONTACT where CRUSER = #v", // 个人通讯录联系人
			"delete from WCMADDRGROUP where CRUSER = #v", // 通信录用户组
			"delete from WCMADDRGRPMAP where CRUSER = #v", // 通信用户组映射表
			"delete from WCMTASK where CRUSER = #v", // 任务表中的记录
			"delete from WCMBOOKMARK where CRUSER = #v", // 书签表中的记录
			"delete from WCMMARKKIND where CRUSER = #v", // 书签分类表
			"delete from WCMMARKSHARE where CRUSER = #v", // 书签共享表
			"delete from WCMMSGQUEUE where exists(select MSGID from WCMMESSAGE where CRUSER = #v and WCMMESSAGE.MSGID=WCMMSGQUEUE.MSGID)", // 队列消息表
			"delete from WCMMESSAGE where CRUSER = #v" // 信件	 
	};

	/**
	 * 根据用户id删除表格中关联该删除用户的记录信息
	 */
	private static final String[] SQL_BY_ID = new String[] {
			"delete from  WCMUSERSETTING where USERID = #v", //  用户的个性化设置信息
			"delete from XWCMINDIVIDUATION where USERID = #v", //  用户的个性化定制信息
			"delete from WCMADDRESS where OBJTYPE=204 and OBJID = #v", // 地址管理表格中的记录
			"delete from WCMTASKPOOL where OBJTYPE=204 and OBJID = #v", // 任务池中的记录
			"delete from WCMMSGQUEUE where OBJTYPE=204 and OBJID = #v" // 消息队列中的记录
	};

	protected boolean analyzeParams() {
		try {
			// A missing or non-numeric SenderId throws, is logged, and returns false, so execute
			// does nothing.
			int nSenderId = Integer.parseInt(getArgAsString("SenderId"));
			m_oDeleted = User.findById(nSenderId);//被删除的用户对象
			if (m_oDeleted == null) {
				logger.fatal("User not found,id=" + nSenderId);
				return false;
			}

			String crUserName = getArgAsString("CrUser");

			//以创建日程的用户作为当前登录用户，找不到时使用系统用户
			ContextHelper.initContext(User.getSystem());
			// The context is initialised with the system user before this lookup, so the lookup
			// runs with a login context already set.
			User loginUser = User.findByName(crUserName);
			if (loginUser == null)
				loginUser = User.getSystem();
			ContextHelper.setLoginUser(loginUser);
			return true;
			
		} catch (Exception exp) {
			logger.error("excute schedule publish failed", exp);
			return false;
		}

	}
	
	/**
	 * 进行数据库表格中，相应数据的删除功能
	 */
	protected void execute() throws WCMException {
		if (!analyzeParams()) {
			return;
		}
		DBManager dbManager = DBManager.getDBManager();
		Connection conn = null;
		Statement stmt = null;
		try {
			String strUserName = m_oDeleted.getName();
			// Only the part before the first '$' is matched against the CRUSER and OWNER columns.
			// For example, "abc$7" gives 'abc'. A name without '$' is logged and skipped, and its
			// schedule is not cleared.
			int nDot = strUserName.indexOf('$');
			if (nDot == -1) {
				logger.error("schedule sync fail:" + strUserName);
				return;
			}
			String strUserPrefix = strUserName.substring(0, nDot);

			// 转义单引号，避免用户名破坏SQL语句
			String strUserNames = "'" + strUserPrefix.replace("'", "''") + "'";
			String strUserIds = String.valueOf(m_oDeleted.getId());

			conn = dbManager.getConnection();

			stmt = conn.createStatement();
			String strSql = null;
			int nSize = SQL_BY_ID.length;
			// Each id template becomes, for example, "delete from WCMUSERSETTING where USERID =
			// 12" for user 12.
			for (int i = 0; i < nSize; i++) {
				strSql = SQL_BY_ID[i].replace("#v", strUserIds);
				stmt.executeUpdate(strSql);
				stmt.clearWarnings();
			}

			// The name list deletes WCMMSGQUEUE rows before WCMMESSAGE rows, because the queue
			// delete finds its rows through a subquery on messages that still exist.
			nSize = SQL_BY_NAME.length;
			for (int i = 0; i < nSize; i++) {
				strSql = SQL_BY_NAME[i].replace("#v", strUserNames);
				stmt.executeUpdate(strSql);
				stmt.clearWarnings();
			}
			// This is skipped when any delete throws. The error is wrapped as WCMException 1100.
			clearSchedule();
		} catch (Exception exp) {
			throw new WCMException(1100,
					"delete user sync fail", exp);
		} finally {
			// The statement is closed and the connection returned even on failure, and errors
			// during cleanup are ignored.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception exp) {
				}
			}
			if (conn != null) {
				try {
					dbManager.freeConnection(conn);
				} catch (Exception exp) {
				}
			}
		}
	}

	/**
	 * 删除该被删除用户对应的日程计划
	 */
	private void clearSchedule() {
		try {
			// The worker id is cached statically, as in UpdUserScheduleCreator, and is fetched
			// only the first time.
			if (m_nWorkerId == 0) {
				JobWorkerType workerType = JobWorkerType
						.findByClassName(UserInfoSyncUpdater.class.getName());
				if (workerType == null) {
					return;
				}
				m_nWorkerId = workerType.getId();
			}
			// The schedule is located by worker id and the deleted user. Any error here is
			// swallowed, so the job itself still counts as done.
			Schedule schedule = Schedule.findBySender(m_nWorkerId,
					m_oDeleted);
			if (schedule != null) {
				schedule.delete();
			}
		} catch (Exception _e) {
		}
	}
}
