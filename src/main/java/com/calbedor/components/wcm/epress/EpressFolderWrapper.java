/*
 * Wraps a publish folder so that its output goes to a dated history folder while everything else
 * comes from the wrapped folder. The date is given to the constructor, or taken as the current
 * time when null, and fixes both the data path and the path key. Content, templates, tree position
 * and publish checks are all delegated to the wrapped folder. The exceptions are isCanDoSave,
 * which accepts any non-null user, and makeFrom, which discards errors.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PageGenerator;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

/**
 * 电子报纸历史目录类
 * 
 */
public class EpressFolderWrapper extends PublishFolderChannelImpl implements
		IPublishFolder {

	/**
	 * Every delegating method reads this folder; it is set only by the constructor and is never
	 * null-checked.
	 */
	private IPublishFolder m_folder = null;
	/**
	 * Never null after construction, so getDataPath and getPathKey can use it directly.
	 */
	private CMyDateTime m_history = null;

	public EpressFolderWrapper(IPublishFolder folder) {
		this(folder, null);
	}

	public EpressFolderWrapper(IPublishFolder folder, CMyDateTime history) {
		m_folder = folder;
		setHistory(history);
	}

	private void setHistory(CMyDateTime history) {
		m_history = history;
		if (m_history == null) {
			m_history = CMyDateTime.now();
		}
	}

	/**
	 * Appends "history" and the date as yyyyMMdd under the wrapped folder's path, e.g.
	 * "<path>/history/<yyyyMMdd>", with the platform separator.
	 */
	public String getDataPath() throws WCMException {
		String sPath = m_folder.getDataPath();
		StringBuffer buffer = new StringBuffer(32);
		buffer.append(sPath);
		buffer.append(File.separatorChar);
		buffer.append("history");
		buffer.append(File.separatorChar);
		buffer.append(m_history.toString("yyyyMMdd"));
		return buffer.toString();
	}

	// -------------------------------------------------------------------------
	public IPublishElements getIncreasedContents(WCMFilter filter)
			throws Exception {
		return m_folder.getIncreasedContents(filter);
	}

	public IPublishElements getAllContents(WCMFilter filter) throws Exception {
		return m_folder.getAllContents(filter);
	}

	public IPublishElements getPublishedContents(WCMFilter filter)
			throws Exception {
		return m_folder.getPublishedContents(filter);
	}

	public Collection getFoldersQuotingMe() throws WCMException {
		return m_folder.getFoldersQuotingMe();
	}

	// ---------------------------------------------------------------------
	public Templates getOutlineTemplates() {
		return m_folder.getOutlineTemplates();
	}

	public Template getDetailTemplate() {
		return m_folder.getDetailTemplate();
	}

	// ---------------------------------------------------------------
	public String getRootDomain() throws WCMException {
		return m_folder.getRootDomain();
	}

	public boolean isRoot() {
		return m_folder.isRoot();
	}

	public IPublishFolder getRoot() throws WCMException {
		return m_folder.getRoot();
	}

	public IPublishFolder getParent() throws WCMException {
		return m_folder.getParent();
	}

	public IPublishElements getChildren() throws WCMException {
		return m_folder.getChildren();
	}

	public int getSiblingIndex() throws WCMException {
		return m_folder.getSiblingIndex();
	}

	// ---------------------------------------------------------------
	public boolean canDoOutlinePageTask() {
		return m_folder.canDoOutlinePageTask();
	}

	public boolean canDoDetailPageTask() {
		return m_folder.canDoDetailPageTask();
	}

	public boolean canDoBatchDetailPageTask() {
		return m_folder.canDoBatchDetailPageTask();
	}

	// ---------------------------------------------------------------
	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter filter) throws Exception {
		return m_folder.getIncreasedContentsIterator(filter);
	}

	public IPublishElementsIterator getAllContentsIterator(WCMFilter filter)
			throws Exception {
		return m_folder.getAllContentsIterator(filter);
	}

	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter filter) throws Exception {
		return m_folder.getPublishedContentsIterator(filter);
	}

	// ---------------------------------------------------------------
	public boolean isFolder() {
		return m_folder.isFolder();
	}

	public IPublishFolder getFolder() {
		return m_folder.getFolder();
	}

	public String getEncoding() throws WCMException {
		return m_folder.getEncoding();
	}

	public boolean validateCanDoPub() throws WCMException {
		return m_folder.validateCanDoPub();
	}

	public boolean isValidElement() {
		return m_folder.isValidElement();
	}

	public boolean isLink() {
		return m_folder.isLink();
	}

	public String getLinkUrl() {
		return m_folder.getLinkUrl();
	}

	public void validateCanDoPreview() throws WCMException {
		m_folder.validateCanDoPreview();
	}

	public boolean canDoPreview() {
		return m_folder.canDoPreview();
	}

	public HashMap getTemplateArguments() throws WCMException {
		return m_folder.getTemplateArguments();
	}

	/**
	 * Skips the wrapped folder's check: any non-null user may save, and a null user throws.
	 */
	public boolean isCanDoSave(User user) throws WCMException {
		if (user == null){
			throw new WCMException("");
		}
		return true;
	}

	// -------------------------------------------------------

	public int getType() {
		return m_folder.getType();
	}

	public int getId() {
		return m_folder.getId();
	}

	public CMSObj getSubstance() {
		return m_folder.getSubstance();
	}

	public void setSubstance(CMSObj oSubstance) {
		m_folder.setSubstance(oSubstance);
	}

	public String getInfo() {
		return m_folder.getInfo();
	}

	public boolean loadById(int nId) throws WCMException {
		return m_folder.loadById(nId);
	}

	/**
	 * Any exception from the wrapped folder is discarded, so a failed makeFrom leaves no trace.
	 */
	public void makeFrom(CMSObj oSubs) {
		try {
			m_folder.makeFrom(oSubs);
		} catch (Exception ignored) {
		}
	}

	// ---------------------------------------------------------------
	public static void main(String[] args) {
		try {
			ContextHelper.initContext(User.findById(1));
			IPublishFolder folder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(Channel.findById(510));
			EpressFolderWrapper f = new EpressFolderWrapper(folder);

			PublishTaskContext context = new PublishTaskContext(
					new PublishTask(), f);
			PageGenerator.generateOutlines(new PublishPageContext(f, context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------
	public boolean isDeleted() {
		return m_folder.isDeleted();
	}

	public void setPublishStatus(int status) throws WCMException {
		m_folder.setPublishStatus(status);
	}

	/**
	 * Unlike getType and getId, the key includes the history time, so two wrappers of the same
	 * folder with different dates get different keys.
	 */
	public String getPathKey() {
		StringBuffer buffer = new StringBuffer(32);
		buffer.append(getType()).append('_').append(getId()).append('_')
				.append(m_history);
		return buffer.toString();
	}
}
