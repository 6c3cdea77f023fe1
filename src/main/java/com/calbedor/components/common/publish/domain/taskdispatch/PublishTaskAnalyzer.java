/*
 * Splits one publish task into page tasks and hands them out one at a time to a worker, with every
 * detail page finished before any outline (folder) page is released. start() resets the state,
 * resolves the task's folder into m_folder, and dispatches on the publish type to analyzers. The
 * analyzers recurse over child folders by swapping m_folder in and out, and fill two queues
 * through the add* helpers. Each add keeps m_nPageTaskCount and, for detail work,
 * m_nDetailPageTaskCount up to date. getNextPageTask() drains the detail queue, expanding batch
 * tasks lazily, and then blocks until notifyPageTaskFinished() has counted every detail page down
 * to zero before popping outline tasks; cancel() releases any waiter.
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
 * 分解发布任务<br>
 * <br>
 * 每一个发布任务首先被分解为一组页面发布任务，这些页面发布任务再被逐一执行<br>
 * 详细信息页的发布任务先于概览页（目录页）的发布任务执行：
 * 在全部详细信息页发布任务完成以前，不会取出概览页发布任务<br>
 **/
public class PublishTaskAnalyzer implements IClearable {
	/**是否正在分析的是R（根目录）的发布任务*/
	private boolean m_bTaskElementIsRoot = false;
	
	private static final Logger logger = Logger.getLogger(PublishTaskAnalyzer.class.getName());
	
	public static int RUN_INTERVAL = 100;
	
	/**
	 * When true, a full publish of the root queues one batch detail task for the whole root
	 * instead of one batch task per folder in putChildrenToOutlinePageTask.
	 */
	private boolean m_bNewPublishRootModal = false;
	/**分析中的发布任务的发布目录对象*/
	private IPublishFolder m_folder = null;

	/** 发布任务分析器分解出的详细信息页面发布对象队列 */
	private IQueue m_detailPageTaskQueue;
	/** 当前在分析详细页发布内容中的一个批量页发布任务 */
	private BatchDetailPageTask m_currBatchDetailPageTask = null;
	
	/** 发布任务分析器分解好的页面发布任务队列 */
	private IQueue m_outlinePageTaskQueue;

	/** 发布任务中的页面发布任务总数 */
	private int m_nPageTaskCount = 0;
	/**详细信息页面发布任务总数*/
	private int m_nDetailPageTaskCount = 0;
	
	/**是否被取消了*/
	private boolean m_bCanceled = false;
	
	/**已添加概览页发布任务的目录*/
	private Map m_hmExistsOutlineTask = null;
	
	/**用于记录分析中发生的错误*/
	private String m_sErrors = null;
	
	/**指向所属的任务执行器*/
	private PublishTaskWorker m_oTaskWorker;
	
	/**
	 * Cached once at construction, so changing the logger level later does not affect the debug
	 * message at the end of start().
	 */
	private boolean m_bIsDebugEnabled;
	
	/**
	 * Both queues and the duplicate map are created here and later only cleared, never replaced,
	 * so the monitors used by cancel() stay the same for the analyzer's lifetime.
	 */
	public PublishTaskAnalyzer() {
		m_bIsDebugEnabled = logger.isDebugEnabled();
		
		m_detailPageTaskQueue = new QueueLinkImpl();
		m_outlinePageTaskQueue = new QueueLinkImpl();
		m_hmExistsOutlineTask = new HashMap();
	}
	
	public IPublishFolder getFolder(){
		return m_folder;
	}
	
	public int getPageTaskCount(){
		return m_nPageTaskCount; 
	}
	
	/**
	 * 获取等待执行的发布任务数
	 */
	public int getWaitingPageTaskCount(){
		// Tasks a batch has yet to produce are not included, because the batch was already popped
		// from the detail queue when it became the current batch.
		return (m_outlinePageTaskQueue.size() + m_detailPageTaskQueue.size());
	}
	
	void setTaskWorker(PublishTaskWorker worker){
		m_oTaskWorker = worker;
	}
	
	public boolean isCanceld(){
		return m_bCanceled; 
	}
	
	public String getErrors(){
		return m_sErrors;
	}
	
