/*
 * Runs a single dispatch thread that takes publish tasks from a waiting queue and hands each one
 * to a worker, throttled by a labor resource manager that grants labor by task priority. Tasks
 * enter through pushTask or notifyOnAddObj, which store a record in m_hTaskRecs keyed by task id
 * and push that id onto the queue. The loop in run pops ids, waits until labor is granted, and
 * runTask starts a PublishTaskWorker. Workers report back through onWorkerStartup and
 * onWorkerCleanup, which maintain m_hRunningWorkers and drop the task record. startup must come
 * first because it creates all containers and helpers; on a cluster slave node it stops early,
 * pushes are ignored and cancellations are forwarded as cluster messages.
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

import org.apache.log4j.Logger;
import org.aton.container.ContainerUtil;
import org.aton.container.IClearable;
import org.aton.container.IQueue;

/**
 * Description: 发布任务调度者实现
 */
public class PublishTaskDispatcherImpl extends Thread implements IPublishTaskDispatcher, IClearable, IObjectLCListenerOnAdd , IObjectLCListenerOnDel{

	
	/**
	 * 启动时是否从数据库装载未完成任务（否则只更新其状态）
	 */
	private static final boolean LOAD_UNFINISH_TASK = false;
	
	private Logger logger = Logger.getLogger(PublishTaskDispatcherImpl.class.getName());
	
	/**	 * waiting interval in milliseconds	 */	
	public static int RUN_INTERVAL = 100;

	/**	 * to run the task
	 */	
	private ThreadPool m_oThreadPool;

	/**	 * 发布任务管理器	 */	
	private IPublishTaskMgr m_publishTaskMgr = null;
	
	/**	 * 所有任务记录	 */
	private java.util.HashMap m_hTaskRecs = null;	

	/**	 * 正在运行的工作者	 */
	private java.util.HashMap m_hRunningWorkers = null;

	/**	 * 等待队列
	 */	
	private IQueue m_waitingQueue = null;

	/**	 * 劳力资源管理器	 */	
	private ILaborResourceMgr m_laborResourceMgr = null;

	/**	 * 使能：是否可用	 */
	private boolean m_bEnabled = false;
	
	/**	 * 运行状态	 */
	private boolean m_bRunning = false;

	/**	 * 是否从节点	 */
	private boolean m_bSlaveNode = false;

    /**
     * 内部使用的TTaskRec
     */
    private class TTaskRec implements IClearable
    {
        public PublishTask task;
        /**
         * Null until runTask assigns the started worker, which lets cancelTask0 tell a queued task
         * from a running one.
         */
        public PublishTaskWorker worker;

        public TTaskRec(PublishTask _task, PublishTaskWorker _worker)
        {
            task = _task;
            worker = _worker;
        }

        public TTaskRec(PublishTask _task)
        {
            task = _task;
            worker = null;
        }

        public int getPriority()
        {
            return task.getPriority();
        }

        public void clear()
        {
            task = null;
            worker = null;
        }
    }

	public boolean isRunning()
	{
		return m_bRunning;
	}

	/**
	 * 为重新加载配置而清理
	 */
	public synchronized void clear()
	{
		// Clearing is refused while the dispatch loop is active. Each monitor is notified before
		// being emptied so that threads waiting on it wake up and recheck their conditions.
		if (m_bRunning)	
		{
			throw new InternalError("Task dispatcher can not be cleared when running!");
		}
		if (m_waitingQueue != null)
		{
			synchronized(m_waitingQueue)
			{
				m_waitingQueue.notifyAll();
			}
			m_waitingQueue.clear();
		}
		if (m_laborResourceMgr != null)
		{
			synchronized(m_laborResourceMgr)
			{
				m_laborResourceMgr.notifyAll();
			}
			m_laborResourceMgr.clear();
		}

		if (m_hTaskRecs != null)		
		{
			ContainerUtil.clearContainer(m_hTaskRecs);
		}

		if (m_hRunningWorkers != null)
		{
			ContainerUtil.clearContainer(m_hRunningWorkers);
		}
	}

