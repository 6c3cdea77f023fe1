package com.calbedor.components.common.publish.domain.taskdispatch;

import org.apache.log4j.Logger;

/**
 *<p>Title: ThreadPool</p>
 *<p>Description: 线程池</p>
 *
 */
public class ThreadPool {

  protected static Logger logger = Logger.getLogger(ThreadPool.class);

  /**
   * 执行操作的线程
   */
  private class Worker extends Thread {
    private Runnable m_oRunnable = null;
    private boolean m_zTerminate = false;
    private boolean m_zHasNewTask = false;
    private Worker[] m_oPool = null;

    /**
     * Worker构造函数
     */
    private Worker() {
      // The pool the worker was created for; a worker returned after that pool was cleaned up
      // terminates instead of joining a later one.
      m_oPool = m_allWorker;
      setDaemon(true);
      // The sequence number comes from the enclosing pool, so names are unique within one pool.
      setName("ThreadPool$Worker$" + getSequence());
    }

    /**
     * 循环等待并执行分配到的任务
     */
    public void run() {
      try {
        for (;;) {
          try {
            synchronized (this) {
              // The one-second timed wait makes the worker recheck its flags even if a notify is
              // missed.
              while (!m_zTerminate && !m_zHasNewTask)
                this.wait(1000);
            }
            if (m_zTerminate)
              return;
            if (null != m_oRunnable) {
              m_oRunnable.run();
            }
            if (m_zTerminate)
              return;
          } catch (Throwable th) {
            logger.error("ThreadPool$Worker error", th);
          } finally {
            // A worker returns itself to the idle stack only after it has been given a task, even
            // when the task threw; a timed wake-up without a task returns nothing.
            if (m_zHasNewTask) {
              m_oRunnable = null;
              m_zHasNewTask = false;
              returnWorker(this);
            }
          }
        }
      } catch (Throwable th) {
        logger.error("ThreadPool$Worker failed", th);
      } finally {
        // A worker that leaves the loop without being terminated removes itself from the pool's
        // counts.
        if (!m_zTerminate)
          workerDestroy(this);
      }
    }

    /**
     * 交给此线程执行指定的任务
     * @param aRunnable Runnable
     */
    protected synchronized void runIt(Runnable aRunnable) {
      m_oRunnable = aRunnable;
      m_zHasNewTask = true;
      this.notify();
    }

    /**
     * 终止线程池中的线程
     */
    protected synchronized void terminate() {
      m_zTerminate = true;
      this.notify();
    }
  }

  private int m_iSequence = 0;
  private int m_iCurIndex = 0;
  private int m_iMaxLimit = 0;
  private int m_iCurCount = 0;
  private Worker[] m_allWorker = null;

  public ThreadPool() {
  }

  
  /**
   * 取得总线程数
   */
  public int getTotalCount(){
	  return m_iCurCount;  
  }
  
  /**
   * 取得空闲的线程数
   */
  public int getIdleCount(){
	  return m_iCurIndex;
  }
  
  /**
   * 取得最大线程数限制
   */
  public int getMaxLimit(){
	  return m_iMaxLimit;
  }
  
  /**
   * 取得序列号
   * @return int
   */
  protected synchronized int getSequence() {
    return ++m_iSequence;
  }

  /**
   * 从线程池中移除已销毁的worker
   * @param aWorker Worker
   */
  protected synchronized void workerDestroy(Worker aWorker) {
    Worker[] lAllWorker = m_allWorker;
    if (null != lAllWorker) {
      boolean lbGot = false;
      // Idle workers are compacted over the removed slot, and the total count drops even when the
      // worker was not idle.
      for (int i = 0; i < m_iCurIndex; ++i) {
        Worker lWorker = lAllWorker[i];
        if (false != lbGot)
          lAllWorker[i - 1] = lWorker;
        else if (lWorker == aWorker)
          lbGot = true;
      }
      if (false != lbGot)
        --m_iCurIndex;
      --m_iCurCount;
    }
  }

  /**
   * 创建worker
   * @param aCount int
   */
  private void createWorker(int aCount) {
    // The count is capped at m_iMaxLimit, so array slots never exceed the array's length.
    if (aCount > m_iMaxLimit)
      aCount = m_iMaxLimit;
    for (int i = 0; i < aCount; ++i) {
        Worker lWorker = new Worker();
        lWorker.start();
        m_allWorker[m_iCurIndex] = lWorker;
        ++m_iCurIndex;
        ++m_iCurCount;
    }
  }

  /**
   * 分配worker
   * @return Worker
   */
  private synchronized Worker assignWorker() {
    if (null == m_allWorker)
      throw new IllegalStateException("ThreadPool stop");
    // New workers are made only when none are idle; for example, with a limit of 30 and 28 alive,
    // 2 are created.
    while (0 == m_iCurIndex && m_iCurCount < m_iMaxLimit) {
      createWorker(m_iMaxLimit - m_iCurCount);
    }
    if (m_iCurIndex > 0) {
      // The idle workers form a stack: m_iCurIndex is both the idle count and the next free slot.
      return m_allWorker[--m_iCurIndex];
    } else
      return null;
  }

  /**
   * 返回woker
   * @param aWorker Worker
   */
  protected synchronized void returnWorker(Worker aWorker) {
    // A worker of a pool that was cleaned up is terminated instead of being put back.
    if (null == m_allWorker || aWorker.m_oPool != m_allWorker) {
      aWorker.terminate();
      return;
    }
    m_allWorker[m_iCurIndex] = aWorker;
    ++m_iCurIndex;
    notify();
  }

  /**
   * 阻塞线程等待woker新分配
   */
  public synchronized void waitForWorker() {
    try {
      // Waits only while no worker is idle and no more can be created, so a worker returned
      // before this call is not missed; it may still return early on a spurious wake-up.
      if (null != m_allWorker && 0 == m_iCurIndex && m_iCurCount >= m_iMaxLimit)
        wait();
    } catch (Exception ex) {
    }
  }

  /**
   * 启动线程池
   * @param aMaxLimit int
   */
  public synchronized void startup(int aMaxLimit) {

    if (null != m_allWorker)
      throw new IllegalStateException("ThreadPool init");
    // A limit of zero or less falls back to 30 threads, all started at once.
    if (aMaxLimit <= 0)
      aMaxLimit = 30;
    m_iCurIndex = 0;
    m_iCurCount = 0;
    m_iMaxLimit = aMaxLimit;
    m_allWorker = new Worker[aMaxLimit];
    createWorker(aMaxLimit);
  }

  /**
   * 清除所有的线程，并且停止线程池的运行
   */
  public synchronized void cleanup() {
    Worker[] lAllWorker = m_allWorker;
    if (null != lAllWorker) {
      // Setting the array to null first makes later assignWorker calls fail; only idle workers are
      // terminated, and busy ones stop when they next return.
      m_allWorker = null ;
      for (int i = 0; i < m_iCurIndex; ++i) {
        lAllWorker[i].terminate();
      }
      m_iCurIndex = 0;
      m_iCurCount = 0;
      m_iMaxLimit = 0;
    }
  }

  /**
   * 激活一个线程
   * @param aRunnable Runnable
   * @return boolean
   */
  public boolean runIt(Runnable aRunnable) {
    if (null == aRunnable)
      throw new NullPointerException("ThreadPool.runit(),aRunnable is null.");
    Worker lWorker = assignWorker();
    if (null != lWorker) {
        lWorker.runIt(aRunnable);
        return true;
    } else
      return false;
  }
}
