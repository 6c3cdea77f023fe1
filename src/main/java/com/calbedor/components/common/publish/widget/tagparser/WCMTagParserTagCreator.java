/*
 * Turns a TRS_TagCreator tag into one self-closing element: the TAG attribute gives the element
 * name in upper case, and every other attribute of the tag is written out as a quoted attribute.
 * The description marks TAG as required and is built once into a static field shared by every
 * instance.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WCMTagParserTagCreator extends BaseTagParser {

    private static TagBeanInfo s_TagBeanInfo = null;

    public WCMTagParserTagCreator() {
    }

    private class TBI extends TagBeanInfo {

        public TBI() {
        }

        @Override
        public void checkSemantic(IPublishFolder topFolder, TagItem tagItem, StringBuffer minorErrors) {
        }
    }

    @Override
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo tagBI = new TBI();
            tagBI.setName("TRS_TagCreator");
            tagBI.setDesc("TRS_TagCreator");
            tagBI.setType(TagBeanInfo.BodyType.IGNORE);
            TagBeanAttrInfo oneAI = new TagBeanAttrInfo();
            oneAI.setName("TAG");
            oneAI.setType(TagBeanAttrInfo.Type.STRING);
            oneAI.setRequired(true);
            tagBI.addAttrInfo(oneAI);
            s_TagBeanInfo = tagBI;
        }
        return s_TagBeanInfo;
    }

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        String tag = tagContext.getAttribute("tag");
        // An empty TAG yields null, so the tag emits nothing.
        if (CMyString.isEmpty(tag)) {
            return null;
        }
        HashMap attributes = tagContext.getAttributes();
        // TAG is dropped from the map so the element name is not repeated as an attribute.
        attributes.remove("TAG");
        StringBuffer html = new StringBuffer();
        html.append("<").append(tag.toUpperCase());
        // Keys and values are written as stored, in HashMap iteration order, which is not fixed.
        // Example: TAG=img and src=a.gif give <IMG src="a.gif"/>.
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            html.append(" ");
            html.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\"");
        }
        html.append("/>");
        return new String[] { html.toString() };
    }
}
