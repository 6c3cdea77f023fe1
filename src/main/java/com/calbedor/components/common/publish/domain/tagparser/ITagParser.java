package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

import org.aton.container.IClearable;

/**
 * 标签解析类接口
 * <p>
 */
public interface ITagParser extends IClearable {
    
    /**
     * 标签对应的bean描述信息。
     * <p>
     * @return TagBeanInfo
     */
    public TagBeanInfo getBeanInfo();
    
    /**
     * 设置标签属性项。
     * <p>
     * @param tagItem TagItem
     */
    public void setTagItem(TagItem tagItem);

    /**
     * 分析标签解析所解析的模板内容可能引用的子模板。
     * <p>
     * @param folder IPublishFolder
     * @return TemplateQuote[]
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException;

    /**
     * 解析标签。
     * <p>
     * 
     * @param context
     *            PublishTagContext 
     * @return String[]
     * @throws WCMException
     */
    public String[] parse(PublishTagContext context) throws WCMException;
}
