/*
 * Publish folder backed by one ClassInfo category. Content queries go through ClassInfoViewMgr
 * with filters on DocStatus, and each result is wrapped by PublishElementFactory. Children and the
 * parent are also built by the factory and are given this folder's root and upper host, so a whole
 * category tree shares them. getParent climbs ClassInfo parent ids; at a root category it returns
 * the upper host, or the site root when there is no host. The root must be set through setRoot or
 * setRootId before getRoot is called, or a WCMException is thrown. getPathKey adds the host's type
 * and id so that one category under two hosts gets two keys.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishFolderImplBase;
import com.calbedor.components.metadata.center.ClassInfoViewMgr;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 基于分类(ClassInfo)的发布文件夹实现
 * <p>
 * 主要是管理其下的ClassInfo结点的元素，获取所发布的元素（子结点或内容结点）
 * 
 * </p>
 */
public class PublishFolderClassImpl extends PublishFolderImplBase {
	/**
	 * The backing category stays null until loadById, makeFrom or setSubstance runs. getId,
	 * getChildren and getParent dereference it without a check.
	 */
	private ClassInfo m_oCurrClassInfo = null;

	/**
	 * Each folder creates its own manager, and all three content queries use it with the current
	 * category.
	 */
	private ClassInfoViewMgr m_oCurrClassInfoViewMgr = new ClassInfoViewMgr();

	/**
	 * 上级宿主元素，分类为根时作为父结点返回
	 */
	private IPublishElement m_oUpperHost = null;

	public boolean canDoBatchDetailPageTask() {
		return true;
	}

	public boolean canDoDetailPageTask() {
		return true;
	}

	public boolean canDoOutlinePageTask() {
		return true;
	}

	/**
	 * Returns every document of the current category whose DocStatus is greater than 0.
	 */
	public IPublishElements getAllContents(WCMFilter oFilter) throws Exception {
		WCMFilter openFilter = new WCMFilter("", "DocStatus>0", "");
		return PublishElementFactory.makeElementsFrom(this.m_oCurrClassInfoViewMgr.queryDocuments(null, this.m_oCurrClassInfo, openFilter));
	}

	public IPublishElementsIterator getAllContentsIterator(WCMFilter oFilter)
			throws Exception {
		return null;
	}

	public IPublishElements getChildren() throws WCMException {
		// Each child ClassInfo becomes a publish element through the factory.
		IPublishElements oElements = PublishElementFactory.makeElementsFrom(this.m_oCurrClassInfo.getChildren());
		int len = oElements.size();
		for (int i = 0; i < len; i++) {
			// The cast relies on the factory building a PublishFolderClassImpl for a ClassInfo;
			// any other element type would throw ClassCastException.
			PublishFolderClassImpl oClassImpl = (PublishFolderClassImpl) oElements
					.get(i);
			if (oClassImpl != null) {
				// Copying the root and host lets each child resolve getRoot, getParent and
				// getPathKey the same way this folder does.
				oClassImpl.setRoot(this.m_oRoot);
				// 将自己的信息传递给子元素
				oClassImpl.setHost(this.m_oUpperHost);
			}
		}
		return oElements;
	}

