/*
 * Serves the channel and site management requests of the web framework: it creates, edits, lists,
 * deletes, reorders, moves, clones, imports and exports channels, manages the channel recycle bin,
 * validates names, data paths and query SQL, and renders child-channel tree HTML. Each public
 * method reads its inputs from the MethodContext, takes the current user from ContextHelper and
 * checks a numeric right through AuthServer before changing anything. Most work is then handed to
 * the single ChannelMgr held in a field, or to exporter, importer and parser objects created per
 * call by DreamFactory. Shared private helpers resolve a target channel or site from prefixed
 * request parameters, throwing when the id is missing or unknown. saveForSpecial reuses save and
 * then binds the new channel to a special and writes its publish configuration.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.special.ISpecialMgr;
import com.calbedor.components.special.Special;
import com.calbedor.components.wcm.channel.IVChannelParser;
import com.calbedor.components.wcm.channel.VChannel;
import com.calbedor.components.wcm.channel.VChannelManager;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Title:栏目操作访问控制类
 * </p>
 * 
 * <p>
 * Description:提供栏目操作访问控制的函数如：
 * <ul>
 * insert,delete,filter.
 * </ul>
 */
public class ChannelServiceProvider implements IGlueServiceProvider
{
	/**
	 * Created once in the constructor and shared by every call on this provider instance for
	 * saving, deleting, moving, restoring and path lookups.
	 */
	private ChannelMgr m_oChannelMgr = null;

	public ChannelServiceProvider()
	{
		// The factory returns the object registered under the id "ChannelMgr"; the cast fails with
		// a ClassCastException if that id maps to another type.
		m_oChannelMgr = (ChannelMgr) DreamFactory
				.createObjectById("ChannelMgr");
	}

