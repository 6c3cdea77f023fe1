package com.calbedor.service;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.taskdispatch.PublishTaskRuntime;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import java.util.Iterator;

/**
 * 发布相关的服务接口（实现类PublishService）
 */
public interface IPublishService {
	/**
	 * Declares no checked exception.
	 */
	public User getLoginUser();

	/**
	 * Channel preview returns a String array; document preview returns a single String.
	 */
	public String[] preview(BaseChannel channel, String []templateIds) throws WCMException;

	public String preview(Document document, String []templateIds) throws WCMException;

	public String preview(Document document, Channel channel, String []templateIds) throws WCMException;

	public void publish(BaseChannel channel, int nModal) throws WCMException;

	public void delete(BaseChannel channel) throws WCMException;

	/**
	 * Publishing a Document, Documents or ChnlDocs declares Exception rather than WCMException, so
	 * callers need a broader catch. The fully qualified type is the same Document imported above.
	 */
	public void publish(com.calbedor.components.wcm.content.persistent.Document document, int nModal) throws Exception;

	public void publish(com.calbedor.components.wcm.content.persistent.Document document, Channel channel, int nModal) throws Exception;

	public void publish(Documents documents, int nModal) throws Exception;

	public void publish(Documents documents, Channel channel, int nModal) throws Exception;

	public void delete(com.calbedor.components.wcm.content.persistent.Document document) throws WCMException;

	public void delete(com.calbedor.components.wcm.content.persistent.Document document, Channel channel) throws WCMException;

	public void delete(Documents documents) throws WCMException;

	public void delete(Documents documents, Channel channel) throws WCMException;

	public PublishTasks getMyTasks(WCMFilter filter) throws WCMException;

	public PublishTasks getAllTasks(WCMFilter filter) throws WCMException;

	public void publish(ChnlDocs chnlDocs, int nModal) throws Exception;

	/**
	 * cancel, pause and resume take the task ids as one String.
	 */
	public void cancelTasks(String ids) throws WCMException;

	public void pauseTask(String ids) throws WCMException;

	public void resumeTask(String ids) throws WCMException;

	/**
	 * These runtime lookups take an int task id and declare no checked exception.
	 */
	public PublishTaskRuntime getTaskRuntime(int nTaskId);

	public PublishTask getRunningTask(int nTaskId);

	/**
	 * Returns a raw Iterator; the signature does not fix the element type.
	 */
	public Iterator getRunningTasks();

	public String preview(Document document, Channel channel, String[] templateIds, Template template) throws WCMException;
}
