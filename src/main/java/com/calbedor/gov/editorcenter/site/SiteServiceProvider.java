/*
 * Serves site and channel requests for a service layer: listing, favoriting and subscribing to
 * channels, saving, deleting, restoring, exporting, importing and cloning sites, and resolving
 * publish URLs. Every public method reads its inputs from a MethodContext, mostly under the keys
 * in Parameters. It loads persistent WebSite or Channel objects, checks rights through the login
 * user, IAuthServer and the private isVisible and removeNotVisible helpers, and hands the actual
 * work to manager objects obtained from DreamFactory. Many methods also set output flags on
 * WCMJSONHelper before they return. Filters drop entries from result collections in place, walking
 * backwards, and most writes are logged through SimpleLogServer after the change has been made.
 */
package com.calbedor.gov.editorcenter.site;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.metadata.center.IMetaViewDataMgr;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewEmployer;
import com.calbedor.components.metadata.center.MetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewEmployers;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.stat.URLParser;
import com.calbedor.components.wcm.content.domain.ChannelExporter;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.gov.common.GovCommonConstants;
import com.calbedor.gov.common.IGovExtAttributeMgr;
import com.calbedor.gov.common.persistent.ExtAttribute;
import com.calbedor.gov.common.persistent.ExtAttributes;
import com.calbedor.gov.editorcenter.auth.ISiteRoleMgr;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.editorcenter.site.favorite.IFavoriteChannelMgr;
import com.calbedor.gov.editorcenter.site.subscribe.ISubscribeChannelMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovChannelMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovClassificationMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovCopyableGroupMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObj;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.ClassificationObjs;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroups;
import com.calbedor.gov.sysmgmt.templatemgmt.enums.TempTypeEnum;
import com.calbedor.gov.sysmgmt.user.idsutil.IDSUserServices;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Base64Util;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only manager references, created once per instance. All request data arrives through each
 * method's MethodContext, so no per-request state lives in fields.
 */
public class SiteServiceProvider implements ISelfDefinedServiceProvider {

	/**
	 * Application property key. exportSites appends its value to the WCM URL to build the download
	 * address of an exported file.
	 */
	private static final String EXPORT_PATH = "file.site.export.path";

	/**
	 * The property values under this key and OPENDATAADDEDITHTML are joined in insertProperty
	 * around the view ID to build a channel's addEditHTML link.
	 */
	private static final String OPENDATACONTEXTPATH = "OpenDataContextPath";
	private static final String OPENDATAADDEDITHTML = "opendata.addedit.html";
	/**
	 * OPENDATATEMPLATENAME and DYNAMICEDIT are the two TEMPLATEPATH values that
	 * getOpenDataAttribute accepts when it looks for a view's attribute.
	 */
	private static final String OPENDATATEMPLATENAME = "templateOpenData";
	private static final String DYNAMICEDIT = "templateDynamic";
	/**
	 * Serves as the default for absent integer parameters and as the lower bound of the backward
	 * removal loops.
	 */
	private static final int ZERO = 0;

	/**
	 * Separates the add/edit page path from the view attribute query string in insertProperty.
	 */
	private static final String QUESTION_MARK = "?";

	/**
	 * Set in the constructor. The managers initialised at their declarations below are created
	 * earlier, before the constructor body runs.
	 */
	private ISiteMgr m_oSiteMgr = null;
	private ChannelMgr m_oChannelMgr = null;
	private IObjectMemberMgr m_oObjectMemberMgr = null;
	private IFavoriteChannelMgr m_oFavoriteChannelMgr = null;
	private ISubscribeChannelMgr m_oSubscribeChannelMgr = null;
	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");
	private IGovCopyableGroupMgr oGovCopyableGroupMgr = (IGovCopyableGroupMgr) DreamFactory.createObjectById("IGovCopyableGroupMgr");
	private ChannelImporter importer = (ChannelImporter) DreamFactory.createObjectById("ChannelImporter");
	private IGovClassificationMgr oGovClassifcationMgr = (IGovClassificationMgr) DreamFactory.createObjectById("IGovClassificationMgr");
	private IGovExtAttributeMgr govExtAttributeMgr = (IGovExtAttributeMgr) DreamFactory.createObjectById("IGovExtAttributeMgr");
	private IGovChannelMgr govChannelMgr = (IGovChannelMgr) DreamFactory.createObjectById("IGovChannelMgr");
	private ISiteRoleMgr m_oSiteRoleMgr = (ISiteRoleMgr) DreamFactory.createObjectById("ISiteRoleMgr");

	private TemplateEmployMgr  templateEmployMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");

	private IMetaViewEmployerMgr metaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

	private IMetaViewDataMgr iMetaViewDataMgr  = (IMetaViewDataMgr) DreamFactory.createObjectById("IMetaViewDataMgr");

	/**
	 * Looks up the five site, channel, member, favorite and subscription managers by string ID. A
	 * missing or mistyped ID shows up here as a failed cast or a null field.
	 */
	public SiteServiceProvider() {
		m_oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");
		m_oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
		m_oFavoriteChannelMgr = (IFavoriteChannelMgr) DreamFactory.createObjectById("IFavoriteChannelMgr");
		m_oSubscribeChannelMgr = (ISubscribeChannelMgr) DreamFactory.createObjectById("ISubscribeChannelMgr");
	}

	/**
	 * Request parameter names shared by the public methods. Some methods also read literal names
	 * that are not listed here, such as "SiteId", "ParentChannelId", "ViewId" and "PASSWORD".
	 */
	public static class Parameters {

		/**
		 * SITEID(int) 站点ID
		 */
		public static final String SITE_ID ="SITEID";

		/**
		 * ChannelID(int) 栏目ID
		 */
		public static final String CHANNEL_ID = "ChannelID";
		/**
		 * ChannelIDS(String) 栏目ID
		 */
		public static final String CHANNEL_IDS = "ChannelIDS";
		/**
		 * containsChildren(boolean) 是否包含子栏目
		 */
		public static final String CONTAINS_CHILDREN = "containsChildren";

		/**
		 * PUSHABLEGROUPS(String)可授权转移的用户组
		 */
		public static final String PUSHABLEGROUPS = "PUSHABLEGROUPS";

		/**
		 * STATUSESCANDOPUB(String)站点选中的可发布的文档状态
		 */
		public static final String STATUSESCANDOPUB  = "STATUSESCANDOPUB";

		/**
		 * STATUSIDAFTERMODIFY(String)站点-选中编辑后的状态
		 */
		public static final String STATUSIDAFTERMODIFY  = "STATUSIDAFTERMODIFY";

		/**
		 * classificationId(int)分类法ID
		 */
		public static final String CLASSIFICATIONID = "classificationId";
		/**
		 * SITENAME(String) 站点名称
		 */
		public static final String SITENAME = "SITENAME";
		/**
		 * MPID（String） MP id
		 */
		public static final String MPID = "MPID";


		/**
		 * SearchValue(String) 搜索关键字
		 */
		public static final String SEARCHVALUE = "SearchValue";

		/**
		 * MediaType(int) 媒体类型
		 */
		public static final String MEDIATYPE = "MediaType";

		/**
		 * ViewID(int) 视图ID
		 */
		public static final String VIEWID = "ViewID";


		/**
		 * addEditHTML(String) 增加栏目页 路径
		 */
		public static final String ADDEDITHTML = "addEditHTML";
		/**
		 * URL is read by findChannelByUrl. MODULEID selects the module whose right makes every
		 * object visible in isVisible. SITEIDS is a comma-separated list of site IDs for the bulk
		 * operations.
		 */
		public static final String URL = "URL";
		public static final String MODULEID = "MODULEID";
		public static final String SITEIDS = "SITEIDS";
	}

