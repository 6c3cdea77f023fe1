/*
 * Keeps every stored micro-content publish task in memory and publishes them one at a time on a
 * single worker thread. init loads all tasks into two static maps: one keyed by task id and one
 * keyed by micro-content id holding that content's task list; the notifyOn* listener callbacks
 * keep both in step and wake the worker. run asks getNextTask for a task that is due, checks the
 * content creator's right on the account, publishes through the micro-content manager, then
 * deletes the task or saves the failure on it. Two monitors are used: this guards map changes and
 * task execution, and m_locker_task is only for wait and notify between callbacks and the worker.
 * start must be called for the thread to exist, and it never starts on a cluster slave node.
 */
package com.calbedor.scm.publish.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.ClusterConfigHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.domain.ISCMGroupMgr;
import com.calbedor.scm.domain.ISCMMicroContentMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.publish.persistent.SCMMCPublishTask;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * Acts as cache listener, worker body and clearable container component; the caches and
 * running-task state are static, so every instance the factory hands out sees the same queue.
 */
public class SCMMCPublishTaskCacheMgr implements ICacheMgr,Runnable,IClearable{
	private static final Logger logger = Logger.getLogger(SCMMCPublishTaskCacheMgr.class.getName());
	/**
	 * Task id to task; getNextTask scans its values, so a task missing here is never published.
	 */
	private static HashMap<Integer, SCMMCPublishTask> m_oPublishTaskCache;
	/**
	 * Micro-content id to its tasks; init and reinit create it as a LinkedHashMap, so content ids
	 * keep first-insertion order.
	 */
	private static HashMap<Integer, SCMMCPublishTasks> m_oPublishingSCMMicroContentsCache;
	/**
	 * Static, so a single successful init covers every instance; clearCache resets it to false.
	 */
	private static boolean m_bIsInited;
	private static boolean m_bIsInitiating;
	private ISCMMicroContentMgr m_oSCMMicroContentMgr = null;
	
	private static SCMMicroContent m_taskContent = null;
	private static SCMMCPublishTask m_task = null; //当前正在执行的发布任务
	/**
	 * Never used as a task, only as the monitor the worker waits on and that callbacks notify.
	 */
	private static SCMMCPublishTask m_locker_task = new SCMMCPublishTask(); //发布任务队列管理线程所锁锁的对象
	private CMyDateTime m_dtStart = null; //发布开始时间
	private CMyDateTime m_dtEnd = null; //发布结束时间
	/**
	 * Written as the task's publish status when a run fails: reset to 10, set to 9 on a missing
	 * right or a publishing exception.
	 */
	private int m_nResult = 10; //任务执行结果
	private boolean m_bHasWarnings = false; //执行任务期间是否发生异常
	private String m_sException = null; //执行任务期间产生的异常
	private static boolean m_bIsRunning = false; //当前是否有发布任务在运行
	private static final int RUN_INTERVAL = 30000; //默认运行间隔为30秒
	/**
	 * getNextTask sets it to the shortest known wait before a scheduled task falls due; run puts
	 * it back to -1 after each idle wait.
	 */
	private static long wait_interval = -1; //任务队列的等待时间，-1为无限期等待
	/**
	 * Replaced in init by the RETRYTIMES_FOR_SCM_PUBLISHTASK setting, default "5"; a status-9 task
	 * whose attempts reach this value is no longer picked.
	 */
	private static int nRetryTimes = 0; //发布次数等于此数时不允许发布了，0为不允许重试
	
	public SCMMCPublishTaskCacheMgr(){
		m_oSCMMicroContentMgr = (ISCMMicroContentMgr) DreamFactory.createObjectById("ISCMMicroContentMgr");
	}

	/**
	 * A node counts as slave only when clustering is enabled and it is not the master, so a
	 * standalone node behaves as master.
	 */
	private boolean isSlaveNode() {
		ClusterConfig cc = ClusterConfigHelper.getConfig();
		if(cc.isEnabled() && !cc.isMaster())
			return true;
		else
			return false;
	}

