/*
 * Queues publish tasks into four priority chains and hands them from one daemon thread to a pool
 * of worker threads. pushTask records each task id once in a table and puts a paused task (status
 * 12) in a pause table. Otherwise it appends the task's node to the chain for its priority and
 * wakes the dispatcher. Each pass of run waits for that signal, then drains the realtime, high,
 * normal and low chains in that order. Each node goes to a new TaskWorker on the thread pool,
 * waiting for an idle pool thread when none is free. Chains are circular doubly linked lists
 * around an empty sentinel node, and each node records its chain so it can unlink itself.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.infra.common.WCMException;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * <p>Title: TaskDispatcher </p>
 * <p>Description: 具体的TaskDispatcher实现，在TaskDispatcher中维护四个优先级等待链以及一个线程池</p>
 *
 */
public class TaskDispatcher extends Thread implements IPublishTaskDispatcher, IClearable {
	/**
	* Class Description: 链表中的节点, 用于描述抽象任务信息
	*
	*/
	class Node extends PublishTaskRuntime{
		// 任务项所在的链表
		List m_list;
		// 链表中的下一节点
		Node m_next = null;
		// 链表中的前一节点
		Node m_prev = null;

		/**
		 * 默认构造
		 */
		public Node() {
		}
		
		/**
		 * 从所在链表中删除此节点
		 * @return 当且仅当成功删除时返回true
		 */
		public boolean cutFromList() {
			// A node that was never put, or was already taken by get or cut, has a null chain, so
			// there is nothing to remove and false is returned.
			if (m_list == null) {
				return false;
			}
			return m_list.cut(this);
		}
	}
	/**
	 * Class Description: 默认实现的抽象任务链表, 用于链接抽象任务的信息
	 */
	class List {
		// 任务链表的支点, 支点内不包含任何数据，作为链表的头和尾
		private Node m_pole;
		// 当前链表的长度               
		private int m_size = 0;

		/**
		 * 默认构造
		 */
		public List() {
			// The sentinel links to itself both ways, so put, get and cut always find a neighbour
			// and need no null checks; after one put, pole.next and pole.prev are both that node.
			m_pole = new Node();
			m_pole.m_next = m_pole;
			m_pole.m_prev = m_pole;
		}

		/**
		 * 从链表中删除指定的抽象任务
		 * @param aTask 需要删除的抽象任务
		 * @return 当且仅当成功删除时返回true
		 */
		public synchronized boolean cut(Node aTask) {
			if (m_size == 0)
				return false;
			// Unlinked nodes have null links, so cutting a node a second time returns false
			// instead of corrupting the chain.
			if (aTask.m_next == null || aTask.m_prev == null)
				return false;
			// 从链表中删除此节点
			aTask.m_next.m_prev = aTask.m_prev;
			aTask.m_prev.m_next = aTask.m_next;
			// Clearing the links and the chain marks the node as free, which is what put checks
			// before accepting it again.
			aTask.m_prev = null;
			aTask.m_next = null;
			aTask.m_list = null;
			m_size--;
			return true;
		}

		/**
		 * 从链表头中取出一个抽象任务
		 * @return 返回取出的抽象任务，如果链表为空返回null
		 */
		public synchronized Node get() {
			if (m_size == 0)
				return null;

			// With a non-zero size, the sentinel's next link is the oldest real node, so chains
			// are first in, first out.
			Node lNode = m_pole.m_next;
			// 从链表中删除此节点
			lNode.m_prev.m_next = lNode.m_next;
			lNode.m_next.m_prev = lNode.m_prev;
			lNode.m_prev = null;
			lNode.m_next = null;
			lNode.m_list = null;
			m_size--;
			return lNode;
		}

		/**
		 * 向链表尾中加入一个抽象任务
		 * @param aTask 待加入的抽象任务
		 */
		public synchronized void put(Node aTask) {
			// A node still linked into this or any other chain is ignored, so one node can never
			// sit in two chains.
			if (aTask.m_next != null || aTask.m_prev != null)
				return;

			// 将此节点加入到链表尾
			Node lNode = m_pole.m_prev;
			// lNode is the current tail, or the sentinel when the chain is empty. The new node is
			// spliced between it and the sentinel and becomes the new tail.
			lNode.m_next = aTask;
			aTask.m_list = this;
			aTask.m_next = m_pole;
			aTask.m_prev = lNode;
			m_pole.m_prev = aTask;
			m_size++;
		}

		/**
		 * 从当前链表头中返回一个抽象任务，但不删除
		 * @return 返回从链表头中取出的抽象任务，如果链表为空返回null
		 */
		public Node peek() {
			if (m_size == 0)
				return null;

			// The head node stays linked and counted; only get or cut remove it.
			return m_pole.m_next;
		}

