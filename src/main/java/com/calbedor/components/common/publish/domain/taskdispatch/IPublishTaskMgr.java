package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTasks;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 发布任务的管理：保存、删除、查询发布任务，按发布对象生成发布任务（DreamFactory中的IPublishTaskMgr）
 */
public interface IPublishTaskMgr {

	public PublishTask save(PublishTask _task) throws WCMException;

	public boolean delete(PublishTask _task) throws WCMException;

	/**
	 * 当前用户创建的发布任务
	 */
	public PublishTasks getMyTasks(WCMFilter _filter) throws WCMException;

	public PublishTasks getTasks(WCMFilter _filter) throws WCMException;

	public PublishTasks getUnfinishedTasks() throws WCMException;

	/**
	 * 发布栏目（或站点）的任务
	 */
	public PublishTask createFolderPublishTask(IPublishFolder _folder, int _nPublishType) throws WCMException;

	/**
	 * 发布栏目并发布其中在指定创建时间范围内的文档的任务
	 */
	public PublishTask createPublishTaskForFolderAndPubDocs(IPublishFolder _folder, int _nPublishType,
			CMyDateTime _startDocCrTime, CMyDateTime _endDocCrTime) throws WCMException;

	/**
	 * Single-content form. The overloads below take a content list with its folder, or a content
	 * with its folder and a list of folders.
	 */
	public PublishTask createContentPublishTask(IPublishContent _content, int _nPublishType) throws WCMException;

	/**
	 * 发布一组文档的任务
	 */
	public PublishTask createContentPublishTask(IPublishElements _contents, IPublishFolder _folder,
			int _nPublishType) throws WCMException;

	/**
	 * 发布文档及相关栏目的任务
	 */
	public PublishTask createContentPublishTask(IPublishContent _content, IPublishFolder _folder,
			IPublishElements _folders) throws WCMException;

	/**
	 * 撤销一组已发布文档的任务
	 */
	public PublishTask createDestroyPublishTask(IPublishElements _contents, IPublishFolder _folder,
			IPublishElements _folders) throws WCMException;

	/**
	 * Two overloads of the same task for _folder: one takes a list of contents, the next a single
	 * content.
	 */
	public PublishTask createDeleteContentsSynPublishTask(IPublishFolder _folder, IPublishElements _contents)
			throws WCMException;

	public PublishTask createDeleteContentsSynPublishTask(IPublishFolder _folder, IPublishContent _content)
			throws WCMException;
}
