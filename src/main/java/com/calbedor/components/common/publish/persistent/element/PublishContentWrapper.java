/*
 * Adds the content-specific methods to PublishElementWrapper and forwards each one to the wrapped
 * content, so the wrapper can stand in wherever an IPublishContent is expected. The content is
 * held in the inherited field and cast back on every call. State such as the folder and the cached
 * templates therefore stays in the wrapped object.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

public class PublishContentWrapper extends PublishElementWrapper implements IPublishContent {
	public PublishContentWrapper (IPublishContent content) {
		super(content);
	}
	/**
	 * If setElement later swaps in an element that is not an IPublishContent, this cast throws
	 * ClassCastException on the next content call.
	 */
	private IPublishContent getPublishContent () {
		return (IPublishContent) m_oElement;
	}
	public int getBodyType() {
		return getPublishContent().getBodyType();
	}
	public CMyDateTime getCreatedTime() {
		return getPublishContent().getCreatedTime();
	}
	public Template getDetailTemplate() {
		return getPublishContent().getDetailTemplate();
	}
	public String getFileName() {
		return getPublishContent().getFileName();
	}
	public FileNamedStyle getFileNamedStyle() {
		return getPublishContent().getFileNamedStyle();
	}
	public int getModal() throws WCMException {
		return getPublishContent().getModal();
	}
	public IPublishFolder getOriginalHome() throws WCMException {
		return getPublishContent().getOriginalHome();
	}
	public IPublishFolder getRealHome() throws WCMException {
		return getPublishContent().getRealHome();
	}
	public boolean isFile() {
		return getPublishContent().isFile();
	}
	public boolean isPublishedInHome() throws Exception {
		return getPublishContent().isPublishedInHome();
	}
	/**
	 * Changes the folder of the wrapped content itself, so every other holder of that content sees
	 * the new folder.
	 */
	public void setFolder(IPublishFolder folder) {
		getPublishContent().setFolder(folder);
	}
	public void setPublishStatus(int status) throws WCMException {
		getPublishContent().setPublishStatus(status);
	}
	public void setPublishTime(CMyDateTime time) throws WCMException {
		getPublishContent().setPublishTime(time);
	}
	public void setPublishTimeAndURL(CMyDateTime time, String url) throws WCMException {
		getPublishContent().setPublishTimeAndURL(time, url);
	}
	public Iterator getRelatedResources() throws WCMException {
		return getPublishContent().getRelatedResources();
	}
}
