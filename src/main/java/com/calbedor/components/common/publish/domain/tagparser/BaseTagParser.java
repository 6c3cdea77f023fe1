/*
 * Gives ITagParser default bodies for every member except parse: no bean info, no sub-template
 * quotes, and no-op setTagItem and clear. Subclasses override only the members they need and still
 * have to supply parse.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

public abstract class BaseTagParser implements ITagParser {

    /**
     * 标签对应的bean描述信息。
     * <p>
     *
     * @return TagBeanInfo
     */
    public TagBeanInfo getBeanInfo() {
        // A null result means the tag has no bean description.
        return null;
    }

    /**
     * 设置标签属性项。
     * <p>
     *
     * @param item
     *            TagItem
     */
    public void setTagItem(TagItem item) {
    }

    /**
     * 分析标签解析所解析的模板内容可能引用的子模板。
     * <p>
     *
     * @param folder
     *            IPublishFolder
     * @return TemplateQuote[]
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
            throws WCMException {
        // Null, not an empty array, is the default for "no referenced sub-templates".
        return null;
    }

    /**
     * 清楚环境，准备下一次解析。
     */
    public void clear() {
    }
}
