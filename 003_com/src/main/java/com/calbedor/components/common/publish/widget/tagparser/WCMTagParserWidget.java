/*
 * Wraps the HTML produced by a widget tag's children in a div that carries the widget instance id,
 * its HTML-escaped name and each fixed parameter as an attribute. The children are parsed first. A
 * missing instance yields a placeholder div instead, and an instance without a widget yields an
 * empty string. Each child result gets its own copy of the start and end tags.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.tagparser.TemplateQuoteBaseTagParser;
import com.calbedor.components.common.publish.widget.IWidgetInstParameterMgr;
import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.components.common.publish.widget.WidgetConstants;
import com.calbedor.components.common.publish.widget.WidgetInstance;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.Map;

public class WCMTagParserWidget extends TemplateQuoteBaseTagParser {
	/**
	 * Obtained through the object factory by id for each parser instance.
	 */
	IWidgetInstParameterMgr m_oWidgetInstParameterMgr = (IWidgetInstParameterMgr)DreamFactory
			.createObjectById("IWidgetInstParameterMgr");

	public String[] parse(PublishTagContext _context) throws WCMException {
		_context.getPageContext().getExtraAttribute(
				"_ParseMode_");

		// The tag's id attribute, 0 when absent.
		int nId = _context.getAttribute("id",
				0);

		String[] aChildrenHtml = TagParseHelper.parseItems(_context.getTagItem()
				.getChildren(), _context);
		// A null children result becomes one empty string, so a single wrapper is still produced.
		if (aChildrenHtml == null) {
			aChildrenHtml = new String[] { "" };
		}

		WidgetInstance widgetInstance = WidgetInstance.findById(nId);
		// The placeholder replaces the children's output.
		if (widgetInstance == null) {
			String sMsg = "<div class='c-empty-column'>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0534</div>";
			return new String[] { sMsg };
		}

		Widget widget = widgetInstance.getWidget();
		if (widget == null) {
			return new String[] { "" };
		}

		String sWidgetName = CMyString.showNull(widget.getWname());
		// Null becomes "" and the name is escaped for use inside an attribute.
		sWidgetName = CMyString.filterForHTMLValue(sWidgetName);

		StringBuffer sbStartHtml = new StringBuffer();
		sbStartHtml.append("<div class=\"trs-widget\"");

		// ID
		sbStartHtml.append(" id=\"trs-widget-").append(nId).append("\"");

		// WName
		sbStartHtml.append(" WNAME=\"").append(sWidgetName).append("\"");

		
		// All parameter values stored for this instance.
		Map allParameters = m_oWidgetInstParameterMgr.getParameters(widgetInstance);
		
		String[] fixParameters = WidgetConstants.getFixedParameters();
		for (int i = 0; i < fixParameters.length; i++) {
			String sParamName = fixParameters[i];
			// Every fixed parameter is written even when the map lacks it; the value is escaped
			// for an attribute.
			String sParamValue = (String) allParameters.get(sParamName);
			sbStartHtml.append(" trs-").append(sParamName);
			sbStartHtml.append("=\"").append(
					CMyString.filterForHTMLValue(sParamValue)).append("\"");
		}

		// 结束
		sbStartHtml.append(">");

		StringBuffer sbEndHtml = new StringBuffer();
		sbEndHtml.append("</div>");

		String sStartHtml = sbStartHtml.toString();
		String sEndHtml = sbEndHtml.toString();
		
		// One wrapped string per child result, e.g. two results give two divs with identical start
		// tags.
		String[] aHtml = new String[aChildrenHtml.length];
		for (int i = 0; i < aChildrenHtml.length; ++i) {
			aHtml[i] = sStartHtml + aChildrenHtml[i] + sEndHtml;
		}
		return aHtml;
	}

}
