/*
 * Breaks one publish task into page-generation tasks held in two queues: detail tasks (single
 * content pages, or batch tasks that yield a folder's content pages one at a time) and outline
 * tasks for folders. start() resets state, resolves the task's folder and dispatches on the
 * publish type. The tree-walking analyzers point m_folder at each child in turn and restore it
 * afterwards, because the helpers read m_folder as the current folder. Worker threads call
 * getNextPageTask(), which hands out every detail task first. Outline tasks are released only
 * after notifyPageTaskFinished() brings the outstanding detail count to zero. Outline tasks are
 * de-duplicated per folder by a type_id key, and cancel() sets a flag and wakes any waiters.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;
import org.aton.container.IQueue;
import org.aton.container.QueueLinkImpl;

/**
 * 将发布任务分解为细览和概览页面静态化任务
 */
public class PublishTaskAnalyzer implements IClearable {

	/**
	 * 本任务发布的栏目是否为根节点
	 */
	private boolean m_bTaskElementIsRoot = false;
	private final static Logger logger = Logger.getLogger(PublishTaskAnalyzer.class.getName());
	public static int RUN_INTERVAL = 100;

	/**
	 * 根节点完全发布时是否采用新的批量模式
	 */
	private boolean m_bNewPublishRootModal = false;

	/**
	 * Current folder being analyzed. Recursive analyzers reassign it to each child and restore it,
	 * so helper methods treat it as an implicit parameter.
	 */
	private IPublishFolder m_folder = null;

	private IQueue m_detailPageTaskQueue; // 细览静态化任务队列。
	private BatchDetailPageTask m_currBatchDetailPageTask = null; // 当前的批量生成细览页面任务

	private IQueue m_outlinePageTaskQueue; // 概览静态化任务队列。确保仅有在细览静态化任务执行完毕后，才执行。

	/**
	 * Total tasks created in this run, detail and outline alike. Every queue push increments it,
	 * so clear() can use zero to mean the queues and the map are already empty.
	 */
	private int m_nPageTaskCount = 0;
	/**
	 * Detail work not yet reported finished. A queued batch counts as one unit, and each page it
	 * yields adds one. For a batch of 3 pages: queued gives 1, handing out 3 pages gives 4,
	 * exhaustion gives 3, and 3 finish calls give 0.
	 */
	private int m_nDetailPageTaskCount = 0;

	private boolean m_bCanceled = false;
	/**
	 * Keys are type_id strings of folders whose outline task has already been queued in this run.
	 */
	private Map m_hmExistsOutlineTask = null;

	/**
	 * Stack trace text captured when a batch task fails while yielding pages.
	 */
	private String m_sErrors = null;

	/**
	 * Receives monitor messages and the cancellation notice. When it is null, monitor logging is
	 * simply skipped.
	 */
	private PublishTaskWorker m_oTaskWorker;

	/**
	 * Captured once at construction, so a later change to the log level is not seen by start().
	 */
	private boolean m_bIsDebugEnabled = logger.isDebugEnabled();

	/**
	 * The queues and the map are created once here. clear() empties them rather than replacing
	 * them, so the objects cancel() notifies stay the same.
	 */
	public PublishTaskAnalyzer() {
		super();
		m_detailPageTaskQueue = new QueueLinkImpl();
		m_outlinePageTaskQueue = new QueueLinkImpl();
		m_hmExistsOutlineTask = new HashMap();
	}

	public IPublishFolder getFolder() {
		return m_folder;
	}

	public int getPageTaskCount() {
		return m_nPageTaskCount;
	}

	/**
	 * A queued batch counts once however many pages it will yield, and the batch currently being
	 * drained is not counted.
	 */
	public int getWaitingPageTaskCount() {
		return m_outlinePageTaskQueue.size() + m_detailPageTaskQueue.size();
	}

	void setTaskWorker(PublishTaskWorker taskWorker) {
		this.m_oTaskWorker = taskWorker;
	}

	public boolean isCanceld() {
		return m_bCanceled;
	}

	public String getErrors() {
		return m_sErrors;
	}

