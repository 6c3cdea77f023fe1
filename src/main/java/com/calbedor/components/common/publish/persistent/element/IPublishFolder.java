package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Collection;

/**
 * A publishable folder that supplies its contents, its templates and its place in the folder tree.
 */
public interface IPublishFolder extends IPublishElement {
	/**
	 * 获得要产生的增量内容
	 * 
	 * @param fltr
	 * @return
	 */
	public IPublishElements getIncreasedContents(WCMFilter fltr)
			throws Exception;

	/**
	 * 获得所有满足条件的内容
	 * 
	 * @param fltr
	 * @return
	 */
	public IPublishElements getAllContents(WCMFilter fltr) throws Exception;

	/**
	 * 获得所有已经发布的文档
	 * 
	 * @param fltr
	 * @return
	 */
	public IPublishElements getPublishedContents(WCMFilter fltr)
			throws Exception;

	/**
	 * 返回引用当前栏目的栏目集合
	 * 
	 * @return Collection
	 */
	public Collection getFoldersQuotingMe() throws WCMException;

	/**
	 * 获取Outline模板
	 * 
	 * @return Templates
	 */
	public Templates getOutlineTemplates();

	/**
	 * 获得详细页模板
	 * 
	 * @return Template
	 */
	public Template getDetailTemplate();

	/**
	 * 栏目对应的域名
	 *
	 * @return String
	 * @throws WCMException
	 */
	public String getRootDomain() throws WCMException;

	/**
	 *
	 * @return String
	 * @throws WCMException
	 */
	public String getDataPath() throws WCMException;

	/**
	 * 是不是根栏目
	 * 
	 * @return boolean
	 */
	public boolean isRoot();

	/**
	 * 获得根栏目，如果当前栏目就是根栏目，则返回自己
	 * 
	 * @return IPublishFolder
	 * @throws WCMException
	 */
	public IPublishFolder getRoot() throws WCMException;

	/**
	 * 父栏目，如果不存在，返回null
	 * 
	 * @return IPublishFolder
	 * @throws WCMException
	 */
	public IPublishFolder getParent() throws WCMException;

	/**
	 * 子栏目
	 * 
	 * @return IPublishElements of IPublishFolder
	 * @throws WCMException
	 */
	public IPublishElements getChildren() throws WCMException;

	/**
	 * 返回自身在父栏目的位置
	 * 
	 * @return int
	 * @throws WCMException
	 */
	public int getSiblingIndex() throws WCMException;

	/**
	 * 能不能进行概览页任务
	 * 
	 * @return boolean
	 */
	public boolean canDoOutlinePageTask();

	/**
	 * 能不能直接进行详细页任务
	 * 
	 * @return boolean
	 */
	public boolean canDoDetailPageTask();

	/**
	 * 是否能进行批量详细页任务
	 * 
	 * @return boolean
	 */
	public boolean canDoBatchDetailPageTask();

	/**
	 * 获得要产生的增量内容
	 * 
	 * @param fltr
	 * @return
	 */
	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter fltr) throws Exception;

	/**
	 * 获得所有满足条件的内容
	 * 
	 * @param fltr
	 * @return
	 */
	public IPublishElementsIterator getAllContentsIterator(WCMFilter fltr)
			throws Exception;

	/**
	 * 获得所有已经发布的文档
	 * 
	 * @param fltr
	 * @return
	 */
	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter fltr) throws Exception;

	/**
	 * 是否被删除
	 * 
	 * @return
	 */
	public boolean isDeleted();

    /**
     * 更新到数据库中（如果可能的话）
     * @param status
     * @throws WCMException
     */
    public void setPublishStatus(int status) throws WCMException;

	/**
	 * 获取path key
	 * 
	 * @return
	 */
	public String getPathKey() throws WCMException;

}
