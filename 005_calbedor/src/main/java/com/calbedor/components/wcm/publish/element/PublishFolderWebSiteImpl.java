/*
 * Adapts a WebSite so the publisher can treat a whole site as a root publishing folder. The
 * wrapped site in m_site is set through a constructor, setSubstance, makeFrom or loadById, and
 * most other methods read it, so one of these must run first. The readiness checks look up this
 * folder's publish config and outline templates. The iterator methods build document queries
 * limited to channels of this site's id. setPublishStatus rewrites document statuses for the site
 * directly in the database.
 */
package com.calbedor.components.wcm.publish.element;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSListImpl;
import com.calbedor.components.common.publish.persistent.element.PublishFolderImplBase;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class PublishFolderWebSiteImpl extends PublishFolderImplBase {
	private static Logger logger = Logger.getLogger(PublishFolderWebSiteImpl.class);
	/**
	 * Wrapped site; while it is null, getId reports 0 and getRoot returns null.
	 */
	private WebSite m_site = null;

	public PublishFolderWebSiteImpl() {

	}

	public PublishFolderWebSiteImpl(WebSite inSite) {
		setSubstance(inSite);
	}

	public int getType() {
		return 103;
	}

	public CMSObj getSubstance() {
		return m_site;
	}

	public void setSubstance(CMSObj inSubstance) {
		m_site = (WebSite) inSubstance;
	}

	public boolean loadById(int inId) throws WCMException {
		// Returns false when no site has the id, and m_site is left null.
		m_site = WebSite.findById(inId);
		return m_site != null;
	}

	public IPublishElements getIncreasedContents(WCMFilter inFilter) throws Exception {
		return null;
	}

	public IPublishElements getPublishedContents(WCMFilter inFilter) throws Exception {
		return null;
	}

	public IPublishElements getAllContents(WCMFilter inFilter) throws Exception {
		return null;
	}

	public boolean isLink() {
		return false;
	}

	public String getLinkUrl() {
		return null;
	}

	public int getId() {
		return m_site == null ? 0 : m_site.getId();
	}

	public boolean isRoot() {
		return true;
	}

	public IPublishFolder getRoot() {
		if (m_site == null) {
			return null;
		}
		// Returns a fresh wrapper over the same site rather than this instance, since a site is
		// its own root.
		PublishFolderWebSiteImpl site = new PublishFolderWebSiteImpl(m_site);
		return site;
	}

	public void makeFrom(CMSObj inSubstance) {
		m_site = (WebSite) inSubstance;
	}

	public IPublishFolder getParent() {
		// WebSite应该是根元素，所以它的父元素为空
		return null;
	}

	public IPublishElements getChildren() throws WCMException {
		// Children are listed for the current login user; a null list is passed on as null rather
		// than as an empty element list.
		List m_children = m_site.getChildren(ContextHelper.getLoginUser());
		if (m_children == null) {
			return null;
		} else {
			PublishElementsCMSListImpl element = new PublishElementsCMSListImpl(m_children);
			return element;
		}
	}

	public int getSiblingIndex() throws WCMException {
		return m_site.getSiblingIndex();
	}

	// 校验站点是否设置了发布属性和概览模板
	public boolean validateCanDoPub() throws WCMException {
		// Both checks must pass: a missing publish config raises code 200001, and a null or empty
		// outline template set raises 200002, each message formatted with getInfo(); true is
		// returned only after both pass.
		if (FolderPublishConfig.findOf(this) == null) {
			throw new WCMDatainvalidException(200001,
					CMyString.format(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label1", "[{0}]没有设置发布属性!"), new String[] { getInfo() }));
		}
		Templates templates = getOutlineTemplates();
		if (templates == null || templates.isEmpty()) {
			throw new WCMDatainvalidException(200002,
					CMyString.format(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label2", "[{0}]没有设置概览模板！"),
							new String[] { getInfo() }));
		}
		return true;
	}

	public boolean canDoOutlinePageTask() {
		if (m_site != null && !m_site.isDeleted()) {
			return true;
		}
		return false;
	}

	public boolean canDoDetailPageTask() {
		return true;
	}

	public boolean isValidElement() {
		try {
			// Missing configuration arrives as WCMDatainvalidException and yields false without
			// logging; any other WCMException is logged before returning false.
			return this.validateCanDoPub();
		} catch (WCMDatainvalidException e) {
			return false;
		} catch (WCMException e) {
			logger.error(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label3", "判断发布元素:") + getInfo()
					+ I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label4", "的有效性失败!"), e);
			return false;
		}
	}

	/**
	 * Runs the same two checks as validateCanDoPub but signals success only by not throwing.
	 */
	public void validateCanDoPreview() throws WCMException {
		if (FolderPublishConfig.findOf(this) == null) {
			throw new WCMDatainvalidException(200001,
					CMyString.format(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label1", "[{0}]没有设置发布属性!"), new String[] { getInfo() }));
		}
		Templates templates = getOutlineTemplates();
		if (templates == null || templates.isEmpty()) {
			throw new WCMDatainvalidException(200002,
					CMyString.format(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label2", "[{0}]没有设置概览模板！"),
							new String[] { getInfo() }));
		}
	}

	@Override
	public boolean canDoPreview() {
		// Gives the same answer as the validation checks without throwing; any exception during
		// the lookups is logged and treated as not previewable.
		try {
			if (FolderPublishConfig.findOf(this) == null) {
				return false;
			}
			Templates templates = getOutlineTemplates();
			if (templates.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label5", "判断 ") + getInfo()
					+ I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label6", " 是否可以预览发生异常！"), e);
			return false;
		}

	}

	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter inFilter) throws Exception
	{
		// Selects each WCMDocument whose channel belongs to this site and whose DocStatus is above
		// 0; the id from getId() binds the single placeholder at index 0.
		WCMFilter wcmFilter = new WCMFilter("WCMDOCUMENT",
				"exists(select ChannelId from WCMChannel where WCMDocument.DocChannel=WCMChannel.Channelid and SiteId=?) and DocStatus>0",
				"", "*");
		wcmFilter.addSearchValues(0, getId());
		return new PublishElementsIteratorDocumentsImpl(wcmFilter);
	}

	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter inFilter) throws Exception
	{
		// Same site scope, limited to DocStatus=10 (published).
		WCMFilter wcmFilter = new WCMFilter("WCMDOCUMENT",
				"exists(select ChannelId from WCMChannel where WCMDocument.DocChannel=WCMChannel.Channelid and SiteId=?) and DocStatus=10",
				"", "*");
		wcmFilter.addSearchValues(0, getId());
		return new PublishElementsIteratorDocumentsImpl(wcmFilter);
	}

	public IPublishElementsIterator getAllContentsIterator(WCMFilter inFilter)
			throws Exception
	{
		// Same site scope with no status condition, so documents in any status are included.
		WCMFilter wcmFilter = new WCMFilter("WCMDOCUMENT",
				"exists(select ChannelId from WCMChannel where WCMDocument.DocChannel=WCMChannel.Channelid and SiteId=?)",
				"", "*");
		wcmFilter.addSearchValues(0, getId());
		return new PublishElementsIteratorDocumentsImpl(wcmFilter);
	}

	public boolean canDoBatchDetailPageTask() {
		return true;
	}

	public boolean isCanDoSave(User inUser) throws WCMException {
		// Saving requires right 1 on the wrapped site for the given user, as decided by
		// AuthServer.
		return AuthServer.hasRight(inUser, m_site, 1);
	}

	public boolean isDeleted() {
		return m_site.isDeleted();
	}

	// 网站元素不会被其它对象引用
	@Override
	public Collection getFoldersQuotingMe() {
		return null;
	}

	// 直接更新数据库中站点下文档的状态
	public void setPublishStatus(int inStatus) throws WCMException {
		// Only status 10 triggers work; any other value returns without touching the database.
		if (inStatus == 10) {
			// Documents are updated in WCMDocument, then twice in WCMChnlDoc: once matched to the
			// site's channels through ChnlId and once through DocChannel, so rows reached through
			// either column are covered.
			String[] sqls = new String[3];
			sqls[0] = "update WCMDocument set DocStatus=? where exists(select ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMDocument.DocChannel) and DocStatus=?";
			sqls[1] = "update WCMChnlDoc set DocStatus=? where exists(select ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMChnlDoc.ChnlId) and DocStatus=?";
			sqls[2] = "update WCMChnlDoc set DocStatus=? where exists(select ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMChnlDoc.DocChannel) and DocStatus=?";
			// One value array serves all three statements: 15 as the new status, the site id, and
			// 10 as the status a row must currently have, so only rows at 10 in this site's
			// channels change.
			int[] IntValues = new int[] { 15, m_site.getId(), 10 };
			DBManager.getDBManager().sqlExecuteUpdate(sqls, IntValues);
		}
	}
}
