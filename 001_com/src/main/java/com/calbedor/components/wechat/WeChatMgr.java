/*
 * Supplies WeChat-specific operations on top of the CMS: it finds the WeChat site named by the
 * system setting WX_SITE_ID and the special channels inside it, binds metadata views and templates
 * to channels, and writes account and third-party app authorization XML files under a configured
 * store directory. Account channels are those whose ISWXCHNL attribute is "1". Their name serves
 * as the account id, and any descendant finds its account by walking up its parents. Publishing
 * renders a bundled XML tag template through the publish tag parser and writes the first result
 * string under <store>/<accountId>/. View and template lookups use static name-keyed caches that
 * are bypassed while debug logging is on. A missing template set, or the site itself, can be
 * imported from zip resources on the classpath.
 */
package com.calbedor.components.wechat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.TagDocument;
import com.calbedor.components.common.publish.domain.tagparser.TagDocumentReader;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds per-instance lazy state (the two loaded XML templates and the manager role) alongside the
 * static lookup caches shared by every instance.
 */
public class WeChatMgr implements IWeChatMgr{
	/**
	 * log Helper
	 */
	private static Logger log = Logger.getLogger(WeChatMgr.class);

	/**
	 * Used by setMetaView to check which named fields the chosen view defines.
	 */
	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");

	/** 公众号配置模板内容 */
	private String mWXAccountChannelTemplate;

	/** 微信管理人员角色 */
	private static final String WX_MANAGER_ROLE_NAME = "微信系统管理员";
	/** 第三方应用授权需要的模板 */
	private String mThirdAppAuthTemplate;

	/**
	 * 视图缓存
	 */
	private static Map mMetaViewCache = new HashMap();
	/**
	 * 模板缓存
	 */
	private static Map mTemplateCache = new HashMap();
	/** 角色管理对象
	 *
	 */
	private RoleMgr oRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");

	/** 微信系统管理封装对象 */
	private Role oWXManagerRole;

