/*
 * Adapts a Channel to the publishing folder interface, so the publish engine can query the
 * channel's documents, templates, place in the channel tree and readiness. Content queries first
 * pick a set of document statuses. For all-content and increased-content publishing, the set comes
 * from the status cache manager, keyed by the root site. For published content, the set is the
 * fixed status 10. The query then builds a WCMFilter with one bind value per status, capped by the
 * configured outline maximum. Validation methods gate outline, detail and preview work on channel
 * type, the can-publish flag, the publish config and the outline templates.
 */
package com.calbedor.components.wcm.publish.element;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishElementsIterator;
import com.calbedor.components.common.publish.persistent.element.IFolderQuoter;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSListImpl;
import com.calbedor.components.common.publish.persistent.element.PublishElementsCMSObjsImpl;
import com.calbedor.components.common.publish.persistent.element.PublishFolderImplBase;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Besides the folder contract, implements IFolderQuoter through getFoldersQuotingMe(boolean),
 * which reports the folders that reference this channel or its content.
 */
public class PublishFolderChannelImpl extends PublishFolderImplBase
		implements IFolderQuoter
{
	private static final Logger logger = Logger
			.getLogger(PublishFolderChannelImpl.class.getName());
	/**
	 * The wrapped channel, set by the constructor, setSubstance, makeFrom or loadById; methods
	 * such as isLink, getChildren and validateCanDoPub dereference it, so it must be set before
	 * they are called.
	 */
	private Channel m_channel;

	public PublishFolderChannelImpl()
	{}

	public PublishFolderChannelImpl(Channel channel)
	{
		setSubstance(channel);
	}

	@Override
	public int getType()
	{
		return Channel.OBJ_TYPE;
	}

	@Override
	public CMSObj getSubstance()
	{
		return m_channel;
	}

	@Override
	public void setSubstance(CMSObj substance)
	{
		m_channel = (Channel) substance;
	}

	@Override
	public boolean loadById(int nFolderId) throws WCMException
	{
		// Replaces any previous channel; when no channel has this id the field becomes null and
		// false is returned.
		m_channel = Channel.findById(nFolderId);
		return m_channel != null;
	}

	@Override
	public IPublishElements getIncreasedContents(WCMFilter filterCondition)
			throws Exception
	{
		// The status set is looked up by the root site's type and id, not this channel's, so every
		// channel of one site gets the same increase-publish statuses.
		IPublishFolder folder =getRoot(); 
		int[] status=((IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr")).findStatusesCanDoIncreasePub(folder.getType(), folder.getId());
		return getContents(status, filterCondition);
	}

	@Override
	public IPublishElements getPublishedContents(WCMFilter filterCondition)
			throws Exception
	{
		// Published content skips the cache manager and always queries the single status 10.
		return getContents(new int[] { 10 },
				filterCondition);
	}

	@Override
	public IPublishElements getAllContents(WCMFilter filterCondition)
			throws Exception
	{
		
		IPublishFolder folder =getRoot(); 
		int[] status=((IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr")).findStatusesCanDoPub(folder.getType(), folder.getId());
		return getContents(status, filterCondition);
	}

	private IPublishElements getContents(int[] docStatuses,
			WCMFilter filterCondition) throws Exception
	{
		// A null or empty status set yields null, not an empty element set, so callers must handle
		// null.
		if (docStatuses == null || docStatuses.length <= 0)
		{
			return null;
		}

		DebugTimer statTimer = new DebugTimer();
		statTimer.start();
		// A fresh filter per call, with its row cap taken from the template parse config's
		// outline-contents maximum.
		WCMFilter filter = new WCMFilter("", "", "");
		filter.setMaxRowNumber(PublishServerConfigMapper
				.getTemplateParseConfig().getWcmOutlineContentsMaxNum());
		// Builds one placeholder per status, with bind values indexed from 0; for statuses {10,
		// 20} the clause becomes "WCMCHNLDOC.DOCSTATUS in(?,?)" with values 10 at index 0 and 20
		// at index 1.
		String where = "WCMCHNLDOC.DOCSTATUS in(?";
		filter.addSearchValues(0, docStatuses[0]);
		for (int i = 1, nLen = docStatuses.length; i < nLen; i++)
		{
			where += ",?";
			filter.addSearchValues(i, docStatuses[i]);
		}
		where += ")";
		filter.setWhere(where);

		if (logger.isDebugEnabled())
		{
			logger.debug("getContents: Where=" + where);
		}

		// The caller's optional filter is merged in after the status clause has been set, so both
		// contribute to the final query.
		if (filterCondition != null)
		{
			filter.mergeWith(filterCondition);
		}

		Documents documents = null;
		// Document.DOCUMENTS_GET_OPTIMIZE selects the helper path; otherwise a DocumentMgr is
		// created through DreamFactory, and both receive the same channel and filter.
		if (Document.DOCUMENTS_GET_OPTIMIZE)
		{
			documents = DocumentsGetHelper.getDocuments(m_channel, filter);
		}
		else
		{
			DocumentMgr documentMgr = ((DocumentMgr)DreamFactory.createObjectById("DocumentMgr"));
			documents = documentMgr.getDocuments(m_channel, filter);
		}
		statTimer.stop();
		if (logger.isDebugEnabled())
		{
			logger.debug("getContents use [" + statTimer.getTime() + "]ms\n"
					+ "SQL:" + documents.getFilter().toSQL());
		}
		// A null or empty Documents result is also returned as null, matching the empty-status
		// case above.
		return (documents != null && !documents.isEmpty()) ? new PublishElementsCMSObjsImpl(
				documents) : null;
	}

	@Override
	public boolean isLink()
	{
		return m_channel.isLink();
	}

	@Override
	public String getLinkUrl()
	{
		return m_channel.getLinkUrl();
	}

	public int getId()
	{
		// Yields 0 when no channel has been set.
		return (m_channel == null) ? 0 : m_channel.getId();
	}

	@Override
	public boolean isRoot()
	{
		// A channel is never a root; getRoot returns the owning site instead.
		return false;
	}

	@Override
	public IPublishFolder getRoot() throws WCMException
	{
		// Stays null, and is returned as null, when no channel is set.
		PublishFolderWebSiteImpl folderImpl = null;

		if (m_channel != null)
		{
			WebSite site = m_channel.getSite();

			// A channel whose site cannot be found throws, with a message built from three
			// localized fragments around the channel id, name and site id.
			if (site == null)
			{
				throw new WCMException(
						I18NMessage
								.get(PublishFolderChannelImpl.class,
										"PublishFolderChannelImpl.label1",
										"指定的栏目[Id=")
								+ m_channel.getId()
								+ ",Name="
								+ m_channel.getName()
								+ I18NMessage
										.get(PublishFolderChannelImpl.class,
												"PublishFolderChannelImpl.label2",
												"]所属站点[SiteId=")
								+ m_channel.getSiteId()
								+ I18NMessage
										.get(PublishFolderChannelImpl.class,
												"PublishFolderChannelImpl.label3",
												"]不存在!"));
			}
			folderImpl = new PublishFolderWebSiteImpl(site);
		}
		return folderImpl;
	}

	@Override
	public void makeFrom(CMSObj folder)
	{
		m_channel = (Channel) folder;
	}

	@Override
	public IPublishFolder getParent() throws WCMException
	{
		if (m_channel == null)
		{
			return null;
		}
		Channel parent = m_channel.getParent();

		// A top-level channel, one with no parent channel, gets its site wrapped as the parent; a
		// nested channel gets its parent channel wrapped.
		return ((parent == null) ? (PublishFolderImplBase) (new PublishFolderWebSiteImpl(
				m_channel.getSite()))
				: new PublishFolderChannelImpl(parent));
	}

	@SuppressWarnings("unchecked")
	public IPublishElements getChildren() throws WCMException
	{
		// Children are fetched for the current login user; a null list stays null instead of
		// becoming an empty element set.
		List<CMSObj> children = m_channel.getChildren(ContextHelper.getLoginUser());
		return (children == null) ? null : new PublishElementsCMSListImpl(
				children);
	}

	@Override
	public int getSiblingIndex() throws WCMException
	{
		return m_channel.getSiblingIndex();
	}

	@Override
	public boolean validateCanDoPub() throws WCMException
	{
		int nType = m_channel.getType();
		// Channel types 2 and 1 pass without any further check.
		if (nType == 2
				|| nType == 1)
		{
			return true;
		}
		// The remaining checks run in order: the can-publish flag (code 200004), the publish
		// config (200001), then non-empty outline templates (200002). The first failure throws
		// WCMDatainvalidException, with getInfo() filled into its message.
		if (!m_channel.isCanPub())
		{
			throw new WCMDatainvalidException(
					200004, CMyString.format(
							I18NMessage
									.get(PublishFolderChannelImpl.class,
											"PublishFolderChannelImpl.label4",
											"[{0}]设置为不可发布！"),
							new String[] { getInfo() }));
		}
		// 判断发布属性是否存在
		if (FolderPublishConfig.findOf(this) == null)
		{
			throw new WCMDatainvalidException(
					200001, CMyString
							.format(
									I18NMessage
											.get(PublishFolderChannelImpl.class,
													"PublishFolderChannelImpl.label5",
													"[{0}]没有设置发布属性!"),
									new String[] { getInfo() }));
		}
		Templates outlineTemplates = getOutlineTemplates();
		if (outlineTemplates == null || outlineTemplates.isEmpty())
		{
			throw new WCMDatainvalidException(
					200002, CMyString
							.format(
									I18NMessage
											.get(PublishFolderChannelImpl.class,
													"PublishFolderChannelImpl.label6",
													"[{0}]没有设置概览模板！"),
									new String[] { getInfo() }));
		}
		return true;
	}

	public boolean canDoOutlinePageTask()
	{
		// A missing or deleted channel cannot run outline tasks.
		if (m_channel == null || m_channel.isDeleted())
		{
			return false;
		}
		int nType = m_channel.getType();
		// Unlike validateCanDoPub, types 2 and 1 are rejected here; any other type needs a
		// non-empty set of outline templates.
		if (nType == 2
				|| nType == 1)
		{
			return false;
		}
		Templates outlineTemplates = getOutlineTemplates();
		return (outlineTemplates == null || outlineTemplates.isEmpty()) ? false
				: true;
	}

	public boolean canDoDetailPageTask()
	{
		if (m_channel == null)
		{
			return false;
		}
		// Types 2 and 1 always allow detail tasks; other types need the can-publish flag and a
		// detail template.
		int nType = m_channel.getType();
		if (nType == 2
				|| nType == 1)
		{
			return true;
		}
		if (!m_channel.isCanPub())
		{
			return false;
		}
		return (getDetailTemplate() == null) ? false : true;
	}

	public boolean isValidElement()
	{
		if (m_channel == null)
		{
			return false;
		}
		// Turns validateCanDoPub into a boolean: data-invalid failures return false silently, and
		// any other WCMException is logged before false is returned.
		try
		{
			return validateCanDoPub();
		} catch (WCMDatainvalidException e)
		{
			return false;
		} catch (WCMException e)
		{
			logger.error(I18NMessage.get(PublishFolderChannelImpl.class,
					"PublishFolderChannelImpl.label7",
					"判断发布元素:")
					+ getInfo()
					+ I18NMessage.get(PublishFolderChannelImpl.class,
							"PublishFolderChannelImpl.label8",
							"的有效性失败!"), e);
			return false;
		}
	}

	@Override
	public void validateCanDoPreview() throws WCMException
	{
		// Preview checks only the publish config and the outline templates, skipping the type and
		// can-publish checks done for publishing.
		if (FolderPublishConfig.findOf(this) == null)
		{
			throw new WCMDatainvalidException(
					200001, CMyString
							.format(
									I18NMessage
											.get(PublishFolderChannelImpl.class,
													"PublishFolderChannelImpl.label5",
													"[{0}]没有设置发布属性!"),
									new String[] { getInfo() }));
		}
		Templates outlineTemplates = getOutlineTemplates();
		if (outlineTemplates == null || outlineTemplates.isEmpty())
		{
			throw new WCMDatainvalidException(
					200002, CMyString
							.format(
									I18NMessage
											.get(PublishFolderChannelImpl.class,
													"PublishFolderChannelImpl.label6",
													"[{0}]没有设置概览模板！"),
									new String[] { getInfo() }));
		}
	}

	public boolean canDoPreview()
	{
		try
		{
			// Exceptions raised while checking are logged and end in the false return below.
			if (FolderPublishConfig.findOf(this) == null) // 1、栏目是否设置发布属性！
			{
				return false;
			}
			Templates outlineTemplates = getOutlineTemplates();
			// 2、检查栏目能否找到概览模板！
			return outlineTemplates.isEmpty() ? false
					: true;
		} catch (Exception e)
		{
			logger.error(I18NMessage.get(PublishFolderChannelImpl.class,
					"PublishFolderChannelImpl.label9",
					"判断 ")
					+ getInfo()
					+ I18NMessage.get(PublishFolderChannelImpl.class,
							"PublishFolderChannelImpl.label10",
							" 是否可以预览发生异常！"), e);
		}
		return false;
	}

	@Override
	public IPublishElementsIterator getIncreasedContentsIterator(
			WCMFilter filterCondition) throws Exception
	{
		// Mirrors getIncreasedContents, but returns an iterator built from a filter instead of a
		// loaded Documents collection.
		IPublishFolder folder =getRoot(); 
		int[] status=((IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr")).findStatusesCanDoIncreasePub(folder.getType(), folder.getId());
		return getContentsIterator(status , filterCondition);
	}

	@Override
	public IPublishElementsIterator getAllContentsIterator(WCMFilter filterCondition)
			throws Exception
	{
		IPublishFolder folder =getRoot();
		int[] status = ((IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr")).findStatusesCanDoPub(folder.getType(), folder.getId());
		return getContentsIterator(status, filterCondition);
	}
	
	@Override
	public IPublishElementsIterator getPublishedContentsIterator(
			WCMFilter filterCondition) throws Exception
	{
		return getContentsIterator(new int[]{10}, filterCondition);
	}

	private IPublishElementsIterator getContentsIterator(int[] docStatuses,WCMFilter filterCondition ) throws Exception
	{
		WCMFilter filter = new WCMFilter("", "", "");
		filter
				.setMaxRowNumber(PublishServerConfigMapper
						.getTemplateParseConfig()
						.getWcmOutlineContentsMaxNum());
		String columnName = "WCMCHNLDOC.DOCSTATUS";
		// Requires a non-empty status array, since docStatuses[0] is read without a guard; the
		// clause names the column unqualified, unlike getContents.
		String where = "DOCSTATUS in(?";
		filter.addSearchValues(0, docStatuses[0]);
		for (int i = 1, nLen = docStatuses.length; i < nLen; i++)
		{
			where += ",?";
			filter.addSearchValues(i, docStatuses[i]);
		}
		where += ")";
		filter.setWhere(where);

		if (logger.isDebugEnabled())
		{
			logger.debug("getContents: Where=" + where);
		}

		if (filterCondition != null)
		{
			filter.mergeWith(filterCondition);
		}
		//获取带有该栏目的元素的iterator， 
		WCMFilter condition = null;
		// Only the channel-scoped filter is built here; the query itself runs through
		// PublishElementsIteratorDocumentsImpl.
		if (Document.DOCUMENTS_GET_OPTIMIZE)
		{
			condition = DocumentsGetHelper.makeChannelFilter(m_channel, filter);
		}
		else
		{
			DocumentMgr documentMgr = ((DocumentMgr)DreamFactory.createObjectById("DocumentMgr"));
			condition = documentMgr.getFilterForDocuments(m_channel, filter);
		}
		return new PublishElementsIteratorDocumentsImpl(condition);
	}
	
	/**
	 * 作用：内容发布判断
	 */
	@Override
	public boolean canDoBatchDetailPageTask() {
		// Batch detail publishing uses exactly the same rule as single detail pages.
		return canDoDetailPageTask();
	}

	@Override
	public boolean isCanDoSave(User loginUser) throws WCMException {
		// Saving requires the login user to hold right 13 on this channel, as checked by
		// AuthServer.
		return AuthServer.hasRight(loginUser, m_channel, 13);
	}

	@Override
	public boolean isDeleted() {
		return m_channel.isDeleted();
	}

	public void setPublishStatus(int status) throws WCMException {
		// Acts only for status 10 on a channel whose can-publish flag is set; any other status
		// does nothing.
		if (status == 10){
			if (m_channel.isCanPub()){
				User loginUser = ContextHelper.getLoginUser();
				// If the login user can edit the channel, its can-publish flag is cleared and
				// saved. The finally block cancels the update whenever the channel is still
				// locked, so a failed update does not leave it locked.
				if (m_channel.canEdit(loginUser)){
					try{
						m_channel.setCanPub(false);
						m_channel.update(loginUser);
					}finally{
						if (m_channel.isLocked())
						{
							m_channel.cancelUpdate(loginUser);
						}
					}
				}
				// These three updates run whether or not the flag change happened. Each statement
				// is given the same parameter array {15, channel id, status}, so rows in status 10
				// move to 15 in WCMDocument and in WCMChnlDoc, matched both by ChnlId and by
				// DocChannel.
				String sqlDocument = "update WCMDocument set DocStatus=? where DocChannel=? and DocStatus=?";
				String sqlChnlById = "update WCMChnlDoc set DocStatus=? where ChnlId=? and DocStatus=?";
				String sqlChnlByChannel = "update WCMChnlDoc set DocStatus=? where DocChannel=? and DocStatus=?";
				int[] oParams = {
						15,m_channel.getId(),status
				};
				DBManager.getDBManager().sqlExecuteUpdate(new String[]{sqlDocument,sqlChnlById,sqlChnlByChannel}, oParams);
			}
		}
	}
	
	@Override
	public String toString()
	{
		// Delegates to getInfo, the same text used in validation messages.
		return this.getInfo();
	}
	
	/**
	 * 获得引用了这个栏目的 栏目 或 站点
	 */
	@Override
	public Collection getFoldersQuotingMe(boolean contentRequired)
			throws WCMException
	{
		// Folders quoting the channel itself come from the no-argument overload; content quotes
		// are queried and merged only when contentRequired is true.
		Collection foldersQuotingChannel = getFoldersQuotingMe();
		if (!contentRequired)
		{
			return foldersQuotingChannel;
		}
		Collection foldersQuotingContent = getFoldersQuotingCotnent();
		
		return mergeWith(foldersQuotingChannel,foldersQuotingContent);
	}

	private Collection getFoldersQuotingCotnent() throws WCMException 
	{
		// Selects channels that hold WCMChnlDoc rows whose docchannel is this channel's id and
		// whose modal is 2 or 3.
		String sql = "select ChannelId from WCMChannel where exists(select 1 from WCMChnlDoc where docchannel=? and (modal=2 or modal=3) and WCMChannel.ChannelId=WCMChnlDoc.ChnlId)";
		
		DebugTimer dt = new DebugTimer();
		dt.start();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List result = null;
		DBManager dbm = DBManager.getDBManager();
		try
		{
			conn = dbm.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, m_channel.getId());
			rs = ps.executeQuery();
			result = new ArrayList();
			while (rs.next())
			{
				int id = rs.getInt(1);
				// Each id is resolved as a publish element of this channel's WCM type.
				result.add(PublishElementFactory.lookupElement(m_channel.getWCMType(), id));
			}
			rs.close();
			ps.close();
			ps = null;
		} catch (Exception ex)
		{
			// Any failure, from SQL or from element lookup, is wrapped in a WCMException with code
			// 1100.
			throw new WCMException(1100,  "Failed to Desc!", ex);
		} finally
		{
			// Closing errors are logged, not rethrown, and the connection is always handed back
			// through freeConnection.
			if (rs != null)
			{
				try
				{
					rs.close();
				} catch (Exception xx)
				{
					logger.error("Failed to close result", xx);
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				} catch (Exception xx)
				{
					logger.error("Failed to close prepared statement",xx);
				}
			}
			if (conn != null)
			{
				dbm.freeConnection(conn);
			}
		}
		dt.stop();
		if (logger.isDebugEnabled())
			logger.debug("get["+m_channel.getInfo()+"] contentQuote use ["+dt.getTime()+"]ms");
		return result;
	}

	private Collection mergeWith(Collection one, Collection two)
	{
		// An empty or null side yields the other collection unchanged. Otherwise items of two that
		// one does not already contain are added to one, which is changed in place and returned;
		// one [A, B] and two [B, C] give [A, B, C].
		if (one==null || one.isEmpty()) return two;
		if (two==null || two.isEmpty()) return one;
		for (Object item : two)
		{
			if (!one.contains(item))
			{
				one.add(item);
			}
		}
		return one;
	}


}
