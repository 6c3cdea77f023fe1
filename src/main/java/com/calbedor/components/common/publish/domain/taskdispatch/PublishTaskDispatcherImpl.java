/*
 * Dispatches publish tasks on a cluster master node and does nothing on a slave. Tasks arriving
 * through pushTask or the add-object listener are recorded in m_hTaskRecs, keyed by task id, and
 * their ids are queued. A dispatch thread started by startup waits for a queued id, then waits for
 * a labor slot at the task's priority from the labor resource manager, and hands a
 * PublishTaskWorker to the thread pool. Workers report back through onWorkerStartup and
 * onWorkerCleanup, which keep the running-worker map current and drop the task record. shutdown
 * clears m_bEnabled and wakes both monitors so the loop exits, cancels attached workers, then
 * empties every container.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.ClusterConfigHelper;
import com.calbedor.cluster.IClusterMsgCenter;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.LaborResourceConfig;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.aton.container.ContainerUtil;
import org.aton.container.IClearable;
import org.aton.container.IQueue;

/**
 * 发布任务调度者实现
 */
public class PublishTaskDispatcherImpl extends Thread implements
		IPublishTaskDispatcher, IClearable, IObjectLCListenerOnAdd,
		IObjectLCListenerOnDel {

	/* 是否加载未处理完成的任务? */
	private final static boolean LOAD_UNFINISH_TASK = false;

	/* 日志 */
	private Logger logger = Logger.getLogger(PublishTaskDispatcherImpl.class
			.getName());

	/* 待发布任务管理器 */
	private IPublishTaskMgr m_publishTaskMgr = null;

	/* 等待队列 */
	private IQueue m_waitingQueue;

	/* 线程池 */
	private ThreadPool m_oThreadPool;

	/* 任务记录Map */
	private HashMap m_hTaskRecs;

	/* 运行中的任务Worker */
	private HashMap m_hRunningWorkers;

	/* 劳力资源管理器 */
	private ILaborResourceMgr m_laborResourceMgr;

	/* 任务分发器是否可用? */
	private boolean m_bEnabled;

	/* 任务分发器是否在运行? */
	private boolean m_bRunning;

	/* 任务调度器是否是集群中的Slave节点? */
	private boolean m_bSlaveNode;

	/* 运行间隔 */
	public static int RUN_INTERVAL = 100;

	/* 任务记录 */
	private class TTaskRec implements IClearable {
		/**
		 * The worker stays null while the task is only queued; runTask attaches it, and
		 * cancelTask0 uses the null to choose between dequeuing the id and cancelling the worker.
		 */
		public PublishTask task;
		public PublishTaskWorker worker;

		public TTaskRec(PublishTask task, PublishTaskWorker w) {
			this.task = task;
			this.worker = w;
		}

		public TTaskRec(PublishTask task) {
			this.task = task;
			this.worker = null;
		}

		/**
		 * This is the priority passed to applyForLabor when the dispatch loop asks for a labor
		 * slot.
		 */
		public int getPriority() {
			return this.task.getPriority();
		}

		public void clear() {
			this.task = null;
			this.worker = null;
		}
	}// End of TTaskRec

	/**
	 * 任务分发器是否处于运行状态?
	 */
	public boolean isRunning() {
		// m_bRunning is set inside run, not in startup, so it can still read false just after
		// startup returns, until the new thread begins.
		return m_bRunning;
	}

	/**
	 * 清空
	 */
	public synchronized void clear() {
		// shutdown sets m_bRunning to false before calling this, so the check only stops outside
		// callers while the loop is alive.
		if (this.m_bRunning)
			throw new InternalError(
					"Task dispatcher can not be cleared when running!");

		// Waiters are woken before the contents are emptied, so any thread blocked on this monitor
		// rechecks its condition.
		if (m_waitingQueue != null) {
			synchronized (m_waitingQueue) {
				m_waitingQueue.notifyAll();
			}
			m_waitingQueue.clear();
		}

		if (m_laborResourceMgr != null) {
			synchronized (m_laborResourceMgr) {
				m_laborResourceMgr.notifyAll();
			}
			m_laborResourceMgr.clear();
		}

		if (m_hTaskRecs != null) {
			ContainerUtil.clearContainer(m_hTaskRecs);
		}

		if (m_hRunningWorkers != null) {
			ContainerUtil.clearContainer(m_hRunningWorkers);
		}
	}

	/**
	 * 解除死锁状态
	 */
	public void freeDeadLock() {
		// This only notifies. Waiters in run recheck m_bEnabled and their condition, so without a
		// state change they go back to waiting.
		if (m_waitingQueue != null) {
			synchronized (m_waitingQueue) {
				m_waitingQueue.notifyAll();
			}
		}

		if (m_laborResourceMgr != null) {
			synchronized (m_laborResourceMgr) {
				m_laborResourceMgr.notifyAll();
			}
		}
	}

	/**
	 * 启动任务调度器
	 * 
	 * @throws WCMException
	 */
	public synchronized void startup() throws WCMException {
		if (m_bRunning)
			return;

		// 集群节点检查
		ClusterConfig cluster_cfg = ClusterConfigHelper.getConfig();
		// A node counts as a slave when clustering is enabled and it is not the master. A slave
		// starts no loop, pushTask and notifyOnDelObj ignore work, and cancelTask forwards the
		// request to the cluster.
		m_bSlaveNode = cluster_cfg.isEnabled()
				&& (false == cluster_cfg.isMaster());
		if (m_bSlaveNode) {
			return;
		}

		try {
			// Each collaborator is created only when it is null. After shutdown, clear empties
			// these objects but keeps them, so a later startup reuses them.
			if (m_hTaskRecs == null) {
				m_hTaskRecs = new HashMap();
			}

			if (m_hRunningWorkers == null) {
				m_hRunningWorkers = new HashMap();
			}

			// 创建等待队列
			if (m_waitingQueue == null) {
				m_waitingQueue = (IQueue) DreamFactory
						.createObjectById("IQueue.Publish");
			}

			// 从配置中取值
			LaborResourceConfig rc = PublishServerConfigMapper
					.getLaborResourceConfig();

			// 创建劳力资源管理器
			if (m_laborResourceMgr == null) {
				m_laborResourceMgr = (ILaborResourceMgr) DreamFactory
						.createObjectById("ILaborResourceMgr.Publish");
				// configure runs only when the manager is created, so a reused manager keeps the
				// configuration it was given first.
				m_laborResourceMgr.configure(rc);
			}

			// 创建和启动线程池
			if (m_oThreadPool == null) {
				m_oThreadPool = (ThreadPool) DreamFactory
						.createObjectById("PublishThreadPool");
				// The pool is sized to the sum of both maxima; for example, 4 high-priority and 6
				// low-priority labors give 10 threads.
				m_oThreadPool.startup(rc.getHighPriorityLaborsMax()
						+ rc.getLowPriorityLaborsMax());
			}

			if (m_publishTaskMgr == null) {
				m_publishTaskMgr = (IPublishTaskMgr) DreamFactory
						.createObjectById("IPublishTaskMgr");
			}

			// 刷新未处理完的任务状态
			updateUnfinishedTasks();

			// This must be true before the thread starts, or run's while loop would end at once.
			this.m_bEnabled = true;

			// Each startup runs the dispatch loop in a new thread, so startup after shutdown on
			// the same object starts it again.
			new Thread(this, getName()).start();// 开始任务调度

			logger.info("Publish task dispatcher has been started!");
		} catch (Exception error) {
			// Any failure, including one from the status update, is logged and rethrown as
			// WCMException 1100. Collaborators created before the failure stay assigned.
			logger.error("Failed to startup the publish task dispatcher!", error);
			throw new WCMException(
					1100,
					I18NMessage.get(PublishTaskDispatcherImpl.class,
							"PublishTaskDispatcherImpl.label1", "启动发布任务调度者失败"),
					error);
		}
	}

	/**
	 * 加载上次未处理完的任务
	 * 
	 * @throws Exception
	 */
	private void loadUnfinishedTasks() throws Exception {
		// Each unfinished task goes through pushTaskRec, so it is both recorded and queued. The
		// fetched list is cleared in finally even when loading fails, and every error is rewrapped
		// with code 1100.
		PublishTasks denizens = null;
		Object it;
		try {
			logger.debug("to load unfinished publish tasks...");
			denizens = m_publishTaskMgr.getUnfinishedTasks();
			PublishTask task;
			for (int i = 0; i < denizens.size(); i++) {
				task = (PublishTask) denizens.getAt(i);
				pushTaskRec(task);
				logger.debug("OK to load unfinished publish task: [" + i
						+ "] Id=" + task.getId() + "; Title="
						+ task.getTitle());
			}
			logger.debug("All unfinished publish tasks have been loaded!");
		} catch (Exception error) {
			throw new WCMException(
					1100,
					"Failed to load the unfinished publish tasks!", error);
		} finally {
			if (denizens != null) {
				denizens.clear();
			}
		}
	}

	/**
	 * 更新未处理完成的任务
	 * 
	 * @throws Exception
	 */
	private void updateUnfinishedTasks() throws Exception {
		// A single statement rewrites every row whose TASKSTATUS is below 7 to 10. It runs during
		// startup, before the dispatch thread exists.
		DBManager dbmgr = DBManager.getDBManager();
		dbmgr.sqlExecuteUpdate(
				"update WCMPUBLISHTASK set TASKSTATUS=10 where TASKSTATUS<7");
	}

	/**
	 * 关闭任务调度器
	 */
	public void shutdown() {
		// When the loop thread is not running, shutdown does nothing, including the clear.
		if (this.m_bRunning == false)
			return;

		if (this.m_bSlaveNode) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("to shutdown ...");
		}

		// Clearing the flag first makes every wait loop in run stop at its next check. The
		// notifies that follow wake it immediately, instead of after the 400 ms timeout or never,
		// as with the untimed labor wait.
		this.m_bEnabled = false;

		synchronized (m_waitingQueue) {
			m_waitingQueue.notifyAll();// 放行，使其死亡
		}

		synchronized (m_laborResourceMgr) {
			m_laborResourceMgr.notifyAll();// 放行，使其死亡
		}

		try {
			cancelAllRunningTasks();
		} catch (Exception error) {
			logger.error("Failed to cancel all running tasks!", error);
		}

		// This must precede clear, which throws InternalError while m_bRunning is true. The loop
		// thread also resets it in its finally block.
		m_bRunning = false;

		clear();// 清空
		logger.info("Publish task dispatcher has been shut down.");
	}

	/**
	 * 任务分发线程的核心方法
	 */
	public void run() {
		// bOverloaded records that the last labor request had to wait, which triggers one extra
		// RUN_INTERVAL pause.
		boolean bOverloaded = false;
		TTaskRec taskrec = null;
		m_bRunning = true;

		try {
			// The system user is set on the dispatch thread's context before any task is handled.
			User user = User.getSystem();
			ContextHelper.setLoginUser(user);

			while (m_bEnabled) {
				// 从阻塞队列中获取待执行的任务（可能产生阻塞）
				synchronized (m_waitingQueue) {
					while (m_waitingQueue.isEmpty() && m_bEnabled) {
						try {
							// The timed wait makes the loop recheck m_bEnabled every 400 ms even
							// when no notify arrives.
							m_waitingQueue.wait(400);// 不空之前阻塞
						} catch (Exception ex) {
							try {
								sleep(RUN_INTERVAL);// 休息一下
							} catch (Exception inEx) {
							}
						}
					}// End of waiting-queue syncing
				}

				// m_bEnabled is rechecked after each blocking section, so a shutdown during a wait
				// exits without taking another task.
				if (!m_bEnabled)
					return;// 强制停止后即退出

				// 出队，若为空则继续等待
				taskrec = popTaskRec();
				// popTaskRec yields null when the queue gives no key, or when the key's record was
				// already removed by a cancel or a cleanup; the loop then waits again.
				if (taskrec == null)
					continue;

				// 获取劳力
				synchronized (m_laborResourceMgr) {
					// An applyForLabor result of 0 or less means no slot was granted. The wait
					// that follows has no timeout and returns only on a notifyAll on the manager's
					// monitor, from shutdown, freeDeadLock or elsewhere.
					while (m_bEnabled
							&& (m_laborResourceMgr.applyForLabor(1,
									taskrec.getPriority()) <= 0)) {
						try {
							bOverloaded = true;
							if (logger.isDebugEnabled()) {
								logger.debug("to wait for free labor ...");
							}
							m_laborResourceMgr.wait();// 阻塞，直到有空闲劳力
							if (logger.isDebugEnabled()) {
								logger.debug("awaked by free labor.");
							}
						} catch (Exception ex) {
							try {
								sleep(RUN_INTERVAL);
							} catch (Exception inEx) {
							}
						}
					}// End of labor syncing
				}

				if (!m_bEnabled) {
					return;// 强制停止后即退出
				}

				// After waiting for labor, the loop pauses for RUN_INTERVAL (100 ms by default)
				// before running the task.
				if (bOverloaded) {
					try {
						logger.debug("System is overloaded. Let me have a rest.");
						sleep(RUN_INTERVAL);
					} catch (Exception inEx) {
					}
					bOverloaded = false;
				}

				if (!m_bEnabled) {
					return;// 强制停止后即退出
				}

				// 运行任务
				runTask(taskrec);

			}// End of while
		} finally {
			m_bRunning = false;
		}
	}

	/**
	 * 放入任务记录
	 * 
	 * @param task
	 */
	private void pushTaskRec(PublishTask task) {
		// The boxed task id keys both the record map and the queue. Pushing the same id again
		// replaces its record and queues the id a second time.
		Integer key = new Integer(task.getId());
		synchronized (m_hTaskRecs) {
			m_hTaskRecs.put(key, new TTaskRec(task));
		}

		synchronized (m_waitingQueue) {
			// notifyAll wakes the dispatch loop if it is waiting for the queue to fill.
			m_waitingQueue.push(key);
			m_waitingQueue.notifyAll();
		}

		logger.debug("task[" + task.getId()
				+ "] is pushed into waiting queue(Total: "
				+ m_waitingQueue.size() + ")");
	}

	/**
	 * 出队
	 * 
	 * @return TTaskRec
	 */
	private TTaskRec popTaskRec() {
		synchronized (m_waitingQueue) {
			Object key = m_waitingQueue.pop();
			if (key == null)
				return null;
			return (TTaskRec) m_hTaskRecs.get(key);
		}
	}

	/**
	 * 执行任务
	 * 
	 * @param taskrec
	 *            任务实体记录
	 */
	private void runTask(TTaskRec taskrec) {
		// 创建工作线程
		PublishTaskWorker worker = new PublishTaskWorker(this);
		// When the pool's runIt returns false, the worker is started as a thread of its own.
		worker.setTask(taskrec.task);

		// 运行
		if (false == m_oThreadPool.runIt(worker))
			worker.start();
		// The worker is attached after it may already be running, so cancelTask0 can briefly see a
		// null worker for a started task; a task cancelled meanwhile is cancelled here.
		boolean bCancelled;
		// The map is compared by identity. A record removed by cancelTask0 or onWorkerCleanup, or
		// replaced by a new push of the same id, counts as cancelled.
		synchronized (m_hTaskRecs) {
			taskrec.worker = worker;
			bCancelled = m_hTaskRecs.get(new Integer(taskrec.task.getId())) != taskrec;
		}
		if (bCancelled) {
			worker.cancel();
		}

		logger.debug(": start to run task[" + taskrec.task.getId() + "]: "
				+ taskrec.task.getDesc());
	}

	/**
	 * 取消所有任务
	 */
	private void cancelAllRunningTasks() {
		PublishTaskWorker worker;
		TTaskRec taskrec;
		synchronized (m_hTaskRecs) {
			// Only records that already have a worker are cancelled. Queued tasks are simply
			// dropped when clear empties the map.
			for (Iterator it = m_hTaskRecs.entrySet().iterator(); it.hasNext();) {
				worker = (taskrec = (TTaskRec) ((Map.Entry) it.next()).getValue()).worker;
				if (worker == null)
					continue;
				worker.cancel();
			}
		}
	}

	/**
	 * 推送任务
	 * 
	 * @param task
	 *            待发布任务
	 */
	public void pushTask(PublishTask task) {
		// On a slave the task is dropped silently; only the master queues work.
		if (m_bSlaveNode)
			return;
		pushTaskRec(task);
	}

	/**
	 * 取消指定的发布任务
	 * 
	 * @param taskid
	 *            待取消的任务ID
	 */
	public boolean cancelTask(int taskid) throws WCMException {
		if (m_bSlaveNode) {
			try {
				IClusterMsgCenter msgCenter = (IClusterMsgCenter) DreamFactory
						.createObjectById("IClusterMsgCenter");
				// On a slave the cancel request goes out as a cluster message carrying the task
				// id. The method returns true without waiting for the outcome, and a send failure
				// becomes a WCMException.
				msgCenter.send(-1676813972, taskid, 3, null);
				return true;
			} catch (Exception e) {
				throw new WCMException("集群广播消息失败！", e);
			}
		}
		return cancelTask0(taskid);
	}

	/**
	 * 取消指定的发布任务
	 * 
	 * @param taskid
	 *            待取消的任务ID
	 */
	private boolean cancelTask0(int taskid) throws WCMException {
		TTaskRec tr = null;
		Integer key = new Integer(taskid);
		try {
			synchronized (m_hTaskRecs) {
				// The record is removed first, so runTask's identity check sees the cancellation
				// even when the worker is attached concurrently.
				tr = (TTaskRec) m_hTaskRecs.remove(key);
			}

			if (tr == null) {
				// An unknown id counts as success, so cancelling a finished or never-queued task
				// returns true.
				return true;// 不存在
			}

			PublishTaskWorker w = tr.worker;
			// A null worker means the task is still waiting, so its id is taken off the queue and
			// the loop never pops it. Otherwise the running worker is cancelled.
			if (w == null) {
				synchronized (m_waitingQueue) {
					m_waitingQueue.remove(key);
				}
			} else {
				w.cancel();
			}
		} catch (Exception ex) {
			// On failure the record is put back, so a later cancel can find it again. The error
			// message is built from localized parts around the id.
			if (tr != null) {
				synchronized (m_hTaskRecs) {
					m_hTaskRecs.put(key, tr);
				}
			}
			throw new WCMException(
					225,
					I18NMessage.get(PublishTaskDispatcherImpl.class,
							"PublishTaskDispatcherImpl.label2", "取消发布任务[ID=")
							+ taskid
							+ I18NMessage.get(PublishTaskDispatcherImpl.class,
									"PublishTaskDispatcherImpl.label3", "]失败"),
					ex);
		} finally {
			tr = null;
		}

		return true;
	}

	/**
	 * 监听任务启动
	 * 
	 * @param w
	 */
	void onWorkerStartup(PublishTaskWorker w) {
		// Null workers, null tasks and ids of 0 or less are ignored, since they have no usable
		// key.
		if (w == null)
			return;

		PublishTask task = w.getTask();
		if (task == null)
			return;

		int taskid = task.getId();
		if (taskid <= 0)
			return;

		// m_hRunningWorkers is guarded by this object's monitor, while m_hTaskRecs has its own
		// lock. getRunningWorker reads it without either lock.
		synchronized (this) {
			m_hRunningWorkers.put(new Integer(taskid), w);
		}
	}

	/**
	 * 监听任务清除
	 * 
	 * @param w
	 */
	void onWorkerCleanup(PublishTaskWorker w) {
		if (w == null)
			return;

		PublishTask task = w.getTask();
		if (task == null)
			return;

		int taskid = task.getId();
		if (taskid <= 0)
			return;

		Integer key = new Integer(taskid);
		synchronized (this) {
			m_hRunningWorkers.remove(key);
		}

		// Removing the record ends the dispatcher's bookkeeping for the task, so a later
		// cancelTask0 finds nothing and returns true.
		synchronized (m_hTaskRecs) {
			m_hTaskRecs.remove(key);
		}
	}

	/**
	 * 获取运行中的任务Worker
	 * 
	 * @param taskid
	 *            任务ID
	 * @return PublishTaskWorker
	 */
	public PublishTaskWorker getRunningWorker(int taskid) {
		if (m_bSlaveNode)
			return null;
		return ((PublishTaskWorker) m_hRunningWorkers.get(new Integer(taskid)));
	}

	/**
	 * 获取指定任务的所有进度监控器
	 * 
	 * @param taskid
	 *            任务ID
	 * @return Iterator 进度监控器迭代器
	 */
	public Iterator getRunningMonitors(int taskid) {
		// The result is null when no worker is registered for the id, or on a slave node.
		PublishTaskWorker w = getRunningWorker(taskid);
		if (w != null) {
			return w.allProgressMonitor();
		}
		return null;
	}

	/**
	 * 获取正在运行的发布任务实体
	 * 
	 * @param taskid
	 *            任务ID
	 * @return PublishTask 发布任务实体
	 * @see PublishTask
	 */
	public PublishTask getRunningTask(int taskid) {
		return null;
	}

	/**
	 * 获取正在运行的发布任务实体集合
	 * 
	 * @return Iterator 发布任务实体集合迭代器
	 * @see PublishTask
	 */
	public Iterator getRunningTasks() {
		return null;
	}

	/**
	 * 获取指定的任务运行期环境实体
	 * 
	 * @param taskId
	 *            任务ID
	 * @return PublishTaskRuntime 任务的运行时环境实体
	 * @see PublishTaskRuntime
	 */
	public PublishTaskRuntime getTaskRuntime(int taskId) {
		return null;
	}

	/**
	 * 暂停指定的发布任务
	 * 
	 * @param taskId
	 *            待暂停的任务ID
	 * @return boolean 是否成功暂停指定的发布任务
	 */
	public boolean pauseTask(int taskId) throws WCMException {
		return false;
	}

	/**
	 * 恢复暂停的发布任务
	 * 
	 * @param taskId
	 *            待恢复的发布任务ID
	 * @return boolean 是否成功恢复指定的任务
	 */
	public boolean resumeTask(int taskId) throws WCMException {
		return false;
	}

	/**
	 * 更改指定发布任务的优先级
	 * 
	 * @param taskId
	 *            待修改优先级的任务ID
	 * @param priority
	 *            待修改的优先级
	 * @return boolean 是否成功修改指定任务的优先级
	 */
	public boolean changeTaskPriority(int taskId, int priority) {
		return false;
	}

	@Override
	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		// Every added object is treated as a PublishTask and enters dispatch through pushTask, so
		// a slave ignores it.
		this.pushTask((PublishTask) obj);
	}

	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException {
		if (m_bSlaveNode)
			return;
		// A deletion cancels locally through cancelTask0 and never forwards to the cluster; a
		// slave returns before reaching this call.
		this.cancelTask0(obj.getId());
	}
}// End of PublishTaskDispatcherImpl
