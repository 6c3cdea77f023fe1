/*
 * Wraps one publish element as a non-batch page task; a content element makes it a detail-page
 * task and any other element an outline-page task.
 */
package com.calbedor.components.common.publish.domain.taskdispatch;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;

public class SinglePageTask implements IPageTask {
	private IPublishElement m_oPublishElement;

	public SinglePageTask(IPublishElement publishElement) {
		m_oPublishElement = publishElement;
	}

	public IPublishElement getPublishElement() {
		return m_oPublishElement;
	}

	/**
	 * For a detail page, the text names the content and its folder, or gives a not-found message
	 * when the content has no folder.
	 */
	public String getInfo() {
		if (isOnDetailPage()) {
			IPublishFolder folder = ((IPublishContent) m_oPublishElement)
					.getFolder();
			return I18NMessage.get(SinglePageTask.class, "SinglePageTask.label1",
							"细览发布任务: 发布的内容为：")
					+
					m_oPublishElement.getInfo()
					+ I18NMessage.get(SinglePageTask.class, "SinglePageTask.label2", "; 所处的Folder：")
					+ (folder == null ? I18NMessage.get(SinglePageTask.class,
							"SinglePageTask.label3", "没有找到所属的Folder") : folder.getInfo());
		} else {
			return "OutlinePageTask: FolderTypeConfig "
					+ m_oPublishElement.getInfo();
		}
	}

	public boolean isBatch() {
		return false;
	}

	/**
	 * Depends only on the element's runtime type, so setPublishElement can change which kind of
	 * page task this is.
	 */
	public boolean isOnDetailPage() {
		return (m_oPublishElement instanceof IPublishContent);
	}

	public void setPublishElement(IPublishElement publishElement) {
		this.m_oPublishElement = publishElement;
	}
}
