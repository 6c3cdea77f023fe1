/*
 * Exposes WeChat custom-menu maintenance as web service methods backed by CMS channels: save
 * creates or updates a menu channel, query and getFolderMenu return menu trees as JSON text,
 * remove deletes a sub menu, and synchMenu republishes one. A new menu becomes a Channel carrying
 * a chnlType attribute, a unique publish data path, a meta view and templates chosen by menu type,
 * and a document synchronization rule into the news channel found beside the custom menu.
 * Content-type menus also save a meta data record and publish it. Before a create or a move,
 * isAllow caps the number of children per parent: 3 under a custom menu and 5 under other parents.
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
import com.calbedor.components.wcm.content.persistent.Document;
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

/**
 * 微信栏目和内容保存
 */
public class WXMenuServicePrivder  implements ISelfDefinedServiceProvider,IQueryServiceProvider,ISaveServiceProvider{
	
	private static Logger log = Logger.getLogger(WXMenuServicePrivder.class);
	private Map mWXChannelMetaViewMapping;
	private Map mWXChannelOutlineTemplateMapping;
	private Map mWXChannelDetailTemplateMapping;
	/**
	 * Created through DreamFactory by id; it decides whether a channel is the custom menu or one
	 * of its sub menus, and it binds meta views and templates to channels.
	 */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory
	.createObjectById("IWeChatMgr");
	public WXMenuServicePrivder() {
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 栏目更新、创建
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
    @Override
	public int save(MethodContext context) throws Throwable {
		// -1 marks a missing value; menuId -1 selects the create branch below, and any other value
		// updates that channel.
		int parentId = context.getValue("parentId", -1) ;
		int menuId = context.getValue("menuId", -1) ;
		Channel pChannel = Channel.findById(parentId);
		if (pChannel == null && menuId != -1) {
			// 修改时未传上级栏目，则保持原上级栏目
			pChannel = Channel.findById(menuId).getParent();
		}
		Channel channel = null;
		// 判断其上级栏目是否已有最大限度的子节点，是否可以继续创建
		isAllow(pChannel,menuId);
		if(menuId == -1){
			// 栏目ID是-1，新建同步栏目。
			if(m_WeChatMgr.isWXCustomMenu(pChannel)){
				// 上级栏目已经是自定义菜单(只有图文资讯类文档)
				channel = saveChannel(context,getNewsChannel(pChannel).getId());
			}else {
				// 上级栏目是自定义菜单子栏目（图文和外链）
				channel = saveChannel(context,getNewsChannel(pChannel.getParent()).getId());
			}
			menuId = channel.getId();
		}else {
			// 栏目ID不是-1，属于更新
			update(context);
		}
		// 修改父栏目
		changePChannel(pChannel);
	    // On create this is the id of the new channel; on update it is the menuId that was passed
	    // in.
	    return menuId;
	}
	/**
	 * Walks every child of the given channel's parent (its siblings and itself) and returns the
	 * first one whose description matches WX_NEWS_DESC, ignoring case; it returns null when none
	 * matches, and save calls getId on the result directly.
	 */
	private Channel getNewsChannel(Channel channel) throws WCMException {
		List list = channel.getParent().getAllChildren(ContextHelper.getLoginUser());
		for (int i = 0; i < list.size(); i++) {
			Channel chl = (Channel)list.get(i);
			if(ConfigServer.getServer().getSysConfigValue("WX_NEWS_DESC", "图文文档").equalsIgnoreCase(chl.getDesc())){
				return chl;
			}
		}
		return null;
	}
	private void changePChannel(Channel pChannel) throws WCMException {
		if(m_WeChatMgr.isWXCustomMenu(pChannel)){
			// 如果父栏目是自定义栏目，不修改
			return ;
		}
		// 父栏目不是自定义栏目，强制修改为栏目，并且本身不是超级链接
		pChannel.setAttribute("chnlType",""+4);
		if(pChannel.isLink()){
			pChannel.setType(0);
		}
		pChannel.save();
	}
	
	/**
	 * 
	 * description: 判断转义栏目是否已有最大限制的子节点，是否可以继续创建
	 * </p>
	 * 
	 * @throws WCMException 
	 */
    @SuppressWarnings("unused")
	private void isAllow(Channel pChannel,int menuId) throws WCMException {
		User user = getLoginUser();
		if(m_WeChatMgr.isWXCustomMenu(pChannel)){
			// 父栏目是自定义菜单，最多3个唯一子栏目
			if(menuId != -1){
				// 修改操作，不受限制
				Channel channel = Channel.findById(menuId);
				// Under a custom-menu parent, an edit passes whenever the menu's current parent is
				// a custom menu, whichever one that is.
				if(m_WeChatMgr.isWXCustomMenu(channel.getParent())){
					// 修改子栏目
					return ;
				}
			}
			if(pChannel.getChildrenSize(user) >= MAX_MENU_AMOUNT_TOP){
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}
		}else {
			//父栏目不是自定义菜单，最多5个唯一子栏目
			if(menuId != -1){
				// 修改操作，不受限制
				Channel channel = Channel.findById(menuId);
				if(channel.getParent().getId() == pChannel.getId()){
					// 修改子栏目，且不改变上级栏目
					return ;
				}
			}
			if(pChannel.getChildrenSize(user) >= MAX_MENU_AMOUNT_S){
				throw new WCMException("当前菜单已经拥有最大限制的子菜单，无法继续创建！");
			}
		}
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description:  根据栏目ID查询栏目
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
    @Override
	public String query(MethodContext context) throws Throwable {
		// Returns {"root":[...]}, where traverse fills the array with the children of menuId and
		// their sub menus.
		User user = getLoginUser();
		int menuId = context.getValue("menuId", -1);
		Channel channel = Channel.findById(menuId);
		List channels = channel.getAllChildren(user);
		StringBuffer sB = new StringBuffer();
		sB.append("{\"root\":[");
		traverse(channels, sB);
		sB.append("]}");
		return sB.toString();
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 删除栏目
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
	public void remove(MethodContext context) throws Throwable {
		// Only sub menus of the custom menu may be deleted; the delete itself is handed to the
		// wcm61_channel delete action with Drop set to true.
		int menuId = context.getValue("menuId", -1);
		Channel channel = Channel.findById(menuId);
		// 判断准备删除的栏目是否属于自定义菜单内的子栏目（内容或链接菜单才可删除）
		if(!m_WeChatMgr.isWXCustomSubMenu(channel)){
			throw new WCMException("所选栏目不是自定义菜单下的子栏目！");
		}
		// 直接调用栏目删
		JSPRequestProcessor processor = new JSPRequestProcessor();
		HashMap params = new HashMap();
		params.put("OBJECTIDS", menuId);
		params.put("Drop", "true");
		processor.excute("wcm61_channel", "delete", params);
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 更新栏目
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
	public void update(MethodContext context) throws Throwable {
		// parentId -1 means the menu stays under its current parent, so the target check below
		// only applies when a new parent is sent.
		User user = getLoginUser();
		int menuId = context.getValue("menuId", -1);
		String menuName = context.getValue("menuName");
		int parentId = context.getValue("parentId", -1);
		int menuType = context.getValue("menuType",-1);
		Channel channel = Channel.findById(menuId);
		Channel pChannel = Channel.findById(parentId);
		if(parentId != -1 && !m_WeChatMgr.isWXCustomMenu(pChannel) && !m_WeChatMgr.isWXCustomSubMenu(pChannel)){
			// 判断准备将当前栏目移动到的栏目是否是自定义菜单（及其子栏目），因为有可能只是修改菜单名，而不移动栏目
			throw new WCMException("所选栏目不是自定义菜单栏目或其子栏目！");
		}
		if(!CMyString.isEmpty(menuName)){
			channel.setDesc(menuName);
		}
		if(parentId != -1){
			channel.setParent(parentId);
		}
		// A channel that is already a link (type 11) takes a new URL even when no menuType is
		// sent.
		if(channel.getType() == 11 && context.getValue("link") != null){
			channel.setLinkUrl(context.getValue("link"));
		}
		// Changing the type rebinds the meta view and templates, then resets the channel to type
		// 0; only type 2 makes it a link (type 11) again.
		if(menuType != -1){
			// 若有类型参数，修改栏目属性
			channel.setAttribute("chnlType",menuType+"");
			setMetaViewAndTemplate(channel,menuType);
			channel.setType(0);
			if(menuType == 2){
				// 链接类型，将栏目本身转换为超级链接类型
				channel.setType(11);
				String link = context.getValue("link");
				if(link != null){
					channel.setLinkUrl(link); 
				}
			}
			channel.save(user);
			if(menuType == 0 && !CMyString.isEmpty(context.getValue("content"))){
				// 若是内容类型，调用模版保存更新时的发布方法
				int docId = 0;
				// textRecId refers to the existing text ChnlDoc; its document id becomes OBJECTID
				// so saveMetaViewData works on that document, and 0 is used when there is no
				// record.
				if(context.getValue("textRecId", 0) != 0){
					docId = ChnlDoc.findById(context.getValue("textRecId", 0)).getDocId();
				}
				context.setValue("OBJECTID", docId);
				context.setValue("CHANNELID", menuId);
				MetaDataCenterServiceProvider mdc = new MetaDataCenterServiceProvider();
				MetaViewData mvd = mdc.saveMetaViewData(context);
				publishContent(mvd);
				// In the content case only the content is published; the folder is not published.
				return ;
			}else {
				// 不是内容类型，只发布栏目
				publishFolder(channel);
			}
		}else {
			channel.save(user);
		}
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 发布菜单栏目
	 * </p>
	 * 
	 * @throws WCMException 
	 */
    @SuppressWarnings("unused")
	private void publishFolder(Channel channel) throws WCMException {
		// Builds a publish element from the channel and passes it to the publish server with mode
		// 8.
		IPublishFolder iPublishFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		PublishServer.getInstance().publishFolder(iPublishFolder,
				8);
		
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 发布内容
	 * </p>
	 * 
	 * @param mvd
	 * @throws WCMException
	 */
    @SuppressWarnings("unused")
	private void publishContent(MetaViewData mvd) throws WCMException {
		// A null result is skipped; otherwise the document's publish element is given the channel
		// of the saved data as its folder before it is published.
		if(mvd != null){
			// 如果是保存操作，就发布这些保存的内容
			IPublishContent ipc = (IPublishContent) PublishElementFactory.lookupElement(Document.OBJ_TYPE, mvd.getId());
			ipc.setFolder((IPublishFolder) PublishElementFactory.makeElementFrom(mvd.getChannel()));
			PublishServer.getInstance().publishContent(ipc,
					10);
		}
	}
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 同步发布菜单栏目
	 * </p>
	 * 
	 * @param context
	 */
    public void synchMenu(MethodContext context) throws Throwable{
		// Republishes the menu channel the same way publishFolder does, with mode 8.
		int menuId = context.getValue("menuId", -1);
		Channel channel = Channel.findById(menuId);
		PublishServer.getInstance().publishFolder((IPublishFolder) PublishElementFactory.makeElementFrom(channel), 8);
	}
	
    @SuppressWarnings("unused")
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	 /**
	  * 
	  * title: 
	 * <p>
	 * description: 保存栏目及其栏目文档
	 * </p>
	 * 
	 * @param context
	 * @return
	 * @throws Throwable
	 */
    @SuppressWarnings({ "unused", "static-access" })
	private Channel saveChannel(MethodContext context,int dstChannelId) throws Throwable {
		// Creates a menu channel under parentId in the WX_SITE_ID site, then adds its publish
		// path, meta view, templates and sync rule. For type 0 with content, it also saves and
		// publishes the first text record.
		User user = getLoginUser();
		String menuName= context.getValue("menuName");
		int parentId = context.getValue("parentId", -1) ;
		int menuType = context.getValue("menuType",-1);
		// Integer.parseInt throws NumberFormatException when WX_SITE_ID is empty or not a number.
		int gzhSiteId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", ""));
		Channel channel = new Channel();
		INameGenerator nameGenerator = (INameGenerator) DreamFactory
				.createObjectById("INameGenerator");
		// The name generator derives a channel name from the menu name, while the description
		// keeps the menu name as typed.
		channel.setName(nameGenerator.generate(channel, "CHNLNAME", menuName));
		channel.setDesc(menuName);
		channel.setParent(parentId);
		channel.setSite(gzhSiteId);
		channel.setCanPub(true);
		channel.setType(0);
		channel.setAttribute("chnlType",menuType+"");
		if(menuType == 2){
			// 链接类型，将栏目本身转换为超级链接类型
			channel.setLinkUrl(context.getValue("link"));
			channel.setType(11);
		}
		// Saved before the publish config is built, because the folder config needs the channel
		// id.
		channel.save(user);
		// 设置数据发布路径
		String identify = LetterConvertor.convertToFirstLetter(menuName, false, 30);
		FolderPublishConfig folder = FolderPublishConfig.createNewInstance();
		// 生成唯一的发布路径
		WCMFilter wcmFilter = new WCMFilter("",
				"FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)", "");
		wcmFilter.addSearchValues(101);
		wcmFilter.addSearchValues(gzhSiteId);
		String publishPath = nameGenerator.generate(folder, "DataPath", identify, wcmFilter);
		folder.setFolder(Channel.OBJ_TYPE,channel.getId());
		folder.setDataPath(publishPath);
		folder.save(user);
		// 绑定元数据视图及模版
		setMetaViewAndTemplate(channel,menuType);
		// 设置同步文档
		setSyn(channel,dstChannelId);
		String content = context.getValue("content");
		// Menus of other types, and type 0 with no content, get no record here; traverse then
		// shows a placeholder text.
		if(menuType == 0 && !CMyString.isEmpty(content)){
			// 调用模版进行生成数据并发布
			context.setValue("OBJECTID", 0);
			context.setValue("CHANNELID", channel.getId());
			MetaDataCenterServiceProvider mdc = new MetaDataCenterServiceProvider();
			MetaViewData mvd = mdc.saveMetaViewData(context);
			publishContent(mvd);
		}
		return channel;
	}

	/**
	 * 
	 * title: 
	 * <p>
	 * description: 文件同步
	 * </p>
	 * 
	 * @param channel
	 * @throws CMyException
	 */
	@SuppressWarnings("unused")
	private void setSyn(Channel channel,int dstChannelId) throws CMyException {
		// 设置同步过程
		CMyDateTime cTime = new CMyDateTime();
		// Fills the parameters for the wcm6_documentSyn save action: NEW and MODIFY documents in
		// the listed statuses are synchronized from this channel into dstChannelId. The window
		// starts today, and the document date bounds are both today.
		CMyDateTime now = CMyDateTime.now();
		String s = now.toString("yyyy-MM-dd");
		String e = now.dateAdd(1, 10).toString();
		JSPRequestProcessor prcs = new JSPRequestProcessor();
		HashMap props = new HashMap();
		props.put("CHANNELID", channel.getId());
		props.put("OBJECTID", 0);
		props.put("CHANNELASTARGET", "false");
		props.put("SDATE", s);
		props.put("EDATE", e);
		props.put("DOCSDATE", s);
		props.put("DOCEDATE", s);
		props.put("SYNTYPES", "NEW,MODIFY");
		props.put("STATUSES", "2,3,10,15,16,18");
		props.put("STATUSESASS", "2,3,10,15,16,18");
		props.put("ATTRIBUTE", "TransmitType=3");
		props.put("TRANSMITTYPEASS", 3);
		props.put("DSTCHANNELIDS", dstChannelId+"");
		props.put("OPERAFTER", 0);
		prcs.excute("wcm6_documentSyn", "save", props);
	}

	/**
	 * 
	 * title: 
	 * <p>
	 * description: 绑定模版及元数据视图
	 * </p>
	 * 
	 * @param channel
	 * @throws WCMException 
	 */
	@SuppressWarnings("unused")
	private void setMetaViewAndTemplate(Channel channel,int menuType) throws WCMException {
		// 获取元数据视图ID
		String metaViewIden = (String) WXLoadConfig.getMetaViewMaping().get(
				menuType+"");
		m_WeChatMgr.setMetaView(channel, metaViewIden);
		
		String outLineTemplate = (String) WXLoadConfig.getOutLineTemplateMaping().get(
				menuType+"");
		String detailTemplate = (String) WXLoadConfig.getDetailTemplateMaping().get(
				menuType+"");
		// The outline and detail templates are bound only when the map has an entry for the type;
		// the meta view is set in every case.
		if (!CMyString.isEmpty(outLineTemplate)) {
			// 设置当前栏目下的模板
			m_WeChatMgr.setTemplate(channel, outLineTemplate);
		}
		if (!CMyString.isEmpty(detailTemplate)) {
			// 设置当前栏目下的模板
			m_WeChatMgr.setTemplate(channel, detailTemplate);
		}
	}
	
	
	/**
	 * 
	 * title: 
	 * <p>
	 * description: 遍历菜单
	 * </p>
	 * 
	 * @param channels 当前菜单同级菜单
	 */
	private void traverse(List channels,StringBuffer sB) throws WCMException,
			UnsupportedEncodingException {
		// Appends one JSON object per channel, separated by commas, and recurses into its
		// children. A channel with an empty chnlType is skipped along with its whole subtree.
		User loginUser = getLoginUser();
		if(channels == null || channels.size() == 0){
			return;
		}
		for (int i = 0; i < channels.size(); i++) {
			Channel chl = (Channel) channels.get(i);
			String chnlType = chl.getAttributeValue("chnlType");
			String content = "";
			String link = "";
			String appId = "-1";
			HashMap attr = new HashMap();
			int textRecId = 0;//文本记录ID
			int appRecId = 0;//APP记录ID
			// 1、获取栏目内容
			MetaView textMeta = MetaView.findByIdentity("VIEWDESC",
					(String) WXLoadConfig.getMetaViewMaping()
							.get("0"));
			// The text record uses the meta view mapped to "0" and the app record the one mapped
			// to "3"; in each case only the first record of the channel is used.
			MetaViewDatas textMetaDatas = new MetaViewDatas(textMeta);
			textMetaDatas.open(chl, null);
			String textContent = "";
			if(textMetaDatas.size() <= 0 ){
				textContent = "暂未录入内容";
			}else {
				MetaViewData mvd = (MetaViewData) textMetaDatas.getAt(0);
				textContent = mvd.getPropertyAsString("content");
				textRecId = mvd.getChnlDocId();
			}
			
			// 获取栏目内含APP
			MetaView appMeta = MetaView.findByIdentity("VIEWDESC",
					(String) WXLoadConfig.getMetaViewMaping()
							.get("3"));
			MetaViewDatas appMetaDatas = new MetaViewDatas(appMeta);
			appMetaDatas.open(chl, null);
			if(appMetaDatas.size() > 0 ){
				MetaViewData mvd = (MetaViewData) appMetaDatas.getAt(0);
				appId = mvd.getPropertyAsString("appId");
				appRecId = mvd.getChnlDocId();
			}
			
			if (!CMyString.isEmpty(chnlType)) {
				// Integer.parseInt throws on a chnlType that is not a number; a numeric type
				// outside 0 to 4 leaves content empty.
				switch (Integer.parseInt(chnlType)) {
				case 0:// 获取文本ID中的内容
					content = textContent;
					break;
				case 1:// 获取图文文档中的内容
					// Uses the content of the first record in the channel with docstatus > 0 and
					// DOCKIND 0; the placeholder stays when there is none.
					WCMFilter filter = new WCMFilter();
					filter.setWhere("chnlId=" + chl.getId() + " and docstatus > 0");
					ChnlDocs docs = ChnlDocs.openWCMObjs(getLoginUser(), filter);
					content = "暂未录入内容";
					for (int index = 0; index < docs.size(); index++) {
						ChnlDoc chnlDoc = (ChnlDoc) docs.getAt(index);
						if(chnlDoc.getPropertyAsInt("DOCKIND",0) == 0){
							content = chnlDoc.getDocument().getContent();
							break;
						}
					}
					break;
				case 2://链接
					content = chl.getLinkUrl();
					break;
				case 3://APP地址
					if(appMetaDatas.size() <= 0 ){
						content = "暂未选择APP";
					}
					break;
				case 4://无类型，仅显示子菜单
					content = "此菜单并没有类型选择，仅显示其子菜单。";
					break;
				}
				sB.append("{\"nodeName\": \"")
						.append(CMyString.filterForHTMLValue(chl.getDesc()))
						.append("\" " + ",\"nodeId\": \"").append(chl.getId())
						.append("\" " + ",\"order\": \"").append(chl.getOrder())
						.append("\" " + ",\"textRecId\": \"").append(textRecId)
						.append("\" " + ",\"textContent\": \"").append(URLEncoder.encode(textContent,"utf-8"))
						.append("\" " + ",\"appRecId\": \"").append(appRecId)
						.append("\" " + ",\"appContent\": \"").append(appId)
						.append("\" " + ",\"nodeType\": \"").append(chnlType)
						.append("\" " + ",\"content\": \"").append(URLEncoder.encode(content.length() > 30 ? (CMyString.truncateStr(content,60) + "..."): content,"utf-8"))
						.append("\"");
				// A WCMException from loading the children is rethrown as a RuntimeException.
				try {
					// 获取当前栏目的子菜单
					List channels2 = chl.getAllChildren(loginUser);
					// 判断该子栏目如果没有子栏目，则不产生childNodes标签
					if (channels2 != null && channels2.size() > 0) {
						sB.append(",\"childNodes\":[");
						traverse(channels2, sB);
						sB.append("]");
					}
					sB.append("},");
				} catch (WCMException e) {
					throw new RuntimeException("遍历菜单出错！",e);
				}
			}
		}
		// Drops the trailing comma after the last object; if every channel was skipped, the last
		// character is '[' and nothing is removed.
		if(sB.charAt(sB.length()-1) == ','){
			sB.deleteCharAt(sB.length()-1);
		}
	}
	/**
	 * Child limits checked by isAllow: 5 under an ordinary parent and 3 under a custom-menu
	 * parent.
	 */
	private static final int MAX_MENU_AMOUNT_S = 5;
	private static final int MAX_MENU_AMOUNT_TOP = 3;

	/**
	 * Lists the custom menu itself first, then its direct children, as flat nodes. The first entry
	 * always ends in a comma, so deleteCharAt always strips a comma; with no children the result
	 * is {"root":[{custom menu}]}.
	 */
	public String getFolderMenu(MethodContext context) throws Throwable {
		User user = getLoginUser();
		// 获取公众号栏目
		// 1、获取自定义菜单栏目的子栏目（菜单栏目）
		Channel customMenu = getCumstomMenu(context.getValue("gzhChannelId", -1));
		if(customMenu == null){
			throw new WCMException("栏目结构有误，没有自定义菜单栏目。");
		}
		List list = customMenu.getChildren(user);
		StringBuffer sB = new StringBuffer();
		// 2、添加视图菜单栏目
		sB.append("{\"root\":[{\"nodeName\":\"微菜单\",\"nodeId\":\""+customMenu.getId()+"\"},");
		for (int i = 0; i < list.size(); i++) {
			Channel chl = (Channel) list.get(i);
			sB.append("{\"nodeName\":\"").append(CMyString.filterForHTMLValue(chl.getDesc())).append("\",\"nodeId\":\"").append(chl.getId()).append("\"},");
		}
		sB.deleteCharAt(sB.length()-1);
		sB.append("]}");
		return sB.toString();
	}
	
	/**
	 * Returns the first direct child of gzhChannelId whose description matches
	 * WX_MENU_CHANNEL_DESC, ignoring case, or null when none matches.
	 */
	private Channel getCumstomMenu(int gzhChannelId) throws WCMException {
		User user = getLoginUser();
		// 获取微菜板内的所有子栏目，找出栏目类型为自定义菜单的栏目
		Channel customMenu = null;
		List list = Channel.findById(gzhChannelId).getChildren(user);
		// 默认类型为自定义菜单
		String type = ConfigServer.getServer().getSysConfigValue("WX_MENU_CHANNEL_DESC", "自定义菜单");
		for (int i = 0; i < list.size(); i++) {
			customMenu = (Channel) list.get(i);
			if(customMenu.getDesc().equalsIgnoreCase(type)){
				return customMenu;
			}
		}
		return null;
	}
}