		/**
		 * 返回当前链表的大小
		 * @return 链表的大小
		 */
		public int size() {
			return m_size;
		}

		/**
		 * 返回遍历当前链表元素的迭代器
		 * @return 链表的遍历迭代器
		 */
		public Iterator values() {
			return new Iterator() {
				Node m_peek = m_pole;

				public boolean hasNext() {
					// The walk starts at the sentinel and ends when the next link leads back to
					// it, so an empty chain yields nothing.
					return (m_peek.m_next != m_pole);
				}

				public Object next() {
					m_peek = m_peek.m_next;
					return m_peek;
				}

				public void remove() {
				}
			};
		}
	}
    // 日志
    private static final Logger s_logger = Logger.getLogger(TaskDispatcher.class);
    // 是否正在运行
    private boolean m_zRunning;

    // 是否正在等待新的任务
    private boolean m_zWaiting;

    // 上次等待之后是否有新的任务加入
    private boolean m_zNewTask;

    // 线程池
    private ThreadPool m_oThreadPool;

    // 当前所有的任务项
    private Hashtable m_oAllTasks = new Hashtable();

    // 当前暂停状态的任务列表
    private Hashtable m_oPauseTasks = new Hashtable();

    // 等待实时级的任务链表
    private List m_oWaitingRealtime = new List();
    
    // 等待高优先级的任务链表
    private List m_oWaitingHigh = new List();
    
    // 等待普通优先级的任务链表
    private List m_oWaitingNormal = new List();
    
    // 等待低优先级的任务链表
    private List m_oWaitingLow = new List();
    
    

    /**
     * 默认构造
     */
    public TaskDispatcher() {
        // 设置线程名称并设置为守护线程方式
        setName("PublishTaskDispatcher");
        // As a daemon thread the dispatcher does not keep the JVM alive.
        setDaemon(true);
    }

    /**
     * 返回当前是否处于任务分配状态
     * 
     * @return boolean
     */
    public boolean isRunning() {
        return m_zRunning;
    }

    /**
     * 用来实现任务的分配功能
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Each pass blocks until pushTask signals, then drains the realtime chain and after it
        // the high, normal and low chains.
        while (m_zRunning) {
            // 等待新任务加入
            waitForNewTask();

            // 分配实时任务
            doRealtimeTasks();
            // These chains are served only after the realtime chain is empty in this pass, so
            // lower priorities never take a free worker ahead of a waiting realtime task.
            doWaitingTasks(m_oWaitingHigh);
            doWaitingTasks(m_oWaitingNormal);
            doWaitingTasks(m_oWaitingLow);
        }
    }

    /**
     * 创建新的TaskWorker
     * @return TaskWorker
     */
    private TaskWorker newWorker(){
    	return new TaskWorker();
    }
    
    /**
     * 运行一个TaskNode
     * @param aNode PublishTaskRuntime
     */
    private void runTask(Node aNode) {
    	// The node itself is the PublishTaskRuntime the worker drives.
    	TaskWorker worker = newWorker();
    	worker.setTaskRuntime(aNode);
        m_oThreadPool.runIt(worker);
    }
    
    /**
     * 连续分配实时任务的过程
     */
    private void doRealtimeTasks(){
    	// Realtime tasks differ from the other chains only by the interruptTasks call made before
    	// waiting for a free worker.
    	Node taskElement = m_oWaitingRealtime.get();
    	while(taskElement != null){
    		// 如果当前无空闲的线程，则先中断低优先级任务并等待空闲线程
    		if (m_oThreadPool.getIdleCount() <= 0){
    			// 中断正在运行的非实时任务
    			interruptTasks();
    			
    			// 等待空闲线程
    			m_oThreadPool.waitForWorker();
    		}

    		// 分配任务到新线程去运行
    		runTask(taskElement);
    		taskElement = m_oWaitingRealtime.get();
    	}
    }
    
    /**
     * 连续分配指定等待链中的任务
     * @param aList List
     */
    private void doWaitingTasks(List aList){
    	// get removes the head, so the loop also takes nodes appended while it runs and ends only
    	// once the chain is empty.
    	for (Node taskElement = aList.get(); taskElement != null; taskElement = aList.get()){
    		// 等待空闲线程
    		if (m_oThreadPool.getIdleCount() <= 0){
    			// waitForWorker blocks only while no pool thread is idle and the pool is at its
    			// limit; otherwise it returns at once.
    			m_oThreadPool.waitForWorker();
    		}
    		runTask(taskElement);
    	}
    }

    /**
     * 中断低优先级的任务以腾出工作线程（暂未实现）
     */
    private void interruptTasks(){
    	
    }
    
    /**
     * 创建链表节点对象
     * @return Node
     */
    private Node newChainNode(){
    	return new Node();
    }