	/**
	 * to free from deadlock
	 */
	public void freeDeadLock()
	{
		if (m_waitingQueue != null)
		{
			synchronized(m_waitingQueue)
			{
				m_waitingQueue.notifyAll();
			}
		}

		if (m_laborResourceMgr != null)
		{
			synchronized(m_laborResourceMgr)
			{
				m_laborResourceMgr.notifyAll();
			}
		}
	}
	
	/** * to start me * @throws WCMException */	
	public synchronized void startup() throws WCMException
	{
		// Startup does nothing while the loop runs; because each helper is created only when still
		// null, a retry after a failed startup reuses what was already built.
		if(m_bRunning) 
			return;

		ClusterConfig config = ClusterConfigHelper.getConfig();

		// A slave is a node with clustering enabled that is not the master; it returns with every
		// container left null.
		m_bSlaveNode = config.isEnabled() && !config.isMaster();

		if (m_bSlaveNode) 
			return;
		
		try
		{
			if(m_hTaskRecs == null) m_hTaskRecs = new HashMap();
			if(m_hRunningWorkers == null) m_hRunningWorkers = new HashMap();

			if(m_waitingQueue == null)
				m_waitingQueue = (IQueue)DreamFactory.createObjectById("IQueue.Publish");
			
			LaborResourceConfig laorConfig = PublishServerConfigMapper.getLaborResourceConfig();

			if(m_laborResourceMgr == null) {
				m_laborResourceMgr = (ILaborResourceMgr)DreamFactory.createObjectById("ILaborResourceMgr.Publish");
				m_laborResourceMgr.configure(laorConfig);
			}

			if (m_oThreadPool == null)
			{
				m_oThreadPool = (ThreadPool)DreamFactory.createObjectById("PublishThreadPool");
				// The pool is sized to the sum of the high- and low-priority labor maxima, so it
				// can hold one thread for every labor the manager can grant.
				m_oThreadPool.startup(laorConfig.getHighPriorityLaborsMax() +
									   laorConfig.getLowPriorityLaborsMax());
			}

			if(m_publishTaskMgr == null)
			{
				m_publishTaskMgr = (IPublishTaskMgr)DreamFactory.createObjectById("IPublishTaskMgr");
			}

			// With LOAD_UNFINISH_TASK false, stored tasks are not queued again; only their status
			// rows are rewritten.
			if(LOAD_UNFINISH_TASK)
				loadUnfinishedTasks();
			else
				updateUnfinishedTasks();
			// Must be set before the thread starts, or the loop in run would exit at once.
			m_bEnabled = true;
			
			// A new Thread wraps this object under the same name, and run executes on that wrapper
			// thread rather than by starting this instance.
			new Thread(this, getName()).start();

			logger.info("Publish task dispatcher has been started!");
		}
		catch (Exception ex)
		{
			logger.error("Failed to startup the publish task dispatcher!",ex);
			throw new WCMException(1100,I18NMessage.get(PublishTaskDispatcherImpl.class, "PublishTaskDispatcherImpl.label1", "启动发布任务调度者失败"),ex);
		}
	}

	/**
	 * 装载未尽任务	 */
	private void loadUnfinishedTasks() throws Exception
	{
		PublishTasks tasks = null;
		PublishTask aTask = null;
		
		try
		{
			logger.debug("to load unfinished publish tasks...");
	        
			tasks = m_publishTaskMgr.getUnfinishedTasks();

			for(int i=0; i<tasks.size(); i++)
			{
				aTask = (PublishTask)tasks.getAt(i);
				pushTaskRec(aTask);

				logger.debug("OK to load unfinished publish task: [" + i + "] Id=" + aTask.getId() + 
						"; Title=" + aTask.getTitle());
			}
			logger.debug("All unfinished publish tasks have been loaded!");
		}
		catch(Exception ex)
		{
			throw new WCMException(1100, 
				"Failed to load the unfinished publish tasks!",
				ex);			
		}
		finally
		{
			// The fetched list is cleared in every case, including when pushing a task fails.
			if(tasks != null)
				tasks.clear();
		}
	}
	