	///////////////////////////////////querySites//////////////////////////////////////
	private WebSites querySites(MethodContext methodContext, int nSiteStatus, int classificationId) throws Exception {
		int nMediaType = methodContext.getValue(Parameters.MEDIATYPE, MediaTypeEnum.WEBSITE.value);
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMWEBSITE");
		WebSites sites = m_oSiteMgr.querySites(classificationId, nMediaType, filter, new int[] { nSiteStatus });

		// Marks HasChildren and DATAPATH as special JSON fields for the site list this method
		// returns. The flags are set on WCMJSONHelper, not on the sites object.
		WCMJSONHelper.setJSONSpecial("HasChildren", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("DATAPATH", Boolean.TRUE.toString());
		return sites;
	}

	/**
	 * Builds a comma-joined list of the names of non-null sites and logs it together with the ID
	 * list. For sites named A and B the logged name part is "A,B".
	 */
	private void addLog(WebSites sites) {
		StringBuilder siteNames = new StringBuilder();
		for (int i = 0; i < sites.size(); i++) {
			WebSite site = (WebSite) sites.getAt(i);
			if (site != null) {
				siteNames.append(site.getName()).append(",");
			}
		}
		// Only strips the trailing comma when something was appended. On an empty builder,
		// deleteCharAt(-1) would throw StringIndexOutOfBoundsException.
		if(siteNames.length()>0){
			siteNames = siteNames.deleteCharAt(siteNames.length() - 1);
		}
		SimpleLogServer.operation(
				LogConstant.Module.SYSTEMMANAGEMENT.desc, 
				LogUserUtil.getLogUser(), 
				"查询站点", "查询结果[站点IDs=" + CMyString.showNull(sites.getIdListAsString()) + "]"+"[站点名称"+siteNames+"]", "");
	}

	/**
	 * queryPushableSites
	 * 设置可转移：查询可转移的目标站点
	 */
	public WebSites queryPushableSites(MethodContext methodContext) throws Exception {
		// The classification ID defaults to 0 when absent and is passed straight to the site
		// manager's query.
		int classificationId = methodContext.getValue(Parameters.CLASSIFICATIONID, ZERO);//分类法
		WebSites webSites = querySites(methodContext, 0, classificationId);
		// TRUE is needed here: removeNotAllowPush removes nothing when it is passed FALSE.
		removeNotAllowPush(webSites, GovCommonConstants.TrueOrFalse.TRUE);
		
		return webSites;
	}

	/**
	 * queryDistributableSites
	 * 设置可分发：查询可分发的目标站点
	 */
	public WebSites queryDistributableSites(MethodContext methodContext) throws Exception {
		int classificationId = methodContext.getValue(Parameters.CLASSIFICATIONID, ZERO);
		WebSites webSites = querySites(methodContext, 0, classificationId);
		removeNotAllowDsb(webSites, GovCommonConstants.TrueOrFalse.FALSE);
		return webSites;
	}

	// 将那些不允许转移的站点去掉
	private void removeNotAllowPush(WebSites webSites, GovCommonConstants.TrueOrFalse isPush) throws WCMException {
		for (int i = webSites.size() - 1; i >= ZERO; i--) {
			WebSite webSite = (WebSite) webSites.getAt(i);
			int isPushable = webSite.getPropertyAsInt("ISPUSHABLE", ZERO);
			if (isPush.boolValue && isPushable == 0) {
				webSites.removeAt(i, false);
			}
		}
	}

	// 将那些不允许分发的站点去掉
	private void removeNotAllowDsb(WebSites webSites, GovCommonConstants.TrueOrFalse isPush) throws WCMException {
		for (int i = webSites.size() - 1; i >= ZERO; i--) {
			WebSite webSite = (WebSite) webSites.getAt(i);
			int isDistributable = webSite.getPropertyAsInt("ISDISTRIBUTABLE", ZERO);
			if (!isPush.boolValue && isDistributable == ZERO) {
				webSites.removeAt(i, false);
			}
		}
	}

	///////////////////////////////////querychannel///////////////////////////////////
	/**
	 * 当ParentChannelId为0时获取给定站点下的栏目，否则获取给定栏目的子栏目
	 */
	public Channels queryChildrenChannelsOnEditorCenter(MethodContext _oMethodContext) throws Exception {
		User loginUser = ContextHelper.getLoginUser();
		int moduleId = _oMethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		BaseChannel parent = makeParent(_oMethodContext);
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMCHANNEL");
		// The administrator test short-circuits the right lookup. isVisible would also pass
		// administrators, but only after being called.
		if (!loginUser.isAdministrator() && !isVisible(loginUser, parent, moduleId)) {
			throw new AuthError("您无权获取子栏目！");
		} // 获取子栏目
		// The filter carries any extra WCMCHANNEL criteria from the request into the child query.
		Channels channels = m_oSiteMgr.queryChildrenChannels(parent, filter);
		WCMJSONHelper.setJSONSpecial("HasChildren", Boolean.TRUE.toString());
		// 去掉无权显示的栏目
		removeNotVisible(loginUser, channels, moduleId);
		return channels;
	}

	/**根据栏目ID查询的栏目
	 * 
	 */
	public Channel findChannelById(MethodContext _oMethodContext) throws Exception {
		// Looks up the channel by ChannelID, defaulting to 0.
		int channelId = _oMethodContext.getValue(Parameters.CHANNEL_ID, ZERO);
		int moduleId = _oMethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		Channel channel = Channel.findById(channelId);
		WCMJSONHelper.setJSONSpecial("HasChildren", Boolean.TRUE.toString());
		// A channel the user may not see is replaced by an empty new instance instead of raising
		// an error, so the caller receives a blank object.
		if (!isVisible(ContextHelper.getLoginUser(), channel, moduleId)) {
			channel = Channel.createNewInstance();
		}
		return channel;
	}

	/**
	 * 找常用栏目
	 * 
	 */
	public Channels queryFavoriteChannelsOnEditorCenter(MethodContext methodContext) throws Exception {
		// The site must exist, otherwise ParameterError is thrown; it must also be visible to
		// non-administrators, otherwise AuthError is thrown. The user's favorite channels in that
		// site are then filtered once more per channel.
		User loginUser = ContextHelper.getLoginUser();
		int moduleId = methodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		int nSiteId = methodContext.getValue(Parameters.SITE_ID, ZERO);
		WebSite site = WebSite.findById(nSiteId);
		if (site == null) {
			throw new ParameterError("指定的站点不存在！[SiteId=" + nSiteId + "]");
		}
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMCHANNEL");
		if (!loginUser.isAdministrator() && !isVisible(loginUser, site, moduleId)) {
			throw new AuthError("您无权获取当前站点的常用栏目！");
		}
		Channels channels = m_oFavoriteChannelMgr.queryFavoriteChannels(loginUser, site, filter);
		// Page information is left out of the JSON for this list.
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		// 去掉无权显示的栏目
		removeNotVisible(loginUser, channels, moduleId);
		return channels;
	}
	
	/**
	 * 按栏目全称模糊查询常用栏目,包含栏目全称
	 */
	public List<Map<String, Object>> queryFavoriteChnls(MethodContext methodContext) throws Exception {
		// Searches the user's favorites by channel full name, then removes invisible ones. The
		// result is always cut to the first page only: no page offset is applied.
		User loginUser = ContextHelper.getLoginUser();
		//模糊匹配字段
		String nSearchValue = methodContext.getValue(Parameters.SEARCHVALUE);
		
		int mediaType = methodContext.getValue(Parameters.MEDIATYPE, 0);//媒体类型
		int moduleId = methodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		int siteId = methodContext.getValue(Parameters.SITE_ID, 0);
		// The search value, media type (default 0) and site ID (default 0) are handed to the
		// favorite manager unchanged.
		Channels channels = m_oFavoriteChannelMgr.queryFavoriteChnlsByChnlDesc(nSearchValue , mediaType,siteId);
		// 去掉无权显示的栏目
		removeNotVisible(loginUser, channels, moduleId);
		//翻页处理
		int length = methodContext.getPageSize();//每页条数
		// Caps the count at the list size so buildResult never reads past the end. Example: a page
		// size of 20 with 7 channels yields 7 maps.
		if(length>channels.size()){
			length = channels.size();
		}
		return buildResult(channels, length);
	}

	/**
	 * 设置常用栏目
	 * 
	 */
	public Channel addFavoriteChannel(MethodContext methodContext) throws Exception {
		// The channel must exist and be visible to a non-administrator. It is then added to the
		// login user's favorites and the action is logged with the channel's navigation path.
		User loginUser = ContextHelper.getLoginUser();
		int moduleId = methodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		int nChannelId = methodContext.getValue(Parameters.CHANNEL_ID, ZERO);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null) {
			throw new ParameterError("指定的栏目不存在！[ChannelId=" + nChannelId + "]");
		}
		if (!loginUser.isAdministrator() && !isVisible(loginUser, channel, moduleId)) {
			throw new AuthError("您无权获取当前站点的常用栏目！");
		}
		m_oFavoriteChannelMgr.addFavoriteChannel(loginUser, channel);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		// Passes the caller's SelectFields through to the JSON output for the returned channel.
		WCMJSONHelper.setSelectFields(methodContext.getValue("SelectFields"));

		// Logged only after addFavoriteChannel has returned, so a failed add leaves no log entry.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "设为常用", "将栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]设置为常用", channel.queryChnlNav());

		return channel;
	}

