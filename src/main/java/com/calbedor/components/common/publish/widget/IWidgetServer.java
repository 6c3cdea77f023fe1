package com.calbedor.components.common.publish.widget;

import com.calbedor.components.special.Special;

import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;

public interface IWidgetServer
{
	public Template createTemplateFromMaster(IPublishFolder publishFolder, Master master, int iTempType) throws WCMException;
	/**
	 * parseToEditContent is overloaded for a whole Template or a single WidgetInstance, both
	 * within the context of a publish element.
	 */
	public String parseToEditContent(IPublishElement ele, Template t) throws Exception;
	public String parseToEditContent(IPublishElement ele, WidgetInstance widgetInst) throws Exception;
	public String replaceWidgetInstParameters(WidgetInstance widgetInst) throws WCMException;
	public String parseToTemplate(String sTemplateText) throws WCMException;
	public void synchronizeWidgetInstances(Template template) throws WCMException;
	public void refreshWidgetForTemplate(WidgetInstance widgetInst) throws WCMException;
	/**
	 * Exception already covers WCMException, so callers handle this method as throwing Exception.
	 */
	public void insertStyleTag(Special special, Template template) throws WCMException, Exception;
}
