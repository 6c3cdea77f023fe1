/*
 * Identifies the WeChat site and its special channels from system configuration and channel
 * attributes, binds metadata views and templates to channels, and publishes WeChat account and
 * third-party app authorization data as XML files under a configured store directory. Site checks
 * read the WX_SITE_ID config on each call. Channel checks either compare a channel's description
 * with configured names or walk up its parent chain to the nearest account channel, whose name
 * serves as the account id. Publishing renders a classpath tag template against the channel or the
 * view data and writes the result into a per-account folder, and unpublishing deletes that folder.
 * Views, templates, tag templates and the manager role are cached after first lookup, and turning
 * on debug logging makes views, templates and tag templates reload on every call.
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
import com.calbedor.webframework.controler.JSPRequestProcessor;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * 微信相关的工具类
 * （1）微信站点管理
 * 		* 判断给定站点是否是微信站点
 * 		* 获得微信站点
 * （2）微信栏目处理
 * 		* 判断给定栏目是否是微信栏目
 * 		* 判断给定栏目是否是微信自定义菜单对应的栏目
 * 		* 判断给定栏目是否为回复设置栏目
 * 		* 判断给定栏目是否处于微信栏目的上下层关系中
 * 		* 给定层次关系中的公众号相关对象（菜单、外部数据），
 * 		  返回公众号对应的栏目
 * （3）微信公众号信息处理
 * 		* 公众号信息发布
 * 		* 公众号信息删除
 */
public class WeChatMgr implements IWeChatMgr {
	/**
	 * Besides logging, its debug level puts the view, template and tag-template lookups below into
	 * reload-on-every-call mode.
	 */
	private static Logger log = Logger.getLogger(WeChatMgr.class);
	/**
	 * Metadata definition cache that setMetaView uses to test whether a view has keyword, title
	 * and matchtype fields.
	 */
	private IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");


