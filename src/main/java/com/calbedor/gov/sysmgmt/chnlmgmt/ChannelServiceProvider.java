/*
 * Serves the channel management operations of the web front end: creating and editing channels,
 * listing them, deleting, erasing and restoring them, export and import, extended publish
 * settings, distribution and aggregation links between channels, moving channels, and small lookup
 * helpers. Most write operations follow one pattern: they read IDs from the MethodContext, load
 * the objects, build a permission key from the owning site's media type, and allow the call for an
 * administrator, a holder of the module-level right, or a holder of the right on the object
 * itself. They then act through a manager and write an operation log. Listing calls go through
 * getchannels, which resolves the parent from PARENTID or SITEID. Output shaping is signalled to
 * the JSON converter through WCMJSONHelper special flags that are set before each method returns.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.channel.IVChannelParser;
import com.calbedor.components.wcm.channel.VChannel;
import com.calbedor.components.wcm.channel.VChannelManager;
import com.calbedor.components.wcm.content.domain.AutoTransmitMgr;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.domain.IContentSynMgr;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.components.wcm.publish.domain.job.WithDrawJobWorker;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.gov.common.GovCommonConstants;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.ChannelConstants.ChannelListTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.ChannelConstants.ChannelSynsTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.ChannelConstants.ChannelTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ActionTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ChnlTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroups;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memo;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memos;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.ApplicationProperties;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Each public method taking a MethodContext is a service entry point; parameters arrive as named
 * values, and each getValue call supplies its own default when the parameter is absent.
 */
