/*
 * Renders a widget tag: its children are parsed first, and unless the page is parsed in EDIT mode
 * their output is returned unchanged. In EDIT mode the widget instance named by the id attribute
 * is looked up and the first child output is wrapped in a div that carries the instance id and the
 * HTML-escaped widget name, with fixed fallbacks when the instance or its widget is missing.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

public class WCMTagParserWidget extends BaseTagParser {

    public String[] parse(PublishTagContext pContext) throws WCMException {
        String mode = pContext.getPageContext().getExtraAttribute("_ParseMode_");
        // A missing id reads as 0.
        int id = pContext.getAttribute("id", 0);
        String[] childrenHtmls = TagParseHelper.parseItems(pContext.getTagItem().getChildren(), pContext);
        if (childrenHtmls == null)
            childrenHtmls = new String[] { "" };
        if (!"EDIT".equals(mode)) {
            return childrenHtmls;
        }
        WidgetInstance instance = WidgetInstance.findById(id);
        if (instance == null) {
            return new String[] { "<div class='c-empty-column'>点击添加资源</div>" };
        }
        Widget widget = instance.getWidget();
        if (widget == null) {
            return new String[] { "" };
        }
        String wname = CMyString.filterForHTMLValue(CMyString.showNull(widget.getWname()));
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div class=\"trs-widget\"");
        // Example: id 12 gives id="trs-widget-12"; only the first child output is placed inside
        // the div.
        buffer.append(" id=\"" + ("trs-widget-" + id) + "\"");
        buffer.append(" WNAME=\"" + wname + "\"");
        buffer.append(">");
        buffer.append(childrenHtmls[0]);
        buffer.append("</div>");
        return new String[] { buffer.toString() };
    }

}
