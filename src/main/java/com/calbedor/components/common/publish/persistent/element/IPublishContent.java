package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

/**
 * A publishable content item that sits under a folder; its home folder and modal decide where it
 * is published.
 */
public interface IPublishContent extends IPublishElement {
    /**
     * 设置所从属的栏目
     * @param folder
     */
    public void setFolder(IPublishFolder folder);
    /**
     * 获取modal属性值
     * @return
     */
    public int getModal() throws WCMException;
    /**
     * 当前记录的主体类型
     * @return
     */
    public int getBodyType();

    /**
     * 当前文档是否已经在所属栏目中发布
     * @return
     * @exception Exception
     */
    public boolean isPublishedInHome() throws Exception;
    
    /**
     * 更新发布状态到数据库中（如果可能的话）
     * @param status
     * @throws WCMException
     */
    public void setPublishStatus(int status) throws WCMException;
    
    /**
     * 更新到数据库中（如果可能的话）
     * @param time
     * @throws WCMException
     */
    public void setPublishTime(CMyDateTime time) throws WCMException;
    
    /**
     * 同时更新publishTime和url
     * @param time
     * @param url
     * @throws WCMException
     */
    public void setPublishTimeAndURL(CMyDateTime time, String url)
            throws WCMException ;
    
    /**
     * 原父栏目
     * @return
     * @throws WCMException
     */
    public IPublishFolder getOriginalHome() throws WCMException;
    
    /**
     * 实际父栏目
     * @return IPublishFolder
     */
    public IPublishFolder getRealHome() throws WCMException;
    
    /**
     * 返回创建时间
     * @return CMyDateTime
     */
    public CMyDateTime getCreatedTime();
    
    /**
     * 返回详细页模板
     * @return Template
     */
    public Template getDetailTemplate();
    
    /**
     * 文档是否直接对应一个文件
     * @return boolean
     */
    public boolean isFile();
    
    /**
     * 返回文件名（isFile返回值为true时，才会被调用，否则，返回null即可）
     * @return
     */
    public String getFileName();

    /**
     * 返回生成文件名的规则
     * @return
     */
    public FileNamedStyle getFileNamedStyle();

    
    /**
     * Implementations may return null instead of an empty iterator, so callers must check for
     * null.
     */
    public Iterator getRelatedResources() throws WCMException;
}
