/*
 * Serialises a widget to XML with one extra child element listing its parameters. It leaves out
 * the fixed parameters except one, while non-fixed parameters are always kept. The converter field
 * is set in getChildElement and then used by getWidgetParametersEl, so that order of calls is
 * needed.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class WidgetXmlConverter extends BaseObjToXmlConverter
{
	private IWidgetParameterMgr	m_IWidgetParameterMgr	= null;

	private ObjToXmlConverter m_converter;
	public WidgetXmlConverter()
	{
		m_IWidgetParameterMgr = (IWidgetParameterMgr)DreamFactory.createObjectById("IWidgetParameterMgr");
	}

	protected Element[] getChildElement(BaseObj oWCMObj) throws WCMException
	{
		Widget widget = (Widget) oWCMObj;

		if (widget == null)
		{
			throw new WCMException(20, "无效的对象Widget.");
		}

		// A fresh converter is made on each call and stored in the field that
		// getWidgetParametersEl reads.
		m_converter = new ObjToXmlConverter();

		return new Element[]
		{ getWidgetParametersEl(widget) };
	}

	private Element getWidgetParametersEl(Widget widget) throws WCMException
	{
		if(widget == null)
		{
			throw new WCMException(20,"无效的对象Widget.");
		}

		WidgetParameters params = m_IWidgetParameterMgr.query(widget);
		// Walks backwards because fixed parameters are removed from the list while looping. Only
		// the fixed parameter whose name, in upper case, equals FIEXED_PARAMETERS[2][0] is kept.
		for(int i=params.size()-1;i>=0;i--)
		{
			WidgetParameter param = (WidgetParameter) params.getAt(i);
			if(param == null)
			{
				continue;
			}
			String sParamName = param.getWidgetParamName();
			if(!WidgetConstants.isFixedParameter(sParamName))
			{
				continue;
			}
			if(WidgetConstants.FIEXED_PARAMETERS[2][0].equals(sParamName.toUpperCase()))
			{
				continue;
			}
			params.remove(param,false);
		}
		return m_converter.toXmlElement(params,null);
	}
}