	/**清除分析器当前的相关信息，将其重新初始化*/
	public void clear(){
		// The queues and the outline map are reset only when the page count is positive; every
		// push in this class also increments that count, so a zero count means nothing was queued.
		if(m_folder != null){
			m_folder = null;
		}
		if(m_nPageTaskCount > 0){
			m_detailPageTaskQueue.clear();
			if(m_currBatchDetailPageTask != null){
				m_currBatchDetailPageTask.clear();
				m_currBatchDetailPageTask = null;
			}
			m_outlinePageTaskQueue.clear();
			m_hmExistsOutlineTask.clear();
			m_nPageTaskCount = 0;
			m_nDetailPageTaskCount = 0;
		}
		if(m_bCanceled){
			m_bCanceled = false;
		}
		if(m_sErrors != null){
			m_sErrors = null;
		}
	}
	
	/**取消分析*/
	public void cancel(){
		// The cancel flag is set under this object's monitor, so a thread blocked in
		// getNextPageTask's wait wakes at once instead of after its 400 ms timeout.
		logger.info("cancle the analyzer...");
		synchronized(this){
			m_bCanceled = true;
			notifyAll();
		}
		// Threads waiting on either queue's monitor are woken as well, so that they can see the
		// cancel flag.
		synchronized(m_detailPageTaskQueue){
			m_detailPageTaskQueue.notifyAll();
		}
		synchronized(m_outlinePageTaskQueue){
			m_outlinePageTaskQueue.notifyAll();
		}
	}
	
	/**
	 * 进行发布任务分析
	 * @param task	要进行分析的任务对象
	 * @throws Exception
	 */
	public void start(PublishTask task) throws Exception{
	    // Any leftovers from a previous task are discarded first, because one analyzer instance is
	    // reused across tasks.
	    clear();
	    
	    int folderType = task.getFolderType();
	    int folderId = task.getFolderId();
	    
		m_folder = (IPublishFolder) PublishElementFactory.lookupElement(
				folderType, folderId);
		if(m_folder == null){
			throw new WCMException(200006,
					"Publish folder is not found: Type="+folderType+", Id="+folderId);
		}
		// Recorded once for the whole task and not changed during recursion; when the task's
		// folder is the root, analyzeFolderRefreshPublishTask skips the folders that quote each
		// visited folder.
		m_bTaskElementIsRoot = m_folder.isRoot();
		
		logger.debug("to analyze publish task ["+task.getId()+"]: "+task.getTitle());
		int publishType = task.getPublishType();
		// Types 5 and 12 share the refresh analysis, types 7 and 8 choose by whether the task
		// publishes content or a folder, and type 9 queues nothing. Any other value throws
		// WCMException 228 after m_folder has already been set.
		switch(publishType){
			case 1:				
				//增量发布
				analyzeFolderIncreasingPublishTask();
				if(m_folder.isRoot())
				    logger.info(m_folder.getInfo() + " Anallyze End!");
				break;
			case 2:
				//全部页面发布
				if (m_folder.isRoot()) {
					analyzeRootFullyPublishTask();
				}
				else {					
					analyzeFolderFullyPublishTask();
				}
				break;
			case 3:
				analyzeContentPublishTask(task);
				break;
			case 5:
			case 12:
				//更新发布
				analyzeFolderRefreshPublishTask();
				break;
			case 7:
				if (task.isPublishContent())
					addDetoryPagesTask(task);
				else
					addDetoryFolderTask(task.getFolder());
				break;
			case 8:
				if(task.isPublishContent())
					analyzeContentSelfPublishTask(task);
				else
					analyzeFolderSelfPublishTask();
				break;
			case 9:
				break;
			case 10:
				analyzeContentDirectTask(task);
				break;
			case 13:
				//增量发布（只发布已经发布的文档）
				analyzePublishedContentPublishTask(task);
				break;
			default:{
				throw new WCMException(228,
						"Unknonw publish type: "+publishType);
			}
		}
		
		if(m_bIsDebugEnabled){
			logger.debug("Finish analyzing:"
					+ m_nPageTaskCount + " page tasks have been created for publish task["
		            + task.getId() + "]: " + task.getTitle());
		}
	}
	