	public WeChatMgr(){
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.calbedor.components.wechat.IWeChatMgr#setMetaView(com.calbedor.components
	 * .wcm.content.persistent.Channel, java.lang.String)
	 */
	@SuppressWarnings({ "static-access" })
	public void setMetaView(Channel oChannel, String sMetaViewKey)
			throws WCMException {
		// getSystem is static (User.getSystem() is also called that way below), so invoking it
		// through the null reference does not throw and falls back to the system user.
		User oUser = ContextHelper.getLoginUser();
		if (oUser == null)
			oUser = oUser.getSystem();
		IMetaViewEmployerMgr oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		// An empty key removes the channel's view binding and returns before the sync rule or the
		// channel are touched.
		if (CMyString.isEmpty(sMetaViewKey)) {
			oMetaViewEmployerMgr.clearEmployer(oUser, oChannel);
			return;
		}
		MetaView oMetaView = getMetaView(sMetaViewKey);
		if (oMetaView == null)
			throw new WCMException("没有找到指定名称[" + sMetaViewKey + "]的视图");
		if (log.isDebugEnabled())
			log.debug("为对象[" + oChannel + "]设置视图[" + oMetaView + "]");
		oMetaViewEmployerMgr.setEmployer(oUser, oChannel, oMetaView);
		// Builds a query-string-like sync rule from the fields the view defines. For example, a
		// view with keyword and title fields but no matchtype yields
		// "doccontent=在另外的表中&dockeywords=${keyword}&doctitle=${title}".
		String sMetaSynField = "doccontent=在另外的表中";
		MetaViewField oKeyWordViewField = m_oDataDefCacheMgr.getMetaViewField(
				oMetaView.getId(), "keyword");
		if (oKeyWordViewField != null) {
			sMetaSynField += ("&dockeywords=${keyword}");
		}
		MetaViewField oTitleViewField = m_oDataDefCacheMgr.getMetaViewField(
				oMetaView.getId(), "title");
		if (oTitleViewField != null) {
			sMetaSynField += "&doctitle=${title}";
		} else {
			sMetaSynField += "&doctitle=视图[" + oMetaView.getDesc() + "]数据";
		}
		MetaViewField oMatchTypeViewField = m_oDataDefCacheMgr.getMetaViewField(
				oMetaView.getId(), "matchtype");
		if (oMatchTypeViewField != null) {
			sMetaSynField += "&docpeople=${matchtype}";
		}
		if (log.isDebugEnabled())
			log.debug("栏目" + oChannel + "设置的同步规则:" + sMetaSynField);
		oChannel.setMetaSynFields(sMetaSynField);
		// The rule is persisted on the channel as the resolved user, either the login user or the
		// system user.
		oChannel.save(oUser);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.calbedor.components.wechat.IWeChatMgr#setTemplate(com.calbedor.components
	 * .wcm.content.persistent.Channel, java.lang.String)
	 */
	public void setTemplate(Channel oChannel, String sTemplateKey) throws WCMException {
		Template oTemplate = getTemplate(sTemplateKey);
		// When the template is absent, the bundled template.zip is imported into the WeChat site,
		// and the lookup is repeated afterwards.
		if (oTemplate == null) {
			JSPRequestProcessor processsor = new JSPRequestProcessor();
			// This requires WX_SITE_ID to hold an integer; with the empty default, parseInt throws
			// NumberFormatException.
			int nWXSiteId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", ""));
			HashMap param = new HashMap();
			param.put("HostType", 103);
			param.put("HostId", nWXSiteId);
			// 从jar内部拿的相对路径，这里拿的资源的URL的绝对路径
			URL oUrl = this.getClass().getResource("/wechat/template.zip");
			FilesMan aFilesMan = FilesMan.getFilesMan();
			// The bundled zip is copied to a fresh upload path, and only that stored file's name
			// is passed to the import action as IMPORTFILE.
			String sSaveFile = aFilesMan.getNextFilePathName("U0", "zip");
			FileStore file = new FileService(sSaveFile);
			try {
				CMyFile.copyFile(oUrl.getFile(), sSaveFile);
			} catch (CMyException e1) {
				throw new WCMException("模版文件拷贝出错！", e1);
			}
			param.put("IMPORTFILE", file.getName());
			param.put("SrcFileName", "template.zip");
			processsor.excute("wcm6_template", "importTemplates", param);
		}
		// Because misses are never cached, this second lookup queries the database again and can
		// see the just-imported template.
		oTemplate = getTemplate(sTemplateKey);
		if (oTemplate == null)
			throw new WCMException("在微信站点上没有找到指定名称[" + sTemplateKey + "]的模板");
		if (log.isDebugEnabled())
			log.debug("为对象[" + oChannel + "]设置模板[" + oTemplate + "]");
		TemplateEmployMgr oEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(oChannel);
		// Type 1 makes the template the channel's default outline, and type 2 makes it the detail
		// template. Any other type leaves the channel unchanged.
		switch (oTemplate.getType()) {
			case 1:
				oEmployMgr.setDefaultOutline(oPublishFolder, oTemplate.getId());
				break;
			case 2:
				oEmployMgr.setDetailTemplate(oPublishFolder, oTemplate.getId(), false);
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.calbedor.components.wechat.IWeChatMgr#getMetaView(java.lang.String)
	 */
	public MetaView getMetaView(String sMetaViewName) throws WCMException {
		MetaView oResult = (MetaView) mMetaViewCache.get(sMetaViewName);
		// While debug logging is on, the cache is ignored and the database is read on every call,
		// so edited views show up without a restart.
		if ((!log.isDebugEnabled()) && (oResult != null))
			return oResult;
		MetaViews oMetaViews = MetaViews
				.createNewInstance(User.getSystem());
		// Matches on the view description (VIEWDESC), not an internal name. When several rows
		// match, the first is used.
		WCMFilter oFilter = new WCMFilter("", "VIEWDESC=?", "");
		oFilter.addSearchValues(sMetaViewName);
		oMetaViews.open(oFilter);
		if (!oMetaViews.isEmpty()) {
			oResult = (MetaView) oMetaViews.getAt(0);
			mMetaViewCache.put(sMetaViewName, oResult);
		}
		return oResult;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.calbedor.components.wechat.IWeChatMgr#getTemplate(java.lang.String)
	 */
	public Template getTemplate(String sTemplateName) throws WCMException {
		Template oResult = (Template) mTemplateCache.get(sTemplateName);
		// Uses the same debug bypass as getMetaView.
		if ((!log.isDebugEnabled()) && (oResult != null))
			return oResult;
		Templates oTemplates = Templates.createNewInstance(User.getSystem());
		// Restricts the search to templates rooted at the WeChat site, so same-named templates on
		// other sites are not returned.
		WCMFilter oFilter = new WCMFilter("", "TEMPNAME=? and ROOTID=?", "");
		oFilter.addSearchValues(sTemplateName);
		oFilter.addSearchValues(getWXSite().getId());
		oTemplates.open(oFilter);
		if (!oTemplates.isEmpty()) {
			oResult = (Template) oTemplates.getAt(0);
			mTemplateCache.put(sTemplateName, oResult);
		}
		return oResult;
	}

	/**
	 * Resolves the site from WX_SITE_ID, which defaults to "0" when the setting is absent.
	 */
	public WebSite getWXSite() throws WCMException{
		String sWXSiteId = "";
		try{
			sWXSiteId=ConfigServer.getServer().getSysConfigValue("WX_SITE_ID",
				"0");
		}catch(WCMException e){
			log.error("获取微信站点id系统配置时出现异常",e);
		}
		return WebSite.findById(Integer.parseInt(sWXSiteId));
	}

	/**
	 * Compares the configured id as text with the site's numeric id. If the config read fails, the
	 * value stays empty and no site matches.
	 */
	public boolean isWXSite(WebSite oWebSite){
		if(oWebSite==null)
			return false;
		String sWXSiteId = "";
		try {
			sWXSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID",
					"0");
		} catch (WCMException e) {
			log.error("获取微信站点id系统配置时出现异常",e);
		}
		return sWXSiteId.equalsIgnoreCase(String.valueOf(oWebSite.getId()));
	}

	public boolean isWXAccountChannel(Channel oChannel) throws WCMException{
		// A channel counts as an account channel only when its ISWXCHNL attribute is exactly "1".
		return oChannel==null?false:"1".equals(oChannel.getAttributeValue("ISWXCHNL"));
	}

	/**
	 * The custom-menu channel is the WeChat-site channel whose description equals
	 * WX_MENU_CHANNEL_DESC, which defaults to "自定义菜单".
	 */
	public boolean isWXCustomMenu(Channel oChannel) throws WCMException {
		if (oChannel == null)
			return false;
		if (!isWXSite(oChannel.getSite()))
			return false;
		String sWXChnlDesc = "";
		try {
			sWXChnlDesc = ConfigServer.getServer().getSysConfigValue(
					"WX_MENU_CHANNEL_DESC", "自定义菜单");
		} catch (WCMException e) {
			log.error("获取微信自定义菜单系统配置时出现异常", e);
		}
		return sWXChnlDesc.equals(oChannel.getDesc());
	}

	/**
	 * The default description "回复设置" applies only when WX_REPLY_CHANNEL_DESC is unset.
	 */
	public boolean isWXHudong(Channel oChannel)throws WCMException{
		if (oChannel == null)
			return false;
		if (!isWXSite(oChannel.getSite()))
			return false;
		String sWXChnlDesc = "";
		try {
			sWXChnlDesc = ConfigServer.getServer().getSysConfigValue(
					"WX_REPLY_CHANNEL_DESC", "回复设置");
		} catch (WCMException e) {
			log.error("获取微信回复设置系统配置时出现异常", e);
		}
		return sWXChnlDesc.equals(oChannel.getDesc());
	}

	/**
	 * The channel itself is not tested. The method is true only when some ancestor is the
	 * custom-menu channel, so the menu root is not its own submenu.
	 */
	public boolean isWXCustomSubMenu(Channel oChannel) throws WCMException {
		if (oChannel == null)
			return false;
		if (!isWXSite(oChannel.getSite()))
			return false;
		Channel oTmpChannel = oChannel.getParent();
		while (oTmpChannel != null) {
			if(isWXCustomMenu(oTmpChannel))
				return true;
			oTmpChannel = oTmpChannel.getParent();
		}
		return false;
	}

	/**
	 * Depth-first search in pre-order: the given channel is checked first, then each child's
	 * subtree in list order. The first match is returned, or null when none matches.
	 */
	public Channel getChannelByDescInWXAccountChannelTree(
			Channel oWXAccountChannel, String sChnlDesc) throws WCMException {
		if (oWXAccountChannel == null)
			return null;
		if (oWXAccountChannel.getDesc().equals(sChnlDesc))
			return oWXAccountChannel;
		// Children are read as the system user, so the search is not limited by the caller's
		// rights.
		List oChildren = oWXAccountChannel.getChildren(User.getSystem());
		int length = oChildren.size();
		Channel oResult = null;
		for (int i = 0; i < length; i++) {
			oResult = getChannelByDescInWXAccountChannelTree(
					(Channel) oChildren.get(i), sChnlDesc);
			if (oResult != null)
				return oResult;
		}
	    return null;
	}

	/**
	 * Loaded lazily from the classpath and reloaded on every call while debug logging is on. If
	 * the resource is missing or unreadable, the previous value is returned, which is null on the
	 * first call.
	 */
	private String getWXAccountChannelTemplate() {
		if (log.isDebugEnabled() || (mWXAccountChannelTemplate == null)) {
			URL oURL = this.getClass().getResource(
					"/wechat/WX-Account-Channel-Template.xml");
			if (oURL != null) {
				try {
					mWXAccountChannelTemplate = CMyFile.readFile(
							oURL.getPath(), "utf-8");
				} catch (CMyException e) {
					log.error("加载公众号配置模板文件["+oURL.getPath()+"]出现异常", e);
				}
			}
		}
		return mWXAccountChannelTemplate;
	}

	/**
	 * Uses the same lazy, debug-reloading scheme as getWXAccountChannelTemplate, for the
	 * third-party authorization template.
	 */
	private String getThirdAppAuthTemplate() {
		if ((mThirdAppAuthTemplate == null) || log.isDebugEnabled()) {
			URL oURL = this.getClass().getResource(
					"/wechat/WX-ThirdApp-Auth-Detail-Template.xml");
			if (oURL != null) {
				try {
					mThirdAppAuthTemplate = CMyFile.readFile(oURL.getPath(),
							"utf-8");
				} catch (CMyException e) {
					log.error("加载公众号配置模板文件[" + oURL.getPath() + "]出现异常", e);
				}
			}
		}
		return mThirdAppAuthTemplate;
	}

	/**
	 * Normalizes both slash kinds to the platform separator and requires the directory to contain
	 * the marker file wx.txt. The path is returned with a trailing separator, so "D:/wx" on
	 * Windows becomes "D:\wx\".
	 */
	private String getWXAccountStorePath() throws WCMException {
		String sPath = ConfigServer.getServer().getSysConfigValue(
				"WX_ACCOUNT_STORE_PATH", "");
		sPath=sPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		if(!CMyFile.fileExists(sPath)){
			throw new WCMException("公众号信息存放根路径不存在["+sPath+"]");
		}else{
			sPath = CMyString.setStrEndWith(sPath, File.separatorChar);
			if(!CMyFile.fileExists(sPath+"wx.txt")){
				throw new WCMException("公众号目录["+sPath+"]"+"不是合法目录,需要有一个表示文件wx.txt");
			}
		}
		return sPath;
	}

	public void unPublishWXAccount(Channel oChannel) throws WCMException {
		if(!isWXAccountChannel(oChannel)){
			throw new WCMException("非微信公众号栏目，不能进行撤销公众号信息的操作");
		}
		String sAccountId = getWXID(oChannel);
		String sPath = getWXAccountStorePath();
		// Removes the whole account directory <store>/<accountId>, which holds the account XML and
		// any third-party authorization files written by the publish methods.
		sPath = CMyString.setStrEndWith(sPath, File.separatorChar)+sAccountId;
		CMyFile.deleteDir(sPath);
	}

	public void publishWXAccount(Channel oChannel) throws WCMException {
		if(!isWXAccountChannel(oChannel)){
			throw new WCMException("非微信公众号栏目，不能进行发布公众号信息的操作");
		}
		String sTemplate = getWXAccountChannelTemplate();
		if(log.isDebugEnabled()){
			log.debug("公众号模板内容为:\n"+sTemplate);
		}
		TagDocument tagDoc;
		try {
			tagDoc = TagDocumentReader.read(sTemplate);
		} catch (Exception e) {
			throw new WCMException("解析模板文件[" + sTemplate + "]失败！",e);
		}
		if (tagDoc == null)
			throw new WCMException("解析模板文件[" + sTemplate + "]失败！");
		// The task context is built with nulls because the template is rendered directly to a
		// string here, not through a publishing task. The account channel is the page element the
		// tags are evaluated against.
		PublishTaskContext taskContext = new PublishTaskContext(null,null);
		IPublishElement pagePublishElement = PublishElementFactory
				.makeElementFrom(oChannel);
		PublishPageContext oPageContext = new PublishPageContext(
				pagePublishElement, taskContext);
		PublishTagContext tagContext = new PublishTagContext(oPageContext);
		String[] results = TagParseHelper.parseItems(tagDoc.getItems(),
				tagContext);
		// Only the first parsed result is used as the file content.
		String sResult = results[0];
		if (log.isDebugEnabled()) {
			log.debug("\n公众号模板发布后的内容为:\n" + sResult);
		}

		String sAccountId = getWXID(oChannel);
		String sPath = getWXAccountStorePath();
		// For an account channel named acct1, the output file is <store>/acct1/acct1.xml.
		sPath = CMyString.setStrEndWith(sPath, File.separatorChar)+sAccountId + File.separatorChar
				+ sAccountId+".xml";
		try {
			CMyFile.writeFile(sPath, sResult, "utf-8");
			if (log.isDebugEnabled()){
				log.debug("\n公众号信息写入文件:\n"+sPath);
			}
		} catch (CMyException e) {
			throw new WCMException("写文件[" + sPath + "]失败！", e);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.calbedor.components.wechat.IWeChatMgr#isThirdApp(com.calbedor.components.metadata.center.MetaViewData)
	 */
	public boolean isThirdApp(MetaViewData viewData) throws WCMException {
		Channel oChannel = viewData.getChannel();
		if (oChannel == null)
			return false;
		WebSite site = oChannel.getSite();
		if (!isWXSite(site))
			return false;
		Channel oParentChannel = oChannel.getParent();
		if (oParentChannel == null)
			return false;
		// The method needs a parent channel even for the "我的微应用" case. Both descriptions are
		// compared ignoring case, while publishThirdAppAuth compares exactly.
		return "微应用中心".equalsIgnoreCase(oParentChannel.getDesc()) || "我的微应用".equalsIgnoreCase(oChannel.getDesc());
	}

	/*
	 * (non-Javadoc)
	 * @see com.calbedor.components.wechat.IWeChatMgr#publishThirdAppAuth(com.calbedor.components.metadata.center.MetaViewData)
	 */
	public void publishThirdAppAuth(MetaViewData oViewData) throws WCMException {
		Channel oChannel = oViewData.getChannel();
		// Only records in the "我的微应用" channel produce an authorization file. Others, and channels
		// without an account ancestor, return silently.
		if(!"我的微应用".equals(oChannel.getDesc()))
			return;
		String sWXId = getWXID(oChannel);
		if(CMyString.isEmpty(sWXId))
			return;
		String sTemplate = getThirdAppAuthTemplate();
		if(log.isDebugEnabled()){
			log.debug("第三方应用的授权信息模板内容为:\n"+sTemplate);
		}
		TagDocument tagDoc;
		try {
			tagDoc = TagDocumentReader.read(sTemplate);
		} catch (Exception e) {
			throw new WCMException("解析模板文件[" + sTemplate + "]失败！",e);
		}
		if (tagDoc == null)
			throw new WCMException("解析模板文件[" + sTemplate + "]失败！");
		PublishTaskContext taskContext = new PublishTaskContext(null,null);
		// Unlike publishWXAccount, the tags are evaluated against the metadata record itself
		// rather than a channel.
		IPublishElement pagePublishElement = PublishElementFactory
				.makeElementFrom(oViewData);
		PublishPageContext oPageContext = new PublishPageContext(
				pagePublishElement, taskContext);
		PublishTagContext tagContext = new PublishTagContext(oPageContext);
		String[] results = TagParseHelper.parseItems(tagDoc.getItems(),
				tagContext);
		String sResult = results[0];
		if (log.isDebugEnabled()) {
			log.debug("\n第三方应用的授权信息模板发布后的内容为:\n" + sResult);
		}

		String sThirdAppId = String.valueOf(oViewData.getId());
		String sPath = getWXAccountStorePath();
		// For account acct1 and record id 42, this writes <store>/acct1/wx-auth-42.xml.
		sPath = CMyString.setStrEndWith(sPath, File.separatorChar)+sWXId + File.separator+"wx-auth-"
				+ sThirdAppId+".xml";
		try {
			CMyFile.writeFile(sPath, sResult, "utf-8");
			if (log.isDebugEnabled()){
				log.debug("\n第三方应用的授权信息写入文件:\n"+sPath);
			}
		} catch (CMyException e) {
			throw new WCMException("写文件[" + sPath + "]失败！", e);
		}
	}

	public Channel getWXAccountChannel(String wxID) throws WCMException {
		WebSite wxsite = getWXSite();
		// The account id is the channel name, which is what getWXID returns, so the two methods
		// round-trip.
		Channel channel = Channel.findByName(wxsite.getSiteId(), wxID);
		return channel;
	}

	/**
	 * Walks from the channel itself up through its parents. It returns the nearest account
	 * channel, or null once the walk passes the root.
	 */
	public Channel getWXAccountChannel(Channel oChannel) throws WCMException{
		Channel oTmpChnl = oChannel;
		while(oTmpChnl!=null){
			if(isWXAccountChannel(oTmpChnl))
				return oTmpChnl;
			oTmpChnl = oTmpChnl.getParent();
		}
		return oTmpChnl;
	}

	public String getWXID(Channel oChannel) throws WCMException{
		Channel oWXChannel = getWXAccountChannel(oChannel);
		if(oWXChannel!=null){
			return oWXChannel.getName();
		}
		return null;
	}

	public Channels getAllWXAccountCHannels(WebSite wxSite) throws WCMException{
		if(!isWXSite(wxSite))
			throw new WCMException(wxSite.toString()+"不是微信站点");
		// Matches ISWXCHNL=1 as a substring of the channel's stored attribute text.
		WCMFilter oWxAccountChnlsFilter = new WCMFilter("", "attribute like ? ", "");
		oWxAccountChnlsFilter.addSearchValues("%ISWXCHNL=1%");
		//微信站点
		Channels oWxAccoutChnls = new ChannelMgr().getChannels(wxSite.getId(), oWxAccountChnlsFilter);
		return oWxAccoutChnls;
	}

	/**
	 * Returns the configured WebSite, or null when WX_SITE_ID is blank, not a number, or fails to
	 * load. Surrounding whitespace in the setting is trimmed.
	 */
	public Object isExitWXWebSite() {
		try {
			String wxSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
			if(CMyString.isEmpty(wxSiteId))
				return null;
			WebSite webSite = WebSite.findById(Integer.parseInt(wxSiteId.trim()));
			return webSite;
		} catch (WCMException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Imports the bundled WeChat site package and records the new site's id as WX_SITE_ID. The
	 * setting is created when it does not yet exist.
	 */
	public int importWXWebSite() throws WCMException {
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		HashMap param = new HashMap();
		URL oUrl = this.getClass().getResource("/wechat/weixin_site.zip");
		FilesMan aFilesMan = FilesMan.getFilesMan();
		String sSaveFile = aFilesMan.getNextFilePathName("U0", "zip");
		try {
			CMyFile.copyFile(oUrl.getFile(), sSaveFile);
		} catch (CMyException e1) {
			e1.printStackTrace();
		}
		// 只传文件名，不带路径
		String fileName = CMyFile.extractFileName(sSaveFile);
		param.put("IMPORTFILE", fileName);
		String result = (String)processsor.excute("wcm6_website", "importsites", param);
		// The site id is read from the import response. The offset 10 is the length of
		// "<ObjectId>", so "<ObjectId>17</ObjectId>" yields "17".
		int nStart = result.indexOf("<ObjectId>");
		int nEnd = result.indexOf("</ObjectId>");
		String siteId = result.substring(nStart + 10, nEnd);
		Config config = ConfigServer.getServer().getSysConfig("WX_SITE_ID");
		if(config == null){
			config = new Config();
			config.setConfigKey("WX_SITE_ID");
		}
		config.setValue(siteId);
		config.save();
		return Integer.parseInt(siteId);
	}

	/**
	 * The news channel is matched by description against WX_NEWS_CHANNEL_DESC, which defaults to
	 * "图文文档", and only on the WeChat site.
	 */
	public boolean isNewsChannel(Channel channel) throws WCMException {
		if (channel == null)
			return false;
		if (!isWXSite(channel.getSite()))
			return false;
		String sWXChnlDesc = "";
		try {
			sWXChnlDesc = ConfigServer.getServer().getSysConfigValue(
					"WX_NEWS_CHANNEL_DESC", "图文文档");
		} catch (WCMException e) {
			log.error("获取微信自定义菜单系统配置时出现异常", e);
		}
		return sWXChnlDesc.equals(channel.getDesc());
	}

	public boolean isWXManager(User user) throws WCMException {
		// Administrators pass without the role check.
		if(user.isAdministrator())
			return true;
		// The role is looked up once per instance and then cached. If it is absent, the field
		// stays null, so the lookup is retried on the next call.
		if (oWXManagerRole == null) {
			oWXManagerRole = oRoleMgr.findRoleByName(WX_MANAGER_ROLE_NAME);
			if (oWXManagerRole == null) {
				log.error("系统不存在特定角色[微信管理人员]");
				return false;
			}
		}
		// Membership is tested with List.indexOf, which relies on Role equality.
		return (user.getRoles().indexOf(oWXManagerRole)>=0);
	}
}
