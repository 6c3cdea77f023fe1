/*
 * Serves web-framework calls that bind, update, remove and list WeChat public accounts. Each
 * account is a channel of the WeChat site plus a metadata record holding its AppId, AppSecret and
 * profile fields. bindAccount is the main path: it resolves the site and checks rights, then
 * creates the flagged account channel with its data path and imports a child-channel package. It
 * then attaches metadata views, templates and menu rights down the tree, and finally saves and
 * publishes the account record. query and getAppTree return JSON strings, and query can wrap its
 * output as a JSONP callback.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.domain.ChannelImporter;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.components.wechat.persistent.WXAccount;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;

/**
 * 公众号相关操作
 */
public class WXAcountServiceProvider implements ISelfDefinedServiceProvider,
		IQueryServiceProvider {
	private static Logger logger = Logger.getLogger(WXAcountServiceProvider.class);
	/**
	 * Created once per provider instance through DreamFactory and shared by every method for
	 * WX-manager checks, channel type tests and view/template lookups.
	 */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");;

	/**
	 * 获得当前登录用户
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 判断是否可以在结果中返回公众号的AppSecret
	 */
	private boolean canReadSecret(MethodContext context, Channel channel) throws Throwable {
		// A callback made only of word characters, dots and dollars is the same test query uses to
		// wrap its output as JSONP. So a JSONP reply never carries the secret; e.g. callback=cb
		// returns false before any right is checked.
		String callBack = context.getValue("callback");
		if ((!CMyString.isEmpty(callBack) && callBack.matches("[\\w.$]+")) || channel == null)
			return false;
		// Otherwise the secret is readable by a WX manager or by a user holding right 13 on the
		// channel.
		User currUser = getLoginUser();
		return m_WeChatMgr.isWXManager(currUser) || AuthServer.hasRight(currUser, channel, 13);
	}

	/**
	 * 创建公众号栏目
	 * @param strChannelDesc
	 * @param strChannelName
	 * @param nWXSiteId
	 * @param parent
	 * @return
	 * @throws WCMException 
	 */
	private Channel createWXAccountChannel(String strChannelDesc, String strChannelName, 
			int nWXSiteId, Channel parent) throws WCMException {
		User loginUser = getLoginUser();

		Channel channel = new Channel();
		INameGenerator generator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");

		//栏目名不能重复
		Channel temp = Channel	
			.findByName(m_WeChatMgr.getWXSite().getId(), strChannelName);
		// Name uniqueness is checked only within the site returned by getWXSite.
		if(temp != null) {
			throw new WCMException("名称为[" + strChannelName + "]已经存在!");
		}

		channel.setName(strChannelName);
		channel.setDesc(strChannelDesc);
		channel.setCanPub(true);
		channel.setAttribute("ISWXCHNL", "1"); // 设置标识属性
		// A null parent makes a top-level channel (parent 0) of site nWXSiteId. A given parent
		// must belong to that site and pass isGroupChannel, meaning neither it nor any ancestor
		// carries ISWXCHNL, so an account channel cannot be created inside another account.
		if(parent == null) {
			channel.setSite(WebSite.findById(nWXSiteId));
			channel.setParent(0);
		} else if(parent.getSiteId() == nWXSiteId 
				&& isGroupChannel(parent.getId())) {
			channel.setParent(parent);
			channel.setSite(WebSite.findById(nWXSiteId));
		} else {
			throw new WCMException("所选栏目不是微信站点下的分组栏目");
		}

		// Saved before the publish config is built, because setFolder below needs the new
		// channel's id.
		channel.save(loginUser);

		// 设置数据目录
		FolderPublishConfig config  = FolderPublishConfig.createNewInstance();
		// The filter handed to the name generator limits the compared folders to type 101 folders
		// whose channel belongs to this WeChat site.
		WCMFilter wcmFilter = new WCMFilter("","FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)","");
		wcmFilter.addSearchValues(101);
		wcmFilter.addSearchValues(nWXSiteId);
		String strDataPath=generator.generate(config,
				"DataPath",
				strChannelName, wcmFilter);
		config.setFolder(Channel.OBJ_TYPE,channel.getId());

		config.setDataPath(strDataPath);
		config.save(loginUser);
		return channel;
	}

	/**
	 * 引入微信子栏目
	 * @param parent
	 * @return
	 * @throws WCMException 
	 */
	private boolean importWXChildChannels(Channel parent) throws WCMException {
		// Looks up the child-channel package on the classpath; if it is absent, this logs and
		// returns false without importing anything.
		URL url = getClass().getResource("/wechat/WX-CHANNELS.zip");
		if(url == null) {
			logger.error("the file[/WeChat/WX-CHANNELS.zip] is not found in class path.");
			return false;
		}

		ChannelImporter importer = (ChannelImporter)DreamFactory.createObjectById("ChannelImporter");
		// Imports the package's channels under parent; the returned Reports splits the outcomes
		// into failed and succeeded lists.
		Reports reporter = importer.importFromFile(url.getPath(),null,parent);

		List<Report> failedRportList = reporter.getFailedReporter();
		reporter.getSucessedReporter();
		// A single failure makes the result false regardless of how many items succeeded; only the
		// first failure's detail is logged.
		if(failedRportList!=null&&failedRportList.size()>0){
			// 只记录第一条失败信息
			logger.error("创建公众号子栏目时出现异常，错误信息为："+failedRportList.get(0).getRportDetail());
			return false;
		}
		return true;
	}

	/**
	 * 设置采集模式、模板
	 * Description: 
	 * @param realParent
	 * @param newChannel
	 * @param user
	 * @throws WCMException
	 */
	private void setMetaViewAndTemplate(Channel realParent, Channel newChannel, User user) throws WCMException {
		// 获取WXSITES
		int nSiteId = Integer.parseInt(ConfigServer.getServer()
				.getSysConfigValue("WX_SITE_ID", ""));
		
		// Recurses over the account's subtree. The top call passes the account channel twice, so
		// only it maps through the key "$$", while every descendant maps through its own
		// description. nSiteId, read from WX_SITE_ID above, must parse as an int or this throws
		// before anything is set.
		JSPRequestProcessor processor = new JSPRequestProcessor();
				
		// 设置模型
		String strChannelDesc = newChannel.getDesc();
		// 如果是WX-MULTIMETA，则使用$$对应的模型
		if(realParent == newChannel) {
			strChannelDesc = "$$";
		}
		// The view name comes from WXLoadConfig's mapping keyed by description; a description with
		// no entry skips both view steps.
		String strViewName = (String) WXLoadConfig.getMetaViewMaping().get(strChannelDesc);
		if(!CMyString.isEmpty(strViewName)) {
			// view.xml is imported only when the mapped view does not exist yet, so later channels
			// reuse the imported view.
			if(m_WeChatMgr.getMetaView(strViewName) == null) {
				// 导入采集模型
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("IMPORTFILE", this.getClass().getResource("/wechat/view.xml").getPath());
				processor.excute("wcm61_metaview",
						"importviewsfromxml", map);
			}
		}
		if(!CMyString.isEmpty(strViewName)) {
			m_WeChatMgr.setMetaView(newChannel, strViewName);
		}

		String strListTemplateName ="";
		String strDetailTemplateName = "";
		
		strListTemplateName = (String) WXLoadConfig.getOutLineTemplateMaping().get(strChannelDesc);
		strDetailTemplateName = (String) WXLoadConfig.getDetailTemplateMaping().get(strChannelDesc);
		
		// 设置模板
		if( (!CMyString.isEmpty(strListTemplateName) 
				&& m_WeChatMgr.getTemplate(strListTemplateName) == null)
			|| (!CMyString.isEmpty(strDetailTemplateName) 
					&& m_WeChatMgr.getTemplate(strDetailTemplateName) == null)) {
			// The whole template.zip is imported when either the list or the detail template is
			// missing. It is first copied from the classpath to a fresh path from FilesMan, and
			// the import action gets that copy's file name, with HostType/HostId tying the
			// templates to the WeChat site.
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("HostType", WebSite.OBJ_TYPE);
			map.put("HostId", nSiteId);

			URL  sourceFileURL = super.getClass().getResource("/wechat/template.zip");
			String strZipPath = FilesMan.getFilesMan().getNextFilePathName("U0", "zip");
			File file = new File(strZipPath);
			// REPLACE_EXISTING lets the copy overwrite a file already at the generated path; an
			// IOException becomes a WCMException that aborts the whole call.
			try (java.io.InputStream in = sourceFileURL.openStream()) {
				java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			catch(java.io.IOException e) {
				throw new WCMException("模版文件拷贝出错！", e);
			}
			map.put("IMPORTFILE", file.getName());
			map.put("SrcFileName", "template.zip");

			processor.excute("wcm6_template",
					"importTemplates", map);
		}
		
		// Each named template is bound, the list template before the detail one.
		if(!CMyString.isEmpty(strListTemplateName)) {
			m_WeChatMgr.setTemplate(newChannel, strListTemplateName);
		}
		if(!CMyString.isEmpty(strDetailTemplateName)) {
			m_WeChatMgr.setTemplate(newChannel, strDetailTemplateName);
		}
	
		//设置公众号自定义菜单编辑权限给指定用户
		setWXCustomMenuRight(newChannel, user);
		
		// 对所有子栏目加模型和模板
		List<Channel> children = newChannel.getAllChildren(getLoginUser());
		// Each child repeats the whole step with the same realParent and user; the imports are
		// skipped once the views and templates exist.
		int nChildCount = children.size();
		for(int i = 0; i < nChildCount; i++) {
			Channel child = children.get(i);
			setMetaViewAndTemplate(realParent, child, user);
		}
	}
	
	/**
	 * 给指定用户加相应公众号自定义菜单编辑权限
	 * @param currChannel
	 * @param user
	 * @throws WCMException 
	 */
	private void setWXCustomMenuRight(Channel currChannel,User user) throws WCMException {
		
		// Non-custom-menu channels are left untouched, so during the recursion only menu channels
		// gain rights.
		if(!m_WeChatMgr.isWXCustomMenu(currChannel)) {
			return;
		}
		// 获取原权限信息
		Right right = Right.findBy(
				Channel.OBJ_TYPE,
				currChannel.getId(), User.OBJ_TYPE, user.getId());
		// oldValue stays null for a new Right, so the fixed mask is used alone.
		RightValue oldValue = null;
		if (right == null) {
			right = new Right();
			right.setOperator(user);
			right.setObject(currChannel);
		} else {
			oldValue = right.getValue();
		}
		RightValue newValue = new RightValue("0100001100000000000000001111111111000000000001000000100100000000");
		// OR-ing keeps every right bit the user already had and only adds the mask's bits.
		if (oldValue != null){
			newValue.or(oldValue.getValue());
		}
		right.setValue(newValue);
		right.save(getLoginUser());
	}
	
	/**
	 * 逐级向上判断当前栏目是否是分组栏目
	 * @param nChannelId
	 * @return
	 * @throws WCMException 
	 */
	private boolean isGroupChannel(int nChannelId) throws WCMException {
		// Walks from the given channel up through its parents. It returns false as soon as the
		// channel or any ancestor has ISWXCHNL set, and true once the top (parent id 0) is reached
		// without one. E.g. a group G directly under the site has no flag and parent id 0, giving
		// true; a folder F inside account A reads F (null), climbs to A, reads "1" and returns
		// false.
		int nCurrentId = nChannelId;
		String value = Channel.findById(nChannelId).getAttributeValue(
				"ISWXCHNL");
		
		while(value == null) {
			// 是否到顶层,等于切到了网站
			value = Channel.findById(nCurrentId).getAttributeValue("ISWXCHNL");
			nCurrentId = Channel.findById(nCurrentId).getParentId();
			if (nCurrentId == 0 && value == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 绑定公众号
	 */
	public int bindAccount(MethodContext context) throws Throwable {
		// Everything below runs after the context is initialised with the user named admin, while
		// the permission check uses currUser captured first. The finally block restores currUser's
		// context even when a step throws.
		User user = User.findByName("admin");
		User currUser = getLoginUser();
		try {
			ContextHelper.initContext(user);
			String name = context.getValue("name"); //公众号名称
			String wxid = context.getValue("wxid"); //公众号微信号
			String strChannelId = context.getValue("groupId"); //分组栏目号
			//判断微站点是否存在
			int nSiteId = 0;
			String tsiteId = ConfigServer.getServer().getSysConfigValue(
					"WX_SITE_ID", "");
			// With no WX_SITE_ID configured, the WeChat site is imported first and its id is used.
			if (CMyString.isEmpty(tsiteId)) {
				nSiteId = m_WeChatMgr.importWXWebSite();
			} else {
				nSiteId =Integer.parseInt(tsiteId);
			}
			// groupId must be numeric. An id with no channel, e.g. 0, falls back to the site
			// itself for the right check, and createWXAccountChannel then makes a top-level
			// channel.
			Channel parent = Channel.findById(Integer.parseInt(strChannelId));
			BaseChannel realParent = parent;
			if(parent == null) {
				realParent = WebSite.findById(nSiteId);
			}

			//判断是否有管理员角色，是否有在所选栏目下的绑定公众号权限
			if(!m_WeChatMgr.isWXManager(currUser) 
					&& !AuthServer.hasRight(currUser, realParent, 11)){
				throw new WCMException("您["+currUser+"没有权限在对象["+realParent+"]上绑定公众号");
			}
			//在所选栏目下创建公众号栏目，并设置desc为name、栏目名为微信号
			Channel weChatChannel = createWXAccountChannel(name, wxid,nSiteId,parent);

			//引入微信子栏目(粉丝、微消息等)
			importWXChildChannels(weChatChannel);

			//设置采集模型和采集模板
			setMetaViewAndTemplate(weChatChannel,weChatChannel,currUser);

			//保存微信账号信息
			context.setValue("OBJECTID", 0);
			// OBJECTID 0 and the new CHANNELID are put into the context before saveMetaViewData
			// reads it together with the request fields, so the account record is stored in the
			// new channel.
			context.setValue("CHANNELID", weChatChannel.getId());
			MetaDataCenterServiceProvider mdcsp = new MetaDataCenterServiceProvider();
			MetaViewData dataNew = mdcsp.saveMetaViewData(context);

			// A saved record is published at once: its publish element is given its channel's
			// folder element and handed to PublishServer.
			if (dataNew != null) {
				// 获取表发布对象
				IPublishContent publishElement = (IPublishContent) PublishElementFactory
						.lookupElement(Document.OBJ_TYPE, dataNew.getId());
				// 获取目录发布对象
				IPublishFolder publishFolder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(dataNew.getChannel());

				publishElement.setFolder(publishFolder);
				PublishServer.getInstance().publishContent(publishElement,
						10);
			}
			// The caller receives the new account channel's id.
			return weChatChannel.getId();
		} finally {
			ContextHelper.initContext(currUser);
		}
	}

	/**
	 * 删除绑定的公众号所在栏目
	 */
	public void removeAccount(MethodContext context) throws Throwable {
		try {
			// wxAccountId is the id of the account's metadata document. Its channel is dropped
			// through the channel delete action, and any error, including a non-numeric id, is
			// rethrown as WCMException.
			int wxAccountId = Integer.parseInt(context.getValue("wxAccountId"));
			Document odoc = Document.findById(wxAccountId);
			int CHANNELID = odoc.getChannelId();			
			
			//删除该栏目
			HashMap<String,Object> mapProper=new HashMap<String, Object>();
			mapProper.put("ObjectIds", CHANNELID);
			mapProper.put("Drop","true");
			JSPRequestProcessor jsp = new JSPRequestProcessor();
			jsp.excute("wcm61_channel", "delete", mapProper);

		} catch (Throwable e) {
			throw new WCMException("删除公众号失败！",e);
		}
	}

	/**
	 * 修改公众号信息
	 */
	public void updateAccount(MethodContext context) throws Throwable {
		try {
			// Uses the same id scheme as removeAccount; right 13 on the account channel or the WX
			// manager role is required.
			int wxAccountId = Integer.parseInt(context.getValue("wxAccountId"));
			Document odoc = Document.findById(wxAccountId);
			Channel channel= odoc.getChannel();
			//测试权限,是否有管理员角色，是否有在所选栏目下的管理应用权限
			  User currUser = getLoginUser();
		     if(!m_WeChatMgr.isWXManager(currUser) 
					&& !AuthServer.hasRight(currUser, channel, 13)){
				throw new WCMException("您["+currUser+"没有权限修改公众号["+channel+"]");
			}
			// name, groupId and wxid are each applied only when present: name sets the description
			// and wxid the channel name.
			if (context.getValue("name")!=null) {
				channel.setDesc(context.getValue("name"));
			}
			if (context.getValue("groupId")!=null) {
				int nGroupId = Integer.parseInt(context.getValue("groupId"));
				// Moving to another group repeats bind's checks. A missing channel means the site
				// root; otherwise the target must be a group channel of the same site. Right 11 on
				// the target is also needed.
				if (nGroupId != channel.getParentId()) {
					Channel parent = Channel.findById(nGroupId);
					BaseChannel realParent = parent;
					if (parent == null) {
						realParent = WebSite.findById(channel.getSiteId());
					} else if (parent.getSiteId() != channel.getSiteId() || !isGroupChannel(parent.getId())) {
						throw new WCMException("所选栏目不是微信站点下的分组栏目");
					}
					if(!m_WeChatMgr.isWXManager(currUser) 
							&& !AuthServer.hasRight(currUser, realParent, 11)){
						throw new WCMException("您["+currUser+"没有权限在对象["+realParent+"]上绑定公众号");
					}
				}
				// setParent runs even when the group is unchanged.
				channel.setParent(nGroupId);
			}
			if (context.getValue("wxid")!=null) {
				channel.setName(context.getValue("wxid"));
			}
			channel.save();
            // The metadata record is then saved with the request values forwarded as given,
            // including nulls for absent parameters.
            JSPRequestProcessor jsp = new JSPRequestProcessor();
			HashMap<String, Object> maps = new HashMap<String, Object>();
			maps.put("ObjectId", context.getValue("wxAccountId"));
			maps.put("wxid", context.getValue("wxid"));
			maps.put("AppId", context.getValue("AppId"));
			maps.put("AppSecret", context.getValue("AppSecret"));
			maps.put("description", context.getValue("description"));
			maps.put("wxType", context.getValue("wxType"));
			maps.put("wxHeadImg", context.getValue("wxHeadImg"));
			maps.put("groupId", context.getValue("groupId"));
			jsp.excute("wcm61_metaviewdata", "saveMetaViewData", maps);
		} catch (Throwable e) {
			throw new WCMException("更新公众号失败！",e);
		}
	}

	/**
	 * 查询公众号
	 */
	@Override
	public String query(MethodContext context) throws Throwable {
		// Without a channelId parameter the id is -1.
		int channelId = -1;
		channelId = context.getValue("channelId", -1);
		//查询微信公众号模型
		JSPRequestProcessor processor = new JSPRequestProcessor();
		
		// The "$$" view holds account records; it is imported on demand so that metaviewId can be
		// read below.
		String strViewName = (String) WXLoadConfig.getMetaViewMaping().get("$$");

		if(m_WeChatMgr.getMetaView(strViewName) == null) {
			// 导入采集模型
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("IMPORTFILE", this.getClass().getResource("/wechat/view.xml").getPath());
			processor.excute("wcm61_metaview",
					"importviewsfromxml", map);
		}
		
		int metaviewId = m_WeChatMgr.getMetaView(strViewName).getId();
        List<WXAccount> list = new ArrayList<WXAccount>();  
        //判断channelId是group，还是account
        if(m_WeChatMgr.isWXAccountChannel(Channel.findById(channelId))){
        	HashMap<String, Object> maps1 = new HashMap<String, Object>();
        	maps1.put("ChannelId", channelId+"");
    		MetaViewDatas viewDatas = (MetaViewDatas) processor.excute("wcm61_metaviewdata",
    				"queryViewDatas", maps1);
    		WXAccount wxAccount = new WXAccount();
    		MetaViewData oMetaViewData = MetaViewData
				.findById(viewDatas.getAt(0) .getId());
    		wxAccount.setId(oMetaViewData.getId());
    		wxAccount.setChannelId(oMetaViewData.getChannelId());
    		// Only non-null properties are copied, and wxType only when non-zero, so absent fields
    		// keep WXAccount's defaults.
    		if(oMetaViewData.getPropertyAsString("name")!=null){
    			wxAccount.setName(oMetaViewData.getPropertyAsString("name"));
    		}
    		if(oMetaViewData.getPropertyAsString("wxid")!=null){
    			wxAccount.setWxid(oMetaViewData.getPropertyAsString("wxid"));
    		}
    		if(oMetaViewData.getPropertyAsString("AppId")!=null){
    			wxAccount.setAppId(oMetaViewData.getPropertyAsString("AppId"));
    		}
    		// AppSecret is filled only when canReadSecret allows it for this channel.
    		if(oMetaViewData.getPropertyAsString("AppSecret")!=null
    				&& canReadSecret(context, Channel.findById(channelId))){
    			wxAccount.setAppSecret(oMetaViewData.getPropertyAsString("AppSecret"));
    		}
    		if(oMetaViewData.getPropertyAsString("description")!=null){
    			wxAccount.setDescription(oMetaViewData.getPropertyAsString("description"));
    		}
    		if(oMetaViewData.getPropertyAsInt("wxType",0)!=0){
    			wxAccount.setWxType(oMetaViewData.getPropertyAsInt("wxType",0));
    		}
    		if(oMetaViewData.getPropertyAsString("wxHeadImg")!=null){
    			wxAccount.setWxHeadImg(oMetaViewData.getPropertyAsString("wxHeadImg"));
    		}    		
    		// Here the group id comes from the channel's parent, not from a stored property.
    		wxAccount.setGroupId(Channel.findById(channelId).getParentId());
    		wxAccount.setLoginUserName(getLoginUser().getName());
    		list.add(wxAccount);
    		JSONArray jsarray = JSONArray.fromObject(list);
    		String callBack = context.getValue("callback");
    		// 回调名只允许标识符字符，防止脚本注入
    		if(!CMyString.isEmpty(callBack) && callBack.matches("[\\w.$]+")){
        		return callBack+"("+jsarray.toString()+")";
        	}
    		return jsarray.toString();
        }else{
        	HashMap<String, Object> maps = new HashMap<String, Object>();
        	maps.put("ViewId", metaviewId);
    		// channelId is an int, so the clause can only contain digits; e.g. 5 gives "ChnlId
    		// in(select channelid from WCMChannel where parentid=5 )", i.e. records in channels
    		// directly under group 5.
    		maps.put("_sqlWhere_", "ChnlId in(select channelid from WCMChannel where parentid="+channelId+" )");
    		MetaViewDatas viewDatas = (MetaViewDatas) processor.excute("wcm61_metaviewdata",
    				"queryViewDatas", maps);
    		
    		for(int i=0;i<viewDatas.size();i++){
    			WXAccount wxAccount = new WXAccount();
    			MetaViewData oMetaViewData = MetaViewData.findById(viewDatas.getAt(i) .getId());
    			wxAccount.setId(oMetaViewData.getId());
        		wxAccount.setChannelId(oMetaViewData.getChannelId());
        		if(oMetaViewData.getPropertyAsString("name")!=null){
        			wxAccount.setName(oMetaViewData.getPropertyAsString("name"));
        		}
        		if(oMetaViewData.getPropertyAsString("wxid")!=null){
        			wxAccount.setWxid(oMetaViewData.getPropertyAsString("wxid"));
        		}
        		if(oMetaViewData.getPropertyAsString("AppId")!=null){
        			wxAccount.setAppId(oMetaViewData.getPropertyAsString("AppId"));
        		}
        		// The secret check uses each record's own channel.
        		if(oMetaViewData.getPropertyAsString("AppSecret")!=null
        				&& canReadSecret(context, Channel.findById(oMetaViewData.getChannelId()))){
        			wxAccount.setAppSecret(oMetaViewData.getPropertyAsString("AppSecret"));
        		}
        		if(oMetaViewData.getPropertyAsString("description")!=null){
        			wxAccount.setDescription(oMetaViewData.getPropertyAsString("description"));
        		}
        		if(oMetaViewData.getPropertyAsInt("wxType",0)!=0){
        			wxAccount.setWxType(oMetaViewData.getPropertyAsInt("wxType",0));
        		}
    			if(oMetaViewData.getPropertyAsString("wxHeadImg")!=null){
    				wxAccount.setWxHeadImg(oMetaViewData.getPropertyAsString("wxHeadImg"));
    			}
    			// In the group branch, groupId is read from the record and set only when non-zero.
    			if (oMetaViewData.getPropertyAsInt("groupId",0)!=0) {
    				wxAccount.setGroupId(oMetaViewData.getPropertyAsInt("groupId",0));
				}
				list.add(wxAccount);
    		}
    		JSONArray jsarray = JSONArray.fromObject(list);
    		String callBack = context.getValue("callback");
    		// 回调名只允许标识符字符，防止脚本注入
    		if(!CMyString.isEmpty(callBack) && callBack.matches("[\\w.$]+")){
        		return callBack+"("+jsarray.toString()+")";
        	}
    		return jsarray.toString();
        }
	}
    
	/**
	 * Builds the application tree JSON for the account channel given by WXChannelId. Its direct
	 * children are scanned for the custom menu, interaction and news channels, and those ids (0
	 * when absent, the last match when several) feed the menu and interaction queries.
	 */
	public String getAppTree(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		Channel s_channel = Channel.findById(context.getValue("WXChannelId", 0));
		
		List<Channel> lsChannels = s_channel.getChildren(loginUser);
		int menuId = 0;
		int hudongId = 0; 
		int newsId = 0; 
		for(int k=0;k<lsChannels.size();k++){
			Channel myChannel=lsChannels.get(k);
			if (m_WeChatMgr.isWXCustomMenu(myChannel)) {
				menuId = myChannel.getId();
			}else if (m_WeChatMgr.isWXHudong(myChannel)){
				hudongId = myChannel.getId();
			}else if(m_WeChatMgr.isNewsChannel(myChannel)){
				newsId = myChannel.getId();
			}
		}
		
		String strMenu = "";
		String strInteraction = "";
		JSPRequestProcessor jsp = new JSPRequestProcessor();
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("menuId", menuId);
		strMenu = (String) jsp.excute("wcm61_wxmenu",
				"query", maps);
		
		HashMap<String, Object> maps1 = new HashMap<String, Object>();		
		maps1.put("nodeId", hudongId);
		strInteraction = (String) jsp.excute("wcm61_wxinteraction",
				"query", maps1);
		
		// 取出返回JSON中root数组的内容
		Pattern oPattern = Pattern.compile("\\{\"root\":\\[(.*)\\]\\}");
		// The greedy group takes everything between '{"root":[' and the last ']}' on one line; a
		// reply that does not match leaves that node's childNodes empty.
		Matcher oMatcher = oPattern.matcher(strMenu);
		String menuTree = "";
        if (oMatcher.find()) {
          menuTree = oMatcher.group(1);
        }
        String interactionTree = "";
        Matcher oMatchers = oPattern.matcher(strInteraction);
        if (oMatchers.find()) {
          interactionTree = oMatchers.group(1);
        }
		
		// Eight fixed nodes in this order; only the menu and interaction nodes get real ids and
		// children, while the rest get nodeId -1 and no childNodes.
		final String[] APP = new String[]{"微互动", "微菜单","微群发", "微粉丝", "微消息", "微应用", "微统计","工具箱"};
		StringBuffer sb = new StringBuffer();
		sb.append("{\"root\":[");
		for(int i = 0; i < APP.length; i++) {
			if(APP[i].equals("微菜单")){
				sb.append(
						"{\"nodeName\": \""
						).append(APP[i]).append("\" ,\"nodeId\": \"").append(menuId).append("\",\"childNodes\":[")
						.append(menuTree).append("]},");
			}else if(APP[i].equals("微互动")){
				sb.append(
						"{\"nodeName\": \""
						).append(APP[i]).append("\" ,\"nodeId\": \"").append(hudongId).append("\",\"childNodes\":[")
						.append(interactionTree).append("]},");
			}else{
				sb.append(
						"{\"nodeName\": \""
						).append(APP[i]).append("\" ,\"nodeId\": \"" + -1+"\"").append("},");
			}
				
		}
		
		String strwechatURL = ConfigServer.getServer().getSysConfigValue("WECHAT_URL", "")+"";
		// Removes the comma after the last node before closing the array, so the output ends like
		// ...-1"}],"wxNewsId":"9","wechatURL":"..."}.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("],\"wxNewsId\":\""+newsId+"\",");
		sb.append("\"wechatURL\":\""+strwechatURL+"\"}");
		return sb.toString();
	}
}
