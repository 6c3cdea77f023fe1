/*
 * Runs a daemon dispatcher thread that keeps pending publish tasks in four priority queues and
 * hands each one to a TaskWorker on a ThreadPool. pushTask rejects duplicate task ids through
 * m_oAllTasks and parks status-12 tasks in m_oPauseTasks. It appends every other task to the queue
 * for its priority, then signals through notifyNewTask. run() sleeps in waitForNewTask and then
 * drains the realtime, high, normal and low queues in that order. Each queue entry is a Node,
 * which is both a link in a sentinel-based circular list and the PublishTaskRuntime given to the
 * worker.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.infra.common.WCMException;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 方案：
 *
 * 每次有新的任务需要发布，就立刻检查当前线程是否已经繁忙，
 * 
 * 
 */
public class TaskDispatcher extends Thread implements IPublishTaskDispatcher, IClearable {

	private static final Logger s_logger = Logger.getLogger(TaskDispatcher.class);

	private boolean 				m_zRunning;
	private boolean 				m_zWaiting;

	private ThreadPool 				m_oThreadPool;

	/**
	 * Set by notifyNewTask and cleared by waitForNewTask. A push that arrives while run() is
	 * draining queues leaves it true, so the next waitForNewTask skips wait() and the task is
	 * still handled.
	 */
	private boolean 				m_zNewTask;

	/**
	 * Maps the boxed task id to its Node; pushTask uses it to drop a second push of the same id.
	 */
	private Hashtable 				m_oAllTasks = new Hashtable();
	private Hashtable 				m_oPauseTasks = new Hashtable();
	private List					m_oWaitingRealtime = new List();
	private List					m_oWaitingHigh = new List();
	private List					m_oWaitingNormal = new List();
	private List					m_oWaitingLow = new List();

	public TaskDispatcher() {
		setName("PublishTaskDispatcher");
		setDaemon(true);
	}

	public boolean isRunning() {
		return m_zRunning;
	}

	@Override
	public void run() {
		// One pass waits once, then drains the queues strictly from highest to lowest. A high task
		// pushed while the low queue is draining is run on the next pass, which starts without
		// waiting because m_zNewTask is set.
		while (m_zRunning) {
			// 等待新任务
			waitForNewTask();

			// 处理即时发布任务
			doRealtimeTasks();
			doWaitingTasks(m_oWaitingHigh);
			doWaitingTasks(m_oWaitingNormal);
			doWaitingTasks(m_oWaitingLow);

		}
	}

	private TaskWorker  newWorker() {
		return new TaskWorker();
	}

	/**
	 * Each task gets a fresh TaskWorker bound to its Node; the boolean returned by runIt is
	 * discarded.
	 */
	private void runTask(Node _node) {
		TaskWorker oWorker = newWorker();
		oWorker.setTaskRuntime(_node);
		m_oThreadPool.runIt(oWorker);
	}

	/**
	 * With no idle worker, a realtime task first calls interruptTasks and then blocks in
	 * waitForWorker before it is run.
	 */
	private void doRealtimeTasks() {
		for (Node oNode = m_oWaitingRealtime.get(); oNode != null; oNode = m_oWaitingRealtime.get()) {
			if (m_oThreadPool.getIdleCount() > 0) {
				runTask(oNode);
			} else {
				interruptTasks();
				// 已满, 等待空闲, 然后发布新的
				m_oThreadPool.waitForWorker();
				runTask(oNode);
			}
		}
	}
	
	/**
	 * Blocks only while the pool reports no idle worker; waitForWorker returns at once if the pool
	 * can still create workers.
	 */
	private void doWaitingTasks(List _list) {
		for (Node oNode = _list.get(); oNode != null; oNode = _list.get()) {
			if (m_oThreadPool.getIdleCount() == 0) {
				m_oThreadPool.waitForWorker();
			}
			runTask(oNode);
		}
	}

	private void interruptTasks() {
	}

