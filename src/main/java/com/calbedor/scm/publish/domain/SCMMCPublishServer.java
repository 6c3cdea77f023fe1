package com.calbedor.scm.publish.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.IServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.publish.persistent.SCMMCPublishTask;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Puts micro-contents into the publishing queue (one task per account) and takes them out; the
 * publishing thread of SCMMCPublishTaskCacheMgr runs the tasks. As a server of the start list it starts that thread
 * (on a cluster node the thread starts when the node owns the token: SCMClusterStateChangeListener).
 */
public class SCMMCPublishServer implements IServer {

	private static final Logger logger = Logger.getLogger(SCMMCPublishServer.class);

	private static final SCMMCPublishServer s_oInstance = new SCMMCPublishServer();

	private SCMMCPublishServer() {
	}

	public static SCMMCPublishServer getInstance() {
		return s_oInstance;
	}

	/**
	 * Queues the content for every account. Parameter "ScheduleTime" (CMyDateTime) makes the tasks
	 * scheduled (status 1); a content still under audit (status other than 30 or 10) waits with
	 * status 20; otherwise the tasks are ready (status 30).
	 */
	public void publish(Accounts _oAccounts, SCMMicroContent _oMicroContent, Map<String, Object> _oParameters)
			throws WCMException {
		if (_oAccounts == null || _oMicroContent == null) {
			throw new WCMException("发布的微博或账号为空！");
		}
		User oUser = ContextHelper.getLoginUser();
		if (oUser == null) {
			oUser = User.getSystem();
		}
		CMyDateTime dtSchedule = null;
		if (_oParameters != null && _oParameters.get("ScheduleTime") instanceof CMyDateTime) {
			dtSchedule = (CMyDateTime) _oParameters.get("ScheduleTime");
		}
		int nMCStatus = _oMicroContent.getStatusId();
		boolean bAudited = nMCStatus == 30 || nMCStatus == 10;
		for (int i = 0; i < _oAccounts.size(); i++) {
			Account oAccount = (Account) _oAccounts.getAt(i);
			if (oAccount == null) {
				continue;
			}
			SCMMCPublishTask oTask = SCMMCPublishTask.createNewInstance();
			oTask.setSCMMCID(_oMicroContent.getId());
			oTask.setAccountId(oAccount.getId());
			oTask.setAttempts(0);
			oTask.setPriority(0);
			if (dtSchedule != null) {
				oTask.setScheduleTime(dtSchedule);
			}
			if (!bAudited) {
				oTask.setPublishStatus(20);
			} else {
				oTask.setPublishStatus(dtSchedule != null ? 1 : 30);
			}
			oTask.save(oUser);
			if (logger.isDebugEnabled()) {
				logger.debug("queued scm microcontent [" + _oMicroContent.getId() + "] for account ["
						+ oAccount.getId() + "], task [" + oTask.getId() + "]");
			}
		}
	}

	/**
	 * Puts a task back as ready, with its attempts and error cleared.
	 */
	public void redoSCMMCPublishTask(SCMMCPublishTask _oTask) throws WCMException {
		if (_oTask == null) {
			return;
		}
		User oUser = User.getSystem();
		try {
			_oTask.validCanEditAndLock(oUser);
			_oTask.setAttempts(0);
			_oTask.setErrorMsg("");
			_oTask.setPublishStatus(_oTask.isScheduledTask() && _oTask.getScheduleTime().compareTo(CMyDateTime.now()) > 0 ? 1 : 30);
			_oTask.save(oUser);
		} finally {
			_oTask.unlock();
		}
	}

	public void deleteSCMMCPublishTask(SCMMCPublishTask _oTask) throws WCMException {
		if (_oTask == null) {
			return;
		}
		SCMMCPublishTask oRunning = getRunningTask();
		if (oRunning != null && oRunning.getId() == _oTask.getId()) {
			throw new WCMException("发布任务正在执行，不能删除！");
		}
		_oTask.delete(User.getSystem());
	}

	/**
	 * Removes every task of the content that is not running now.
	 */
	public void deleteSCMMCPublishContent(SCMMicroContent _oMicroContent) throws WCMException {
		if (_oMicroContent == null) {
			return;
		}
		WCMFilter oFilter = new WCMFilter(SCMMCPublishTask.DB_TABLE_NAME, "SCMMCID=?", "");
		oFilter.addSearchValues(_oMicroContent.getId());
		SCMMCPublishTasks oTasks = SCMMCPublishTasks.openWCMObjs(User.getSystem(), oFilter);
		SCMMCPublishTask oRunning = getRunningTask();
		for (int i = 0; i < oTasks.size(); i++) {
			SCMMCPublishTask oTask = (SCMMCPublishTask) oTasks.getAt(i);
			if (oTask == null || (oRunning != null && oRunning.getId() == oTask.getId())) {
				continue;
			}
			oTask.delete(User.getSystem());
		}
	}

	public SCMMCPublishTask getRunningTask() {
		return SCMMCPublishTaskCacheMgr.getRunningTask();
	}

	public SCMMicroContent getRunningPublishContent() {
		return SCMMCPublishTaskCacheMgr.getRunningPublishContent();
	}

	private boolean m_bStarted = false;

	public void startup() {
		SCMMCPublishTaskCacheMgr.getInstance().start();
		m_bStarted = true;
	}

	public void shutdown() {
		SCMMCPublishTaskCacheMgr.getInstance().cancel();
		m_bStarted = false;
	}

	public boolean isStarted() {
		return m_bStarted;
	}

	public String getName() {
		return "SCMMCPublishServer";
	}
}
