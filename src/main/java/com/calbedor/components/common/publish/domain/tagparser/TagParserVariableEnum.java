/*
 * Describes the TRS_ENUM template tag, with a required VALUE attribute and an optional DISPLAY
 * attribute, both strings. It uses a plain TagBeanInfo, so no semantic check beyond the base class
 * applies. parse and analyzeQuotes return null, and setTagItem and clear do nothing.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class TagParserVariableEnum implements ITagParser
{

    public void setTagItem(TagItem item)
    {
    }


    /**
     * Built on the first getBeanInfo call and shared by every instance after that.
     */
    private static TagBeanInfo s_TagBeanInfo = null;
    public TagBeanInfo getBeanInfo()
    {
        if (s_TagBeanInfo == null)
        {
            TagBeanAttrInfo attrInfo = null;
            // Unlike TRS_VARIABLE there is no subclass here, so an empty VALUE gets no extra check
            // from this class.
            TagBeanInfo beanInfo = new TagBeanInfo();
            beanInfo.setName("TRS_ENUM");
            beanInfo.setDesc("TRS_ENUM");
            beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("VALUE");
            attrInfo.setDesc(I18NMessage.get(TagParserVariableEnum.class, "TagParserVariableEnum.label1", "枚举值的实际值"));
            attrInfo.setRequired(true);
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("DISPLAY");
            attrInfo.setDesc(I18NMessage.get(TagParserVariableEnum.class, "TagParserVariableEnum.label2", "枚举值的显示值"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            s_TagBeanInfo = beanInfo;
        }
        return s_TagBeanInfo;
    }

    /**
     * Yields no strings for the tag.
     */
    public String[] parse(PublishTagContext context) throws WCMException 
    {
        return null;
    }

    public void clear() {
    }

    public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException
    {
        return null;
    }

}