	/**
	 * 获取下一个即将进行发布的详细信息页任务
	 * @return 下一个即将进行发布的页面任务
	 */
	private synchronized IPageTask nextDetailTask(){
		// Synchronized so that several worker threads never pull from the same current batch at
		// once.
		if(m_bCanceled)
			return null;
		
		IPageTask task = null;
		while(true){
			if(m_currBatchDetailPageTask != null){
				try {
					// A batch hands out its pages one by one. A failure while producing the next
					// page cancels the whole analysis, stores the stack trace for getErrors() and
					// tells the worker.
					task = m_currBatchDetailPageTask.getNext();
				} catch (Exception e) {					
					m_bCanceled = true;
					if(m_oTaskWorker != null)
						m_oTaskWorker.analyzerCanceled();
					m_sErrors = CMyException.getStackTraceText(e);
		            m_currBatchDetailPageTask.clear();
		            m_currBatchDetailPageTask = null;
		            return null;
				}
				if(task != null){
					// Each page a batch produces is counted as a new pending detail page, to be
					// decremented by notifyPageTaskFinished.
					m_nDetailPageTaskCount++;
					break;
				}
				m_currBatchDetailPageTask.clear();
				m_currBatchDetailPageTask = null;
                // Releases the one count the batch itself added when it was queued. Example: a
                // batch that yields 3 pages goes 1, then 4 after the pages are produced, then 3
                // when it is exhausted, and reaches 0 after the three finish notifications.
                m_nDetailPageTaskCount --;
			}			
			if(m_bCanceled)
				return null;
			
			task = (IPageTask) m_detailPageTaskQueue.pop();
			if(task == null)
				return null;
			
			// A popped batch is not returned itself; the loop goes round to take its first page.
			// If the batch is empty, its count is released and the next queue entry is tried.
			if(task.isBatch()) {
				m_currBatchDetailPageTask = (BatchDetailPageTask)task;
				continue;
			}
			break;
		}
		return m_bCanceled?null:task;
	}
	
	/**
     * 获取下一个即将进行发布的页面任务<br>
     * <br>
     * 在取出概览页发布任务之前，需要等待所有详细信息页发布任务完成
     * @return PageTask
     */
	public IPageTask getNextPageTask(){
		// Detail pages are always served first. A null here means the detail queue is empty, or
		// the analysis was cancelled.
		IPageTask task = nextDetailTask();
		if(task != null)
			return task;
		
		if(m_bCanceled)
			return null;
				
		// Outline pages may depend on detail pages still being generated by other workers. The
		// wait times out every 400 ms, so the count and the cancel flag are checked again even if
		// no notify arrives.
		while(m_nDetailPageTaskCount>0 && !m_bCanceled){
			if(logger.isDebugEnabled()){
				logger.debug("to wait for all detail pages to be generated: left="+m_nDetailPageTaskCount);
			}
			
			synchronized(this){
				// The condition is checked again under the monitor, so a notifyAll sent between
				// the outer check and the wait is not missed for the full timeout.
				if(m_nDetailPageTaskCount>0 && !m_bCanceled){
					try{
						wait(400L);
					}
					catch(Exception e){
					}
				}
			}
		}
		
		// Returns null when the outline queue is also empty, which lets the caller treat the task
		// as fully dispensed.
		return m_bCanceled?null:(IPageTask) m_outlinePageTaskQueue.pop();
	}
	
	/**某页任务被成功完成了*/
	public void notifyPageTaskFinished(IPageTask task){
		// Only non-folder elements count against the detail total; outline and destroy tasks are
		// tracked only by m_nPageTaskCount.
		if (!task.getPublishElement().isFolder()) {//如果不是目录发布对象
			synchronized (this) {
				m_nDetailPageTaskCount--;
				// Uses <= rather than == so that waiters are still released if the count falls
				// below zero.
				if (m_nDetailPageTaskCount <= 0) {
					logger.debug("all detail page tasks have finished; to notify all...");
					//唤醒等待详细信息页都被产生出来的任务执行者
					notifyAll();
				}
			}
			logger.debug("DetailPageTask left: " + m_nDetailPageTaskCount);
		}
	}
	
	/***************************************************************
	 *			 		 页面发布任务分析部分
	 ***************************************************************/

	/**
	 * 分析发布目录下所有站点进行增量发布的任务
	 * 
	 * 算法流程----------------
	 * 1.添加本目录需要进行的各项发布任务到分析队列
	 * 2.获取本目录下的所有子目录
	 * 3.遍历所有子目录，调用本方法分析子目录的需要发布任务
	 */	
	private void analyzeFolderIncreasingPublishTask() throws Exception {
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label1", "分解[")
				+ m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label2", "]的增量发布..."));
		IPublishElements elements = null;
		try{
			//0.如果需要，添加批量细览页面发布任务
			addBatchDetailPageTask(m_folder, false);
			
			//本目录下所有的目录发布对象
			IPublishElements children = m_folder.getChildren();
			//1.遍历子节点，分析每一个节点对象的变动情况
			for(int i=0; i<children.size(); i++){
				// The helpers read m_folder, so the child is installed as the current folder for
				// the recursive call, and the parent is put back before the next child.
				IPublishFolder oldFolder = m_folder;
				m_folder = (IPublishFolder) children.get(i);				
				log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label3", "开始分解子节点[")
						+ m_folder.getInfo()
						+ "]");
				// Children with no data path are skipped entirely, together with their whole
				// subtree.
				if(m_folder != null && m_folder.getDataPath() != null
						   && m_folder.getDataPath().length()>0){					
					analyzeFolderIncreasingPublishTask();
				}
				m_folder = oldFolder;
			}
		}
		catch(Exception e){
			throw new WCMException(229,
					"Failed to anaylze the increased contents and children publish tasks!", e);
		}
		finally{
			if(elements != null)
				elements.clear();
		}

		//添加本目录的刷新发布任务
		analyzeFolderRefreshPublishTask();
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label1", "分解[")
				+ m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label4", "]的增量发布结束！"));
	}
	
