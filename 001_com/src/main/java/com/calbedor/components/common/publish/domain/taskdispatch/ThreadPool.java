/*
 * Implements a capped pool of daemon Worker threads. m_allWorker is a stack of idle workers whose
 * height is m_iCurIndex, and m_iCurCount counts the workers created. startup sizes the array and
 * starts the full number of workers; runIt pops an idle worker in assignWorker and hands it the
 * Runnable. After each run the worker pushes itself back in returnWorker, which wakes a caller
 * blocked in waitForWorker. cleanup detaches the array, so workers that return afterwards
 * terminate instead of rejoining.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import org.apache.log4j.Logger;

public class ThreadPool {

	protected static Logger logger = Logger.getLogger(ThreadPool.class);

	// 用于worker线程命名的序号
	private int m_iSequence = 0;
	// m_allWorker:指向最后一个Worker的
	private int m_iCurIndex = 0;
	/**
	 * Also the length of m_allWorker.
	 */
	private int m_iMaxLimit = 0; 
	private int m_iCurCount = 0;
	/**
	 * Slots [0, m_iCurIndex) hold idle workers; a busy worker is held by no slot.
	 */
	private Worker m_allWorker[] = null;

	/**
	 * @return 返回当前已创建的总线程数
	 */
	public int getTotalCount(){
		return m_iCurCount;
	}

	/**
	 * @return 返回当前空闲线程数
	 */
	public int getIdleCount(){
		return m_iCurIndex;
	}

	/**
	 * @return 返回线程数上限
	 */
	public int getMaxLimit(){
		return m_iMaxLimit;
	}

	protected synchronized int getSequence() {
		return ++m_iSequence;
	}

	/**
	 * Called when a worker thread ends without terminate(). If the worker is idle, later entries
	 * shift down over it: with idle [A,B,C] and B exiting, C moves to slot 1 and the height drops
	 * to 2. The total count drops in every case.
	 */
	protected synchronized void workerDestroy(Worker _worker) {
		Worker[] ws = m_allWorker;
		if (ws != null) {
			// TODO: 算法错误，因为idle workers这个线程池, 没事不去查询处于running状态的啊.
			boolean zFound = false;
			for (int i = 0; i < m_iCurIndex; i++) {
				Worker w = ws[i];
				if (zFound) {
					ws[i - 1] = w;
				} else if (w == _worker) {
					zFound = true;
				}
			}
			if (zFound) {
				m_iCurIndex--;
			}
			m_iCurCount--;
		}
	}

	/**
	 * just create specified number of workers
	 */
	private void createWorker(int _newCount) {
		// The caller holds the lock, and the array must already be set, because each Worker copies
		// it in its constructor. The count is clamped to the limit.
		if (_newCount > m_iMaxLimit) {
			_newCount = m_iMaxLimit;
		}
		for (int i = 0; i < _newCount; i++) {
			Worker worker = new Worker();
			worker.start();
			m_allWorker[m_iCurIndex] = worker;
			m_iCurIndex++;
			m_iCurCount++;
		}
	}

	/**
	 * Pops the top of the stack, so the worker returned most recently is reused first. When the
	 * stack is empty below the cap, it creates the missing workers and retries; at the cap it
	 * returns null without waiting.
	 */
	private synchronized Worker assignWorker() {
		if (m_allWorker == null) {
			throw new IllegalStateException("ThreadPool stop");
		}
		while (true) {
			if (m_iCurIndex == 0) {
				if (m_iCurCount >= m_iMaxLimit) {
					break;
				}
				createWorker(m_iMaxLimit - m_iCurCount);
			} else {
				return m_allWorker[--m_iCurIndex];
			}
		}
		return null;
	}

	protected synchronized void returnWorker(Worker worker) {
		// TODO: 是否应该追求效率, 而不是安全性, 以尽量提升性能呢?
		if (m_allWorker == null || worker.m_oPool != m_allWorker) {
			worker.terminate();
			return;
		}
		m_allWorker[m_iCurIndex] = worker;
		m_iCurIndex++;
		notify();
	}

	/**
	 * 有空余线程, 则返回
	 */
	public synchronized void waitForWorker() {
		try {
			if (m_allWorker != null && m_iCurIndex == 0 && m_iCurCount >= m_iMaxLimit) {
				wait();
			}
		} catch (Exception e) {
		}
	}

	public synchronized void startup(int _iMaxLimit) {
		if (m_allWorker != null) {
			throw new IllegalStateException("ThreadPool init");
		}
		// Non-positive limits fall back to 30 workers.
		if (_iMaxLimit <= 0) {
			_iMaxLimit = 30; // default
		}
		// TODO: m_allWorker不为null，但是可能其中的其所有worker都运行结束了, 之后, 如果不做全部的reset, 会出现
		// 自己让自己停止运行这种情况.
		m_iCurIndex = 0;
		m_iCurCount = 0;
		m_iMaxLimit = _iMaxLimit;
		m_allWorker = new Worker[_iMaxLimit];
		createWorker(_iMaxLimit);
	}

	public synchronized void cleanup() {
		Worker[] ws = m_allWorker;
		if (ws != null) {
			// this: for safety
			m_allWorker = null;
			
			// destroy
			for (int i = 0; i < m_iCurIndex; i++) {
				Worker w = ws[i];
				w.terminate();
			}
			m_iCurIndex = 0;
			m_iCurCount = 0;
			m_iMaxLimit = 0;
		}
	}

	/**
	 * 目前阶段, 只关心任务的运行, 而对任务的过程及结果不关心, 暂时没有扩展必要
	 */
	public boolean runIt(Runnable _runnable) {
		if (_runnable == null) {
			throw new NullPointerException("ThreadPool.runit(),aRunnable is null.");
		}

		// Never waits: returns false when no worker can be assigned.
		Worker w = assignWorker();
		if (w != null) {
			w.runIt(_runnable);
			return true;
		}
		return false;
	}

	private class Worker extends Thread {
		private Runnable m_oRunnable;
		private boolean m_zTerminate; // to terminate runing
		private boolean m_zHasNewTask;
		private Worker[] m_oPool;

		// Construct
		private Worker() {
			m_oPool = m_allWorker;
			m_oRunnable = null;
			m_zTerminate = false;
			m_zHasNewTask = false;
			this.setDaemon(true);
			setName("ThreadPool$Worker$" + getSequence());
		}

		public void run() {
			try {
				while (true) {
					try {
						// if the following sentence was not synchronized,
						// when both if-statements run, my terminate may lost
						synchronized (this) {
							// wait(1000) makes an idle worker re-check both flags every second
							// even without a notify.
							while (true) {
								if (m_zTerminate) {
									break;
								}
								if (m_zHasNewTask) {
									break;
								}
								wait(1000);
							}
						}
						// 如果终止运行了
						if (m_zTerminate) {
							return;
						}
						// 如果没有更多的新任务，或者没有任务被成功地交付到当前worker上
						if (m_oRunnable != null) {
							m_oRunnable.run();
						}
						// 判断是否需要停止当前的worker
						if (m_zTerminate) {
							return;
						}					
					} catch (Throwable e) {
						// 任何异常, 都不能阻碍当前的线程继续运行
						logger.error("ThreadPool$Worker error", e);
						continue;
					} finally {
						// 仅仅对成功接受到任务但是运行出错的情况进行处理
						// 如果没有任务, 出现的异常, 也不会归还的
						if (m_zHasNewTask) {
							m_oRunnable = null;
							m_zHasNewTask = false;
							returnWorker(this);
						}
					}
				}
			} catch (Throwable e) {
				logger.error("ThreadPool$Worker failed", e);
			} finally {
				// An exit without terminate() reports itself so the pool counts stay correct.
				if (!m_zTerminate) { // to release resource
					workerDestroy(this);
				}
			}
		}

		// invoker: noti thread, appoint child-thread to execute
		protected synchronized void runIt(Runnable _runnable) {
			// Both fields are set under the worker's monitor, so the worker sees the Runnable once
			// it sees the flag.
			m_oRunnable = _runnable;
			m_zHasNewTask = true;
			notify();
		}

		protected synchronized void terminate() {
			m_zTerminate = true;
			notify();
		}
	}
}
