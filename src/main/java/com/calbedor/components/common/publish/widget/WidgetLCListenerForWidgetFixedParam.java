/*
 * Lifecycle listener that hands a widget to its own WidgetFixedParamProcessor to attach the fixed
 * parameters, both before the widget is added and whenever it is modified. Objects that are not a
 * Widget return at once, so the listener can sit on generic object events.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

public class WidgetLCListenerForWidgetFixedParam  implements
		IObjectLCListenerOnBeforeAdd,IObjectLCListenerOnModify {

	private WidgetFixedParamProcessor m_paramProcessor = new WidgetFixedParamProcessor();

	public void notifyOnBeforeAddObj(BaseObj widget) throws WCMException {
		if(!(widget instanceof Widget)){
			return;
		}
		
		m_paramProcessor.addFixedParamToWidget((Widget)widget);
	}

	public void notifyOnModifyObj(BaseObj widget, int nEventType)
			throws WCMException {
		if(!(widget instanceof Widget)){
			return;
		}
		
		m_paramProcessor.addFixedParamToWidget((Widget)widget);
	}

}