	/**
	 * new a cache instance
	 * @return SCMMCPublishTaskCacheMgr
	 */
	public static SCMMCPublishTaskCacheMgr getInstance() {
		// The object comes from the factory by id, and init runs only when the shared flag is
		// still false, so repeat calls reuse the loaded maps.
		SCMMCPublishTaskCacheMgr oSCMMCPublishTaskCacheMgr = (SCMMCPublishTaskCacheMgr) DreamFactory
				.createObjectById("SCMMCPublishTaskCacheMgr");
		if (!oSCMMCPublishTaskCacheMgr.isInited()) {
			oSCMMCPublishTaskCacheMgr.init();
		}
		return oSCMMCPublishTaskCacheMgr;
	}
	/**
	 * query the publishing SCMMicroContents from the current cache 
	 * @return SCMMicroContents of the current users
	 */
	public SCMMicroContents queryUnpublishedSCMMCs() throws Exception {
		// Only logs; the query goes on even while init is filling the maps.
		if (isInitiating()) {
			logger.error("The SCM MicroContent publish Task Cache is initiating, please wait a minute!");
		}
		
		// Copies the keys to an array first so that entries can be removed from the map inside the
		// loop below.
		Integer[] nIDs = new Integer[m_oPublishingSCMMicroContentsCache.size()];
		m_oPublishingSCMMicroContentsCache.keySet().toArray(nIDs);

		if (nIDs.length == 0){
			logger.error("\u83b7\u53d6\u5fae\u535am_oPublishingSCMMicroContentsCache\u4e3a\u7a7a!");
			return null;
		}
		
		String sIDs = "";
		SCMMicroContents oResult = null;
		
		// Walks keys from last to first and drops content ids whose task list is null or empty,
		// such as lists left empty by notifyOnDelObj. Example: keys 7 then 3, with 3 empty, gives
		// "7," and removes 3.
		for(int i =nIDs.length-1; i>=0 ;i--){
			SCMMCPublishTasks oTasks = m_oPublishingSCMMicroContentsCache.get(nIDs[i]);
			if (oTasks == null || oTasks.size() == 0){
				m_oPublishingSCMMicroContentsCache.remove(nIDs[i]);
				continue;
			}
			
			sIDs = sIDs + nIDs[i].toString()+",";
		}
		
		if (sIDs.length() == 0 || sIDs.split(",").length == 0){
			logger.error("\u83b7\u53d6\u5fae\u535aIDS\u4e3a\u7a7a!");
			return null;
		}
		
		// Drops the trailing comma ("7," becomes "7") and loads the contents as the system user,
		// before any per-user filtering.
		oResult = SCMMicroContents.findByIds(User.getSystem(), sIDs.substring(0, sIDs.length()-1));
		if (oResult == null || oResult.size() == 0){
			logger.error("\u83b7\u53d6\u5fae\u535aoResult\u4e3a\u7a7a!");
			return null;
		}
		
		User user = ContextHelper.getLoginUser();
		// SCM admins get every publishing content; other users keep only contents whose group id
		// is found in the groups they can manage.
		if (SCMAuthServer.isAdminOfSCM(user)) return oResult;
		
		SCMMicroContent voContent = null;
		SCMGroups oGroups = null ;		
		ISCMGroupMgr oGroupMgr = (ISCMGroupMgr)DreamFactory.createObjectById("ISCMGroupMgr");
		oGroups = oGroupMgr.getAllUserCanMgrGroups(user);

		// Runs backwards so that removing an element does not shift the indexes still to visit.
		for(int i=oResult.size()-1; i>=0; i--){
			voContent = (SCMMicroContent) oResult.getAt(i);
			if (oGroups.indexOf(voContent.getGroupId()) < 0){
				oResult.remove(voContent, false);
			}
		}
		
		return oResult;
	}
	
	/**
	 * query the Tasks for special SCM microContent
	 * @param nSCMMicroContentID
	 * @return SCMMCPublishTasks 
	 */
	public SCMMCPublishTasks queryPublishTasksForSCMMC(
			int nSCMMicroContentID) throws WCMException {
		if (isInitiating()) {
			logger.error("The SCM MicroContent publish Task Cache is initiating, please wait a minute!");
		}
		return m_oPublishingSCMMicroContentsCache
				.get(nSCMMicroContentID);
	}
	