	/**
	 * 根节点的完全发布
	 */
	private void analyzeRootFullyPublishTask() throws Exception{
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label1", "分解[")
				+ m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label5", "]的完全发布"));
		// In the new-root mode, a single batch task with full=true covers the whole root. The
		// recursion below then only queues outline tasks, because it skips its own per-folder
		// batches.
		if(m_bNewPublishRootModal && m_folder.canDoBatchDetailPageTask()){
			BatchDetailPageTask batchTask = new BatchDetailPageTask(m_folder, 
                    true, 2);
			m_detailPageTaskQueue.push(batchTask);
			
			m_nDetailPageTaskCount++;
			m_nPageTaskCount++;
		}
		// Walks the whole tree from the root; the recursion does not depend on m_folder, unlike
		// the other analyzers.
		putChildrenToOutlinePageTask(m_folder);
	}
	
	/**分解指定发布对象及其所有子节点的发布任务*/
	private void putChildrenToOutlinePageTask(IPublishFolder folder) throws WCMException{
		if(folder == null)
			return;
		// In the old mode, each visited folder gets its own full batch detail task, provided the
		// folder allows batch tasks.
		if(!m_bNewPublishRootModal){
			//加入批量发布任务
			addBatchDetailPageTask(folder, true);
		}
		
		// A folder without a publish config or data path still gets its batch task above, but its
		// children are not visited and it gets no outline task.
		if(!isStorageFolder(folder)) //如果为非存储型节点，则直接退出
			return;
		
		//循环处理子节点。（这里需要采用后序遍历的方法）
		IPublishElements children = folder.getChildren();
		if(children == null)
			return;
		for (int j = 0; j < children.size(); j++) {
			IPublishFolder childFolder = (IPublishFolder) children.get(j);
			if(childFolder != null){
				putChildrenToOutlinePageTask(childFolder);
			}
		}
		
		// Post-order: a folder's outline task is added only after every child subtree has been
		// handled.
		if(folder.isValidElement()){	
			addOutlinePageTask(folder);
		}
	}
	
