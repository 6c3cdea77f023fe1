/*
 * Exposes the micro-content publish queue to service calls: listing unpublished contents, reading
 * one content's publish records, showing the task and content being published now, deleting tasks
 * and re-running one. The constructor fetches the single SCMMCPublishServer instance, which holds
 * the running task and performs deletions and redo. It also obtains, through DreamFactory, a
 * manager that answers queries about stored tasks and unpublished contents. Changes first resolve
 * their target from request parameters and then check a right of the logged-in user on the related
 * account or group.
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

public class SCMPublishTaskServiceProvider implements
		ISelfDefinedServiceProvider {
	
	private static final Logger logger = Logger.getLogger(SCMPublishTaskServiceProvider.class.getName());
	
	private SCMMCPublishServer m_oSCMPublishServer = null;
	
	private ISCMMCPublishTaskMgr m_oSCMMCPbulishTaskMgr = null;
	
	public SCMPublishTaskServiceProvider() {
		m_oSCMPublishServer = SCMMCPublishServer.getInstance();
		
		m_oSCMMCPbulishTaskMgr = (ISCMMCPublishTaskMgr)DreamFactory.createObjectById("ISCMMCPublishTaskMgr");
	}
	
	public SCMMicroContents queryUnpublishedSCMMCs(MethodContext _methodContext) throws Exception {
		User oCurrUser = ContextHelper.getLoginUser();
		// Only a logged-in user whose status equals 30 gets past this check; anyone else,
		// including no login at all, gets the user-not-found error. A user who passes must also be
		// a group admin of SCM.
		if (oCurrUser != null && oCurrUser.getStatus() == 30) {
			if (!SCMAuthServer.isGroupAdminOfSCM(oCurrUser)) {
				throw new WCMException("用户[" + oCurrUser.getName() + "]无可维护的分组权限，无法查看微博发布队列！");
			}
		} else {
			throw new WCMException("查找的用户不存在！");
		}
		return m_oSCMMCPbulishTaskMgr.getUnpublishedSCMMCs();
	}

	/**
	 * 获取某条微博所有的发布记录
	 * @param _methodContext
	 * @return
	 * @throws Throwable
	 */
	public SCMMCPublishTasks findByMCId(MethodContext _methodContext) throws Throwable {
		int nSCMMCId = _methodContext.getValue("SCMMicroContentId",0);
		// Here every failed check is logged and answered with null instead of an exception, so
		// callers must handle a null result.
		if (nSCMMCId == 0) {
			logger.error("查询的微博ID[" + nSCMMCId + "]不合法！");
			return null;
		}
		SCMMicroContent oTarget = SCMMicroContent.findById(nSCMMCId);
		if (oTarget == null) {
			logger.error("查询的微博ID[" + nSCMMCId + "]不合法！");
			return null;
		}
		SCMGroup oTargetGroup = SCMGroup.findById(oTarget.getGroupId());
		if (oTargetGroup == null) {
			logger.error("微博所发布的分组已经不存在！");
			return null;
		}
		// Right 6 is checked on the group that the content belongs to, not on an account.
		if (!SCMAuthServer.hasRight(getCurrLoginUser(), oTargetGroup, 6)) {
			logger.error("您无权限管理发布微博的所在分组，无法查看该微博的信息！");
			return null;
		}
		return m_oSCMMCPbulishTaskMgr.getPublishingTasksOfSCMMC(nSCMMCId);
	}
	/**
	 * 获取当前正在执行的发布任务
	 */
	public SCMMCPublishTask queryRunningTask(MethodContext _methodContext) throws WCMException {
		// No request values are read; the answer comes straight from the shared publish server.
		return m_oSCMPublishServer.getRunningTask();
	}

	/**
	 * 获取当前正在发布的微博信息
	 * @param _methodContext
	 * @return
	 * @throws WCMException
	 */
	public SCMMicroContent queryRunningPublishContent(MethodContext _methodContext) throws WCMException {
		return m_oSCMPublishServer.getRunningPublishContent();
	}
	
	public int save(MethodContext _methodContext) throws Throwable {
		return 0;
	}

	/**
	 * 删除指定微博发布任务。<br>
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void deleteSCMMCPublishTask(MethodContext _methodContext)
			throws Throwable {
		// -1 is the default for an absent PublishTaskId, so only a missing parameter is rejected
		// here; other unknown ids fail at the lookup below.
		int nTaskId = _methodContext.getValue("PublishTaskId", -1);
		if (nTaskId == -1)
			throw new WCMException("提交的待删除发布任务ID错误!");
		SCMMCPublishTask oDeletingTask = SCMMCPublishTask.findById(nTaskId);
		if (oDeletingTask == null) {
			throw new WCMException("未找到待删除发布任务！任务ID[" + nTaskId + "]");
		}
		User oCurrUser = getCurrLoginUser();
		// With no login user nothing is deleted and only an error is logged, so the call still
		// returns normally.
		if (oCurrUser != null) {
			Account oCurrAccount = oDeletingTask.getAccount();
			// 已删除归档的账号下的发布任务需校验账号权限
			if (oCurrAccount != null && oCurrAccount.getStatus() == -1) {
				// Right 44 is required only when the task's account exists and has status -1; in
				// that branch the task is deleted here and the method returns early.
				if (!SCMAuthServer.hasRight(oCurrUser, oCurrAccount, 44)) {
					throw new WCMException("您无权限维护发布任务的微博账号！");
				}
				m_oSCMPublishServer.deleteSCMMCPublishTask(oDeletingTask);
				return ;
			}
			// Reached when the account is null or its status is not -1; the task is deleted
			// without a right check.
			m_oSCMPublishServer.deleteSCMMCPublishTask(oDeletingTask);
		} else {
			logger.error("获取当前用户失败！");
		}
	}
	
	/**
	 * 移除SCMMicroContent在发布队列中所有的发布任务。<br>
	 * 
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void deleteSCMMCPublishTasks(MethodContext _methodContext) throws Throwable {
		int nSCMMCId = _methodContext.getValue("SCMMicroContentId", -1);
		if (nSCMMCId == 0)
			throw new WCMException("未指定待删除的微博ID！");
		SCMMicroContent oDeletingSCMMC = SCMMicroContent.findById(nSCMMCId);
		if (oDeletingSCMMC == null)
			throw new WCMException("未找到指定的待删除微博！ID[" + nSCMMCId + "]");
		// The content's group is looked up inline, and right 6 on it is required before every
		// queued task of the content is removed.
		if (!SCMAuthServer.hasRight(getCurrLoginUser(), 
				SCMGroup.findById(oDeletingSCMMC.getGroupId()), 6)) {
			throw new WCMException("您没有权限删除当前微博的发布任务！");
		}
		m_oSCMPublishServer.deleteSCMMCPublishContent(oDeletingSCMMC);
	}
	
	public void pauseSCMMCPublishTask(MethodContext _methodContext)
			throws WCMException {
	}

	public void resumeSCMMCPublishTask(MethodContext _methodContext)
			throws WCMException {

	}

	public void cancelSCMMCPublishTask(MethodContext _methodContext)
			throws Exception {

	}

	public boolean updateSCMMCPublishTask(MethodContext _methodContext)
			throws Exception {
		return false;
	}
	
	/**
	 * 重做指定发布任务的微博发布。
	 * @param _methodContext
	 * @throws Throwable
	 */
	public void redoPublishTask(MethodContext _methodContext)
			throws Throwable {
		int nTaskId = _methodContext.getValue("PublishTaskId", -1);
		if (nTaskId == -1)
			throw new WCMException("提交的待删除发布任务ID错误!");
		SCMMCPublishTask oPublishingTask = SCMMCPublishTask.findById(nTaskId);
		if (oPublishingTask == null) {
			throw new WCMException("未找到待删除发布任务！任务ID[" + nTaskId + "]");
		}
		User oCurrUser = getCurrLoginUser();
		// Unlike deletion, redo always checks right 44 on the task's account, whatever that
		// account's status.
		Account oCurrAccount = oPublishingTask.getAccount();
		// 权限判断
		if (!SCMAuthServer.hasRight(oCurrUser, oCurrAccount, 44)) {
			throw new WCMException("您无权限维护发布任务的微博账号！");
		}
		m_oSCMPublishServer.redoSCMMCPublishTask(oPublishingTask);		
	}

	/**
	 * 获取当前登陆用户
	 * @return
	 */
	private User getCurrLoginUser() {
		return ContextHelper.getLoginUser();
	}
}