	/**
	 * init the cache
	 * @return res
	 */
	public boolean init() {
		// Returns true without waiting when another call is already initialising, so a caller can
		// see true before the maps are filled.
		if (isInited()) {
			if (logger.isDebugEnabled()) {
				logger.debug("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u7f13\u5b58\u5df2\u7ecf\u521d\u59cb\u5316\u4e86\uff01");
			}
			return true;
		}

		if (isInitiating()) {
			if (logger.isDebugEnabled()) {
				logger.debug("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u7f13\u5b58\u6b63\u5728\u521d\u59cb\u5316!");
			}
			return true;
		}

		// Checks the flag again inside the lock so that two threads passing the first checks load
		// the tasks only once.
		synchronized (this) {
			if (isInited()) {
				if (logger.isDebugEnabled()) {
					logger.debug("\u53d1\u5e03\u961f\u5217\u5fae\u535a\u7f13\u5b58\u5df2\u7ecf\u521d\u59cb\u5316\u4e86\uff01");
				}
				return true;
			}
	
			if (logger.isDebugEnabled()) {
				logger.debug("begin to initiating the publish task cache...");
			}
			setInitiating(true);
			try {
				m_oPublishTaskCache = new HashMap<Integer, SCMMCPublishTask>();
				// Both maps are replaced before loading, so a failed load leaves fresh empty maps
				// rather than the old ones.
				m_oPublishingSCMMicroContentsCache = new LinkedHashMap<Integer, SCMMCPublishTasks>();
				SCMMCPublishTasks voTasks = null;

				WCMFilter oFilter = null;
				// Loads tasks oldest first, so each content's task list and the content key order
				// follow creation time.
				oFilter = new WCMFilter("", "", "CRTIME ASC");
				
				// init task queue
				try {
					voTasks = SCMMCPublishTasks.openWCMObjs(null, oFilter);
				} catch (WCMException e) {
					logger.error("\u67e5\u8be2\u5fae\u535a\u53d1\u5e03\u4efb\u52a1\u961f\u5217\u5931\u8d25\uff01", e);
					// A failed query yields an empty queue instead of failing init.
					voTasks = new SCMMCPublishTasks(null);
					e.printStackTrace();
				}
			
				// 将数据库中的所有发布任务导入缓存中
				if (voTasks != null && voTasks.size() > 0) {
					SCMMCPublishTask voTask = null;
					for (int i = 0; i < voTasks.size(); i++) {
						voTask = (SCMMCPublishTask) voTasks.getAt(i);
						if (voTask == null) continue;

						if (logger.isDebugEnabled()) {
							logger.debug("got the " + (i+1) + "th task...");
						}
						try {
							// A task whose entry throws is logged and skipped; the rest still
							// load.
							m_oPublishTaskCache.put(voTask.getId(), voTask);
							int contentId = voTask.getSCMMCID();
							SCMMCPublishTasks tasks = m_oPublishingSCMMicroContentsCache
									.get(contentId);
							if (tasks == null)
								tasks = new SCMMCPublishTasks(User.getSystem());
							tasks.addElement(voTask);
							m_oPublishingSCMMicroContentsCache.put(contentId,
									tasks);
						} catch (Exception e) {
							logger.error("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u7f13\u5b58\u521d\u59cb\u5316\u6dfb\u52a0\u4efb\u52a1["+voTask.getId()+"]\u5931\u8d25", e);
							e.printStackTrace();
						}
					}
				}		
				if (logger.isDebugEnabled()) {
					logger.debug("put all the tasks into the cache...");
				}
				
			} catch (Throwable e) { // 统一捕获异常
				// Any other failure leaves the cache marked not inited and returns false; the
				// finally block still clears the initiating flag.
				logger.error("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u7f13\u5b58\u521d\u59cb\u5316\u5931\u8d25\uff01", e);
				setInited(false);
				return false;
			} finally {
				setInitiating(false);
			}
		 
			try {
				// Read after the tasks load, so getNextTask uses the default 0 until init has got
				// this far.
				nRetryTimes = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("RETRYTIMES_FOR_SCM_PUBLISHTASK", "5"));				
			} catch (WCMException e) {
				logger.error("\u83b7\u53d6\u53c2\u6570PUBLISHTASK_RETRYTIMES_FOR_SCM\u51fa\u73b0\u9519\u8bef\uff01", e);
			}
			
			setInited(true);
			if (logger.isDebugEnabled()){
				logger.debug("publish task cache is inited...");
			}
		}
		return true;
	}

	/**
	 * reinit the cache
	 * 
	 * @return res
	 */
	public boolean reinit() throws WCMException {
		if (isInitiating()) {
			logger.error("The SCM MicroContent publish Task Queue is initiating, it cannot be reinited at this moment!");
		}

		// On a slave node, wakes anything waiting on the queue monitor before the maps are
		// dropped.
		if (isSlaveNode()) {			
			synchronized (m_locker_task) {
				m_locker_task.notifyAll();
			}
		}

		// Between clearCache and init both maps are null.
		clearCache();
		init();

		return true;
	}

	/**
	 * clear the cache
	 */
	public void clearCache() {
		// Dropping the maps and the flag makes the next getInstance or init reload everything from
		// the database.
		m_oPublishTaskCache = null;
		m_oPublishingSCMMicroContentsCache = null;
		setInited(false);
	}

	/**
	 * add an new publish task
	 * 
	 * @param obj
	 */
	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		if (!isListenning(obj)){
			return;
		}
		if (isInitiating()) {
			logger.error("the SCM MicroContent Publish Cache is initiating, it could not be added yet.");
		}
		synchronized (this) {
			if (logger.isDebugEnabled()) {
				logger.debug("put into the m_oPublishTaskCache...");
			}
			// Listener callback: ignores objects that are not publish tasks, then adds the task to
			// both maps under this.
			m_oPublishTaskCache.put(obj.getId(), (SCMMCPublishTask) obj);
			
			if (logger.isDebugEnabled()) {
				logger.debug("put into the m_oPublishingSCMMicroContentsCache...");
			}
			SCMMCPublishTasks tasks = null;
			int contentId = ((SCMMCPublishTask)obj).getSCMMCID();
			// Appends to the content's existing list or starts a new one owned by the system user.
			if (m_oPublishingSCMMicroContentsCache.containsKey(contentId)) {
				tasks = m_oPublishingSCMMicroContentsCache.get(contentId);
			} else {
				tasks = new SCMMCPublishTasks(User.getSystem());
			}
			tasks.addElement((SCMMCPublishTask) obj);
			m_oPublishingSCMMicroContentsCache.put(contentId, tasks);
		}
		
		// Wakes the worker after the maps are updated, so a waiting getNextTask sees the new task.
		synchronized (m_locker_task) {
			m_locker_task.notifyAll();
		}
	}
	/**
	 * del publish Task
	 * @param obj
	 * @param nEventType
	 * void
	 */
	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		if (!isListenning(obj)){
			return;
		}
		if (isInitiating()) {
			logger.error("the SCM MicroContent Publish Cache is initiating, it could not be deleted yet.");
		}
		synchronized (this) {
			m_oPublishTaskCache.remove(obj.getId());
			int contentID = ((SCMMCPublishTask)obj).getSCMMCID();
			SCMMCPublishTasks tasks = m_oPublishingSCMMicroContentsCache
					.get(contentID);
			// Rebuilds the list without the deleted id instead of removing in place; the rebuilt
			// list can be empty, and such entries are pruned later by queryUnpublishedSCMMCs.
			if (tasks != null && tasks.size() > 0) {
				SCMMCPublishTasks voResultTasks = SCMMCPublishTasks
						.createNewInstance(User.getSystem());
				SCMMCPublishTask voTask = null;
				for (int j = 0; j < tasks.size(); j++) {
					voTask = (SCMMCPublishTask) tasks.getAt(j);
					if (voTask == null || voTask.getId() == obj.getId()) continue;
					voResultTasks.addElement(voTask);
				}
				m_oPublishingSCMMicroContentsCache.put(contentID,
						voResultTasks);
			} else {
				m_oPublishingSCMMicroContentsCache.remove(contentID);
			}
		}
	}
	/**
	 * modify publish Task without changeing the content_ID
	 * @param obj
	 * @param nEventType
	 * void
	 */
	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException {
		if (!isListenning(obj)){
			return;
		}
		if (isInitiating()) {
			logger.error("the SCM MicroContent Publish Cache is initiating, it could not be modified yet.");
		}
		// A change to the task being published is only logged; the maps are still updated.
		if(getRunningTask() != null 
				&& getRunningTask().getId() == obj.getId()) {
			logger.error("\u4fee\u6539\u7684\u53d1\u5e03\u4efb\u52a1\u6b63\u5728\u53d1\u5e03\u4e2d\uff0c\u65e0\u6cd5\u4fee\u6539\uff01");
		}
		synchronized (this) {
			m_oPublishTaskCache.put(((SCMMCPublishTask) obj).getId(), (SCMMCPublishTask) obj);
			int contentID = ((SCMMCPublishTask) obj).getSCMMCID();
			SCMMCPublishTasks tasks = m_oPublishingSCMMicroContentsCache.get(contentID);
			if (tasks != null) {
				// Finds the old copy by task id in the content's list; when the id is absent the
				// list is left as it is.
				int nTaskIndex = tasks.indexOf(obj.getId());
				if (nTaskIndex >= 0) {
					// Removes the old copy and appends the new one, so the modified task moves to
					// the end of its content's list.
					tasks.remove((SCMMCPublishTask) tasks.getAt(nTaskIndex), false);
					tasks.addElement((SCMMCPublishTask)obj);
					m_oPublishingSCMMicroContentsCache.put(contentID,tasks);
				}
			}
		}
		// Wakes the worker so that a changed status or schedule time is checked again.
		synchronized (m_locker_task) {
			m_locker_task.notifyAll();
		}
	}

	private boolean isInited() {
		return m_bIsInited;
	}
	private boolean isInitiating() {
		return m_bIsInitiating;
	}

	private void setInitiating(boolean z) {
		m_bIsInitiating = z;
	}
	private void setInited(boolean z) {
		m_bIsInited = z;
	}

	/**
	 * Every notifyOn* callback passes through this filter.
	 */
	private boolean isListenning(BaseObj obj) {
		if (obj instanceof SCMMCPublishTask) {
			return true;
		}
		return false;
	}
	
	
	public void run() {
		// The loop ends once cancel sets m_oWorkerThread to null or another thread becomes the
		// worker.
		while (Thread.currentThread() == m_oWorkerThread) {
			
			try {
				
				while (Thread.currentThread() == m_oWorkerThread) {//循环查找正确的发布任务
					//若没有可执行的发布任务，则等待任务变化或等待指定时间
					synchronized (m_locker_task) {
						try {
							// Picks the task while holding the queue monitor, so a notify sent
							// during the scan is not lost before wait.
							m_task = getNextTask();
						} catch (WCMException e1) {
							e1.printStackTrace();
							logger.error("\u83b7\u53d6\u4e0b\u4e00\u4e2a\u5fae\u535a\u53d1\u5e03\u4efb\u52a1\u51fa\u73b0\u5f02\u5e38\uff01", e1);
						}
						if (m_task == null) {
							try {
								// Waits without a limit unless getNextTask found a scheduled task
								// that is not yet due; after waking, the interval goes back to -1
								// and the next scan sets it again.
								if (wait_interval == -1) {
									m_locker_task.wait();
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("next task is null, wait for "+wait_interval+" ms ....");
									}
									m_locker_task.wait(wait_interval);
								}
							} catch (InterruptedException e) {
								try {
									Thread.sleep(RUN_INTERVAL);
								} catch (InterruptedException ie) {
									logger.debug("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u7ebf\u7a0b\u4f11\u7720\u5931\u8d25\uff01");
									ie.printStackTrace();
								}
								e.printStackTrace();
							}
							wait_interval = -1;
						}
					}
					
					// A wake-up with no task goes back to scanning.
					if(m_task == null) continue;
					// 设置任务优先级
					int taskPR = m_task.getPriority();
					// Priority 0 means a default: 9 for scheduled tasks and 5 for others; any
					// other value is passed to setPriority as it stands.
					if (taskPR == 0) {
						if(m_task.isScheduledTask()){
							Thread.currentThread().setPriority(9);
						}else{
							Thread.currentThread().setPriority(5);
						}
					} else {
						Thread.currentThread().setPriority(taskPR);
					}
					
					// Executes under this, so cache callbacks block until the task's result is
					// saved.
					synchronized (this) {
						Account oAccount = null;
						m_bIsRunning = true;
						try {
							// If the account or the content cannot be read, the task is skipped
							// with nothing saved on it and stays in the maps unchanged.
							oAccount = m_task
									.getAccount();
						} catch (WCMException e1) {
							logger.error("\u83b7\u53d6\u5f53\u524d\u53d1\u5e03\u4efb\u52a1\u7684\u5fae\u535a\u8d26\u53f7\u51fa\u73b0\u5f02\u5e38\uff01\u5ffd\u7565\u5f53\u524d\u4efb\u52a1["+m_task.getId()+"]...", e1);
							m_bIsRunning = false;
							reSetRunningParemeters();
							continue;
						}
						if (logger.isDebugEnabled()) {
							logger.debug("got the publishing account["
									+ (oAccount == null ? null : oAccount.getAccountName())
									+ "]");
						}
						try {
							m_taskContent = m_task.getSCMMicroContent();
						} catch (WCMException e1) {
							logger.error("\u83b7\u53d6\u5f53\u524d\u53d1\u5e03\u4efb\u52a1\u7684\u5fae\u535a\u51fa\u73b0\u5f02\u5e38\uff01\u5ffd\u7565\u5f53\u524d\u4efb\u52a1["+m_task.getId()+"]...", e1);
							m_bIsRunning = false;
							reSetRunningParemeters();
							continue;
						}	
						if (logger.isDebugEnabled()) {
							logger.debug("got the publishing scmmc["
									+ (m_taskContent == null ? null : m_taskContent.getContent())
									+ "]");
						}
						// 判断当前用户发布该微博是否还有权限
						User UserForSave = null;
						// A null content leaves the creator null, so zRight stays false.
						if (m_taskContent != null) {
							UserForSave = m_taskContent.getCrUser();// 发布微博时的用户
						}
						
						boolean zRight = false;
						try {
							// The publishing context is set to the content's creator, and the
							// right check (44) uses that user; missing account or user leaves
							// zRight false, so nothing is published and the task is recorded as
							// failed.
							ContextHelper.initContext(UserForSave);
							if (oAccount != null && UserForSave != null) {
								zRight = SCMAuthServer.hasRightInAccount(
										UserForSave, oAccount,
										44);
							}
						} catch (Exception e) {
							if (logger.isDebugEnabled()) {
								logger.debug("\u53d1\u5e03\u5fae\u535a\u5931\u8d25\uff01\u53d1\u5e03\u5fae\u535a\u7528\u6237\u5df2\u5931\u53bb\u5bf9\u5fae\u535a\u8d26\u53f7\u7684\u6743\u9650\uff01\u5ffd\u7565\u5f53\u524d\u4efb\u52a1["+m_task.getId()+"]...", e);
							}
							
							// This path saves only the error message; status and attempts stay as
							// they were before the run.
							m_bHasWarnings = true;
							m_sException = UserForSave.getName()
									+ "\u5df2\u65e0\u5fae\u535a\u8d26\u53f7[" + oAccount.getAccountName()
									+ "]\u7684\u6743\u9650\uff0c\u4e0d\u80fd\u53d1\u5e03\u5fae\u535a\uff01";
							
							try {
								m_task.validCanEditAndLock(UserForSave);
								m_task.setErrorMsg(m_sException);
								m_task.save(UserForSave);
							} catch (WCMException e1) {
								logger.error("\u4fee\u6539\u53d1\u5e03\u4efb\u52a1\u5c5e\u6027\u5931\u8d25...", e1);
							} finally {
								m_task.unlock();
							}
							m_bIsRunning = false;
							reSetRunningParemeters();
							continue;
						}

						// The account collection carries at most the one task account and is the
						// target list handed to the manager.
						Accounts oAccounts = new Accounts(UserForSave);
						try {
							if (oAccount != null) {
								oAccounts.addElement(oAccount);
							}
						} catch (WCMException e) {
							if (logger.isDebugEnabled()) {
								logger.debug("\u6784\u9020Accounts\u96c6\u5408\u5bf9\u8c61\u629b\u9519\uff01", e);
							}
							
							m_bHasWarnings = true;
							m_sException = "\u6784\u9020Accounts\u96c6\u5408\u5bf9\u8c61\u629b\u9519\uff01";

							try {
								m_task.validCanEditAndLock(UserForSave);
								m_task.setErrorMsg(m_sException);
								m_task.save(UserForSave);
							} catch (WCMException e1) {
								logger.error("\u4fee\u6539\u53d1\u5e03\u4efb\u52a1\u5c5e\u6027\u5931\u8d25...", e1);
							} finally {
								m_task.unlock();
							}
									
							m_bIsRunning = false;
							reSetRunningParemeters();
							continue;
						}
						// A missing right marks the run failed with result 9; a null creator is
						// replaced by the system user so the failure can still be saved.
						if (!zRight) {
							m_bHasWarnings = true;
							m_sException = "\u53d1\u5e03\u5fae\u535a\u7528\u6237\u6ca1\u6709\u6240\u9009\u5fae\u535a\u8d26\u53f7\u7684\u6743\u9650\uff0c\u4e0d\u80fd\u53d1\u5e03\u5fae\u535a\uff01";
							m_nResult = 9;
							if (UserForSave == null) {
								UserForSave = User.getSystem();
							}
						}
						// Only here are the start and end times set; failures before publishing
						// save null times.
						if (zRight && !m_bHasWarnings){
							boolean zIsForward = m_taskContent.isRetweeted();
							m_dtStart = CMyDateTime.now();
							try {
								if (zIsForward) {
									if (logger.isDebugEnabled()) {
										logger.debug("forwading the publishing task...");
									}
									HashMap ohmProperties = new HashMap();
									ohmProperties.put("SCMMicroContentID", m_taskContent.getId());
									m_oSCMMicroContentMgr.forwardMicroContent(oAccounts,
											m_taskContent.getContent(), 
											m_taskContent.getRetweetedID(), ohmProperties);
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("creating the publishin task...");
									}
									HashMap ohmProperties = new HashMap();
									m_oSCMMicroContentMgr.createMicroContent(
											oAccounts, m_taskContent, ohmProperties);
								}
							} catch (Exception e) {
								logger.error("\u53d1\u5e03\u5fae\u535a\u5230\u5fae\u535a\u5e73\u53f0\u51fa\u73b0\u5f02\u5e38\uff01", e);
								m_bHasWarnings = true;
								m_sException = e.getMessage() != null ? e.getMessage() : e.toString();
								// Keeps only the text before the first "<--", so "timeout<--trace"
								// becomes "timeout".
								if (m_sException.indexOf("<--")>=0) m_sException = m_sException.substring(0,m_sException.indexOf("<--"));
								m_nResult = 9;
								e.printStackTrace();
							}
							
							m_dtEnd = CMyDateTime.now();
						}

						// The running flag drops before results are saved, so getRunningTask
						// returns null while the task is updated or deleted.
						m_bIsRunning = false;

						//若发布微博成功，则删除发布任务；否则更新发布任务
						if (m_bHasWarnings) {
							if (logger.isDebugEnabled()) {
								logger.debug("task failed ["
										+ m_sException + "]...");
							}
							
							try {
								m_task.validCanEditAndLock(UserForSave);
								m_task.setStartTime(m_dtStart);
								m_task.setEndTime(m_dtEnd);
								// When both markers are present, keeps the text from "[ERR-" up to
								// "<--"; a message containing only one of them is saved whole.
								if (m_sException.indexOf("[ERR-") >= 0 && m_sException.indexOf("<--") >= 0){
									m_sException = m_sException.substring(m_sException.indexOf("[ERR-"), m_sException.indexOf("<--"));
								}
								m_task.setErrorMsg(m_sException);
								m_task.setPublishStatus(m_nResult);
								// Each saved failure adds one attempt; getNextTask compares this
								// count with nRetryTimes.
								m_task.setAttempts(m_task.getAttempts()+1);
								m_task.save(UserForSave);
							} catch (Exception e) {
								logger.error("\u4fdd\u5b58\u5f53\u524d\u4efb\u52a1\u7684\u5f02\u5e38\u4fe1\u606f\u51fa\u73b0\u5f02\u5e38\uff01", e);
								e.printStackTrace();
							} finally{
								m_task.unlock();
							}

						} else {
							// On success the content status is set to 10 and then the task is
							// deleted as the content's creator.
							try{
								m_taskContent.validCanEditAndLock(UserForSave);
								m_taskContent.setStatus(10);
								m_taskContent.save(UserForSave);
							} catch (WCMException e) {
								logger.error("\u4fee\u6539\u5fae\u535a\u7684\u53d1\u5e03\u72b6\u6001\u51fa\u73b0\u5f02\u5e38\uff01", e);
								e.printStackTrace();
							} finally {
								if (m_taskContent.isLocked()){
									m_taskContent.unlock();
								}
							}
							if (logger.isDebugEnabled()) {
								logger.debug("task finished, delete it...");
							}
							try {
								m_task.delete(UserForSave);
							} catch (WCMException e) {
								logger.error("\u5220\u9664\u5f53\u524d\u4efb\u52a1\u7684\u5f02\u5e38\u4fe1\u606f\u51fa\u73b0\u5f02\u5e38\uff01", e);
								e.printStackTrace();
							}
						}
						
						//运行结束后重置所有标志参数
						reSetRunningParemeters();
						
						// The one-second pause happens while the monitor on this is still held, so
						// cache callbacks wait through it too.
						try {
							//休息1秒钟
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							logger.error("\u6267\u884c\u4e0b\u4e00\u6b21\u4efb\u52a1\u524d\u95f4\u9699\u88ab\u610f\u5916\u4e2d\u65ad\uff01", e);
							e.printStackTrace();
						}
					}
				}
			} catch(Exception e) {
				// Any other exception ends only the inner loop; the outer loop starts scanning
				// again.
				if (logger.isDebugEnabled()) {
					logger.debug("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u53d1\u5e03\u5931\u8d25\uff01");
				}
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Set by start and cleared by cancel, so start can create a new worker after a cancel.
	 */
	private boolean m_zStarted;
	/** 当前的微博发布队列工作线程 */
	private volatile Thread m_oWorkerThread;
	public void cancel()
	{
		// On a slave node, wakes the queue monitor an extra time when a task is marked running.
		if (isSlaveNode()) {
			if (m_bIsRunning) {
				synchronized (m_locker_task) {
					m_locker_task.notifyAll();
				}
			}
		}
		// Clearing the worker reference first makes the woken thread fail the loop test and end.
		m_oWorkerThread = null;
		// 唤醒等待中的工作线程，使其退出
		synchronized (m_locker_task) {
			m_locker_task.notifyAll();
		}
		m_zStarted = false;
	}
	
	/**
	 * Returns the static current task or content only while m_bIsRunning is true, and null
	 * otherwise.
	 */
	public static SCMMCPublishTask getRunningTask() {
		return (m_bIsRunning) ? m_task : null;
	}
	
	public static SCMMicroContent getRunningPublishContent() {
		return (m_bIsRunning) ? m_taskContent : null;
	}
	
	public void start() { 
		// Repeated start calls do nothing until cancel clears the flag.
		if (m_zStarted) {
			if (logger.isDebugEnabled())
				logger.debug("\u5fae\u535a\u53d1\u5e03\u961f\u5217\u7ebf\u7a0b\u5df2\u7ecf\u542f\u52a8\uff0c\u8fd4\u56de\u4e0d\u518d\u542f\u52a8\uff01");
			return;
		}
		
		if (isSlaveNode()) {
			if (logger.isDebugEnabled()) {
				logger.debug("\u6b64\u8282\u70b9\u975e\u4e3b\u8282\u70b9\u56e0\u6b64\u7ebf\u7a0b\u4e0d\u518d\u542f\u52a8\uff0c\u8fd4\u56de\u4e0d\u518d\u542f\u52a8\uff01");
			}
			return ;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("start the worker thread...");
		}
		// The worker runs this object's run method, so its per-instance result fields belong to
		// this instance.
		m_oWorkerThread = new Thread(this); 
		m_oWorkerThread.start();
		m_zStarted = true;
		
		if (logger.isDebugEnabled())
			logger.debug("the tread is started...");
	}
	
	public void clear() { 
		// Drops the caches on every node; the remaining steps run only on the master or a
		// standalone node.
		clearCache();
		if (isSlaveNode()) {
			if (logger.isDebugEnabled())
				logger.debug("\u6b64\u8282\u70b9\u975e\u4e3b\u8282\u70b9\u56e0\u6b64\u7ebf\u7a0b\u4e0d\u518d\u542f\u52a8\uff0c\u8fd4\u56de\u4e0d\u8fdb\u884c\u6e05\u7406\u64cd\u4f5c\uff01");
			return;
		}
		// Wakes the worker if a task is marked running, then abandons that task's state.
		if (m_bIsRunning) {
			synchronized (m_locker_task) {
				m_locker_task.notifyAll();
			}
		}
		m_bIsRunning = false; // 正在运行的发布任务放弃
		reSetRunningParemeters();
		
		// After clear, publishing on this instance has no manager until a new instance is built by
		// the factory.
		m_oSCMMicroContentMgr = null;
	}

	/**
	 * Called after every run, failed or not, so the next task starts with result 10, no warnings
	 * and an empty message.
	 */
	private void reSetRunningParemeters() {
		m_taskContent = null;
		m_task = null;
		m_dtEnd = null;
		m_dtStart = null;
		m_nResult = 10;
		m_bHasWarnings = false;
		m_sException = "";
	}
	
	
	/**
	 * Returns the first eligible task, or null when the map is empty or no task qualifies; as a
	 * side effect it saves status changes on tasks it examines.
	 */
	private SCMMCPublishTask getNextTask() throws WCMException {
		SCMMCPublishTask task = null;
		User systemUser = User.getSystem();

		// Assumes init has created the map; it is null after clearCache.
		if (m_oPublishTaskCache.isEmpty())
			return task;
		
		// Scans a copy of the map values, in HashMap iteration order rather than creation order,
		// so callbacks can change the map during the scan.
		Queue<SCMMCPublishTask> tasks = new LinkedList<SCMMCPublishTask>(m_oPublishTaskCache.values());
			
		do {
			SCMMCPublishTask t = tasks.poll();
			if (t == null) return task;
			// Status 8 tasks and status 9 tasks whose attempts reach nRetryTimes are skipped. With
			// nRetryTimes 5, a task with 5 attempts is skipped while one with 4 is still picked.
			int taskStatus = t.getPublishStatus();
			// 判断任务状态是否过期
			if(taskStatus == 8){
				if (logger.isDebugEnabled()) {
					logger.debug("the first task is expried, ingoring this task...");
				}
				continue;
			} 
			// 若任务已经发布失败
			if(taskStatus == 9 && t.getAttempts() >= nRetryTimes) {
				if (logger.isDebugEnabled()) {
					logger.debug("the first task failed for more than "+nRetryTimes+" times, ingoring this task...");
				}
				continue;
			}
			
			//若为等待审核状态，则重新判断审核是否已经通过
			if (taskStatus == 20) {
				// A status 20 task is reconsidered only when its content status is 30 or 10; it
				// becomes 1 if scheduled or 30 otherwise, and is saved under a lock as the system
				// user.
				SCMMicroContent oMicroContent = t.getSCMMicroContent();
				if (oMicroContent == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("the scm microcontent of task is null....");
					}
					continue; // 微博有可能已经删除，这儿保留这个任务在发布队列中
				}
				int mcStatus = oMicroContent.getStatusId();
				if (mcStatus == 30
						|| mcStatus == 10) {
					if (logger.isDebugEnabled()) {
						logger.debug("the auditor gave this task a pass, it could be published...");
					}

					t.validCanEditAndLock(systemUser);
					if(t.isScheduledTask()){
						t.setPublishStatus(1);
						taskStatus = 1;
					}else{
						t.setPublishStatus(30);
						taskStatus = 30;
					}
					t.save(systemUser);
					t.unlock();
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("the first task is under audition, ingoring this task...");
					}

					continue;
				}
			}
			
			//判断是否到定时发布时间
			if (t.isScheduledTask() && taskStatus == 1) {
				// The difference is used as milliseconds: from 0 to 60000 the task becomes 30 with
				// priority 10, below 0 it is saved as 8 with an error message, and above 60000 it
				// is skipped.
				long ntimeSpan = t.getScheduleTime().compareTo(CMyDateTime.now());
				// 若距定时发布时间不超过一分钟
				if (ntimeSpan >= 0 && ntimeSpan <= 60000) {
					if (logger.isDebugEnabled()) {
						logger.debug("the scheduled task is to the publishing point...");
					}
					
					t.validCanEditAndLock(systemUser);
					t.setPublishStatus(30);
					t.setPriority(10); //微博发布到点提高优先级
					t.save(systemUser);
					t.unlock();
					taskStatus = 30;
				}else if (ntimeSpan < 0){
					if (logger.isDebugEnabled()) {
						logger.debug("the scheduled task is expried, ingnoring this task...");
					}
					
					t.validCanEditAndLock(systemUser);
					t.setPublishStatus(8);
					t.setErrorMsg("\u5b9a\u65f6\u53d1\u5e03\u5df2\u5931\u6548\uff01\u60a8\u53ef\u7acb\u5373\u91cd\u65b0\u53d1\u5e03\u8be5\u5fae\u535a\u3002");
					t.save(systemUser);
					t.unlock();
					continue;
				} else {
					// Keeps the smallest wait among tasks not yet due, minus 20000 ms (two thirds
					// of RUN_INTERVAL). Example: spans 300000 then 120000 give 280000 then 100000;
					// a later 200000 is not below 100000, so it is skipped.
					if (wait_interval != -1 && ntimeSpan >= wait_interval)
						continue;
					else
						wait_interval = ntimeSpan - RUN_INTERVAL * 2 / 3; //没到时间，计算一个准确的等待时间
					//若不到发布时间,则追溯下一个任务
					continue;
				}
			}
	
			// Picks status 30, or status 9 with attempts below nRetryTimes; any other status
			// leaves task null and the scan goes on.
			if(taskStatus == 30 || taskStatus == 9
					&& t.getAttempts() < nRetryTimes) {
				if (logger.isDebugEnabled()) {
					logger.debug("got the right task, return it right now...");
				}
				task = t;
			}
		}while(task == null);
		
		return task;
	}

	/**
	 * Any content state change only wakes the worker, so status 20 tasks are checked again.
	 */
	public void notifyOnMCStateChange(BaseObj obj) {
		synchronized (m_locker_task) {
			m_locker_task.notifyAll();
		}	
	}
}