	/**
	 * 更新未尽任务状态，使它们不在执行中而显示出来
	 */
	private void updateUnfinishedTasks() throws Exception
	{
		// Rewrites every row whose status is below 7 to status 10 in one statement.
		final String SQL_UPDATE_TASK = "update WCMPUBLISHTASK set TASKSTATUS=10 where TASKSTATUS<7";
		DBManager.getDBManager().sqlExecuteUpdate(SQL_UPDATE_TASK);
	}

	/**
	 * 关闭	 */
	public void shutdown()
	{		
		// Shutdown does nothing until the loop thread has set m_bRunning, so a call made right
		// after startup can be ignored.
		if (!m_bRunning)
		{
			return;
		}

		if (m_bSlaveNode)
		{
			return;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("to shutdown ...");
		}


		// The flag is cleared before notifying, so any thread woken from either wait rechecks the
		// condition, sees false and leaves.
		m_bEnabled = false;

			synchronized (m_waitingQueue)
			{
				m_waitingQueue.notifyAll();
			}
			synchronized (m_laborResourceMgr)
			{
				m_laborResourceMgr.notifyAll();
			}
		
		try
		{
			cancelAllRunningTasks();
		}
		catch (Exception ex)
		{
			logger.error("Failed to cancel all running tasks!", ex);
		}

		// Reset before clear, which throws InternalError while this flag is true.
		m_bRunning = false;

		clear();

		logger.info("Publish task dispatcher has been shut down.");
	}

	/**
	 * 不断调度运行，运行前请确认调度者没下班	 */
	public void run()
	{
		//throttling
		boolean bOverloaded = false;

		m_bRunning = true;

		try
		{
			//run as the system user
			ContextHelper.setLoginUser(User.getSystem());
			
			//dispatch loop
			while(m_bEnabled)
			{
				//fetch tasks from waiting queue
				synchronized(m_waitingQueue)
				{		
					// The 400 ms timed wait makes the loop recheck m_bEnabled even when no notify
					// arrives.
					while (m_waitingQueue.isEmpty() && m_bEnabled)
					{
						try
						{
							m_waitingQueue.wait(400);//wait for 400 milliseconds
						}
						catch (Exception ex)
						{
							try { Thread.sleep(RUN_INTERVAL); } catch (Exception _ex) {}
						}
					}
				}

				if (!m_bEnabled)
				{
					return;
				}

				// Null when the queue yields no key or the record was removed after queueing, e.g.
				// a task cancelled while it waited.
				TTaskRec taskRec = popTaskRec();

				if (taskRec == null)
				{
					continue;
				}

				//traffic control to avoid system overloading
				synchronized(m_laborResourceMgr)
				{
					// A result of 0 or less means no labor was granted. The untimed wait depends
					// on a notifyAll on the manager, such as the ones issued by shutdown, clear
					// and freeDeadLock.
					while (m_bEnabled && m_laborResourceMgr.applyForLabor(1,taskRec.getPriority()) <= 0)
					{
						try
						{
                            bOverloaded = true;
                            logger.debug("to wait for free labor ...");
                            m_laborResourceMgr.wait();
                            logger.debug("awaked by free labor.");
						}
						catch (Exception ex)
						{
							try { Thread.sleep(RUN_INTERVAL); } catch (Exception _ex) {}
						}
					}
				}

				if (!m_bEnabled)
				{
					return;
				}

				// After having waited for labor, the loop pauses for RUN_INTERVAL once more before
				// dispatching.
				if (bOverloaded)
				{
					bOverloaded = false;

					try
					{
						logger.debug("System is overloaded. Let me have a rest.");

						//sleep for a while
						Thread.sleep(RUN_INTERVAL);
					}
					catch (Exception ex)
					{
					}
				}

				if (!m_bEnabled)
				{
					return;
				}

				//start to run the task
				runTask(taskRec);
			}
		}
		finally
		{
			// Clears the running flag on every exit path, including returns and exceptions.
			m_bRunning  = false;
		}
	}

