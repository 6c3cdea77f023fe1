/*
 * Runs page publishing tasks on its own thread. run takes tasks one at a time from the dispatcher,
 * passes each to executeTask, and reports each finished task back. When it stops, it tells the
 * dispatcher the worker's overall result. executeTask either withdraws a published item for
 * destroy tasks, or generates a detail page or folder outlines, then turns the outcome into a
 * result code and writes warnings and errors to the publish task's error log. The flags
 * m_bCanceled and m_bHasWarnings are shared by the loop, cancel and executeTask, and progress text
 * goes to an optional progress monitor.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.OrignHomePublishException;
import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.DebugTimer;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

/**
 * 
 * 页面生成施工员：获取页面任务并执行页面生成操作
 * 生成页面的时候使用该运行类，负责获取页面任务.
 *
 */
public class PageTaskWorker implements Runnable , IClearable
{
    private static final Logger logger = Logger.getLogger(PageTaskWorker.class);
    
    //运行间隔和暂停频率
    private static int RUN_INTERVAL = 100;
    /**
     * Together with RUN_INTERVAL, the loop pauses 100 ms after every fifth finished task, for
     * example after tasks 5, 10 and 15; a value of 0 or less in either field turns the pause off.
     */
    private static int SLEEP_EVERY_TASKS = 5;
	
    /**
     * 运行调度的Dispatcher  仓库管理员
     */
	private IPageTaskDispatcher m_dispatcher;

	private static int threadInitNumber = 1;
	
	/**
	 * Shared by all instances and guarded by the class lock, so each worker gets a distinct number
	 * in its name.
	 */
	private static synchronized int nextThreadNum() {
        return threadInitNumber++;
    }
    
	/**
	 * Set by cancel and checked in run before fetching a task, right after fetching one, and after
	 * each finished task, so a cancel only takes effect between those points and never inside
	 * executeTask.
	 */
	private boolean m_bCanceled = false;
	
	/**
	 * Counts tasks that ended in a warning or success; it is reset at the start of run and decides
	 * when the periodic pause happens.
	 */
	private int m_nFinishedTaskCount;

	/**
	 * Set by executeTask when any page carries warnings; at the end of a normal run it chooses 6
	 * instead of 7.
	 */
	private boolean m_bHasWarnings = false;

	private PublishTaskContext m_publishTaskContext = null;

	private IPublishProgressMonitor m_oProgressMonitor = null;

	/**
	 * Assigned once per instance from the synchronized counter, giving PageTaskWorker-1, then
	 * PageTaskWorker-2 and so on; it is used only in log text and is not given to the Thread that
	 * start creates.
	 */
	private String m_sWorkerName = "PageTaskWorker-" + nextThreadNum();
	
	private boolean m_zStarted;
    
	/**
	 * Builds a worker with no progress monitor, so log2Monitor and clear do nothing.
	 */
	public PageTaskWorker(IPageTaskDispatcher scheduler, PublishTaskContext publishTaskContext) 
    {
		this(scheduler, publishTaskContext, null);
	}
	
	public PageTaskWorker(IPageTaskDispatcher scheduler, PublishTaskContext publishTaskContext, IPublishProgressMonitor progressMonitor)
    {
		m_dispatcher = scheduler;
		m_publishTaskContext = publishTaskContext;
		m_oProgressMonitor = progressMonitor;		
	}
	
    @Override
    public void clear()
    {
        if (m_oProgressMonitor != null)
            m_oProgressMonitor.clear();
    }
	
