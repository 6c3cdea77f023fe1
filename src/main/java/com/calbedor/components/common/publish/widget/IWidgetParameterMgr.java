package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public interface IWidgetParameterMgr
{
	public WidgetParameter saveWidgetParameter(User loginUser, WidgetParameter widgetParameter) throws WCMException;
	/**
	 * delete reports its result as a boolean and may also throw WCMException.
	 */
	public boolean delete(User loginUser,WidgetParameter widgetParameter) throws WCMException;
	public WidgetParameters query(User loginUser,WCMFilter filter) throws WCMException;
	public boolean existWidgetParameter(Widget widget,WidgetParameter parameter) throws WCMException;
	/**
	 * query is overloaded: by WCMFilter together with a user, or by Widget with no user.
	 */
	public WidgetParameters query(Widget widget) throws WCMException;
	public WidgetParameter findParameterByName(Widget widget, String parameterName) throws WCMException;
}
