/*
 * Renders the current time for a date-time tag. It gives epoch milliseconds when InMillis is true,
 * and otherwise formats the time with DATEFORMAT, LOCALE and TIMEZONE. The bean info declares that
 * the tag body is ignored and that DATEFORMAT defaults to yyyy-MM-dd.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.util.CMyDateTime;

public class TagParserDateTime implements ITagParser {

    private TagItem m_tagItem = null;

    private static TagBeanInfo s_TagBeanInfo = null;
    public TagBeanInfo getBeanInfo()
    {
        // Built lazily once and shared through the static field.
        if(s_TagBeanInfo == null)
        {
            TagBeanAttrInfo tbai = null;
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_DATETIME");
            tbi.setDesc("TRS_DATETIME");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);

            tbai = new TagBeanAttrInfo();
            tbai.setName("DATEFORMAT");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("yyyy-MM-dd");
            tbi.addAttrInfo(tbai);
            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }

    public void setTagItem(TagItem _item)
    {
        this.m_tagItem = _item;
    }

public void clear()
    {
        if(m_tagItem != null ){
            m_tagItem = null;
        }
    }

    @Override
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
        return null;
    }

    public String[] parse(PublishTagContext _context)
    {
        boolean isInMillis = _context.getAttribute("InMillis",false);
        if(isInMillis){
            return new String[]{String.valueOf(System.currentTimeMillis())};
        }
       // The DATEFORMAT attribute goes to parseDateFormat as given. Unlike getDateFormat in the
       // host parser base, no fallback pattern is applied here.
       String sDateFormat = TagParseHelper.parseDateFormat(_context.getAttribute("DATEFORMAT"));
        String sLocaleId = _context.getAttribute("LOCALE");
        String sTimeZoneId = _context.getAttribute("TIMEZONE");
        // The time is read at parse time, so each tag occurrence shows the moment it was rendered.
        String sResult = CMyDateTime.now().toString(sDateFormat,
        		sLocaleId,sTimeZoneId);
        return new String[]{sResult};
    }

}