	/*
	 * @param ctx -http参数
	 * 			Drop:是否需要删除（从数据库删除 )
	 * 			ObjectIds:多个删除的栏目ID字符串
	 */
	public void delete(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		Channels channels = Channels.findByIds(loginUser, ctx.getObjectIds());
		boolean bDrop = ctx.getValue("Drop", false);
		// The right is checked over the whole set before the loop, so one channel the user may not
		// delete aborts the request with nothing deleted.
		if (!AuthServer.hasRightInObjects(loginUser, channels, 12))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label1", "您没有权限删除这些栏目[ID=") + channels.getIdListAsString() + "].");
		}
		int size = channels.size();
		for (int i = 0; i < size; i++)
		{
			Channel oChannel = (Channel) channels.getAt(i);
			// Empty slots in the collection are skipped instead of failing the request.
			if (oChannel != null)
				m_oChannelMgr.delete(oChannel, bDrop);
		}
	}

	/*
	 * @param ctx -http参数
	 * 			SiblingChannelId:决定兄弟栏目的ID
	 * 			ChannelId:获取子孙栏目的父栏目ID
	 * 			SiteId:获取子孙栏目的站点ID
	 * @return 根据ChannelID，SiteID，SiblingChannelId来获取栏目集合
	 */
	public Object query(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		BaseChannel parentChannel;
		// Three cases are chosen in order: a positive SiblingChannelId lists that channel's
		// siblings, no ChannelId and no SiteId falls back to a plain filtered search, and
		// otherwise findBaseChannel picks ChannelId or SiteId; for example SiblingChannelId=0,
		// ChannelId=0, SiteId=5 lists the top-level children of site 5.
		int siblingChannelId = ctx.getValue("SiblingChannelId", 0);
		if (siblingChannelId > 0)
		{
			// The id is positive here, so findChannelById either returns a channel or throws; it
			// never yields null on this path.
			Channel siblingChannel = findChannelById(siblingChannelId);
			// The host is the channel's parent channel or, for a top-level channel, its site.
			parentChannel = siblingChannel.getHost();
			if (parentChannel == null)
			{
				throw new WCMException(101100, I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label2", "指定栏目[Id=")
						+ siblingChannelId + I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label3", "]的父栏目或者站点不存在！"));
			}
		}
		else if (ctx.getValue("ChannelId", 0) == 0
				&& ctx.getValue("SiteId", 0) == 0)
		{
			return filterChannels(ctx);
		}
		else
		{
			parentChannel = findBaseChannel(ctx, "");
		}
		// Children go through the reordering step, so the ExcludeTopOrPic parameter affects this
		// result too.
		return getChildren(ctx, loginUser, parentChannel);
	}

	/*
	 * 将首页、图片类型栏目移至结果集的最前面
	 */
	private Channels getChildren(MethodContext ctx, User loginUser,
			BaseChannel parentChannel) throws WCMException
	{
		// The extra filter from the request is applied when the children are loaded, before any
		// reordering.
		Channels children = ChannelHelper.getChildren(loginUser, parentChannel,
				ctx.getExtraWCMFilter());

		/*
		 * 首页栏目
		 */
		int cntIswcmtopchannel = 2;

		/*
		 * 图片栏目
		 */
		int cntPicType = 1;
		// Slot 0 receives the type 2 channel and slot 1 the type 1 channel, which fixes their
		// final order regardless of where they were in the list.
		Channel[] specialChannels = new Channel[2];
		// The loop runs backwards so removeAt does not shift the positions of entries not yet
		// visited.
		for (int i = children.size() - 1; i >= 0; i--)
		{
			Channel channel = (Channel) children.getAt(i);
			if (channel == null)
			{
				continue;
			}
			if (channel.getType() == cntIswcmtopchannel
					|| channel.getType() == cntPicType)
			{
				children.removeAt(i, false);
				int idx = 1;
				if (channel.getType() == cntIswcmtopchannel)
				{
					idx = 0;
				}
				specialChannels[idx] = channel;
			}
		}

		/*
		 * 如果 ExcludeTopOrPic没有设定，或者设定成false，则将其加入到集合的最前面，否则都不追加到集合中。
		 * 首页栏目放在图片类型栏目的前面。
		 */
		if (!ctx.getValue("ExcludeTopOrPic", false))
		{
			// idx only advances for filled slots, so with only a picture channel present it is
			// inserted at position 0; example: [A(type 0), B(type 1), C(type 2)] becomes [C, B,
			// A].
			int idx = 0;
			for (int j = 0; j < specialChannels.length; j++)
			{
				if (specialChannels[j] != null)
				{
					children.addElement(specialChannels[j], idx++);
				}
			}
		}
		// With ExcludeTopOrPic true, channels of types 1 and 2 have been removed and are not put
		// back.
		return children;
	}

	/*
	 * @param ctx -http参数
	 * 			ParentId:栏目父栏目ID
	 * 			SiteId:栏目站点ID
	 * 			OnlySearch:是否只用于检索
	 * 			OnlyManager:是否只能实现管理
	 * 			CanPub:是否允许发布
	 * 			DoDeptFilter:是否按部门过滤
	 */
	public int save(MethodContext ctx) throws Throwable
	{
		// ObjectId 0 means create; any other value edits the stored channel with that id.
		User loginUser = getLoginUser();
		Channel channel = null;
		BaseChannel parentChannel = null;
		int iObjectId = ctx.getObjectId();
		if (iObjectId == 0)
		{
			channel = new Channel();
			// For a new channel the parent channel or site must be given, otherwise
			// getParentChannelOrSite throws before any right check.
			parentChannel = getParentChannelOrSite(ctx);
		}
		else
		{
			channel = Channel.findById(iObjectId);
			if (channel == null)
			{
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
						"ChannelServiceProvider.label4", "指定的栏目不存在![ObjectId=") + ctx.getObjectId() + "]");
			}
		}
		// Creating needs right 11 on the parent or site; editing needs right 13 on the channel
		// itself.
		int iRight = iObjectId == 0 ? 11 : 13;
		BaseChannel host = iObjectId == 0 ? parentChannel : channel;
		if (!AuthServer.hasRight(loginUser, host, iRight))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label5", "您没有权限新建或者修改栏目![ObjectId=") + ctx.getObjectId() 
					+ "][Host=" + host + "]");
		}
		// Request parameters are copied onto the channel except ObjectId, so a request cannot
		// change the id being saved.
		channel = (Channel) WCMAJAXServiceHelper.setWCMObjectProperties(
				loginUser, ctx, channel, new String[]
				{ "ObjectId" });
		if (channel.isAddMode())
		{
			// The site id is taken from the parent channel or site resolved above.
			channel.setSite(parentChannel.getSiteId());
		}
		// Each flag is changed only when its parameter is present, so an edit request that omits a
		// flag keeps the stored value.
		if (ctx.containsParameter("OnlySearch"))
		{
			channel.setOnlySearch(ctx.getValue("OnlySearch", false));
		}
		if (ctx.containsParameter("OnlyManager"))
		{
			channel.setOnlyManager(ctx.getValue("OnlyManager", false));
		}
		if (ctx.containsParameter("CanPub"))
		{
			channel.setCanPub(ctx.getValue("CanPub", true));
		}
		if (ctx.containsParameter("DoDeptFilter"))
		{
			channel.setDoDeptFilter(ctx.getValue("DoDeptFilter", true));
		}
		m_oChannelMgr.save(channel);
		// The id is read after save, so for a new channel it is the id the manager assigned.
		return channel.getId();
	}

	/*
	 * 获取父栏目或者所在的站点，如果都未指定，则抛出异常
	 */
	private BaseChannel getParentChannelOrSite(MethodContext ctx)
			throws WCMException
	{
		BaseChannel channel = null;
		// A nonzero ParentId wins; SiteId is consulted only when ParentId is 0 and must then be
		// positive.
		int iParentId = ctx.getValue("ParentId", 0);
		if (iParentId == 0)
		{
			int iSiteId = ctx.getValue("SiteId", 0);
			if (iSiteId <= 0)
			{
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
						"ChannelServiceProvider.label6", "没有指定ParentId或者SiteId    "));
			}
			else
			{
				// A missing site or parent produces error 200006 with an object-not-found message
				// naming the id and type.
				channel = WebSite.findById(iSiteId);
				if (channel == null)
				{
					throw new WCMException(
							200006,
							I18NMessage.makeObjectNotFound(new String[]
							{ String.valueOf(iSiteId),
									WCMTypes.getLowerObjName(WebSite.OBJ_TYPE) }));
				}
			}
		}
		else
		{
			channel = Channel.findById(iParentId);
			if (channel == null)
			{
				throw new WCMException(
						200006,
						I18NMessage.makeObjectNotFound(new String[]
						{ String.valueOf(iParentId),
								WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));
			}
		}
		return channel;
	}

	/*
	 * @param ctx -http参数
	 * 			ObjectId:指定栏目ID
	 * 			ParentId:父栏目ID
	 * 			SiteId:站点ID
	 * 			ChnlType:栏目类型
	 * @return 栏目对象
	 */
	public Object findById(MethodContext ctx) throws Throwable
	{		
		User loginUser = getLoginUser();
		// ObjectId 0 returns an unsaved channel prefilled for a creation form; no right is checked
		// on this path.
		if(ctx.getObjectId() == 0)
		{
			Channel channel = new Channel();
			int iParentId = ctx.getValue("ParentId", 0);
			int iSiteId = ctx.getValue("SiteId", 0);
			// ParentId wins over SiteId; findChannelById throws if that parent does not exist, so
			// its site id is always read from a real channel.
			if (iParentId > 0)
			{
				channel.setParent(iParentId);
				channel.setSite(findChannelById(iParentId).getSiteId());
			}
			else if (iSiteId > 0)
			{
				channel.setSite(ctx.getValue("SiteId", 0));
			}
			// ChnlType defaults to 0 when absent.
			channel.setType(ctx.getValue("ChnlType", 0));
			channel.setCrUser(loginUser);
			return (CMSObj)channel;
		}
		Channel channel = this.findChannelById(ctx.getObjectId());
		// Reading an existing channel requires right 64.
		if(!AuthServer.hasRight(loginUser, channel, 64))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label9", "您[") + loginUser.getName() +
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label10", "]没有权限访问栏目[Id=") + 
					channel.getId() + "]！");
		}
		return channel;
	}

	/*
	 * @param ctx -http参数
	 * @return 根据http参数来获取栏目集合
	 */
	public Object filterChannels(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// The whole query comes from the request's extra filter; no parent channel or site is
		// imposed.
		return Channels.openWCMObjs(loginUser, ctx.getExtraWCMFilter());
	}
	
	/*
	 * @param ctx -http参数
	 * 			ObjectIds:对象ID
	 * @return 返回指定ID的栏目集合
	 */
	public Object findByIds(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		Channels channels = Channels.findByIds(loginUser, ctx.getObjectIds());
		// Channels lacking right 64 are dropped from the result instead of causing an error.
		ChannelHelper.removeNoRightChannel(loginUser, channels, 64);
		return channels;
	}

	/*
	 * @param ctx -http参数
	 * 			ObjectId:栏目对象ID
	 * 			ObjectIds:栏目对象组ID
	 * @return 栏目操作类封装的栏目操作的权限控制
	 */
	public PageOperators getOperators(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		int iObjectId = ctx.getObjectId();
		// A positive ObjectId gives operators for that one channel; otherwise ObjectIds must be
		// non-empty.
		if (iObjectId > 0)
		{
			Channel channel = findChannelById(iObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "channel", channel);
		}
		else
		{
			String sObjectIds = ctx.getObjectIds();
			if (sObjectIds == null || sObjectIds.length() <= 0)
			{
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
						"ChannelServiceProvider.label12", "不支持的操作获取方式！"));
			}
			Channels channels = Channels
					.findByIds(loginUser, sObjectIds);
			// One found channel still yields single-object operators under the "channel" key; two
			// or more, such as ObjectIds "3,7" both found, yield "channels" operators.
			if (channels.isEmpty())
			{
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
						"ChannelServiceProvider.label11", "没有找到指定的栏目[ObjectIds=") + sObjectIds + "]！");
			}
			else if (channels.size() == 1)
			{
				CMSObj obj = (CMSObj) channels.getAt(0);
				return PageOperatorsForServiceHelper.makeCMSObjOpertators(
						loginUser, "channel", obj);
			}
			else
			{
				return PageOperatorsForServiceHelper.makeCMSBaseObjsOpertators(
						loginUser, "channels", channels);
			}
		}
	}

	/*
	 * @param ctx -http参数
	 * 			ObjectId:栏目对象ID
	 * @return 获取栏目中文档的操作权限
	 */
	public PageOperators getDocumentOperators(MethodContext ctx)
			throws Throwable
	{
		User loginUser = getLoginUser();
		int iObjectId = ctx.getObjectId();
		// Only a single positive ObjectId is accepted; there is no multi-id form.
		if (iObjectId > 0)
		{
			Channel channel = findChannelById(iObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "documentInChannel", channel);
		}
		else
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label12", "不支持的操作获取方式！"));
		}
	}

	/*
	 * @param ctx -http参数
	 * 			ObjectId:栏目对象ID
	 * @return 获取栏目中栏目的操作权限
	 */
	public PageOperators getOperatorsInChannel(MethodContext ctx)
			throws Throwable
	{
		User loginUser = getLoginUser();
		int iObjectId = ctx.getObjectId();
		// Same resolution as getDocumentOperators but the operators come from the "ChannelHost"
		// group.
		if (iObjectId > 0)
		{
			Channel channel = findChannelById(iObjectId);
			return PageOperatorsForServiceHelper.makeCMSObjOpertators(
					loginUser, "ChannelHost", channel);
		}
		else
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label12", "不支持的操作获取方式！"));
		}
	}

	/*
	 * @param ctx -http参数
	 * 			ParentChannelId:父栏目ID
	 * 			ParentSiteId:父站点ID
	 * 			ContainsChildren:导出栏目时是否包含子栏目
	 * 			ContainsRelated:导出栏目时是否包含栏目的相关栏目
	 * @return 返回导出的栏目信息
	 */
	public String export(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		
		BaseChannel parentChannel = null;
		// The "Parent" prefix makes findBaseChannel read ParentChannelId and ParentSiteId.
		if (ctx.getValue("ParentChannelId", 0) > 0
				|| ctx.getValue("ParentSiteId", 0) > 0)
		{
			parentChannel = findBaseChannel(ctx, "Parent");
		}
		// Children are included by default; related channels are not.
		boolean bContainsChildren = ctx.getValue("ContainsChildren", true);
		boolean containsRelated = ctx.getValue("ContainsRelated", false);
		Channels channels;
		if (parentChannel != null)
		{
			// Exporting by parent reuses getChildren, so home-page and picture channels come first
			// or are left out per ExcludeTopOrPic.
			channels = getChildren(ctx, loginUser, parentChannel);
		}
		else
		{
			channels = Channels.findByIds(loginUser, ctx.getObjectIds());
			// When exporting explicit ids, channels lacking right 13 are silently left out.
			ChannelHelper.removeNoRightChannel(loginUser, channels, 13);
		}
		if (channels.isEmpty())
		{
			// An empty selection returns this marker string instead of throwing.
			return "no-available-channels";
		}
		ChannelExporter channelExporter = (ChannelExporter) DreamFactory
				.createObjectById("ChannelExporter");
		// The exported text is sent with an HTML content type.
		ctx.setContentTypeIsHTML();
		return channelExporter.export(channels, bContainsChildren,
				containsRelated, false, true);
	}

	/*
	 * @param ctx -http参数
	 * 			ImportFile:需要导入的栏目文件
	 * 			ImportXSLFile:导入时使用的XSL文件
	 * @return 导入栏目操作完毕后的结果报告
	 */
	public String importChannels(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// The destination comes from DstChannelId or DstSiteId, and the call throws if neither is
		// given.
		BaseChannel dstChannel = findDstBaseChannel(ctx);
		String importFile = ctx.getValue("ImportFile");
		// Both file names are validated before the right check and before any import work.
		WCMAJAXServiceHelper.validateFile(importFile);
		String importXSLFile = ctx.getValue("ImportXSLFile");
		WCMAJAXServiceHelper.validateFile(importXSLFile);
		// Importing needs right 11 on the destination channel or site.
		if (!AuthServer.hasRight(loginUser, dstChannel, 11))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label13", "对不起，您[") + loginUser.getName() +
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label14", "]没有权限在[") + dstChannel + 
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label15", "]导入栏目！"));
		}
		ChannelImporter channelImporter = (ChannelImporter) DreamFactory
				.createObjectById("ChannelImporter");
		Reports reports = channelImporter.importFromFile(importFile,
				importXSLFile, dstChannel);
		// The importer's reports are returned serialized as JSON-XML.
		return reports.toJSONXML();
	}

	private BaseChannel findDstBaseChannel(MethodContext ctx)
			throws WCMException
	{
		// Reads DstChannelId and DstSiteId through the shared prefix lookup.
		return findBaseChannel(ctx, "Dst");
	}

	private BaseChannel findBaseChannel(MethodContext ctx, String prefix)
			throws WCMException
	{
		// The prefix is glued to the parameter names, so "Dst" reads DstChannelId and DstSiteId
		// and "" reads ChannelId and SiteId.
		int iChannelId = ctx.getValue(prefix + "ChannelId", 0);
		int iSiteId = ctx.getValue(prefix + "SiteId", 0);
		BaseChannel oTargetChannel = null;
		// A positive channel id wins over the site id; both lookups throw when the object does not
		// exist.
		if (iChannelId > 0)
		{
			oTargetChannel = findChannelById(iChannelId);
		}
		else if (iSiteId > 0)
		{
			oTargetChannel = findSiteById(iSiteId);
		}
		else
		{
			// With neither id positive, the message names both expected parameters with the prefix
			// filled in.
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label16", "没有指定") + prefix + I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label17", "ChannelId或者") + prefix + "SiteId！");
		}
		return oTargetChannel;
	}

	private List findDstBaseChannels(MethodContext ctx) throws WCMException
	{
		// Unlike findDstBaseChannel, these values are id lists that may name several destinations.
		String sDstChannelIds = ctx.getValue("DstChannelId");

		String sDstSiteIds = ctx.getValue("DstSiteId");
		List oTargetChannels = new ArrayList();
		// Channel ids win: when DstChannelId is non-empty, DstSiteId is ignored, so the list holds
		// only channels or only sites.
		if (sDstChannelIds != null && sDstChannelIds.length() > 0)
		{
			Channels channels = Channels.findByIds(ContextHelper.getLoginUser(),
					sDstChannelIds);
			// Empty slots from the lookup are skipped, so the list can end up empty without an
			// error.
			for (int i = 0; i < channels.size(); i++)
			{
				if (channels.getAt(i) != null)
				{
					oTargetChannels.add(channels.getAt(i));
				}
			}
		}
		else if (sDstSiteIds != null && sDstSiteIds.length() > 0)
		{
			WebSites webSites = WebSites.findByIds(ContextHelper.getLoginUser(),
					sDstSiteIds);
			for (int i = 0; i < webSites.size(); i++)
			{
				if (webSites.getAt(i) != null)
				{
					oTargetChannels.add(webSites.getAt(i));
				}
			}
		}
		else
		{
			// Same message as findBaseChannel with the "Dst" prefix.
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label16", "没有指定") + "Dst" + I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label17", "ChannelId或者") + "Dst" + "SiteId！");
		}
		return oTargetChannels;
	}

	/*
	 * @param ctx -http参数
	 * 			DstChannelId:目标栏目ID
	 * 			DstSiteId:目标站点ID
	 * 			SrcChannelId:源栏目ID
	 * @return 导入栏目的操作结果的报告
	 */
	public String createFrom(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// The destination list is resolved first, so a request without DstChannelId or DstSiteId
		// fails before the source is read.
		List dstChannels = findDstBaseChannels(ctx);
		int iSrcChannelId = ctx.getValue("SrcChannelId", 0);
		Channel srcChannel = findChannelById(iSrcChannelId);
		// A source with a negative status is reported as not found with error 200006.
		if (srcChannel.getStatus() < 0)
		{
			throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]
			{ String.valueOf(iSrcChannelId), WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));
		}
		ChannelExporter exporter = (ChannelExporter) DreamFactory
				.createObjectById("ChannelExporter");
		ChannelImporter importer = (ChannelImporter) DreamFactory
				.createObjectById("ChannelImporter");
		// The source is exported once, with children and related channels, and the same XML string
		// is imported into every destination.
		String exportXMLString = exporter.export(srcChannel, true, true);
		Reports reports = new Reports("类似创建栏目");
		// Every destination id is recorded here, including destinations later skipped for lack of
		// rights.
		int[] resultIds = new int[dstChannels.size()];
		for (int n = 0; n < dstChannels.size(); n++)
		{
			BaseChannel dstChannel = (BaseChannel) dstChannels.get(n);
			resultIds[n] = dstChannel.getId();
			String sReport;
			// A missing right on one destination adds a failure report and moves on, so the other
			// destinations are still processed.
			if (!AuthServer.hasRight(loginUser, dstChannel, 11))
			{
				sReport = I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label13", "对不起，您[")
						+ loginUser.getName() + I18NMessage.get(ChannelServiceProvider.class,
								"ChannelServiceProvider.label45", "]没有权限") 
								+ CMyString.format(I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label47", 
										"在[{1}]上进行 类似创建."),
										new Object[]
										{ dstChannel });

				reports.getFailedReporter().add(new Report(sReport));
				continue;
			}
			else if (!AuthServer.hasRight(loginUser, srcChannel, 13))
			{
				sReport = I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label13", "对不起，您[")
						+ loginUser.getName() + I18NMessage.get(ChannelServiceProvider.class,  "ChannelServiceProvider.label45", "]没有权限") 
						+ CMyString.format(I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label46", 
								"从栏目[{0}]类似创建到[{1}]."),
								new Object[]
								{ srcChannel.getDispDesc(), dstChannel });
				reports.getFailedReporter().add(new Report(sReport));
				continue;
			}
			try
			{
				// The exported XML string is passed in place of a file, with no XSL.
				Reports innerReports = importer.importFromFile(exportXMLString,
						null, dstChannel);
				// 防止出现Channels Sucessed,Failed都有值的情况
				List failedReports = innerReports.getFailedReporter();
				List successedReports = innerReports.getSucessedReporter();
				// Each destination collapses to one report line: any inner failure makes it a
				// failure; otherwise any inner success makes it a success; with neither, nothing
				// is recorded.
				if (failedReports != null && failedReports.size() > 0)
				{
					sReport = CMyString.format(I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label44", "从栏目[{0}]类似创建到[{1}]失败！"),
							new Object[]
							{ srcChannel.getDispDesc(), dstChannel });
					reports.getFailedReporter().add(new Report(sReport));
				}
				else if (successedReports != null && successedReports.size() > 0)
				{
					sReport = CMyString.format(I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label43", 
							"从栏目[{0}]类似创建到[{1}]成功！"),
							new Object[]
							{ srcChannel.getDispDesc(), dstChannel });
					reports.getSucessedReporter().add(new Report(sReport));
				}
			}
			catch (WCMException e)
			{
				// An import exception ends the whole request with error 1100, so later
				// destinations are not attempted.
				throw new WCMException(1100, I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label25", "类似创建栏目失败!"), e);
			}
		}
		reports.setResultIds(resultIds);
		// The result ids are also placed in the context under "reports" besides the returned
		// JSON-XML.
		ctx.setValue("reports", reports.getResultIds());
		return reports.toJSONXML();
	}

	/*
	 * @param ctx -http参数
	 * 			DstChannelId:目标栏目ID
	 * 			DstSiteId:目标站点ID
	 * 			SrcChannelId:源栏目ID
	 * 			SrcChannelIds:源栏目对象ID
	 */
	public void moveAsChild(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		BaseChannel dstChannel = findDstBaseChannel(ctx);
		// Right 11 on the destination is checked once, before any source channel is examined.
		if (!AuthServer.hasRight(loginUser, dstChannel, 11))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label13", "对不起，您[") + loginUser.getName() + 
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label14", "]没有权限在[") + dstChannel + 
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label26", "]下新增栏目！"));
		}
		int iSrcChannelId = ctx.getValue("SrcChannelId", 0);
		// A positive SrcChannelId moves one channel; otherwise the SrcChannelIds list is used.
		if (iSrcChannelId > 0)
		{
			moveAsChild(loginUser, findChannelById(iSrcChannelId), dstChannel);
		}
		else
		{
			Channels channels = Channels.findByIds(loginUser, ctx
					.getValue("SrcChannelIds"));
			int size = channels.size();
			for (int i = 0; i < size; i++)
			{
				Channel channel = (Channel) channels.getAt(i);
				if (channel != null)
					moveAsChild(loginUser, channel, dstChannel);
			}
		}
	}

	/*
	 * 栏目作为目标栏目的子栏目移入
	 */
	private void moveAsChild(User loginUser, Channel srcChannel,
			BaseChannel dstChannel) throws WCMException
	{
		// Each source needs right 12; the first one lacking it throws, so channels after it in the
		// list are not moved.
		if (!AuthServer.hasRight(loginUser, srcChannel, 12))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label13", "对不起，您[") + loginUser.getName() + I18NMessage.get(ChannelServiceProvider.class, 
							"ChannelServiceProvider.label27", "]没有权限移动栏目[")
					+ srcChannel.getDispDesc() + "]！");
		}
		m_oChannelMgr.moveTo(srcChannel, dstChannel, 1);
	}

	/*
	 * @param ctx -http参数
	 * 			SrcChannelId:源栏目ID
	 * 			DstChannelId:目标栏目ID
	 */
	public void changeOrder(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// SrcChannelId must be positive: findChannelById returns null for 0 or below.
		Channel srcChannel = findChannelById(ctx.getValue("SrcChannelId", 0));
		int iDstChannelId = ctx.getValue("DstChannelId", 0);
		Channel dstChannel = null;
		// A DstChannelId of 0 or less leaves dstChannel null, which isToFirst treats as a move to
		// the front.
		if (iDstChannelId > 0)
		{
			dstChannel = findChannelById(iDstChannelId);
		}
		if (!AuthServer.hasRight(loginUser, srcChannel, 13))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label13", "对不起，您[") + loginUser.getName() + 
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label28", "]没有权限改变栏目[") + 
					srcChannel.getDispDesc() + I18NMessage.get(ChannelServiceProvider.class,
							"ChannelServiceProvider.label29", "]的顺序！"));
		}
		// A channel locked by another user cannot be reordered even with the right.
		if (!srcChannel.canEdit(loginUser))
		{
			throw new WCMException(srcChannel
					+ I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label30", "已经被[")
					+ srcChannel.getLockerUserName() + I18NMessage.get(ChannelServiceProvider.class,
							"ChannelServiceProvider.label31", "]锁定，您不能做任何移动操作！"));
		}
		int iNewOrder = srcChannel.getOrder();
		// Moving in front of the home-page or picture channel, or with no target, sets order -1;
		// otherwise the source takes the target's order, for example target order 5 gives the
		// source order 5.
		if (isToFirst(dstChannel))
		{
			/*
			 * 移到第一个（首页和图片新闻栏目之后）
			 */
			iNewOrder = -1;
		}
		else
		{
			int iOldOrder = dstChannel.getOrder();
			/*
			 * 移到目标栏目之前
			 */
			iNewOrder = iOldOrder;
		}
			srcChannel.setOrder(iNewOrder);
		// The manager's save persists the new order value.
		m_oChannelMgr.save(srcChannel);
	}

	/*
	 * @param ctx -http参数
	 * 			ChannelId:据此获取子孙栏目的父栏目ID
	 * 			SiteId:据此获取子孙栏目的站点ID
	 * @return 返回根据http参数查询出来的栏目回收
	 */
	public Channels getRecycleChannels(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// ChannelId or SiteId is required; findBaseChannel throws otherwise.
		BaseChannel parentChannel = findBaseChannel(ctx, "");
		// The request's query filter is wrapped to narrow the recycled channels returned by the
		// manager.
		WCMFilter filter = new WCMFilter(ctx.getQueryFilter());
		Channels recycleChannels = m_oChannelMgr.getRecycleChannels(
				parentChannel, filter);
		// Administrators get the full list; other users only see recycled channels on which they
		// hold right 12.
		if (loginUser.isAdministrator())
		{
			return recycleChannels;
		}
		// Backward iteration keeps removeAt from shifting entries not yet checked.
		for (int i = recycleChannels.size() - 1; i >= 0; i--)
		{
			Channel channel = (Channel) recycleChannels.getAt(i);
			if (channel == null
					|| !AuthServer.hasRight(loginUser, channel, 12))
			{
				recycleChannels.removeAt(i, false);
			}
		}
		return recycleChannels;
	}

	/*
	 * @param ctx -http参数
	 * 			ChannelId:据此获得栏目
	 * 			SiteId:据此获得站点
	 * 			ObjectIds:需要还原的栏目
	 * 			RestoreAll:是否需要全部还原
	 */
	public void restoreChannels(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		// The parent is resolved even when explicit ObjectIds are given, so ChannelId or SiteId is
		// always required.
		BaseChannel parentChannel = findBaseChannel(ctx, "");
		boolean bRestoreAll = ctx.getValue("RestoreAll", false);
		Channels channels = null;
		if (bRestoreAll)
		{
			// RestoreAll takes every recycled channel under the parent, with no filter.
			channels = m_oChannelMgr.getRecycleChannels(parentChannel, null);
		}
		else
		{
			channels = Channels.findByIds(loginUser, ctx.getObjectIds());
		}
		// An empty selection throws instead of returning quietly.
		if (channels.size() == 0)
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label36", "栏目回收站中没有任何可以还原的栏目！"));
		}
		int size = channels.size();
		for (int i = 0; i < size; i++)
		{
			Channel channel = (Channel) channels.getAt(i);
			// Channels without right 12 are skipped silently, so a partial restore reports no
			// error.
			if (channel != null
					&& AuthServer.hasRight(loginUser, channel, 12))
			{
				m_oChannelMgr.restore(channel);
			}
		}
	}

	/*
	 * @param ctx -http参数
	 * 			ChannelId:据此获得栏目
	 * 			SiteId:据此获得站点
	 */
	public void clearRecycle(MethodContext ctx) throws Throwable
	{
		User loginUser = getLoginUser();
		BaseChannel parentChannel = findBaseChannel(ctx, "");
		// All recycled channels under the parent are loaded, with no filter.
		Channels channels = m_oChannelMgr.getRecycleChannels(parentChannel,
				null);
		if (channels.size() == 0)
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label38", "栏目回收站中没有任何可以删除的栏目！"));
		}
		int size = channels.size();
		for (int i = 0; i < size; i++)
		{
			Channel channel = (Channel) channels.getAt(i);
			if (channel != null
					&& AuthServer.hasRight(loginUser, channel, 12))
			{
				// Passing true makes this a drop from the database, not a second move to the
				// recycle bin.
				m_oChannelMgr.delete(channel, true);
			}
		}
	}

	/*
	 * @param ctx -http参数
	 * 			SiteId:判断的上下文的站点
	 * 			ObjectId:指定的ObjectId
	 * 			ChannelName:判断的栏目名称
	 * @return 返回判断的结果是否相同
	 */
	public boolean existsSimilarName(MethodContext ctx) throws Throwable
	{
		int iSiteId = ctx.getValue("SiteId", 0);
		int iObjectId = ctx.getObjectId();
		// With no SiteId, the site of the ObjectId channel is used; if that channel is missing
		// too, the query runs with site 0.
		if (iSiteId == 0)
		{
			Channel channel = Channel.findById(iObjectId);
			if (channel != null)
			{
				iSiteId = channel.getSiteId();
			}
		}
		// The query looks for another channel in the same site with the same name, excluding the
		// channel with id ObjectId.
		WCMFilter filter = new WCMFilter("WCMCHANNEL",
				"SiteId=? and ChnlName=? and ChannelId<>?", "", "ChannelId");
		// Search values are bound by index to the three placeholders in order.
		filter.addSearchValues(0, iSiteId);
		filter.addSearchValues(1, ctx.getValue("ChannelName"));
		filter.addSearchValues(2, iObjectId);
		// A positive result means a clashing channel exists.
		return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
	}

	/*
	 * 判断同一父栏目下是否存在相同存放路径的其他栏目，存在则返回"栏目描述-栏目ID"，否则返回空串
	 */
	public Object existsSimilarDataPath(MethodContext ctx) throws Throwable
	{
		// Matches another channel under the same site and parent whose publish configuration has
		// the requested DataPath.
		String sWhere = "SiteId=? and ParentId=? and ChannelId<>? and "
				+ "exists(select FolderId from WCMFolderPublishConfig where "
				+ "FolderType=101 and FolderId=WCMChannel.ChannelId and DataPath=?)";
		WCMFilter filter = new WCMFilter("WCMCHANNEL", sWhere,
				"", "ChannelId");
		int iSiteId = ctx.getValue("SiteId", 0);
		int iParentId = ctx.getValue("ParentId", 0);
		int iObjectId = ctx.getObjectId();
		// When SiteId is 0 and an ObjectId is given, both site and parent are taken from the
		// stored channel, replacing any ParentId parameter.
		if (iSiteId == 0 && iObjectId != 0)
		{
			Channel channel = Channel.findById(iObjectId);
			if (channel == null)
			{
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
						"ChannelServiceProvider.label39", "无法获取到[ID=") + iObjectId + 
						I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label40", "]的栏目!"));
			}
			iSiteId = channel.getSiteId();
			iParentId = channel.getParentId();
		}
		// Values are appended in the same order as the four placeholders in the where clause.
		filter.addSearchValues(iSiteId);
		filter.addSearchValues(iParentId);
		filter.addSearchValues(iObjectId);
		filter.addSearchValues(ctx.getValue("DataPath"));
		int iChannelId = DBManager.getDBManager().sqlExecuteIntQuery(filter);
		if (iChannelId <= 0)
		{
			return "";
		}
		Channel channel = Channel.findById(iChannelId);
		if (channel == null)
		{
			return "";
		}
		// The clash is reported as description and id, for example "News-42"; an empty string
		// means no clash.
		return channel.getDesc() + "-" + channel.getId();
	}

	/*
	 * 校验栏目的检索条件和排序方式，返回生成的SQL以及出错信息
	 */
	public String checkSQLValid(MethodContext ctx) throws WCMException
	{
		String sQueryby = ctx.getValue("queryby");
		String sOrderby = ctx.getValue("orderby");
		int iChannelId = ctx.getValue("CHANNELID", 0);
		// With neither a query nor an order clause there is nothing to check, so an empty string
		// returns before any right check.
		if (CMyString.isEmpty(sQueryby) && CMyString.isEmpty(sOrderby))
		{
			return "";
		}
		User loginUser = getLoginUser();
		// The host is the channel for a positive CHANNELID, else the parent or site from ParentId
		// or SiteId, else null.
		BaseChannel oHost = iChannelId > 0 ? findChannelById(iChannelId)
				: (ctx.getValue("ParentId", 0) > 0 || ctx.getValue("SiteId", 0) > 0) ? getParentChannelOrSite(ctx) : null;
		// With no host only administrators may validate; otherwise right 13 applies for an
		// existing channel and 11 for a new one.
		if (oHost == null ? !loginUser.isAdministrator()
				: !AuthServer.hasRight(loginUser, oHost, iChannelId > 0 ? 13 : 11))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label5", "您没有权限新建或者修改栏目![ObjectId=") + iChannelId + "]");
		}
		// A throwaway channel carries the query and order clauses so the document filter can be
		// built from them.
		Channel channel = new Channel();
		channel.setQuery(sQueryby);
		channel.setOrderBy(sOrderby);
		WCMFilter filter = DocumentsGetHelper.makeChannelFilter(channel,
				new WCMFilter(null, null, null, "WCMDocument.DocId"), true,
				false, iChannelId);
		HashMap mapReturn = new HashMap(2);
		try
		{
			// The built SQL is executed only to see whether the database accepts it; the result
			// value is ignored.
			DBManager.getDBManager().sqlExecuteIntQuery(filter);
		}
		catch (WCMException e)
		{
			Throwable t = null;
			String sError = null;
			t = e.getRootCause();
			// A SQL error's own message is preferred over the wrapping exception's message.
			if (t != null && t instanceof SQLException)
			{
				sError = t.getMessage();
			}
			else
			{
				sError = e.getMessage();
			}
			mapReturn.put("error", sError);
		}
		// The map always carries "sql" and carries "error" only when execution failed.
		mapReturn.put("sql", filter);
		ctx.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(mapReturn, 0);
	}

	/*
	 * 返回指定栏目ID的栏目信息
	 */
	private Channel findChannelById(int iChannelId) throws WCMException
	{
		// Ids of 0 or below return null instead of throwing, so callers passing optional ids must
		// handle null.
		if (iChannelId <= 0)
		{
			return null;
		}
		Channel channel = Channel.findById(iChannelId);
		if (channel == null)
		{
			// A positive id with no stored channel throws error 200006.
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[]
					{ String.valueOf(iChannelId),
							WCMTypes.getLowerObjName(Channel.OBJ_TYPE) }));
		}
		return channel;
	}

	/*
	 * 根据ID获取站点信息
	 */
	private WebSite findSiteById(int iSiteId) throws WCMException
	{
		// Unlike findChannelById, there is no early return for a non-positive id; a lookup that
		// finds nothing throws.
		WebSite webSite = WebSite.findById(iSiteId);
		if (webSite == null)
		{
			throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]
			{ String.valueOf(iSiteId), WCMTypes.getLowerObjName(WebSite.OBJ_TYPE) }));
		}
		return webSite;
	}

	/*
	 * 获取登陆在线的人员
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	private boolean isToFirst(Channel channel)
	{
		// No target, a type 1 channel or a type 2 channel all count as moving to the front.
		if (channel == null)
			return true;
		switch (channel.getType())
		{
		case 1:
		case 2:
			return true;
		default:
			return false;
		}
	}

	public void createFromFile(MethodContext ctx) throws WCMException
	{
		User loginUser = getLoginUser();
		String sFileName = ctx.getValue("ImportFile");
		// The file name is validated before it is mapped to a physical path.
		WCMAJAXServiceHelper.validateFile(sFileName);
		String filePath = FilesMan.getFilesMan().mapFilePath(sFileName, 0)
				+ sFileName;
		BaseChannel channel = findDstBaseChannel(ctx);
		// Creating from a file needs right 11 on the destination channel or site.
		if (!AuthServer.hasRight(loginUser, channel, 11))
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label5", "您没有权限新建或者修改栏目![ObjectId=") + ctx.getObjectId()
					+ "][Host=" + channel + "]");
		}
		VChannel vChannel = ((IVChannelParser) DreamFactory
				.createObjectById("IVChannelParser")).parse(filePath);
		VChannelManager vMgr = (VChannelManager) DreamFactory
				.createObjectById("VChannelManager");
		StringBuffer sbURL = ctx.getServiceContext().getRequest()
				.getRequestURL();
		sbURL.replace(
				sbURL.indexOf(ctx.getServiceContext().getRequest()
						.getRequestURI()), sbURL.length(), "");
		// The base URL is set into ContextParameters before saving and read back with get1
		// afterwards.
		ContextParameters.set1(sbURL.toString());
		// The destination's isSite result picks which save overload receives it.
		if (channel.isSite())
		{
			vMgr.save((WebSite) channel, vChannel);
		}
		else
		{
			vMgr.save((Channel) channel, vChannel);
		}
		ContextParameters.get1();
	}
	
	/**
	 * 返回指定栏目的第一级子栏目的树形数据。
	 * <div objectId='1' id='node_1' title='ID:1'><a href=#>栏目1</a></div>
	 *      <div objectId='2' id='node_2' title='ID:2'><a href=#>栏目2</a></div>
	 */
	public String createChannelTreeHTMLOfIds(MethodContext ctx) throws WCMException {

		User loginUser = getLoginUser();
		int iChannelId = ctx.getValue("ChannelId", 0);
		//根据ID获取栏目
		Channel channel = Channel.findById(iChannelId);
		// An absent or non-positive ChannelId finds no channel and ends in this exception.
		if (channel == null) {
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label39", "无法获取到[ID=") + iChannelId + 
					I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label40", "]的栏目!"));
		}
		StringBuffer responseData = new StringBuffer(4096);
		WCMFilter filter = new WCMFilter();
		//根据栏目获取子栏目
		Channels children = ChannelHelper.getChildren(loginUser, channel,	filter);
		//无数据
		if(children.size() <= 0){
			// A channel without children yields an empty string rather than an empty container.
			return "";
		}
		
		int size = children.size();
		for (int i = 0; i < size; i++) {
			Channel oItem = (Channel) children.getAt(i);
			if (oItem != null ) {
				// Each child becomes one div, followed by an empty list placeholder when it has
				// children of its own.
				makeChannelHTML(responseData, oItem);
			}
		}
		return responseData.toString();
	}
	
	/*
	 * 创建一个栏目的HTML
	 */
	private void makeChannelHTML(StringBuffer buffer, Channel channel)throws WCMException {
		if (channel == null){
			return;
		}
		appendOneChannelHTML(buffer, channel);
		//判断栏目的孩子数量是否大于0，大于0时，需要创建栏目的树形标致和事件
		int iCount = DBManager.getDBManager().sqlExecuteIntQuery(
				"Select ChannelId from WCMChannel Where ParentId=?",
				new int[] { channel.getId() });
		// A positive query result is taken to mean the channel has children, so an expandable
		// placeholder is added.
		if(iCount > 0){
			buffer.append("<ul></ul>\n");
		}
	}

	/*
	 * 追加一个栏目的HTML
	 */
	private void appendOneChannelHTML(StringBuffer buffer, Channel channel)
			throws WCMException {
		//判断要添加的栏目是否包含子栏目
		int iCount = DBManager.getDBManager().sqlExecuteIntQuery(
				"Select ChannelId from WCMChannel Where ParentId=?",
				new int[] { channel.getId() });
		//如果有子栏目，节点就是总节点， 否则就是叶子节点
		boolean bNode = false;
		// The onlyNode attribute is written only for channels with children.
		if(iCount > 0){
			bNode = true;
		}
		//标签开始
		buffer.append("<div objectId=");
		buffer.append("'");
		//指定在树上ObjectId
		buffer.append(channel.getId());
		buffer.append("'");
		
		//节点ID
		buffer.append(" id=");
		buffer.append("'");
		buffer.append("node_");
		buffer.append(channel.getId());
		buffer.append("'");
		if(bNode){
			buffer.append(" onlyNode='true'");
		}
		//标题： 一级栏目的ID
		buffer.append(" title=");
		buffer.append("'");
		buffer.append("ID:");
		buffer.append(channel.getId());
		buffer.append("'");
		
		//节点标签其他属性
		buffer.append(" chnlOrder=");
		buffer.append("'");
		buffer.append(channel.getOrder());
		buffer.append("'");
		
		//内容
		buffer.append(">");
		buffer.append("<a href=#>");
		// The description goes through CMyString.transDisplay before it is put into the link text.
		buffer.append(CMyString.transDisplay(channel.getDesc()));
		buffer.append("</a>");
		//标签结束
		buffer.append("</div>");		
	}
	

	public int saveForSpecial(MethodContext ctx) throws Throwable
	{
		// Integer.valueOf throws NumberFormatException when PARENTID is absent or not numeric, so
		// the parameter is required.
		int parentId = Integer.valueOf(ctx.getValue("PARENTID"));
		BaseChannel prtChnl = null;
		// A nonzero PARENTID must name an existing channel; 0 falls back to the first site named
		// by the literal, which may also be absent.
		if (parentId != 0)
		{
			prtChnl = (BaseChannel) BaseChannel.findById(Channel.OBJ_TYPE, parentId);
			if (prtChnl == null)
			{
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
						"ChannelServiceProvider.label4", "指定的栏目不存在![ObjectId=")
						+ parentId + "]");
			}
		}
		else
		{
			WCMFilter filter = new WCMFilter();
			filter.setWhere("SiteName = ?");
			filter.addSearchValues(0, "专题库");
			WebSites openWCMObjs = WebSites.openWCMObjs(
					ContextHelper.getLoginUser(), filter);
			if (openWCMObjs.size() > 0)
			{
				prtChnl = (WebSite) openWCMObjs.getAt(0);
			}
		}

		// With a known parent, CHNLNAME is replaced by a name not yet used in that site before
		// save reads it.
		if (prtChnl != null)
		{
			ctx.setValue("CHNLNAME",
					getNewChnlName(ctx.getValue("CHNLNAME"), prtChnl));
		}

		// save runs its own parameter reading and right checks on the same context.
		int chnlId = this.save(ctx);
		Channel chnl = Channel.findById(chnlId);
		if (chnl == null)
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label4", "指定的栏目不存在![ObjectId=")
					+ chnlId + "]");
		}

		// 处理栏目和专题的关联关系

		int specialId = ctx.getValue("SPECIALID", 0);
		
		// 根据栏目ID获取专题
		Special special = null;
		boolean bDataOper4Chnl = ctx
				.getValue("bDataOper4Chnl", false);
		// When bDataOper4Chnl is set, the special is the one bound to the parent channel; if none
		// exists the channel is kept but gets no publish configuration.
		if (bDataOper4Chnl)
		{
			special = ((ISpecialMgr) DreamFactory
					.createObjectById("ISpecialMgr")).findSpecialByChnlId(
					getLoginUser(), parentId);
			if (special == null)
			{
				return chnlId;
			}
			specialId = special.getId();
		}

		// Otherwise SPECIALID must name an existing special, or the call throws after the channel
		// has already been saved.
		special = Special.findById(specialId);
		if (special == null)
		{
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label4", "指定的专题不存在![ObjectId=")
					+ specialId + "]");
		}

		IPublishElement eFolder = PublishElementFactory.lookupElement(
				Channel.OBJ_TYPE, chnlId);

		WCMFolderPublishConfig fpc = new WCMFolderPublishConfig(
				(IPublishFolder) eFolder);
		fpc.setFolderType(Channel.OBJ_TYPE, chnlId);
		// The channel's data path is its own id as text, for example channel 42 publishes under
		// "42".
		fpc.setDataPath(chnlId + "");
		fpc.canEdit(getLoginUser());
		setTemplate(chnl, fpc);
		// The configuration is saved only after setTemplate has filled in whichever templates it
		// found.
		fpc.save(getLoginUser());

		return chnlId;
	}

	private void setTemplate(Channel chnl, WCMFolderPublishConfig fpc)
			throws WCMException
	{
		int outlineTemplate = 0;
		int detailTemplate = 0;

		Channel prtChnl = chnl.getParent();
		// A channel without a parent channel gets no templates set.
		if (prtChnl == null)
		{
			return;
		}

		// A parent whose own ParentId is 0 counts as a top-level channel and uses the
		// template-name search below.
		boolean bRootChnl = prtChnl.getParentId() == 0;
		IPublishElement eFolder = PublishElementFactory.lookupElement(
				Channel.OBJ_TYPE, prtChnl
						.getId());
		WCMFolderPublishConfig pfProp = new WCMFolderPublishConfig(
				(IPublishFolder) eFolder);
		if (bRootChnl)
		{
			// 顶级栏目
			TemplateMgr mgr = (TemplateMgr) DreamFactory
					.createObjectById("TemplateMgr");
			// 模板类型为分类，且模板名称开头为 分类首页模板
			WCMFilter filter = new WCMFilter("",
					"VISUAL=1 and TEMPNAME like '分类首页模板%'",
					"CRTIME asc");
			// Templates managed by the parent are searched for visual ones whose names start with
			// the literal prefix, oldest first; the first non-null one becomes the outline
			// template.
			Templates bindedTemp = mgr.getManagedTemplates(
					(IPublishFolder) eFolder, 1, filter, false);
			// 取第一个
			int size = bindedTemp.size();
			for (int i = 0; i < size; i++)
			{
				Template tmp = (Template) bindedTemp.getAt(i);
				if (tmp == null)
				{
					continue;
				}
				outlineTemplate = tmp.getId();
				break;
			}
			// With no match, the site's first outline template is used, and 0 if the site has
			// none.
			if (outlineTemplate == 0)
			{
				// 取所在站点下的第一个分类模板
				outlineTemplate = findTemplateOfSite(chnl, 1);
			}
			
		}
		else
		{
			// 取所在栏目的O模板
			outlineTemplate = pfProp.getDefaultOutlineTemplateId();
			// A non-top parent passes on its default outline template, falling back to the site's
			// first one.
			if (outlineTemplate == 0)
			{
				// 取所在站点下的第一个分类模板
				outlineTemplate = findTemplateOfSite(chnl, 1);
			}
		}

		// 取所在栏目的D模板
		detailTemplate = pfProp.getDetailTemplateId();
		// The detail template comes from the parent, falling back to the site's; for example with
		// none at the parent and site detail template 9, 9 is used.
		if (detailTemplate == 0)
		{
			// 取所在站点下的D模板
			detailTemplate = findTemplateOfSite(chnl, 2);
		}
		// A template id still 0 is left unset on the configuration.
		if (outlineTemplate != 0)
		{
			fpc.setOutlineTemplateId(outlineTemplate + "");
		}
		if (detailTemplate != 0)
		{
			fpc.setDetailTemplateId(detailTemplate);
		}

	}

	/*
	 * 取栏目所在站点下的模板，templType为1时取第一个分类模板，为2时取细览模板
	 */
	private int findTemplateOfSite(Channel chnl, int templType)
			throws WCMException
	{
		int tmpId = 0;
		if (chnl == null)
		{
			return tmpId;
		}

		// Templates are looked up on the publish element of the channel's site.
		IPublishElement site = PublishElementFactory.lookupElement(
				WebSite.OBJ_TYPE, chnl.getSiteId());

		TemplateEmployMgr mgr = (TemplateEmployMgr)DreamFactory
		.createObjectById("TemplateEmployMgr");
		// templType 1 takes the first template from getOtherOutlineTemplates, 2 the site's detail
		// template; any other value returns 0.
		if (templType == 1)
		{
			Templates t = mgr.getOtherOutlineTemplates(
					(IPublishFolder) site);
			if (t.size() > 0)
			{
				Template tmp = (Template) t.getAt(0);
				tmpId = tmp.getId();
			}
		}
		else if (templType == 2)
		{
			Template tmp = mgr.getDetailTemplate(
					(IPublishFolder) site);
			if (tmp != null)
			{
				tmpId = tmp.getId();
			}
		}

		return tmpId;
	}

	private String getNewChnlName(String chnlName, BaseChannel prtChnl)
			throws Throwable
	{
		String name = chnlName;
		// 如果当前指定的栏目名称在所在站点中没有重复，则直接使用
		boolean existsFlag = false;
		// An unused name is returned unchanged.
		existsFlag = existsChnlName(name, prtChnl);
		if (!existsFlag)
		{
			return name;
		}

		// 有重复
		// 取这个要创建的栏目的前缀名称
		String prefixChnlName = name.replaceAll("(_\\d+)+", "");
		String newChnlName = prefixChnlName;

		// 1.取当前WCMCHANNEL表中的最大的流水号AA
		// 2.判断根据AA+1拼接的名称是否存在，如果存在，则AA+1，再次判断
		int maxId = DBManager.getDBManager().sqlExecuteIntQuery(
				"select max(channelid) from wcmchannel", new int[] {});
		// The bare prefix is tried first; for example with "Topic" taken and max id 120,
		// "Topic_120" is tried next, then "Topic_121", until one is free.
		while (existsChnlName(newChnlName, prtChnl))
		{
			newChnlName = prefixChnlName + "_" + maxId;
			maxId += 1;
		}
		return newChnlName;
	}

	/**
	 * 判断父栏目或站点所在的站点中是否存在栏目名称相同的栏目
	 * 
	 * @param chnlName
	 * @param prtChnl
	 * @return true:存在 false:不存在
	 */
	private boolean existsChnlName(String chnlName, BaseChannel prtChnl)
	{
		boolean flag = false;
		// For a site its own id is the site searched; for a channel its site id is used; any other
		// type, or null, gives false.
		if (prtChnl instanceof WebSite)
		{
			// 判断站点中是否有同名栏目
			return !(Channel.findByName(prtChnl.getId(),
					chnlName) == null);
		}
		else if (prtChnl instanceof Channel)
		{
			// 判断父栏目所在站点中是否有重名
			return !(Channel.findByName(prtChnl.getSiteId(),
					chnlName) == null);
		}
		return flag;
	}
	
	/*
	 * 返回路径指向的栏目
	 */
	public Object findChannelByPath(MethodContext ctx)
			throws Throwable {
		User loginUser = getLoginUser();
		String sChnlPath = ctx.getValue("ChnlPath");
		// An unknown path returns null to the caller without a right check.
		Channel channel = m_oChannelMgr.getChannelByPath(sChnlPath);
		if (channel == null) {
			return channel;
		} 
		// A found channel requires right 64, the same right as findById.
		if (!AuthServer.hasRight(loginUser, channel, 64)) {
			throw new WCMException(I18NMessage.get(ChannelServiceProvider.class,
					"ChannelServiceProvider.label9", "您[")
					+ loginUser.getName()
					+ I18NMessage.get(ChannelServiceProvider.class,
							"ChannelServiceProvider.label10",
							"]没有权限访问栏目[Id=") + channel.getId() + "]！");
		}
		return channel;
	}
	
}
