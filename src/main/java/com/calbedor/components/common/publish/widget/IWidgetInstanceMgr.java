package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import java.util.Map;

/**
 * Only save takes a User; clone and getWidgetInstances run without one.
 */
public interface IWidgetInstanceMgr
{
	public WidgetInstance save(User oUser, WidgetInstance oInst) throws WCMException;
	public WidgetInstance clone(WidgetInstance oInstance) throws WCMException;
	public WidgetInstances getWidgetInstances(Template oTemplate) throws WCMException;
}
