/*
 * Manages a WeChat public account's custom menu stored as CMS channels, where each menu item is a
 * Channel whose "chnlType" attribute picks its kind: per the comments in traverse, 0 is text, 2 a
 * link, 3 an application and 4 a container that only shows submenus. Public methods take a
 * MethodContext, look channels up by id, and either build JSON for the web client by hand or pass
 * work to other services through JSPRequestProcessor.excute, named by service and method.
 * WXLoadConfig maps each type key to a metadata view identity and to outline and detail templates,
 * and query, traverse and setMetaViewAndTemplate all read it. Edits follow a fixed order: set the
 * attributes and view, save the channel, then publish it.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Documents;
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
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @Description 微信公众号互动
 */
public class WXInteractionServiceProvider implements
		ISelfDefinedServiceProvider, IQueryServiceProvider {
	private static Logger logger = Logger
			.getLogger(WXInteractionServiceProvider.class);

	private Map mWXChannelMetaViewMapping = null;
	private Map mWXChannelOutlineTemplateMapping = null;
	private Map mWXChannelDetailTemplateMapping = null;

	/**
	 * Created once per provider instance from the object factory by id. Every custom-menu check
	 * and every view or template binding goes through it.
	 */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");

	/**
	 * @Description 改变父栏目类型
	 * 
	 * @param parentChannel
	 * @throws WCMException
	 */
	private void changePChannel(Channel parentChannel) throws WCMException {
		// A custom menu root keeps its own type. Any other parent becomes type 4, which traverse
		// renders as a container that only lists its submenus.
		if (m_WeChatMgr.isWXCustomMenu(parentChannel)) {
			return;
		}

		// 修改父栏目的类型为类型变升
		parentChannel.setAttribute("chnlType", "4");
		// Saved without a user argument, unlike update and saveChannel, which pass the login user.
		parentChannel.save();
	}

	/**
	 * @Description 是否允许创建子栏目
	 * 
	 * @param parentChannel
	 * @param parentId
	 * @throws WCMException
	 */
	private void isAllow(Channel parentChannel, int parentId)
			throws WCMException {
		
		User loginUser = this.getLoginUser();
		
		// 当前菜单是自定义菜单栏目时
		if (m_WeChatMgr.isWXCustomMenu(parentChannel)) {
			// parentId 栏目的父栏目是自定义菜单栏目时直接返回
			if (m_WeChatMgr.isWXCustomMenu(Channel.findById(parentId).getParent())) {
				// When parentChannel is the custom menu root and the parent of channel parentId is
				// also the root, no child count is checked.
				return;
			}

			/**
			 * 子菜单数已达上限(3个)时抛出异常
			 */
			if (parentChannel.getChildrenSize(loginUser) >= 3) {
				// Children are counted with the login user. For example, a root that already has 3
				// children rejects a fourth, while one with 2 children passes.
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}

		} else {
			/**
			 * parentId 栏目的父栏目是自定义菜单栏目时，才进行子菜单数目判断
			 */
			if (!m_WeChatMgr
					.isWXCustomMenu(Channel.findById(parentId).getParent())) {
				// In this branch the limit applies only when the parent of channel parentId is the
				// custom menu root, that is, one level under it.
				return;
			}

			/**
			 * 子菜单数已达上限(5个)时抛出异常
			 */
			if (parentChannel.getChildrenSize(loginUser) >= 5) {
				// A first-level menu with 5 children refuses a sixth; one with 4 children passes.
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}
		}

	}

	/**
	 * @Description 查询
	 * 
	 *              WEBCLIENR模块用
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String query(MethodContext context) throws Throwable {
		String result = "";
		User loginUser = getLoginUser();

		// 获取当前菜单下的第一层子菜单
		Channel parentChannel = Channel.findById(context.getValue("nodeId", -1));
		// Builds {"root":[...]} with one object per direct child of channel nodeId. nodeId
		// defaults to -1 when it is absent from the context.
		StringBuffer json = new StringBuffer();
		json.append("{\"root\":[");
		List list = parentChannel.getChildren(loginUser, 0);
		for (int i = 0; i < list.size(); i++) {
			Channel chnl = (Channel) list.get(i);
			String chnlType = chnl
					.getAttributeValue("chnlType");
			// A child with no chnlType is reported as type 1. A non-numeric value makes parseInt
			// throw NumberFormatException, which aborts the whole query.
			int nodeType = 1;
			if (!CMyString.isEmpty(chnlType))
				nodeType = Integer.parseInt(chnl
						.getAttributeValue("chnlType"));
			int textRecid = 0;
			int appRecid = 0;
			String appContent = "-1";
			// Key "0" is the text type's view. The first record's channel-document id becomes
			// textRecId, which stays 0 when the channel has no text record.
			String metaViewIdentity = (String) WXLoadConfig.getMetaViewMaping().get("0");
			MetaView view = MetaView.findByIdentity("VIEWDESC", metaViewIdentity);
			MetaViewDatas datas = new MetaViewDatas(view);
			datas.open(chnl,null);
			if (datas.size() > 0) {
				MetaViewData data = (MetaViewData) datas.getAt(0);
				textRecid = data.getChnlDocId();
			}

			// Key "3" is the application view. Its first record supplies appContent and appRecId;
			// otherwise appContent stays "-1" and appRecId stays 0. Each child costs two view
			// lookups and two opened record sets.
			metaViewIdentity = (String) WXLoadConfig.getMetaViewMaping().get("3");
			view = MetaView.findByIdentity("VIEWDESC", metaViewIdentity);
			datas = new MetaViewDatas(view);
			datas.open(chnl,null);
			if (datas.size() > 0) {
				MetaViewData data = (MetaViewData) datas.getAt(0);
				appContent = data.getPropertyAsString("appId");
				appRecid = data.getChnlDocId();
			}
			Map map = new HashMap();
			JSPRequestProcessor processor = new JSPRequestProcessor();
			// Only nodeName passes through filterForHTMLValue; ids, types and appContent are
			// appended as they are.
			json.append("{\"nodeName\": \"")
					.append(CMyString.filterForHTMLValue(chnl.getDesc()))
					.append("\" ,\"nodeId\": \"").append(chnl.getId())
					.append("\" ,\"nodeType\": \"").append(nodeType)
					.append("\" ,\"textRecId\": \"").append(textRecid)
					.append("\" ,\"appRecId\": \"").append(appRecid)
					.append("\" ,\"appContent\": \"").append(appContent)
					.append("\"},");
		}

		// Every object ends with a comma, so the last one is dropped only when at least one child
		// was written. An empty list gives {"root":[]}.
		if (list.size() > 0)
			json.deleteCharAt(json.length() - 1);
		json.append("]}");

		result = json.toString();
		return result;
	}

	/**
	 * @Description 删除栏目(自定义微菜单栏目)
	 * 
	 * 
	 * @throws WCMException
	 */
	public void remove(MethodContext context) throws Throwable {
		int nodeId = context.getValue("menuId", -1);
		Channel menu = Channel.findById(nodeId);
		// Only channels that isWXCustomSubMenu accepts reach the delete. A missing menuId becomes
		// -1 before the lookup.
		if (!m_WeChatMgr.isWXCustomSubMenu(menu)) {
			throw new WCMException("所选栏目不是自定义菜单下的子栏目！");
		}
		JSPRequestProcessor processor = new JSPRequestProcessor();
		HashMap map = new HashMap();
		map.put("OBJECTIDS", nodeId);
		map.put("Drop", "true");
		// Deletion is delegated to the channel service's delete method with OBJECTIDS and
		// Drop=true, instead of removing the channel directly.
		processor.excute("wcm61_channel", "delete", map);
	}

	/**
	 * @Description 更新栏目模型类型
	 * 
	 * @param context
	 * @throws Throwable
	 */
	public String update(MethodContext context) throws Throwable {
		User loginUser = this.getLoginUser();
		int nodeId = context.getValue("nodeId", -1);
		int nodeType = context.getValue("nodeType", -1);
		Channel menu = Channel.findById(nodeId);
		// The type is stored as text in chnlType, the same attribute that query and traverse read
		// back.
		menu.setAttribute("chnlType", nodeType + "");
		// Binds the view and templates mapped to the new type before saving, so both the save and
		// the publish below use them.
		setMetaViewAndTemplate(menu, nodeType);
		// Resetting to type 0 each time means a menu leaving the link type is no longer saved as
		// type 11. Only nodeType 2 sets the link URL and type 11.
		menu.setType(0);
		if (nodeType == 2) {
			menu.setLinkUrl(context.getValue("link"));
			menu.setType(11);
		}
		menu.save(loginUser);

		JSPRequestProcessor processor = new JSPRequestProcessor();
		HashMap map = new HashMap();
		map.put("OBJECTIDS", nodeId + "");
		// 101 is the folder type that saveChannel's filter pairs with channel ids, so this
		// publishes the menu channel alone.
		map.put("OBJECTTYPE", "101");
		processor.excute("wcm6_publish", "soloPublish", map);

		// 仅文本(0)和应用(3)类型返回内容
		if (nodeType != 0
				&& nodeType != 3) {
			// Types other than text and application have no single value to return, so the client
			// gets "".
			return "";
		}

		String result = "";
		map = new HashMap();
		map.put("ChannelId", nodeId + "");
		// The first record of the channel's view data supplies the value: content for text, appID
		// for an application. With no record the result is "".
		MetaViewDatas viewDatas = (MetaViewDatas) processor.excute(
				"wcm61_metaviewdata", "queryViewDatas", map);
		if (viewDatas.size() > 0) {
			MetaViewData data = (MetaViewData) viewDatas.getAt(0);
			if (nodeType == 0) {
				result = data.getPropertyAsString("content");
			} else {
				result = data.getPropertyAsString("appID");
			}
		}
		return result;
	}

	/**
	 * @Description 发布菜单栏目
	 * 
	 * @param context
	 * @throws Throwable
	 */
	public void synchMenu(MethodContext context) throws Throwable {
		int menuId = context.getValue("menuId", -1);
		Channel menu = Channel.findById(menuId);
		PublishServer server = PublishServer.getInstance();
		IPublishFolder iPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(menu);
		// Publishes the menu channel as a folder through the shared publish server. The 8 is
		// passed through unchanged.
		server.publishFolder(iPublishFolder, 8);
	}

	/**
	 * Reads the user from the current request context; each method fetches it again rather than
	 * caching it.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * @Description 保存栏目
	 * 
	 * @param context
	 * @param dstChannelId
	 * @return
	 * @throws Throwable
	 */
	private Channel saveChannel(MethodContext context, int dstChannelId) throws Throwable{
		User loginUser = this.getLoginUser();
		String menuName = context.getValue("menuName");
		int parent = context.getValue("parentId", -1);
		int menuType = context.getValue("menuType", -1);
		// WX_SITE_ID must be a number in the system config. When it is missing, the empty default
		// makes parseInt throw NumberFormatException before anything is saved.
		int siteId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", ""));

		Channel channel = new Channel();
		INameGenerator nameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		// The internal name is generated from menuName, while desc keeps menuName exactly as typed
		// for display.
		channel.setName(nameGenerator.generate(channel, "CHNLNAME", menuName));
		channel.setDesc(menuName);
		channel.setParent(parent);
		channel.setSite(siteId);
		channel.setCanPub(true);
		channel.setType(0);
		channel.setAttribute("chnlType", menuType+"");
		// Same link rule as update: type 2 stores the link and channel type 11, and every other
		// menu type stays type 0.
		if (menuType == 2) {
			channel.setLinkUrl(context.getValue("link"));
			channel.setType(11);
		}

		// The channel must be saved first, because the publish config below needs its id.
		channel.save(loginUser);
		FolderPublishConfig config = FolderPublishConfig.createNewInstance();
		// The filter limits the data-path check to publish configs of folder type 101 whose folder
		// is a channel of this site.
		WCMFilter filter = new WCMFilter("","FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)", "");
		filter.addSearchValues(101);
		filter.addSearchValues(siteId);
		String path = nameGenerator.generate(config, "DataPath", menuName,filter);
		config.setFolder(Channel.OBJ_TYPE, channel.getId());
		config.setDataPath(path);
		config.save(loginUser);

		setMetaViewAndTemplate(channel, menuType);

		// Type 1 menus get a document sync rule on the new channel, with dstChannelId as the
		// destination.
		if (menuType == 1) {
			setSyn(channel,dstChannelId);
		}
		String content = context.getValue("content");
		// Text content is saved only for type 0 with non-empty content. OBJECTID 0 and CHANNELID
		// are written into the same context, so saveMetaViewData reads them together with the
		// request's other values.
		if(menuType == 0&&!CMyString.isEmpty(content)){
			context.setValue("OBJECTID", 0);
			context.setValue("CHANNELID", channel.getId());
			MetaDataCenterServiceProvider providr = new MetaDataCenterServiceProvider();
			providr.saveMetaViewData(context);
		}
		return channel;
	}

	/**
	 * @Description 设置文档同步到目标栏目
	 * 
	 * @param channel
	 * @param dstChannelId
	 * @throws CMyException
	 */
	private void setSyn(Channel channel, int dstChannelId) throws CMyException{
		// The start date and both document dates use only today's yyyy-MM-dd. The end comes from
		// dateAdd(1, 10) and keeps CMyDateTime's default string form.
		CMyDateTime nowTime = CMyDateTime.now();
		CMyDateTime endTime = CMyDateTime.now().dateAdd(1, 10);

		String nowDate = nowTime.toString("yyyy-MM-dd");
		String endDate = endTime.toString();

		JSPRequestProcessor processor = new JSPRequestProcessor();
		HashMap map = new HashMap();
		map.put("CHANNELID", channel.getId());
		map.put("OBJECTID", 0);
		map.put("CHANNELASTARGET", "false");
		map.put("SDATE", nowDate);
		map.put("EDATE", endDate);
		map.put("DOCSDATE", nowDate);
		map.put("DOCEDATE", nowDate);
		map.put("SYNTYPES", "NEW,MODIFY");
		// The same status list is sent for STATUSES and STATUSESASS. TransmitType=3 is set both as
		// an attribute string and as TRANSMITTYPEASS.
		map.put("STATUSES", "2,3,10,15,16,18");
		map.put("STATUSESASS", "2,3,10,15,16,18");
		map.put("ATTRIBUTE", "TransmitType=3");
		map.put("TRANSMITTYPEASS", 3);
		map.put("DSTCHANNELIDS", dstChannelId + "");
		map.put("OPERAFTER", 0);
		// Saved through the document sync service, with the new channel as CHANNELID and
		// dstChannelId in DSTCHANNELIDS.
		processor.excute("wcm6_documentSyn", "save", map);
	}

	/**
	 * @Description 按菜单类型设置元数据视图和模板
	 * 
	 * @param channel
	 * @param menuType
	 * @throws WCMException
	 */
	private void setMetaViewAndTemplate(Channel channel, int menuType) throws WCMException{

		// Keys are the menu type as a string; for example, type 3 reads key "3". The view is set
		// with whatever the lookup returns, but each template is set only when non-empty.
		String metaViewIdentity = (String) WXLoadConfig.getMetaViewMaping().get(menuType + "");
		m_WeChatMgr.setMetaView(channel, metaViewIdentity);

		String outlineTemplate = (String) WXLoadConfig.getOutLineTemplateMaping().get(menuType + "");
		String detailTemplate = (String) WXLoadConfig.getDetailTemplateMaping().get(menuType + "");
		
		// Outline and detail templates go through the same setTemplate call, outline first.
		if (!CMyString.isEmpty(outlineTemplate)) {
			m_WeChatMgr.setTemplate(channel, outlineTemplate);
		}
		if (!CMyString.isEmpty(detailTemplate)) {
			m_WeChatMgr.setTemplate(channel, detailTemplate);
		}
	}
	
	/**
	 * @Description 遍历菜单
	 *
	 *
     * @param childList
	 * @param json
	 * @throws WCMException
	 * @throws UnsupportedEncodingException
	 */
	private void traverse(List childList, StringBuffer json) throws WCMException, UnsupportedEncodingException {
        // Appends one object per child, recursing into childNodes. The caller writes the enclosing
        // brackets.
        User loginUser = getLoginUser();
        if(childList != null && childList.size() != 0) {
            for(int i = 0; i < childList.size(); i++) {
                Channel tempChannel = (Channel) childList.get(i);
                String chnlType = tempChannel.getAttributeValue(
                        "chnlType");

                String content = "";
                HashMap map = new HashMap();
                int recid = 0;
                JSPRequestProcessor processor = new JSPRequestProcessor();

                // A child with an empty chnlType writes nothing, and neither do its submenus. A
                // non-numeric value makes parseInt throw.
                if(!CMyString.isEmpty(chnlType)) {
                    // A numeric type outside 0 to 4 still gets an object, with empty content and
                    // recid 0.
                    switch (Integer.parseInt(chnlType)) {

                        case 1 : {
                            // 取栏目下第一篇 DOCKIND 为 0 的文档内容
                            WCMFilter filter = new WCMFilter();
                            // Scans documents with docstatus above 0 in the order returned and
                            // takes the first with DOCKIND 0. If none qualifies, the placeholder
                            // text and recid 0 are kept.
                            filter.setWhere("chnlId=" + tempChannel.getId() + " and docstatus > 0");
                            ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(getLoginUser(), filter);
                            content = "暂未录入内容";
                            for (int j = 0; j < chnlDocs.size(); j++) {
                                ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(j);
                                if (chnlDoc.getPropertyAsInt("DOCKIND", 0) == 0) {
                                    content = chnlDoc.getDocument().getContent();
                                    recid = chnlDoc.getPropertyAsInt("recid", 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 3 : {
                            // 应用的左侧栏目树 type-content
                            map.put("ChannelId",tempChannel.getId());
                            map.put("SelectFields","DOCTITLE");
                            // The query asks the document service only for DOCTITLE; the first
                            // document's title and id are used.
                            Documents docs = (Documents) processor.excute("wcm6_document", "query", map);
                            if(docs.size()> 0) {
                                content = docs.getAt(0).getPropertyAsString("DOCTITLE");
                                recid = docs.getAt(0).getId();
                            } else {
                                content = "暂未录入内容";
                            }
                            break;
                        }
                        case 2 : {
                            // 链接的左侧栏目树 type-content
                            content = tempChannel.getLinkUrl();
                            break;
                        }

                        case 0 : {
                            // 文本的左侧栏目树 type-content
                            String metaViewIdentity = (String) WXLoadConfig.getMetaViewMaping().get("0");
                            // The text view is fetched by identity so that only this channel's
                            // records of that view are queried.
                            map.put("ViewId",m_WeChatMgr.getMetaView(metaViewIdentity).getId());
                            map.put("ChannelId", tempChannel.getId());
                            MetaViewDatas datas = (MetaViewDatas) processor.excute("wcm61_metaviewdata","queryViewDatas", map);

                            if (datas.size() > 0) {
                                content = datas.getAt(0).getPropertyAsString("content");
                                recid = ((MetaViewData) datas.getAt(0)).getChnlDocId();
                            } else{
                                content = "暂未录入内容";
                            }

                            break;
                        }

                        case 4 : {
                            // 升级的左侧栏目树 type-content
                            content = "此菜单并没有类型选择，仅显示其子菜单。";
                            break;
                        }
                    }

                    // Content longer than 30 characters goes through truncateStr(content, 60) with
                    // "..." appended, so a 40-character text is truncated while a 25-character one
                    // is kept whole. The result is URL-encoded as UTF-8, so quotes and non-ASCII
                    // characters never appear raw in the JSON.
                    json.append("{\"nodeName\": \"")
                            .append(CMyString.filterForHTMLValue(tempChannel.getDesc()))
                            .append("\" ,\"nodeId\": \"").append(tempChannel.getId())
                            .append("\" ,\"order\": \"").append(tempChannel.getOrder())
                            .append("\" ,\"recid\": \"").append(recid)
                            .append("\" ,\"nodeType\": \"").append(chnlType)
                            .append("\" ,\"content\": \"").append(URLEncoder.encode(content.length()>30?CMyString.truncateStr(content, 60)+"...":content, "utf-8"))
                            .append("\"");

                    try {
                        // Recursion follows the channel tree. The nested call strips its own
                        // trailing comma before this level closes the "]".
                        List list = tempChannel.getChildren(loginUser, 0);
                        if (list != null && list.size() > 0) {
                            json.append(",\"childNodes\":[");
                            traverse(list, json);
                            json.append("]");
                        }

                        json.append("},");
                    }catch (WCMException ex) {
                        // A WCMException from the child lookup is rethrown unchecked, which ends
                        // the whole walk.
                        throw new RuntimeException("遍历菜单出错！", ex);
                    }
                }
            }

            // 删除最后一个逗号
            if(json.charAt(json.length() - 1) == ',') {
                // Only a trailing comma is removed, so if every child was skipped, json is left as
                // it was.
                json.deleteCharAt(json.length() - 1);
            }
        }
    }

	/**
	 * 获取公众一级号自定义菜单机构
	 * @param context
	 * @throws Throwable 
	 */
	public String getFolderMenu(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int gzhChannelId = context.getValue("gzhChannelId", -1);
		Channel customMenu = getCumstomMenu(gzhChannelId);
		if (customMenu == null) {
			throw new WCMException("栏目结构有误，没有自定义菜单栏目。");
		}

		List gzhCustomMenuChannel = customMenu.getChildren(loginUser);
		
		StringBuffer sb = new StringBuffer();
		sb.append("{\"root\":[");
		// The custom menu root is always the first entry, labelled 微菜单, followed by its direct
		// children.
		sb.append("{\"nodeName\":\"微菜单\",\"nodeId\":\"").append(customMenu.getId()).append("\"},");
		Channel tempChannel = null;
		for (int i = 0; i < gzhCustomMenuChannel.size(); i++) {
			tempChannel = (Channel) gzhCustomMenuChannel.get(i);
			sb.append("{\"nodeName\":\"").append(CMyString.filterForHTMLValue(tempChannel.getDesc())).append("\",\"nodeId\":\"").append(tempChannel.getId()).append("\"}");
			sb.append(",");
		}
		// The root entry always ends with a comma, so this unconditional delete always removes a
		// comma, even when the root has no children.
		sb.deleteCharAt(sb.length()-1);
		sb.append("]}");
		return sb.toString();
	}

	private Channel getCumstomMenu(int gzhChannelId) throws WCMException {
		// 公众一级号#栏目
		Channel gzhChannel = Channel.findById(gzhChannelId);
		List list = gzhChannel.getChildren(getLoginUser());
		String wxMenuChannelDesc = ConfigServer.getServer().getSysConfigValue("WX_MENU_CHANNEL_DESC", "自定义菜单");
		Channel tempChnl = null;
		for (int i=0; i < list.size();i++) {
			tempChnl = (Channel) list.get(i);
			// Matches on desc rather than name, ignoring case, against WX_MENU_CHANNEL_DESC
			// (default 自定义菜单). The first match wins.
			if (tempChnl.getDesc().equalsIgnoreCase(wxMenuChannelDesc)) {
				return tempChnl;
			}
		}
		// Returns null when no child matches, which getFolderMenu turns into an exception.
		return null;
	}
}