	@Override
	public void startup() throws WCMException {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void clear() {
		if (m_zRunning) {
			throw new IllegalStateException("Task dispatcher can not be cleared when running!");
		}
	}

	private Node newChainNode() {
		return new Node();
	}

	/**
	 * Waits only when no task was flagged since the last call. Any Throwable from wait(),
	 * including an interrupt, is swallowed, so the loop always continues.
	 */
	private synchronized void waitForNewTask() {
		m_zWaiting = true;
		try {
			if (!m_zNewTask) {
				wait();
			}
		} catch (Throwable _tw) {
		}
		m_zNewTask = false;
		m_zWaiting = false;
	}

	/**
	 * A task pushed while the dispatcher is busy sends no notify; it is picked up before the
	 * dispatcher waits again.
	 */
	private synchronized void notifyNewTask() {
		m_zNewTask = true;
		if (m_zWaiting) {
			try {
				notify();
			} catch (Exception _tw) {
			}
		}
	}

	@Override
	public void pushTask(PublishTask _task) throws WCMException {
		if (_task == null) {
			return;
		}
		Node tasNode = null;
		Integer oKey = new Integer(_task.getId());
		// The duplicate check and the insert into m_oAllTasks share one monitor, so two concurrent
		// pushes of the same id cannot both be queued.
		synchronized (this) {
			if (m_oAllTasks.containsKey(oKey)) {
				return;
			}
			tasNode = newChainNode();
			tasNode.setPublishTask(_task);
			tasNode.setTaskContext(null);
			// TODO: 控制最大数量, 不要塞入过多的等待发布任务
			m_oAllTasks.put(oKey, tasNode);
			
			// 暂停状态的任务
			if (_task.getStatus() == 12) {
				m_oPauseTasks.put(oKey, _task);
				return;
			
			}
		}
		// Runs outside the dispatcher lock; List.put locks the list itself. Priority 1 goes to
		// low, 5 to normal, 9 to high and 13 to realtime. Any other value stays in m_oAllTasks,
		// goes on no queue, and still triggers notifyNewTask.
		switch (_task.getPriority()) {	
			case 1:
				m_oWaitingLow.put(tasNode);
				break;
			case 5:
				m_oWaitingNormal.put(tasNode);
				break;
			case 9:
				m_oWaitingHigh.put(tasNode);
				break;
			case 13:
				m_oWaitingRealtime.put(tasNode);
				break;
		}
		notifyNewTask();
		s_logger.debug("task[" + _task.getId() + "] is pushed into TaskDispatcher.");
	}

	@Override
	public PublishTaskRuntime getTaskRuntime(int _nTaskId) {
		return null;
	}

	@Override
	public PublishTask getRunningTask(int _nTask) {
		return null;
	}

	@Override
	public boolean pauseTask(int _nTask) throws WCMException {
		return false;
	}

	@Override
	public boolean resumeTask(int _nTask) throws WCMException {
		return false;
	}

	@Override
	public boolean changeTaskPriority(int _nTask, int _nPriority) {
		return false;
	}

	@Override
	public boolean cancelTask(int _nTask) throws WCMException {
		return false;
	}

	@Override
	public Iterator getRunningTasks() {
		return null;
	}

	/**
	 * m_list points to the list a node is linked into and is null while the node is unlinked; null
	 * m_next and m_prev mark an unlinked node.
	 */
	class Node extends PublishTaskRuntime {
		List m_list;

		Node m_next = null;

		Node m_prev = null;

		public Node() {
		}

		// 工具函数
		public boolean cutFromList() {
			if (m_list == null) { // 由于非线程安全, 会有一些差异
				return false;
			}
			return m_list.cut(this);
		}
	}

	/**
	 * Circular doubly linked FIFO around the sentinel m_pole: m_pole.m_next is the head,
	 * m_pole.m_prev is the tail, and an empty list has the pole linked to itself.
	 */
	class List {
		private Node	m_pole;

		private int		m_size	= 0;

		public List() {
			m_pole = new Node();
			m_pole.m_next = m_pole;
			m_pole.m_prev = m_pole;
		}

		public synchronized boolean cut(Node _node) {
			if (m_size == 0) {
				return false;
			}
			// Unlinked nodes have null links, so cutting a node twice returns false the second
			// time.
			if (_node.m_next == null || _node.m_prev == null) {
				return false;
			}
			// 剪切
			_node.m_next.m_prev = _node.m_prev;
			_node.m_prev.m_next = _node.m_next;
			_node.m_prev = null;
			_node.m_next = null;
			_node.m_list = null;
			m_size--;
			return true;
		}

		/**
		 * Removes from the head, that is, the oldest put. After put(A) then put(B), get returns A,
		 * then B, then null.
		 */
		public synchronized Node get() {
			if (m_size == 0) {
				return null;
			}
			Node match = m_pole.m_next;
			// 剪切
			match.m_prev.m_next = match.m_next;
			match.m_next.m_prev = match.m_prev;
			match.m_prev = null;
			match.m_next = null;
			match.m_list = null;
			m_size--;
			return match;
		}

		public synchronized void put(Node _node) {
			// 如果不是空闲节点, 则错误
			if (_node.m_next != null || _node.m_prev != null) {
				return;
			}
			Node tail = m_pole.m_prev;
			// 连接到链表
			tail.m_next = _node;
			_node.m_list = this;
			_node.m_next = m_pole;
			_node.m_prev = tail;
			m_pole.m_prev = _node;
			m_size++;
		}

		/**
		 * peek and size read without taking the list lock.
		 */
		public Node peek() {
			if (m_size == 0) {
				return null;
			}
			return m_pole.m_next;
		}

		public int size() {
			return m_size;
		}

		/**
		 * Walks from the pole through each node and stops on returning to the pole; remove() does
		 * nothing.
		 */
		public Iterator values() {
			return new Iterator() {
				Node m_peek	= m_pole;

				@Override
				public boolean hasNext() {
					return m_peek.m_next != m_pole;
				}

				@Override
				public Object next() {
					m_peek = m_peek.m_next;
					return m_peek;
				}

				@Override
				public void remove() {
				}
			};
		}
	}

}
