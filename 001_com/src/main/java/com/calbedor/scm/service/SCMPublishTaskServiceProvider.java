/*
 * Serves the SCM micro-content publish queue: it lists unpublished contents and the tasks of one
 * content, reports the task and the content running now, and deletes or redoes tasks. Two
 * collaborators are set in the constructor, the SCMMCPublishServer instance for the running queue
 * and a task manager from DreamFactory. Most operations load their entity by an ID from the
 * MethodContext and check the login user's right through SCMAuthServer before calling either
 * collaborator. The check uses code 44 on a task's account or code 6 on a content's group.
 * findByMCId logs bad input and returns null, while the delete and redo operations throw
 * WCMException.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.publish.domain.ISCMMCPublishTaskMgr;
import com.calbedor.scm.publish.domain.SCMMCPublishServer;
import com.calbedor.scm.publish.persistent.SCMMCPublishTask;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

/**
 * 微博发布任务的信息显示Provider
 */
public class SCMPublishTaskServiceProvider implements
		ISelfDefinedServiceProvider {
	/**
	 * 日志记录工具
	 */
	private static final Logger logger = Logger
			.getLogger(SCMPublishTaskServiceProvider.class.getName());

	/**
	 * 微博发布服务接口
	 * 
	 */
	private SCMMCPublishServer m_oSCMPublishServer = null;

	/**
	 * 微博发布任务操作管理接口
	 * 
	 */
	private ISCMMCPublishTaskMgr m_oSCMMCPbulishTaskMgr = null;

	public SCMPublishTaskServiceProvider() {
		super();
		// The publish server comes from getInstance, so every provider instance reads the running
		// state from the same server object.
		m_oSCMPublishServer = SCMMCPublishServer.getInstance();
		m_oSCMMCPbulishTaskMgr = (ISCMMCPublishTaskMgr) DreamFactory
				.createObjectById("ISCMMCPublishTaskMgr");
	}

	/**
	 * 查询需要发布的SCMMC内容列表
	 * 
	 * @param _methodContext
	 * @return 需要发布的微博内容集合
	 * @throws Exception
	 */
	public SCMMicroContents queryUnpublishedSCMMCs(MethodContext _methodContext)
			throws Exception {
		User oCurrUser = ContextHelper.getLoginUser();
		// Only a logged-in user whose status equals 30 gets past this check; any other status is
		// reported as a missing user.
		if (oCurrUser == null || oCurrUser.getStatus() != 30)
			throw new WCMException("查找的用户不存在！");
		// 非微博管理员不能查看微博的发布队列
		if (!SCMAuthServer.isGroupAdminOfSCM(oCurrUser))
			throw new WCMException("用户[" + oCurrUser.getName() + "]"
					+ "无可维护的分组权限，无法查看微博发布队列！");
		// Access is decided by group-admin rights over SCM as a whole, and the returned list is
		// not filtered by user here.
		return m_oSCMMCPbulishTaskMgr.getUnpublishedSCMMCs();
	}

	/**
	 * 查找微博内容发布时生成的任务列表
	 * 
	 * @param _methodContext
	 *            微博内容实体ID
	 * @return 任务列表集合
	 * @throws Throwable
	 */
	public SCMMCPublishTasks findByMCId(MethodContext _methodContext)
			throws Throwable {
		int nSCMMCId = _methodContext.getValue("SCMMicroContentId", 0);
		// Unlike the delete methods, bad input here is logged and answered with null rather than
		// thrown, so callers must handle a null result.
		if (nSCMMCId == 0) {
			logger.error("查询的微博ID[" + nSCMMCId + "]不合法！");
			return null;
		}
		SCMMicroContent oTarget = SCMMicroContent.findById(nSCMMCId);
		if (oTarget == null) {
			logger.error("查询的微博ID[" + nSCMMCId + "]不合法！");
			return null;
		}
		// The right is checked on the content's group with code 6, not on an account as in the
		// task methods.
		SCMGroup oTargetGroup = SCMGroup.findById(oTarget.getGroupId());
		if (oTargetGroup == null) {
			logger.error("微博所发布的分组已经不存在！");
			return null;
		}
		if (!SCMAuthServer.hasRight(this.getCurrLoginUser(), oTargetGroup, 6)) {
			logger.error("您无权限管理发布微博的所在分组，无法查看该微博的信息！");
			return null;
		}
		return m_oSCMMCPbulishTaskMgr.getPublishingTasksOfSCMMC(nSCMMCId);
	}

	/**
	 * 从正在发布中的任务队列中，提取正执行的发布任务。
	 * 
	 * @param _methodContext
	 *            {}
	 * @return SCMMCPublishTask 微博发布任务实体
	 * @throws WCMException
	 */
	public SCMMCPublishTask queryRunningTask(MethodContext _methodContext)
			throws WCMException {
		// Reads no request parameters and returns whatever task the shared publish server reports
		// as running.
		return m_oSCMPublishServer.getRunningTask();
	}

	/**
	 * 从队列中，提取正发布的微博内容实体。
	 * 
	 * @param _methodContext
	 *            {}
	 * @return SCMMicroContent 微博发布内容实体
	 * @throws WCMException
	 */
	public SCMMicroContent queryRunningPublishContent(
			MethodContext _methodContext) throws WCMException {
		// Like queryRunningTask, reads no parameters and returns the shared server's current
		// content.
		return m_oSCMPublishServer.getRunningPublishContent();
	}

	/**
	 * 保存发布的微博内容，未实现，始终返回0
	 * 
	 * @param _methodContext
	 * @return 0
	 * @throws Throwable
	 */
	public int save(MethodContext _methodContext) throws Throwable {
		return 0;
	}

	/**
	 * 删除指定的微博发布任务实体
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void deleteSCMMCPublishTask(MethodContext _methodContext)
			throws Throwable {
		// A value of -1 marks an absent PublishTaskId; 0 or any other value goes on to the lookup.
		int nTaskId = _methodContext.getValue("PublishTaskId", -1);
		if (nTaskId == -1)
			throw new WCMException("提交的待删除发布任务ID错误!");
		SCMMCPublishTask oDeletingTask = SCMMCPublishTask.findById(nTaskId);
		if (oDeletingTask == null)
			throw new WCMException("未找到待删除发布任务！任务ID[" + nTaskId + "]");
		User oCurrUser = this.getCurrLoginUser();
		// With no login user nothing is deleted and only an error is logged, so the call still
		// returns normally.
		if (oCurrUser != null) {
			Account oCurrAccount = oDeletingTask.getAccount();
			// Right 44 is checked only when the task has an account; otherwise the delete goes
			// ahead for any logged-in user.
			if (oCurrAccount != null) {
				// 需校验账号权限
				if (!SCMAuthServer.hasRight(oCurrUser, oCurrAccount, 44))
					throw new WCMException("您无权限维护发布任务的微博账号！");
			}
			m_oSCMPublishServer.deleteSCMMCPublishTask(oDeletingTask);
		} else {
			logger.error("获取当前用户失败！");
		}

	}

	/**
	 * 删除指定的微博发布任务列表（包括将发布内容）
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void deleteSCMMCPublishTasks(MethodContext _methodContext)
			throws Throwable {
		int nSCMMCId = _methodContext.getValue("SCMMicroContentId", -1);
		// Only an explicit 0 is refused here; an absent SCMMicroContentId defaults to -1 and is
		// passed to the lookup below.
		if (nSCMMCId == 0)
			throw new WCMException("未指定待删除的微博ID！");
		SCMMicroContent oDeletingSCMMC = SCMMicroContent.findById(nSCMMCId);
		if (oDeletingSCMMC == null)
			throw new WCMException("未找到指定的待删除微博！ID[" + nSCMMCId + "]");
		// 检查当前微博所属分组的管理权限
		if (!SCMAuthServer.hasRight(this.getCurrLoginUser(), SCMGroup
				.findById(oDeletingSCMMC.getGroupId()), 6))
			throw new WCMException("您没有权限删除当前微博的发布任务！");
		// The whole content, not a single task, goes to the publish server, after the check above
		// with code 6 on the content's group.
		m_oSCMPublishServer.deleteSCMMCPublishContent(oDeletingSCMMC);
	}

	/**
	 * 挂起指定的微博发布任务 TODO: 未完成
	 * 
	 * @param _methodContext
	 * @throws WCMException
	 */
	public void pauseSCMMCPublishTask(MethodContext _methodContext)
			throws WCMException {
	}

	/**
	 * 唤醒指定的微博发布任务。 TODO: 未完成
	 * 
	 * @param _methodContext
	 * @throws WCMException
	 */
	public void resumeSCMMCPublishTask(MethodContext _methodContext)
			throws WCMException {
	}

	/**
	 * 取消当前微博待发布任务 TODO: 未完成
	 * 
	 * @param _methodContext
	 * @throws Exception
	 */
	public void cancelSCMMCPublishTask(MethodContext _methodContext)
			throws Exception {
	}

	/**
	 * 更新当前微博待发布任务 TODO: 未完成，始终返回false
	 * 
	 * @param _methodContext
	 * @return false
	 * @throws Exception
	 */
	public boolean updateSCMMCPublishTask(MethodContext _methodContext)
			throws Exception {
		return false;
	}

	/**
	 * 重新启动指定的发布任务
	 * 
	 */
	public void redoPublishTask(MethodContext _methodContext) throws Throwable {
		// Unlike deleteSCMMCPublishTask, the user and the account reach hasRight without null
		// checks, so hasRight alone decides the outcome.
		int nTaskId = _methodContext.getValue("PublishTaskId", -1);
		if (nTaskId == -1)
			throw new WCMException("提交的待删除发布任务ID错误!");
		SCMMCPublishTask oPublishingTask = SCMMCPublishTask.findById(nTaskId);
		if (oPublishingTask == null)
			throw new WCMException("未找到待删除发布任务！任务ID[" + nTaskId + "]");
		// 权限判断
		User oCurrUser = this.getCurrLoginUser();
		Account oCurrAccount = oPublishingTask.getAccount();
		if (!SCMAuthServer.hasRight(oCurrUser, oCurrAccount, 44))
			throw new WCMException("您无权限维护发布任务的微博账号！");
		// The existing task is handed back to the publish server to run again; no new task is
		// built here.
		m_oSCMPublishServer.redoSCMMCPublishTask(oPublishingTask);
	}

	/**
	 * 获取当前登陆用户
	 * 
	 * @return 当前登陆用户
	 */
	private User getCurrLoginUser() {
		// Only deleteSCMMCPublishTask tests the user returned here for null before using it.
		return ContextHelper.getLoginUser();
	}
}