	/**
     * 分析发布下所有站点进行一次完全发布的任务
     * 算法流程---------------------------------
     * 1.添加本目录需要投递的发布任务到队列
     * 2.获取本目录下的所有子目录
     * 3.遍历所有子目录，调用本方法分析子发布对象所需要的发布任务
     * @throws Exception 
     */
	private void analyzeFolderFullyPublishTask() throws Exception {
        log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
                "PublishTaskAnalyzer.label1", "分解[")
                + m_folder.getInfo()
                + I18NMessage.get(PublishTaskAnalyzer.class,
                        "PublishTaskAnalyzer.label5", "]的完全发布"));
		IPublishElements elements = null;
		try{
			//0.添加批量细览页面全部发布任务
			addBatchDetailPageTask(m_folder, true);

			//本目录下所有的目录发布对象
			IPublishElements children = m_folder.getChildren();
			//1.遍历子节点，分析每一个节点对象的变动情况
			int nLen = children==null ? 0 : children.size();
			for (int i = 0; i < nLen; i++) {
				IPublishFolder oldFolder = m_folder;
				m_folder = (IPublishFolder) children.get(i);

				if(m_folder != null && m_folder.getDataPath() != null
				   && m_folder.getDataPath().length()>0){					
					analyzeFolderFullyPublishTask();
				}
				m_folder = oldFolder;
			}
		}catch(Exception e){
			throw new WCMException(229,
					"Failed to anaylze the contents and children publish task for all the contents.", e);
		}finally{
			if(elements != null)
				elements.clear();
		}
		
		/*
		 * 分析子目录以后，添加本目录的刷新发布任务
		 */
		analyzeFolderRefreshPublishTask();
	}
	
	
	/**
	 * 记录目录需更新发布的概览页面任务
	 * 
	 * 算法流程-----------------
	 * 1.需要把本目录记录为需要更新发布
	 * 2.对引用本目录的其他目录也需要记录更新发布（根目录除外）
	 */
	private void analyzeFolderRefreshPublishTask() throws Exception {
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label1", "分解[")
				+ m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label6", "]的更新发布..."));
		
		// An invalid folder is only logged; its quoting folders are not refreshed either.
		if(!m_folder.isValidElement()){
			log2Monitor("["+m_folder.getInfo()
					+ I18NMessage.get(PublishTaskAnalyzer.class,
							"PublishTaskAnalyzer.label7", "]不能进行更新发布！"));
			return;
		}
		
		// Duplicates are dropped inside addOutlinePageTask, so refreshing the same folder from
		// several paths queues it once.
		addOutlinePageTask(m_folder);
				
		if(m_bTaskElementIsRoot){
			log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
					"PublishTaskAnalyzer.label8", "分解R[")
					+ m_folder.getInfo()
					+ I18NMessage.get(PublishTaskAnalyzer.class,
							"PublishTaskAnalyzer.label9", "]的更新发布结束！"));
			return;
		}
		
		Collection quotings = null;
		try{
			// Folders that quote the current folder also get outline tasks, because their pages
			// show this folder's content; invalid ones are skipped.
			quotings = m_folder.getFoldersQuotingMe();
			if(quotings != null && !quotings.isEmpty()){
				for (Iterator j = quotings.iterator(); j.hasNext();) {
					IPublishFolder refFolder = (IPublishFolder) j.next();
					if (refFolder != null && refFolder.isValidElement())
						addOutlinePageTask(refFolder);
				}
			}
		}
		catch(Exception e){
			throw new WCMException(222, 
					"Failed to analyze the outline page taks for the quoting folders.", e);
		}
		finally{
			if(quotings != null){
				// The collection returned by getFoldersQuotingMe is emptied after use.
				quotings.clear();
			}
		}
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label1", "分解[")
				+ m_folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label9", "]的更新发布结束！"));
	}
	
	/**
     * 只能由目录型发布对象才能调用的方法，以分析局部更新的概览页面发布任务
     * @throws Exception
     */
	private void analyzeFolderSelfPublishTask()
		throws Exception{
		//创建后立刻进队，不需要跟踪
		addOutlinePageTask(m_folder);
	}

	/**
     * 进行模板修改后的发布 <br>
     * <br>
     * 流程----------------------------------
     * 1.分析本发布内容需要的详细信息页面发布任务；
     * 2.分析所在目录的刷新发布任务
	 */	
	private void analyzeContentPublishTask(PublishTask task)
		throws Exception{

		//分析该内容的发布页面
		analyzeContentSelfPublishTask(task);
		
		//分析该目录的刷新页面
		analyzeFolderRefreshPublishTask();
	}

    /**
     * 分解内容发布任务，分解其需要发布的内容对象
     * @param task
     * @throws Exception
     */
	private void analyzeContentSelfPublishTask(PublishTask task)
		throws Exception{
		//当前被分析的发布任务所包含的发布内容对象
		IPublishElements contents = PublishElementFactory.lookupElements(
				task.getContentType(), task.getContentIds());
        
		// When a task folder exists, every looked-up content is bound to it, overriding any folder
		// already set, before the detail tasks are created.
		if(m_folder != null){
			int size = contents.size();
			for(int i=0; i<size; i++){
				IPublishContent content = (IPublishContent) contents.get(i);
				if(content != null)
					content.setFolder(m_folder);
			}
		}

		//创建后立即进队，不需要跟踪
		addDetailPageTasks(contents);
	}
	
	/***********************行为方法***************************/
	
	/**
	 * 向任务队列添加一个单页面的详细信息页发布任务
	 * @param content	需要发布的内容对象
	 */
	private SinglePageTask addDetailPageTask(IPublishContent content){
		// A folder already set on the content, for example by the loop in
		// analyzeContentSelfPublishTask, is kept; otherwise the current m_folder is used.
		if(content.getFolder() == null)//对于文档型内容，可能会需要它的目录对象
			content.setFolder(m_folder);
		
		SinglePageTask task = new SinglePageTask(content);
		m_detailPageTaskQueue.push(task);
		
		// A single page counts as one pending detail page until notifyPageTaskFinished reports it
		// done.
		m_nDetailPageTaskCount++;
		
		m_nPageTaskCount++;
		if(logger.isDebugEnabled())
			logger.debug("A page task is created: "+task.getInfo());
		return task;
	}
	
	private BatchDetailPageTask addBatchDetailPageTask(IPublishFolder folder, boolean full){
		// Folders that refuse batch work return null and add no count, so callers need not check
		// before calling.
		if(!folder.canDoBatchDetailPageTask()){
			return null;
		}
		
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label10", "添加[")
				+ folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label11", "]的批量细览发布任务到队列，完全=")
				+ full);

		// Only the batch is queued and counted here; its pages are produced later, one at a time,
		// in nextDetailTask.
		BatchDetailPageTask task = new BatchDetailPageTask(folder, full);
		m_detailPageTaskQueue.push(task);
		
		m_nDetailPageTaskCount++;
		m_nPageTaskCount++;
		
		if(logger.isDebugEnabled())
			logger.debug("A page task is created: "+task.getInfo());
		return task;
	}
	
	/**
	 * Unlike addBatchDetailPageTask, this queues one single detail task per published content
	 * found, filtered by the task's document creation-time attributes.
	 */
	private void addBatchDetailPageForPublishedContentsTask(IPublishFolder folder, 
			boolean full, PublishTask task) throws Exception{
		if(!folder.canDoBatchDetailPageTask()){
			return;
		}
		
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label10", "添加[")
				+ folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label11", "]的批量细览发布任务到队列，完全=")
				+ full + ",只发布已发的文档");
		
		WCMFilter wcmfilter = new WCMFilter("", "", "");
		String startCrTime = task.getAttributeValue("StartDocCrtime");
		String endCrTime = task.getAttributeValue("EndDocCrtime");
		String where = "";
		// The WHERE text and the bound values are built in the same order, so the placeholders
		// match: only an end time gives "WCMCHNLDOC.CRTIME <= ?", both give ">= ? AND ... <= ?"
		// with start then end, and neither leaves the WHERE empty.
		if(!CMyString.isEmpty(startCrTime)){
			CMyDateTime cmydatestart = new CMyDateTime();
			cmydatestart.setDateTimeWithString(startCrTime);
			where += "WCMCHNLDOC.CRTIME >= ?";
			wcmfilter.addSearchValues(cmydatestart);
		}
		if(!CMyString.isEmpty(endCrTime)){
			CMyDateTime cmydateend = new CMyDateTime();
			cmydateend.setDateTimeWithString(endCrTime);
			if(CMyString.isEmpty(where))
				where += "WCMCHNLDOC.CRTIME <= ?";
			else
				where += " AND WCMCHNLDOC.CRTIME <= ?";
			wcmfilter.addSearchValues(cmydateend);
		}
		wcmfilter.setWhere(where);
		IPublishElements contents = folder.getPublishedContents(wcmfilter);
		if(contents == null)
			return;
		
		// The found contents are bound to the current folder, as in analyzeContentSelfPublishTask.
		if(m_folder != null){
			int size = contents.size();
			for(int i=0; i<size; i++){
				IPublishContent content = (IPublishContent) contents.get(i);
				if(content != null)
					content.setFolder(m_folder);
			}
		}
		
		addDetailPageTasks(contents);
	}

	/**
     * 添加一个目录页的概览发布任务
     * @param folder 	需要进行发布的目录发布对象
     */
	private SinglePageTask addOutlinePageTask(IPublishFolder folder){
		// Checked before canDoOutlinePageTask, so a folder is never queued twice within one task;
		// the map is only reset by clear().
		if(isExistsOutlinePageTask(folder))
			return null;
		
		if(!folder.canDoOutlinePageTask()){
			return null;
		}

		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label10", "添加[")
				+ folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label12", "]的概览页面发布任务到队列..."));
		
		SinglePageTask task = new SinglePageTask(folder);
		m_outlinePageTaskQueue.push(task);
		// Outline tasks add to the total page count but not to the detail count, so they never
		// hold back getNextPageTask.
		m_nPageTaskCount++;
		
		m_hmExistsOutlineTask.put(makeFolderKey(folder), "");
		log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class,
				"PublishTaskAnalyzer.label10", "添加[")
				+ folder.getInfo()
				+ I18NMessage.get(PublishTaskAnalyzer.class,
						"PublishTaskAnalyzer.label13", "]的概览页面发布任务到队列结束!"));
		logger.debug("A page task is created: "+task.getInfo());
		return task;
	}
	
	//添加删除一个文件夹的任务
	private void addDetoryFolderTask(IPublishFolder folder){
		// A destroy task goes onto the outline queue, so it runs only after all detail pages; it
		// bypasses the duplicate-folder map.
		if(folder == null)
			return;
		PageDestoryTask task = new PageDestoryTask(folder);
		m_outlinePageTaskQueue.push(task);
		m_nPageTaskCount++;
	}
	
	private void addDetoryPagesTask(PublishTask task) throws Exception{
		// Refreshes the current folder first, then each folder of the task from last to first, and
		// restores m_folder afterwards.
		analyzeFolderRefreshPublishTask();
		IPublishElements folders = task.getFolders();
		if(folders != null){
			IPublishFolder oldFolder = m_folder;
			for(int i = folders.size()-1; i >= 0 ; i-- ){
				IPublishElement element = folders.get(i);
				if(element != null){
					m_folder = (IPublishFolder) element;
					analyzeFolderRefreshPublishTask();
				}
			}
			m_folder = oldFolder;
		}
	}
	
	/**************************************************************************
	 *				 	一些辅助操作方法
	 **************************************************************************/
	
	/**
	 * 向页面发布任务序列添加多个详细信息页面(文档型)
	 * @param contents	需要发布的文档发布对象组
	 */
	private void addDetailPageTasks(IPublishElements contents)
		throws Exception{
		if(contents == null || contents.isEmpty())
			return;
		
		for(int i=0; i<contents.size(); i++){
			IPublishContent content = (IPublishContent) contents.get(i);
			addDetailPageTask(content);
		}
	}
	
	private boolean isExistsOutlinePageTask(IPublishFolder folder){		
		return m_hmExistsOutlineTask.containsKey(makeFolderKey(folder));
	}
	
	private Object makeFolderKey(IPublishElement pubElement){
		// Type and id together make a folder unique across element types; for example type 3 with
		// id 42 gives the key "3_42".
		return pubElement.getType()+"_"+pubElement.getId();	
	}
	
	/**
     * 判断该目录型发布对象是否为存储型
     * 如果没有发布配置或数据路径为空，则返回false
     * @param folder	被测试的发布目录对象
     * @return boolean
     */
	private boolean isStorageFolder(IPublishFolder folder){
		// Any lookup failure is treated the same as "not a storage folder", which stops the
		// descent in putChildrenToOutlinePageTask instead of aborting the analysis.
		try{
			FolderPublishConfig conf = FolderPublishConfig.findOf(folder);
			if(conf == null) //没有发布配置，直接返回
				return false;
			String dataPath = conf.getDataPath();
			if(dataPath == null || dataPath.length() <= 0)
				return false;
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	private void log2Monitor(String sLog){
		// Progress messages are dropped when no worker is attached.
		if(m_oTaskWorker != null){
			m_oTaskWorker.log2Monitor(sLog);
		}
	}
	/**
	 * 直接发布时的分析方法
	 * @param task
	 * @throws Exception
	 */
	private void analyzeContentDirectTask(PublishTask task) throws Exception{
		IPublishElements contents = task.getContents();
		if(contents.isEmpty()){
			return;
		}
		
		IPublishElements refreshFolders = null;
		IPublishContent first = (IPublishContent)contents.get(0);
		// The type of the first content decides the mode for the whole list; the other contents
		// are not checked.
		boolean bDirectComplexPublish = first.getType() == Document.OBJ_TYPE;
		
		//本地文档需要同时处理其所在的各个栏目以及在这些栏目中的同源内容
		if(bDirectComplexPublish) {
			// 已经加入刷新列表的目录
			HashMap htCheckDuplicatedFolders = new HashMap();
			// The size is fixed before the loop, so sibling contents appended below get detail
			// tasks but are not themselves expanded into more folders.
			int nSize = contents.size();
			for (int i = 0; i < nSize; i++) {
				IPublishContent pc = (IPublishContent) contents.get(i);
				IPublishElements eles = makeFoldersUseContent(pc);
				// The first content's folder list becomes the refresh list itself; the channels of
				// later contents are merged in only if their substance key is not yet in the map.
				if (refreshFolders == null)
					refreshFolders = eles;
				else {
					for (int index = eles.size() - 1; index >= 0; index--) {
						IPublishFolder pf = (IPublishFolder) eles.get(index);
						Object key = pf.getSubstance().getKey();
						if (!htCheckDuplicatedFolders.containsKey(key)) {
							htCheckDuplicatedFolders.put(key, "");
							refreshFolders.add(pf);
						}
					}
				}
				// For every refresh folder collected so far, a content for the same document is
				// built in that folder, and it is queued only when its modal is 3.
				for (int index = refreshFolders.size() - 1; index >= 0; index--) {
					IPublishFolder pf = (IPublishFolder) refreshFolders
							.get(index);
					IPublishContent subContent = PublishElementFactory
							.makeContentFrom(pc.getSubstance(), pf);
					if (subContent.getModal() == 3) {
						contents.add(subContent);
					}
				}
			}
		}else{
			// Non-document contents refresh only the original home folder of the first content.
			refreshFolders = new PublishElementsListImpl();
			refreshFolders.add(first.getOriginalHome());
		}
		
		addDetailPageTasks(contents);
		IPublishFolder oldFolder = m_folder;
		// Each collected folder, in reverse order, is refreshed through
		// analyzeFolderRefreshPublishTask, which also pulls in the folders that quote it; m_folder
		// is restored afterwards.
		int size = refreshFolders.size();
		for(int i = size-1; i>= 0 ; i--){
			IPublishElement nextFolder = refreshFolders.get(i);
			if(nextFolder != null){
				m_folder = (IPublishFolder) nextFolder;
				analyzeFolderRefreshPublishTask();
			}
		}
		m_folder = oldFolder;
	}     
    
    /**
	 * 只能由目录型发布对象才能调用的方法,分析只发布已发布文档的增量发布.
	 * @param task	当前被分析的发布任务对象
	 * @throws Exception
	 */
	private void analyzePublishedContentPublishTask(PublishTask task) throws Exception{
        log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, 
                "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
                + I18NMessage.get(PublishTaskAnalyzer.class, 
                        "PublishTaskAnalyzer.label2", "]的增量发布..."));
		IPublishElements elements = null;
        try {
            //0.如果需要，添加批量细览页面发布任务
            addBatchDetailPageForPublishedContentsTask(m_folder, false, task);

            //本目录下所有的目录发布对象
            IPublishElements children = m_folder.getChildren();

            //1.遍历子节点，分析每一个节点对象的变动情况
            for (int i = 0; i < children.size(); i++) {
                IPublishFolder oldFolder = m_folder;
                m_folder = (IPublishFolder) children.get(i);
                log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, 
                        "PublishTaskAnalyzer.label3", "开始分解子节点[") 
                        + m_folder.getInfo() + "]");
                if (m_folder != null && m_folder.getDataPath() != null
                        && m_folder.getDataPath().length() > 0) {
                    analyzePublishedContentPublishTask(task);
                }
                m_folder = oldFolder;
            }
        } catch (Exception e) {
            throw new WCMException(
                    229,
                    "Failed to anaylze the increased contents and children publish tasks!", 
                    e);
        } finally {
            if (elements != null)
                elements.clear();
        }

        //添加本目录的刷新发布任务
        analyzeFolderRefreshPublishTask();
        log2Monitor(I18NMessage.get(PublishTaskAnalyzer.class, 
                "PublishTaskAnalyzer.label1", "分解[") + m_folder.getInfo()
                + I18NMessage.get(PublishTaskAnalyzer.class, 
                        "PublishTaskAnalyzer.label4", "]的增量发布结束！"));
	}
	
	/**
     * 获取指定文档对象所在栏目中可以进行概览发布的目录发布对象
     * @param content
     * @return
     * @throws Exception
     */
    private IPublishElements makeFoldersUseContent(IPublishContent content)
            throws WCMException, Exception {
        IPublishElements elements = new PublishElementsListImpl();
        Document doc = (Document) content.getSubstance();
        DocumentMgr mgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
        String sWhere = null;
        // The configured value is placed verbatim into an IN list; for example "10,12" gives
        // "WCMChnlDoc.DOCSTATUS in (10,12)", while the default "-1" applies no status filter.
        String filterStatus = ConfigServer.getServer().getSysConfigValue("CAN_DIRECTPUB_STATUS", "-1").trim();
        if(!"-1".equals(filterStatus)){
        	sWhere = "WCMChnlDoc.DOCSTATUS in ("+filterStatus+")";
        }
        Channels channels = mgr.getChannels(doc, 0, sWhere);
        for (int s = 0, size = channels.size(); s < size; s++) {
            Channel chnl = (Channel) channels.getAt(s);
            if (chnl != null) {
                IPublishFolder pubfolder = (IPublishFolder) PublishElementFactory
                        .makeElementFrom(chnl);
                // Only channels whose publish folder accepts outline tasks are returned, so every
                // folder in the result can be refreshed.
                if (pubfolder.canDoOutlinePageTask()) {
                    elements.add(pubfolder);
                }
            }
        }
        return elements;
    }
}
