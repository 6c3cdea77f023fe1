/*
 * Keeps a WeChat menu tree as CMS channels, creating and editing menus, rendering trees as JSON,
 * deleting submenus and publishing menu folders. To create a menu, save checks the parent's child
 * limit in isAllow, and saveChannel then builds the channel, its publish config, its view and
 * template bindings, a synchronization to the news channel and any optional text content;
 * afterwards changePChannel retypes a non-root parent. Editing goes through update, which can
 * rename, move, retype, save content and republish. The menu type is stored as a numeric string in
 * the "chnlType" attribute, and WXLoadConfig maps that same string to view and template names.
 * Requests arrive in a shared MethodContext; saveChannel and update write OBJECTID and CHANNELID
 * into it just before calling saveMetaViewData, which reads them.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WXMenuServicePrivder implements ISelfDefinedServiceProvider,
		IQueryServiceProvider, ISaveServiceProvider {
	private static Logger log = Logger.getLogger(WXMenuServicePrivder.class);
	/**
	 * Fetched from DreamFactory by id once per provider instance and used for custom-menu checks
	 * and for binding views and templates.
	 */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory
			.createObjectById("IWeChatMgr");

	/**
	 * 保存微信自定义菜单或自定义子菜单或[默认]
	 */
	public int save(MethodContext _methodContext) throws Throwable {
		// Both ids default to -1 when absent; a menuId of -1 selects the create branch, and any
		// other value selects the edit branch.
		int parentId = _methodContext.getValue("parentId", -1);
		Channel oChannel = null;
		int menuId = _methodContext.getValue("menuId", -1);
		// When no parent id is sent but a menu id is, the parent is taken from the existing menu,
		// so isAllow and changePChannel still get a channel to check.
		Channel pChannel = Channel.findById(parentId);
		if (pChannel == null && menuId != -1) {
			pChannel = Channel.findById(menuId).getParent();
		}
		// Runs before anything is written, so a request that hits the child limit throws and
		// creates nothing.
		isAllow(pChannel, menuId);// 判断是否允许继续创建
		// getNewsChannel searches the siblings of the channel it is given. A top-level menu passes
		// the custom-menu channel itself, and a submenu passes its grandparent, so both searches
		// happen at the same level of the tree.
		if (menuId == -1) {
			// 判断父栏目是否自定义菜单栏目
			if (m_WeChatMgr.isWXCustomMenu(pChannel)) {
				// 是否有专为图文消息设立的栏目
				int channelId = getNewsChannel(pChannel).getId();
				oChannel = saveChannel(_methodContext, channelId);
			} else {
				int channelId = getNewsChannel(pChannel.getParent()).getId();
				oChannel = saveChannel(_methodContext, channelId);
			}
			menuId = oChannel.getId();
		} else {
			// update reads menuId, parentId and the other fields again from the same context.
			update(_methodContext);
		}

		// 改变父栏目类型为List,改变前先判断是否自定义栏目
		changePChannel(pChannel);

		// Returns the id of the created or the edited menu channel.
		return menuId;
	}

	/**
	 * 查找微信公众号专为图文消息设立的栏目
	 */
	private Channel getNewsChannel(Channel pChannel) throws WCMException {
		// Scans every sibling of pChannel that the login user can see and returns the first one
		// whose description equals the WX_NEWS_DESC config value, ignoring case; the default value
		// is "图文文档". Returns null when nothing matches.
		List list = pChannel.getParent().getAllChildren(
				ContextHelper.getLoginUser());
		for (int i = 0; i < list.size(); i++) {
			Channel channel = (Channel) list.get(i);
			String newsChannel = ConfigServer.getServer().getSysConfigValue(
					"WX_NEWS_DESC", "图文文档");
			if (newsChannel.equalsIgnoreCase(channel.getDesc())) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * @Description 改变父栏目类型为List
	 * @throws WCMException
	 */
	private void changePChannel(Channel pChannel) throws WCMException {
		// 判断父栏目是否自定义菜单栏目
		if (m_WeChatMgr.isWXCustomMenu(pChannel)) {
			// A custom-menu channel is left as it is. Any other parent becomes type "4", which
			// traverse renders as a menu that only shows its submenus.
			return;
		}
		pChannel.setAttribute("chnlType", "4");
		// A link channel that now holds children is set back to channel type 0.
		if (pChannel.isLink()) {
			pChannel.setType(0);
		}
		pChannel.save();
	}

	/**
	 * 判断是否允许继续创建
	 * @throws WCMException 
	 */
	private void isAllow(Channel pChannel, int menuId) throws WCMException {
		User currUser = getLoginUser();
		//判断父栏目是否自定义菜单栏目
		if (m_WeChatMgr.isWXCustomMenu(pChannel)) {
			// An edit of a menu whose parent is already a custom-menu channel skips the count, so
			// saving an existing top-level menu is not blocked by the limit.
			if (menuId != -1 && m_WeChatMgr.isWXCustomMenu(Channel.findById(menuId).getParent())) {
				return;
			}
			// Top-level limit: with 3 menus already under the custom-menu channel, creating a
			// fourth throws.
			if (pChannel.getChildrenSize(currUser) >= 3) {
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}
		} else {
			// An edit of a menu that is already a child of pChannel skips the count; moving a menu
			// into a different parent is still counted.
			if (menuId != -1 && Channel.findById(menuId).getParent().getId() == pChannel.getId()) {
				return;
			}
			// Submenu limit: a parent that already has 5 children rejects a sixth.
			if (pChannel.getChildrenSize(currUser) >= 5) {
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}
		}

	}

	/**
	 * Wraps the JSON objects that traverse builds for the children of menuId in {"root":[...]}.
	 */
	public String query(MethodContext _methodContext) throws Throwable {
		User currUser = getLoginUser();
		int channelid = _methodContext.getValue("menuId", -1);
		Channel channel = Channel.findById(channelid);
		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"root\":[");
		List childChannel = channel.getAllChildren(currUser);
		traverse(childChannel, bJson); // 遍历菜单
		bJson.append("]}");
		return bJson.toString();
	}

	/**
	 * 删除指定的自定义菜单
	 * 
	 * @throws Throwable
	 */
	public void remove(MethodContext _methodContext) throws Throwable {
		// Only a channel that isWXCustomSubMenu accepts can be removed. The deletion itself goes
		// to the "wcm61_channel" delete handler, with the id as OBJECTIDS and Drop set to "true".
		int menuId = _methodContext.getValue("menuId", -1);
		Channel menuChannel = Channel.findById(menuId);
		// 提示无法删除
		if (!m_WeChatMgr.isWXCustomSubMenu(menuChannel)) {
			throw new WCMException("所选栏目不是自定义菜单下的子栏目！");
		}

		JSPRequestProcessor processsor = new JSPRequestProcessor();
		HashMap params = new HashMap();
		params.put("OBJECTIDS", menuId);
		params.put("Drop", "true");
		processsor.excute("wcm61_channel", "delete", params);
	}

	/**
	 * 编辑菜单
	 * 
	 * @throws Throwable
	 */
	public void update(MethodContext _methodContext) throws Throwable {
		User currUser = getLoginUser();
		int menuId = _methodContext.getValue("menuId", -1);
		String menuName = _methodContext.getValue("menuName");
		int parentId = _methodContext.getValue("parentId", -1);
		int menuType = _methodContext.getValue("menuType", -1);
		Channel menuChannel = Channel.findById(menuId);

		// 判断用于移动的目标栏目是否符合移动条件
		Channel pChannel = Channel.findById(parentId);
		// The move target is checked only when a parentId is sent, and it must be either a custom
		// menu or a custom submenu.
		if (parentId != -1 && !m_WeChatMgr.isWXCustomMenu(pChannel)
				&& !m_WeChatMgr.isWXCustomSubMenu(pChannel)) {
			throw new WCMException("所选栏目不是自定义菜单栏目或其子栏目！");
		}

		// 修改菜单名称
		if (!CMyString.isEmpty(menuName)) {
			menuChannel.setDesc(menuName);
		}

		if (parentId != -1) {
			menuChannel.setParent(parentId);
		}
		// Channel type 11 is the link type that menuType 2 sets, so an existing link channel takes
		// the "link" value even when menuType is absent.
		if (menuChannel.getType() == 11) {
			menuChannel.setLinkUrl(_methodContext.getValue("link"));
		}
		// Without a menuType only the name, parent and link change, and nothing is published.
		if (menuType == -1) {
			menuChannel.save(currUser);
			return;
		}
		// With a menuType, the attribute, view and templates are reset. The type is first set to
		// 0, so a menu changed away from link loses type 11.
		menuChannel.setAttribute("chnlType", menuType + "");
		setMetaViewAndTemplate(menuChannel, menuType);// 重设视图和模板

		menuChannel.setType(0);
		if (menuType == 2) {
			// 设置菜单类型为链接
			menuChannel.setType(11);
			String linkUrl = _methodContext.getValue("link");
			if (linkUrl != null) {
				menuChannel.setLinkUrl(linkUrl);
			}
		}

		menuChannel.save(currUser);

		// For a text menu with content, a non-zero textRecId is a ChnlDoc id whose document id
		// becomes OBJECTID. Otherwise OBJECTID is 0, the same value saveChannel passes for a new
		// channel. The record is then saved and published, and the method returns before the
		// folder publish.
		if (menuType == 0) {
			String content = _methodContext.getValue("content");
			if (!CMyString.isEmpty(content)) {
				int docId = 0;
				if (_methodContext.getValue("textRecId", 0) != 0) {
					docId = ChnlDoc
							.findById(_methodContext.getValue("textRecId", 0))
							.getDocId();
				}
				_methodContext.setValue("OBJECTID", docId);
				_methodContext.setValue("CHANNELID", menuId);
				MetaDataCenterServiceProvider oMetaDataCenterSP = new MetaDataCenterServiceProvider();
				MetaViewData oViewData = oMetaDataCenterSP
						.saveMetaViewData(_methodContext);
				// 发布文字内容
				publishContent(oViewData);
				return;
			}
		}
		// Menus that are not links have their whole folder republished.
		if (menuChannel.getType() != 11)
			publishFolder(menuChannel);

	}

	/**
	 * 发布栏目
	 */
	private void publishFolder(Channel channel) throws WCMException {
		// If no publish element can be made for the channel, nothing is published; otherwise the
		// folder is published with mode 8.
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		if (oPublishFolder == null)
			return;
		PublishServer.getInstance().publishFolder(oPublishFolder, 8);
	}

	/**
	 * 发布文档内容
	 */
	private void publishContent(MetaViewData oViewData) throws WCMException {
		if (oViewData == null)
			return;

		// The content element is looked up by type 605 and the view data id, given the folder of
		// its channel, and then published with mode 10.
		IPublishContent oPublishContent = (IPublishContent) PublishElementFactory
				.lookupElement(605, oViewData.getId());
		IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(oViewData.getChannel());
		oPublishContent.setFolder(oPublishFolder);
		PublishServer
				.getInstance()
				.publishContent(oPublishContent, 10);
	}

	/**
	 * 发布自定义菜单栏目
	 * 
	 * @throws Throwable
	 */
	public void synchMenu(MethodContext _methodContext) throws Throwable {
		// Publishes the channel named by menuId as a folder, using the same mode 8 as
		// publishFolder.
		int zdyChannelId = _methodContext.getValue("menuId", -1);
		Channel zdyChannel = Channel.findById(zdyChannelId);
		PublishServer pubServer = PublishServer.getInstance();
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(zdyChannel);

		pubServer.publishFolder(folder, 8);
	}

	/**
	 * @return
	 * @Description 获取当前用户
	 */
	private User getLoginUser() {
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}

	/**
	 * Creates the menu channel, then its publish config, then the view and template bindings, then
	 * the synchronization to zdyChannelId, and finally any text content, in that order.
	 */
	private Channel saveChannel(MethodContext _methodContext, int zdyChannelId)
			throws Throwable {
		User loginUser = getLoginUser();
		String sMenuName = _methodContext.getValue("menuName");
		int nParentId = _methodContext.getValue("parentId", -1);
		int nMenuType = _methodContext.getValue("menuType", -1);
		// WX_SITE_ID has to hold an integer: with the "" default, a missing entry makes parseInt
		// throw NumberFormatException before anything is saved.
		int nWXSiteId = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("WX_SITE_ID", ""));

		Channel oChannel = new Channel();

		// 为当前对象生成一个合适的名称
		INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory
				.createObjectById("INameGenerator");
		// The generator derives the channel name from the menu name under "CHNLNAME", while the
		// menu name itself is kept as the description.
		String sNewMenuName = m_oNameGenerator.generate(oChannel, "CHNLNAME",
				sMenuName);
		oChannel.setName(sNewMenuName);
		oChannel.setDesc(sMenuName);
		oChannel.setParent(nParentId);
		oChannel.setSite(nWXSiteId);
		// 设置允许发布
		oChannel.setCanPub(true);
		oChannel.setType(0);

		// 菜单类型
		oChannel.setAttribute("chnlType", nMenuType + "");

		// Link menus (type 2) get the "link" URL and channel type 11, the same as in update.
		if (nMenuType == 2) {
			String sLinkUrl = _methodContext.getValue("link");
			oChannel.setLinkUrl(sLinkUrl);
			oChannel.setType(11);
		}
		// The channel is saved first because the publish config, the bindings and the
		// synchronization all use its id.
		oChannel.save(loginUser);

		// 创建栏目的发布目录配置
		FolderPublishConfig pubConfig = FolderPublishConfig
				.createNewInstance();
		// DataPath generation is checked against publish configs of folder type 101 whose folder
		// is a channel of the WeChat site. The seed is the menu name passed through
		// LetterConvertor.convertToFirstLetter with a limit of 30.
		WCMFilter filter = new WCMFilter("",
				"FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)",
				"");
		filter.addSearchValues(101);
		filter.addSearchValues(nWXSiteId);
		String sDataPath = m_oNameGenerator.generate(pubConfig, "DataPath",
				LetterConvertor.convertToFirstLetter(sMenuName, false, 30),
				filter);
		// Folder type 101 matches the value bound in the filter above.
		pubConfig.setFolder(101, oChannel.getId());
		pubConfig.setDataPath(sDataPath);
		pubConfig.save(loginUser);

		// 关联视图和模板
		setMetaViewAndTemplate(oChannel, nMenuType);

		setSyn(oChannel, zdyChannelId);

		String content = _methodContext.getValue("content");
		// Text content for a new type 0 menu is saved with OBJECTID 0 and the new channel id, then
		// published.
		if (nMenuType == 0 && !CMyString.isEmpty(content)) {
			_methodContext.setValue("OBJECTID", 0);
			_methodContext.setValue("CHANNELID", oChannel.getId());
			MetaDataCenterServiceProvider oMetaDataCenterSP = new MetaDataCenterServiceProvider();
			MetaViewData oViewData = oMetaDataCenterSP
					.saveMetaViewData(_methodContext);
			// 发布文字内容
			publishContent(oViewData);
		}

		return oChannel;
	}

	/**
	 * 设置顺向同步从自定义菜单同步到新建子菜单中
	 * 
	 * @param oChannel
	 * @throws CMyException
	 */
	private void setSyn(Channel oChannel, int dstChannelId)
			throws CMyException {

		new CMyDateTime();
		// SDATE, DOCSDATE and DOCEDATE are today's date in yyyy-MM-dd form. EDATE comes from
		// dateAdd(1, 10) and is formatted with the default toString.
		String date = CMyDateTime.now().toString("yyyy-MM-dd");
		String edate = CMyDateTime.now().dateAdd(1, 10).toString();
		// Saves a synchronization through the "wcm6_documentSyn" handler, with the new channel as
		// CHANNELID and dstChannelId as the single DSTCHANNELIDS entry. It covers NEW and MODIFY,
		// and the same status list is sent for both STATUSES and STATUSESASS.
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		HashMap params = new HashMap();
		params.put("CHANNELID", oChannel.getId());
		params.put("OBJECTID", 0);
		params.put("CHANNELASTARGET", "false");
		params.put("SDATE", date);
		params.put("EDATE", edate);
		params.put("DOCSDATE", date);
		params.put("DOCEDATE", date);
		params.put("SYNTYPES", "NEW,MODIFY");
		params.put("STATUSES", "2,3,10,15,16,18");
		params.put("STATUSESASS", "2,3,10,15,16,18");
		params.put("ATTRIBUTE", "TransmitType=3");
		params.put("TRANSMITTYPEASS", 3);
		params.put("DSTCHANNELIDS", dstChannelId + "");
		params.put("OPERAFTER", 0);
		processsor.excute("wcm6_documentSyn", "save", params);
	}

	/**
	 * 按菜单类型为栏目关联视图和模板
	 */
	private void setMetaViewAndTemplate(Channel oChannel, int nMenuType)
			throws WCMException {
		// 关联视图
		Map oWXChannelMetaViewMapping = WXLoadConfig.getMetaViewMaping();
		// Each mapping is keyed by the menu type as a string, so menuType 2 looks up "2". The view
		// name is passed on even when missing, while a template is set only when a name is found:
		// outline first, then detail.
		String sMetaViewName = (String) oWXChannelMetaViewMapping.get(nMenuType
				+ "");
		m_WeChatMgr.setMetaView(oChannel, sMetaViewName);
		// 关联概览模板
		Map oWXChannelOutlineTemplateMapping = WXLoadConfig
				.getOutLineTemplateMaping();
		String sOutlineTemplateName = (String) oWXChannelOutlineTemplateMapping
				.get(nMenuType + "");

		// 关联详细模板
		Map oWXChannelDetailTemplateMapping = WXLoadConfig
				.getDetailTemplateMaping();
		String sDetailTemplateName = (String) oWXChannelDetailTemplateMapping
				.get(nMenuType + "");
		if (!CMyString.isEmpty(sOutlineTemplateName))
			m_WeChatMgr.setTemplate(oChannel, sOutlineTemplateName);
		if (!CMyString.isEmpty(sDetailTemplateName))
			m_WeChatMgr.setTemplate(oChannel, sDetailTemplateName);
	}

	/**
	 * 取得当前栏目下的子栏目的json
	 * 
	 * @param channel
	 *            当前栏目下的子栏目
	 * @param bJson
	 *            存储json的Buffer
	 * @throws UnsupportedEncodingException
	 */
	@SuppressWarnings("rawtypes")
	private void traverse(List channel, StringBuffer bJson) throws WCMException,
			UnsupportedEncodingException {
		User currUser = getLoginUser();// 当前用户

		// Appends one JSON object per child channel and recurses into childNodes. A channel with
		// an empty chnlType is skipped along with its whole subtree.
		if (channel == null || channel.size() == 0)
			return;
		for (int i = 0; i < channel.size(); i++) {
			Channel childChannel = (Channel) channel.get(i);
			String chnlType = childChannel.getAttributeValue("chnlType");
			String content = "";
			String textContent = "";
			String appContent = "-1";
			new HashMap<String, String>();
			// 图文 start
			int textRecId = 0;
			int appRecId = 0;
			// 注意，所有的子栏目都要从当前的父栏目读取配置信息!!
			String sMetaViewName = (String) WXLoadConfig.getMetaViewMaping()
					.get("0");
			// Every child is opened under the view mapped to "0". The first record supplies
			// textContent and textRecId; with no record, textContent is "暂未录入内容" and textRecId
			// stays 0.
			MetaView viewText = MetaView.findByIdentity("VIEWDESC",
					sMetaViewName);
			MetaViewDatas viewDatasText = new MetaViewDatas(viewText);
			viewDatasText.open(childChannel, null);
			if (viewDatasText.size() <= 0)
				textContent = "暂未录入内容";
			else {
				MetaViewData viewData = (MetaViewData) viewDatasText.getAt(0);
				textContent = viewData.getPropertyAsString("content");
				textRecId = viewData.getChnlDocId();
			}
			// 图文 end

			// APP start
			String sMetaViewNameApp = (String) WXLoadConfig
					.getMetaViewMaping().get("3");
			// The same is done for the view mapped to "3": the first record supplies appId and
			// appRecId, and appContent stays "-1" when there is none.
			MetaView viewApp = MetaView.findByIdentity("VIEWDESC",
					sMetaViewNameApp);
			MetaViewDatas viewDatasApp = new MetaViewDatas(viewApp);
			viewDatasApp.open(childChannel, null);
			if (viewDatasApp.size() > 0) {
				MetaViewData viewData = (MetaViewData) viewDatasApp.getAt(0);
				appContent = viewData.getPropertyAsString("appId");

				appRecId = viewData.getChnlDocId();
			}
			// APP end

			if (!CMyString.isEmpty(chnlType)) {
				// 当前栏目的类型
				int menuType = Integer.parseInt(chnlType);
				// Content by type: 0 is the text record; 1 is the first document with DOCKIND 0
				// among those with docstatus above 0; 2 is the link URL, which also replaces
				// textContent; 3 stays "" unless no app record exists; 4 is a fixed note.
				switch (menuType) {
				case 0:
					content = textContent;
					break;
				case 1: {
					WCMFilter filter = new WCMFilter();
					filter.setWhere("chnlId=" + childChannel.getId()
							+ " and docstatus > 0");
					// 提取当前栏目下的文档
					ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(getLoginUser(),
							filter);
					content = "暂未录入内容";
					// 查找第一篇普通文档
					for (int j = 0; j < chnlDocs.size(); j++) {
						ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(j);
						int dockind = chnlDoc.getPropertyAsInt("DOCKIND", 0);
						// 普通文档
						if (dockind == 0) {
							content = chnlDoc.getDocument().getContent();
							break;
						}
					}
				}
					break;
				case 2:
					content = textContent = childChannel.getLinkUrl();
					break;
				case 3:
					if (viewDatasApp.size() <= 0) {
						content = "暂未选择APP";
					}
					break;
				case 4:
					content = "此菜单并没有类型选择，仅显示其子菜单。";
				default:
					break;
				}
				// The description is HTML-escaped, and textContent and content are URL-encoded as
				// UTF-8. Content longer than 30 characters goes through truncateStr with 60 and
				// gets "..." appended. Every value, ids included, is written as a quoted string.
				bJson.append("{\"data-nodeName\": \"")
						.append(CMyString.filterForHTMLValue(childChannel
								.getDesc()))
						.append("\" ,\"nodeId\": \"")
						.append(childChannel.getId())
						.append("\" ,\"order\": \"")
						.append(childChannel.getOrder())
						.append("\" ,\"textRecId\": \"").append(textRecId)
						.append("\" ,\"textContent\": \"")
						.append(URLEncoder.encode(textContent, "utf-8"))
						.append("\" ,\"appRecId\": \"").append(appRecId)
						.append("\" ,\"appContent\": \"").append(appContent)
						.append("\" ,\"nodeType\": \"")
						.append(chnlType)
						.append("\" ,\"content\": \"")
						.append(URLEncoder.encode(content.length() > 30 ? CMyString.truncateStr(content, 60) + "..." : content, "utf-8"))
						.append("\"");
				// A WCMException while loading grandchildren is rethrown as a RuntimeException
				// that keeps the cause.
				try {
					List grandChildChannel = childChannel
							.getAllChildren(currUser); // 子栏目
					if (grandChildChannel != null && grandChildChannel.size() > 0) {
						bJson.append(",\"childNodes\":[");
						traverse(grandChildChannel, bJson);// 循环递归
						bJson.append("]");
					}
					bJson.append("},");
				} catch (WCMException e) {
					throw new RuntimeException("遍历菜单出错！", e);
				}
			}
		}
		// 去掉最后的","
		if (bJson.charAt(bJson.length() - 1) == ',') {
			// Removes the comma after the last object. If no object was written at this level, the
			// buffer ends with "[" and is left alone, giving an empty array such as
			// "childNodes":[].
			bJson.deleteCharAt(bJson.length() - 1);
		}
	}

	/**
	 * 获取公众号下[自定义菜单]级别的用户栏目结构
	 */
	public String getFolderMenu(MethodContext _methodContext) throws Throwable {
		// Returns a fixed first node "微菜单" for the custom-menu channel, followed by one node per
		// direct child; a missing custom menu throws.
		User currUser = getLoginUser();
		int gzhChannelId = _methodContext.getValue("gzhChannelId", -1);
		Channel customMenu = getCumstomMenu(gzhChannelId);
		if (customMenu == null) {
			throw new WCMException("栏目结构有误，没有自定义菜单栏目。");
		}
		List childList = customMenu.getChildren(currUser);
		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"root\":[{\"data-nodeName\":\"微菜单\",\"nodeId\":\""
				+ customMenu.getId() + "\"},");
		for (int i = 0; i < childList.size(); i++) {
			Channel channel = (Channel) childList.get(i);
			bJson.append("{\"data-nodeName\":\"")
					.append(CMyString.filterForHTMLValue(channel.getDesc()))
					.append("\",\"nodeId\":\"").append(channel.getId())
					.append("\"},");
		}
		// The fixed first node always ends with a comma, so there is a comma to remove even when
		// the custom menu has no children.
		bJson.deleteCharAt(bJson.length() - 1);// 去掉最后一个","
		bJson.append("]}");
		return bJson.toString();
	}
	
	/**
	 * 取得公众号下的自定义菜单栏目
	 */
	private Channel getCumstomMenu(int gzhChannelId) throws WCMException {
		// Returns the first direct child of the account channel whose description matches
		// WX_MENU_CHANNEL_DESC, ignoring case; the default value is "自定义菜单". Returns null when
		// none matches.
		Channel gzhChannel = Channel.findById(gzhChannelId);
		List childList = gzhChannel.getChildren(getLoginUser());
		String customMenuName = ConfigServer.getServer().getSysConfigValue(
				"WX_MENU_CHANNEL_DESC", "自定义菜单");
		for (int i = 0; i < childList.size(); i++) {
			Channel customMenu = (Channel) childList.get(i);
			if (customMenu.getDesc().equalsIgnoreCase(customMenuName)) {
				return customMenu;
			}
		}
		return null;
	}
}