	/**
	 * 取消常用栏目
	 *
	 *
	 */
	public Channel removeFavoriteChannel(MethodContext _oMethodContext) throws Exception {
		// Mirrors addFavoriteChannel with the same existence and visibility checks, but removes
		// the channel from the user's favorites.
		User loginUser = ContextHelper.getLoginUser();
		int moduleId = _oMethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		int nChannelId = _oMethodContext.getValue(Parameters.CHANNEL_ID, ZERO);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null) {
			throw new ParameterError("指定的栏目不存在！[ChannelId=" + nChannelId + "]");
		}
		if (!loginUser.isAdministrator() && !isVisible(loginUser, channel, moduleId)) {
			throw new AuthError("您无权获取当前站点的常用栏目！");
		}
		m_oFavoriteChannelMgr.removeFavoriteChannel(loginUser, channel);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		WCMJSONHelper.setSelectFields(_oMethodContext.getValue("SelectFields"));

		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "取消常用", "将栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]取消常用", channel.queryChnlNav());

		return channel;
	}

	/**
	 * 获得用户订阅的站点
	 * 
	 */
	public WebSites querySubscribeSitesOnEditorCenter(MethodContext _oMethodContext) throws Exception {
		// MediaType defaults to 0 and must map to a known media type: getMediaTypeDesc returning
		// null causes ParameterError. The sites the user subscribed to in that media type are then
		// returned without page info.
		User loginUser = ContextHelper.getLoginUser();
		int nMediaType = _oMethodContext.getValue(Parameters.MEDIATYPE, ZERO);
		String sMediaType = MediaTypeEnum.getMediaTypeDesc(nMediaType);
		if (sMediaType == null) {
			throw new ParameterError("指定的渠道不合法！");
		}
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMWEBSITE");
		WebSites sites = m_oSubscribeChannelMgr.querySubscribeSites(loginUser, nMediaType, filter);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		return sites;
	}

	/**
	 * 获得用户在站点下订阅的栏目
	 * 
	 */
	public Channels querySubscribeChannelsOnEditorCenter(MethodContext _oMethodContext) throws Exception {
		// The site must exist and the subscription manager must report it as subscribable. Only
		// then are the user's subscribed channels in that site returned.
		User loginUser = ContextHelper.getLoginUser();
		int nSiteId = _oMethodContext.getValue(Parameters.SITE_ID, ZERO);
		WebSite site = WebSite.findById(nSiteId);
		if (site == null) {
			throw new ParameterError("指定的站点不存在！[SiteId=" + nSiteId + "]");
		}
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMCHANNEL");
		if (!m_oSubscribeChannelMgr.canSubscribed(site)) {
			throw new AuthError("站点不可订阅！");
		} else {
			Channels channels = m_oSubscribeChannelMgr.querySubscribeChannels(loginUser, site, filter);
			WCMJSONHelper.setJSONResultContainsPageInfo(false);
			return channels;
		}
	}

	/**
	 * 查询用户已经订阅的栏目
	 * 
	 */
	public Channels querySubscribeChannels(MethodContext _oMethodContext) throws Exception {
		// Lists the user's subscribed channels in every site of one media type, by merging a site
		// join into the request filter.
		User loginUser = ContextHelper.getLoginUser();
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMCHANNEL");
		int mediaType = _oMethodContext.getValue(Parameters.MEDIATYPE, MediaTypeEnum.WEBSITE.value);
		// Joins each channel to its site on SITEID and binds MEDIATYPE through the ? placeholder.
		// Website is the default media type.
		WCMFilter siteFilter = new WCMFilter("WCMWEBSITE", "WCMWEBSITE.SITEID = WCMCHANNEL.SITEID AND MEDIATYPE = ?", "");
		siteFilter.addSearchValues(mediaType);
		filter.mergeWith(siteFilter);
		Channels channels = m_oSubscribeChannelMgr.querySubscribeChannels(loginUser, filter);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		// Asks the JSON output to include each channel's site description.
		WCMJSONHelper.setJSONSpecial("SiteDesc", true);
		return channels;

	}

	/**
	 * 获得可以订阅的站点
	 * 
	 */
	public WebSites querySitesOnSubscribeCenter(MethodContext _oMethodContext) throws Exception {
		// Validates MediaType the same way as querySubscribeSitesOnEditorCenter, then returns
		// every site that allows subscription in that media type.
		int nMediaType = _oMethodContext.getValue(Parameters.MEDIATYPE, ZERO);
		String sMediaType = MediaTypeEnum.getMediaTypeDesc(nMediaType);
		if (sMediaType == null) {
			throw new ParameterError("指定的渠道不合法！");
		}
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMWEBSITE");
		WebSites sites = m_oSubscribeChannelMgr.querySitesCanSubscribed(nMediaType, filter);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		return sites;
	}

	/**
	 * 获得站点下可以订阅的栏目
	 * 
	 */
	public Channels queryChannelsOnSubscribeCenter(MethodContext _oMethodContext) throws Exception {
		// Requires the site to exist, then returns the channels of that site that allow
		// subscription, filtered by any extra WCMCHANNEL criteria.
		int nSiteId = _oMethodContext.getValue(Parameters.SITE_ID, ZERO);
		WebSite site = WebSite.findById(nSiteId);
		if (site == null) {

			throw new ParameterError("指定的站点不存在！[SiteId=" + nSiteId + "]");
		}
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(_oMethodContext, "WCMCHANNEL");
		Channels channels = m_oSubscribeChannelMgr.queryChannelsCanSubscribed(site, filter);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		return channels;
	}

	/**
	 * 设置订阅的栏目
	 * 
	 */
	public boolean setSubscribeChannels(MethodContext _oMethodContext) throws Exception {
		// Loads the channels named by the context's object IDs and hands them, with the media
		// type, to the subscription manager. The method always returns true; failures surface only
		// as exceptions.
		User loginUser = ContextHelper.getLoginUser();
		Channels channels = Channels.findByIds(null, _oMethodContext.getObjectIds());
		int mediaType = _oMethodContext.getValue(Parameters.MEDIATYPE, MediaTypeEnum.WEBSITE.value);
		m_oSubscribeChannelMgr.setSubscribeChannels(loginUser, channels, mediaType);
		return true;
	}

	/**
	 * 订阅栏目
	 * 
	 */
	public Channel addSubscribeChannel(MethodContext _oMethodContext) throws Exception {
		// The channel must exist and be subscribable, otherwise ParameterError or AuthError is
		// thrown. It is then added to the login user's subscriptions.
		User loginUser = ContextHelper.getLoginUser();
		int nChannelId = _oMethodContext.getValue(Parameters.CHANNEL_ID, ZERO);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null) {
			throw new ParameterError("指定的栏目不存在！[ChannelId=" + nChannelId + "]");
		}
		if (!m_oSubscribeChannelMgr.canSubscribed(channel)) {
			throw new AuthError("栏目不可订阅！");
		}
		m_oSubscribeChannelMgr.addSubscribeChannel(loginUser, channel);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		WCMJSONHelper.setSelectFields(_oMethodContext.getValue("SelectFields"));
		return channel;
	}

	/**
	 * 取消订阅
	 * 
	 */
	public Channel removeSubscribeChannel(MethodContext _oMethodContext) throws Exception {
		// Has the same checks as addSubscribeChannel. Removes the subscription, then logs the
		// change with the channel's navigation path.
		User loginUser = ContextHelper.getLoginUser();
		int nChannelId = _oMethodContext.getValue(Parameters.CHANNEL_ID, ZERO);
		Channel channel = Channel.findById(nChannelId);
		if (channel == null) {
			throw new ParameterError("指定的栏目不存在！[ChannelId=" + nChannelId + "]");
		}
		if (!m_oSubscribeChannelMgr.canSubscribed(channel)) {
			throw new AuthError("栏目不可订阅！");
		}
		m_oSubscribeChannelMgr.removeSubscribeChannel(loginUser, channel);
		WCMJSONHelper.setJSONResultContainsPageInfo(false);
		WCMJSONHelper.setSelectFields(_oMethodContext.getValue("SelectFields"));

		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "取消订阅", "将栏目[" + channel.getDesc() + "][栏目ID=" + channel.getId() + "]取消订阅", channel.queryChnlNav());
		return channel;
	}

	/**
	 * 设置/取消订阅
	 * 
	 */
	public boolean setSubscribe(MethodContext _oMethodContext) throws Exception {
		// Switches the subscribable flag on a channel or site; IsSubScribe defaults to true. The
		// target is resolved before the administrator check, so an invalid ID raises
		// ParameterError even for non-administrators.
		User loginUser = ContextHelper.getLoginUser();
		BaseChannel oSiteOrChannel = makeChannelOrSite(_oMethodContext);
		boolean bSubScribed = _oMethodContext.getValue("IsSubScribe", true);
		if (!loginUser.isAdministrator()) {
			throw new AuthError("栏目不可订阅！");
		} else {
			m_oSubscribeChannelMgr.setSubscribed(oSiteOrChannel, bSubScribed);
			return true;
		}
	}


	/**
	 * 设为转移：查询可转移的栏目-可转移的栏目,包含栏目全称
	 */
	public List<Map<String, Object>> queryPushableChnls(MethodContext methodContext) throws WCMException {
		// Keyword-searches open channels in open sites of the media type. It drops channels the
		// channel manager rejects for the PUSH action, then returns the first page as maps.
		User loginUser = ContextHelper.getLoginUser();
		//模糊匹配字段
		String nSearchValue = methodContext.getValue(Parameters.SEARCHVALUE);
		int mediaType = methodContext.getValue(Parameters.MEDIATYPE, 0);//媒体类型

		//模糊匹配栏目数据
		Channels channels = getchannelsByKeyWord(loginUser, nSearchValue, mediaType);
		// 去掉无权显示的栏目以及禁止转移、分发的栏目
		govChannelMgr.removeNotAllowPushAndDsb(channels, ChnlDocActionTypeEnum.PUSH);
		//翻页处理
		int length = methodContext.getPageSize();//每页条数
		if(length>channels.size()){
			length = channels.size();
		}
		return buildResult(channels, length);
	}

	/**
	 * 设为分发：查询可分发的栏目-可分发的栏目,包含栏目全称
	 */
	public List<Map<String, Object>> queryDistributableChnls(MethodContext methodContext) throws WCMException {
		// Same pipeline as queryPushableChnls, but the channel manager filters for the DISTRIBUTE
		// action.
		User loginUser = ContextHelper.getLoginUser();
		//模糊匹配字段
		String nSearchValue = methodContext.getValue(Parameters.SEARCHVALUE);
		int mediaType = methodContext.getValue(Parameters.MEDIATYPE, 0);//媒体类型

		//模糊匹配栏目数据
		Channels channels = getchannelsByKeyWord(loginUser, nSearchValue, mediaType);
		// 去掉无权显示的栏目以及禁止转移、分发的栏目
		govChannelMgr.removeNotAllowPushAndDsb(channels, ChnlDocActionTypeEnum.DISTRIBUTE);
		//翻页处理
		int length = methodContext.getPageSize();//每页条数
		if(length>channels.size()){
			length = channels.size();
		}
		return buildResult(channels, length);
	}

	/**
	 * 按栏目全称模糊查询栏目,去掉无权显示的栏目,包含栏目全称
	 */
	public List<Map<String, Object>> queryChnls(MethodContext oMethodContext) throws WCMException {
		// Same keyword search, but filtered by the user's visibility in the requested module
		// instead of push or distribute rules.
		User loginUser = ContextHelper.getLoginUser();
		//模糊匹配字段
		String nSearchValue = oMethodContext.getValue(Parameters.SEARCHVALUE);
		int mediaType = oMethodContext.getValue(Parameters.MEDIATYPE, 0);//媒体类型
		int moduleId = oMethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);

		//模糊匹配栏目数据
		Channels channels = getchannelsByKeyWord(loginUser, nSearchValue, mediaType);
		// 去掉无权显示的栏目
		removeNotVisible(loginUser, channels, moduleId);
		//翻页处理
		int length = oMethodContext.getPageSize();//每页条数
		if(length>channels.size()){
			length = channels.size();
		}
		return buildResult(channels, length);
	}

	/**
	 * 处理：转移、分发设置栏目时  显示搜索到的栏目相关信息
	 * @param channels
	 * @param length
	 * @return
	 * @throws WCMException 
	 */
	private List<Map<String, Object>> buildResult(Channels channels , int length) throws WCMException
	{
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(length);
		for(int i=0;i<length;i++){
			Channel channel = (Channel) channels.getAt(i);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("SiteID", channel.getSiteId());
			resultMap.put("ChannelID", channel.getId());
			resultMap.put("currChannel", channel.getName());//name
			resultMap.put("ChnlDesc", channel.queryChnlNav());//desc
			// Loads the owning site once per row to read its name.
			resultMap.put("currSite", channel.getSite().getName());//name
			resultList.add(resultMap);
		}
		return resultList;
	}

	/**
	 * 根据栏目名称，站点类型在 数据库中查询 符合条件的各栏目信息
	 * @param loginUser
	 * @param nSearchValue
	 * @param mediaType
	 * @return
	 * @throws WCMException 
	 */
	private Channels getchannelsByKeyWord(User loginUser, String nSearchValue, int mediaType) throws WCMException {
		// Restricts results to sites of the given media type with STATUS 0. Both values are bound
		// as parameters.
		WCMFilter mediaTypeFilter = new WCMFilter("WCMWEBSITE", "WCMWEBSITE.SITEID = WCMCHANNEL.SITEID AND WCMWEBSITE.MEDIATYPE = ? AND WCMWEBSITE.STATUS = ? ", "");
		mediaTypeFilter.addSearchValues(mediaType);
		mediaTypeFilter.addSearchValues(0);
		//根据名称  站点等进行搜索
		WCMFilter filter = new WCMFilter("WCMCHANNEL", " WCMCHANNEL.STATUS = ? AND CHNLDESC like ? ", "");
		filter.addSearchValues(0);
		filter.addSearchValues("%"+nSearchValue+"%");//name
		// Merging adds the site join, so a channel is returned only when both the channel and its
		// site match.
		filter.mergeWith(mediaTypeFilter);
		return Channels.openWCMObjs(loginUser, filter);
	}

	/**
	 * 根据栏目ID查询栏目的全称
	 * @param _oMethodContext 包含栏目ID
	 * @return  栏目ID与栏目全称
	 * @throws ParameterError
	 * @throws WCMException 
	 */
	public Map<String, Object> queryChnlDesc(MethodContext _oMethodContext) throws ParameterError, WCMException
	{
		// Throws ParameterError for an unknown ID, including an absent ID that defaults to 0.
		// Otherwise returns the requested ID with the channel's full navigation path.
		int nChannelID = _oMethodContext.getValue(Parameters.CHANNEL_ID,0);
		Channel channel = Channel.findById(nChannelID);
		if(channel == null){
			throw new ParameterError("传入参数无效,栏目ID[" + nChannelID + "]");
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String chnlDesc = channel.queryChnlNav();

		resultMap.put("ChannelID", nChannelID);
		resultMap.put("ChnlDesc", chnlDesc);
		return resultMap;
	}

	/**
	 * 根据多个栏目ID  返回多个栏目名称   -搜索页面
	 * @param methodContext
	 * @return
	 * @throws ParameterError
	 * @throws WCMException
	 */
	public List queryChnlDescs (MethodContext methodContext) throws ParameterError, WCMException {
		// Loads the channels named in ChannelIDS for the login user and lets the site manager
		// produce their descriptions.
		User loginUser = ContextHelper.getLoginUser();
		String channelIDs = methodContext.getValue(Parameters.CHANNEL_IDS);

		Channels channels = Channels.findByIds(loginUser, channelIDs);
		return m_oSiteMgr.getChannelDescs(channels);
	}

	///////////////////////////////////setview//////////////////////////////////////
	/**
	 * 设置视图
	 */
	public boolean setViewOfSiteOrChannel(MethodContext _oMethodContext) throws Exception {
		// Binds a metadata view to a channel or, failing that, a site. The target and the view are
		// both validated before the administrator check, so bad IDs raise ParameterError even for
		// non-administrators. A fresh employer manager is fetched from DreamFactory on each call.
		User loginUser = ContextHelper.getLoginUser();
		BaseChannel oSiteOrChannel = makeChannelOrSite(_oMethodContext);
		int nViewId = _oMethodContext.getValue("ViewId", ZERO);
		MetaView view = MetaView.findById(nViewId);
		if (view == null) {
			throw new ParameterError("指定的视图ID[" + nViewId + "]无效！");
		}
		if (!loginUser.isAdministrator()) {
			throw new AuthError("您不是管理员！");
		} else {
			IMetaViewEmployerMgr m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
			m_oMetaViewEmployerMgr.setViewOfEmployer(oSiteOrChannel, view);
			return true;
		}
	}

	/**
	 * 根据数据构造对象
	 */
	private BaseChannel makeChannelOrSite(MethodContext _oMethodContext) throws WCMException, ParameterError {
		int nChannelId = _oMethodContext.getValue(Parameters.CHANNEL_ID, ZERO);
		int nSiteId = _oMethodContext.getValue(Parameters.SITE_ID, ZERO);
		BaseChannel oSiteOrChannel = Channel.findById(nChannelId);
		if (oSiteOrChannel == null) {
			oSiteOrChannel = WebSite.findById(nSiteId);
		}
		if (oSiteOrChannel == null) {
			throw new ParameterError("指定的站点栏目无效!");
		}
		return oSiteOrChannel;
	}

	/**
	 * 去掉无权显示的栏目
	 */
	private void removeNotVisible(User _user, BaseObjs _oChannelOrSites, int moduleId) throws WCMException {
		if (_user.isAdministrator())
			return;
		for (int i = _oChannelOrSites.size() - 1; i >= ZERO; i--) {
			BaseChannel oChannelOrSite = (BaseChannel) _oChannelOrSites.getAt(i);
			if (!isVisible(_user, oChannelOrSite, moduleId)) {
				_oChannelOrSites.removeAt(i, false);
			}
		}
	}

	/**
	 * 判断站点和栏目是否能显示
	 */
	private boolean isVisible(User user, BaseChannel oChannelOrSite, int moduleId) throws WCMException {
		if (user.isAdministrator())
			return true;
		if (m_oAuthServer.hasRightOnModule(user, AuthConstants.WcmModule.getWcmModule(moduleId)))
			return true;
		return govChannelMgr.isVisible(user, oChannelOrSite);
	}

	/**
	 * 创建栏目的父结点
	 * 
	 */
	private BaseChannel makeParent(MethodContext _oMethodContext) throws WCMException, ParameterError {
		BaseChannel parent = null;
		int nParentChannelId = _oMethodContext.getValue("ParentChannelId", ZERO);
		if (nParentChannelId > ZERO) { // 获取栏目
			parent = Channel.findById(nParentChannelId);
			if (parent == null) {
				throw new ParameterError("指定的父栏目不存在！[ParentId=" + nParentChannelId + "]");
			}
		} else {
			int nSiteId = _oMethodContext.getValue("SiteId", ZERO);
			parent = WebSite.findById(nSiteId);
			if (parent == null) {
				throw new ParameterError("指定的站点不存在！[SiteId=" + nSiteId + "]");
			}
		}
		return parent;
	}

	///////////////////////////////////saveSite//////////////////////////////////////

	/**
	 * 获得本站点的超链接
	 */
	public String getSiteOrChannelPubUrl(MethodContext methodContext) throws WCMException, ParameterError {
		// Resolves the host object from the request and passes its own WCM type as the object type
		// for the publish element lookup.
		BaseChannel oSiteOrChannel = WCMAJAXServiceHelper.makeHost(methodContext);
		return getPubUrlById(oSiteOrChannel, oSiteOrChannel.getWCMType());
	}

	/**
	 * 保存站点
	 * @throws ParameterError 
	 * @throws WCMException 
	 */
	public WebSite saveSite(MethodContext methodContext) throws Exception {
		// Creates the site when SITEID is 0, otherwise edits it. Rights are checked first, then
		// the request values are copied and validated, then the site is saved with its default
		// roles, optional view and classification, and finally the change is logged.
		User loginUser = ContextHelper.getLoginUser();
		int mediaType = methodContext.getValue(Parameters.MEDIATYPE, 0);
		int siteId = methodContext.getValue(Parameters.SITE_ID, 0);
		int classificationId = methodContext.getValue(Parameters.CLASSIFICATIONID, 0);
		int viewInfoId = methodContext.getValue("VIEWINFOID", 0);
		MetaView metaView = MetaView.findById(viewInfoId);

		WebSite site;
		if (siteId == 0) {
			// New sites are given type 4 before the request properties are applied.
			site = new WebSite();
			site.setType(4);
			// For the website media type this builds "webmgmt" + ".website" + ".create", giving
			// "webmgmt.website.create".
			String sOprKey = buildOprKey(buildOprRoot(mediaType), "website", ".create");
			// Creating needs the right at module level. Modifying an existing site, further down,
			// also accepts the same right held on the site itself.
			if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),sOprKey )) {
				// No site exists yet, so the authorization failure is logged against a blank
				// instance.
				LogAuthUtil.logAuthError(WebSite.createNewInstance(), sOprKey);
				throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
			}
		} else {
			site = WebSite.findById(siteId);
			if (site == null) {
				throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.fail.find.site"));
			}
			String sOprKey = buildOprKey(buildOprRoot(mediaType), "website", ".modify");
			if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprKey) &&!m_oAuthServer.hasRight(loginUser, site, sOprKey)) {
				LogAuthUtil.logAuthError(site, sOprKey);
				throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
			}
			// Runs before any request values are copied, so an exception here stops the save
			// before the site object is changed.
			site.validCanEditAndLock(loginUser);
		}

		String[] pLogicFields = { "SITEID" };
		// The returned object replaces site, and every later step works on it.
		site = (WebSite) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, site, pLogicFields);

		String dataPath = methodContext.getValue("DATAPATH");
		
		//如果已经有存在的伪目录的话要保存失败
		if(existSiteDataPath(site,dataPath)){
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.duplicate.sitedatapath"));
		}	

		String outlinetemplate = methodContext.getValue("OUTLINETEMPLATE");
		String chnloutlinetemp = methodContext.getValue("CHNLOUTLINETEMP");
		String detailtemplate  = methodContext.getValue("DETAILTEMPLATE");
		// All three template parameters must be non-empty. The check happens before saving, so a
		// missing one aborts without writing.
		validateTemplate(outlinetemplate, chnloutlinetemp, detailtemplate);

		// Default roles are requested after every save, for both new and edited sites.
		m_oSiteMgr.saveSite(site);
		m_oSiteRoleMgr.createDefaultRolesOnSite(site);
		// A view is bound only when VIEWINFOID matched a MetaView. The default 0 or an unknown ID
		// skips this step.
		if (metaView != null) {
			MetaViewEmployerMgr metaViewEmployerMgr = new MetaViewEmployerMgr();
			metaViewEmployerMgr.setViewOfEmployer(site, metaView);
		}

		// 保存分类法，假定每个站点只有一个分类法。
		ClassificationObj oldClassObj = oGovClassifcationMgr.findClassificationObjBySite(site);
		if (oldClassObj == null) {
			saveClassficationObj(classificationId, WebSite.OBJ_TYPE, site.getId());
		} else if (oldClassObj.getClassificationId() != classificationId) {
			updateClassficationObj(oldClassObj.getClassificationObjId(), classificationId, WebSite.OBJ_TYPE, site.getId());
		}
		
		// siteId still holds the request value, so 0 here means this call created the site.
		if (siteId == 0) {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "新建站点", "新建了站点[" + site.getName() + "][站点ID=" + site.getId() + "]", site.getName());
		} else {
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "修改站点", "修改了站点[" + site.getName() + "][站点ID=" + site.getId() + "]", site.getName());
		}

		return site;
	}

	/**
	 * 判断是否存在站点目录相同的站点
	 * @param site
	 * @param dataPath
	 * @return
	 * @throws WCMException
	 */
	private boolean existSiteDataPath(WebSite site, String dataPath) throws WCMException {
		// Reports a clash when the site manager finds any site for this site and data path.
		WebSites webSites = m_oSiteMgr.querySitesByDatePath(site, dataPath);
		return !webSites.isEmpty();
	}

	/**
	 * 校验三种模板参数均不为空
	 * @param outlineTemplate
	 * @param chnlOutlineTemplate
	 * @param detailTemplate
	 * @throws ParameterError 
	 */
	private void validateTemplate(String outlineTemplate,
			String chnlOutlineTemplate, String detailTemplate) throws ParameterError {
		// Checks run in this order, so only the first missing template is reported.
		if (CMyString.isEmpty(outlineTemplate))
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.no.param.outlinetemplate"));
		if (CMyString.isEmpty(chnlOutlineTemplate))
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.no.param.chnloutlinetemp"));
		if (CMyString.isEmpty(detailTemplate))
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.no.param.detailtemplate"));
	}

	/**
	 * 保存ClassificationObj
	 * 
	 * @param classificationId
	 * @param objType
	 * @param objId
	 * @throws WCMException
	 */
	private void saveClassficationObj(int classificationId, int objType, int objId) throws WCMException {
		// Creates a new classification link with ID 0, pointing the classification at the object's
		// type and ID, and saves it as the login user.
		ClassificationObj classificationObj = ClassificationObj.createNewInstance();
		classificationObj.setClassificationObjId(0);
		classificationObj.setClassificationId(classificationId);
		classificationObj.setObjType(objType);
		classificationObj.setObjId(objId);
		classificationObj.save(ContextHelper.getLoginUser());
	}

	/**
	 * 更新ClassificationObj
	 * 
	 * @param classificationObjId
	 * @param classificationId
	 * @param objType
	 * @param objId
	 * @throws WCMException
	 */
	private void updateClassficationObj(int classificationObjId, int classificationId, int objType, int objId) throws WCMException {
		// Callers pass the ID of a record they have just found, so the lookup is expected to
		// succeed. The record is then repointed and saved.
		ClassificationObj classificationObj = ClassificationObj.findById(classificationObjId);
		classificationObj.setClassificationId(classificationId);
		classificationObj.setObjType(objType);
		classificationObj.setObjId(objId);
		classificationObj.save(ContextHelper.getLoginUser());
	}

	///////////////////////////////////querySites//////////////////////////////////////
	/**
	 * 在后台展示站点，根据站点名称高级查询站点
	 */
	public WebSites querySites(MethodContext methodContext) throws Exception {
		// The containsChildren flag is written to the JSON output as CHILDREN. Sites with status 0
		// in the chosen classification are listed and then filtered by visibility in the requested
		// module.
		boolean containsChildren = methodContext.getValue(Parameters.CONTAINS_CHILDREN, false);
		int classificationId = methodContext.getValue(Parameters.CLASSIFICATIONID, ZERO);
		int moduleId = methodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);

		WCMJSONHelper.setJSONSpecial("CHILDREN", String.valueOf(containsChildren));
		WebSites webSites = querySites(methodContext, 0, classificationId);
		removeNotVisible(ContextHelper.getLoginUser(), webSites, moduleId);
		return webSites;
	}

	public WebSites querySitesInRecycleBin(MethodContext oMethodContext) throws Exception {
		// Status -1 and classification 0 select the recycle-bin listing. Visibility filtering is
		// the same as in the normal listing.
		WebSites webSites = querySites(oMethodContext, -1, ZERO);
		int moduleId = oMethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		removeNotVisible(ContextHelper.getLoginUser(), webSites, moduleId);
		return webSites;
	}

	public WebSites querySitesOnEditorCenter(MethodContext methodContext) throws Exception {
		// Always filters against the editor-center module. Any MODULEID parameter is not read
		// here.
		WebSites webSites = querySites(methodContext, 0, ZERO);
		removeNotVisible(ContextHelper.getLoginUser(), webSites, AuthConstants.WcmModule.EDITORCENTER.value);
		return webSites;
	}

	public WebSite findSimpleSiteById(MethodContext methodContext) throws WCMException{
		// Returns the raw lookup with no visibility check, which is null when the site does not
		// exist.
		int siteId = methodContext.getValue(Parameters.SITE_ID,0);
		WebSite webSite = WebSite.findById(siteId);
		return webSite;
	}

	///////////////////////////////////findSiteById//////////////////////////////////////
	public WebSite findSiteById(MethodContext _oMethodContext) throws Exception {
		ContextHelper.getLoginUser();
		int siteId = _oMethodContext.getValue(Parameters.SITE_ID, ZERO);
		int moduleId = _oMethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);

		// The lookup result is checked for visibility before being returned.
		WebSite webSite = WebSite.findById(siteId);
		
		WCMJSONHelper.setJSONSpecial("HasChildren", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("VIEWINFOID", Boolean.TRUE.toString());

		// A site the user may not see is replaced by a blank instance, so the log entry and the
		// response carry that blank object's ID and name.
		if (!isVisible(ContextHelper.getLoginUser(), webSite, moduleId)) {
			webSite = WebSite.createNewInstance();
		}
		
		// These flags ask the JSON output to include the template, data path, web HTTP and MPID
		// fields of the returned site.
		WCMJSONHelper.setJSONSpecial("OUTLINETEMP", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("DETAILTEMP", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("CHNLTEMPLATE", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("DATAPATH", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("WEBHTTP", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("MPID", Boolean.TRUE.toString());
		
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查找站点", "查找结果[站点ID=" + webSite.getId() + "][站点名称=" + webSite.getName() + "]","");
		return webSite;
	}

	///////////////////////////////////RemoveSites//////////////////////////////////////
	/**
	 * 删除站点
	 * 
	 */
	public Reports removeSites(MethodContext oMethodContext) throws Exception {
		// Moves the sites listed in SITEIDS to the recycle bin. Non-administrators get one failure
		// report per site. Administrators must pass the password check before each deletion, and
		// the names and IDs of removed sites are logged together at the end.
		User loginUser = ContextHelper.getLoginUser();
		String siteIds = oMethodContext.getValue(Parameters.SITEIDS);
		// The password arrives Base64-encoded; showNull turns an absent value into a string before
		// decoding.
		String password = Base64Util.decode(CMyString.showNull(oMethodContext.getValue("PASSWORD")));
		IDSUserServices idsUserServices = new IDSUserServices();
		WebSites sites = WebSites.findByIds(loginUser, siteIds);
		Reports reports = new Reports("删除站点");
		String siteNames = "";
		String sitesIds = "";
		int nSize = sites.size();
		for (int i = 0; i < nSize; i++) {

			WebSite site = (WebSite) sites.getAt(i);
			if (site != null) {
				if (!loginUser.isAdministrator()) {
					reports.addFailedReport(I18NMessageProperties.get("no.right.to.operate"), null);
				} else {
					// The password is verified again for every site. A failure throws BizError and
					// aborts the call, while sites deleted in earlier iterations stay deleted.
					if (!"0".equals(idsUserServices.userQueryService(loginUser.getName(), password))) {
						throw new BizError("密码验证失败！");
					}
					// The success report is added before the delete call, so if delete throws, the
					// exception propagates with that report already recorded.
					reports.addSucessedReport(I18NMessageProperties.get("SiteServiceProvider.success.remove.site", site.getName()));
					// false here, against true in eraseSites, distinguishes a recycle-bin delete
					// from permanent erasure.
					m_oChannelMgr.delete(site, false);

					siteNames += site.getName() + ",";
					sitesIds += site.getId() + ",";
				}
			}
		}
		// Strips the trailing comma. Example: "A,B," becomes "A,B".
		if (!siteNames.isEmpty()) {
			siteNames = siteNames.substring(0, siteNames.length() - 1);
		}
		if (!sitesIds.isEmpty()) {
			sitesIds = sitesIds.substring(0, sitesIds.length() - 1);
		}
		// Logged even when nothing was removed, in which case both lists are empty.
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "删除站点", "删除了站点[" + siteNames + "][站点ID=" + sitesIds + "]", "");

		return reports;
	}

	///////////////////////////////////EraseSites//////////////////////////////////////
	/**
	 * 彻底删除站点
	 * 
	 */
	public Reports eraseSites(MethodContext methodContext) throws Exception {
		// Permanently deletes the sites listed in SITEIDS, with the same administrator and
		// per-site password checks as removeSites. After each deletion it also removes the site's
		// classification records, copyable groups and extended attributes, and logs one entry per
		// site.
		User loginUser = ContextHelper.getLoginUser();
		String siteIds = methodContext.getValue(Parameters.SITEIDS);
		String password = Base64Util.decode(CMyString.showNull(methodContext.getValue("PASSWORD")));
		IDSUserServices idsUserServices = new IDSUserServices();
		WebSites sites = WebSites.findByIds(loginUser, siteIds);
		Reports reports = new Reports("彻底删除回收站站点");
		for (int i = 0; i < sites.size(); i++) {
			WebSite site = (WebSite) sites.getAt(i);
			if (site != null) {
				if (!loginUser.isAdministrator()) {
					reports.addFailedReport(I18NMessageProperties.get("SiteServiceProvider.fail.erase.site"), null);
				} else {
					if (!"0".equals(idsUserServices.userQueryService(loginUser.getName(), password))) {
						throw new BizError("密码验证失败！");
					}
					reports.addSucessedReport(I18NMessageProperties.get("SiteServiceProvider.success.erase.site", site.getName()));
					m_oChannelMgr.delete(site, true);
					// 删除分类法对象
					WCMFilter filter = new WCMFilter("", "OBJTYPE = ? AND OBJID=?", "", "");
					filter.addSearchValues(103);
					filter.addSearchValues(site.getId());
					ClassificationObjs classificationObjs = ClassificationObjs.openWCMObjs(loginUser, filter);
					for (int j = 0; j < classificationObjs.size(); j++) {
						ClassificationObj classificationObj = (ClassificationObj) classificationObjs.getAt(j);
						classificationObj.delete();
					}
					// 删除可授权转移的用户组
					CopyableGroups copyableGroups = oGovCopyableGroupMgr.queryCopyableGroups(site);
					// Removes every copyable group that belongs to the erased site.
					copyableGroups.removeAll(true);
					// 删除高级属性AndMPId
					ExtAttributes attributes = govExtAttributeMgr.findExtAttributeByObj(site);
					// Removes all of the site's extended attributes, the MPID entry among them.
					attributes.removeAll(true);
					SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "彻底删除站点", "彻底删除了站点[" + site.getName() + "][站点ID=" + site.getId() + "]", site.getName());

				}
			}
		}return reports;
	}

	///////////////////////////////////RestoreSites//////////////////////////////////////
	/**
	 * 还原站点
	 * 
	 */
	public Reports restoreSites(MethodContext oMethodContext) throws Exception {
		// Restores the sites listed in SITEIDS from the recycle bin, under the same administrator
		// and per-site password rules. Here the success report and the log entry are written only
		// after restore returns.
		User loginUser = ContextHelper.getLoginUser();
		String siteIds = oMethodContext.getValue(Parameters.SITEIDS);
		String password = Base64Util.decode(CMyString.showNull(oMethodContext.getValue("PASSWORD")));
		IDSUserServices idsUserServices = new IDSUserServices();
		WebSites sites = WebSites.findByIds(loginUser, siteIds);
		Reports reports = new Reports("回收站中还原站点");
		for (int i = 0; i < sites.size(); i++) {
			WebSite site = (WebSite) sites.getAt(i);
			if (site != null) {
				if (!loginUser.isAdministrator()) {
					reports.addFailedReport(I18NMessageProperties.get("SiteServiceProvider.fail.restore.site"), null);
				} else {
					if (!"0".equals(idsUserServices.userQueryService(loginUser.getName(), password))) {
						throw new BizError("密码验证失败！");
					}
					m_oChannelMgr.restore(site);
					reports.addSucessedReport(I18NMessageProperties.get("SiteServiceProvider.success.restore.site", site.getName()));
					SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "还原站点", "还原了站点[" + site.getName() + "][站点ID=" + site.getId() + "]", site.getName());
				}
			}
		}
		return reports;
	}

	///////////////////////////////////getPubUrlById//////////////////////////////////////
    /**
     * 根据站点或栏目得到发布链接，链接型栏目返回其链接地址
     *
     */
    private String getPubUrlById(BaseChannel oSiteOrChannel, int objType) throws WCMException {
	    // Link channels return their own link URL. Otherwise the result is the element's absolute
	    // HTTP path followed by the default outline template's file name and extension. Example:
	    // path "/news/" with output name "index" and extension "html" gives "/news/index.html". An
	    // empty string is returned when no element or template is found.
	    PublishPathCompass compass = new PublishPathCompass();

		String resultUrl = "";
		try {
			// isSite is tested first, so the cast to Channel only happens for non-site objects.
			if (!oSiteOrChannel.isSite() && ((Channel)oSiteOrChannel).isLink()) {
                resultUrl = ((Channel)oSiteOrChannel).getLinkUrl();
				return resultUrl;
			}
			int nObjId = oSiteOrChannel.getId();
			IPublishElement element = PublishElementFactory.lookupElement(objType, nObjId);
			if (element != null) {
				String sPath = compass.getAbsoluteHttpPath(element);
				Template template = templateEmployMgr.getDefaultOutlineTemplate((IPublishFolder) element);
				if (template != null) {
					resultUrl = sPath + template.getOutputFileName() + "." + template.getOutputFileExt();
				}
				return resultUrl;
			}
			return resultUrl;
		} finally {
			// The finally block clears the compass on every return path, including the early
			// return for link channels and any exception.
			compass.clear();
		}
	}

	///////////////////////////////////exportSites//////////////////////////////////////
	/**
	 * 导出站点
	 * 
	 */
	public ApiResult exportSites(MethodContext _MethodContext) throws Throwable {
		// Every requested site is checked for the export right before anything is exported. The
		// first site that fails throws AuthError, so nothing is exported at all.
		User loginUser = ContextHelper.getLoginUser();
		WebSites sites = WebSites.findByIds(loginUser, _MethodContext.getValue("SiteIds"));
		int moduleId = _MethodContext.getValue(Parameters.MODULEID, AuthConstants.WcmModule.EDITORCENTER.value);
		for (int i = 0; i < sites.size(); i++) {
			WebSite webSite = (WebSite) sites.getAt(i);
			// The right key depends on each site's own media type, so sites of different media
			// types are checked against different keys.
			String oprKey = buildOprKey(buildOprRoot(webSite.getMediaType()), "website", ".export");
			if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey) && !m_oAuthServer.hasRight(loginUser, webSite, oprKey)) {
				LogAuthUtil.logAuthError(webSite, oprKey);
				throw new AuthError(I18NMessageProperties.get("no.right.to.export", webSite.getName()));
			}
		}
		// Sites the user may not see are dropped after the rights check. The export and the log
		// then cover only the remaining sites.
		removeNotVisible(loginUser, sites, moduleId);
		ChannelExporter exporter = (ChannelExporter) DreamFactory.createObjectById("ChannelExporter");
		_MethodContext.setContentTypeIsHTML();
		// The exporter returns a path, and the download address is that path prefixed by the WCM
		// URL and the configured export directory.
		String path = exporter.export(sites, true, true);
		String urlPrefix = WCMServiceHelper.getWCMURL() + ApplicationProperties.get(EXPORT_PATH);
		String siteNames = "";
		String siteIds = "";
		for (int i = 0; i < sites.size(); i++) {
			WebSite site = (WebSite) sites.getAt(i);
			siteNames += site.getName() + ",";
			siteIds += site.getId() + ",";
		}
		if (!siteNames.isEmpty()) {
			siteNames = siteNames.substring(0, siteNames.length() - 1);
		}
		if (!siteIds.isEmpty()) {
			siteIds = siteIds.substring(0, siteIds.length() - 1);
		}
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "导出站点", "导出了站点[" + siteNames + "][站点ID=" + siteIds + "]", "");

		return new ApiResult().data(urlPrefix + path);
	}

	///////////////////////////////////importSites//////////////////////////////////////
	public ApiResult importSites(MethodContext _MethodContext) throws Throwable {
		// Imports sites from an uploaded file after the file name is validated and the media
		// type's import right is checked. Every ID the import reports is tagged with the requested
		// classification.
		User loginUser = ContextHelper.getLoginUser();
		int mediaType = _MethodContext.getValue(Parameters.MEDIATYPE, 0);

		String sImportFile = _MethodContext.getValue("FileName");

		WCMAJAXServiceHelper.validateFile(sImportFile);

		String oprKey = buildOprKey(buildOprRoot(mediaType), "website", ".import");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey ) && !m_oAuthServer.hasRight(loginUser, oprKey)) {
			LogAuthUtil.logAuthError(WebSite.createNewInstance(), oprKey);
			throw new AuthError(I18NMessageProperties.get("no.right.to.operate"));
		}
		int classificationId = _MethodContext.getValue(Parameters.CLASSIFICATIONID, 0);
		// The classification may be null. It is used only to put a name in the log message.
		Classification classification = Classification.findById(classificationId);
		try {
			Reports reports = importer.importFromFile(sImportFile, null, null);
			int[] ids = reports.getResultIds();
			String siteNames = "";
			String siteIds = "";
			// Every returned ID gets a classification record and joins the ID list. A name is
			// added only when the ID is positive and the site can be loaded.
			for (int id : ids) {
				saveClassficationObj(classificationId, WebSite.OBJ_TYPE, id);
				siteIds += id + ",";
				WebSite webSite = WebSite.findById(id);
				if (webSite != null && id > 0) {
					siteNames += webSite.getName() + ",";
				}
			}
			if (!siteIds.isEmpty()) {
				siteIds = siteIds.substring(0, siteIds.length() - 1);
			}
			if (!siteNames.isEmpty()) {
				siteNames = siteNames.substring(0, siteNames.length() - 1);
			}
			SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "导入站点", "向[" + (classification == null ? "" : classification.getName()) + "][分类ID=" + classificationId + "]中导入了站点[" + siteNames + "][站点IDs=" + siteIds + "]", "");
			return new ApiResult().data(reports);
		} catch (WCMException e) {
			// Any WCMException raised during import or tagging is replaced by a new WCMException
			// that carries only a localized message.
			throw new WCMException(I18NMessageProperties.get("SiteServiceProvider.fail.import.website"));
		}
	}

	///////////////////////////////////createFrom//////////////////////////////////////
	/**
	 * 以站点为模版创建站点
	 * 
	 */
	public ApiResult createFrom(MethodContext _MethodContext) throws Throwable {
		// Clones a site by exporting it and importing the result. Each copy is tagged with the
		// source's classification and has its channel outline template pointed at the copy's own
		// template where one exists.
		User loginUser = ContextHelper.getLoginUser();
		int nSrcSiteId = _MethodContext.getValue("SrcSiteId", 0);
		int mediaType = _MethodContext.getValue(Parameters.MEDIATYPE, 0);
		WebSite srcSite = WebSite.findById(nSrcSiteId);
		if (srcSite == null) {
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.fail.find.website", nSrcSiteId));
		}
		String oprKey = buildOprKey(buildOprRoot(mediaType), "website", ".createfrom");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),oprKey ) && !m_oAuthServer.hasRight(loginUser, oprKey)) {
			LogAuthUtil.logAuthError(WebSite.createNewInstance(), oprKey);
			throw new AuthError(I18NMessageProperties.get("SiteServiceProvider.no.right.createfrom.website"));
		}
		// 查找源建站点的分类法ID
		ClassificationObj classificationObj = oGovClassifcationMgr.findClassificationObjBySite(srcSite);
		// The source must have a classification record, because the copies reuse its
		// classification ID.
		if (classificationObj == null) {
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.fail.find.ClassificationObj", nSrcSiteId));
		}
		// 导出导入
		boolean containsRelated = true;
		// Only the exact value "0" switches related content off. An absent or any other value
		// keeps it on.
		if ("0".equals(_MethodContext.getValue("ContainsRelated"))) {
			containsRelated = false;
		}
		ChannelExporter exporter = (ChannelExporter) DreamFactory.createObjectById("ChannelExporter");
		ChannelImporter importer = (ChannelImporter) DreamFactory.createObjectById("ChannelImporter");
		// Local exporter and importer objects from DreamFactory are used here; the field importer
		// is not used for this step.
		String sXmlFile = exporter.export(srcSite, true, containsRelated);
		Reports reports = importer.importFromFile(sXmlFile, null, null);
		reports.setTitle(I18NMessageProperties.get("SiteServiceProvider.createfrom.website"));
		int[] aSiteIds = reports.getResultIds();
		for (int id : aSiteIds) {
			saveClassficationObj(classificationObj.getClassificationId(), WebSite.OBJ_TYPE, id);

			// 查找新站点对应的栏目模板，如果已经存在使用它，如果不存在使用源站点对应的栏目模板
			WebSite newWebSite = WebSite.findById(id);
			// The template fix is attempted, and the clone logged, only when the copy carries a
			// non-zero channel outline template.
			if (newWebSite != null && newWebSite.getChnlOutlineTemp() != 0) {
				Template template = getNewChnlTemplateByWebsite(newWebSite, srcSite);
				if (template != null) {
					newWebSite.setChnlOutlineTemp(template.getId());
					newWebSite.save(loginUser);
				}
				SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "创建类似站点", "创建了与站点[" + srcSite.getName() + "][站点ID=" + srcSite.getId() + "]类似的站点[" + newWebSite.getName() + "][站点ID=" + newWebSite.getId() + "]", "");
			}

		}

		Report report = null;
		// The first success report is retitled with the first new site. When there is none, the
		// first failure report receives the failure title instead.
		List result = reports.getSucessedReporter();
		if (!result.isEmpty()) {
			report = (Report) result.get(0);
			report.setRportTitle(I18NMessageProperties.get("SiteServiceProvider.success.create.website", WebSite.findById(aSiteIds[0])));
		} else {
			report = reports.getFailedReporterAt(0);
			report.setRportTitle(I18NMessageProperties.get("SiteServiceProvider.fail.create.website"));
		}
		return new ApiResult().data(reports);
	}

	/**以站点为模版创建站点时 获取新站点对应的栏目模板
	 * @param newWebSite
	 * @param srcSite
	 * @return
	 * @throws WCMException
	 */
	private Template getNewChnlTemplateByWebsite(WebSite newWebSite, WebSite srcSite) throws WCMException {
		// Finds, in the new site's folder, an outline template with the same name as the source
		// site's channel outline template. Returns null when the source template is missing or no
		// such template exists in the new site.
		Template template = Template.findById(srcSite.getChnlOutlineTemp());
		Templates templates = null;
		if (template != null) {
			WCMFilter wcmFilter = new WCMFilter("WCMTEMPLATE", " TEMPTYPE = ? AND FOLDERTYPE = ? AND FOLDERID = ? AND TEMPNAME = ? ", "");
			wcmFilter.addSearchValues(TempTypeEnum.OUTLINETEMPLATE.value);
			wcmFilter.addSearchValues(newWebSite.getWCMType());
			wcmFilter.addSearchValues(newWebSite.getId());
			wcmFilter.addSearchValues(template.getName());
			templates = Templates.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
		} else {
			// An empty collection stands in when the source has no template, so the final
			// expression yields null.
			templates = Templates.createNewInstance(ContextHelper.getLoginUser());
		}
		return templates.isEmpty() ? null : (Template) templates.getAt(0);
	}

	///////////////////////////////////findSiteExtById//////////////////////////////////////
	/**
	 * 获取站点扩展属性
	 * 
	 */
	public ApiResult findSiteExtById(MethodContext _methodContext) throws Exception {
		// Requires the site to exist, then returns the site manager's extension data for it.
		int siteId = _methodContext.getValue(Parameters.SITE_ID, 0);
		ContextHelper.getLoginUser();
		WebSite webSite = WebSite.findById(siteId);
		if (webSite == null) {
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.fail.find.website", siteId));
		}
		return new ApiResult().data(m_oSiteMgr.findExtByBaseChannel(webSite));
	}

	///////////////////////////////////saveExt//////////////////////////////////////
	/**
	 * 保存站点高级属性
	 * 
	 */
	public ApiResult saveExt(MethodContext methodContext) throws Exception {
		// Requires the site and the siteext save right, at module or site level. It then writes
		// ATTRIBUTE and the request values, saves the site, updates its publish configuration,
		// copyable groups and MPID in that order, and logs the change.
		User loginUser = ContextHelper.getLoginUser();
		int siteId = methodContext.getValue(Parameters.SITE_ID, 0);
		WebSite webSite = WebSite.findById(siteId);
		if (webSite == null) {
			throw new ParameterError(I18NMessageProperties.get("SiteServiceProvider.fail.find.website", siteId));
		}
		String oprKey = buildOprKey(buildOprRoot(webSite.getMediaType()), "siteext", ".save");
		if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey ) && !m_oAuthServer.hasRight(loginUser, webSite, oprKey)) {
			LogAuthUtil.logAuthError(webSite, oprKey);
			throw new AuthError(I18NMessageProperties.get("SiteServiceProvider.no.right.saveExt.website"));
		}
		// ATTRIBUTE is built from PUBLISHLIMIT and PUBSTARTDATE before the other request values
		// are copied onto the site.
		webSite.setProperty("ATTRIBUTE", getAttribute(methodContext));
		WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, webSite, new String[] { "SITEID" });
		webSite.save(loginUser);
		doWithPubConfig(loginUser, methodContext, webSite);
		// 可授权转移的用户组
		String pushableGroups = methodContext.getValue(Parameters.PUSHABLEGROUPS);
		// The raw PUSHABLEGROUPS string is handed to the group manager as is.
		oGovCopyableGroupMgr.saveCopyableGroups(webSite, pushableGroups);
		// 保存MPID
		String mpId = methodContext.getValue(Parameters.MPID);
		saveExtAttribute(webSite, mpId);
		SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "修改高级属性", "修改了站点[" + webSite.getName() + "][站点ID=" + webSite.getId() + "]的高级属性", webSite.getName());
		return new ApiResult();
	}

	/**
	 * 保存站点的MPId
	 * 
	 * @param webSite
	 * @param mpId
	 * @throws WCMException
	 */
	private void saveExtAttribute(WebSite webSite, String mpId) throws WCMException {
		// Handles the four MPID cases: no record and no value writes nothing; no record and a
		// value creates one; a record and no value deletes it; a record and a value overwrites it.
		User loginUser = ContextHelper.getLoginUser();
		ExtAttribute extAttribute = govExtAttributeMgr.findExtAttributeByObjAndName(webSite, "MPID");
		if (extAttribute == null) {
			extAttribute = ExtAttribute.createNewInstance();
		} else if (CMyString.isEmpty(mpId)) {
			extAttribute.delete(loginUser);
			return;
		}
		if (!CMyString.isEmpty(mpId)) {
			extAttribute.setObjId(webSite.getId());
			extAttribute.setObjType(webSite.getWCMType());
			extAttribute.setAttributeName("MPID");
			extAttribute.setAttributeValue(mpId);
			extAttribute.save(loginUser);
		}
	}

	/**
	 * doWithPubConfig 保存站点的发布配置
	 * 
	 * @param loginUser
	 * @param _methodContext
	 * @param webSite
	 * @throws WCMException
	 */
	private void doWithPubConfig(User loginUser, MethodContext _methodContext, WebSite webSite) throws WCMException, ParameterError {
		// The site must have a publish element, otherwise ParameterError is thrown. Only folder
		// elements get a configuration written; for other elements the method does nothing.
		IPublishElement iPublishElement = PublishElementFactory.lookupElement(WebSite.OBJ_TYPE, webSite.getId());
		if (iPublishElement == null)
			throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.fail.find.IPublishElement"));
		if (iPublishElement.isFolder()) {
			WCMFolderPublishConfig config = new WCMFolderPublishConfig((IPublishFolder) iPublishElement);
			WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _methodContext, config, new String[]{});
			// Touched only when either status parameter is present. Custom statuses count as
			// defined when STATUSESCANDOPUB is non-empty or StatusIdAfterModify is present.
			if (_methodContext.containsParameter(Parameters.STATUSESCANDOPUB) || _methodContext.containsParameter("StatusIdAfterModify")) {
				config.setDefineStatus(!CMyString.isEmpty(_methodContext.getValue(Parameters.STATUSESCANDOPUB)) || _methodContext.containsParameter("StatusIdAfterModify"));
			}
			// RDSCHDMODE sets the schedule mode, and a value of 0 marks the schedule as not
			// user-defined.
			if (_methodContext.containsParameter("RDSCHDMODE")) {
				config.setScheduleMode(_methodContext.getValue("RDSCHDMODE", 0));
				config.setDefineSchedule(_methodContext.getValue("RDSCHDMODE", 0) != 0);
			}
			// Extra templates are appended to the site's outline template. Example:
			// OUTLINETEMPLATE "12" and OTHERTEMPLATES "15,16" give "12,15,16".
			if(_methodContext.containsParameter("OTHERTEMPLATES")){
		          String otherTemplates=webSite.getPropertyAsString("OUTLINETEMPLATE");
		          otherTemplates = otherTemplates+","+_methodContext.getValue("OTHERTEMPLATES");		          
		          config.setOutlineTemplateId(otherTemplates); 
		        }
			// The edit check runs only after the configuration has been filled, and immediately
			// before it is saved.
			config.canEdit(loginUser);
			config.save(loginUser);
		}
	}

	/**
	 * Builds the ATTRIBUTE string. With PUBLISHLIMIT=1 and PUBSTARTDATE=X the result is
	 * "PUBLISHLIMIT=1&PUBSTARTDATE=X". Any other limit produces "PUBLISHLIMIT=&PUBSTARTDATE=" and
	 * the start date is ignored.
	 */
	private String getAttribute(MethodContext _methodContext) {
		StringBuilder attribute = new StringBuilder("PUBLISHLIMIT=");
		int oPublishLimit = _methodContext.getValue("PUBLISHLIMIT", ZERO);
		String pubStartDate = "";
		if (oPublishLimit == 1) {
			attribute.append(oPublishLimit);
			pubStartDate = _methodContext.getValue("PUBSTARTDATE");
		}
		attribute.append("&").append("PUBSTARTDATE").append("=").append(pubStartDate);
		return attribute.toString();
	}

	//////////////////////////////whetherOpenData////////////////////////////
	/**
	 * 返回栏目，并附带其开放数据视图ID与增加页路径
	 * 
	 */
	public ApiResult whetherOpenData(MethodContext methodContext) throws WCMException {
		// ChannelID is parsed with Integer.parseInt, so an absent or non-numeric value throws
		// NumberFormatException instead of defaulting to 0.
		int channelID = Integer.parseInt(methodContext.getValue(Parameters.CHANNEL_ID));
		Channel channel = Channel.findById(channelID);

		insertProperty(channel, channelID);
		return new ApiResult().data(channel);
	}

	///////////////////////////////findChannelByUrl////////////////////////////
	/**
	 * 根据URL查找对应的站点或栏目
	 * 
	 * @throws ParameterError
	 *             URL：当前的URL地址 SITEID：URL是否为站点发布路径（只能是站点发布路径）
	 * 
	 */
	public BaseObj findChannelByUrl(MethodContext methodContext) throws WCMException, ParameterError {
		// With a positive SITEID, the URL must start with that site's root domain. The rest of the
		// URL is walked as a channel path, and null is returned when the prefix does not match.
		// Without a site, URLParser resolves the whole URL.
		String url = methodContext.getValue(Parameters.URL);
		int siteId = methodContext.getValue(Parameters.SITE_ID, ZERO);
		BaseObj baseObj = null;
		URLParser urlParser = new URLParser();
		if (siteId > ZERO) {
			WebSite webSite = WebSite.findById(siteId);
			if (webSite == null) {
				throw new ParameterError("传入站点参数错误");
			}
			FolderPublishConfig folderPublishConfig = FolderPublishConfig.findOf(webSite.getWCMType(), webSite.getId());
			String rootDomain = folderPublishConfig.getRootDomain();
			if (url.startsWith(rootDomain)) {
				String dataPath = url.substring(rootDomain.length());
				baseObj = getbaseChannelByPath(webSite, dataPath);
			}
		} else {
			baseObj = urlParser.parse(url);
		}
		return baseObj;
	}

	/**
	 * Walks the slash-separated segments from the site downwards, skipping empty ones. It stops at
	 * the first segment containing a dot, read as a file name, or at the first segment with no
	 * matching channel, and returns the deepest match so far. Example: "/news/local/index.html"
	 * resolves news, then local, then stops.
	 */
	private BaseChannel getbaseChannelByPath(WebSite webSite, String dataPath) throws WCMException {
		URLParser urlParser = new URLParser();
		String[] channlePaths = CMyString.split(dataPath, "/");
		BaseChannel baseChannel = webSite;
		for (String path : channlePaths) {
			if (!CMyString.isEmpty(path)) {
				// 说明是html
				if (path.contains(".")) {
					return baseChannel;
				}
				// Each segment is looked up against the whole site, not only under the channel
				// matched by the previous segment.
				BaseChannel baseChnl = urlParser.findChannelByDataPath(webSite, path);
				if (baseChnl == null) {
					return baseChannel;
				}
				baseChannel = baseChnl;
			}
		}
		return baseChannel;
	}

	///////////////////////////////////getAttribute//////////////////////////////////////
	private String getOpenDataAttribute(int viewID) throws WCMException {
		// Returns the attribute of the first metadata view with this view ID whose template path
		// is either open-data name. Returns an empty string when no view matches.
		User loginUser = ContextHelper.getLoginUser();
		WCMFilter filter = new WCMFilter();
		filter.setWhere("VIEWINFOID = ? and TEMPLATEPATH in (?, ?)");
		filter.addSearchValues(viewID);
		filter.addSearchValues(OPENDATATEMPLATENAME);
		filter.addSearchValues(DYNAMICEDIT);
		MetaViews metaViews = MetaViews.openWCMObjs(loginUser, filter);
		if (!metaViews.isEmpty()) {
			return metaViews.getAt(0).getAttribute();
		}
		return "";
	}

	///////////////////////////////////insertProperty//////////////////////////////////////
	/**
	 * 为栏目设置ViewID与addEditHTML扩展属性，栏目未使用开放数据视图时置为空。
	 * 
	 */
	private void insertProperty(Channel channel, int channelID) throws WCMException {
		// Uses the first view employer row for the channel. When its view has no open-data
		// attribute, both extension properties are set to empty strings.
		int viewID = ZERO;
		String attribute = "";
		WCMFilter filter = new WCMFilter();
		filter.setWhere("ChannelID = ?");
		filter.addSearchValues(channelID);
		MetaViewEmployers metaViewEmployers = MetaViewEmployers.openWCMObjs(filter);
		if (!metaViewEmployers.isEmpty()) {
			MetaViewEmployer metaViewEmployer = (MetaViewEmployer) metaViewEmployers.getAt(0);
			// The view ID is read through toString and parseInt, so the stored property must be a
			// decimal number.
			viewID = Integer.parseInt(metaViewEmployer.getProperty("ViewID").toString());
			attribute = getOpenDataAttribute(viewID);
		}
		if (attribute.isEmpty()) {
			channel.setExtProperty("ViewID", "");
			channel.setExtProperty("addEditHTML", "");
		} else {
			channel.setExtProperty("ViewID", viewID);
			// Example: view 8 with attribute "a=1" gives the context path, then "8", then the
			// add/edit page suffix, then "?a=1".
			channel.setExtProperty("addEditHTML", ApplicationProperties.get(OPENDATACONTEXTPATH) + viewID + ApplicationProperties.get(OPENDATAADDEDITHTML) + QUESTION_MARK + attribute);
		}
	}

	/**
	 * 拼接操作权限键
	 * @param oprRoot
	 * @param oprType
	 * @param oprSuffix
	 * @return
	 */
	private String buildOprKey(String oprRoot, String oprType, String oprSuffix) {
		// Inserts a dot only when oprType lacks one. Example: ("webmgmt", "website", ".create")
		// and ("webmgmt", ".website", ".create") both give "webmgmt.website.create".
		return oprRoot + (oprType.startsWith(".") ? oprType : "." + oprType) + oprSuffix;
	}

	/**
	 * 根据媒体类型获取管理操作的权限根
	 * @param mediaType
	 * @return
	 * @throws WCMException
	 */
	private String buildOprRoot(int mediaType) throws WCMException {
		// Management roots are the ones used for every right check in this class.
		return buildOprRoot(mediaType, true);
	}

	/**
	 * 根据媒体类型获取操作的权限根
	 * @param mediaType
	 * @param isMgmt
	 * @throws WCMException
	 */
	private String buildOprRoot(int mediaType, boolean isMgmt) throws WCMException {
		// Maps WEBSITE, APP and WEIXIN to their roots, adding a "mgmt" suffix when isMgmt is true.
		// Any other media type, or a value that maps to no enum, returns null.
		String oprRoot = null;
		MediaTypeEnum mediaTypeEnum = MediaTypeEnum.valueToEnum(mediaType);
		if (mediaTypeEnum != null) {
			switch (mediaTypeEnum) {
				case WEBSITE: {
					oprRoot =isMgmt ? "webmgmt" : "web";
					break;
				}
				case APP: {
					oprRoot = isMgmt ? "appmgmt" : "app";
					break;
				}
				case WEIXIN: {
					oprRoot = isMgmt ? "weixinmgmt" : "weixin";
					break;
				}
				default:
					break;
			}
		}
		return oprRoot;
	}

	/**
	 * 同步站点视图到站点下的栏目
	 * @param methodContext
	 * @return
	 * @throws WCMException
	 * @throws ParameterError
	 */
	public Reports syncMetaViewToChannels(MethodContext methodContext) throws WCMException,ParameterError{
		// Splits SITEIDS into integers and collects one report per site. A null or empty list
		// returns an empty Reports object.
		String webSiteIds = methodContext.getValue(Parameters.SITEIDS);
		int[] webSiteIdArray = CMyString.splitToInt(webSiteIds, ",");
		Reports reports = new Reports("同步视图到栏目");
		if(webSiteIdArray != null && webSiteIdArray.length > 0){
			for(int siteId:webSiteIdArray){
				reports.addReport(syncMetaView(siteId));
			}
		}
		return reports;
	}
	
	/**
	 * 查询订阅栏目下的文档
	 */
	public CMSBaseObjs querySubscribeDocuments(MethodContext methodContext) throws Exception {
		// The channel takes priority and the site is the fallback. The filter targets the view's
		// data table of the resolved object, or WCMDOCUMENT when neither object exists.
		User loginUser = ContextHelper.getLoginUser();
		int nChannelId = methodContext.getValue(Parameters.CHANNEL_ID,0);
		int mediaType = methodContext.getValue(Parameters.MEDIATYPE,0);
		int nSiteId = methodContext.getValue(Parameters.SITE_ID, ZERO);
		BaseChannel baseChannel = Channel.findById(nChannelId);
		if(baseChannel == null){
			baseChannel = WebSite.findById(nSiteId);
		}
		//未指定栏目或站点时使用文档表，否则使用其视图的数据表
		WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(methodContext, baseChannel == null ? "WCMDOCUMENT": (iMetaViewDataMgr.findDataTableName(baseChannel)));
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial("ISCOPY", Boolean.TRUE.toString());
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.THUMBFILES, Boolean.TRUE.toString());
		// valueToEnum may return null for an unknown media type, and that value is passed to the
		// subscription manager as is.
		return  m_oSubscribeChannelMgr.querySubscribeDocuments(baseChannel, loginUser, MediaTypeEnum.valueToEnum(mediaType),filter);
	}
	
	/**
	 * 根据用户提供的网站ID，把站点的视图全部同步到该站点下的所有栏目
	 * @param webSiteId
	 * @throws WCMException
	 * @throws ParameterError
	 */
	public Report syncMetaView(int webSiteId) throws WCMException,ParameterError{
		// Binds the site's view to every channel of the site and reports the outcome. A missing
		// site, a site without a view, or a site without channels each end early with type 5 and a
		// matching detail message.
		User loginUser = ContextHelper.getLoginUser();
		WebSite webSite = WebSite.findById(webSiteId);
		Report report = new Report(I18NMessageProperties.get("sync.metaview.from.site.to.channels", webSite == null ? "" : webSite.getName(), webSiteId));
		if(webSite == null){
			report.setType(5);
			report.setRportDetail(I18NMessageProperties.get("ChannelServiceProvider.fail.find.website", webSiteId));
			return report;
		}
		//获取该网站的视图
		MetaView metaView = metaViewEmployerMgr.getViewOfEmployer(webSite);
		if(metaView == null){
			report.setType(5);
			report.setRportDetail(I18NMessageProperties.get("ChannelServiceProvider.invalid.site.metaview"));
			return report;
		}
		//获取该网站下的所有栏目
		Channels channels = govChannelMgr.querychannelsByWebSite(webSite);
		if(channels == null || channels.isEmpty()){
			report.setType(5);
			report.setRportDetail(I18NMessageProperties.get("ChannelServiceProvider.site.has.no.channel", webSite.getName(), webSiteId));
			return report;
		}
		// Each channel that fails to bind is noted and the loop moves on, so one failure does not
		// stop the rest. Failures set type 5 and are listed by name, for example "A,B".
		StringBuilder failedChannels = new StringBuilder();
		//遍历所有栏目，为每一个栏目同步一下视图
		for(int i = 0 ; i < channels.size(); i++){
			Channel channel = (Channel) channels.getAt(i);
			if(channel != null ){
				try {
					metaViewEmployerMgr.setEmployer(loginUser,channel, metaView);
				} catch (WCMException e) {
					report.setType(5);
					failedChannels.append(channel.getName()).append(",");
					continue;
				}
			}
		}
		if(failedChannels.length() > 0){
			failedChannels.deleteCharAt(failedChannels.length() -1);
			report.setRportDetail(I18NMessageProperties.get("ChannelServiceProvider.sync.metaview.failed.channels", webSite.getName(),failedChannels.toString()));
		}
		
		return report;
	}

	/**
	 * Supplies the module-level object used in right checks, through a new RightSysMgmtObj on each
	 * call. It is protected, so a subclass can change which object module-wide rights are checked
	 * against.
	 */
	protected CMSObj getModuleRightObj() throws WCMException {
		return RightSysMgmtObj.createNewInstance();
	}
}