	public IPublishElements getIncreasedContents(WCMFilter oFilter)
			throws Exception {
		// Together with getPublishedContents, this splits DocStatus>0 into two parts. A document
		// with status 10 is only in the published set, and one with status 1 is only in this set.
		WCMFilter openFilter = new WCMFilter("", "DocStatus>0 and DocStatus <> ?", "");
		openFilter.addSearchValues(10);
		return PublishElementFactory.makeElementsFrom(m_oCurrClassInfoViewMgr
				.queryDocuments(null, this.m_oCurrClassInfo, openFilter));
	}

	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter oFilter) throws Exception {
		return null;
	}

	public IPublishElementsIterator getPublishedContentsIterator(WCMFilter oFilter)
			throws Exception {
		return null;
	}

	public IPublishFolder getParent() throws WCMException {
		// A root category has no ClassInfo parent, so the parent is taken from the host chain
		// instead.
		if (this.m_oCurrClassInfo.isRoot()) {
			//得到上级宿主，没有则返回根
			if (this.m_oUpperHost != null)
				return (IPublishFolder) this.m_oUpperHost;
			else
				return this.getRoot();
		}

		// A parent id with no matching ClassInfo gives null rather than an exception.
		ClassInfo currClassInfo = ClassInfo.findById(this.m_oCurrClassInfo.getParentId());
		if(currClassInfo == null)
			return null;
		
		PublishFolderClassImpl returnObj = (PublishFolderClassImpl)PublishElementFactory.makeElementFrom(currClassInfo);
		// The parent gets the same root and host so that climbing further keeps working.
		returnObj.setRoot(m_oRoot);
		returnObj.setHost(m_oUpperHost);
		return returnObj;
	}

	public IPublishElements getPublishedContents(WCMFilter oFilter)
			throws Exception {
		// 增加该条件仅仅限制了已经发布的
		WCMFilter openFilter = new WCMFilter("", "DocStatus>0 and DocStatus = ?", "");
		openFilter.addSearchValues(10);
		return PublishElementFactory.makeElementsFrom(this.m_oCurrClassInfoViewMgr
				.queryDocuments(null, this.m_oCurrClassInfo, openFilter));
	}

	/**
	 * Fails rather than returning null when neither setRoot nor setRootId has run.
	 */
	public IPublishFolder getRoot() throws WCMException {
		if (m_oRoot != null) {
			return m_oRoot;
		} else {
			throw new WCMException(I18NMessage.get(PublishFolderClassImpl.class,
					"PublishFolderClassImpl.label1",
					"没有指定Root！"));
		}
	}

	public int getSiblingIndex() {
		return 0;
	}

	public boolean isDeleted() {
		return false;
	}

	public boolean isRoot() {
		return false;
	}

	public void setPublishStatus(int newStatus) {
	}

	public String getLinkUrl() {
		return null;
	}

	public boolean isCanDoSave(User loginUser) {
		return true;
	}

	public boolean isLink() {
		return false;
	}

	public boolean isValidElement() {
		return true;
	}

	public void validateCanDoPreview() {
	}

	public boolean validateCanDoPub() {
		return true;
	}

	public int getId() {
		return this.m_oCurrClassInfo.getId();
	}

	public CMSObj getSubstance() {
		return this.m_oCurrClassInfo;
	}

	public int getType() {
	    return ClassInfo.OBJ_TYPE;
	}

	@Override
	public boolean loadById(int id) throws WCMException {
		// On the first call findById may store null. On later calls the existing object reloads
		// itself in place, and its result is returned.
		if (this.m_oCurrClassInfo == null) {
			this.m_oCurrClassInfo = ClassInfo.findById(id);
		} else {
			return this.m_oCurrClassInfo.loadById(id, null);
		}
		return true;
	}

	@Override
	public void makeFrom(CMSObj oCMSObj) {
		this.setSubstance(oCMSObj);
	}

	public void setSubstance(CMSObj oCMSObj) {
		this.m_oCurrClassInfo = (ClassInfo) oCMSObj;
	}

	/**
	 * 获取文件夹的数据路径（分类ID）
	 */
	@Override
	public String getDataPath() throws WCMException {
		// The data path is the category id in decimal, so id 12 gives "12".
		return String.valueOf(this.getId());
	}

	/**
	 * Root folder, set by setRoot or setRootId and passed down to children and parents.
	 */
	private IPublishFolder m_oRoot = null;

	public void setRootId(int rootId) throws WCMException {
		WebSite site = null;
		// -1 is rejected outright. Any other id is looked up as a WebSite, and a missing site
		// gives an error with the id appended, for example "[SiteId=5]".
		if (rootId == -1) {
			throw new WCMException(I18NMessage.get(PublishFolderClassImpl.class,
					"PublishFolderClassImpl.label2",
					"没有设置RootId！"));
		} else {
			site = WebSite.findById(rootId);
			if (site == null) {
				throw new WCMException(I18NMessage.get(PublishFolderClassImpl.class,
						"PublishFolderClassImpl.label3",
						"指定的站点不存在！[SiteId=") + rootId + "]");
			} else {
				// The cast relies on the factory returning a folder for a WebSite.
				this.m_oRoot = (IPublishFolder) PublishElementFactory
						.makeElementFrom(site);
			}
		}
	}

	public void setRoot(IPublishFolder publishFolderRoot) {
		this.m_oRoot = publishFolderRoot;
	}

	public IPublishElement getHost() {
		return m_oUpperHost;
	}

	public void setHost(IPublishElement upperHost) {
		this.m_oUpperHost = upperHost;
	}

	/**
	 * 有上级宿主时在路径键后附加宿主的类型和ID，以区分不同宿主下的同一分类。
	 */
	@Override
	public String getPathKey() {
		// With base key K, host type T and host id 7, the key becomes "K.T.7". Without a host it
		// is just K.
		if (m_oUpperHost == null) {
			return super.getPathKey();
		}
		return new StringBuffer().append(super.getPathKey()).append(".")
				.append(m_oUpperHost.getType()).append(".")
				.append(m_oUpperHost.getId()).toString();
	}

}
