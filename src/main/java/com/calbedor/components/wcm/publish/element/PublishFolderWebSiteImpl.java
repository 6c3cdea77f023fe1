/*
 * Adapts a WebSite to the publish-folder interface as a root folder: it has no parent, and getRoot
 * wraps the same site again. Children come from the site for the current login user. Content lists
 * return null, while the iterator methods query WCMDOCUMENT rows whose channel belongs to this
 * site. Publishing and preview both require a FolderPublishConfig and a non-empty set of outline
 * templates. setPublishStatus(10) bulk-changes published rows of the site's documents and channel
 * links.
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

public class PublishFolderWebSiteImpl extends PublishFolderImplBase
{
	private static Logger logger = Logger
			.getLogger(PublishFolderWebSiteImpl.class);

	/**
	 * Stays null until a constructor, setSubstance, loadById or makeFrom sets it. getId, getRoot
	 * and canDoOutlinePageTask check for null; the other methods that read it need a loaded site.
	 */
	private WebSite m_site = null;

	public PublishFolderWebSiteImpl()
	{
	}

	public PublishFolderWebSiteImpl(WebSite _site)
	{
		setSubstance(_site);
	}

	public int getType()
	{
		return WebSite.OBJ_TYPE;
	}

	public CMSObj getSubstance()
	{
		return m_site;
	}

	public void setSubstance(CMSObj _cmsObj)
	{
		// The cast means any CMSObj other than a WebSite raises ClassCastException here and in
		// makeFrom.
		m_site = (WebSite) _cmsObj;
	}

	public boolean loadById(int _nId) throws WCMException
	{
		// Returns false and leaves m_site null when no site has that id.
		m_site = WebSite.findById(_nId);
		return (m_site != null);
	}
	
	public IPublishElements getIncreasedContents(WCMFilter _filter) throws Exception
	{
		// The list variants here return null; contents are reached through the iterator methods
		// further down.
		return null;
	}

	public IPublishElements getPublishedContents(WCMFilter _filter) throws Exception
	{
		return null;
	}
	
	public IPublishElements getAllContents(WCMFilter _filter) throws Exception
	{
		return null;
	}

	public boolean isLink()
	{
		return false;
	}

	public String getLinkUrl()
	{
		return null;
	}

	public int getId()
	{
		return (m_site == null) ? 0 : m_site.getId();
	}

	public boolean isRoot()
	{
		return true;
	}

	public IPublishFolder getRoot()
	{
		if (m_site == null)
		{
			return null;
		}
		// Builds a new wrapper around the same site on every call instead of returning this.
		return new PublishFolderWebSiteImpl(m_site);
	}

	public void makeFrom(CMSObj _cmsObj)
	{
		m_site = (WebSite) _cmsObj;
	}

	public IPublishFolder getParent()
	{
		return null;
	}

	public IPublishElements getChildren() throws WCMException
	{
		// The child list depends on the login user taken from ContextHelper; a null list is passed
		// through as null.
		List children = m_site.getChildren(ContextHelper.getLoginUser());
		if (children == null)
		{
			return null;
		}
		return new PublishElementsCMSListImpl(children);
	}

	public int getSiblingIndex() throws WCMException
	{
		return m_site.getSiblingIndex();
	}

	public boolean validateCanDoPub() throws WCMException
	{
		// Never returns false: a missing config throws a WCMDatainvalidException with code 200001,
		// and empty or absent outline templates throw one with code 200002.
		FolderPublishConfig folderConfig = FolderPublishConfig.findOf(this);
		if (folderConfig == null)
		{
			throw new WCMDatainvalidException(
					200001, CMyString.format(
									I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label1", "[{0}]没有设置发布属性!"), new String[]
									{ getInfo() }));
		}
		Templates templates = getOutlineTemplates();
		if ((templates == null) || (templates.isEmpty()))
		{
			throw new WCMDatainvalidException(
					200002, CMyString.format(
									I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label2", "[{0}]没有设置概览模板！"), new String[]
									{ getInfo() }));
		}
		return true;
	}

	public boolean canDoOutlinePageTask()
	{
		return (m_site != null) && (!m_site.isDeleted());
	}

	public boolean canDoDetailPageTask()
	{
		return true;
	}

	/**
	 * Data-invalid failures turn into false silently, while any other WCMException is logged
	 * before returning false.
	 */
	public boolean isValidElement()
	{
		try
		{
			validateCanDoPub();
		}
		catch (WCMDatainvalidException wcme)
		{
			return false;
		} catch (WCMException e) {

            logger.error(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label3", "判断发布元素:")
					+ getInfo()
					+ I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label4", "的有效性失败!"),
					e);
			return false;
		}
		return true;
	}

	public void validateCanDoPreview() throws WCMException
	{
		// Runs the same two checks with the same error codes as validateCanDoPub, but returns
		// nothing.
		FolderPublishConfig folderConfig = FolderPublishConfig.findOf(this);
		if (folderConfig == null)
		{
			throw new WCMDatainvalidException(
					200001, CMyString.format(
									I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label1", "[{0}]没有设置发布属性!"), new String[]
									{ getInfo() }));
		}
		Templates templates = getOutlineTemplates();
		if ((templates == null) || (templates.isEmpty()))
		{
			throw new WCMDatainvalidException(
					200002,CMyString.format(
									I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label2", "[{0}]没有设置概览模板！"), new String[]
									{ getInfo() }));
		}
	}

	public boolean canDoPreview()
	{
		try
		{
			// Every exception is logged and mapped to false, so callers get a plain yes or no.
			FolderPublishConfig folderConfig = FolderPublishConfig
					.findOf(this);
			if (folderConfig == null)
			{
				return false;
			}
			return !getOutlineTemplates().isEmpty();
		} catch (Exception e) {

            logger.error(I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label5", "判断 ")
					+ getInfo()
					+ I18NMessage.get(PublishFolderWebSiteImpl.class, "PublishFolderWebSiteImpl.label6", " 是否可以预览发生异常！"), e);
		}

		return false;
	}

	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter _filter) throws Exception
	{
		// The exists subquery keeps documents whose DocChannel is a channel of this site, and
		// DocStatus>0 drops rows with zero or negative status. The site id is bound at placeholder
		// index 0.
		String sWhere = "exists(select ChannelId from WCMChannel where WCMDocument.DocChannel=WCMChannel.Channelid and SiteId=?) and DocStatus>0";
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", sWhere, "", "*");
		filter.addSearchValues(0, getId());
		return new PublishElementsIteratorDocumentsImpl(filter);
	}

	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter _filter) throws Exception
	{
		// Same site restriction as above, but only documents whose status is exactly 10.
		String sWhere = "exists(select ChannelId from WCMChannel where WCMDocument.DocChannel=WCMChannel.Channelid and SiteId=?) and DocStatus=10";
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", sWhere, "", "*");
		filter.addSearchValues(0, getId());
		return new PublishElementsIteratorDocumentsImpl(filter);
	}
	
	public IPublishElementsIterator getAllContentsIterator(
			WCMFilter _filter) throws Exception
	{
		// Same site restriction with no status condition, so documents of every status are
		// returned.
		String sWhere = "exists(select ChannelId from WCMChannel where WCMDocument.DocChannel=WCMChannel.Channelid and SiteId=?)";
		WCMFilter filter = new WCMFilter("WCMDOCUMENT", sWhere, "", "*");
		filter.addSearchValues(0, getId());
		return new PublishElementsIteratorDocumentsImpl(filter);
	}

	public boolean canDoBatchDetailPageTask()
	{
		return true;
	}

	public boolean isCanDoSave(User _loginUser) throws WCMException
	{
		// Checks right index 1 on this site for the given user through AuthServer.
		return AuthServer.hasRight(_loginUser, m_site, 1);
	}

	public boolean isDeleted()
	{
		return m_site.isDeleted();
	}

	public Collection getFoldersQuotingMe()
	{
		return null;
	}

	public void setPublishStatus(int _nStatus) throws WCMException
	{
		// Only status 10 triggers work; any other value does nothing. The three statements share
		// one parameter array, read in order as new status 15, site id and old status 10. They
		// move the site's status-10 rows to 15 in WCMDocument by DocChannel and in WCMChnlDoc by
		// both ChnlId and DocChannel.
		if (_nStatus == 10)
		{
			String sUpdatePublishedDocumentDocChannel = "update WCMDocument set DocStatus=? where exists(select ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMDocument.DocChannel) and DocStatus=?";

			String sUpdatePublishedChnlDocChnlId = "update WCMChnlDoc set DocStatus=? where exists(select ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMChnlDoc.ChnlId) and DocStatus=?";

			String sUpdateChnlDocDocChannel = "update WCMChnlDoc set DocStatus=? where exists(select ChannelId from WCMChannel where WCMChannel.SiteId=? and WCMChannel.ChannelId=WCMChnlDoc.DocChannel) and DocStatus=?";

			int[] pParameters = { 15,
					m_site.getId(), 10 };
			DBManager.getDBManager().sqlExecuteUpdate(
					new String[]
					{ sUpdatePublishedDocumentDocChannel,
							sUpdatePublishedChnlDocChnlId,
							sUpdateChnlDocDocChannel }, pParameters);
		}
	}
}
