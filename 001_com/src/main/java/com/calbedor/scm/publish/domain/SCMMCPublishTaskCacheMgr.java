/*
 * Keeps two static in-memory maps of microblog publish tasks, one by task ID and one by content
 * ID. init loads them in creation-time order, and the add, delete and modify listener callbacks
 * keep them current after that. A single worker thread takes the next eligible task from
 * getNextTask, checks the content owner's rights on the account, publishes or forwards the content
 * through the content manager, and saves the result. When nothing is eligible, the worker waits on
 * a static lock object, which the listeners, reinit, cancel and the state-change callback notify.
 * init must run before any query or listener uses the maps.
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
 * 微博发布队列缓存管理类 SCMMCPublishTaskCacheMgr 缓存所有微博发布对象<br>。
 * 这样，在向微博平台发布微博时，可以尽快地找到需要发布的微博 <br>
 * 同时，始终保持一个发布队列，队列中只有一个正在发布的微博，其他均处于等待状态，等待微博发布完毕才能取一个新的微博发布<br>
 * 对于集群环境下全节点使用，但其中只允许一个线程工作，工作线程也只允许在主节点开启<br>
 * 循环从微博发布队列中取一个对象进行发布
 */
public class SCMMCPublishTaskCacheMgr implements ICacheMgr, Runnable,
		IClearable {

	/** 日志记录对象 */
	private static final Logger logger = Logger
			.getLogger(SCMMCPublishTaskCacheMgr.class.getName());
	/** 微博发布对象缓存 */
	private static HashMap<Integer, SCMMCPublishTask> m_oPublishTaskCache;

	/** 待发布的微博缓存 */
	private static HashMap<Integer, SCMMCPublishTasks> m_oPublishingSCMMicroContentsCache;

	/** 缓存初始化状态标记 */
	private static boolean m_bIsInited;

	/** 缓存初始化中状态标记 */
	private static boolean m_bIsInitiating;

	/** 微博管理对象（此对象中封装了用户信息进行微博平台微博发布接口的逻辑） */
	private ISCMMicroContentMgr m_oSCMMicroContentMgr = null;

	/** 当前待发布的微博对象(静态变量用来供外部直接访问正在发的微博) */
	private static SCMMicroContent m_taskContent = null;

	/** 当前待发布的微博任务(静态变量用来供外部直接访问正在发的微博) */
	private static SCMMCPublishTask m_task = null;

	/** 通知队列临界状态锁 */
	private static SCMMCPublishTask m_locker_task = new SCMMCPublishTask();

	/** 发布开始时间 */
	private CMyDateTime m_dtStart = null;

	/** 发布结束时间 */
	private CMyDateTime m_dtEnd = null;

	/** 发布结束状态 */
	private int m_nResult = 10;

	/** 发布是否成功 */
	private boolean m_bHasWarnings = false;

	/** 发布结果信息 */
	private String m_sException = null;

	/** 是否正在发布 */
	private static boolean m_bIsRunning = false;

	/** 默认进程每30s自动醒来一次 */
	private static final int RUN_INTERVAL = 30000;

	/** 每次睡眠后重置发布间隔时间 */
	private static long wait_interval = -1;

	/** 重新尝试发布的尝试次数 */
	private static int nRetryTimes = 0;

	/** 队列开启标记(防止多次开启微博队列造成重复发表微博的状况出现) */
	private boolean m_zStarted;

	/** 当前的微博发布队列工作线程 */
	private volatile Thread m_oWorkerThread;

	/** 构造函数 */
	public SCMMCPublishTaskCacheMgr() {
		// 初始化微博管理对象
		m_oSCMMicroContentMgr = (ISCMMicroContentMgr) DreamFactory
				.createObjectById("ISCMMicroContentMgr");
	}

	/** 当前的serverurl节点是否是非主节点 */
	private boolean isSlaveNode() {
		// With clustering disabled this returns false, so a single server behaves as the master
		// and runs the worker.
		ClusterConfig config = ClusterConfigHelper.getConfig();
		return config.isEnabled() && (!config.isMaster());
	}

	/**
	 * 从custom容器中获得消息队列的一个实例，并执行初始化操作
	 * 
	 * @return 微博发布对象缓存管理类
	 */
	public static SCMMCPublishTaskCacheMgr getInstance() {
		// The instance comes from the object container by ID. init runs only while the static
		// initialized flag is false, and that flag is shared with every other instance.
		SCMMCPublishTaskCacheMgr oCacheMgr = (SCMMCPublishTaskCacheMgr) DreamFactory
				.createObjectById("SCMMCPublishTaskCacheMgr");
		if (!oCacheMgr.isInited())
			oCacheMgr.init();
		return oCacheMgr;
	}

	/**
	 * 查询队列中的微博
	 * 
	 * @return 待发布的微博列表
	 */
	public SCMMicroContents queryUnpublishedSCMMCs() throws Exception {
		// This check only logs; the query still goes ahead against whatever maps exist at that
		// moment.
		if (isInitiating()) {
			logger.error("The SCM MicroContent publish Task Cache is initiating, please wait a minute!");
		}
		// 缓存微博ID数组
		Integer[] oSCMMicroContentIds = new Integer[m_oPublishingSCMMicroContentsCache
				.size()];
		// The keys are copied into an array so that entries can be removed from the map inside the
		// loop below without iterating the live key set.
		m_oPublishingSCMMicroContentsCache.keySet().toArray(oSCMMicroContentIds);
		if (oSCMMicroContentIds.length == 0) {
			logger.error("获取微博m_oPublishingSCMMicroContentsCache为空!");
			return null;
		}
		// 根据缓存所有的微博ID获取具体的微微博对象集合，微博IDs
		String Ids = "";
		SCMMCPublishTasks oTempTasks = null;
		// The IDs are walked from last to first. Content IDs whose task list is empty are dropped
		// (notifyOnDelObj can leave such lists behind), and the rest are appended, so IDs 3 and 7
		// build the string "7,3," here.
		for (int i = oSCMMicroContentIds.length - 1; i >= 0; i--) {
			oTempTasks = m_oPublishingSCMMicroContentsCache
					.get(oSCMMicroContentIds[i]);
			if (oTempTasks == null || oTempTasks.size() == 0) {
				// 当前微博对应的发布任务集合为空，则微博ID集合对应的发布任务不存在，故将此微博ID从微博ID列表中删除
				m_oPublishingSCMMicroContentsCache
						.remove(oSCMMicroContentIds[i]);
				continue;
			}
			Ids += oSCMMicroContentIds[i].toString() + ",";
		}
		// An empty string means every cached content had no tasks left, so there is nothing to
		// look up.
		if (Ids.length() == 0 || Ids.split(",").length == 0) {
			logger.error("获取微博IDS为空!");
			return null;
		}
		// 根据微博ID列表查询得到待发布的微博对象数组
		SCMMicroContents oResult = SCMMicroContents.findByIds(User.getSystem(),
				Ids.substring(0, Ids.length() - 1));
		// The trailing comma is cut before the lookup, so "7,3," is passed as "7,3". A lookup with
		// no hits is treated the same as an empty queue.
		if (oResult == null || oResult.size() == 0) {
			logger.error("获取微博oResult为空!");
			return null;
		}
		User oCurrUser = ContextHelper.getLoginUser();
		// Microblog administrators see all queued content; other users see only content whose
		// group is among the groups they can manage.
		boolean bSCMMCModuleMgr = SCMAuthServer.isAdminOfSCM(oCurrUser);
		// 如果当前用户不是微媒体的管理员，进行权限处理
		if (!bSCMMCModuleMgr) {
			SCMMicroContent oTempMC = null;
			// 获取用户拥有权限的微博组进行数据过滤
			ISCMGroupMgr oSCMGroupMgr = (ISCMGroupMgr) DreamFactory
					.createObjectById("ISCMGroupMgr");
			SCMGroups oManagedGroups = oSCMGroupMgr
					.getAllUserCanMgrGroups(oCurrUser);
			// Iterating backwards keeps the indexes of unvisited items stable while items outside
			// the user's groups are removed.
			for (int i = oResult.size() - 1; i >= 0; i--) {
				oTempMC = (SCMMicroContent) oResult.getAt(i);
				// 用户无此组的微博时将其从结果中剔除（可能用户的权限被回收）
				if (oManagedGroups.indexOf(oTempMC.getGroupId()) < 0)
					oResult.remove(oTempMC, false);
			}
		}
		return oResult;
	}

	/**
	 * 根据微博ID获取发布的微博
	 * 
	 * @param _nSCMMicroContentId
	 *            微博ID
	 * @return 微博的发布任务对象
	 */
	public SCMMCPublishTasks queryPublishTasksForSCMMC(int _nSCMMicroContentId)
			throws WCMException {
		if (isInitiating()) {
			logger.error("The SCM MicroContent publish Task Cache is initiating, please wait a minute!");
		}
		// Returns null when the content has no entry. Otherwise it returns the same collection
		// object that the listener callbacks change.
		return m_oPublishingSCMMicroContentsCache.get(_nSCMMicroContentId);
	}

	/** 初始化缓存列表 */
	@Override
	public boolean init() {
		// The first two checks run without the lock. The repeated check inside the synchronized
		// block stops a caller that was waiting on the lock from loading the caches a second time.
		if (isInited()) {
			logger.debug("微博发布队列缓存已经初始化了！");
			return true;
		}
		// A caller that arrives while another thread is loading gets true at once, before the maps
		// are filled.
		if (isInitiating()) {
			logger.debug("微博发布队列缓存正在初始化!");
			return true;
		}

		// 使用锁来防止多个线程同时去执行缓存初始化的操作
		synchronized (this) {
			if (isInited()) {
				logger.debug("发布队列微博缓存已经初始化了！");
				return true;
			}
			logger.debug("begin to initiating the publish task cache...");

			// 设置正在初始化状态
			setInitiating(true);
			try {
				// 创建新的缓存
				m_oPublishTaskCache = new HashMap<Integer, SCMMCPublishTask>();
				// New maps replace any earlier ones. The LinkedHashMap keeps content IDs in the
				// order their first task appears, and with the CRTIME ASC filter that means oldest
				// task first.
				m_oPublishingSCMMicroContentsCache = new LinkedHashMap<Integer, SCMMCPublishTasks>();

				// 组织查询过滤器
				WCMFilter oFilter = new WCMFilter("", "", "CRTIME ASC");

				// 查询
				SCMMCPublishTasks oPublishTasks = null;
				// A failed query is logged and replaced by an empty collection, so init still
				// completes, with empty caches.
				try {
					oPublishTasks = SCMMCPublishTasks.openWCMObjs(null,
							oFilter);
				} catch (WCMException e) {
					logger.error("查询微博发布任务队列失败！", e);
					oPublishTasks = new SCMMCPublishTasks(null);
					e.printStackTrace();
				}
				// 遍历查询结果，放入缓存中
				if (oPublishTasks != null && oPublishTasks.size() > 0) {
					// Each task goes into the ID map and is appended to its content's list; the
					// first task of a content creates that list. A failure on one task is logged
					// and skipped, and the remaining tasks are still loaded.
					for (int i = 0; i < oPublishTasks.size(); i++) {
						SCMMCPublishTask oCurrTask = (SCMMCPublishTask) oPublishTasks
								.getAt(i);
						if (oCurrTask != null) {
							logger.debug("got the " + (i + 1) + "th task...");
							// 缓存当前发布任务
							try {
								// 放入当前任务对象
								m_oPublishTaskCache.put(oCurrTask.getId(),
										oCurrTask);
								// 从发布任务对象中分离出当前任务所属的微博
								int scmmcid = oCurrTask.getSCMMCID();
								// 获取当前微博对象的发布任务集合
								SCMMCPublishTasks oCurrTasks = m_oPublishingSCMMicroContentsCache
										.get(scmmcid);
								if (oCurrTasks == null) {
									oCurrTasks = new SCMMCPublishTasks(User
											.getSystem());
								}
								// 将当前任务添加进发布该微博的发布任务集合中
								oCurrTasks.addElement(oCurrTask);
								// 将当前微博对应的发布任务集合放入缓存中
								m_oPublishingSCMMicroContentsCache.put(scmmcid,
										oCurrTasks);
							} catch (Exception e) {
								logger.error("微博发布队列缓存初始化添加任务["
										+ oCurrTask.getId() + "]失败", e);
								e.printStackTrace();
							}
						}
					}
				}
				logger.debug("put all the tasks into the cache...");
			} catch (Throwable ex) {
				// Any other error returns false and leaves the maps as far as they were built. The
				// finally block still clears the initiating flag.
				logger.error("微博发布队列缓存初始化失败！", ex);
				setInited(false);
				return false;
			} finally {
				// 设置完成初始化状态
				setInitiating(false);
			}
			// 获取配置文件中重试次数属性
			try {
				// The retry limit is read after the caches load, with "5" passed as the fallback
				// value. Until the first init finishes it is 0, and getNextTask compares each
				// task's attempts against it.
				nRetryTimes = Integer.parseInt(ConfigServer.getServer()
						.getSysConfigValue("RETRYTIMES_FOR_SCM_PUBLISHTASK",
								"5"));
			} catch (WCMException e) {
				logger.error("获取参数PUBLISHTASK_RETRYTIMES_FOR_SCM出现错误！", e);
			}
			// 设置初始化标志
			setInited(true);
			logger.debug("publish task cache is inited...");
			return true;
		}
	}

	/** 重新初始化微博发布队列缓存 */
	@Override
	public boolean reinit() throws WCMException {
		// This only logs; the caches are still dropped and rebuilt below.
		if (isInitiating()) {
			logger.error("The SCM MicroContent publish Task Queue is initiating, it cannot be reinited at this moment!");
		}

		// 非主节点时唤醒微博发布队列线程
		if (isSlaveNode()) {
			// On a slave node the worker is woken before the rebuild.
			synchronized (m_locker_task) {
				m_locker_task.notifyAll();
			}
		}
		// clearCache resets the initialized flag, so init reloads from the database instead of
		// returning early.
		clearCache();
		init();
		return true;
	}

	/** 清理缓存列表 */
	public void clearCache() {
		// Once these are null, init must run again before any query or listener call uses the
		// maps.
		m_oPublishTaskCache = null;
		m_oPublishingSCMMicroContentsCache = null;
		setInited(false);
	}

	/** 添加缓存监听函数 */
	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		// Only publish tasks are indexed; objects of any other type are ignored.
		if (!isListenning(_oObjAdded)) {
			return;
		}
		if (isInitiating()) {
			logger.error("the SCM MicroContent Publish Cache is initiating, it could not be added yet.");
		}

		// 使用锁来防止多个线程同时去存取缓存
		synchronized (this) {
			// 将发布任务添加进缓存
			logger.debug("put into the m_oPublishTaskCache...");
			// The task is stored under its own ID and appended to its content's list. A content
			// seen for the first time gets a new list under the system user.
			m_oPublishTaskCache.put(_oObjAdded.getId(),
					(SCMMCPublishTask) _oObjAdded);
			logger.debug("put into the m_oPublishingSCMMicroContentsCache...");
			// 将此任务对应的微博添加进待发布的微博缓存中
			int scmmcid = ((SCMMCPublishTask) _oObjAdded).getSCMMCID();
			SCMMCPublishTasks oCurrTasks = null;
			if (m_oPublishingSCMMicroContentsCache.containsKey(scmmcid)) {
				oCurrTasks = m_oPublishingSCMMicroContentsCache.get(scmmcid);
			} else {
				oCurrTasks = new SCMMCPublishTasks(User.getSystem());
			}
			oCurrTasks.addElement((SCMMCPublishTask) _oObjAdded);
			m_oPublishingSCMMicroContentsCache.put(scmmcid, oCurrTasks);

		}

		// 唤醒微博发布队列线程
		synchronized (m_locker_task) {
			// The notify comes after the maps are updated and outside the cache lock, so the
			// worker it wakes finds the new task in getNextTask.
			m_locker_task.notifyAll();
		}
	}

	/** 删除缓存监听函数 */
	@Override
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType)
			throws WCMException {
		if (!isListenning(_oObjDeleted)) {
			return;
		}
		if (isInitiating()) {
			logger.error("the SCM MicroContent Publish Cache is initiating, it could not be deleted yet.");
		}

		// 使用锁来防止多个线程同时去存取缓存
		synchronized (this) {
			// 删除任务
			m_oPublishTaskCache.remove(Integer.valueOf(_oObjDeleted.getId()));
			// 更新缓存列表
			// 首先取得这个任务所属的微博ID
			int scmmcid = ((SCMMCPublishTask) _oObjDeleted).getSCMMCID();
			// 获取微博的发布任务列表
			SCMMCPublishTasks oCurrTasks = m_oPublishingSCMMicroContentsCache
					.get(scmmcid);
			// The list is rebuilt without the deleted ID instead of being edited in place. If that
			// was the last task, an empty list stays under the content ID until
			// queryUnpublishedSCMMCs prunes it.
			if (oCurrTasks != null && oCurrTasks.size() > 0) {
				// 获取空的微博发布任务队列
				SCMMCPublishTasks oTempTasks = SCMMCPublishTasks
						.createNewInstance(User.getSystem());
				// 遍历发布对应队列，将除开此任务的不同时间的发布任务放入临时集合中
				SCMMCPublishTask oTempTask = null;
				for (int i = 0; i < oCurrTasks.size(); i++) {
					oTempTask = (SCMMCPublishTask) oCurrTasks.getAt(i);
					if (oTempTask != null
							&& oTempTask.getId() != _oObjDeleted.getId()) {
						oTempTasks.addElement(oTempTask);
					}
				}
				m_oPublishingSCMMicroContentsCache.put(scmmcid, oTempTasks);
			} else {
				// When there is no list, or only an empty one, the content ID is dropped outright.
				m_oPublishingSCMMicroContentsCache.remove(Integer.valueOf(scmmcid));
			}

		}
	}

	/** 修改缓存监听函数 */
	@Override
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType)
			throws WCMException {
		if (!isListenning(_oObjModified)) {
			return;
		}
		if (isInitiating()) {
			logger.error("the SCM MicroContent Publish Cache is initiating, it could not be modified yet.");
		}

		// Changing the task that is being published is only logged; the cached entry is still
		// replaced below.
		if ((getRunningTask() != null)
				&& (getRunningTask().getId() == _oObjModified.getId())) {
			logger.error("修改的发布任务正在发布中，无法修改！");
		}

		// 使用锁来防止多个线程同时去存取缓存
		synchronized (this) {
			// 修改任务
			m_oPublishTaskCache.put(((SCMMCPublishTask) _oObjModified).getId(),
					(SCMMCPublishTask) _oObjModified);
			// 修改待发布的微博缓存列表
			// 首先得到这个任务对应的微博对象
			int scmmcid = ((SCMMCPublishTask) _oObjModified).getSCMMCID();
			// 获取微博的发布任务队列
			SCMMCPublishTasks oCurrTasks = m_oPublishingSCMMicroContentsCache
					.get(scmmcid);
			if (oCurrTasks != null) {
				// The content's list is searched by task ID. A task not found there is updated
				// only in the ID map, and its content's list stays as it was.
				int nIndex = oCurrTasks.indexOf(_oObjModified.getId());
				if (nIndex >= 0) {
					// 如果要修改的任务在缓存中存在则删除再从新加入
					SCMMCPublishTask oRemovingTask = (SCMMCPublishTask) oCurrTasks
							.getAt(nIndex);
					// 删除原有的发布任务对象
					oCurrTasks.remove(oRemovingTask, false);
					// 添加修改时的发布任务
					oCurrTasks.addElement((SCMMCPublishTask) _oObjModified);
					// 将修改过的任务队列已原有的微博ID放进微博队列缓存中
					m_oPublishingSCMMicroContentsCache.put(scmmcid, oCurrTasks);
				}
			}

		}

		// 唤醒微博发布队列线程
		synchronized (m_locker_task) {
			// Waking the worker lets a status or schedule change take effect without waiting out
			// the current interval.
			m_locker_task.notifyAll();
		}
	}

	/** 检查缓存状态 */
	private boolean isInited() {
		return m_bIsInited;
	}

	/** 检查缓存状态 */
	private boolean isInitiating() {
		return m_bIsInitiating;
	}

	/** 设置缓存初始化状态 */
	private void setInitiating(boolean b) {
		m_bIsInitiating = b;
	}

	/** 设置缓存已做了初始化状态 */
	private void setInited(boolean b) {
		m_bIsInited = b;
	}

	/** 判断发布对象是否启动缓存监听机制 */
	private boolean isListenning(BaseObj _oObjAdded) {
		return (_oObjAdded instanceof SCMMCPublishTask);
	}

	/** 缓存队列线程方法 */
	@Override
	public void run() {
		// The loop runs only while this thread is the registered worker. cancel sets that field to
		// null and then notifies the lock, so a waiting worker wakes, fails this check and exits.
		while (Thread.currentThread() == m_oWorkerThread) {
			try {
				// The lock object is held while a task is chosen and during the wait. wait
				// releases it, which lets listener threads enter their notify blocks.
				synchronized (m_locker_task) {
					// 从队列中取回一个发布对象
					try {
						// m_task is static, so getRunningTask and getRunningPublishContent read
						// the value the worker stores here.
						m_task = getNextTask();
					} catch (WCMException e) {
						e.printStackTrace();
						logger.error("获取下一个微博发布任务出现异常！", e);
					}
					// 取回的发布任务对象为空则进程等待进行队列检索时间间隔
					if (m_task == null) {
						try {
							// 根据当前下一个待发布任务的时间间隔进行等待
							if (wait_interval == -1) {
								// A wait_interval of -1 means no scheduled task is pending within
								// range, so the worker sleeps until some notify arrives.
								m_locker_task.wait();
							} else {
								logger.debug("next task is null, wait for "
										+ wait_interval + " ms ....");
								// Otherwise getNextTask has set a timed wait that ends shortly
								// before the nearest scheduled time, as worked out there.
								m_locker_task.wait(wait_interval);
							}

						} catch (InterruptedException e) {
							// An interrupt is followed by a fixed 30-second pause before the next
							// pass.
							try {
								Thread.sleep(RUN_INTERVAL);
							} catch (InterruptedException e1) {
								logger.debug("微博发布队列线程休眠失败！");
								e1.printStackTrace();
							}
							e.printStackTrace();
						}
						// The interval is reset after every wait, so getNextTask computes it fresh
						// from the tasks then in the cache.
						wait_interval = -1;
						continue;
					}
				}
				// 设置当前线程优先级
				int nPriority = m_task.getPriority();
				// 根据资料库的权重设置线程优先级
				if (nPriority == 0) {
					// 定时发布:设置为9(高),普通发布:5(普通)
					if (m_task.isScheduledTask()) {
						// A stored priority of 0 means none was set, so scheduled tasks run at 9
						// and others at 5. Any other value goes straight to Thread.setPriority,
						// which accepts only 1 to 10; getNextTask sets 10 when a scheduled task
						// comes due.
						Thread.currentThread().setPriority(9);
					} else {
						Thread.currentThread().setPriority(5);
					}
				} else {
					Thread.currentThread().setPriority(nPriority);
				}

				// 使用锁来防止多个线程同时去存取缓存
				synchronized (this) {
					// The cache lock is held for the whole publish, including the one-second pause
					// at the end, so listener callbacks wait until the task is done. A continue
					// inside this block releases the lock before the next pass.
					m_bIsRunning = true;

					// 获取当前发布任务的发布微博账号
					Account oCurrentAccount = null;
					try {
						// If the account or the content cannot be loaded, the task is skipped and
						// its stored status and attempt count are left unchanged.
						oCurrentAccount = m_task.getAccount();
					} catch (WCMException e) {
						logger.error("获取当前发布任务的微博账号出现异常！忽略当前任务["
								+ m_task.getId() + "]...", e);
						m_bIsRunning = false;
						reSetRunningParemeters();
						continue;
					}
					logger.debug("got the publishing account["
							+ (oCurrentAccount == null ? null : oCurrentAccount.getAccountName()) + "]");

					// 获取微博
					try {
						m_taskContent = m_task.getSCMMicroContent();
					} catch (WCMException e) {
						logger.error("获取当前发布任务的微博出现异常！忽略当前任务["
								+ m_task.getId() + "]...", e);
						m_bIsRunning = false;
						reSetRunningParemeters();
						continue;
					}
					logger.debug("got the publishing scmmc["
							+ (m_taskContent == null ? null : m_taskContent.getContent()) + "]");

					// 获取发布微博的用户
					User oPublishOwner = null;
					if (m_taskContent != null) {
						// The content's creator is the user the publish runs as, and every save
						// below is made as that user.
						oPublishOwner = m_taskContent.getCrUser();
					}
					// Missing rights or a missing owner or account leaves bIsHasRight false; no
					// publish call is made and the task is recorded as failed.
					boolean bIsHasRight = false;
					// The context is set to the owner before the rights check. The check itself
					// runs only when both the account and the owner are known.
					try {
						// 初始化运行环境
						ContextHelper.initContext(oPublishOwner);
						// 检查发布对象是否已经拥有所选账号的权限
						if (oCurrentAccount != null && oPublishOwner != null) {
							bIsHasRight = SCMAuthServer.hasRightInAccount(
									oPublishOwner,
									oCurrentAccount,
									44);
						}
					} catch (Exception e) {
						// An exception from the context setup or the rights check stores an error
						// message on the task, without changing its status or attempt count, and
						// then skips it.
						logger.debug("发布微博失败！发布微博用户已失去对微博账号的权限！忽略当前任务["
								+ m_task.getId() + "]...", e);
						m_bHasWarnings = true;
						m_sException = oPublishOwner.getName() + "已无微博账号["
								+ oCurrentAccount.getAccountName()
								+ "]的权限，不能发布微博！";
						// 向发布任务中更新错误状态
						try {
							m_task.validCanEditAndLock(oPublishOwner);
							m_task.setErrorMsg(m_sException);
							m_task.save(oPublishOwner);
						} catch (WCMException e1) {
							logger.error("修改发布任务属性失败...", e1);
						} finally {
							m_task.unlock();
						}
						m_bIsRunning = false;
						reSetRunningParemeters();
						continue;
					}
					// 将获取到的账号放入账号集合类中
					Accounts oAccounts = new Accounts(oPublishOwner);
					// The manager's publish calls take a collection of accounts, so the single
					// account is wrapped here. The collection is empty when no account was found.
					try {
						if (oCurrentAccount != null) {
							oAccounts.addElement(oCurrentAccount);
						}
					} catch (WCMException e) {
						logger.debug("构造Accounts集合对象抛错！", e);
						m_bHasWarnings = true;
						m_sException = "构造Accounts集合对象抛错！";
						try {
							m_task.validCanEditAndLock(oPublishOwner);
							m_task.setErrorMsg(m_sException);
							m_task.save(oPublishOwner);
						} catch (WCMException e1) {
							logger.error("修改发布任务属性失败...", e1);
						} finally {
							m_task.unlock();
						}
						m_bIsRunning = false;
						reSetRunningParemeters();
						continue;
					}

					// Without rights, result 9 is recorded, which getNextTask treats as a failed,
					// retryable task. When the content has no owner, the task is saved as the
					// system user.
					if (!bIsHasRight) {
						m_bHasWarnings = true;
						m_sException = "发布微博用户没有所选微博账号的权限，不能发布微博！";
						m_nResult = 9;
						if (oPublishOwner == null) {
							oPublishOwner = User.getSystem();
						}
					}
					// 当前发布的微博内容
					if (bIsHasRight && !m_bHasWarnings) {
						// Retweeted content is forwarded by its retweet ID, with the content ID
						// passed as a parameter; all other content is created as a new post.
						boolean isRetweeted = m_taskContent.isRetweeted();
						// 获取开始时间
						m_dtStart = CMyDateTime.now();
						try {
							if (isRetweeted) {
								logger.debug("forwading the publishing task...");
								HashMap<String, Integer> oParamter = new HashMap<String, Integer>();
								oParamter.put("SCMMicroContentID", m_taskContent.getId());
								// 转发微博
								m_oSCMMicroContentMgr.forwardMicroContent(
										oAccounts, m_taskContent.getContent(),
										m_taskContent.getRetweetedID(),
										oParamter);
							} else {
								logger.debug("creating the publishin task...");
								// 发布新微博
								m_oSCMMicroContentMgr.createMicroContent(
										oAccounts, m_taskContent,
										new HashMap<String, Integer>());
							}
						} catch (Exception e) {
							// A platform error sets result 9 and keeps only the message text
							// before the first "<--", so "quota exceeded<--trace" is stored as
							// "quota exceeded".
							logger.error("发布微博到微博平台出现异常！", e);
							m_bHasWarnings = true;
							m_sException = e.getMessage();
							if (m_sException != null
									&& m_sException.indexOf("<--") >= 0) {
								m_sException = m_sException.substring(0,
										m_sException.indexOf("<--"));
							}
							// 发布微博出现异常
							m_nResult = 9;
							e.printStackTrace();
						}
						// 获取微博发布结束时间
						m_dtEnd = CMyDateTime.now();
					}

					// 转发或者发布操作结束
					m_bIsRunning = false;
					// On the failure path, the start and end times stay null when no publish was
					// attempted, and attempts go up by one. m_task is the same object held in the
					// task cache, so getNextTask sees the new count on its next scan.
					if (m_bHasWarnings) {
						// 如果发布时有异常出现，则更新发布任务的相关属性
						logger.debug("task failed [" + m_sException + "]...");
						try {
							m_task.validCanEditAndLock(oPublishOwner);
							// 发布开始时间
							m_task.setStartTime(m_dtStart);
							// 发布结束时间
							m_task.setEndTime(m_dtEnd);
							// 发布错误信息
							if (m_sException != null
									&& m_sException.indexOf("[ERR-") >= 0
									&& m_sException.indexOf("<--") >= 0) {
								// When the message still holds both markers, only the part from
								// "[ERR-" up to "<--" is kept. A message already cut at its first
								// "<--" is stored as it is.
								m_sException = m_sException.substring(
										m_sException.indexOf("[ERR-"),
										m_sException.indexOf("<--"));
							}
							m_task.setErrorMsg(m_sException);
							// 发布错误状态
							m_task.setPublishStatus(m_nResult);
							// 重试次数加一
							m_task.setAttempts(m_task.getAttempts() + 1);
							m_task.save(oPublishOwner);
						} catch (Exception e) {
							logger.error("保存当前任务的异常信息出现异常！", e);
							e.printStackTrace();
						} finally {
							m_task.unlock();
						}
					} else {
						// 将微博的状态更新为发布完毕
						try {
							// On success, the content status is set to 10 and saved, and then the
							// task record is deleted as the owner.
							m_taskContent.validCanEditAndLock(oPublishOwner);
							m_taskContent.setStatus(10);
							m_taskContent.save(oPublishOwner);
						} catch (WCMException e) {
							logger.error("修改微博的发布状态出现异常！", e);
							e.printStackTrace();
						} finally {
							if (m_taskContent.isLocked()) {
								m_taskContent.unlock();
							}
						}
						logger.debug("task finished, delete it...");
						// 发布成功后删除发布任务
						try {
							// 删除任务对象
							m_task.delete(oPublishOwner);
						} catch (WCMException e) {
							logger.error("删除当前任务的异常信息出现异常！", e);
							e.printStackTrace();
						}
					}
					// 重置基本属性为null
					reSetRunningParemeters();
					// 1秒钟后执行下次任务
					try {
						// The one-second gap between tasks is taken while the cache lock is still
						// held.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						logger.error("执行下一次任务前间隙被意外中断！", e);
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// Any other exception ends only this pass; the loop goes on while this thread is
				// still the registered worker.
				logger.debug("微博发布队列发布失败！");
				e.printStackTrace();
			}
		}
	}

	/** 取消缓存队列发布工作工作 */
	public void cancel() {
		// 非主节点且正在发布时唤醒微博发布队列线程
		if (isSlaveNode() && m_bIsRunning) {
			synchronized (m_locker_task) {
				m_locker_task.notifyAll();
			}
		}
		// Setting the worker field to null before the notify below is what makes the woken
		// thread's loop condition fail.
		m_oWorkerThread = null;
		// 唤醒等待中的工作线程，使其退出
		synchronized (m_locker_task) {
			m_locker_task.notifyAll();
		}
		// Clearing the flag lets start create a new worker later.
		m_zStarted = false;
	}

	/** 对外提供接口访问当前正在发布的任务 */
	public static SCMMCPublishTask getRunningTask() {
		// Both getters return null between tasks, because the running flag is true only during a
		// publish.
		return m_bIsRunning ? m_task : null;
	}

	/** 对外提供接口访问当前正在发布的微博 */
	public static SCMMicroContent getRunningPublishContent() {
		return m_bIsRunning ? m_taskContent : null;
	}

	/** 启动队列线程 */
	public void start() {
		// m_zStarted is an instance field, so it guards only against repeated start calls on this
		// object.
		if (m_zStarted) {
			logger.debug("微博发布队列线程已经启动，返回不再启动！");
			return;
		}
		if (isSlaveNode()) {
			logger.debug("此节点非主节点因此线程不再启动，返回不再启动！");
			return;
		}
		logger.debug("start the worker thread...");
		// The worker field is set before the thread starts, so the new thread's loop check matches
		// itself.
		m_oWorkerThread = new Thread(this);
		m_oWorkerThread.start();
		m_zStarted = true;
		logger.debug("the tread is started...");
	}

	/** 清理缓存中的微博发布任务 */
	@Override
	public void clear() {
		// The caches are cleared on every node. Only a master also wakes the worker, resets the
		// running state and drops its content manager.
		clearCache();
		// 集群下的从节点微博发布队列线程不启动，对应的数据也不加载
		if (isSlaveNode()) {
			logger.debug("此节点非主节点因此线程不再启动，返回不进行清理操作！");
			return;
		}
		// 如果为主节点且工作线程正在运行中则将其唤醒
		if (m_bIsRunning) {
			synchronized (m_locker_task) {
				m_locker_task.notifyAll();
			}
		}
		m_bIsRunning = false;
		reSetRunningParemeters();
		m_oSCMMicroContentMgr = null;
	}

	/** 重新设置微博发布线程相关属性值 */
	private void reSetRunningParemeters() {
		// m_sException goes back to the empty string and m_nResult to 10, the values each new task
		// starts from.
		m_taskContent = null;
		m_task = null;
		m_dtEnd = null;
		m_dtStart = null;
		m_nResult = 10;
		m_bHasWarnings = false;
		m_sException = "";
	}

	/**
	 * 查找队列中的下一个发布任务 <br>
	 * 定时微博的发布任务定时时间到时重新进入任务队列开始发布，<br>
	 * 同时将发布权重设置为10
	 * 
	 * @return 下一个发布任务
	 */
	private SCMMCPublishTask getNextTask() throws WCMException {
		// Scans a snapshot of all cached tasks in HashMap iteration order, not creation order, and
		// returns the first one that is ready. Along the way it rewrites the status of tasks whose
		// audit passed or whose scheduled time is due or past, and lowers wait_interval toward the
		// nearest scheduled time. Returns null when the cache is empty or no task qualifies.
		SCMMCPublishTask oResult = null;
		// 创建任务修改的系统用户
		User oSysUser = User.getSystem();
		// 缓存中有任务
		if (!m_oPublishTaskCache.isEmpty()) {
			// The LinkedList copy holds the same task objects as the cache, so status changes made
			// here are visible through the cache too.
			Queue<SCMMCPublishTask> oPublishingTasks = new LinkedList<SCMMCPublishTask>(
					m_oPublishTaskCache.values());
			do {
				SCMMCPublishTask oNextTask = null;
				// 获得当前队列第一个任务
				oNextTask = oPublishingTasks.poll();
				// Polling returns null once every task has been examined, which ends the scan with
				// no result.
				if (oNextTask == null) {
					return oResult;
				}
				// 获取发布状态来判别任务是否可发布
				int nTaskPublishStatus = oNextTask.getPublishStatus();
				// 任务已失效直接进入下一次循环
				if (nTaskPublishStatus == 8) {
					logger.debug("the first task is expried, ingoring this task...");
					continue;
				} else if (nTaskPublishStatus == 9) {
					// 超过重试次数的失败任务不再发布
					if (oNextTask.getAttempts() >= nRetryTimes) {
						logger.debug("the first task failed for more than "
								+ nRetryTimes + " times, ingoring this task...");
						continue;
					}
				}
				// 未发布状态表示此任务对应微博尚在审核中（插入自动发布线程）
				else if (nTaskPublishStatus == 20) {
					// 首先获取对应的微博内容来判别其发布状态
					SCMMicroContent oTaskSCMMC = oNextTask
							.getSCMMicroContent();
					// A task in the audit state becomes publishable only when its content's status
					// is 30 or 10. Scheduled tasks move to 1 so the scheduling check below handles
					// them in this same pass; other tasks go straight to 30.
					if (oTaskSCMMC == null) {
						logger.debug("the scm microcontent of task is null....");
						continue;
					}
					// 获取微博发布状态
					int nSCMMCPublishSatus = oTaskSCMMC.getStatusId();
					// 已经过审或者用户发表了微博取消了审批过程
					if (nSCMMCPublishSatus == 30
							|| nSCMMCPublishSatus == 10) {
						logger.debug("the auditor gave this task a pass, it could be published...");
						// 更新此发布任务的状态为自动发布线程中专属的发布状态
						oNextTask.validCanEditAndLock(oSysUser);
						if (oNextTask.isScheduledTask()) {
							oNextTask.setPublishStatus(1);
							nTaskPublishStatus = 1;
						} else {
							// 非定时发布等待发布
							oNextTask.setPublishStatus(30);
							nTaskPublishStatus = 30;
						}
						oNextTask.save(oSysUser);
					} else {
						// 此微博并没有通过审核不能发表
						logger.debug("the first task is under audition, ingoring this task...");
						continue;
					}
				}
				// 判断此任务是否是定时发布任务
				if (oNextTask.isScheduledTask() && nTaskPublishStatus == 1) {
					// 首先要获取到该任务预定的发布时间再将其与当前时间比较
					CMyDateTime oScheduledTime = oNextTask.getScheduleTime();
					// The difference is treated as milliseconds until the scheduled time; a
					// negative value means the time has passed.
					long nDiffTime = oScheduledTime.compareTo(CMyDateTime
							.now());
					// 为其设置相对应的进程休眠时间间隔 如果预定时间是一分钟以后或者时间已到
					if (nDiffTime < 0 || nDiffTime > 60000) {
						// A task whose time has passed is marked 8, given a message, and skipped.
						if (nDiffTime < 0) {
							// 为已经失效的定时任务发布设置时间标签 设置为已失效
							logger.debug("the scheduled task is expried, ingnoring this task...");
							oNextTask.validCanEditAndLock(oSysUser);
							oNextTask.setPublishStatus(8);
							oNextTask.setErrorMsg("定时发布已失效！您可立即重新发布该微博。");
							oNextTask.save(oSysUser);
							nTaskPublishStatus = 8;
						} else {
							// 判断休眠时间是否要重置
							if (wait_interval == -1
									|| nDiffTime < wait_interval) {
								// This keeps the smallest pending gap and wakes 20 seconds early.
								// A task 300000 ms away gives 300000 - 30000 + 10000 = 280000. On
								// the next scan the gap is about 20000, within 60000, so the task
								// is promoted.
								wait_interval = nDiffTime - RUN_INTERVAL + 10000;
							}
						}
					} else {
						// Within a minute of its time, the task becomes a normal publish with
						// priority 10 and is returned by this same scan.
						logger.debug("the scheduled task is to the publishing point...");
						// 已经进入发布时间范围修改发布权重
						oNextTask.validCanEditAndLock(oSysUser);
						// 重设任务为正常发布
						oNextTask.setPublishStatus(30);
						// 设置权重为10
						oNextTask.setPriority(10);
						oNextTask.save(oSysUser);
						nTaskPublishStatus = 30;
					}
				}

				// Only status 30, or status 9 with attempts still under the retry limit, is
				// returned; a status-9 task at the limit was already skipped above. The do-while
				// ends as soon as one task qualifies.
				if ((nTaskPublishStatus == 30)
						|| (nTaskPublishStatus == 9
								&& oNextTask.getAttempts() < nRetryTimes)) {
					logger.debug("got the right task, return it right now...");
					// 已经满足了所有上面的条件，此时可以将任务返回
					oResult = oNextTask;
				}
			} while (oResult == null);
		}
		return oResult;
	}

	/** 监听到微博状态发生改变时调用此函数进行微博队列进程唤醒 */
	public void notifyOnMCStateChange(BaseObj _oChangedSCMMC) {
		// 唤醒微博发布队列线程
		synchronized (m_locker_task) {
			// A content state change only wakes the worker and leaves the caches untouched.
			// getNextTask rereads the content status of audit-state tasks on its next scan.
			m_locker_task.notifyAll();
		}
	}
}