public class ChannelServiceProvider implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(ChannelServiceProvider.class);
	
	/**
	 * Request parameter names shared by several methods; getParentChannelOrSite reads PARENTID
	 * before SITEID, so PARENTID wins when both are given.
	 */
	private static final String PARAM_CHANNEL_ID = "CHANNELID";
	private static final String PARAM_SITE_ID = "SITEID";
	private static final String PARAM_PARENT_ID = "PARENTID";
	private static final String PARAM_CHANNELIDS = "CHANNELIDS";
	private static final String PARAM_CHANNENAME = "CHNLNAME";
	
	/**
	 * Joins the TRANSMITTYPE key and its value when saveChannelSyns builds the ATTRIBUTE string,
	 * for example "TRANSMITTYPE=2".
	 */
	private static final String EQUAL = "=";
	
	/**
	 * Collaborators are fetched by id from DreamFactory once, when the provider is constructed,
	 * and are shared by every call on the same instance; none of these fields is reassigned
	 * afterwards.
	 */
	private ChannelMgr channelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
	private ISiteMgr m_oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");
	private IVChannelParser m_parser = (IVChannelParser) DreamFactory.createObjectById("IVChannelParser");
	private VChannelManager m_manager = (VChannelManager)DreamFactory.createObjectById("VChannelManager");
	private AutoTransmitMgr m_oAutoTransmitMgr = (AutoTransmitMgr) DreamFactory.createObjectById("AutoTransmitMgr");
	
	private IContentSynMgr oContentSynMgr = (IContentSynMgr) DreamFactory.createObjectById("IContentSynMgr");
	private IGovCopyableGroupMgr oGovCopyableGroupMgr = (IGovCopyableGroupMgr) DreamFactory.createObjectById("IGovCopyableGroupMgr");
	private IGovChannelMgr govChannelMgr = (IGovChannelMgr) DreamFactory.createObjectById("IGovChannelMgr");
	private IGovMemoMgr govMemoMgr = (IGovMemoMgr) DreamFactory.createObjectById("IGovMemoMgr");
	private TemplateEmployMgr templateEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
	private IMetaViewEmployerMgr metaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	/**
	 * Application property keys: exportChannels appends the value of the first to the WCM URL to
	 * form the download link, and findPubHttp appends the value of the second to the domain host.
	 */
	private static final String EXPORT_PATH = "file.channel.export.path";
	private static final String PUB_PATH = "file.pub";

	/**
	 * Names of context parameters read by the service methods; several hold the same strings as
	 * the private constants above, so either constant reads the same value.
	 */
	public static class Parameters {
		public static final String CONTAINSCHILDREN = "CONTAINSCHILDREN";
		public static final String CONTAINSRELATED = "CONTAINSRELATED";
		public static final String CHANNELIDS = "CHANNELIDS";
		public static final String FILENAME = "FILENAME";
		public static final String ONLYMANAGER = "ONLYMANAGER";
		public static final String TYPE="TYPE";
		public static final String SRCCHANNELID="SRCCHANNELID";
		public static final String TOCHANNELID="TOCHANNELID";
		
		public static final String SRCCHANNELNAME="SRCCHANNELNAME";
		public static final String TOCHANNELNAME="TOCHANNELNAME";
		
		public static final String SRCCHANNEL = "SRCCHANNEL";
		public static final String TOCHANNEL = "TOCHANNEL";
		
		public static final String CHANNELSYNID = "CHANNELSYNID";
		public static final String CHANNELSYNIDS = "CHANNELSYNIDS";
		public static final String TOCHANNELIDs = "TOCHANNELIDs";
		public static final String SRCCHANNELIDS = "SRCCHANNELIDS";
		public static final String CHANNELID="CHANNELID";
		
		public static final String ATTRIBUTE="ATTRIBUTE";
		public static final String TRANSMITTYPE="TRANSMITTYPE";
		
		public static final String UNPUBSCHEDULE ="UNPUBSCHEDULE"; //定时撤销发布
		public static final String UNPUBTIME ="UNPUBTIME";//撤销发布时间
		public static final String SCHID ="SCHID";//定时撤销发布计划ID
		
		public static final String RDSCHDMODE ="RDSCHDMODE";//发布设置
		public static final String PUBLISHLIMIT ="PUBLISHLIMIT";//限定发布文档类型(0为不限,1为不管审核状态,2为限定只发布已审核状态)
		public static final String PUBSTARTDATE ="PUBSTARTDATE";//发布起始时间
		public static final String FORCESCHEDULEPUB ="FORCESCHEDULEPUB";//定时发布是否强发
		
		public static final String OTHERTEMPLATES ="OTHERTEMPLATES";//其他概览模板
		public static final String PUSHABLEGROUPS ="PUSHABLEGROUPS";//可推送的目录ID
		
		public static final String LISTTYPE ="LISTTYPE";//列表展现类型
		public static final String DOCEDATE = "DOCEDATE";//文档失效时间
		public static final String DOCSDATE = "DOCSDATE";//文档生效时间
		
		public static final String CHNLDESC = "CHNLDESC";//栏目显示名称
		public static final String CLASSIFICATIONID = "CLASSIFICATIONID";//分类ID
		public static final String ACTIONTYPE = "ACTIONTYPE";//特殊操作类型，1：推送选择 2：分发选择
		public static final String OBJTYPE = "OBJTYPE";//对象类型
		public static final String RECENTNUM = "RECENTNUM";//最近查询条数
		public static final String PARENTID = "PARENTID";
		public static final String SITEID = "SITEID";
		public static final String DATAPATH = "DATAPATH";//栏目路径或站点的主要动态域名
		public static final String CHNLDATAPATH = "CHNLDATAPATH";
		
		public static final String OUTLINETEMPLATE = "OUTLINETEMPLATE";
		public static final String DETAILTEMPLATE = "DETAILTEMPLATE";
		
		public static final String CHNLOUTLINETEMP = "CHNLOUTLINETEMP";
		public static final String CHNLDETAILTEMP = "CHNLDETAILTEMP";
		public static final String NAMEORDESC = "NAMEORDESC";
		
		public static final String VIEWINFOID = "VIEWINFOID";
		public static final String CANPUB = "CANPUB";
		public static final String CHNLTYPE = "CHNLTYPE";
	}
	

	/**
	 * 保存栏目
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Channel saveChannel(MethodContext methodContext) throws Exception {
		// A CHANNELID of 0 (or an absent one) means create: a new Channel is placed under the
		// parent resolved from PARENTID or SITEID and the ".create" key is checked. Any other ID
		// loads the existing channel and checks ".modify".
		User loginUser = ContextHelper.getLoginUser();
		int channelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		BaseChannel parent = null;
		Channel channel;
		String oprTypeKey ;
		if (channelId == 0) {
			channel = new Channel();
			parent = getParentChannelOrSite(methodContext);
			// The site must be set on the new channel first, because the next line reads the media
			// type from channel.getSite() to choose the permission root.
			channel.setSite(parent.getSiteId());
			// buildOprRoot(int) always uses the management root, so a website site gives
			// "webmgmt", which AuthConstants combines with "channel" and ".create".
			oprTypeKey = buildOprKey(buildOprRoot(channel.getSite().getMediaType()), "channel", ".create");
		} else {
			channel = Channel.findById(channelId);
			if (channel == null) {
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.channel", channelId));
			}
			oprTypeKey = buildOprKey(buildOprRoot(channel.getSite().getMediaType()), "channel", ".modify");
		}
		// A new channel has no identity yet, so the object-level right is checked on its parent;
		// an existing channel is checked on itself.
		BaseChannel baseChannel = channelId == 0 ? parent : channel;
		// The three checks run in order: administrator, then module-level right, then object
		// right. Failure is logged and thrown before any request property is copied onto the
		// channel.
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprTypeKey)
				&& !m_oAuthServer.hasRight(loginUser, baseChannel, oprTypeKey)) {
			LogAuthUtil.logAuthError(baseChannel, oprTypeKey);
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		// CHANNELID is named as a logic field for the generic property copy, which fills the
		// channel from the remaining request parameters.
		String[] pLogicFields = { PARAM_CHANNEL_ID };
		channel = (Channel) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, channel, pLogicFields);
		// CANPUB and ONLYMANAGER are applied only when present in the request, so omitting them
		// keeps the channel's current values instead of resetting them to the getValue defaults.
		if (methodContext.containsParameter(Parameters.CANPUB)) {
			channel.setCanPub(methodContext.getValue(Parameters.CANPUB, true));
		}
		if (methodContext.containsParameter(Parameters.ONLYMANAGER)) {
			boolean onlyManager = methodContext.getValue(Parameters.ONLYMANAGER, false);
			channel.setOnlyManager(onlyManager);
		}
		// CHNLTYPE defaults to 0. Only a channel type that ChnlTypeEnum.NORMAL matches gets
		// template sync, the data path check and a metadata view; any other type is saved directly
		// through channelMgr.
		int chnlType = methodContext.getValue(Parameters.CHNLTYPE, 0);
		if (ChnlTypeEnum.NORMAL.match(chnlType)) {//判断是否是普通栏目
			int detailtemplateId = methodContext.getValue(Parameters.DETAILTEMPLATE, 0);
			int outlineTemplateId = methodContext.getValue(Parameters.OUTLINETEMPLATE, 0);
			// Outline and detail template IDs default to 0 and are applied to the in-memory
			// channel by the gov manager before the save below.
			govChannelMgr.synChnlTemplatefromSite(channel, outlineTemplateId, detailtemplateId);
			//不能和同级目录同名
			String dataPath = methodContext.getValue(Parameters.CHNLDATAPATH);
			// An empty CHNLDATAPATH is rejected with the same duplicate-path message as a real
			// clash among channels that share the same parent.
			if (CMyString.isEmpty(dataPath) || existChnlDataPath(channel, parent, dataPath)) {
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.duplicate.chnldatapath"));
			}
			// VIEWINFOID defaults to 0; the view found for it is handed to the gov manager
			// together with the channel, which performs the save in this branch.
			int ViewInfoId = methodContext.getValue(Parameters.VIEWINFOID,0);
			MetaView metaView = MetaView.findById(ViewInfoId);
			govChannelMgr.saveChannelWithView(channel, metaView);
		} else {
			channelMgr.save(channel);
		}
		// Logging comes after the save, so for a new channel the message reads its ID and
		// navigation path from the saved object.
		if (channelId == 0) {
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"新建栏目",
					"新建了栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]",
					channel.queryChnlNav()
					);
		} else {
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"修改栏目",
					"修改了栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]",
					channel.queryChnlNav()
					);
		}
		return channel;
	}
	
	/**
	 * In saveChannel, parent is non-null only on the create path. A new channel therefore passes
	 * null as the first query argument, while an edited channel passes itself. Both query by the
	 * channel's site and parent IDs, and any match counts as a clash.
	 */
	private boolean existChnlDataPath(Channel channel, BaseChannel parent, String dataPath) throws WCMException {
		Channels channels;
		if(parent != null){
			channels = govChannelMgr.querychannelsByDatePath(null, dataPath, channel.getSiteId(), channel.getParentId());
		}else{
			channels = govChannelMgr.querychannelsByDatePath(channel, dataPath, channel.getSiteId(), channel.getParentId());
		}
		return !channels.isEmpty();
	}
	
	
	/**
	 * 查询可推送栏目
	 * 移除不允许推送的栏目,并标记同名栏目
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Channels queryPushableChannels(MethodContext methodContext) throws Exception {
		// CONTAINSCHILDREN defaults to false and is passed to the JSON converter as the CHILDREN
		// flag; it does not change which channels are queried.
		boolean containsChildren = methodContext.getValue(Parameters.CONTAINSCHILDREN, false);
		WCMJSONHelper.setJSONSpecial("CHILDREN", String.valueOf(containsChildren));
		// Fetches the normal-status children of the PARENTID or SITEID parent, narrowed by the
		// request filter.
		Channels channels = getchannels(methodContext, ChannelTypeEnum.STATUS_NORM.value);
		// Removes, from the fetched list itself, the channels that the gov manager rules out for
		// pushing.
		govChannelMgr.removeNotAllowPushAndDsb(channels,ChnlDocActionTypeEnum.PUSH);
		Channels sameChannels = govChannelMgr.getSameNameChannels(ChnlDocActionTypeEnum.PUSH);
		// Channels with duplicate names for the push action are placed in the request context
		// under CONTEXT_INDEX_IDS, and the SAMENAME flag tells the converter to mark them in the
		// output.
		ContextHelper.setArg(WCMJSONHelper.CONTEXT_INDEX_IDS, sameChannels);
		WCMJSONHelper.setJSONSpecial("SAMENAME", GovCommonConstants.TrueOrFalse.TRUE.stringValue);
		return channels;		
	}
	
	/**
	 * 查询可分发栏目
	 * 移除不允许分发的栏目,并标记同名栏目
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Channels queryDistributableChannels(MethodContext methodContext) throws Exception {
		// Same flow as queryPushableChannels, with the DISTRIBUTE action used for both the removal
		// and the same-name lookup.
		boolean containsChildren = methodContext.getValue(Parameters.CONTAINSCHILDREN, false);
		WCMJSONHelper.setJSONSpecial("CHILDREN", String.valueOf(containsChildren));
		Channels channels = getchannels(methodContext, ChannelTypeEnum.STATUS_NORM.value);
		govChannelMgr.removeNotAllowPushAndDsb(channels,ChnlDocActionTypeEnum.DISTRIBUTE);
		Channels sameChannels = govChannelMgr.getSameNameChannels(ChnlDocActionTypeEnum.DISTRIBUTE);
		ContextHelper.setArg(WCMJSONHelper.CONTEXT_INDEX_IDS, sameChannels);
		WCMJSONHelper.setJSONSpecial("SAMENAME", GovCommonConstants.TrueOrFalse.TRUE.stringValue);
		return channels;		
	}
	
	/**
	 * 查询栏目
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Channels queryChannels(MethodContext methodContext) throws Exception {
		// The CHILDREN output flag mirrors CONTAINSCHILDREN, which defaults to false.
		boolean containsChildren = methodContext.getValue(Parameters.CONTAINSCHILDREN, false);
		WCMJSONHelper.setJSONSpecial("CHILDREN", String.valueOf(containsChildren));
		User loginUser = ContextHelper.getLoginUser();
		// The parent is resolved here for the visibility check and again inside getchannels, so an
		// invalid PARENTID or SITEID fails before any query runs.
		BaseChannel parent = getParentChannelOrSite(methodContext);
		if (!loginUser.isAdministrator() && !govChannelMgr.isVisible(loginUser, parent)) {
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.query"));
		}
		Channels channels = getchannels(methodContext, ChannelTypeEnum.STATUS_NORM.value);
		// After the parent passes the check, each child the user may not see is removed from the
		// returned list.
		govChannelMgr.removeNotVisible(loginUser, channels);
		return channels;
	}
	
	/**
	 * Joins the names of non-null channels with commas and drops the final comma, so names A and B
	 * become "A,B". The IDs come from getIdListAsString, with showNull applied before
	 * concatenation.
	 */
	private void addLog(Channels channels){
		StringBuilder channelNames = new StringBuilder();
		Channel channel;
		for(int i=0;i<channels.size();i++){
			channel=(Channel)channels.getAt(i);
			if(channel!=null){
				channelNames.append(channel.getName()).append(",");
			}
		}
		if(channelNames.length()>0){
			channelNames=channelNames.deleteCharAt(channelNames.length()-1);
		}
		SimpleLogServer.operation(
					LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查询栏目", 
					"查询结果[栏目IDs=" + CMyString.showNull(channels.getIdListAsString()) + "][栏目名称=" + channelNames + "]","");
	}
	/**
	 * Returns the same normal-status children as queryChannels, but skips the visibility check on
	 * the parent and the filtering of the children.
	 */
	public Channels queryChannelsNoAuth(MethodContext methodContext) throws Exception {
		boolean containsChildren = methodContext.getValue(Parameters.CONTAINSCHILDREN, false);
		WCMJSONHelper.setJSONSpecial("CHILDREN", String.valueOf(containsChildren));
		return getchannels(methodContext, ChannelTypeEnum.STATUS_NORM.value);
	}

	/**
	 * Lists deleted-status channels under the parent with the same visibility rules as
	 * queryChannels, but sets no CHILDREN flag.
	 */
	public Channels queryChannelsInRecycleBin(MethodContext methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		BaseChannel parent = getParentChannelOrSite(methodContext);
		if (!loginUser.isAdministrator()  && !govChannelMgr.isVisible(loginUser, parent)) {
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.query"));
		}
		Channels channels = getchannels(methodContext, ChannelTypeEnum.STATUS_DEL.value);
		govChannelMgr.removeNotVisible(loginUser, channels);
		return channels;
	}
	
	private Channels getchannels(MethodContext methodContext , int[] status) throws Exception{
		ContextHelper.getLoginUser();
		// Both the parent resolution and the WCMCHANNEL filter come from the request, so paging
		// and conditions follow the caller's parameters.
		BaseChannel parent = getParentChannelOrSite(methodContext);
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
				methodContext, "WCMCHANNEL");
		Channels channels = m_oSiteMgr.queryChildrenChannels(parent, filter, status);
		// HasChildren is set to true on every call, so the converter is always asked to report
		// child information for the returned channels.
		WCMJSONHelper.setJSONSpecial("HasChildren", Boolean.TRUE.toString());
		return channels;
	}
	
	/**
	 * 删除栏目
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Reports removeChannels(MethodContext methodContext) throws Exception {
		// Soft removal. The key is the fixed "webmgmt" form for every channel, whatever the media
		// type of its site.
		return delete(methodContext, Boolean.FALSE, "webmgmt.channel.remove");
	}

	/**
	 * 彻底删除栏目
	 */
	public Reports eraseChannels(MethodContext methodContext) throws Exception {
		// Permanent erase from the recycle bin, checked against the recycle-bin erase key.
		return delete(methodContext, Boolean.TRUE, "webmgmt.channelrecyclebin.erase");
	}

	
	/**
	 * 删除栏目
	 * @param methodContext
	 * @param isErase 是否彻底删除
	 * @param oprTypeKey 操作权限
	 * @return
	 * @throws Exception
	 */
	private Reports delete(MethodContext methodContext, boolean isErase, String oprTypeKey) throws Exception {
		// Each listed ID is handled on its own: a missing channel or a missing right adds a failed
		// entry, and the loop continues with the next ID.
		User loginUser = ContextHelper.getLoginUser();
		String channelIds = methodContext.getValue(PARAM_CHANNELIDS);
		Channels channels = Channels.findByIds(loginUser, channelIds);
		Reports reports = new Reports(I18NMessageProperties.get("ChannelServiceProvider.remove"));
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			// A null entry means the ID did not resolve; the report quotes the raw ID from getIdAt
			// because there is no channel name to show.
			if (channel == null) {
				reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.faild.remove.operation", channels.getIdAt(i)), null);
			} else if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprTypeKey)
					&& !m_oAuthServer.hasRight(loginUser, channel, oprTypeKey)) {
				reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.no.right.remove.channel", channel.getName()), null);
				LogAuthUtil.logAuthError(channel, oprTypeKey);
			} else {
				// The navigation path is read before the delete, so the log records the path the
				// channel had before removal.
				String sChnlNav = channel.queryChnlNav();
				channelMgr.delete(channel, isErase);
				reports.addSucessedReport(I18NMessageProperties.get("ChannelServiceProvider.success.remove.operation", channel.getId()));
				// Only a permanent erase also removes the copyable groups recorded for the
				// channel; a soft removal leaves them for a later restore or erase.
				if (isErase) {//彻底删除的情况
					CopyableGroups copyableGroups = oGovCopyableGroupMgr.queryCopyableGroups(channel);
					copyableGroups.removeAll(true);
				}
				//记录日志
				if (isErase){
					//彻底删除记录
					SimpleLogServer.operation(
							LogConstant.Module.EDITORCENTER.desc,
							LogUserUtil.getLogUser(),
							"彻底删除栏目",
							"彻底删除了栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]",
							sChnlNav
							);					
				}else{
					//删除记录
					SimpleLogServer.operation(
							LogConstant.Module.EDITORCENTER.desc,
							LogUserUtil.getLogUser(),
							"删除栏目",
							"删除了栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]",
							sChnlNav
							);					
				}
			}
		}
		return reports;
	}
	
	
	/**
	 * 查询单个栏目
	 * @param methodContext
	 * @return
	 * @throws Exception
	 */
	public Channel findChannelById(MethodContext methodContext) throws Exception {
		// A missing channel, or one the user may not see, is replaced by a blank new instance, so
		// the caller gets an empty object rather than an error.
		User loginUser = ContextHelper.getLoginUser();
		int channelId = methodContext.getValue(PARAM_CHANNEL_ID, 0);
		Channel channel = Channel.findById(channelId);
		if (channel == null || !govChannelMgr.isVisible(loginUser, channel)) {
			channel = Channel.createNewInstance();
		}
		// The boolean publish flag is exposed as the ext property CANPUB using the integer form of
		// the true/false constants.
		if(channel.isCanPub()){
			channel.setExtProperty("CANPUB", GovCommonConstants.TrueOrFalse.TRUE.intValue);
		}else{
			channel.setExtProperty("CANPUB", GovCommonConstants.TrueOrFalse.FALSE.intValue);
		}
		// These flags ask the converter to include child information, the outline and detail
		// templates, and the view id in the JSON for this channel.
		WCMJSONHelper.setJSONSpecial("HasChildren", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("OUTLINETEMP", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("DETAILTEMP", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("VIEWINFOID",Boolean.TRUE.toString());
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), 
				"查找栏目", 
				"查找结果[栏目ID=" + channel.getId() + "][栏目名称=" + channel.getName() + "]","");
		return channel;
	}

	/**
	 * 还原栏目
	 * @param _methodContext
	 * @return
	 * @throws Exception
	 */
	public Reports restoreChannels(MethodContext _methodContext) throws Exception {
		// IDs that do not resolve are skipped without a report entry, unlike delete, which records
		// a failure for them.
		User loginUser = ContextHelper.getLoginUser();
		String channelIds = _methodContext.getValue(PARAM_CHANNELIDS);
		Channels channels = Channels.findByIds(loginUser, channelIds);
		Reports reports = new Reports(I18NMessageProperties.get("ChannelServiceProvider.restore"));
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) channels.getAt(i);
			if (channel == null) {
				continue;
			}
			// The key uses the management root of the channel's site with "channelrecyclebin" and
			// ".restore", so each channel is checked against its own site's media type.
			String oprKey = buildOprKey(buildOprRoot(channel.getSite(), true), "channelrecyclebin", ".restore");
			if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
				reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.faild.restore.operation", channels.getIdAt(i)), null);
				LogAuthUtil.logAuthError(channel, oprKey);
			} else {
				channelMgr.restore(channel);
				reports.addSucessedReport(I18NMessageProperties.get("ChannelServiceProvider.success.restore.operation", channel.getId()));
				//记录日志
				SimpleLogServer.operation(
							LogConstant.Module.EDITORCENTER.desc,
							LogUserUtil.getLogUser(),
							"还原栏目",
							"还原了栏目[" + channel.getDesc() + "][文档ID=" + channel.getId() + "]",
							channel.queryChnlNav()
							);					
			}
		}
		return reports;
	}

	/**
	 * 获取父栏目或站点,PARENTID与SITEID均有效时，优先处理PARENTID
	 * @param _methodContext
	 * @return
	 * @throws Exception
	 */
	private BaseChannel getParentChannelOrSite(MethodContext _methodContext) throws Exception {
		// PARENTID takes priority. For example, PARENTID=12 with SITEID=3 yields channel 12, and
		// PARENTID=0 with SITEID=3 yields site 3. Both at 0 raises a ParameterError, as does an ID
		// that finds nothing.
		BaseChannel parent;
		int nParentId = _methodContext.getValue(PARAM_PARENT_ID, 0);
		if (nParentId > 0) {
			parent = (BaseChannel) Channel.findById(nParentId);
			if (parent == null){
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.channel", nParentId));
			}
		} else {
			int nSiteId = _methodContext.getValue(PARAM_SITE_ID, 0);
			if (nSiteId > 0) {
				parent = WebSite.findById(nSiteId);
				if (parent == null){
					throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.website", nSiteId));
				}
			} else {
				 throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.invalid.parameter"));
			}
		}
		return parent;
	}

	/**
	 * 导出栏目
	 * @param methodContext
	 * @return 导出成功的文件的下载地址
	 * @throws Throwable
	 */
	public String exportChannels(MethodContext methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		// CONTAINSCHILDREN defaults to true here, unlike the listing calls, so an export includes
		// subchannels unless the caller turns it off.
		boolean bContainsChildren = methodContext.getValue(Parameters.CONTAINSCHILDREN, true);
		boolean bContainsRelated = methodContext.getValue(Parameters.CONTAINSRELATED, false);
		String channelIDs = methodContext.getValue(PARAM_CHANNELIDS);
		Channels channels = Channels.findByIds(loginUser, channelIDs);
		// Export is all or nothing: the first channel without the export right aborts the whole
		// call with an AuthError.
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = (Channel) channels.getAt(i);
			String oprKey = buildOprKey(buildOprRoot(channel, true), "channel", ".export");
			if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
				LogAuthUtil.logAuthError(channel, oprKey);
				throw new AuthError(I18NMessageProperties.get("no.right.to.export", channel.getName()));
			}
		}
		// Invisible channels are dropped only after the rights loop. If none remain, the marker
		// string "no-available-channels" is returned instead of a URL.
		govChannelMgr.removeNotVisible(loginUser, channels);
		if (channels.isEmpty()) {
			return "no-available-channels";
		}
		ChannelExporter exporter = (ChannelExporter) DreamFactory.createObjectById("ChannelExporter");
		methodContext.setContentTypeIsHTML();
		// The exporter returns a path that is appended to the WCM URL plus the configured export
		// path to form the download address.
		String path = exporter.export(channels, bContainsChildren, bContainsRelated, false, true);
		String urlPrefix = WCMServiceHelper.getWCMURL() + ApplicationProperties.get(EXPORT_PATH);
		this.addSimpleLog("导出栏目", channels);
		return urlPrefix + path;
	}
	
	/**
	 * Joins the descriptions and IDs of non-null channels with commas. The site name written to
	 * the log is the one from the last non-null channel in the list.
	 */
	private void addSimpleLog(String title,Channels channels) throws WCMException{
		StringBuilder channelDesc = new StringBuilder("");
		StringBuilder channelIds = new StringBuilder("");
		Channel channel;
		String websiteName = "";
		for(int i=0;i<channels.size();i++){
			channel=(Channel)channels.getAt(i);
			if(channel!=null){
				channelDesc.append(channel.getDesc()).append(",");
				channelIds.append(channel.getId()).append(",");
				websiteName = channel.getSite().getDesc();
			}
		}
		if(channelDesc.length()>0){
			channelDesc.deleteCharAt(channelDesc.length()-1);
		}
		if(channelIds.length()>0){
			channelIds.deleteCharAt(channelIds.length()-1);
		}			
		SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), title, 
					title+"["+channelDesc.toString()+"][栏目ID="+channelIds.toString()+"]",websiteName
				 );
	}

	/**
	 * 导入栏目
	 * @param _MethodContext
	 * @return
	 * @throws Throwable
	 */
	public boolean importChannels(MethodContext _MethodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		// The destination comes from DSTCHANNELID or DSTSITEID, and the file name is validated
		// before the rights check runs.
		BaseChannel dstSiteOrChannel = findDstBaseChannel(_MethodContext);
		String sImportFile = _MethodContext.getValue("FILENAME");
		WCMAJAXServiceHelper.validateFile(sImportFile);
		String oprKey = buildOprKey(buildOprRoot(dstSiteOrChannel, true), "channel", ".import");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, dstSiteOrChannel, oprKey)) {
			LogAuthUtil.logAuthError(dstSiteOrChannel, oprKey);
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.import.channel", dstSiteOrChannel));
		}

		ChannelImporter importer = (ChannelImporter) DreamFactory.createObjectById("ChannelImporter");
		// The importer's report carries the IDs of the channels it created; these drive the
		// template setup below.
		Reports reports = importer.importFromFile(sImportFile, null, dstSiteOrChannel);
		int[] channelIds = reports.getResultIds();
		StringBuilder channelDesc = new StringBuilder("");
		StringBuilder chnlIds = new StringBuilder("");
		int chnlId;
		Channel channel;
		WebSite webSite;
		IPublishFolder folder ;
		Template detailTemplate;
		for(int i=0;i<channelIds.length;i++){
			chnlId = channelIds[i];
			channel = Channel.findById(chnlId);
			if(channel!=null){
				channelDesc.append(channel.getDesc()).append(",");
				chnlIds.append(channel.getId()).append(",");
				// Each imported channel gets its publish folder configured with the destination
				// site's default outline templates and, when the site has one, its detail
				// template.
				folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(channel);
				// The site is either the destination itself or the site of the destination
				// channel.
				if(dstSiteOrChannel instanceof WebSite){
					webSite=(WebSite)dstSiteOrChannel;
				}else{
					webSite=((Channel)dstSiteOrChannel).getSite();
				}
				// The site's outline template value is turned into a string by concatenation,
				// because setOutlineTemplates takes an ID list as text.
				templateEmployMgr.setOutlineTemplates(folder, webSite
						.getChnlOutlineTemp() + "", false);
				detailTemplate = templateEmployMgr.getDetailTemplate(
						webSite.getWCMType(), webSite.getId());
				if (detailTemplate != null) {
					templateEmployMgr.setDetailTemplate(folder,
							detailTemplate.getId(), false);
				}
			}	
		}
		if(channelDesc.length()>0){
			channelDesc.deleteCharAt(channelDesc.length()-1);
		}
		if(chnlIds.length()>0){
			chnlIds.deleteCharAt(chnlIds.length()-1);
		}			
		// Records the file name, the destination name, and the comma-joined names and IDs of the
		// imported channels, with no trailing comma.
		SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "导入栏目", 
					"通过" + sImportFile + "向" + dstSiteOrChannel.getName() + "导入了栏目[名称:"+channelDesc+",ID:"+chnlIds+"]", 
					dstSiteOrChannel.getName()
				 );
		return true;
	}

	/**
	 * 	查找一个栏目的扩展属性
	 * @param _methodContext
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> findChannelExtById(MethodContext _methodContext) throws Exception {
		// Only requires a logged-in context and an existing channel; no rights check is made
		// before the extended fields are read.
		ContextHelper.getLoginUser();
		int channelId = _methodContext.getValue(PARAM_CHANNEL_ID, 0);
		Channel channel = Channel.findById(channelId);
		if (channel == null){
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.channel", channelId));
		}
		return m_oSiteMgr.findExtByBaseChannel(channel);
	}

	/**
	 * 保存栏目的扩展属性
	 * @param _methodContext
	 * @return
	 * @throws Exception
	 */
	public boolean saveExt(MethodContext _methodContext) throws Exception {
		// Order matters: rights check, ATTRIBUTE string, ONLYMANAGER, generic property copy and
		// save. Then come the publish configuration, the withdrawal schedule and the copyable
		// groups, which all act on the already saved channel.
		User loginUser = ContextHelper.getLoginUser();
		int channelId = _methodContext.getValue(PARAM_CHANNEL_ID, 0);
		Channel channel = Channel.findById(channelId);
		if (channel == null) {
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.channel", channelId));
		}
		String oprKey = buildOprKey(buildOprRoot(channel, true), "channelext", ".save");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
			LogAuthUtil.logAuthError(channel, oprKey);
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.save.channelext"));
		}
		String attribute = getAttribute(_methodContext);
		// ATTRIBUTE is replaced as a whole by the string getAttribute rebuilds from the request,
		// so any value not sent falls back to its default.
		channel.setProperty(Parameters.ATTRIBUTE,attribute);
		if (_methodContext.containsParameter(Parameters.ONLYMANAGER)) {
			boolean OnlyManager = _methodContext.getValue(Parameters.ONLYMANAGER, false);
			channel.setOnlyManager(OnlyManager);
		}
		WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, channel, new String[]{ PARAM_CHANNEL_ID });
		channel.save(loginUser);
		// The publish element is looked up by the channel's type and ID. If it is not found, a
		// ParameterError is thrown after the channel itself has already been saved.
		doWithPubConfig(loginUser, _methodContext, channel);
		doWithSetUnpubSchedule(_methodContext, loginUser, channelId);
		String pushableGroups= _methodContext.getValue(Parameters.PUSHABLEGROUPS);
		// PUSHABLEGROUPS is passed to the copyable-group manager exactly as received.
		oGovCopyableGroupMgr.saveCopyableGroups(channel, pushableGroups);
		return true;
	}

	private void doWithSetUnpubSchedule(MethodContext methodContext, User loginUser, int channelId) throws WCMException, ParameterError {
		// UNPUBSCHEDULE=1 creates or updates the withdrawal schedule. A value of 0 together with a
		// positive SCHID deletes that schedule; 0 with no SCHID, or any other value, does nothing.
		int unpubSchedule = methodContext.getValue(Parameters.UNPUBSCHEDULE, 0);
		int schId = methodContext.getValue(Parameters.SCHID, 0);
		if (unpubSchedule == 1) {
			// UNPUBTIME defaults to the current time when absent.
			CMyDateTime unpubTime = methodContext.getValue(Parameters.UNPUBTIME, CMyDateTime.now());
			saveUnpubSchedule(unpubTime, schId, channelId);
		}
		if (unpubSchedule == 0 && schId > 0) {
			Schedule schedule = Schedule.findById(schId);
			// A schedule is deleted only if it exists and its sender is this very channel,
			// identified by the Channel object type and the channel ID.
			if (schedule == null || schedule.getSenderType() != Channel.OBJ_TYPE || schedule.getSenderId() != channelId){
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.schedule"));
			}
			schedule.delete(loginUser);
		}
	}

	/**
	 * A SCHID that finds nothing, or finds a schedule owned by another object, is treated as no
	 * schedule, and a fresh one is created for this channel.
	 */
	private void saveUnpubSchedule(CMyDateTime unpubTime, int schId, int channelId) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		Schedule schedule = Schedule.findById(schId);
		if (schedule == null || schedule.getSenderType() != Channel.OBJ_TYPE || schedule.getSenderId() != channelId) {//本栏目之前没有定时撤销发布任务的情况
			schedule = Schedule.createNewInstance();
			schedule.setSender(Channel.OBJ_TYPE, channelId);
			// The channel ID is written into the schedule name.
			schedule.setName(String.format("定时撤销发布计划[ObjType=%d, ObjId=%d] ",101,channelId));
			schedule.setMode(3);
			schedule.setExeTime(unpubTime);
			// The worker type is found by the withdrawal job worker's class name. If it is
			// missing, the schedule is still saved without a worker type and a fatal message is
			// logged.
			JobWorkerType worker = JobWorkerType.findByClassName(WithDrawJobWorker.class.getName());
			if (worker != null) {
				schedule.setWorkerType(worker.getId());
			} else {
				logger.fatal("no worker for unpub job.");
			}
			schedule.save(loginUser);
		} else {
			CMyDateTime dtEtime = schedule.getExeTime();
			// Times are compared to the minute, so an existing 10:30:15 and a requested 10:30:50
			// both format as "...10:30" and no save happens.
			if (!unpubTime.toString("yyyy-MM-dd HH:mm").equals(dtEtime.toString("yyyy-MM-dd HH:mm"))) {
				schedule.setExeTime(unpubTime);
				schedule.save(loginUser);
			}
		}
	}
	
	/**
	 * Produces one map with "name" and "value" per list type constant, in enum declaration order;
	 * the context is not read.
	 */
	public List<Map<String, Object>> queryAppListType(MethodContext methodContext){
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		for(ChannelListTypeEnum listType : ChannelListTypeEnum.values()){
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("name", listType.desc);
			resultMap.put("value", listType.value);
			resultList.add(resultMap);
		}
		return resultList;
	}
	

	private void doWithPubConfig(User loginUser, MethodContext methodContext, Channel channel) throws WCMException, ParameterError {
		// Only a folder element gets a publish configuration; a non-folder element is left
		// untouched without error.
		IPublishElement publishElement = PublishElementFactory.lookupElement(channel.getWCMType(), channel.getId());
		if(publishElement == null){
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.IPublishElement"));
		}
		if (publishElement.isFolder()) {
			WCMFolderPublishConfig config = new WCMFolderPublishConfig((IPublishFolder) publishElement);
			WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, config, new String[] { });
			// RDSCHDMODE sets both the mode and whether a custom schedule is defined. For example,
			// 0 gives mode 0 with no custom schedule, and 2 gives mode 2 with a custom schedule.
			if (methodContext.containsParameter(Parameters.RDSCHDMODE)) {//定时发布
				config.setScheduleMode(methodContext.getValue(Parameters.RDSCHDMODE,0));
				config.setDefineSchedule(methodContext.getValue(Parameters.RDSCHDMODE,0) != 0);
			}
			if (methodContext.containsParameter(Parameters.OTHERTEMPLATES)) {
				// Extra outline templates are appended after the channel's CHNLOUTLINETEMP
				// property with a comma, so "5" plus "7,9" becomes "5,7,9".
				String otherTemplates = channel.getPropertyAsString(Parameters.CHNLOUTLINETEMP);
				otherTemplates= otherTemplates+","+methodContext.getValue(Parameters.OTHERTEMPLATES);
				config.setOutlineTemplateId(otherTemplates);
			}
			config.canEdit(loginUser);
			config.save(loginUser);
		}
	}

	private String getAttribute(MethodContext _methodContext){
		// Builds an ampersand-joined string. A PUBLISHLIMIT of 1 with PUBSTARTDATE D,
		// FORCESCHEDULEPUB 1 and LISTTYPE 2 gives
		// "PUBLISHLIMIT=1&PUBSTARTDATE=D&FORCESCHEDULEPUB=1&LISTTYPE=2". Any other limit gives
		// "PUBLISHLIMIT=&PUBSTARTDATE=" followed by the remaining parts.
		StringBuilder attribute = new StringBuilder("PUBLISHLIMIT=");
		int oPublishLimit = _methodContext.getValue(Parameters.PUBLISHLIMIT, 0);
		String pubStartDate = "";
		if (oPublishLimit == 1) {
			attribute.append(oPublishLimit);
			pubStartDate = _methodContext.getValue(Parameters.PUBSTARTDATE);
		}
		attribute.append("&").append("PUBSTARTDATE=").append(pubStartDate);
		int forceSchedulepub = _methodContext.getValue(Parameters.FORCESCHEDULEPUB, 0);
		if (forceSchedulepub == 1) {
			attribute.append("&").append("FORCESCHEDULEPUB=1");
		}
		int listType = _methodContext.getValue(Parameters.LISTTYPE, 0);
		attribute.append("&").append("LISTTYPE=").append(listType);
		return attribute.toString();
	}

	/**
	 * 从文件创建
	 * @param methodContext
	 * @throws WCMException 
	 */
	public void createFromFile(MethodContext methodContext) throws WCMException{
		User loginUser = ContextHelper.getLoginUser();
		String sImportFile = methodContext.getValue("ImportFile");
		// The file name is mapped to its storage folder and the two are joined. The result must
		// canonicalize inside that folder, so a name containing ".." that climbs out of it is
		// rejected before any other work.
		String sImportFolder = FilesMan.getFilesMan().mapFilePath(sImportFile, 0);
		sImportFile = sImportFolder + sImportFile;
		if (!isInsideFolder(sImportFolder, sImportFile)) {
			throw new WCMException(I18NMessageProperties.get("ChannelServiceProvider.invalid.parameter"));
		}
		// The rights check runs on the destination resolved from DSTCHANNELID or DSTSITEID, using
		// the management root of its site.
		BaseChannel parent = findDstBaseChannel(methodContext);
		String oprKey = buildOprKey(buildOprRoot(parent, true), "channel", ".createfromfile");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
			&& !m_oAuthServer.hasRight(loginUser, parent, oprKey)) {
			LogAuthUtil.logAuthError(parent, oprKey);
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.createFromFile.channel"));
		}
		VChannel channel = m_parser.parse(sImportFile);
		StringBuffer url = methodContext.getServiceContext().getRequest().getRequestURL();
		String uri = methodContext.getServiceContext().getRequest().getRequestURI();
		url.replace(url.indexOf(uri), url.length(), "");
		ContextParameters.set1(url.toString());
		// The parsed virtual channel is saved under a site or under a channel, with the cast
		// chosen by isSite.
		if (parent.isSite()) {
			m_manager.save((WebSite)parent, channel);
		} else {
			m_manager.save((Channel)parent, channel);
		}
		ContextParameters.get1();
	}

	/**
	 * Adds a trailing separator to the base before the prefix test, so a base "/data/files" does
	 * not accept "/data/files2/x". An IOException from canonicalization is rethrown as a
	 * WCMException.
	 */
	private boolean isInsideFolder(String folder, String filePath) throws WCMException {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			throw new WCMException(e.getMessage());
		}
	}

	private BaseChannel findDstBaseChannel(MethodContext _MethodContext) throws WCMException {
		// DSTCHANNELID wins over DSTSITEID; when both are 0 or absent, a WCMException is thrown.
		// Otherwise the result of the lookup is returned as found.
		int nChannelId = _MethodContext.getValue("DSTCHANNELID", 0);
		int nSiteId = _MethodContext.getValue("DSTSITEID", 0);
		BaseChannel dstSiteOrChannel = null;
		if (nChannelId > 0) {
			dstSiteOrChannel = Channel.findById(nChannelId);
		} else if (nSiteId > 0) {
			dstSiteOrChannel = WebSite.findById(nSiteId);
		} else {
			throw new WCMException(I18NMessageProperties.get("ChannelServiceProvider.fail.find.website.or.channel"));
		}
		return dstSiteOrChannel;
	}

	/**
	 * 保存被分发/被聚合的栏目
	 * @param methodContext
	 *            TYPE:同步类型，默认为分发
	 *            SRCCHANNELID/SRCCHANNELIDS:分发源栏目/聚合源栏目
	 *            TOCHANNELIDs/TOCHANNELID:分发目标栏目/聚合目标栏目
	 */
	public Reports saveChannelSyns(MethodContext methodContext) throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		// TYPE defaults to distribution. In distribution, channel is the single source and
		// dstChannels are the targets from TOCHANNELIDs. In aggregation, channel is the single
		// target and dstChannels are the sources from SRCCHANNELIDS. Any other TYPE is rejected.
		int chnlSynsType = methodContext.getValue(Parameters.TYPE,ChannelSynsTypeEnum.DISTRIBUTION.value);//同步类型（分发或聚合)
		String typeDes;//描述同步类型描述
		Channel channel;//同步发起栏目
		Channels dstChannels;//同步到栏目集合
		String sOprKey;//操作类型
		if (ChannelSynsTypeEnum.DISTRIBUTION.value == chnlSynsType) {
			typeDes = ChannelSynsTypeEnum.DISTRIBUTION.desc;
			int fromChannel = methodContext.getValue(Parameters.SRCCHANNELID, 0);
			channel = Channel.findById(fromChannel);
			String toChannels = methodContext.getValue(Parameters.TOCHANNELIDs);
			dstChannels = Channels.findByIds(loginUser, toChannels);
			sOprKey = buildOprKey(buildOprRoot(channel, true), "channeldist", ".create");
		} else if (ChannelSynsTypeEnum.AGGREGATION.value == chnlSynsType) {
			typeDes = ChannelSynsTypeEnum.AGGREGATION.desc;
			String fromChannels = methodContext.getValue(Parameters.SRCCHANNELIDS);
			dstChannels = Channels.findByIds(loginUser, fromChannels);
			int toChannel = methodContext.getValue(Parameters.TOCHANNELID, 0);
			channel = Channel.findById(toChannel);
			sOprKey = buildOprKey(buildOprRoot(channel, true), "channelaggr", ".create");
		} else {
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.invalid.parameter"));
		}
		
		
		// Permissions are always checked on the single initiating channel, with "channeldist" or
		// "channelaggr" and ".create".
		if (channel == null) {
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.invalid.channel"));
		}
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprKey)
				&& !m_oAuthServer.hasRight(loginUser, channel, sOprKey)) {
			LogAuthUtil.logAuthError(channel, sOprKey);
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.save.channelsyns", typeDes));
		}
		if (dstChannels.size() == 0) {
			throw new ParameterError("ChannelServiceProvider.fail.find.dstChannels");
		}
		// TRANSMITTYPE defaults to 0 and is written back into the context as the ATTRIBUTE
		// parameter, so the property copy below sees it alongside the other request values.
		int TransmitType = methodContext.getValue(Parameters.TRANSMITTYPE, 0);
		methodContext.setValue(Parameters.ATTRIBUTE, Parameters.TRANSMITTYPE + EQUAL + TransmitType);
		String[] pLogicFields = { Parameters.CHANNELSYNID };
		
		Reports reports = new Reports(typeDes);//新建Report对象

		int channelSynId = methodContext.getValue(Parameters.CHANNELSYNID, 0);//同步的id
		ChannelSyn channelSyn = null;
		//日期参数修正
		if(methodContext.getValue(Parameters.DOCEDATE) == null) {
			methodContext.setValue(Parameters.DOCEDATE, methodContext.getValue(Parameters.DOCSDATE));
		}
		// With no CHANNELSYNID, one new link is created per channel on the other side. Null
		// entries add a failed report and are skipped, while the rest are still saved.
		if (channelSynId == 0) {
		//选择多个栏目的情况处理，多源（唯一/不变）
			StringBuilder channelNames = new StringBuilder();
			StringBuilder channelIds = new StringBuilder();
			int nSize = dstChannels.size();
			for (int i = 0; i < nSize; i++) {
				Channel dstChannel = (Channel) dstChannels.getAt(i);
				if (dstChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.fail.saveChannelSyns", typeDes), null);
					continue;
				}
				channelSyn = ChannelSyn.createNewInstance();
				// Link direction is set explicitly before the property copy: aggregation makes the
				// listed channel the source and the initiating channel the target, and
				// distribution does the reverse.
				if (chnlSynsType == ChannelSynsTypeEnum.AGGREGATION.value) {//聚合
					channelSyn.setToChannelId(channel.getId());
					channelSyn.setSrcChannelId(dstChannel.getId());
				} else {
					channelSyn.setToChannelId(dstChannel.getId());
					channelSyn.setSrcChannelId(channel.getId());
				}
				WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, channelSyn, pLogicFields);
				channelSyn.save(loginUser);
				reports.addSucessedReport(I18NMessageProperties.get("ChannelServiceProvider.success.saveChannelSyns", typeDes));
				channelNames.append(dstChannel.getName()).append(",");
				channelIds.append(dstChannel.getId()).append(",");
			}
			// Trailing commas are dropped from the joined names and IDs before they go into the
			// log message.
			if(channelNames.length()>0){
				channelNames.deleteCharAt(channelNames.length()-1);
			}
			if(channelIds.length()>0){
				channelIds.deleteCharAt(channelIds.length()-1);
			}
			//记录日志
			if(chnlSynsType == ChannelSynsTypeEnum.DISTRIBUTION.value && channelSynId == 0){//分发
				SimpleLogServer.operation(
						LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "新建栏目分发", 
						"将栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]内容分发给栏目[" + channelNames + "][栏目ID="+channelIds+"]",
						channel.queryChnlNav()
					 );
			}else if (chnlSynsType == ChannelSynsTypeEnum.AGGREGATION.value && channelSynId == 0){//聚合
				SimpleLogServer.operation(
						LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "新建栏目聚合", 
						"将栏目[" + channelNames + "][栏目ID=" + channelIds + "]内容聚合到栏目[" + channel.getDesc() + "][栏目ID="+channel.getId()+"]",
						channel.queryChnlNav()
					 );
			}			
		} else {
			// Editing an existing link requires that the initiating channel is its source or its
			// target; the link is then checked for editability and locked for the user.
			channelSyn = ChannelSyn.findById(channelSynId);
			if (channelSyn == null || (channelSyn.getSrcChannelId() != channel.getId() && channelSyn.getToChannelId() != channel.getId())) {
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.distribute"));
			}
			channelSyn.validCanEditAndLock(loginUser);
			WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, channelSyn, pLogicFields);
			Channel dstChannel;
			if(dstChannels.isEmpty()){
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.saveChannelSyns", typeDes));
			}
			// When editing, only the first channel on the other side is used. The link is
			// repointed to it in the same direction rules as for creation.
			dstChannel = (Channel) dstChannels.getAt(0);
			if (chnlSynsType == ChannelSynsTypeEnum.AGGREGATION.value) {//聚合
				channelSyn.setSrcChannelId(dstChannel.getId());
				channelSyn.setToChannelId(channel.getId());
			} else {
				channelSyn.setToChannelId(dstChannel.getId());
				channelSyn.setSrcChannelId(channel.getId());
			}
			channelSyn.save(loginUser);
			reports.addSucessedReport(I18NMessageProperties.get("ChannelServiceProvider.success.saveChannelSyns", typeDes));
			
			// Aggregation edits log under the editor center as aggregation changes; every other
			// edit is logged as a distribution change.
			if (chnlSynsType == ChannelSynsTypeEnum.AGGREGATION.value && channelSynId>0){//聚合
				SimpleLogServer.operation(
						LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "修改栏目聚合", 
						"将栏目[" + dstChannel.getName() + "][栏目ID=" + dstChannel.getId() + "]内容聚合到栏目[" + channel.getDesc() + "][栏目ID="+channel.getId()+"]",
						channel.queryChnlNav()
					 );
			}else{
				SimpleLogServer.operation(
						LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "修改栏目分发", 
						"将栏目[" + channel.getName() + "][栏目ID=" + channel.getId() + "]内容分发给栏目[" + dstChannel.getDesc() + "][栏目ID="+dstChannel.getId()+"]",
						channel.queryChnlNav()
					 );
			}				
		}
		return reports;
	}

	/**
	 *  查询一个栏目的分发/聚合关系
	 *@param methodContext:
	 *            CHANNELID:栏目id
	 *            TYPE:同步类型，默认为分发
	 */
	public ChannelSyns queryChannelSyns(MethodContext methodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		// TYPE defaults to distribution. Even this read is checked against the ".create" key of
		// the matching link type.
		int chnlSynsType = methodContext.getValue(Parameters.TYPE, ChannelSynsTypeEnum.DISTRIBUTION.value);
		
		
		int channelId = methodContext.getValue(Parameters.CHANNELID, 0);
		Channel channel = Channel.findById(channelId);
		if (channel == null) {
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.channel", channelId));
		}
		boolean isAggregation = (chnlSynsType == ChannelSynsTypeEnum.AGGREGATION.value);
		String oprType = isAggregation? "channelaggr" : "channeldist";
		String oprKey = buildOprKey(buildOprRoot(channel, true), oprType, ".create");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
				&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
			LogAuthUtil.logAuthError(channel, oprKey);
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		
		// The WCMCHANNELSYN filter comes from the request, and the CHANNELSYNS flag is set for the
		// converter before the manager fetches the links of the requested direction.
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMCHANNELSYN");
		WCMJSONHelper.setJSONSpecial("CHANNELSYNS", Boolean.TRUE.toString());
		ChannelSyns channelSyns = m_oAutoTransmitMgr.getChannelSyns(channel, wcmFilter, isAggregation);
		this.addLog(channelSyns, channel, isAggregation);
		return channelSyns;
	}
	
	/**
	 * For aggregation the log lists each link's source channel, for distribution each link's
	 * target channel; links whose channel does not resolve are left out.
	 */
	private void addLog(ChannelSyns channelSyns, Channel channel, boolean isAggregation) throws WCMException{
		StringBuilder channelIds = new StringBuilder();
		StringBuilder channelNames = new StringBuilder();
		if(isAggregation){//聚合
			for(int i=0;i<channelSyns.size();i++){
				Channel srcChannel = ((ChannelSyn)channelSyns.getAt(i)).getSrcChannel();
				if(srcChannel != null){
					channelIds.append(srcChannel.getId()).append(",");
					channelNames.append(srcChannel.getName()).append(",");
				}
			}
		}else{
			for(int i=0;i<channelSyns.size();i++){
				Channel toChannel = ((ChannelSyn)channelSyns.getAt(i)).getToChannel();
				if(toChannel != null){
					channelIds.append(toChannel.getId()).append(",");
					channelNames.append(toChannel.getName()).append(",");
				}
			}
		}
		if(channelIds.length()>0){
			channelIds = channelIds.deleteCharAt(channelIds.length()-1);
		}
		if(channelNames.length()>0){
			channelNames = channelNames.deleteCharAt(channelNames.length()-1);
		}
		String operationType = isAggregation ? "查询栏目聚合":"查询栏目分发";
		SimpleLogServer.operation(
				LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), operationType, 
				"[栏目ID="+channelIds+"][栏目名称="+channelNames+"]",channel.queryChnlNav());
	}

	/**
	 * 查找单个被分发/被聚合栏目
	 * @param methodContext
	 * @return
	 * @throws WCMException 
	 * @throws ParameterError 
	 */
	public ChannelSyn findChannelSynById(MethodContext methodContext) throws WCMException, ParameterError {
		ContextHelper.getLoginUser();
		int channelSynID = methodContext.getValue(Parameters.CHANNELSYNID, 0);
		ChannelSyn channelsyn = ChannelSyn.findById(channelSynID);
		if (channelsyn == null){
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.ChannelSyn", channelSynID));
		}
		return channelsyn;
	}

	/**
	 * 删除被分发/被聚合栏目
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public Reports removeChannelSyns(MethodContext _MethodContext) throws WCMException {
		// A link counts as aggregation when its target is CHANNELID. A link in which CHANNELID is
		// neither source nor target fails, and the rest are rights-checked one by one.
		User loginUser = ContextHelper.getLoginUser();
		int channelId = _MethodContext.getValue(Parameters.CHANNELID, 0);
		Channel channel = Channel.findById(channelId);
		String channelsynids = _MethodContext.getValue(Parameters.CHANNELSYNIDS);
		ChannelSyns channelSyns = ChannelSyns.findByIds(loginUser, channelsynids);
		Reports reports = new Reports("");
		StringBuilder srcChannelIds = new StringBuilder();
		StringBuilder toChannelIds = new StringBuilder();
		ChannelSyn channelSyn;
		for(int i=0;i<channelSyns.size();i++){
			channelSyn = (ChannelSyn)channelSyns.getAt(i);
			if(channelSyn!=null){
				boolean isAggregation = channelSyn.getToChannelId() == channelId;
				// The key combines the channel's management root with the link type and ".remove".
				String oprKey = buildOprKey(buildOprRoot(channel, true), dotChannelAggrOrDist(isAggregation), ".remove");
				if (channelSyn.getSrcChannelId() != channelId && !isAggregation) {
					reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.fail.remove.ChannelSyns"), null);
				} else if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
						&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
					reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.fail.remove.ChannelSyns"), null);
					LogAuthUtil.logAuthError(channel, oprKey);
				} else {
					reports.addSucessedReport(I18NMessageProperties.get("ChannelServiceProvider.success.remove.ChannelSyns", channelSyn.getId()));
					m_oAutoTransmitMgr.delete(channelSyn);
					// For links where the channel is the source, the target ID is collected into
					// the first buffer; for other links, the source ID goes into the second
					// buffer. Each non-empty buffer produces one log entry.
					if(channelSyn.getSrcChannelId() == channelId){
						srcChannelIds.append(channelSyn.getToChannelId()).append(",");
					}else{
						toChannelIds.append(channelSyn.getSrcChannelId()).append(",");
					}
				}
			}
		}
		if(srcChannelIds.length()>0){
			srcChannelIds.deleteCharAt(srcChannelIds.length()-1);
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "删除栏目分发", 
					"删除了栏目的分发[栏目IDs=" + srcChannelIds + "]", channel.queryChnlNav());
		}
		if(toChannelIds.length()>0){
			toChannelIds.deleteCharAt(toChannelIds.length()-1);
			SimpleLogServer.operation(
					LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "删除栏目聚合", 
					"删除了栏目的聚合[栏目IDs=" + toChannelIds + "]", channel.queryChnlNav());
		}
		return reports;
	}

	/**
	 * Maps the link direction to its permission type: true gives "channelaggr" and false gives
	 * "channeldist".
	 */
	private String dotChannelAggrOrDist(boolean isAggregation) {
		return isAggregation ? "channelaggr" : "channeldist";
	}
	
	/**
	 * 分发操作
	 * @param _MethodContext
	 * @return
	 * @throws WCMException
	 */
	public Reports synUndoContent(MethodContext _MethodContext) throws WCMException {
		// Runs the selected links immediately. Each link is classified by comparing its target
		// with channelId, filtered by the same direction and rights rules as removal, and then
		// handed to the content sync manager.
		User loginUser = ContextHelper.getLoginUser();
		int channelId = _MethodContext.getValue(Parameters.CHANNELID, 0);
		Channel channel = Channel.findById(channelId);
		String channelsynids = _MethodContext.getValue("CHANNELSYNIDS");
		ChannelSyns channelSyns = ChannelSyns.findByIds(loginUser, channelsynids);
		Reports reports = new Reports("");
		ChannelSyn syn;
		for (int i = 0; i < channelSyns.size(); i++) {
			syn = (ChannelSyn) channelSyns.getAt(i);
			if (syn == null) {
				continue;
			}
			boolean isAggregation = syn.getToChannelId() == channelId;
			String oprKey = buildOprKey(buildOprRoot(channel, true), dotChannelAggrOrDist(isAggregation), ".execute");
			if (syn.getSrcChannelId() != channelId && !isAggregation) {
				reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.fail.synUndoContent"), null);
				continue;
			}
			if(	!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
				reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.fail.synUndoContent"), null);
				LogAuthUtil.logAuthError(channel, oprKey);
				continue;
			} else {
				reports.addSucessedReport(I18NMessageProperties.get("ChannelServiceProvider.success.synUndoContent", syn.getId()));
				oContentSynMgr.synContent(syn);
				// The log message quotes the full CHANNELSYNIDS string for every executed link,
				// not just the current one.
				if(syn.getSrcChannelId() == channelId){
					SimpleLogServer.operation(
							LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "立即执行栏目分发", 
							"立即执行栏目分发[栏目IDs=" + channelsynids + "]", channel.queryChnlNav());	
				}else{
					channelId = syn.getToChannelId();
					SimpleLogServer.operation(
							LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "立即执行栏目聚合", 
							"立即执行栏目聚合[栏目IDs=" + channelsynids + "]", channel.queryChnlNav());	
				}
			}
		}
		return reports;
	}
	
	public Channels queryChannelsByChnlDesc(MethodContext methodContext) throws Exception{
		String chnlDesc = methodContext.getValue(Parameters.CHNLDESC);
		int classificationId = methodContext.getValue(Parameters.CLASSIFICATIONID,0);
		int actionType = methodContext.getValue(Parameters.ACTIONTYPE,0);
		// The classification is looked up by CLASSIFICATIONID (default 0) and passed with the
		// description and the request filter to the gov manager.
		Classification classification = Classification.findById(classificationId);
		WCMFilter wcmFilter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMCHANNEL");
		Channels channels = govChannelMgr.queryChannelsByChnlDesc(wcmFilter, classification,chnlDesc);
		govChannelMgr.removeNotVisible(ContextHelper.getLoginUser(),channels);
		// After visibility filtering, ACTIONTYPE can further remove channels not open to pushing
		// or to distribution, depending on which ActionTypeEnum value matches.
		if(ActionTypeEnum.PUSHCHOOSE.math(actionType)){
			govChannelMgr.removeNotAllowPushAndDsb(channels,ChnlDocActionTypeEnum.PUSH);
		}
		if(ActionTypeEnum.DISTRIBUTECHOOSE.math(actionType)){
			govChannelMgr.removeNotAllowPushAndDsb(channels,ChnlDocActionTypeEnum.DISTRIBUTE);
		}
		// Page information is left out of the JSON result because the full filtered list is
		// returned.
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		return channels;
	}
	
	public String[] queryChannelIdsByNameOrDesc(MethodContext methodContext) throws Exception{
		String nameOrDesc = methodContext.getValue(Parameters.NAMEORDESC);
		int siteId = methodContext.getValue(Parameters.SITEID,0);
		// Matches by name or description within SITEID, drops invisible channels, and returns the
		// remaining IDs as separate strings.
		Channels channels = govChannelMgr.queryChannelIdsByNameOrDesc(nameOrDesc,siteId);
		//非管理员用户进行栏目范围过滤
		govChannelMgr.removeNotVisible(ContextHelper.getLoginUser(),channels);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		return CMyString.split(channels.getIdListAsString(), ",");
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, Object>> queryRecentChannels(MethodContext methodContext) throws WCMException{
		// Loads the user's recent memos for the action type, object type (defaulting to channels)
		// and count (defaulting to 1). It then turns their object IDs into channels grouped by
		// description.
		int actionType = methodContext.getValue(Parameters.ACTIONTYPE,0);
		int objType = methodContext.getValue(Parameters.OBJTYPE,Channel.OBJ_TYPE);
		int recentNum = methodContext.getValue(Parameters.RECENTNUM,1);
		Memos memos = govMemoMgr.queryMemos(ActionTypeEnum.getActionType(actionType), objType, recentNum);
		Set<Integer> arrIdSet = this.extractChannelIds(memos);
		Map<String,List<Channel>> groupMap = this.groupChannelsByChnlDesc(arrIdSet);
		// The raw list holds one map per description group. Its order follows the HashMap
		// iteration, so groups come in no fixed order.
		List result = this.doWithResult(groupMap);
		return result;
	}
	
	@Deprecated
	public boolean synMetaView(MethodContext methodContext) throws WCMException, ParameterError{
		// Assigns the site's metadata view to the channels listed in CHANNELIDS, or to every
		// channel of the site when CHANNELIDS is empty. A site without a view raises a
		// ParameterError.
		User loginUser = ContextHelper.getLoginUser();
		int webSiteId = methodContext.getValue(Parameters.SITEID,0);
		String channelIds = methodContext.getValue(Parameters.CHANNELIDS);
		WebSite webSite = WebSite.findById(webSiteId);
		if(webSite == null){
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.website", webSiteId));
		}
		MetaView metaView = metaViewEmployerMgr.getViewOfEmployer(webSite);
		Channels channels  = null;
		if(CMyString.isEmpty(channelIds)){
			channels = govChannelMgr.querychannelsByWebSite(webSite);
		}else{
			channels = Channels.findByIds(loginUser, channelIds);
		}
		if(metaView ==null){
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.invalid.site.metaview"));
		}
		for(int i=0; i<channels.size(); i++){
			Channel channel = (Channel) channels.getAt(i);
			// Null entries from unresolved IDs are skipped; every other channel gets the site's
			// view as its employer view.
			if(channel != null){
				metaViewEmployerMgr.setEmployer(loginUser, channel, metaView);
			}
		}
		return true;
	}
	
	public Map<String, Object> existDataPath(MethodContext methodContext) throws WCMException{
		// All IDs default to -1. A CHANNELID of 0 or more with a positive SITEID checks channels
		// under PARENTID. Otherwise the path is checked among sites, and the main domain is
		// derived. For example, CHANNELID=0 and SITEID=3 take the channel branch, while an absent
		// CHANNELID takes the site branch.
		int channelId = methodContext.getValue(Parameters.CHANNELID,-1);
		int siteId = methodContext.getValue(Parameters.SITEID,-1);
		int parentId = methodContext.getValue(Parameters.PARENTID,-1);
		String dataPath = methodContext.getValue(Parameters.DATAPATH);
		boolean flag ;
		String mainDomain = "";
		if(channelId>=0 && siteId>0){
			Channel channel = Channel.findById(channelId);
			Channels channels = govChannelMgr.querychannelsByDatePath(channel,dataPath, siteId, parentId);
			flag = !channels.isEmpty();
		}else{
			WebSite webSite = WebSite.findById(siteId);
			WebSites webSites = m_oSiteMgr.querySitesByDatePath(webSite, dataPath);
			flag = !webSites.isEmpty();
			mainDomain = this.findMainDomain(methodContext);
		}
		Map<String ,Object> resultMap = new HashMap<String, Object>();
		// A clash returns ISEXIST true and a message. Otherwise ISEXIST is false and MAINDOMAIN is
		// set, which is empty in the channel branch.
		if(flag){
			resultMap.put("ISEXIST", GovCommonConstants.TrueOrFalse.TRUE.stringValue);
			resultMap.put("MSG", String.format("该路径[%s]已经存在",dataPath));
		}else{
			resultMap.put("ISEXIST", GovCommonConstants.TrueOrFalse.FALSE.stringValue);
			resultMap.put("MAINDOMAIN", mainDomain);
		}
		return resultMap;
	}
	
	public String findMainDomain(MethodContext methodContext) throws WCMException{
		String regex = "\\/\\/(.*?)\\.";
		String dataPath = methodContext.getValue("DATAPATH");
		// MAIN_DOMAIN comes from system configuration, with a built-in default; an empty
		// configured value yields an empty result.
		String domain = ConfigServer.getServer().getSysConfigValue("MAIN_DOMAIN", "http://www.domain.example");
		String resultStr = "";
		if(!CMyString.isEmpty(domain)){
			resultStr = domain.replaceAll(regex, "//" + dataPath + ".");
		}
		return resultStr;		
	}
	
	public String findChannelPath(MethodContext methodContext) throws ParameterError, WCMException{
		// Walks up from CHANNELID through parent IDs until a parent ID of 0. For example, channel
		// 30 under 12 under the site collects "30,12," and returns "12,30". A missing channel
		// anywhere on the way, or a non-positive CHANNELID, raises a ParameterError.
		int channelId = methodContext.getValue(Parameters.CHANNELID,-1);
		int parentId = channelId;
		StringBuilder result = new StringBuilder();
		if(channelId > 0){
			Channel channel ;
			while( parentId!= 0 ){
				channel = Channel.findById(parentId);
				result.append(parentId+",");
				if(channel == null){
					throw new ParameterError("获取栏目树信息失败！");
				}
				parentId = channel.getParentId();
			}
			return this.revert(result.toString());
		}else{
			throw new ParameterError("传入的channel[channelId="+channelId+"]参数异常！");
		}
	}
	
	/**
	 * 栏目ID树结构翻转
	 * @param treeString
	 * @return
	 */
	private String revert(String treeString){
		// String.split drops the trailing empty entry, so "30,12," gives two parts. They are
		// swapped from both ends and rejoined with commas, producing "12,30".
		String[] strings = treeString.split(",");
		StringBuilder stringBuilder= new StringBuilder();
		for (int start = 0, end = strings.length - 1; start < end; start++, end--) {
            String temp =  strings[end];  
            strings[end] = strings[start];  
            strings[start] = temp;  
        }
        for (String s : strings) {  
        	stringBuilder.append(s + ",");  
        }
        if (stringBuilder.toString().length()>0) {
			return stringBuilder.substring(0, stringBuilder.length() - 1); 
		} else {
			return "";
		}
	}
	
	/**
	 * 获取发布地址
	 * @param methodContext
	 * @return
	 * @throws WCMException 
	 */
	public String findPubHttp(MethodContext methodContext) throws WCMException{
		// Joins the domain host, the configured publish path, a slash and DATAPATH as received; an
		// absent DATAPATH is concatenated as is.
		String dataPath = methodContext.getValue(Parameters.DATAPATH);
		return WCMServiceHelper.getDomainHost() + ApplicationProperties.get(PUB_PATH) + "/" + dataPath;
	}
	
	/**
	 * 移动栏目
	 * @param methodContext
	 * @return
	 * @throws WCMException 
	 */
	public Reports moveChannels(MethodContext methodContext) throws WCMException{
		// The create right on the destination is checked once, with the fixed "webmgmt" key,
		// before any channel is touched. Each source channel is then checked separately for the
		// move right.
		User loginUser = ContextHelper.getLoginUser();
		BaseChannel dstSiteOrChannel = this.findDstBaseChannel(methodContext);
		
		String oprKeyCreate = "webmgmt.channel.create";
		if (!loginUser.isAdministrator()&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKeyCreate)
				&& !m_oAuthServer.hasRight(loginUser, dstSiteOrChannel, oprKeyCreate)) {
			LogAuthUtil.logAuthError(dstSiteOrChannel, oprKeyCreate);
			throw new AuthError(I18NMessageProperties.get("ChannelServiceProvider.no.right.channel", dstSiteOrChannel.getName()));
		}
		String sSrcChannelIds = methodContext.getValue(Parameters.SRCCHANNELIDS);
		Channels channels = Channels.findByIds(loginUser, sSrcChannelIds);
		Reports reports = new Reports("");
		int nSize = channels.size();
		for (int i = 0; i < nSize; i++) {
			Channel srcChannel = (Channel) channels.getAt(i);
			// A move fails for an unresolved ID, for a channel whose parent ID already equals the
			// destination ID, and for a top-level channel (parent ID 0) sent to a site.
			if (srcChannel == null || (srcChannel.getParentId() == dstSiteOrChannel.getId())
					|| (srcChannel.getParentId() == 0 && dstSiteOrChannel.isSite())) {
				reports.addFailedReport("栏目移动失败", null);
				continue;
			}
			String oprKeyMove = "webmgmt.channel.move";
			if (!loginUser.isAdministrator()&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKeyMove)
					&& !m_oAuthServer.hasRight(loginUser, srcChannel, oprKeyMove)) {
				reports.addFailedReport(I18NMessageProperties.get("ChannelServiceProvider.no.right.move.channel", srcChannel.getName()), null);
				LogAuthUtil.logAuthError(srcChannel, oprKeyMove);
			} else {
				this.channelMgr.moveTo(srcChannel, dstSiteOrChannel, 1);
				reports.addSucessedReport("栏目移动成功");
			}
		}
		return reports;
	}
	
	/**
	 * One map per ChnlTypeEnum constant, holding its value and description, in declaration order.
	 */
	public List<Map<String, Object>> queryChnlTypes(MethodContext methodContext){
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		for(ChnlTypeEnum chnlTypeEnum : ChnlTypeEnum.values()){
			Map<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("CHNLTYPEVALUE", chnlTypeEnum.value);
			hashMap.put("CHNLTYPEDESC", chnlTypeEnum.desc);
			resultList.add(hashMap);
		}
		return resultList;
	}
	
	/**
	 * Turns each description group into a map with the description under CHNLDESC and its channel
	 * list under CHANNELS.
	 */
	private List<Map<String, Object>> doWithResult(Map<String, List<Channel>> groupMap){
		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		for(Map.Entry<String, List<Channel>> map : groupMap.entrySet()){
			Map<String, Object> nMap = new HashMap<String, Object>();
			nMap.put("CHNLDESC", map.getKey());
			nMap.put("CHANNELS", map.getValue());
			result.add(nMap);
		}
		return result;
	}
	
	/**
	 * 提取查询结果集中所有栏目(关联)
	 * @param memos
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Set<Integer> extractChannelIds(Memos memos){
		// Collects every ID from every memo's comma-separated list into a set, so duplicates
		// collapse: "3,5" and "5,8" give {3,5,8}.
		Set<Integer> setArr = new HashSet<Integer>();
		int index = memos.size();
		for(int i=0;i<index;i++){
			Memo memo = (Memo)memos.getAt(i);
			String objIds= memo.getObjIds();
			int[] objIdArr = CMyString.splitToInt(objIds, ",");
			for(int obj : objIdArr){
				setArr.add(obj);
			}
		}
		return setArr;
	}
	
	/**
	 * 对栏目集合以栏目名称分组
	 * @param setArr
	 * @return
	 * @throws WCMException
	 */
	private Map<String,List<Channel>> groupChannelsByChnlDesc(Set<Integer> setArr) throws WCMException{
		// Channels sharing a description are collected into one list under that description. IDs
		// that no longer resolve are skipped, and the order within each list follows the set's
		// iteration.
		Map<String,List<Channel>> resultMap = new HashMap<String, List<Channel>>();
		int id;
		Channel channel;
		for(Integer i : setArr){
			id = i.intValue();
			channel = Channel.findById(id);
			if(channel == null)continue;
			if(!resultMap.containsKey(channel.getDesc())){
				List<Channel> list = new ArrayList<Channel>();
				list.add(channel);
				resultMap.put(channel.getDesc(), list);
			}else{
				resultMap.get(channel.getDesc()).add(channel);
			}
		}
		return resultMap;
		
	}
	
	//权限校验辅助方法start------
	private String buildOprKey(String oprRoot,String oprType,String oprSuffix){
		// Delegates key assembly to AuthConstants so every check in this provider builds keys in
		// the same form.
		return AuthConstants.buildOprKey(oprRoot, oprType, oprSuffix);
	}
	
	private String buildOprRoot(BaseChannel baseChannel,boolean isMgmt) throws WCMException{
		// Takes the root from the media type of the channel's or site's own site.
		return buildOprRoot(baseChannel.getSite().getMediaType(), isMgmt);
	}
	
	private String buildOprRoot(int mediaType) throws WCMException{
		// Single-argument form used by saveChannel; it always asks for the management root.
		return buildOprRoot(mediaType,true);
	}
	
	private String buildOprRoot(int mediaType,boolean isMgmt) throws WCMException{
		String oprRoot = null;
		// WEBSITE, APP and WEIXIN map to their management or plain roots. Any other media type, or
		// a value valueToEnum does not recognise, returns null.
		MediaTypeEnum mediaTypeEnum = MediaTypeEnum.valueToEnum(mediaType);
		if(mediaTypeEnum != null){
			switch(mediaTypeEnum){
			case WEBSITE :
				oprRoot = isMgmt ? "webmgmt" : "web";
					break;
			case APP :
				oprRoot = isMgmt ? "appmgmt" : "app";
					break;
			case WEIXIN :
				oprRoot = isMgmt ?"weixinmgmt" : "weixin";
					break;
				default:
					break;
							
			}
		}
		return oprRoot;
	}
	//权限校验辅助方法end------
	
	/**
	 * 验证分发操作是否有效
	 * @param methodContext
	 * <br>参数说明:
	 * ChannelAsTarget:true表示当前栏目作为分发目标,false表示当前栏目作为分发源栏目
	 * SrcChannelId:当前栏目Id
	 * ObjectIds:如果 ChannelAsTarget=true,该属性存储分发源栏目id,
	 * 如果 ChannelAsTarget=false:该属性存储分发目标栏目id
	 * @return 不能执行的结果信息,以文本方式返回
	 * @throws Throwable
	 */
	public String isValidDocumentSyn(MethodContext methodContext)throws Throwable{
		boolean bChannelAsTarget = methodContext.getValue("ChannelAsTarget", false);
		// ObjectIds lists the other-side channels, and ChannelAsTarget sets the argument order for
		// ChannelSyn.isValid.
		int pDstChannelIds[] = CMyString.splitToInt(methodContext.getObjectIds(), ",");
		int nSrcChannelId = methodContext.getValue("SrcChannelId", 0);
		// The builder's initial capacity is only a size hint taken from the ID count and the raw
		// string length.
		StringBuilder sbInValidChannelIds = new StringBuilder(pDstChannelIds.length+methodContext.getObjectIds().length());
		
		for(int i=0;i<pDstChannelIds.length;i++){
			boolean bValid = false;
			if(bChannelAsTarget){
				bValid= ChannelSyn.isValid(pDstChannelIds[i], nSrcChannelId);
			}else{
				bValid= ChannelSyn.isValid(nSrcChannelId, pDstChannelIds[i]);
			}
			// Each invalid pairing appends the other channel's description and ID on its own line,
			// as "desc[id]"; an empty result means every pairing is valid.
			if(!bValid){
				Channel channel = Channel.findById(pDstChannelIds[i]);
				sbInValidChannelIds.append(channel.getDesc() + "[" + channel.getId() + "]\n");
			}
		}
		// The text is marked as HTML output before being returned to the caller.
		methodContext.setReturnHTML(true);
		return sbInValidChannelIds.toString();
	}
	
	/**
	 * A fresh system-management right object is created per call and used as the module-level
	 * alternative in every rights check of this provider.
	 */
	protected CMSObj getModuleRightObj() throws WCMException {
		
		return RightSysMgmtObj.createNewInstance();
	}
}