	/**
	 * 压入任务记录 并 放置等待队列中	 */
	private void pushTaskRec(PublishTask _task)
	{
		// The same Integer key is used for the map and the queue so that lookups match; pushing a
		// task id that is already present replaces its record.
		Integer key = new Integer(_task.getId());

		synchronized(m_hTaskRecs)
		{
			m_hTaskRecs.put(key, new TTaskRec(_task));
		}

		synchronized(m_waitingQueue)
		{
			m_waitingQueue.push(key);
			// Wakes the dispatch loop from its timed wait on the queue.
			m_waitingQueue.notifyAll();
		}

		logger.debug("task[" + _task.getId() + "] is pushed into waiting queue(Total: " + 
			m_waitingQueue.size() + ")");
	}

	/**
	 * 弹出任务记录	 */
	private TTaskRec popTaskRec()
	{				
		synchronized(m_waitingQueue)
		{
			Object key = m_waitingQueue.pop();
			
			if(key == null)
				return null;
           
			return (TTaskRec)m_hTaskRecs.get(key);
		}
	}

	/**
	 * 运行任务	 */
	private void runTask(TTaskRec _taskRec)
	{
		PublishTaskWorker worker = new PublishTaskWorker(this);
		worker.setTask(_taskRec.task);
		// When the pool does not accept the worker, the worker is started by its own start method.
		if (!m_oThreadPool.runIt(worker))
        {
            worker.start();
        }
		
		boolean bCancelled;
		// Assigning the worker and checking the entry under the map lock catches a cancellation
		// that came after the pop. In that case cancelTask0 found no worker and only removed the
		// queue key, so the entry no longer matches and the new worker is cancelled here.
		synchronized(m_hTaskRecs)
		{
			_taskRec.worker = worker;
			bCancelled = m_hTaskRecs.get(new Integer(_taskRec.task.getId())) != _taskRec;
		}
		if (bCancelled)
		{
			worker.cancel();
		}
		logger.debug(": start to run task[" + _taskRec.task.getId() + "]: " + _taskRec.task.getDesc());
	}

	/**
	 * 取消所有运行中的任务	 */
	private void cancelAllRunningTasks()
	{
		// Cancels every record that already has a worker; records still in the queue keep a null
		// worker and are skipped.
		Iterator itr = m_hTaskRecs.entrySet().iterator();

		while(itr.hasNext())
		{
            TTaskRec taskRec = (TTaskRec)((Map.Entry)itr.next()).getValue();

			PublishTaskWorker worker = taskRec.worker;

			if(worker != null)
			{
				worker.cancel();
			}
		}        
	}

	/**
	 * 添加任务到等待队列中等待调度执行	 */
	public void pushTask(PublishTask _task)
	{		
		if (m_bSlaveNode)
		{
			return;
		}

		pushTaskRec(_task);
	}

	/**
	 * 取消任务	 */
	public boolean cancelTask(int _nTaskId) throws WCMException
	{
		if(m_bSlaveNode)
		{
			try 
			{
				IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
				// The task id is sent to the cluster and true is returned without waiting for the
				// outcome.
				clusterMsgCenter.send(-1676813972, _nTaskId, 3, null);
			} 
			catch (Exception e) {
				throw new WCMException("集群广播消息失败！", e);
			}
			return true;
		}
		else
			return cancelTask0(_nTaskId);
	}