	/**
	 * Binds the view whose description is metaViewDesc to the channel, or unbinds any view when
	 * the description is empty. It acts as the logged-in user, or as the system user when nobody
	 * is logged in.
	 */
	public void setMetaView(Channel channel, String metaViewDesc) throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser == null) {
			loginUser = User.getSystem();
		}
		IMetaViewEmployerMgr employerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
		if (CMyString.isEmpty(metaViewDesc)) { //解绑视图与栏目
			employerMgr.clearEmployer(loginUser, channel);
		} else {//绑定视图与栏目
			MetaView oMetaView = getMetaView(metaViewDesc);
			if (oMetaView == null) {
				throw new WCMException("没有找到指定名称[" + metaViewDesc + "]的视图");
			}
			if (log.isDebugEnabled()) {
				log.debug("为对象[" + channel + "]设置视图"
						+ "[" + oMetaView + "]");
			}
			employerMgr.setEmployer(loginUser, channel, oMetaView);
			// 将视图的title、keyword字段和栏目的标题、关键字字段绑定
			String sSyncFields = "doccontent=在另外的表中";
			// The sync rule maps document fields to view fields as "&"-joined pairs. For a view
			// with keyword and title fields but no matchtype, the content pair is followed by
			// "&dockeywords=${keyword}&doctitle=${title}".
			if (m_oDataDefCacheMgr.getMetaViewField(oMetaView.getId(), "keyword") != null) {
				sSyncFields += "&dockeywords=${keyword}";
			}
			if (m_oDataDefCacheMgr.getMetaViewField(oMetaView.getId(), "title") != null) {
				sSyncFields += "&doctitle=${title}";
			} else {
				// Without a title field, the document title falls back to fixed text that includes
				// the view's description.
				sSyncFields += "&doctitle=视图[" + oMetaView.getDesc() + "]数据";
			}
			if (m_oDataDefCacheMgr.getMetaViewField(oMetaView.getId(), "matchtype") != null) {
				sSyncFields += "&docpeople=${matchtype}";
			}
			if (log.isDebugEnabled()) {
				log.debug("栏目" + channel + "设置的同步规则:" + sSyncFields);
			}
			// The rule is stored on the channel and persisted only by the save that follows.
			channel.setMetaSynFields(sSyncFields);
			channel.save(loginUser);
		}
	}

	/**
	 * Looks up the named template within the WeChat site and attaches it to the channel's publish
	 * folder according to the template type.
	 */
	public void setTemplate(Channel channel, String template) throws WCMException {
		Template oTemplate = getTemplate(template);
		if (oTemplate == null) {
			throw new WCMException("在微信站点上没有找到指定名称[" + template + "]的模板");
		}
		if (log.isDebugEnabled()) {
			log.debug("为对象[" + channel + "]设置模板"
					+ "[" + oTemplate + "]");
		}
		TemplateEmployMgr templateEmployMgr = (TemplateEmployMgr)DreamFactory.createObjectById("TemplateEmployMgr");
		IPublishFolder oFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
		// 为栏目设置模板时，需要判断模板类型（1：概览模板，2：细览模板）
		switch(oTemplate.getType()) {
		// Type 1 becomes the folder's default outline template and type 2 its detail template; any
		// other type is ignored without error.
		case 1:
			templateEmployMgr.setDefaultOutline(oFolder, oTemplate.getId());
			break;

		case 2:
			templateEmployMgr.setDetailTemplate(oFolder, oTemplate.getId(), false);
			break;
		}
	}

	/**
	 * Returns the view with this description from the static cache. It queries by VIEWDESC as the
	 * system user on a cache miss or whenever debug logging is on; if the query finds nothing, the
	 * cached value, possibly null, is returned.
	 */
	public MetaView getMetaView(String metaViewDesc) throws WCMException {
		MetaView oMetaView = (MetaView) mMetaViewCache.get(metaViewDesc);
		// 调试模式下重新加载视图
		if (log.isDebugEnabled() || oMetaView == null) {
			MetaViews oMetaViews = MetaViews.createNewInstance(User.getSystem());
			WCMFilter filter = new WCMFilter("", "VIEWDESC=?", "");
			filter.addSearchValues(metaViewDesc);
			oMetaViews.open(filter);
			if (!oMetaViews.isEmpty()) {
				// When several views match, only the first one is taken and cached.
				oMetaView = (MetaView) oMetaViews.getAt(0);
				mMetaViewCache.put(metaViewDesc, oMetaView);
			}
		}
		return oMetaView;
	}

	/**
	 * Follows the same caching scheme as getMetaView, but the query also restricts ROOTID to the
	 * WeChat site id, so only that site's templates are found; the cache key is the name alone.
	 */
	public Template getTemplate(String templateName) throws WCMException {
		Template oTemplate = (Template) mTemplateCache.get(templateName);
		if (log.isDebugEnabled() || oTemplate == null) {
			Templates oTemplates = Templates.createNewInstance(User.getSystem());
			WCMFilter filter = new WCMFilter("", "TEMPNAME=? and ROOTID=?", "");
			filter.addSearchValues(templateName);
			filter.addSearchValues(getWXSite().getId());
			oTemplates.open(filter);
			if (!oTemplates.isEmpty()) {
				oTemplate = (Template) oTemplates.getAt(0);
				mTemplateCache.put(templateName, oTemplate);
			}
		}
		return oTemplate;
	}

	@Override
	public WebSite getWXSite() throws WCMException {
		String siteId = "";
		try {
			siteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "0");
		} catch (WCMException e) {
			log.error("获取微信站点id系统配置时出现异常", e);
		}
		return WebSite.findById(Integer.parseInt(siteId));
	}

	@Override
	public boolean isWXSite(WebSite oSite) {
		if (oSite == null) {
			return false;
		}
		String siteId = "";
		try {
			siteId = ConfigServer.getServer().getSysConfigValue(
					"WX_SITE_ID", "0");
		} catch (WCMException e) {
			log.error("获取微信站点id系统配置时出现异常", e);
		}
		return siteId.equalsIgnoreCase(String.valueOf(oSite.getId()));
	}

	@Override
	public boolean isWXAccountChannel(Channel oChannel) throws WCMException {
		// Account channels are marked by the attribute ISWXCHNL having the value "1";
		// getAllWXAccountCHannels searches for the same pair.
		return (oChannel != null && "1".equals(oChannel
				.getAttributeValue("ISWXCHNL")));
	}

	@Override
	public boolean isWXCustomMenu(Channel oChannel) throws WCMException {
		if (oChannel != null && isWXSite(oChannel.getSite())) {
			String menuDesc = "";
			try {
				menuDesc = ConfigServer.getServer().getSysConfigValue(
						"WX_MENU_CHANNEL_DESC", "自定义菜单");
			} catch (WCMException e) {
				log.error("获取微信自定义菜单系统配置时出现异常", e);
			}
			if (menuDesc.equals(oChannel.getDesc())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWXHudong(Channel oChannel) throws WCMException {
		if (oChannel != null && isWXSite(oChannel.getSite())) {
			String menuDesc = "";
			try {
				menuDesc = ConfigServer.getServer().getSysConfigValue(
						"WX_REPLY_CHANNEL_DESC", "回复设置");
			} catch (WCMException e) {
				log.error("获取微信回复设置系统配置时出现异常", e);
			}
			if (menuDesc.equals(oChannel.getDesc())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断栏目是否在微信自定义菜单这个上层栏目中，没有中间的微信公众号栏目。谨慎使用
	 */
	@Override
	public boolean isWXCustomSubMenu(Channel oChannel) throws WCMException {
		// The check starts at the parent, so the custom-menu channel itself returns false while
		// any deeper descendant of it returns true.
		if (oChannel != null && isWXSite(oChannel.getSite())) {
			Channel oParent = oChannel.getParent();
			while (oParent != null) {
				if (isWXCustomMenu(oParent)) {
					return true;
				}
				oParent = oParent.getParent();
			}
		}
		return false;
	}

	@Override
	public Channel getChannelByDescInWXAccountChannelTree(Channel oCurNode, String channelDesc)
			throws WCMException {
		if (oCurNode == null) {
			return null;
		}
		// 判断当前节点是否为解析对象
		if (oCurNode.getDesc().equals(channelDesc)) {
			return oCurNode;
		}
		// 递归查找所有的子栏目
		List children = oCurNode.getChildren(User.getSystem());
		// Children are loaded as the system user, not the logged-in user.
		for (int i = 0, size = children.size(); i < size; i++) {
			Channel channel = getChannelByDescInWXAccountChannelTree((Channel) children.get(i), channelDesc);
			if (channel != null) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Reads the account tag template from the classpath once and keeps it in an instance field; it
	 * stays null if the resource is missing or cannot be read.
	 */
	private String getWXAccountChannelTemplate() {
		// 调试模式下重新加载模板
		if (log.isDebugEnabled() || mWXAccountChannelTemplate == null) {
			URL url = this.getClass().getResource("/wechat/WX-Account-Channel-Template.xml");
			if (url != null) {
				try {
					mWXAccountChannelTemplate = CMyFile.readFile(url.getPath(), "utf-8");
				} catch (CMyException e) {
					log.error("加载公众号配置模板文件[" + url.getPath() + "]出现异常", e);
				}
			}
		}
		return mWXAccountChannelTemplate;
	}

	/**
	 * Loads the third-party app authorization tag template the same way.
	 */
	private String getThirdAppAuthTemplate() {
		// 调试模式下重新加载模板
		if (mThirdAppAuthTemplate == null || log.isDebugEnabled()) {
			URL url = this.getClass().getResource("/wechat/WX-ThirdApp-Auth-Detail-Template.xml");
			if (url != null) {
				try {
					mThirdAppAuthTemplate = CMyFile.readFile(url.getPath(), "utf-8");
				} catch (CMyException e) {
					log.error("加载公众号配置模板文件[" + url.getPath() + "]出现异常", e);
				}
			}
		}
		return mThirdAppAuthTemplate;
	}

	/**
	 * Returns the configured account store root with both slash kinds turned into the platform
	 * separator and a trailing separator, so "/data/wx" on Windows becomes "\data\wx\".
	 */
	private String getWXAccountStorePath() throws WCMException {
		// 在配置项中，获取路径
		String strWxAccountStorePath = ConfigServer.getServer().getSysConfigValue("WX_ACCOUNT_STORE_PATH", "");
		strWxAccountStorePath = strWxAccountStorePath.replace('/', File.separatorChar);
		strWxAccountStorePath = strWxAccountStorePath.replace('\\', File.separatorChar);
		if (!CMyFile.fileExists(strWxAccountStorePath)) {
			throw new WCMException("公众号信息存放根路径不存在["+strWxAccountStorePath+"]");
		}
		strWxAccountStorePath = CMyString.setStrEndWith(strWxAccountStorePath, File.separatorChar);
		// The root must contain the marker file wx.txt before any folder beneath it is written or
		// deleted.
		if (!CMyFile.fileExists(strWxAccountStorePath+"wx.txt")) {
			throw new WCMException("公众号目录["+strWxAccountStorePath+"]不是合法目录,需要有一个表示文件wx.txt");
		}
		return strWxAccountStorePath;
	}

	@Override
	public void unPublishWXAccount(Channel oWxAccountChannel) throws WCMException {
		if (!isWXAccountChannel(oWxAccountChannel)) {
			throw new WCMException("非微信公众号栏目，不能进行撤销公众号信息的操作");
		}
		// The account id is the name of the nearest account channel, so the folder removed is the
		// store root plus that name.
		String strWXID = getWXID(oWxAccountChannel);
		String strWxAccountStorePath = getWXAccountStorePath();
		strWxAccountStorePath = CMyString.setStrEndWith(strWxAccountStorePath, File.separatorChar);
		strWxAccountStorePath = strWxAccountStorePath+strWXID;
		CMyFile.deleteDir(strWxAccountStorePath);
	}

	@Override
	public void publishWXAccount(Channel oWxAccountChannel) throws WCMException {
		if (!isWXAccountChannel(oWxAccountChannel)) {
			throw new WCMException("非微信公众号栏目，不能进行发布公众号信息的操作");
		}
		String strWxAccountTemplate = getWXAccountChannelTemplate();
		if (log.isDebugEnabled()) {
			log.debug("公众号模板内容为:\n" + strWxAccountTemplate);
		}
		TagDocument doc = null;
		try {
			doc = TagDocumentReader.read(strWxAccountTemplate);
		} catch (Exception e) {
			throw new WCMException("解析模板文件["+strWxAccountTemplate+"]失败！", e);
		}
		if (doc == null) {
			throw new WCMException("解析模板文件["+strWxAccountTemplate+"]失败！");
		}
		// The task context is built with null arguments; tag values come from the channel, wrapped
		// as the page's publish element.
		PublishTaskContext taskContext = new PublishTaskContext(null, null);
		IPublishElement pubElement = PublishElementFactory.makeElementFrom(oWxAccountChannel);
		PublishPageContext pageContext = new PublishPageContext(pubElement, taskContext);
		PublishTagContext m_oPageTagCtx = new PublishTagContext(pageContext);
		// Only the first rendered output of the parsed items becomes the file content.
		String publishAccountInfo = TagParseHelper.parseItems(doc.getItems(), m_oPageTagCtx)[0];
		if (log.isDebugEnabled()) {
			log.debug("\n公众号模板发布后的内容为:\n" + publishAccountInfo);
		}
		String strWXID = getWXID(oWxAccountChannel);
		String strWxAccountStorePath = getWXAccountStorePath();
		strWxAccountStorePath = CMyString.setStrEndWith(strWxAccountStorePath, File.separatorChar);
		String strWxAccountFile = strWxAccountStorePath+strWXID+File.separatorChar+strWXID+".xml";
		try {
			CMyFile.writeFile(strWxAccountFile, publishAccountInfo, "utf-8");
			log.debug("\n公众号信息写入文件:\n" + strWxAccountFile);
		} catch (CMyException e) {
			throw new WCMException("写文件["+strWxAccountFile+"]失败！", e);
		}
	}

	@Override
	public boolean isThirdApp(MetaViewData metaViewData) throws WCMException {
		Channel owner = metaViewData.getChannel();
		if (owner == null) {
			return false;
		}
		if (!isWXSite(owner.getSite())) {
			return false;
		}
		Channel parent = owner.getParent();
		if (parent == null) {
			return false;
		}
		return "微应用中心".equalsIgnoreCase(parent.getDesc()) ||
			   "我的微应用".equalsIgnoreCase(owner.getDesc());
	}

	@Override
	public void publishThirdAppAuth(MetaViewData metaViewData) throws WCMException {
		Channel owner = metaViewData.getChannel();
		if (!"我的微应用".equals(owner.getDesc())) {
			return;
		}
		String strWXID = getWXID(owner);
		if (CMyString.isEmpty(strWXID)) {
			return;
		}
		String thirdAppAuthTemplate = getThirdAppAuthTemplate();
		if (log.isDebugEnabled()) {
			log.debug("第三方应用的授权信息模板内容为:\n" + thirdAppAuthTemplate);
		}
		TagDocument doc = null;
		try {
			doc = TagDocumentReader.read(thirdAppAuthTemplate);
		} catch (Exception e) {
			throw new WCMException("解析模板文件["+thirdAppAuthTemplate+"]失败！", e);
		}
		if (doc == null) {
			throw new WCMException("解析模板文件["+thirdAppAuthTemplate+"]失败！");
		}
		PublishTaskContext taskContext = new PublishTaskContext(null, null);
		// Here the page element wraps the view data record itself, so the template's tags read
		// that record's fields.
		IPublishElement pubElement = PublishElementFactory.makeElementFrom(metaViewData);
		PublishPageContext pageContext = new PublishPageContext(pubElement, taskContext);
		PublishTagContext m_oPageTagCtx = new PublishTagContext(pageContext);
		String publishAccountInfo = TagParseHelper.parseItems(doc.getItems(), m_oPageTagCtx)[0];
		if (log.isDebugEnabled()) {
			log.debug("\n第三方应用的授权信息模板发布后的内容为:\n" + publishAccountInfo);
		}
		String thirdAppId = String.valueOf(metaViewData.getId());
		String strWxAccountStorePath = getWXAccountStorePath();
		strWxAccountStorePath = CMyString.setStrEndWith(strWxAccountStorePath, File.separatorChar);
		// The file name embeds the record id, so id 17 under account "acct" gives
		// "/wx/acct/wx-auth-17.xml".
		String strWxAccountFile = strWxAccountStorePath + strWXID + File.separator + "wx-auth-" + thirdAppId + ".xml";
		try {
			CMyFile.writeFile(strWxAccountFile, publishAccountInfo, "utf-8");
			log.debug("\n第三方应用的授权信息写入文件:\n" + strWxAccountFile);
		} catch (CMyException e) {
			throw new WCMException("写文件["+strWxAccountFile+"]失败！", e);
		}
	}

	@Override
	public Channel getWXAccountChannel(String desc) throws WCMException {
		return Channel.findByName(getWXSite().getSiteId(), desc);
	}

	@Override
	public Channel getWXAccountChannel(Channel oChannel) throws WCMException {
		Channel oTempChannel = oChannel;
		while (oTempChannel != null) {
			if (isWXAccountChannel(oTempChannel)) {
				return oTempChannel;
			}
			oTempChannel = oTempChannel.getParent();
		}
		return oTempChannel;
	}

	/**
	 * Returns the account channel's name as the WeChat id, or null when the channel is under no
	 * account channel.
	 */
	public String getWXID(Channel oChannel) throws WCMException {
		Channel oAccountChannel = getWXAccountChannel(oChannel);
		// 以公众号栏目的名称作为微信id
		if (oAccountChannel != null) {
			return oAccountChannel.getName();
		}
		return null;
	}

	@Override
	public Channels getAllWXAccountCHannels(WebSite oSite) throws WCMException {
		if (!isWXSite(oSite)) {
			throw new WCMException(oSite.toString()+"不是微信站点");
		}
		WCMFilter filter = new WCMFilter("", "attribute like ? ", "");
		filter.addSearchValues("%ISWXCHNL=1%");
		return new ChannelMgr().getChannels(oSite.getId(), filter);
	}

	/**
	 * 判断是否存在微信站点
	 * @return 微信站点，未配置或出现异常时返回null
	 */
	@Override
	public Object isExitWXWebSite() {
		// Unlike getWXSite, an unset WX_SITE_ID yields null rather than a lookup of id 0. A
		// non-numeric value or a lookup failure is printed and also yields null; on success the
		// site object is returned.
		try {
			String siteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
			if(CMyString.isEmpty(siteId)) {
				return null;
			}
			return WebSite.findById(Integer.parseInt(siteId.trim()));
		} catch (WCMException e) {
			e.printStackTrace();
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 导入微信站点
	 * @return 导入的站点id
	 * @throws WCMException
	 */
	@Override
	public int importWXWebSite() throws WCMException {
		// 导入微信站点
		JSPRequestProcessor importSiteJRP = new JSPRequestProcessor();
		// Copies the bundled site package into a new upload file, runs the site import action on
		// it, and stores the resulting site id in WX_SITE_ID.
		HashMap importSiteParam = new HashMap();
		URL resource = this.getClass().getResource("/wechat/weixin_site.zip");
		String nextFilePathNamea = FilesMan.getFilesMan().getNextFilePathName(
				"U0", "zip");
		try {
			CMyFile.copyFile(resource.getFile(), nextFilePathNamea);
		} catch (CMyException e) {
			e.printStackTrace();
		}
		// The import action receives only the file name, not its full path.
		importSiteParam.put("IMPORTFILE", CMyFile.extractFileName(nextFilePathNamea));
		// The site id is cut from the returned text just after "<ObjectId>", whose length is 10;
		// for "<ObjectId>42</ObjectId>" the substring runs from index 10 to 12 and yields "42".
		String importSiteResult = (String) importSiteJRP.excute("wcm6_website",
				"importsites", importSiteParam);
		// 获取站点id
		String siteId = importSiteResult.substring(
				importSiteResult.indexOf("<ObjectId>") + 10,
				importSiteResult.indexOf("</ObjectId>"));
		// 设置微信WX_SITE_ID为站点id
		Config oWXSiteIdConfig = ConfigServer.getServer().getSysConfig("WX_SITE_ID");
		// Creates the WX_SITE_ID entry when it does not exist yet; otherwise the existing entry is
		// overwritten.
		if (oWXSiteIdConfig == null) {
			oWXSiteIdConfig = new Config();
			oWXSiteIdConfig.setConfigKey("WX_SITE_ID");
		}
		oWXSiteIdConfig.setValue(siteId);
		oWXSiteIdConfig.save();
		return Integer.parseInt(siteId);
	}

	@Override
	public boolean isNewsChannel(Channel oChannel) throws WCMException {
		if (oChannel != null && isWXSite(oChannel.getSite())) {
			String menuDesc = "";
			try {
				menuDesc = ConfigServer.getServer().getSysConfigValue(
						"WX_NEWS_CHANNEL_DESC", "图文文档");
			} catch (WCMException e) {
				log.error("获取微信自定义菜单系统配置时出现异常", e);
			}
			if (menuDesc.equals(oChannel.getDesc())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWXManager(User user) throws WCMException {
		if (user.isAdministrator()) {
            return true;
        }
        // The role is looked up once and cached per instance; if it is missing, nothing is cached
        // and the lookup repeats on the next call.
        if (oWXManagerRole == null) {
        	oWXManagerRole = oRoleMgr.findRoleByName(WX_MANAGER_ROLE_NAME);
            if (oWXManagerRole == null) {
                log.error("系统不存在特定角色[微信管理人员]");
                return false;
            }
        }
        // 用户具备特定的角色则是微信管理人员
        return user.getRoles().indexOf(oWXManagerRole) >= 0;
	}

	/**
	 * Manager role, filled lazily by isWXManager.
	 */
	private Role oWXManagerRole;
	private static final String WX_MANAGER_ROLE_NAME = "微信系统管理员";
	/**
	 * Lazily loaded tag template texts, kept per instance, unlike the static caches below.
	 */
	private String mWXAccountChannelTemplate;
	private String mThirdAppAuthTemplate;
	// 视图缓存
	private static Map mMetaViewCache = new HashMap();
	/**
	 * Static caches keyed by view description and by template name, shared by all instances and
	 * only added to or overwritten in this class.
	 */
	private static Map mTemplateCache = new HashMap();
	/**
	 * Role manager used only for the manager role lookup.
	 */
	private RoleMgr oRoleMgr = (RoleMgr) DreamFactory.createObjectById("RoleMgr");

}
