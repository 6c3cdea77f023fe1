/*
 * Extends the element decorator to the folder interface, passing each folder query through to the
 * wrapped folder: content listings and iterators, templates, tree navigation and publish status.
 * The delegate lives in the inherited m_oElement field and is reached through a private cast
 * helper, so folder methods work only while that field holds an IPublishFolder. getPathKey is
 * computed here rather than forwarded, from the id and type the wrapper itself reports.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Collection;

/**
 * 标题: PublishFolderWrapper 描述: 提供对IPublishFolder对象的带修饰的简单实现。
 */

public class PublishFolderWrapper extends PublishElementWrapper implements
		IPublishFolder {
	public PublishFolderWrapper(IPublishFolder _folder) {
		// Typing the parameter as IPublishFolder makes the cast in getPublishFolder hold for the
		// element given here.
		super(_folder);
	}

	private IPublishFolder getPublishFolder() {
		// The inherited setElement accepts any IPublishElement, and if it is given one that is not
		// a folder, every folder method here fails with a ClassCastException.
		return (IPublishFolder) m_oElement;
	}

	public IPublishElements getIncreasedContents(WCMFilter _filter)
			throws Exception {
		return getPublishFolder().getIncreasedContents(_filter);
	}

	public IPublishElements getAllContents(WCMFilter _filter) throws Exception {
		return getPublishFolder().getAllContents(_filter);
	}

	public IPublishElements getPublishedContents(WCMFilter _filter)
			throws Exception {
		return getPublishFolder().getPublishedContents(_filter);
	}

	public Collection getFoldersQuotingMe() throws WCMException {
		return getPublishFolder().getFoldersQuotingMe();
	}

	public Templates getOutlineTemplates() {
		return getPublishFolder().getOutlineTemplates();
	}

	public Template getDetailTemplate() {
		return getPublishFolder().getDetailTemplate();
	}

	public String getRootDomain() throws WCMException {
		return getPublishFolder().getRootDomain();
	}

	public String getDataPath() throws WCMException {
		return getPublishFolder().getDataPath();
	}

	public boolean isRoot() {
		return getPublishFolder().isRoot();
	}

	public IPublishFolder getRoot() throws WCMException {
		return getPublishFolder().getRoot();
	}

	public IPublishFolder getParent() throws WCMException {
		return getPublishFolder().getParent();
	}

	public IPublishElements getChildren() throws WCMException {
		return getPublishFolder().getChildren();
	}

	public int getSiblingIndex() throws WCMException {
		return getPublishFolder().getSiblingIndex();
	}

	public boolean canDoOutlinePageTask() {
		return getPublishFolder().canDoOutlinePageTask();
	}

	public boolean canDoDetailPageTask() {
		return getPublishFolder().canDoDetailPageTask();
	}

	public boolean canDoBatchDetailPageTask() {
		return getPublishFolder().canDoBatchDetailPageTask();
	}

	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter _filter) throws Exception {

		return getPublishFolder().getIncreasedContentsIterator(_filter);
	}

	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter _filter) throws Exception {

		return getPublishFolder().getPublishedContentsIterator(_filter);
	}

	public IPublishElementsIterator getAllContentsIterator(WCMFilter _filter)
			throws Exception {

		return getPublishFolder().getAllContentsIterator(_filter);
	}

	public boolean isDeleted() {

		return getPublishFolder().isDeleted();
	}

	public void setPublishStatus(int _nStatus) throws WCMException {

		getPublishFolder().setPublishStatus(_nStatus);

	}

	public String getPathKey() {
		// Builds the key from the hexadecimal id and type joined by a dot, using the forwarded
		// getId and getType; for id 255 and type 101 the key is "ff.65". The format matches
		// PublishFolderImplBase.getPathKey, so a wrapper and its folder yield the same key.
		return Integer.toHexString(this.getId()) + '.'
				+ Integer.toHexString(getType());
	}

}
