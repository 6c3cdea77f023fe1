/*
 * Serves the WeChat custom-menu pages. Its public methods read request values from a MethodContext
 * and do one of these jobs: list menu channels as JSON strings, create, update or delete a menu,
 * or publish one. A menu's kind is stored in the channel attribute chnlType. Per the code's own
 * comments, 0 is a text reply, 1 an image-text reply, 2 a link, 3 an app trigger and 4 a
 * container. That same number, as a string, is the key into the WXLoadConfig maps that pick the
 * metadata view and templates. Checks and template work go through the IWeChatMgr built in the
 * constructor, and bulk operations go through JSPRequestProcessor service calls.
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

@SuppressWarnings({"unchecked","rawtypes"})
public class WXInteractionServiceProvider implements ISelfDefinedServiceProvider, IQueryServiceProvider {
 
	private static Logger logger = Logger.getLogger(WXInteractionServiceProvider.class);
	private Map mWXChannelMetaViewMapping;
	private Map mWXChannelOutlineTemplateMapping;
	private Map mWXChannelDetailTemplateMapping; 
	// Created once per provider. Every menu check, metadata-view lookup and template assignment
	// below depends on it.
	private IWeChatMgr m_WeChatMgr;
	
	public  WXInteractionServiceProvider(){
		m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");
	}
	
	// Sets chnlType to "4" on a parent channel and saves it, turning the parent into a container
	// menu. If the channel is the custom-menu root itself, it is left unchanged.
	private void changePChannel(Channel pChannel) throws WCMException{
		
		if (m_WeChatMgr.isWXCustomMenu(pChannel)) {
			return;
		}
		pChannel.setAttribute("chnlType", "4");
		pChannel.save();
	}
	
	// Throws WCMException when a parent already holds its allowed number of children. The limit
	// depends on whether pChannel is the custom-menu root and on whether the parent of menuId's
	// channel is that root; in the other combinations it returns without checking.
	private void isAllow(Channel pChannel, int menuId) throws WCMException{
		User currUser = getLoginUser();
		
		//一级父菜单还可以添加几个子菜单
		if(m_WeChatMgr.isWXCustomMenu(pChannel)){
			//二级下不限制
			if(m_WeChatMgr.isWXCustomMenu(Channel.findById(menuId).getParent())){
				return ;
			}else{	//三级
				// Reached when pChannel is the root but menuId's channel is not a direct child of
				// it. Here three or more existing children block creation.
				if(pChannel.getChildrenSize(currUser) >= 3){
					throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
				}
			}
			
		}else{ //二级父菜单还可以添加几个子菜单
			if(!m_WeChatMgr.isWXCustomMenu(Channel.findById(menuId).getParent())){
				return ;
			}
			// Reached when pChannel is not the root but menuId's channel sits directly under the
			// root. Here five or more existing children block creation.
			if(pChannel.getChildrenSize(currUser) >= 5){
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}
		}
	}
	
	@Override
	public String query(MethodContext _methodContext) throws Throwable {
		User currUser = getLoginUser();	
		// Lists the direct children of nodeId. Each child becomes one JSON object carrying the
		// record ids from the text view and the app view, plus the app id.
		int channelid = _methodContext.getValue("nodeId", -1);
		Channel channel = Channel.findById(channelid);
		StringBuffer bJson = new StringBuffer();
		bJson.append("{\"root\":[");
		List childChannels = channel.getChildren(currUser,0);
		for(int i = 0 ;i < childChannels.size();i++){
			Channel childChannel = (Channel)childChannels.get(i);
			String chnlTypes = childChannel.getAttributeValue("chnlType");
			// A child with no chnlType attribute is reported as type 1. A non-numeric value would
			// make parseInt throw.
			int chnlType=1;
			if(!CMyString.isEmpty(chnlTypes)){
				chnlType =Integer.parseInt(childChannel.getAttributeValue("chnlType"));
			}
			int textRecId = 0;
			int appRecId = 0;
			String appContent ="-1";
			// Mapping key "0" is the text-reply view. textRecId stays 0 when that view has no data
			// for the child.
			String sMetaViewName = (String)WXLoadConfig.getMetaViewMaping().get("0");
			MetaView viewText = MetaView.findByIdentity("VIEWDESC", sMetaViewName);
			MetaViewDatas viewDatasText = new MetaViewDatas(viewText);
			viewDatasText.open(childChannel, null);
			if(viewDatasText.size()>0){
				MetaViewData viewData = (MetaViewData)viewDatasText.getAt(0);
				textRecId = viewData.getChnlDocId();
			}
			
			// Mapping key "3" is the app-trigger view. appContent stays "-1" and appRecId stays 0
			// when it has no data.
			String sMetaViewNameApp = (String)WXLoadConfig.getMetaViewMaping().get("3");
			MetaView viewApp = MetaView.findByIdentity("VIEWDESC", sMetaViewNameApp);
			MetaViewDatas viewDatasApp = new MetaViewDatas(viewApp);
			viewDatasApp.open(childChannel, null);
			if(viewDatasApp.size()>0){
				MetaViewData viewData = (MetaViewData)viewDatasApp.getAt(0);
				appContent = viewData.getPropertyAsString("appId");
				appRecId = viewData.getChnlDocId();
			}
			Map params = new HashMap();
			JSPRequestProcessor processsor = new JSPRequestProcessor();
			bJson.append("{\"data-nodeName\": \"")
					.append(CMyString.filterForHTMLValue(childChannel.getDesc()))
					.append("\" ,\"nodeId\": \"")
					.append(childChannel.getId())
					.append("\" ,\"nodeType\": \"")
					.append(chnlType)
					.append("\" ,\"textRecId\": \"")
					.append(textRecId)
					.append("\" ,\"appRecId\": \"")
					.append(appRecId)
					.append("\" ,\"appContent\": \"")
					.append(appContent)
					.append("\"},");
		}
		// Each object ends with a comma. For example, two children give "{...},{...}," and this
		// drops the last comma. With no children, the buffer ends in '[' and is left alone.
		if (childChannels.size() > 0) {
			bJson.deleteCharAt(bJson.length() - 1);
		}
		bJson.append("]}");
		return bJson.toString();
	}

	// Deletes a menu channel, but only after confirming it sits under the custom menu. The delete
	// itself runs through the channel service.
	public void remove(MethodContext _methodContext) throws Throwable {
	    int menuId = _methodContext.getValue("menuId", -1);
	    Channel menuChannel = Channel.findById(menuId);
	    //校验删除的对象是否为自定义菜单下的栏目
	    if(!m_WeChatMgr.isWXCustomSubMenu(menuChannel)){
	    	throw new WCMException("所选栏目不是自定义菜单下的子栏目！");
	    }
	    
	    JSPRequestProcessor processsor = new JSPRequestProcessor();
		Map params = new HashMap();
		params.put("OBJECTIDS", menuId);
		params.put("Drop", "true");
		processsor.excute("wcm61_channel", "delete", params);
	}
	
	// Changes a menu's type and rebinds its view and templates to the new type. It then publishes
	// the channel and returns the stored text or app id for types 0 and 3.
	public String update(MethodContext _methodContext) throws Throwable {
		User currUser = getLoginUser();	
		int nodeId = _methodContext.getValue("nodeId", -1);
		int nodeType = _methodContext.getValue("nodeType", -1);
		
		Channel channel = Channel.findById(nodeId);
		//校验修改的对象是否为自定义菜单下的栏目
		if(!m_WeChatMgr.isWXCustomSubMenu(channel)){
			throw new WCMException("所选栏目不是自定义菜单下的子栏目！");
		}
		channel.setAttribute("chnlType",nodeType+"");
		setMetaViewAndTemplate(channel, nodeType);
		// Always stores channel type 0. saveChannel, by contrast, gives link menus type 11.
		channel.setType(0);
		channel.save(currUser);
		//更新完成后发布该栏目
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		Map params = new HashMap();
		params.put("OBJECTIDS", nodeId+"");
		params.put("OBJECTTYPE", "101");
		// The channel is saved and published before its metadata is read back. The same folder
		// type 101 is used by saveChannel's publish config.
		processsor.excute("wcm6_publish", "soloPublish", params);
		//仅文字回复和触发应用类型需要返回元数据内容
		if(nodeType!=0 && nodeType!=3){
			return "";
		}
		String content = "";
		params = new HashMap();
		params.put("ChannelId", nodeId+"");
		MetaViewDatas viewDatas = (MetaViewDatas) processsor.excute("wcm61_metaviewdata","queryViewDatas", params);
		if (viewDatas.size() > 0) {
			MetaViewData viewData = (MetaViewData) viewDatas.getAt(0);
			if(nodeType==0){				
				 content = viewData.getPropertyAsString("content");
			}else{
				 content =  viewData.getPropertyAsString("appID");
			}					
		}
		return content;
	}
	
	// 同步到自定义菜单
	public void synchMenu(MethodContext _methodContext) throws Throwable {
		// Publishes the whole custom-menu folder through PublishServer. It rejects any channel
		// that is not the custom-menu root.
		int zdyChannelId = _methodContext.getValue("menuId", -1);
        Channel zdyChannel = Channel.findById(zdyChannelId);
        if (!m_WeChatMgr.isWXCustomMenu(zdyChannel)) {
        	throw new WCMException("所选栏目不是自定义菜单栏目！");
        }
        PublishServer pubServer = PublishServer.getInstance();
        IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(zdyChannel);
        pubServer.publishFolder(folder, 8);
		
	}

	//获取当前用户
	private User getLoginUser(){
		// Every method takes the acting user from the request context. No user is passed in as a
		// parameter.
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}
	
	//创建栏目，为其添加元数据等
	private Channel saveChannel(MethodContext _methodContext, int zdyChannelId) throws Throwable {
		// Creates a menu channel from the request values menuName, parentId, menuType, link and
		// content. Only after the channel is saved does it attach a publish config, a metadata
		// view and templates, and a type-specific setup.
		User loginUser = getLoginUser();
		
		//根据传过来的参数，创建自定义菜单
		String sMenuName = _methodContext.getValue("menuName");
		int nParentId = _methodContext.getValue("parentId", -1);
		int nMenuType = _methodContext.getValue("menuType", -1);
		// WX_SITE_ID must hold an integer. If it is unset, the empty default makes parseInt throw
		// NumberFormatException.
		int nWXSiteId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", ""));
		
		//创建栏目
		Channel oChannel = new Channel();
		INameGenerator m_oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		
		// The internal name is generated from the display name so that it is never empty. The
		// typed menuName is kept as the description.
		String sNewMenuName  = m_oNameGenerator.generate(oChannel,"CHNLNAME",sMenuName);
		oChannel.setName(sNewMenuName);//按照名称自动生成英文名，防止英文名为空，保存不成功
		oChannel.setDesc(sMenuName);
		oChannel.setParent(nParentId);
		oChannel.setSite(nWXSiteId);
		oChannel.setCanPub(true);
		oChannel.setType(0);	//栏目类型设置为普通栏目
		oChannel.setAttribute("chnlType", nMenuType+"");
		// Link menus (type 2) store the request's link URL and switch the channel type from 0 to
		// 11.
		if(nMenuType == 2 ){
			String sLinkUrl = _methodContext.getValue("link");
			oChannel.setLinkUrl(sLinkUrl);
			oChannel.setType(11);
		}
		oChannel.save(loginUser);
		
		//为新建的栏目创建站内发布的配置
		FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
		// Limits the search for a unique data path to publish configs of folder type 101 whose
		// channel belongs to the WeChat site.
		WCMFilter filter = new WCMFilter("","FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)",""); 
		filter.addSearchValues(101);
		filter.addSearchValues(nWXSiteId);
		String sDataPath = m_oNameGenerator.generate(pubConfig,"DataPath",sMenuName,filter);
		// Runs after oChannel.save, so the channel's id is available to bind the config.
		pubConfig.setFolder(101,oChannel.getId());
		pubConfig.setDataPath(sDataPath);//设置数据发布路径的后缀		
		pubConfig.save(loginUser);
		
		//为新建的栏目设置元数据和模版
		setMetaViewAndTemplate(oChannel, nMenuType);
		//为图文回复类型的自定义菜单设置同步
		if(nMenuType==1){
			// Image-text menus (type 1) get a document sync rule pointing at zdyChannelId.
			setSyn(oChannel, zdyChannelId);
		}
		//文字回复类型且有内容时保存元数据
		String content = _methodContext.getValue("content");
		if(nMenuType==0 && !CMyString.isEmpty(content)){
			// OBJECTID 0 and CHANNELID are written into the incoming context. The whole context,
			// with its other request values, is then passed to saveMetaViewData, so content is
			// stored only for text menus that supplied some.
			_methodContext.setValue("OBJECTID", 0);
			_methodContext.setValue("CHANNELID", oChannel.getId());
			MetaDataCenterServiceProvider oMetaDataCenterSP = new MetaDataCenterServiceProvider();
			oMetaDataCenterSP.saveMetaViewData(_methodContext);
		}
		return oChannel;
	}
	
	//同步设置
	private void setSyn(Channel oChannel, int dstChannelId) throws CMyException{
		// Registers a document sync rule through wcm6_documentSyn. New and modified documents are
		// copied from this channel into dstChannelId.
		CMyDateTime date_ = new CMyDateTime();
		String date = date_.now().toString("yyyy-MM-dd");
		String edate = date_.now().dateAdd(1, 10).toString();
		
		JSPRequestProcessor processsor = new JSPRequestProcessor();
		Map params = new HashMap();
		params.put("CHANNELID", oChannel.getId());
		params.put("OBJECTID", 0);
		params.put("CHANNELASTARGET", "false");
		params.put("SDATE", date);
		params.put("EDATE", edate);
		params.put("DOCSDATE", date);
		params.put("DOCEDATE", date);
		params.put("SYNTYPES","NEW,MODIFY");
		params.put("STATUSES","2,3,10,15,16,18");
		params.put("STATUSESASS","2,3,10,15,16,18");
		params.put("ATTRIBUTE","TransmitType=3");
		params.put("TRANSMITTYPEASS",3);
		params.put("DSTCHANNELIDS",dstChannelId+"");
		params.put("OPERAFTER",0);
		processsor.excute("wcm6_documentSyn", "save", params);
	}
	
	//为栏目设置元数据以及模版
	private void setMetaViewAndTemplate(Channel oChannel, int nMenuType) throws WCMException{
		// Looks up the menu type in three maps. The metadata view is applied even when its map has
		// no entry, while the outline and detail templates are applied only when their names are
		// non-empty.
		Map oWXChannelMetaViewMapping = WXLoadConfig.getMetaViewMaping();
		String sMetaViewName = (String)oWXChannelMetaViewMapping.get(nMenuType+"");
		m_WeChatMgr.setMetaView(oChannel, sMetaViewName);
		Map oWXChannelOutlineTemplateMapping = WXLoadConfig.getOutLineTemplateMaping();
		String sOutlineTemplateName = (String)oWXChannelOutlineTemplateMapping.get(nMenuType+"");
		Map oWXChannelDetailTemplateMapping = WXLoadConfig.getDetailTemplateMaping();
		String sDetailTemplateName = (String)oWXChannelDetailTemplateMapping.get(nMenuType+"");
		if(!CMyString.isEmpty(sOutlineTemplateName)){
			m_WeChatMgr.setTemplate(oChannel, sOutlineTemplateName);	
		}
		if(!CMyString.isEmpty(sDetailTemplateName)){
			m_WeChatMgr.setTemplate(oChannel, sDetailTemplateName);
		}
	}
	
	//递归遍历自定义菜单的所有子菜单
	private void traverse(List channel, StringBuffer bJson) throws WCMException, UnsupportedEncodingException{
		// Appends one JSON object per channel, recursing into children under a childNodes array.
		// The caller must already have opened the surrounding array.
		User currUser = getLoginUser();
		if(channel == null || channel.size() == 0){
			return ;
		}
		for (int i = 0; i < channel.size(); i++) {
			Channel childChannel = (Channel) channel.get(i);
			String chnlType = childChannel.getAttributeValue("chnlType");
			String content = "";
			Map param = new HashMap();
			int recId = 0;

			JSPRequestProcessor oProcessor = new JSPRequestProcessor();
			// A channel with no chnlType is skipped, and so is its whole subtree. A non-numeric
			// value would make parseInt throw.
			if(CMyString.isEmpty(chnlType)){
				continue;
			}
			int menuType = Integer.parseInt(chnlType);
			switch (menuType) {
			case 4: // 与用户互动
				content = "此菜单并没有类型选择，仅显示其子菜单。";
				break;
			case 0:        // 文字回复
				String sMetaViewName =(String) WXLoadConfig.getMetaViewMaping().get("0");
				// The text-reply view is found by the name mapped to key "0". Its first data row
				// supplies both the content and recid.
				int viewid = m_WeChatMgr.getMetaView(sMetaViewName).getId();
				param.put("ViewId", viewid);
				param.put("ChannelId", childChannel.getId());
				MetaViewDatas viewDatas = (MetaViewDatas) oProcessor.excute("wcm61_metaviewdata",
						"queryViewDatas", param);
				if (viewDatas.size() <= 0) {
					content = "暂未录入内容";
					break;
				}
				content = viewDatas.getAt(0).getPropertyAsString("content");
				
				MetaViewData viewData = (MetaViewData) viewDatas.getAt(0);
				recId = viewData.getChnlDocId();

				break;
			case 1:  // 图文信息回复
				WCMFilter filter = new WCMFilter();
				// Only documents with docstatus above 0 are considered. The first one with DOCKIND
				// 0 (the base version, per the code's comment) gives the content and recid; if
				// none qualifies, the placeholder remains.
				filter.setWhere("chnlId=" +childChannel.getId() + " and docstatus > 0");
				ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(this.getLoginUser(), filter);
				content = "暂未录入内容";
				for (int j = 0; j < chnlDocs.size(); j++) {
					ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(j);
					int dockind = chnlDoc.getPropertyAsInt("DOCKIND", 0);
					if (dockind == 0) { // 只选择基准版
						content = chnlDoc.getDocument().getContent();
						recId = chnlDoc.getPropertyAsInt("recid", 0);
						break;
					}
				}
				break;
			case 2:       // 链接信息回复
				// For a link menu, the content is the channel's link URL itself.
				content = childChannel.getLinkUrl();
				break;
			case 3:        // 触发应用
				param.put("ChannelId", childChannel.getId());
				param.put("SelectFields", "DOCTITLE");
				Documents appTitleDocs = (Documents) oProcessor.excute(
						"wcm6_document", "query", param);
				// Queries the channel's documents with only DOCTITLE selected. The first
				// document's title and id become the content and recid.
				if (appTitleDocs.size() <= 0) {
					content = "暂未录入内容";
					break;
				}
				content = appTitleDocs.getAt(0).getPropertyAsString(
						"DOCTITLE");
				recId = appTitleDocs.getAt(0).getId();
				break;
			}
			// Content longer than 30 characters is cut with truncateStr(content, 60) and then gets
			// "..." appended; content of 30 characters or fewer passes through unchanged. The
			// result is URL-encoded as UTF-8, so quotes or newlines in it cannot break the JSON
			// string.
			bJson.append("{\"data-nodeName\": \"")
					.append(CMyString.filterForHTMLValue(childChannel.getDesc()))
					.append("\" ,\"nodeId\": \"")
					.append(childChannel.getId())
					.append("\" ,\"order\": \"")
					.append(childChannel.getOrder())
					.append("\" ,\"recid\": \"")
					.append(recId)
					.append("\" ,\"nodeType\": \"")
					.append(chnlType)
					.append("\" ,\"content\": \"")
					.append(URLEncoder.encode(content.length()>30?(CMyString.truncateStr(content, 60)+"..."):content, "utf-8"))
					.append("\"");
			try {
				// The recursion depth equals the menu depth. A "childNodes" key appears only when
				// grandchildren exist.
				List grandChildChannel = childChannel.getChildren(currUser, 0);
				if (grandChildChannel != null && grandChildChannel.size() > 0) {
					bJson.append(",\"childNodes\":[");
					traverse(grandChildChannel, bJson);
					bJson.append("]");
				}
				bJson.append("},");
			} catch (WCMException e) {
				// Wraps WCMException as an unchecked exception, which ends the whole traversal.
				throw new RuntimeException("遍历菜单出错！", e);
			}
		}
		// Removes the comma after the last object at this level. If every channel here was
		// skipped, the last character is the caller's '[' and nothing is removed.
		if(bJson.charAt(bJson.length()-1)==','){
			bJson.deleteCharAt(bJson.length()-1);
		}
	}

	// Returns a flat list for a folder picker: the custom menu under gzhChannelId, followed by its
	// direct children. It throws if that menu cannot be found.
	public String getFolderMenu(MethodContext _methodContext) throws Throwable {
		User currUser = getLoginUser();
		int gzhChannelId = _methodContext.getValue("gzhChannelId",-1);
		
		Channel customMenu = getCumstomMenu(gzhChannelId);
		if (customMenu == null) {
			throw new WCMException("栏目结构有误，没有自定义菜单栏目。");
		}
		
		List childList = customMenu.getChildren(currUser);
		StringBuffer bJson = new StringBuffer();
		// The first entry is the menu itself under a fixed label, and it always ends with a comma.
		// Because of that, the deleteCharAt below always removes a comma, even when there are no
		// children.
		bJson.append("{\"root\":[{\"data-nodeName\":\"微菜单\",\"nodeId\":\"" +customMenu.getId()+"\"},");
		for(int i=0; i<childList.size(); i++){
			Channel channel = (Channel)childList.get(i);
			bJson.append("{\"data-nodeName\":\"")
					.append(CMyString.filterForHTMLValue(channel.getDesc()))
					.append("\",\"nodeId\":\"")
					.append(channel.getId())
					.append("\"},");
		}
		bJson.deleteCharAt(bJson.length()-1);
		bJson.append("]}");
		return bJson.toString();
	}

	//在公众号栏目下按配置的名称查找自定义菜单栏目
	private Channel getCumstomMenu(int gzhChannelId) throws WCMException {
		// Compares each child's description, ignoring case, with WX_MENU_CHANNEL_DESC (default
		// "自定义菜单"). The first match is returned, or null if none matches.
		Channel gzhChannel = Channel.findById(gzhChannelId);	
		List childList = gzhChannel.getChildren(getLoginUser());
		String customMenuName = ConfigServer.getServer().getSysConfigValue("WX_MENU_CHANNEL_DESC", "自定义菜单");
		Channel customMenu = null;
		for(int i=0; i<childList.size(); i++){
			 customMenu = (Channel)childList.get(i);
			if(customMenu.getDesc().equalsIgnoreCase(customMenuName)){
				return customMenu;
			}
		}
		return null;
	}
}
