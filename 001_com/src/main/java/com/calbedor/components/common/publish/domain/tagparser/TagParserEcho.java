/*
 * Implements the TRS_ECHO tag, whose single result is the value of its required VALUE attribute.
 * The body is declared as ignored, analyzeQuotes reports no template references, and the parser
 * keeps no state between uses.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

/**
 * MON系统中的"单值置标"工具.<BR>
 * <I>A tag parser implementation representing the atom tag - simple-value-tag.</I>.
 *  
 */
public class TagParserEcho implements ITagParser {
    /**
     * Descriptor built on first request and then shared by all instances.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * 返回标签对应的Java类接口描述信息.
     */
    public TagBeanInfo getBeanInfo() {
        if ( s_TagBeanInfo == null ) {
            TagBeanAttrInfo tbai = null;
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_ECHO");
            tbi.setDesc("TRS_ECHO");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);
            
            tbai = new TagBeanAttrInfo();
            tbai.setName("VALUE");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(true);
            tbai.setDefaultValue("");
            
            tbi.addAttrInfo(tbai);
            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }
    
    /**
     * 初始化标签解析器的置标内容.
     * @param _item 当前解析的标签树.
     */
    public void setTagItem(TagItem _item) {
    }
    
    /**
     * Returns null because the tag references no templates.
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
        return null;
    }
    
    /**
     * 作用：    将单值替代为标签面的属性参数VALUE.
     * 语法：    <TRS_ECHO VALUE="属性值"/>.
     * 属性：    VALUE：属性值.
     * 子标签：    无.
     * @param _context - 语法树解析上下文, 该参数内含当前解析的标签树.
     * @return 返回值数组仅有一个值，为VALUE的属性值。
     */
    public String[] parse( PublishTagContext _context ) throws WCMException {
        String sValue = (String)_context.getAttribute( "VALUE" );
        // A missing VALUE gives null rather than an empty array, so the tag contributes no output.
        if ( sValue == null ) return null;
        return new String[]{sValue};
    }

    /**
     * Nothing to release, because the parser holds no per-use state.
     */
    public void clear() {
    }
}
