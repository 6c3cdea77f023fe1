package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.infra.I18NMessage;

/**
 * 撤销发布的页面任务：删除发布对象（目录）已发布的页面
 */
public class PageDestoryTask implements IPageTask
{
	private IPublishElement m_oPublishElement;

	public PageDestoryTask(IPublishElement _oPublishElement)
	{
		m_oPublishElement = _oPublishElement;
	}

	public IPublishElement getPublishElement()
	{
		return m_oPublishElement;
	}

	public String getInfo()
	{
		// A null element gives the label alone.
		return I18NMessage.get(PageDestoryTask.class, "PageDestoryTask.label1", "撤销发布任务: ")
				+ (m_oPublishElement == null ? "" : m_oPublishElement.getInfo());
	}

	public boolean isBatch()
	{
		return false;
	}
}