	/**
	 * This resets all per-task state so one analyzer can be reused. start() calls it first.
	 * m_hmExistsOutlineTask is emptied as well, so outline de-duplication starts fresh for each
	 * run.
	 */
	public void clear() {
		if (m_folder != null) {
			m_folder = null;
		}

		// Queue and map cleanup is needed only if some task was counted, because every push also
		// increments m_nPageTaskCount.
		if (m_nPageTaskCount > 0) {
			m_detailPageTaskQueue.clear();
			if (m_currBatchDetailPageTask != null) {
				// The active batch is released before its reference is dropped.
				m_currBatchDetailPageTask.clear();
				m_currBatchDetailPageTask = null;
			}
			m_outlinePageTaskQueue.clear();
			m_hmExistsOutlineTask.clear();

			m_nPageTaskCount = 0;
			m_nDetailPageTaskCount = 0;
		}
		if (m_bCanceled) {
			m_bCanceled = false;

		}
		if (m_sErrors != null) {
			m_sErrors = null;
		}
	}

	/**
	 * Sets the flag under the same lock that getNextPageTask waits on and wakes those threads. It
	 * also wakes any thread waiting on either queue's monitor.
	 */
	public void cancel() {
		logger.info("cancle the analyzer...");

		synchronized (this) {
			m_bCanceled = true;
			this.notifyAll();
		}

		synchronized (this.m_detailPageTaskQueue) {
			this.m_detailPageTaskQueue.notifyAll();
		}

		synchronized (this.m_outlinePageTaskQueue) {
			this.m_outlinePageTaskQueue.notifyAll();
		}

	}

	public void start(PublishTask _task) throws Exception {
		// Reset first, so counters, queues and outline de-duplication from a previous run do not
		// leak into this one.
		clear();
		int nFolderType = _task.getFolderType();
		int nFolderId = _task.getFolderId();

		m_folder = (IPublishFolder) PublishElementFactory
				.lookupElement(nFolderType, nFolderId);
		if (m_folder == null) {
			// An unknown folder aborts the analysis before any task is queued.
			throw new WCMException(200006,
					"Publish folder is not found: Type=" + nFolderType + ", Id="
							+ nFolderId);
		}

		// Captured once from the task's own folder. analyzeFolderRefreshPublishTask reads it even
		// while m_folder points at a descendant, so in a root task no quoting folders are visited
		// at any depth.
		m_bTaskElementIsRoot = m_folder.isRoot();
		logger.debug("to analyze publish task [" + _task.getId() + "]: "
				+ _task.getTitle());

		// Each type selects an analyzer. 1 walks the subtree incrementally, 2 walks it fully (the
		// root has its own path), 3 handles contents plus a folder refresh, and 5 and 12 refresh.
		// 7 handles page removal, 8 handles self-only publishing, 10 handles direct content
		// publishing and 13 publishes already-published contents. 9 queues nothing, and any other
		// value throws.
		switch (_task.getPublishType()) {
		case 1:
			analyzeFolderIncreasingPublishTask();
			if(m_folder.isRoot()){
				logger.info(m_folder.getInfo()+" Anallyze End!");
			}
			break;

		case 2:

			if (m_folder.isRoot()) {
				analyzeRootFullyPublishTask();
			} else {
				analyzeFolderFullyPublishTask();
			}

			break;

		case 3:

			analyzeContentPublishTask(_task);
			break;

		case 5:
		case 12:

			analyzeFolderRefreshPublishTask();
			break;

		case 7:

			if (_task.isPublishContent()) {
				// With contents, this queues refresh outline tasks for this folder and the task's
				// folders. Without contents, it queues a PageDestoryTask for the task's folder.
				addDetoryPagesTask(_task);
			} else {
				addDetoryFolderTask(_task.getFolder());
			}

			break;

		case 8:

			if (_task.isPublishContent()) {
				analyzeContentSelfPublishTask(_task);
			} else {
				analyzeFolderSelfPublishTask();
			}
			break;

		case 9:

			// No tasks are created, so the run ends with a page task count of zero.
			break;

		case 10:
			analyzeContentDirectTask(_task);
			break;
			
		case 13:
			analyzePublishedContentPublishTask(_task);
			break;
			
		default:
			throw new WCMException(228,
					"Unknonw publish type: " + _task.getPublishType());
		}

		if (m_bIsDebugEnabled) {
			logger.debug("Finish analyzing:" + m_nPageTaskCount
					+ " page tasks have been created for publish task["
					+ _task.getId() + "]: " + _task.getTitle());
		}
	}