    /**
     * 由外部控制取消，需要通知自己
     */
	public void cancel() 
    {
            // Setting the flag under this object's lock and calling notifyAll wakes any thread
            // waiting on this worker; the loop itself only sees the flag at its next check.
            synchronized (this) {
                m_bCanceled = true;
                notifyAll();
            }
	}
	
    
    /******************************************************************************************
     *   runnable接口实现
     ******************************************************************************************/
	public void run() 
    {
	    log2Monitor(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label1", "线程启动"));
		DebugTimer timer = new DebugTimer();
		//完成任务的结果
		int result = 10;
		User operator = null;
		try
        {
		    // Runs as the system user; addLog later reads this user back through ContextHelper to
		    // attribute error log entries.
		    operator = User.getSystem();
            ContextHelper.setLoginUser(operator);
			
			// Resetting here makes the counter and the warning flag describe only this run.
			m_nFinishedTaskCount = 0;
			m_bHasWarnings = false;
			
			while (!m_bCanceled){
			    //每次从分配器中领取一个任务
				IPageTask task = m_dispatcher.getNextPageTask();
				// A null task means the dispatcher has nothing left; leaving the loop this way
				// gives the final result 6 or 7.
				if (task == null){
					//任务调度器中所有的任务都已执行完毕
					logger.debug("no page task found");
					break;
				}
				
				// A task fetched after cancellation is dropped, neither run nor reported finished;
				// the finally block still reports a result, which is 10 if no task has run yet and
				// otherwise the last task's result.
				if (m_bCanceled)
                    return;
				
				log2Monitor(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label2", "获取新的页面任务，准备执行"));			
				//执行任务
				timer.start();
				result = executeTask(task);
				timer.stop();
				if (logger.isDebugEnabled())
                    logger.debug("publish the page[" + task.getInfo() + "] use [" + timer.getTime() + "]ms");				
				
				// On a failed result the worker stops at once: the task is not reported finished,
				// and the finally block passes that failed code to the dispatcher.
				if (PublishConstants.isTaskFailed(result))
                {
                    //
                    // 如果执行任务发生错误
                    //
                    return;
                }
                //预警，或者完全成功
                //完成一个任务就后续提交
                ++m_nFinishedTaskCount;
                // Only tasks that ended in a warning or success reach this point and are reported
                // finished.
                m_dispatcher.notifyPageTaskFinished(task);
                
                if (m_bCanceled)
                    return;
                if (SLEEP_EVERY_TASKS > 0)
                {
                    if (m_nFinishedTaskCount % SLEEP_EVERY_TASKS == 0)
                    {
                        if (RUN_INTERVAL > 0)
                        {
                            try
                            {
                                Thread.sleep(RUN_INTERVAL);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
			}
			
			// 6：有警告，7：成功
			result = m_bHasWarnings ? 6
					: 7;
		}
        finally
        {
		    // Runs on every exit path, including a normal end, cancellation, a failed task or an
		    // exception from the dispatcher, so the dispatcher always learns that this worker
		    // stopped, along with the last value assigned to result.
		    if (logger.isDebugEnabled())
                logger.debug("[" + getName() + "] Result=" + result);
    		log2Monitor(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label3", "线程结束"));
		    m_dispatcher.notifyPageTaskWorkerFinished(result);
		}
	}
	
    /**
     * 记录错误日志
     * @param task
     * @param nErrorType     // 错误类型：同page任务的结果类型
     * @param sMssg
     */
    private void addLog(IPageTask task, int nErrorType, String sMssg)
    {
        try
        {
            User loginUser = ContextHelper.getLoginUser();
            // Writes to the publish task's error log, using the task's result code as the error
            // type.
            m_publishTaskContext.getTask().addErrorLog(loginUser, task.getPublishElement(),task.getInfo(),nErrorType, sMssg);
        }
        catch (Exception e)
        {
            // A failure here is only logged, so it cannot change the task's result.
            logger.error("Failed to add error log for page publish task!", e);
        }
    }
	                
    /**
     * 执行页面任务
     * @param task 页面任务
     * @return  int 任务执行的结果 ， SUCCESSFUL , WARNING , ERROR
     */
	private int executeTask(IPageTask task)
    {
		//可能会出现任务执行错误        
		int result;
		String sMssg = null;
		try
		{
			if (logger.isDebugEnabled())
                logger.debug("[" + getName() + "] to execute " + task.getInfo());
			
			// Destroy tasks withdraw only non-folder elements; a folder destroy task withdraws
			// nothing and still returns 7.
			if(task instanceof PageDestoryTask)
			{
				//撤销发布任务
				log2Monitor(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label4", "撤销发布:") + task.getPublishElement().getInfo());
				if(task.getPublishElement().isFolder() == false)
				{
					IPublishContent publishContent = (IPublishContent)task.getPublishElement();
					PageDestroyer.withdraw(publishContent, m_publishTaskContext);
					// Status and the cleared time and URL are written only after withdraw returns;
					// if withdraw throws, neither is changed and the outer catch returns 9.
					publishContent.setPublishStatus(10);
					publishContent.setPublishTimeAndURL(null,null);
				}
				result = 7;
			}
			else
			{
	                // One page context collects warnings from either generator and is checked once
	                // generation ends.
	                PublishPageContext pageContext = new PublishPageContext(task.getPublishElement(),m_publishTaskContext , m_oProgressMonitor);           
	                if (task.getPublishElement().isFolder() == false){
	                	if (logger.isDebugEnabled()){
	        				logger.debug(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label5", "在[") + task.getPublishElement().getFolder().getInfo() +
	        						I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label6", "]中产生[") + task.getPublishElement().getInfo() + I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label7", "]细览页面...."));
	        			}	
	                	log2Monitor(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label5", "在[") + task.getPublishElement().getFolder().getInfo() +
	        						I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label6", "]中产生[") + task.getPublishElement().getInfo() + I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label7", "]细览页面...."));
	    				try
	    				{
	    					PageGenerator.generateDetail(pageContext);
	    				}
	    				catch (OrignHomePublishException oe)
	                    {
	    				    //原始发布出现错误异常 ,直接记下日志
	    				    logger.error(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label8", "引用触发原始发布出现异常！"), oe);
	    					// This exception is recorded on the page context with code 9 and
	    					// generation counts as finished, so the task still ends as 6 or 7
	    					// depending on hasWarnings.
	    					pageContext.addErrorLog(9, oe.getMessage(), oe);
	                    }
	    				catch (Exception e)
	                    {
	    					logger.error(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label5", "在[") + task.getPublishElement().getFolder().getInfo() +
	        						I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label6", "]中产生[") + task.getPublishElement().getInfo() + I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label9", "]细览页面发生异常！"),e);
	                        // Other exceptions are logged with the page location and rethrown to
	                        // the outer catch, which turns them into result 9.
	                        throw e;
	                    }
	    				if (logger.isDebugEnabled()){
	        				logger.debug(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label5", "在[") + task.getPublishElement().getFolder().getInfo() +
	        						I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label6", "]中产生[") + task.getPublishElement().getInfo() + I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label10", "]细览页面结束！"));
	        			}
	    				log2Monitor(I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label5", "在[") + task.getPublishElement().getFolder().getInfo() +
	        						I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label6", "]中产生[") + task.getPublishElement().getInfo() + I18NMessage.get(PageTaskWorker.class, "PageTaskWorker.label10", "]细览页面结束！"));
	                }
	                //生成大纲
	                else
						PageGenerator.generateOutlines(pageContext);
	                
	                // Warnings give result 6, and their text goes to the error log below; without
	                // warnings the result is 7 and nothing is logged.
	                if (pageContext.hasWarnings())
	                {
	                    result = 6;
	                    sMssg = pageContext.getWarnings();
	                    m_bHasWarnings = true;
	                }
	                else
	                {
	                    result = 7;
	                }
			}
		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, becomes result 9, with the full stack trace as the
			// message.
			result = 9;
			sMssg = CMyException.getStackTraceText(t);
			logger.error(sMssg, t);
		}
			
		// A message exists only for warnings or thrown errors, so a clean success adds no log
		// entry.
		if (sMssg != null){
            logger.error(sMssg);
            addLog(task, result, sMssg);
        }
		return result;
	}
    
    private void log2Monitor(String info)
    {
        if (m_oProgressMonitor != null)
            m_oProgressMonitor.info(info);
    }
    
    public IPublishProgressMonitor getProgressMonitor()
    {
        return m_oProgressMonitor;
    }
    
    
    /******************************************************************************************
     *   以下 自定义属性 set get start
     ******************************************************************************************/

    
    public String getName()
    {
        return  m_sWorkerName;
    }
    
    public void start()
    {
        // Once m_zStarted is set, later calls start no new thread.
        if(!m_zStarted){
            (new Thread(this)).start();
            m_zStarted = true;
        }
    }
}
