/*
 * Decorator over an IPublishContent: each content method here forwards unchanged to the wrapped
 * element kept in the m_oElement field of PublishElementWrapper, and exceptions from the wrapped
 * call pass through as thrown. A subclass can override single methods while the rest keep the
 * wrapped object's behaviour.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.config.persistent.FileNamedStyle;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

/**
 * 内容对象的包装类，将调用转交给被包装的IPublishContent对象。
 */
public class PublishContentWrapper extends PublishElementWrapper implements
		IPublishContent {

	/**
	 * Accepting only IPublishContent is what lets getPublishContent cast m_oElement back without a
	 * type check.
	 */
	public PublishContentWrapper(IPublishContent _content) {
		super(_content);
	}

	private IPublishContent getPublishContent() {
		return (IPublishContent) this.m_oElement;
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

	public void setFolder(IPublishFolder _folder) {
		// The folder is set on the wrapped content itself, so any folder-derived state that object
		// caches is reset there and not in this wrapper.
		getPublishContent().setFolder(_folder);
	}

	public void setPublishStatus(int _nStatus) throws WCMException {
		getPublishContent().setPublishStatus(_nStatus);
	}

	public void setPublishTime(CMyDateTime _dtTime) throws WCMException {
		getPublishContent().setPublishTime(_dtTime);
	}

    /**
     * 设置内容的发布时间及URL
     */
	public void setPublishTimeAndURL(CMyDateTime _time, String url) throws WCMException {
		getPublishContent().setPublishTimeAndURL(_time, url);
	}

	public Iterator getRelatedResources()  throws WCMException {
		return getPublishContent().getRelatedResources();
	}
}
