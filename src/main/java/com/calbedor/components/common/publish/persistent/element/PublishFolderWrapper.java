/*
 * Wraps an IPublishFolder so it can travel as a publish element, with element behaviour inherited
 * from PublishElementWrapper. Every folder method here except getPathKey forwards to the wrapped
 * folder and returns its result unchanged, so getRoot, getParent and getChildren give back the
 * wrapped folder's own objects, not new wrappers. State changes such as setPublishStatus act on
 * the wrapped folder, so they show through both the wrapper and direct references to that folder.
 * getPathKey builds its key here from getId and getType.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Collection;

/**
 * 这是一个特殊的发布元素
 * 它本身是一个包装器,所有栏目方法都转交给被包装的IPublishFolder
 */
public class PublishFolderWrapper extends PublishElementWrapper implements
		IPublishFolder {
	public PublishFolderWrapper(IPublishFolder p_oFolder) {
		super(p_oFolder);
	}

	private IPublishFolder getPublishFolder() {
		// The cast relies on m_oElement holding an IPublishFolder, such as the folder the
		// constructor passed to the base class; anything else would throw ClassCastException on
		// each forwarded call.
		return (IPublishFolder) m_oElement;
	}

	public IPublishElements getIncreasedContents(WCMFilter p_oFilter)
			throws Exception {
		return getPublishFolder().getIncreasedContents(p_oFilter);
	}

	public IPublishElements getAllContents(WCMFilter p_oFilter)
			throws Exception {
		return getPublishFolder().getAllContents(p_oFilter);
	}

	public IPublishElements getPublishedContents(WCMFilter p_oFilter)
			throws Exception {
		return getPublishFolder().getPublishedContents(p_oFilter);
	}

	public Collection getFoldersQuotingMe() throws WCMException {
		return getPublishFolder().getFoldersQuotingMe();
	}

	public Templates getOutlineTemplates() {
		// Caching of templates happens in the wrapped folder, not in the wrapper, so all wrappers
		// of one folder share its cached result.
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
			WCMFilter p_oFilter) throws Exception {
		return getPublishFolder().getIncreasedContentsIterator(p_oFilter);
	}

	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter p_oFilter) throws Exception {
		return getPublishFolder().getPublishedContentsIterator(p_oFilter);
	}

	public IPublishElementsIterator getAllContentsIterator(WCMFilter p_oFilter)
			throws Exception {
		return getPublishFolder().getAllContentsIterator(p_oFilter);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.persistent.element.IPublishFolder#isDeleted()
	 */
	public boolean isDeleted() {
		return getPublishFolder().isDeleted();
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.persistent.element.IPublishFolder#setPublishStatus(int)
	 */
	public void setPublishStatus(int p_nPubStatus) throws WCMException {
		// Updates the wrapped folder itself; the wrapper keeps no status of its own.
		getPublishFolder().setPublishStatus(p_nPubStatus);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.persistent.element.IPublishElement#getPathKey()
	 */
	public String getPathKey() {
		// Computed locally from the wrapper's getId and getType, in the same hex-dot format as
		// PublishFolderImplBase, e.g. id 16 and type 1 give "10.1".
		return Integer.toHexString(getId()) + '.' + Integer.toHexString(getType());
	}
}