	/**
	 * 返回在队列中取得下一个页面细览生成服务任务
	 * 
	 * @return
	 */
	private synchronized IPageTask nextDetailTask() {
		// Runs under the same monitor as notifyPageTaskFinished and cancel, so counter updates and
		// batch switching do not interleave.
		if (m_bCanceled) {
			return null;
		}

		IPageTask task = null;

		while (true) {

			if (m_currBatchDetailPageTask != null) {
				try {
					// A failure inside a batch cancels the whole analyzer and tells the worker, so
					// page threads stop too. It keeps the stack trace for getErrors() and drops
					// the batch.
					task = m_currBatchDetailPageTask.getNext();
				} // 添加Try...catch块，防止因为个别异常导致整个任务失败
				catch (Exception ex) {
					m_bCanceled = true; // 设置m_bCanceled标志以中断执行
					// 设置PublishTaskWorker.m_bCanceled标志，以免分解任务线程中止，但是生成页面线程仍然继续.
					if (m_oTaskWorker != null) {
						m_oTaskWorker.analyzerCanceled();
					}
					this.m_sErrors = CMyException.getStackTraceText(ex);

					m_currBatchDetailPageTask.clear();
					m_currBatchDetailPageTask = null;
					return null;
				}

				if (task != null) {
					// Each page drawn from a batch stays outstanding until notifyPageTaskFinished
					// reports it.
					m_nDetailPageTaskCount++;
					break;
				}

				m_currBatchDetailPageTask.clear();
				m_currBatchDetailPageTask = null;
				// Removes the unit counted when this batch was queued, now that all of its pages
				// have been handed out.
				m_nDetailPageTaskCount--;
			}

			if (m_bCanceled) {
				break;
			}
			task = (IPageTask) m_detailPageTaskQueue.pop();

			if (task == null) {
				break;
			}

			// A popped batch becomes the current one, and the loop goes around again to draw its
			// first page. A single task is returned directly, and an empty queue ends the loop
			// with null.
			if (task.isBatch()) {
				m_currBatchDetailPageTask = (BatchDetailPageTask) task;
				continue;
			}
			break;
		}

		// A cancel seen anywhere in the loop wins over any task already drawn.
		return (m_bCanceled ? null : task);
	}

	public IPageTask getNextPageTask() {
		// Detail tasks always come first. Outline pages are only considered once the detail queue
		// and any active batch are empty.
		IPageTask task = nextDetailTask();
		if (task != null) {
			return task;
		}

		if (m_bCanceled) {
			return null;
		}

		// Other threads may still be generating detail pages, so this polls until they report
		// back. Each check is repeated inside the lock before waiting, and the 400 ms timeout
		// bounds a missed notify. An interrupted wait just returns to the loop test.
		while (m_nDetailPageTaskCount > 0 && !m_bCanceled) {
			if (logger.isDebugEnabled()) {
				logger.debug("to wait for all detail pages to be generated: left="
						+ m_nDetailPageTaskCount);
			}
			synchronized (this) {
				if (m_nDetailPageTaskCount > 0 && !m_bCanceled) {
					try {
						this.wait(400);
					} catch (Exception ex) {

					}
				}
			}
		}

		// Null here means the outline queue is empty or the run was canceled.
		return (m_bCanceled ? null : (IPageTask) m_outlinePageTaskQueue.pop());
	}

	public void notifyPageTaskFinished(IPageTask _pageTask) {
		// Only tasks whose element is not a folder are counted, matching addOutlinePageTask, which
		// never increments the detail count.
		if (!_pageTask.getPublishElement().isFolder()) {
			synchronized (this) {
				m_nDetailPageTaskCount--;
				if (m_nDetailPageTaskCount <= 0) {
					logger.debug("all detail page tasks have finished; to notify all...");
					this.notifyAll();
				}
			}
			logger.debug("DetailPageTask left: " + m_nDetailPageTaskCount);

		}
	}

	// /////////////////////////////////////////////////////////////////////
	// //////////////////// Private Methods ////////////////////////
	// /////////////////////////////////////////////////////////////////////
	/**
	 * 分解增量发布任务
	 * 
	 * @throws Exception
	 */
	private void analyzeFolderIncreasingPublishTask() throws Exception {
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label2", "]的增量发布..."));

		IPublishElements contents = null;

