/*
 * Handles the TRS_SET template tag, which stores a named variable in the page context. getBeanInfo
 * declares the NAME, SCOPE and VALUE attributes and caches them in a static field. parse renders
 * the tag's children, if there are any, and stores the first resulting string under NAME. If there
 * are no children, it stores the VALUE attribute instead.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

public class TagParserVariableSet implements ITagParser
{
    public void setTagItem(TagItem item)
    {
    }

    
    /**
     * Built on the first getBeanInfo call and reused by every instance afterwards.
     */
    private static TagBeanInfo s_TagBeanInfo = null;
    public TagBeanInfo getBeanInfo()
    {
        if (s_TagBeanInfo == null)
        {
            TagBeanAttrInfo attrInfo = null;
            TagBeanInfo beanInfo = new TagBeanInfo();
            beanInfo.setName("TRS_SET");
            beanInfo.setDesc("TRS_SET");
            beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("NAME");
            attrInfo.setDesc(I18NMessage.get(TagParserVariableSet.class, "TagParserVariableSet.label1", "变量名称"));
            attrInfo.setRequired(true);
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("SCOPE");
            attrInfo.setDesc(I18NMessage.get(TagParserVariableSet.class, "TagParserVariableSet.label2", "变量作用范围"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("VALUE");
            attrInfo.setDesc(I18NMessage.get(TagParserVariableSet.class, "TagParserVariableSet.label3", "变量的值"));
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            s_TagBeanInfo = beanInfo;
        }
        return s_TagBeanInfo;
    }

    public String[] parse(PublishTagContext context) throws WCMException 
    {
        String[] strCurrResult = null;
        TagItem tagItem = context.getTagItem();

        boolean zMemBody = false;

        // A context without a tag item is treated as a programming error, not as an empty result.
        if (tagItem == null)
        {
            throw new IllegalStateException("no tag on TagContext");
        }
        List list = tagItem.getChildren();
        // A non-null child list counts as a body even when it is empty. In that case VALUE is
        // never read.
        if(list != null)
        {
            strCurrResult = TagParseHelper.parseItems(list, context);
            zMemBody = true;
        }
        
        // A tag body takes precedence over the VALUE attribute
        String szName = context.getAttributeTrim("NAME");
        // With a blank or missing NAME, nothing is stored, but the body's output is still
        // returned.
        if(szName != null && szName.length() > 0)
        {
            String value = null;
            if(zMemBody)
            {
                // Only the first rendered string is used. For example, if the children render to
                // ["b", "c"], the variable becomes "b". If the body yields null or no strings, the
                // variable is set to null.
                if(strCurrResult != null && strCurrResult.length > 0)
                {
                    value = strCurrResult[0];
                }
            }
            else
            {
                // Used only when the tag has no child list. For example, NAME="x" VALUE="a" with
                // no body stores x = "a".
                value = context.getAttribute("VALUE");
            }
            context.getPageContext().setVariableAttribute(szName, value);
        }
        
        // Null when the tag has no children.
        return strCurrResult;
    }

    public void clear() {
    }

    public TemplateQuote[] analyzeQuotes(IPublishFolder folder) throws WCMException
    {
        return null;
    }

}
