/*
 * Describes the TRS_VARIABLE template tag to the tag framework: its name, body type and six string
 * attributes, of which only NAME is required. The bean info is built once and cached in a static
 * field, and its inner subclass adds a semantic check that reports an empty NAME. The remaining
 * parser methods render nothing: parse and analyzeQuotes return null, and setTagItem and clear do
 * nothing.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

public class TagParserVariable implements ITagParser
{
    public void setTagItem(TagItem item)
    {
    }


    /**
     * Shared by every instance: the first getBeanInfo call builds it, and every later call from
     * any instance returns the same object.
     */
    private static TagBeanInfo s_TagBeanInfo = null;
    /**
     * Non-static inner class, so each TBI keeps a reference to the TagParserVariable that created
     * it. Used in place of a plain TagBeanInfo only to add the NAME check.
     */
    private class TBI extends TagBeanInfo
    {
        @Override
        public void checkSemantic(IPublishFolder folder, TagItem tagItem, StringBuffer error)
        {
            String szName = tagItem.getAttribute("NAME");

            // Appends to the caller's buffer instead of throwing, so this message can join others
            // in one error text. The label comes from the NAME attribute info that getBeanInfo
            // registers before the bean info is cached.
            if (CMyString.isEmpty(szName))
            {
                error.append("属性[");
                error.append(getAttrInfo("NAME").getDesc());
                error.append("]不能为空.属性值只包含空格也认为是空.");
            }
        }
    }
    public TagBeanInfo getBeanInfo()
    {
        // Lazy build: the attributes are added to a local object first.
        if (s_TagBeanInfo == null)
        {
            TagBeanAttrInfo attrInfo = null;
            TagBeanInfo beanInfo = new TBI();
            beanInfo.setName("TRS_VARIABLE");
            beanInfo.setDesc("TRS_VARIABLE");
            beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("NAME");
            attrInfo.setDesc(I18NMessage.get(TagParserVariable.class, "TagParserVariable.label1", "变量名称"));
            // NAME is the only attribute flagged as required; TYPE, SPLIT, DEFAULT, ENUMERATE and
            // CANCUSTOM are optional.
            attrInfo.setRequired(true);
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("TYPE");
            attrInfo.setDesc(I18NMessage.get(TagParserVariable.class, "TagParserVariable.label2", "变量类型"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("SPLIT");
            attrInfo.setDesc(I18NMessage.get(TagParserVariable.class, "TagParserVariable.label3", "枚举值和枚举显示值（缺省值和缺省显示值）的分隔符"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("DEFAULT");
            attrInfo.setDesc(I18NMessage.get(TagParserVariable.class, "TagParserVariable.label4", "变量缺省值"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("ENUMERATE");
            attrInfo.setDesc(I18NMessage.get(TagParserVariable.class, "TagParserVariable.label5", "枚举值和枚举显示值"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("CANCUSTOM");
            attrInfo.setDesc(I18NMessage.get(TagParserVariable.class, "TagParserVariable.label6", "该变量是否允许用户直接输入值"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            // Assigned only after all six attributes are added.
            s_TagBeanInfo = beanInfo;
        }
        return s_TagBeanInfo;
    }
    
    /**
     * Produces no output strings for this tag.
     */
    public String[] parse(PublishTagContext context) throws WCMException 
    {
        return null;
    }

    public void clear() {
    }

    /**
     * Reports no template quotes for any folder.
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException
    {
        return null;
    }
}