	private boolean cancelTask0(int _nTaskId) throws WCMException
	{
		TTaskRec taskRec = null;
		Integer key = new Integer(_nTaskId);

		try
		{
			synchronized(m_hTaskRecs)
			{
				// Removing the record first is what makes the identity check in runTask see the
				// cancellation.
				taskRec = (TTaskRec)m_hTaskRecs.remove(key);
			}

			// An unknown id, or one that was already cancelled or finished, counts as success.
			if(taskRec == null)
				return true;

			PublishTaskWorker worker = taskRec.worker;
			
			// A null worker means the task has not been started, so only its queue key is removed;
			// the check in runTask covers a record that was popped but not yet started.
			if (worker == null)
			{   //可能已取消了，或还在队列中
			    synchronized(m_waitingQueue)
	            {
	                m_waitingQueue.remove(key);
	            }
			}
			else
				worker.cancel();
		}
		catch(Exception ex)
		{
			//恢复任务记录
			if(taskRec != null) 
			{
				// If cancelling fails, the record is put back so that the task stays tracked, and
				// the error is raised with code 225.
				synchronized(m_hTaskRecs)
				{
					m_hTaskRecs.put(key, taskRec);
				}
			}

			throw new WCMException(225,I18NMessage.get(PublishTaskDispatcherImpl.class, "PublishTaskDispatcherImpl.label2", "取消发布任务[ID=") + _nTaskId + I18NMessage.get(PublishTaskDispatcherImpl.class, "PublishTaskDispatcherImpl.label3", "]失败"),ex);

		}

		//release
		taskRec = null;

		return true;
	}

	/**
	 * (for worker) on worker startup	 */
	void onWorkerStartup(PublishTaskWorker worker)
	{
		if (worker == null)
		{
			return;
		}

		PublishTask task = worker.getTask();

		if (task == null)
		{
			return;
		}

		// Ids of zero or less are not tracked as running.
		if (task.getId() <= 0)
		{
			return;
		}

		synchronized(this)
		{
			// Locks this dispatcher, the same lock held by the synchronized methods startup and
			// clear.
			m_hRunningWorkers.put(new Integer(task.getId()), worker);
		}
	}

	/**
	 * (for worker) on worker cleanup	 */
	void onWorkerCleanup(PublishTaskWorker worker)
	{
		if (worker == null)
		{
			return;
		}

		PublishTask task = worker.getTask();

		if (task == null)
		{
			return;
		}

		if (task.getId() <= 0)
		{
			return;
		}

		Integer key = new Integer(task.getId());

		synchronized(this)
		{
			m_hRunningWorkers.remove(key);
		}
		synchronized(m_hTaskRecs)
		{
			// The task record is dropped as well, so a finished task is no longer known to the
			// dispatcher.
			m_hTaskRecs.remove(key);
		}
	}

	public PublishTask getRunningTask(int iTaskID)
	{
		return null;
	}

	public Iterator getRunningTasks()
	{
		return null;
	}

	public PublishTaskRuntime getTaskRuntime(int iTaskID)
	{
		return null;
	}
	
	/**
     * 获取特定的正在执行的工作者     * @param iTaskID	 * @return PublishTaskWorker	 */
	public PublishTaskWorker getRunningWorker(int iTaskID)  
	{
		if(m_bSlaveNode)
		{
			return null;
		}

		return (PublishTaskWorker)m_hRunningWorkers.get(new Integer(iTaskID));
	}

	public Iterator getRunningMonitors(int iTaskID)
	{
		PublishTaskWorker worker = getRunningWorker(iTaskID);
		// Null when this is a slave node or no worker is running for the id.
		if (worker != null)
			return 	worker.allProgressMonitor();

		return null;
	}

	/**
	 * 暂停任务	 */
	public boolean pauseTask(int iTaskID) throws WCMException 
	{
        return false;
	}

	/**
     * 重启任务	 */
	public boolean resumeTask(int iTaskID) throws WCMException 
	{
        return false;
	}

	public boolean changeTaskPriority(int iTask, int iPriority) 
	{
        return false;
	}

	/* (non-Javadoc)
	 * @see IObjectLCListenerOnDel#notifyOnDelObj(BaseObj, int)
	 */
	public void notifyOnDelObj(BaseObj objDeleted, int eventType) throws WCMException 
	{
		if(m_bSlaveNode)
			return;

		// Deleting a task object cancels it locally through cancelTask0, without forwarding it to
		// the cluster.
		cancelTask0(objDeleted.getId());        
	}

	/* (non-Javadoc)
	 * @see IObjectLCListenerOnAdd#notifyOnAddObj(BaseObj)
	 */
	public void notifyOnAddObj(BaseObj objAdded) throws WCMException
	{  
		// The added object is cast to PublishTask; on a slave node pushTask ignores it.
		pushTask((PublishTask)objAdded);        
	}
}
