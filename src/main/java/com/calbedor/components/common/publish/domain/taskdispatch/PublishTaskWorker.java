/*
 * Runs one publish task on its own thread. The analyzer splits the task into page tasks. This
 * worker then asks the labor resource manager for labor units, starts one page worker per granted
 * unit through the thread pool, and waits until the busy counter reaches zero, applying for more
 * labor while many page tasks are waiting. Page workers pull work through getNextPageTask and
 * report back through notifyPageTaskFinished and notifyPageTaskWorkerFinished, which lower the
 * counter, return labor and wake the waiting loop. setTask must be called before run; when run
 * ends, spare labor is released, the task record is saved, a notification is sent and clear drops
 * per-run state.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.message.notify.NotificationServer;
import com.calbedor.components.common.message.notify.Notifier;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;
import org.aton.util.Counter;

public class PublishTaskWorker implements Runnable, IPageTaskDispatcher,
		IClearable {
	private final static Logger logger = Logger
			.getLogger(PublishTaskWorker.class);

	public static final int RUN_INTERVAL = 100;

	private static int threadInitNumber = 1;

	/**
	 * Synchronized so that workers constructed at the same time still get distinct numbers; the
	 * first instance is named "PublishTaskWorker-1".
	 */
	private static synchronized int nextThreadNum() {
		return threadInitNumber++;
	}

	/**
	 * Set by cancel or analyzerCanceled under this object's lock, and read between steps of run
	 * and createWorkers; setTask does not reset it.
	 */
	private boolean m_bCanceled = false;

	private PublishTaskAnalyzer m_taskAnalyzer;

	private PublishTaskContext m_taskContext = null;

	private ILaborResourceMgr m_laborResourceMgr;

	private ThreadPool m_oThreadPool;

	/**
	 * Counts page workers that have been started and have not yet reported finishing; it is also
	 * the monitor that run waits on.
	 */
	private Counter m_busyWorkerCounter;

	private PublishTask m_task = null;

	private int m_nPriority;

	private CMyDateTime m_dtStart = null;

	/**
	 * Sized in run to the maximum labor count, and filled in creation order up to
	 * m_nWorkersCreated.
	 */
	PageTaskWorker[] m_workers = null;

	/**
	 * Labor units currently held; it starts at 1 in setTask and drops by one as each page worker
	 * finishes.
	 */
	private int m_nLaborsApplied;

	private int m_nWorkersCreated;

	/**
	 * Written to the task record as its status when run ends; run and notifyPageTaskWorkerFinished
	 * choose the value.
	 */
	private int m_nResult = 10;

	private boolean m_bHasWarnings = false;

	/**
	 * Lets updateTaskWhenFinished fill page count and start time itself when the start update did
	 * not save.
	 */
	private boolean m_bTaskUpdatedAfterStarted = false;

	private String m_sException = null;

	private IPublishProgressMonitor m_oProgressMonitor = null;

	private PublishTaskDispatcherImpl m_oDispatcherImpl = null;

	private String m_sWorkerName = "PublishTaskWorker-" + nextThreadNum();

	private boolean m_zStarted;

	public PublishTaskWorker() {
		this(null);
	}

	/**
	 * The public constructor passes a null dispatcher, and run then skips the startup and cleanup
	 * callbacks. The analyzer gets a back reference so it can report cancellation through
	 * analyzerCanceled.
	 */
	PublishTaskWorker(PublishTaskDispatcherImpl dispatcher) {
		m_oThreadPool = (ThreadPool) DreamFactory
				.createObjectById("PublishThreadPool");
		m_laborResourceMgr = (ILaborResourceMgr) DreamFactory
				.createObjectById("ILaborResourceMgr.Publish");
		m_taskAnalyzer = new PublishTaskAnalyzer();
		m_taskAnalyzer.setTaskWorker(this);
		m_busyWorkerCounter = new Counter();
		m_oProgressMonitor = newProgressMonitor();
		this.m_oDispatcherImpl = dispatcher;
	}

	/**
	 * The progress monitor is cleared but kept, so getProgressMonitor still returns it after a
	 * run.
	 */
	@Override
	synchronized public void clear() {
		m_taskAnalyzer.clear();
		if (m_taskContext != null) {
			m_taskContext.clear();
			m_taskContext = null;
		}

		m_busyWorkerCounter.reset();
		if (m_workers != null) {
			for (int i = 0; i < m_workers.length; i++) {
				if (m_workers[i] != null) {
					m_workers[i].clear();
				}
			}
			m_workers = null;
		}
		if (m_oProgressMonitor != null) {
			m_oProgressMonitor.clear();
		}

	}

	/**
	 * m_nLaborsApplied starts at 1, so if run needs at most 4 labors it asks applyForLabor for
	 * only 3 more.
	 */
	public void setTask(PublishTask task) {
		m_task = task;
		m_nPriority = this.m_task.getPriority();
		m_bTaskUpdatedAfterStarted = false;
		m_sException = null;
		m_nLaborsApplied = 1;
		m_nWorkersCreated = 0;
	}

	public PublishTask getTask() {
		return m_task;
	}

	/**
	 * Unlike cancel, this does not call back into the analyzer and wakes only threads waiting on
	 * this object.
	 */
	void analyzerCanceled() {
		synchronized (this) {
			m_bCanceled = true;
			this.notifyAll();
		}
	}

	/**
	 * Notifying all three monitors makes a run loop blocked in waitOn recheck the flag at once
	 * instead of after its 400 ms timeout.
	 */
	public void cancel() {
		logger.debug("to cacnel this task ...");
		synchronized (this) {
			m_bCanceled = true;
			m_taskAnalyzer.cancel();
			this.notifyAll();
		}
		synchronized (m_busyWorkerCounter) {
			m_busyWorkerCounter.notifyAll();
		}
		synchronized (m_laborResourceMgr) {
			m_laborResourceMgr.notifyAll();
		}
	}

	public void run() {
		log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label1",
				"线程启动"));
		// Taken first, so that both the start update and the finish update can compute the time
		// used from it.
		m_dtStart = CMyDateTime.now();
		m_nResult = 10;
		try {
			// Returning here still goes through finally, which saves the task and sends a
			// notification.
			if (m_bCanceled)
				return;

			logger.debug("Task[" + m_task.getId() + "] is started ...");

			if (m_oDispatcherImpl != null) {
				m_oDispatcherImpl.onWorkerStartup(this);
			}

			ContextHelper.setLoginUser(User.getSystem());

			// 分解任务
			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label2",
					"开始分解任务"));
			m_taskAnalyzer.start(m_task);
			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label3",
					"任务分解结束"));

			int nPageTaskCount = m_taskAnalyzer.getPageTaskCount();

			// With no page tasks the result is 7, and the finally block reports it with the
			// "finished" event.
			if (nPageTaskCount == 0) {
				m_nResult = 7;
				return;
			}

			if (m_bCanceled)
				return;

			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label4",
					"更新任务状态为正在执行"));
			updateTaskWhenStarted();

			// Also sizes m_workers, so no more page workers than this are ever created.
			int nMaxLaborNum = m_laborResourceMgr.calMaxLaborNeeded(
					nPageTaskCount, m_nPriority);
			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label5",
					"需要执行线程")
					+ nMaxLaborNum + I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label6", "个"));
			if (nMaxLaborNum > m_nLaborsApplied) {
				m_nLaborsApplied += m_laborResourceMgr.applyForLabor(
						nMaxLaborNum - m_nLaborsApplied, m_nPriority);
			}
			logger.debug("Task[" + m_task.getId() + "] applied labors total: "
					+ m_nLaborsApplied);
			m_workers = new PageTaskWorker[nMaxLaborNum];
			m_busyWorkerCounter.reset();
			// One worker is created per labor held, including the initial one from setTask.
			createWorkers(m_nLaborsApplied);
			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label7",
					"创建执行线程")
					+ m_nWorkersCreated + I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label6", "个"));
			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label8",
					"等待执行线程结束"));
			while (m_busyWorkerCounter.value() > 0) {
				if (m_bCanceled)
					return;
				// Apply for more only when no labor is held or the maximum exceeds twice the held
				// count, fewer than the maximum workers exist, and waiting page tasks exceed twice
				// the held count. Example: max 8, held 3, created 3, waiting 10 gives 8 > 6 and 10
				// > 6, so the request is min(5, 5) = 5. The second bound caps the request at the
				// number of free slots in m_workers, because the held count falls as workers
				// finish.
				if ((m_nLaborsApplied <= 0 || nMaxLaborNum > m_nLaborsApplied * 2)
						&& m_nWorkersCreated < nMaxLaborNum
						&& m_taskAnalyzer.getWaitingPageTaskCount() > m_nLaborsApplied * 2) {
					int nNewLaborsApplied = m_laborResourceMgr
							.applyForLabor(Math.min(nMaxLaborNum - m_nLaborsApplied,
									nMaxLaborNum - m_nWorkersCreated),
									m_nPriority);
					if (nNewLaborsApplied > 0) {
						m_nLaborsApplied += nNewLaborsApplied;
						logger.debug("Task[" + m_task.getId()
								+ "] new applied labors: " + nNewLaborsApplied);
						createWorkers(nNewLaborsApplied);
						log2Monitor(I18NMessage.get(PublishTaskWorker.class,
							"PublishTaskWorker.label9",
							"补充创建执行线程至")
								+ m_nWorkersCreated
								+ I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label6", "个"));

					} else {
						// No labor was granted, so this waits up to 400 ms for a released unit or
						// a cancel.
						waitOn(m_laborResourceMgr);
					}
				} else {
					waitOn(m_busyWorkerCounter);
				}
			}
			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label10",
					"执行线程全部结束"));

			// Analyzer errors give result 9, worker warnings give 6, and otherwise the result is
			// 7.
			if (!m_bCanceled) {
				m_sException = m_taskAnalyzer.getErrors();
				if (m_sException != null) {
					m_nResult = 9;
				} else {
					if (m_bHasWarnings) {
						m_nResult = 6;
					} else {
						m_nResult = 7;
					}
				}
			}
		} catch (Exception e) {
			logger.error("failed to execute publish task!", e);
			m_sException = CMyException.getStackTraceText(e);
			// Error number 10 maps to result 11 and any other failure maps to 9; the stack trace
			// text becomes the saved error.
			if (e instanceof CMyException
					&& ((CMyException) e).getErrNo() == 10) {
				m_nResult = 11;
			} else {
				m_nResult = 9;
			}
		} finally {
			// Returns only labor that never became a worker; each worker's unit is returned in
			// notifyPageTaskWorkerFinished.
			if (m_nLaborsApplied > m_nWorkersCreated) {
				m_laborResourceMgr.releaseLabor((m_nLaborsApplied - m_nWorkersCreated),
						m_nPriority);
			}
			if (m_bCanceled) {
				m_sException = m_taskAnalyzer.getErrors();
			}

			// Cancels every created worker, then polls the counter every 400 ms until all have
			// reported, so clear does not drop the shared context while workers still use it.
			if (m_bCanceled && m_busyWorkerCounter.value() > 0) {
				logger.debug("Task[" + m_task.getId() + "] is canceled.");
				for (int i = 0; i < m_nWorkersCreated; i++) {
					m_workers[i].cancel();
				}
			}
			if (m_busyWorkerCounter.value() > 0) {
				log2Monitor(I18NMessage.get(
						PublishTaskWorker.class,
						"PublishTaskWorker.label11",
						"等待全部执行线程结束"));
				while (m_busyWorkerCounter.value() > 0) {
					synchronized (m_busyWorkerCounter) {
						try {
							m_busyWorkerCounter.wait(400);
						} catch (Throwable t) {
						}
					}
				}
			}

			if (m_oDispatcherImpl != null) {
				m_oDispatcherImpl.onWorkerCleanup(this);
			}

			log2Monitor(I18NMessage.get(PublishTaskWorker.class, "PublishTaskWorker.label12",
					"更新任务状态为完成"));

			// Must run before clear, because the page counts it saves are read from m_taskContext,
			// which clear sets to null.
			updateTaskWhenFinished();

			// 构造通知事件
			sendNotificationAfterTaskExecuted();

			clear();

			if (logger.isDebugEnabled()) {
				logger.debug("Task[" + m_task.getId()
						+ "] has finished with result " + m_nResult);
			}
		}
		return;
	}

	/**
	 * The wait is bounded at 400 ms, so the caller's loop rechecks the counter and cancel flag
	 * even if no notify comes. If the wait throws, a 100 ms sleep keeps the loop from spinning.
	 */
	private static void waitOn(Object lock) {
		synchronized (lock) {
			try {
				lock.wait(400);
			} catch (Exception e1) {
				try {
					Thread.sleep(100);
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * The task context is created once and shared by all page workers, and each worker gets its
	 * own progress monitor. When the pool does not take the worker, it starts its own thread. A
	 * cancel stops the loop early, leaving m_nWorkersCreated below the labor held, and finally
	 * returns that difference.
	 */
	private void createWorkers(int num) {
		for (int i = 0; i < num; i++) {
			if (m_bCanceled)
				return;
			if (m_taskContext == null) {
				m_taskContext = new PublishTaskContext(m_task, m_taskAnalyzer
						.getFolder());
			}
			PageTaskWorker wk = new PageTaskWorker(this, m_taskContext,
					newProgressMonitor());
			if (!m_oThreadPool.runIt(wk)) {
				wk.start();
			}
			m_workers[m_nWorkersCreated++] = wk;
			m_busyWorkerCounter.add(1);
		}
	}

	/**
	 * Sets status 5 and saves the task. A failure is only logged, and the flag then stays false so
	 * the finish update fills the fields.
	 */
	private void updateTaskWhenStarted() {
		try {
			IPublishTaskMgr taskMgr = (IPublishTaskMgr) DreamFactory
					.createObjectById("IPublishTaskMgr");

			m_task.canEdit(ContextHelper.getLoginUser());
			m_task.setPageTaskCount(m_taskAnalyzer.getPageTaskCount());
			m_task.setStartTime(m_dtStart);
			m_task.setStatus(5);

			taskMgr.save(m_task);
			m_bTaskUpdatedAfterStarted = true;
		} catch (Exception e) {
			logger.error("Task[" + m_task.getId()
					+ "]: failed to update task record when started.", e);
		}
	}

	/**
	 * Time used is in milliseconds, cast to int. Preview URLs are computed only for results 7 and
	 * 6, and a failure stores an empty array. Errors are logged rather than thrown, so the
	 * notification and clear still run.
	 */
	private void updateTaskWhenFinished() {
		try {
			IPublishTaskMgr taskMgr = (IPublishTaskMgr) DreamFactory
					.createObjectById("IPublishTaskMgr");
			m_task.canEdit(ContextHelper.getLoginUser());
			CMyDateTime dtEnd = CMyDateTime.now();
			if (!this.m_bTaskUpdatedAfterStarted) {
				m_task.setPageTaskCount(m_taskAnalyzer.getPageTaskCount());
				m_task.setStartTime(m_dtStart);
			}
			m_task.setEndTime(dtEnd);
			m_task.setTimeUsed((int) (dtEnd.getTimeInMillis() - m_dtStart
					.getTimeInMillis()));
			m_task.setStatus(m_nResult);
			m_task.setHasWarnings(m_bHasWarnings);
			if (m_sException != null) {
				m_task.setAnalyzeError(m_sException);
			}

			if (m_nResult == 7 || m_nResult == 6) {
				try {
					m_task.setURL(getTaskPreviewURL(m_task));
				} catch (Exception e) {
					m_task.setURL(new String[0]);
				}
			}
			m_task.setDetailPageCount(this.getDetailPageCount());
			m_task.setOutlinePageCount(this.getOutlinePageCount());

			taskMgr.save(m_task);
		} catch (Exception e) {
			logger.error("Task[" + m_task.getId()
					+ "]: failed to update task when finished.", e);
		}
	}

	/**
	 * The event name follows the result: 6 gives the warning event, 7 the finished event, and any
	 * other value the failed event. The notifier is built only when the notification server says
	 * the event needs notifying.
	 */
	private void sendNotificationAfterTaskExecuted() {
		try {
			String sEventName = null;
			switch (m_nResult) {
			case 6:
				sEventName = "Publish.WhenTaskFinishedWithWarning";
				break;
			case 7:
				sEventName = "Publish.WhenTaskFinished";
				break;
			default:
				sEventName = "Publish.WhenTaskFailed";
				break;
			}
			if (NotificationServer.getInstance().needNotifyForEvent(sEventName)) {
				Notifier notification = new Notifier();
				notification.setParameter("title", m_task.getTitle());
				notification.setParameter("Id", String.valueOf(m_task.getId()));
				notification.setParameter("Submitter", m_task.getCrUserName());
				notification.executeOnEvent(sEventName);
			}
		} catch (Exception e) {
			logger.error("Task["
					+ m_task.getId()
					+ "]: failed to send notification after task is executed.",
					e);
		}
	}

	public IPageTask getNextPageTask() {
		return m_taskAnalyzer.getNextPageTask();
	}

	public void notifyPageTaskFinished(IPageTask pageTask) {
		m_taskAnalyzer.notifyPageTaskFinished(pageTask);
	}

	/**
	 * Each finishing page worker returns its labor unit and lowers the busy count. A worker result
	 * of 9 sets the task result to 9 and cancels the whole task. Otherwise result 6 marks
	 * warnings, and when the last worker finishes both monitors are woken so run leaves its loop
	 * without waiting for a timeout.
	 */
	public void notifyPageTaskWorkerFinished(int nResult) {
		m_busyWorkerCounter.minus(1);
		m_laborResourceMgr.releaseLabor(1, m_nPriority);
		synchronized (this) {
			m_nLaborsApplied--;
		}
		if (nResult == 9) {
			m_nResult = 9;
			this.cancel();
		} else {
			if (nResult == 6 && !m_bHasWarnings) {
				m_bHasWarnings = true;
			}
			if (m_busyWorkerCounter.value() <= 0) {
				synchronized (m_busyWorkerCounter) {
					m_busyWorkerCounter.notifyAll();
					logger.debug("m_busyWorkerCounter.notifyAll");
				}
				synchronized (m_laborResourceMgr) {
					m_laborResourceMgr.notifyAll();
					logger.debug("m_laborResourceMgr.notifyAll");
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("TaskId=" + m_task.getId() + ", Result=" + nResult
					+ "->" + m_nResult + ", busyWorkerCount="
					+ m_busyWorkerCounter.value());
		}
	}

	/**
	 * A content task gets one URL per content, and a slot stays null where the content is null; if
	 * the contents are null, null is returned. A folder task gets one URL per outline template,
	 * built from the folder path, the output name and the extension.
	 */
	private static String[] getTaskPreviewURL(PublishTask task)
			throws WCMException {
		IPublishFolder folder = task.getFolder();
		if (folder == null) {
			throw new WCMException(
					200006,
					"Publish folder is not found: Type=" + task.getFolderType()
							+ ", Id=" + task.getFolderId());
		}
		String[] sURLs = null;

		PublishPathCompass compass = new PublishPathCompass();
		if (task.isPublishContent()) {
			IPublishElements contents = task.getContents();
			if (contents != null) {
				sURLs = new String[contents.size()];
				int nSize = contents.size();
				for (int i = 0; i < nSize; i++) {
					IPublishContent content = (IPublishContent) contents.get(i);
					if (content != null) {
						content.setFolder(folder);// 设置Folder的目的是为了计算Content的URL
						sURLs[i] = compass.getPublishHttpUrl(content, 0);
					}
				}
			}
		} else {
			Templates templates = folder.getOutlineTemplates();
			if (templates == null || templates.isEmpty()) {
				throw new WCMException(
						230,
						"Outline templates required for current folder: "
								+ folder.getInfo());
			}
			sURLs = new String[templates.size()];
			TemplateEmployMgr employMgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");
			int nSize = templates.size();
			for (int i = 0; i < nSize; i++) {
				Template template = (Template) templates.getAt(i);
				String sOutlineName = template.getOutputFileName();
				// Templates other than the folder's default get "_" and their id appended, unless
				// NAME_BY_TEMPLATE_FILE is "true" in any case. Example: output name "index", id 12
				// and extension "html" give "index_12.html".
				if (!template.equals(employMgr
						.getDefaultOutlineTemplate(folder))
						&& !"true".equals(ConfigServer.getServer()
								.getSysConfigValue("NAME_BY_TEMPLATE_FILE",
										"false").toLowerCase())) {
					sOutlineName += "_" + template.getId();
				}
				sURLs[i] = compass.getPublishHttpPath(folder) + sOutlineName
						+ '.' + template.getOutputFileExt();
			}
		}
		return sURLs;
	}

	public void log2Monitor(String sMessage) {
		if (m_oProgressMonitor != null) {
			m_oProgressMonitor.info(sMessage);
		}
	}

	private IPublishProgressMonitor newProgressMonitor() {
		return new ProgressMonitorImpl();
	}

	public IPublishProgressMonitor getProgressMonitor() {
		return m_oProgressMonitor;
	}

	/**
	 * Yields the task's own monitor first (index -1), then each created worker's monitor in
	 * creation order. The bound is read live from m_nWorkersCreated. remove does nothing.
	 */
	public Iterator allProgressMonitor() {
		return new Iterator() {
			private int m_iIndex = -1;

			public boolean hasNext() {
				if (m_iIndex < m_nWorkersCreated) {
					return true;
				}
				return false;
			}

			public Object next() {
				if (m_iIndex < m_nWorkersCreated) {
					IPublishProgressMonitor monitor = null;
					if (m_iIndex < 0) {
						monitor = m_oProgressMonitor;
					} else {
						monitor = m_workers[m_iIndex].getProgressMonitor();
					}
					m_iIndex++;
					return monitor;
				} else {
					return null;
				}
			}

			public void remove() {
			}
		};
	}

	/**
	 * Returns 0 before the first worker creates the context and after clear.
	 */
	public int getDetailPageCount() {
		return m_taskContext == null ? 0 : m_taskContext.getDetailPageCount();
	}

	public int getOutlinePageCount() {
		return m_taskContext == null ? 0 : m_taskContext.getOutlinePageCount();
	}

	public String getName() {
		return m_sWorkerName;
	}

	/**
	 * Only the first call starts a thread running run.
	 */
	public void start() {
		if (!m_zStarted) {
			new Thread(this).start();
			m_zStarted = true;
		}
	}
}
