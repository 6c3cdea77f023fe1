/*
 * Serialises a widget to XML with one child element that lists its parameters, leaving out fixed
 * parameters other than HEADDISPLAY. getChildElement creates a fresh ObjToXmlConverter before
 * calling getWidgetParametersEl, which uses it to build the element, so that order must be kept.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class WidgetXmlConverter extends BaseObjToXmlConverter {

	private IWidgetParameterMgr m_IWidgetParameterMgr = (IWidgetParameterMgr) DreamFactory
			.createObjectById("IWidgetParameterMgr");

	private ObjToXmlConverter m_converter;

	@Override
	protected Element[] getChildElement(BaseObj obj) throws WCMException {

		Widget widget = (Widget) obj;
		if (widget == null) {
			throw new WCMException(20, "无效的对象Widget.");
		}
		Element[] elements = new Element[1];
		m_converter = new ObjToXmlConverter();
		elements[0] = this.getWidgetParametersEl(widget);
		return elements;
	}

	private Element getWidgetParametersEl(Widget widget) throws WCMException {
		if (widget == null) {
			throw new WCMException(20, "无效的对象Widget.");
		}
		WidgetParameters parameters = m_IWidgetParameterMgr.query(widget);
		// Walks backwards so that removing an entry does not shift the indexes still to be
		// visited; HEADDISPLAY is compared after upper-casing, so any letter case of that name is
		// kept.
		for (int i = parameters.size() - 1; i >= 0; i--) {
			WidgetParameter at = (WidgetParameter) parameters.getAt(i);

			if (null != at) {
				String widgetParamName = at.getWidgetParamName();
				if (WidgetConstants.isFixedParameter(widgetParamName) && !"HEADDISPLAY".equals(widgetParamName.toUpperCase())) {
					parameters.remove(at, false);
				}
			}
		}
		return m_converter.toXmlElement(parameters, null);
	}
}