		try {
//			必须无条件的将本节点更新
			addBatchDetailPageTask(m_folder, false);

			// 递归子节点:
			IPublishElements children = m_folder.getChildren();
			for (int i = 0; i < children.size(); i++) {

				// m_folder is swapped to the child for the recursive call and restored afterwards.
				// A child without a data path is skipped entirely, with neither a batch nor an
				// outline task.
				IPublishFolder myself = m_folder;
				m_folder = (IPublishFolder) children.get(i);
				// 递归调用：
				log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label3", "开始分解子节点[")
						+ m_folder.getInfo() + "]");
				if (m_folder != null && m_folder.getDataPath() != null && m_folder.getDataPath().length() > 0) {
					analyzeFolderIncreasingPublishTask();
				}
				m_folder = myself;

			}

		} catch (Exception ex) {
			// Each recursion level wraps the failure again, so a failure at depth n arrives nested
			// n+1 times under code 229.
			throw new WCMException(
					229,
					"Failed to anaylze the increased contents and children publish tasks!",
					ex);
		} finally {
			if (contents != null) {
				contents.clear();
			}
		}

		// Runs after the children, each of which already ran its own refresh, so outline tasks are
		// queued in post-order with children before their parent.
		analyzeFolderRefreshPublishTask();
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label4", "]的增量发布结束！"));
	}

	/**
	 * 分解根节点的完全发布任务
	 * 
	 * @throws Exception
	 */
	private void analyzeRootFullyPublishTask() throws Exception {
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label5", "]的完全发布"));

		// With this mode on, one batch task for the root replaces the per-folder batch tasks that
		// putChildrenToOutlinePageTask would otherwise queue.
		if (m_bNewPublishRootModal) {

			if (m_folder.canDoBatchDetailPageTask()) {
				BatchDetailPageTask task = new BatchDetailPageTask(m_folder,
						true, 2);
				m_detailPageTaskQueue.push(task);

				this.m_nDetailPageTaskCount++;
				this.m_nPageTaskCount++;
			}
		}
		putChildrenToOutlinePageTask(m_folder);
	}

	/**
	 * 递归添加栏目及其子栏目的细览与概览发布任务
	 * 
	 * @param _folder
	 */
	private void putChildrenToOutlinePageTask(IPublishFolder _folder)
			throws WCMException {
		// Queues a full batch for the folder, unless batch mode covers it, even if the folder is
		// not descended into.
		if (_folder == null) {
			return;
		}

		if (!m_bNewPublishRootModal) {
			addBatchDetailPageTask(_folder, true);
		}

		// Folders without a configured data path are not descended into and get no outline task
		// from here.
		if (!isStorageFolder(_folder)) {
			return;
		}

		IPublishElements children = _folder.getChildren();
		if (children == null) {
			return;
		}

		for (int i = 0; i < children.size(); i++) {
			IPublishFolder folder = (IPublishFolder) children.get(i);
			if (folder != null) {
				putChildrenToOutlinePageTask(folder);
			}
		}

		// The outline task is queued after all children, so child outline pages are built first.
		if (_folder.isValidElement()) {
			addOutlinePageTask(_folder);
		}
	}

	/**
	 * 分解栏目的完全发布任务：
	 * 递归提交全部的内容,所有节点的数据路径(包括第一个)
	 * 
	 * @throws Exception
	 */
	private void analyzeFolderFullyPublishTask() throws Exception {
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label5", "]的完全发布"));

		IPublishElements contents = null;
		try {
//			必须无条件的将本节点更新
			addBatchDetailPageTask(m_folder, true);
			IPublishElements children = m_folder.getChildren();

			// A null child list is treated as empty here, unlike in the incremental walk.
			int nChildrenCount = children == null ? 0 : children.size();

			for (int i = 0; i < nChildrenCount; i++) {

				IPublishFolder myself = m_folder;
				m_folder = (IPublishFolder) children.get(i);

				// 递归调用：
				if (m_folder != null && m_folder.getDataPath() != null
						&& m_folder.getDataPath().length() > 0) {
					analyzeFolderFullyPublishTask();
				}
				m_folder = myself;

			}

		} catch (Exception ex) {
			throw new WCMException(
					229,
					"Failed to anaylze the contents and children publish task for all the contents.",
					ex);
		} finally {
			if (contents != null) {
				contents.clear();
			}
		}

		// After the subtree, this folder's outline and its quoting folders' outlines are queued,
		// as in the incremental case.
		analyzeFolderRefreshPublishTask();
	}

	/**
	 * 分解栏目的更新发布任务
	 * 
	 * @throws Exception
	 */
	private void analyzeFolderRefreshPublishTask() throws Exception {

		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label6", "]的更新发布..."));

		// An invalid folder gets neither its own outline task nor any quoting-folder tasks.
		if (!m_folder.isValidElement()) {
			log2Monitor("["
					+ m_folder.getInfo()
					+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label7", "]不能进行更新发布！"));
			return;
		}

		// 本节点概览：
		addOutlinePageTask(m_folder);

		// In a root task, the refresh stops after the folder's own outline. See
		// m_bTaskElementIsRoot.
		if (m_bTaskElementIsRoot) {
			log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label8", "分解R[")
					+ m_folder.getInfo()
					+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label9", "]的更新发布结束！"));

			return;
		}

		Collection quoters = null;
		try {

			quoters = m_folder.getFoldersQuotingMe();

			if (quoters != null && !quoters.isEmpty()) {
				// 为引用本栏目的其他栏目生成概览页面
				for (Iterator itr = quoters.iterator(); itr.hasNext();) {
					IPublishFolder aQuoter = (IPublishFolder) itr.next();
					if (aQuoter != null && aQuoter.isValidElement()) {
						// Duplicates are dropped by addOutlinePageTask, so a folder quoting
						// several refreshed folders is queued once.
						addOutlinePageTask(aQuoter);
					}
				}
			}
		} catch (Exception ex) {
			throw new WCMException(
					222,
					"Failed to analyze the outline page taks for the quoting folders.",
					ex);
		} finally {
			// 释放资源：
			if (quoters != null) {
				quoters.clear();
			}
		}

		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label9", "]的更新发布结束！"));
	}

	/**
	 * 分解栏目自身的发布任务
	 * 
	 * @throws Exception
	 */
	private void analyzeFolderSelfPublishTask() throws Exception {
		// 仅仅提交本节点的概览页面
		addOutlinePageTask(m_folder);
	}

	/**
	 * 分解文档发布任务
	 * <p>
	 * 1、文档的细览; 2、本节点及其引用节点的概览。
	 * 
	 * @param _task
	 * @throws Exception
	 */
	private void analyzeContentPublishTask(PublishTask _task) throws Exception {
		// Detail tasks are queued first. The refresh adds outline tasks that getNextPageTask
		// releases only after those details finish.
		analyzeContentSelfPublishTask(_task);

		// 重新 提交栏目的更新发布，以便生成栏目列表内容（如果有）
		analyzeFolderRefreshPublishTask();
	}

	/**
	 * 分解文档自身的发布任务，仅生成文档的细览
	 * 
	 * @param _task
	 * @throws Exception
	 */
	private void analyzeContentSelfPublishTask(PublishTask _task)
			throws Exception {
		// Contents are looked up from the task's type and id list.
		IPublishElements contents = PublishElementFactory.lookupElements(
				_task.getContentType(), _task.getContentIds());
		// Each content is rebound to the task's folder, so its detail page is generated in that
		// folder's context.
		if (m_folder != null) {

			int nSize = contents.size();
			for (int i = 0; i < nSize; i++) {
				IPublishContent content = (IPublishContent) contents.get(i);
				if (content != null) {
					content.setFolder(m_folder);
				}
			}
		}
		addDetailPageTasks(contents);
	}

	/**
	 * 添加细览页面静态化任务
	 * 
	 * @param _content
	 * @return
	 */
	private SinglePageTask addDetailPageTask(IPublishContent _content) {
		// Only contents with no folder are bound to the current folder; an existing binding is
		// kept.
		if (_content.getFolder() == null) {
			_content.setFolder(m_folder);
		}
		SinglePageTask task = new SinglePageTask(_content);

		m_detailPageTaskQueue.push(task);

		// A single detail page counts once in both counters.
		this.m_nDetailPageTaskCount++;
		this.m_nPageTaskCount++;
		if (logger.isDebugEnabled()) {
			logger.debug("A page task is created: " + task.getInfo());
		}

		return task;
	}

	/**
	 * 添加栏目的批量细览页面静态化任务
	 * 
	 * @param _folder
	 * @param _bPublishAll
	 * @return
	 */

	private BatchDetailPageTask addBatchDetailPageTask(IPublishFolder _folder,
			boolean _bPublishAll) {
		// 仅自身节点和目标节点可以发布内容，其他任何引用者节点，不得发布内容
		if (!_folder.canDoBatchDetailPageTask()) {
			// Returns null for folders that may not publish content. Every caller ignores the
			// returned task.
			return null;
		}

		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label10", "添加[") + _folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label11", "]的批量细览发布任务到队列，完全=")
				+ _bPublishAll);

		BatchDetailPageTask task = new BatchDetailPageTask(_folder, _bPublishAll);
		m_detailPageTaskQueue.push(task);

		this.m_nDetailPageTaskCount++;
		this.m_nPageTaskCount++;
		if (logger.isDebugEnabled()) {
			logger.debug("A page task is created: " + task.getInfo());
		}

		return task;
	}
	
	/**
	 * Queues single detail tasks for the folder's already-published contents, restricted by the
	 * task's optional StartDocCrtime and EndDocCrtime attributes. _bPublishALL appears only in the
	 * monitor message.
	 */
	private void addBatchDetailPageForPublishedContentsTask(IPublishFolder _folder,
			boolean _bPublishALL,PublishTask _task) throws Exception{
		// 仅自身节点和目标节点可以发布内容，其他任何引用者节点，不得发布内容
		if (!_folder.canDoBatchDetailPageTask()) {
			return;
		}
		
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label10", "添加[") + _folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label11", "]的批量细览发布任务到队列，完全=")
				+ _bPublishALL + ",只发布已发的文档");
		
		WCMFilter filter = new WCMFilter("", "", "");
		String sStartDocCrtime = _task
				.getAttributeValue("StartDocCrtime");
		String sEndDocCrtime = _task
				.getAttributeValue("EndDocCrtime");
		
		String sWhere = "";
		// Placeholders and values are added in the same order. With both bounds set, the where
		// clause is "WCMCHNLDOC.CRTIME >= ? AND WCMCHNLDOC.CRTIME <= ?" with the values [start,
		// end]. With neither bound set, the where clause stays empty.
		if (!CMyString.isEmpty(sStartDocCrtime)) {
			CMyDateTime startTime = new CMyDateTime();
			startTime.setDateTimeWithString(sStartDocCrtime);
			sWhere += "WCMCHNLDOC.CRTIME >= ?";
			filter.addSearchValues(startTime);
		}

		if (!CMyString.isEmpty(sEndDocCrtime)) {
			CMyDateTime endTime = new CMyDateTime();
			endTime.setDateTimeWithString(sEndDocCrtime);
			if (CMyString.isEmpty(sWhere)) {
				sWhere += "WCMCHNLDOC.CRTIME <= ?";
			} else {
				sWhere += " AND WCMCHNLDOC.CRTIME <= ?";
			}
			filter.addSearchValues(endTime);
		}
		filter.setWhere(sWhere);
		
		IPublishElements contents = _folder.getPublishedContents(filter);
		if (contents == null){
			return;
		}
		
		// The only caller passes m_folder as _folder, so the contents are bound to the folder they
		// were read from.
		if (m_folder != null) {

			int nSize = contents.size();
			for (int i = 0; i < nSize; i++) {
				IPublishContent content = (IPublishContent) contents.get(i);
				if (content != null) {
					content.setFolder(m_folder);
				}
			}
		}
		addDetailPageTasks(contents);
	}

	/**
	 * 添加概览页面静态化任务 相同页面的任务只需要提交一次就可以了
	 * 
	 * @param _folder
	 * @return
	 */
	private SinglePageTask addOutlinePageTask(IPublishFolder _folder) {
		// The key is recorded only after the task is queued. A folder refused by
		// canDoOutlinePageTask is not recorded and is checked again on each call.
		if (isExistsOutlinePageTask(_folder)) {
			return null;
		}

		// 仅自身节点才可以发布概览，其他任何引用者节点，不得发布概览：
		if (!_folder.canDoOutlinePageTask()) {
			return null;
		}

		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label10", "添加[") + _folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label12", "]的概览页面发布任务到队列..."));

		SinglePageTask task = new SinglePageTask(_folder);
		m_outlinePageTaskQueue.push(task);

		// Outline tasks raise only the total count, never the detail count that getNextPageTask
		// waits on.
		this.m_nPageTaskCount++;
		m_hmExistsOutlineTask.put(this.makeFolderKey(_folder), "");

		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label10", "添加[") + _folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label13", "]的概览页面发布任务到队列结束!"));

		logger.debug("A page task is created: " + task.getInfo());

		return task;
	}

	/**
	 * 添加栏目页面的删除任务到概览任务队列
	 * 
	 * @param _folder
	 */
	private void addDetoryFolderTask(IPublishFolder _folder) {
		// The removal task goes on the outline queue, so it runs after all detail pages. It is not
		// de-duplicated.
		if (_folder == null) {
			return;
		}
		PageDestoryTask task = new PageDestoryTask(_folder);
		this.m_outlinePageTaskQueue.push(task);
		this.m_nPageTaskCount++;
	}

	/**
	 * 更新发布本栏目及任务中各栏目的页面
	 * 
	 * @param _task
	 * @throws Exception
	 */
	private void addDetoryPagesTask(PublishTask _task) throws Exception {
		// Refreshes the current folder and then each folder listed in the task, last to first, and
		// restores m_folder afterwards.
		analyzeFolderRefreshPublishTask();

		IPublishElements folders = _task.getFolders();
		if (folders != null) {
			IPublishFolder oldfolder = m_folder;
			for (int i = folders.size() - 1; i >= 0; i--) {
				IPublishElement element = folders.get(i);
				if (element != null) {
					m_folder = (IPublishFolder) element;
					analyzeFolderRefreshPublishTask();
				}
			}
			m_folder = oldfolder;
		}
	}

	private void addDetailPageTasks(IPublishElements _contents)
			throws Exception {
		// A null or empty list queues nothing. Every element is cast to IPublishContent.
		if (_contents == null || _contents.isEmpty()) {
			return;
		}

		for (int i = 0; i < _contents.size(); i++) {
			IPublishContent aContent = (IPublishContent) _contents.get(i);
			this.addDetailPageTask(aContent);
		}
	}

	private boolean isExistsOutlinePageTask(IPublishFolder _folder) {
		return this.m_hmExistsOutlineTask.containsKey(makeFolderKey(_folder));
	}

	/**
	 * Includes the type so that equal ids of different element types do not collide. For example,
	 * type 101 with id 5 gives "101_5".
	 */
	private Object makeFolderKey(IPublishElement _folder) {
		return _folder.getType() + "_" + _folder.getId();
	}

	/**
	 * 判断栏目是否配置了数据路径
	 * <p>
	 * 本方法尽量容错，任何异常都是返回 false
	 * 
	 * @param _folder
	 * @return
	 */
	private boolean isStorageFolder(IPublishFolder _folder) {
		// Any failure while reading the publish config counts as having no data path.
		try {
			FolderPublishConfig config = FolderPublishConfig.findOf(_folder);
			if (config == null) {
				return false;
			}
			String sDataPath = config.getDataPath();
			if (sDataPath == null || sDataPath.length() <= 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 输出监控信息
	 * 
	 * @param msg
	 *            监控信息
	 */
	private void log2Monitor(String msg) {
		// Messages are dropped while no worker is attached.
		if (m_oTaskWorker != null) {
			m_oTaskWorker.log2Monitor(msg);
		}
	}

	/**
	 * 分解文档直接发布任务
	 * 
	 * @param _task
	 * @throws Exception
	 */
	private void analyzeContentDirectTask(PublishTask _task) throws Exception {
		IPublishElements contents = _task.getContents();
		// An empty content list returns before any folder refresh is queued.
		if (contents.isEmpty()) {
			return;
		}
		IPublishElements folders = null;

		IPublishContent content = (IPublishContent) contents.get(0);
		// The first content's type decides the path for the whole list.
		if (content.getType() == 605) {
			HashMap mapFoldersDowith = new HashMap();
			// nSize is taken before copies are appended to contents, so the appended copies are
			// never used as sources themselves. They still receive detail tasks further down.
			int nSize = contents.size();
			for (int nContentIndex = 0; nContentIndex < nSize; nContentIndex++) {
				content = (IPublishContent) contents.get(nContentIndex);
				// 获得所有引用文档的folder
				IPublishElements foldersQuoteContent = makeFoldersUseContent(content);
				if (folders == null) {
					folders = foldersQuoteContent;
				} else {
					// Later folder lists add only folders whose substance key is not yet recorded
					// in mapFoldersDowith.
					for (int i = foldersQuoteContent.size() - 1; i >= 0; i--) {
						IPublishFolder folder = (IPublishFolder) foldersQuoteContent
								.get(i);
						Object keyFolder = folder.getSubstance().getKey();
						if (!mapFoldersDowith.containsKey(keyFolder)) {
							mapFoldersDowith.put(keyFolder, "");
							folders.add(folder);
						}
					}
				}
				// 为各栏目创建文档的发布元素
				for (int i = folders.size() - 1; i >= 0; i--) {
					IPublishFolder folder = (IPublishFolder) folders.get(i);
					IPublishContent newContent = PublishElementFactory
							.makeContentFrom(content.getSubstance(), folder);
					if (newContent.getModal() == 3) {
						contents.add(newContent);
					}
				}
			}
		} else {
			// On the other path, only the first content's original home folder is refreshed.
			folders = new PublishElementsListImpl();
			folders.add(content.getOriginalHome());
		}

		// Covers the original contents plus any folder-bound copies appended above.
		addDetailPageTasks(contents);

		// 生成概览页。

		// 重新 提交所有栏目的更新发布
		IPublishFolder oldfolder = m_folder;
		// m_folder is pointed at each folder for its refresh and restored afterwards.
		for (int i = folders.size() - 1; i >= 0; i--) {
			IPublishElement element = folders.get(i);
			if (element != null) {
				m_folder = (IPublishFolder) element;
				analyzeFolderRefreshPublishTask();
			}
		}
		m_folder = oldfolder;

	}
	
	/**
	 * 分解只发布已发文档的发布任务
	 * 
	 * @param _task
	 * @throws Exception
	 */
	private void analyzePublishedContentPublishTask(PublishTask _task) throws Exception {
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label2", "]的增量发布..."));

		IPublishElements contents = null;

		try {
			// Same walk as the incremental task, but it queues detail tasks only for published
			// contents within the task's time range. The same task is passed down to every child.
			addBatchDetailPageForPublishedContentsTask(m_folder, false, _task);
			// 递归子节点:
			IPublishElements children = m_folder.getChildren();
			for (int i = 0; i < children.size(); i++) {
				IPublishFolder myself = m_folder;
				m_folder = (IPublishFolder) children.get(i);
				// 递归调用：
				log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label3", "开始分解子节点[")
						+ m_folder.getInfo() + "]");
				if (m_folder != null && m_folder.getDataPath() != null && m_folder.getDataPath().length() > 0) {
					analyzePublishedContentPublishTask(_task);
				}
				m_folder = myself;

			}

		} catch (Exception ex) {
			throw new WCMException(
					229,
					"Failed to anaylze the increased contents and children publish tasks!",
					ex);
		} finally {
			if (contents != null) {
				contents.clear();
			}
		}

		// The refresh runs after the children, so the outline tasks come out in post-order.
		analyzeFolderRefreshPublishTask();
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class, "PublishTaskAnalyzer.label4", "]的增量发布结束！"));
	}

	/**
	 * 获取文档的被引用的的folder列表
	 * 
	 * @param _content
	 * @return
	 * @throws WCMException
	 */
	private IPublishElements makeFoldersUseContent(IPublishContent _content)
			throws WCMException, Exception {
		IPublishElements folders = new PublishElementsListImpl();
		Document document = (Document) _content.getSubstance();
		DocumentMgr documentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		String sExtraChnlDocWhere = null;
		// The default "-1" applies no status filter. Any other value is placed in an IN clause;
		// for example, "10,12" gives "WCMChnlDoc.DOCSTATUS in (10,12)".
		String sCanDirectPubStatus = ConfigServer.getServer().getSysConfigValue(
				"CAN_DIRECTPUB_STATUS", "-1").trim();
		if (!sCanDirectPubStatus.equals("-1")) {
			sExtraChnlDocWhere = "WCMChnlDoc.DOCSTATUS in ("
					+ sCanDirectPubStatus + ")";
		}

		Channels channels = documentMgr.getChannels(document, 0,
				sExtraChnlDocWhere);
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel != null) {
				IPublishFolder folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(channel);
				// Only channel folders that may publish outline pages are returned.
				if (folder.canDoOutlinePageTask()) {
					folders.add(folder);
				}
			}
		}
		return folders;
	}
}