    /**
     * 等待一个新的加入事件
     */
    private synchronized void waitForNewTask() {
        // The flag lets notifyNewTask skip the notify when the dispatcher is not parked; a push
        // made while the dispatcher is still dispatching sets m_zNewTask, so no wait is made.
        m_zWaiting = true;
        try {
            // A push since the last pass already set the flag, so the dispatcher skips waiting and
            // runs another pass.
            if (!m_zNewTask) {
                // wait releases this monitor, which lets notifyNewTask enter and wake the thread.
                this.wait();
            }
        } catch (Throwable e) {
        }
        m_zNewTask = false;
        m_zWaiting = false;
    }

    /**
     * 通知一个新的加入事件
     */
    private synchronized void notifyNewTask() {
        // The flag is set even when no one waits, so a push made during a pass is not lost.
        m_zNewTask = true;
        if (m_zWaiting) {
            try {
                this.notify();
            } catch (Exception ex) {
            }
        }
    }


    /**
     * 加入一个新的可执行任务
     * @see com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskDispatcher#pushTask(com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask)
     */
	public void pushTask(PublishTask aTask) throws WCMException {
		if (aTask == null){
			return ;
		}
		PublishTask lParentTask = null;
		// The task id, boxed, is the key for both the all-tasks table and the pause table.
		Integer lKey = new Integer(aTask.getId());

		Node taskElement = null;
		// The duplicate check and the insert share the dispatcher monitor, so two concurrent
		// pushes of one id cannot both register it.
		synchronized(this){
	        // 如果此任务已经在列表中，则不再加入
			if (m_oAllTasks.containsKey(lKey)){
				// A second push of an id already in the table is ignored without error.
				return;
			}
			
			// 1. 将此任务加入到总的事件表
			taskElement = newChainNode();
			taskElement.setPublishTask(aTask);
			taskElement.setTaskContext(null);
			m_oAllTasks.put(lKey, taskElement);
	
			// 2. 如果此任务处于暂停状态(状态值12)，加入暂停列表后返回
			if (aTask.getStatus() == 12){
				// A paused task is registered in both tables but joins no chain, and the
				// dispatcher is not woken.
				m_oPauseTasks.put(lKey, aTask);
				return;
			}
		}
		
		// 3. 按优先级(1低/5普通/9高/13实时)将此任务加入到相应的wait链中
		switch(aTask.getPriority()){
		// Priorities map to chains as 1 low, 5 normal, 9 high and 13 realtime. The chain put runs
		// outside the dispatcher monitor and relies on the chain's own lock.
		case 1:
			m_oWaitingLow.put(taskElement);
			break;
			
		case 5:
			m_oWaitingNormal.put(taskElement);
			break;
			
		case 9:
			m_oWaitingHigh.put(taskElement);
			break;
			
		case 13:
			m_oWaitingRealtime.put(taskElement);
			break;
			
		// Any other priority leaves the node registered but in no chain; the dispatcher is still
		// woken.
		default:
			break;
		}

		// 通知有新的任务进来了
		notifyNewTask();

		s_logger.debug("task["+aTask.getId()+"] is pushed into TaskDispatcher.");
	}
	
    /**
     * 暂停指定的任务项
     * 
     * @see IPublishTaskDispatcher#pauseTask(int)
     */
	public boolean pauseTask(int aTaskId) throws WCMException {
		return false;
	}

    /**
     * 恢复暂停的任务项，重新加入到任务等待链中
     * 
     * @see IPublishTaskDispatcher#resumeTask(int)
     */
	public boolean resumeTask(int aTaskId) throws WCMException {
		return false;
	}

    /**
     * 取消指定的任务项，取消后到无法恢复
     * 
     * @see IPublishTaskDispatcher#cancelTask(int)
     */
	public boolean cancelTask(int aTaskId) throws WCMException {
		return false;
	}

    /**
     * 修改任务的优先级
     * @see com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskDispatcher#changeTaskPriority(int, int)
     */
    public boolean changeTaskPriority(int aTaskId, int aPriority) {
        return false;
    }

    /**
     * 根据任务Id获取任务的运行时信息
     */
	public PublishTaskRuntime getTaskRuntime(int aTaskId) {
		return null;
	}

	/**
	 * 根据任务Id获取正在运行的任务
	 */
	public PublishTask getRunningTask(int aTaskId) {
		return null;
	}

	/**
	 * 获取所有正在运行的任务
	 */
	public Iterator getRunningTasks() {
		return null;
	}

    /**
     * @see IPublishTaskDispatcher#shutdown()
     */
    public void shutdown() {
    }

    public void startup() throws WCMException {
    }

    /**
     * @see org.aton.container.IClearable#clear()
     */
    public void clear() {
        // Clearing is refused while the running flag is set.
        if (m_zRunning) {
            throw new java.lang.IllegalStateException("Task dispatcher can not be cleared when running!");
        }
    }
}
