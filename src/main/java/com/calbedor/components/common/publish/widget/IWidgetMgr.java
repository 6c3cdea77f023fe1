package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

/**
 * Most methods declare Exception, not WCMException, so callers must handle any checked exception.
 * export and importWidgets exchange widgets through a package file name.
 */
public interface IWidgetMgr
{
	public boolean delete(User loginUser, Widget oWidget) throws Exception;
	public Widgets query(User loginUser, WCMFilter filter) throws Exception;
	public Widget saveWidget(User loginUser, Widget oWidget) throws Exception;
	public String export(Widgets selWidgets) throws WCMException;
	public Reports importWidgets(String packageFileName, int nConflictType) throws WCMException;
	public Widget findWidgetByName(User loginUser, String widgetName) throws WCMException;
}
