/*
 * Serves the WeChat account grouping screens, where each group is a Channel inside the site whose
 * id is held in the WX_SITE_ID system setting. query lists groups, saveGroup, updateGroup and
 * removeGroup create, change and delete them, and showGroups renders the permitted group tree as
 * JSON. isWXWebSiteChannel keeps the parent or target ids of these operations inside that site.
 * Deletions and moves are dispatched through a JSPRequestProcessor to the wcm6_channel service
 * rather than done directly.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class WXAccountGroupServiceProvider implements ISelfDefinedServiceProvider, IQueryServiceProvider {
	private static Logger logger = Logger.getLogger(WXAccountGroupServiceProvider.class);
    
	private IWeChatMgr m_WeChatMgr;
	
	public WXAccountGroupServiceProvider() {
		m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");
	}
	private Channel findById(int nGroupId) throws Throwable{
		Channel currChannel = Channel.findById(nGroupId);
		return currChannel;
	}
	
	@Override
	@SuppressWarnings ("unchecked")
	public Object query(MethodContext _methodContext) throws Throwable{
		User currUser = getLoginUser();
		int nGroupId = _methodContext.getValue("groupId",-1);
		List childChannel = null;
		if(nGroupId < 0 || findById(nGroupId) == null){
			nGroupId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", ""));
			WebSite webSite = WebSite.findById(nGroupId);
			childChannel = webSite.getAllChildren(currUser);
		}else{
			if(!isWXWebSiteChannel(nGroupId)){
				return null;
			}
			Channel groupChannel = Channel.findById(nGroupId);
			childChannel = groupChannel.getAllChildren(currUser);
		}
		return childChannel;
	}
	
	/**
	 * Returns the new channel id, or -1 when a positive parent id belongs to a channel outside the
	 * WX site; a parent id of 0 or below skips that check and creates a group with parent 0.
	 */
	public int saveGroup(MethodContext _methodContext)
			throws WCMException {
		String sGroupName =  _methodContext.getValue("groupName");
		int parentGroupId = _methodContext.getValue("parentGroupId",-1);
		if(!isWXWebSiteChannel(parentGroupId)&&parentGroupId>0){
			return -1;
		}
		User loginUser = getLoginUser();
		Channel oChannel = new Channel();
		INameGenerator m_oNameGenerator =(INameGenerator) DreamFactory.createObjectById("INameGenerator");
		int siteId = m_WeChatMgr.getWXSite().getId();
		// 检查同名
		Channel tempChannel = Channel.findByName(siteId, sGroupName);
		if (tempChannel != null) {
			throw new WCMException("名称为["+sGroupName+"]分组已经存在!");
		}
		oChannel.setName(sGroupName);
		// The group name doubles as the description, which showGroups uses as the node label.
		oChannel.setDesc(sGroupName);
		if(parentGroupId < 0){
			oChannel.setParent(0);
		}else{
			oChannel.setParent(parentGroupId);
		}
		String wxSiteIds = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
		int nWXSiteId = 0;
		if(CMyString.isEmpty(wxSiteIds)) {
			// 确保微信网站已经导入
			nWXSiteId = m_WeChatMgr.importWXWebSite();
		}else {
			nWXSiteId = Integer.parseInt(wxSiteIds);
		}

		// Rights are checked on the parent channel, or on the WX site when no parent channel
		// exists (for example parentGroupId -1); WX managers bypass the check for right 11.
		BaseChannel oHost4Right = Channel.findById(parentGroupId);
		if (oHost4Right == null) {
			oHost4Right = WebSite.findById(nWXSiteId);
		}
		
		// 判断是否有权限
		if (!m_WeChatMgr.isWXManager(loginUser) && !AuthServer.hasRight(loginUser, oHost4Right, 11)) {
			throw new WCMException("您[" + loginUser + "没有权限在对象[" + oHost4Right + "]上创建分组");
		}
		oChannel.setSite(WebSite.findById(nWXSiteId));
		oChannel.setCanPub(true);
		//保存
		oChannel.save(loginUser);
		//创建publishConfig
		FolderPublishConfig pubConfig = FolderPublishConfig.createNewInstance();
		// The filter selects folder-type-101 publish configs whose folder is a channel of the WX
		// site, and is passed to the name generator together with the first-letter form of the
		// group name to produce the DataPath.
		WCMFilter filter = new WCMFilter("" ,
				"FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)", "");
		filter.addSearchValues(101);
		filter.addSearchValues(nWXSiteId);
		String sDataPath = m_oNameGenerator.generate(pubConfig, "DataPath",
				LetterConvertor.convertToFirstLetter(sGroupName, false, 30), filter);
		
		// Binding uses oChannel.getId(), so it must follow the save above.
		pubConfig.setFolder(101, oChannel.getId());
		pubConfig.setDataPath(sDataPath);
		pubConfig.save(loginUser);
		return oChannel.getId();
	}

	/**
	 * Silently ignores ids that are negative or outside the WX site; otherwise asks wcm6_channel
	 * to delete the channel with DROP set, and wraps any failure in a WCMException.
	 */
	public void removeGroup(MethodContext _methodContext) throws WCMException {
		int groupId = _methodContext.getValue("groupId",-1);
		try {
			if(!isWXWebSiteChannel(groupId)||groupId<0){
				return;
			}
			HashMap paramters =  new HashMap();
			JSPRequestProcessor processor =  new JSPRequestProcessor();
			 
			paramters.put("OBJECTIDS", groupId);
			paramters.put("DROP", true);
			processor.excute("wcm6_channel", "delete", paramters);
		} catch (Throwable e) {
			throw new WCMException("删除公众号分组失败！", e);
		}
	}

	/**
	 * groupId itself is not checked against the WX site, and a missing channel simply ends the
	 * call. Name and description are persisted only when the user holds right 13 on the channel,
	 * while the move step below runs either way.
	 */
	public void updateGroup(MethodContext _methodContext) throws WCMException {
		User currUser = ContextHelper.getLoginUser();
		String sGroupName =  _methodContext.getValue("groupName");
		String sGroupDesc =  _methodContext.getValue("groupDesc");
		int parentGroupId = _methodContext.getValue("parentGroupId",-1);
		int groupId = _methodContext.getValue("groupId",-1);
		try {
			Channel currChannel = findById(groupId);
			if(currChannel == null){
				return ;
			}
			currChannel.setName(sGroupName);
			currChannel.setDesc(sGroupDesc);
			if(AuthServer.hasRight(currUser, currChannel, 13)){
				currChannel.update();
			}
			
			if(currChannel.getParentId() == parentGroupId){
				return ;
			}
			
			HashMap paramters =  new HashMap();
            JSPRequestProcessor processor =  new JSPRequestProcessor();
			
            // A negative parent moves the group to the top level of the WX site; a non-negative
            // parent outside the WX site leaves the group where it is, without error.
            if(parentGroupId < 0){
            	paramters.put("SRCCHANNELIDS", groupId);
    			String sWXWebSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
    			int wxWebSiteId = Integer.parseInt(sWXWebSiteId);
    			paramters.put("DSTSITEID", wxWebSiteId);
    			processor.excute("wcm6_channel", "moveAsChild", paramters);
            }else{
            	if(isWXWebSiteChannel(parentGroupId)){
            		paramters.put("SRCCHANNELIDS", groupId);
            		paramters.put("DSTCHANNELID", parentGroupId);
            		processor.excute("wcm6_channel", "moveAsChild", paramters);
            	}
            }
		} catch (Throwable e) {
			throw new WCMException("更新公众号分组失败！", e);
		}
	}
	
	/**
	 * Reads WX_SITE_ID with default 0 and returns true only when the channel exists and its site
	 * id matches; any exception is printed and reported as false, so callers treat lookup failures
	 * like foreign channels.
	 */
	private boolean isWXWebSiteChannel(int channelId){
		try {
			String sWXWebSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "0");
			int wxWebSiteId = Integer.parseInt(sWXWebSiteId);
			Channel wxChannel = findById(channelId);
			if(wxChannel == null){
				return false;
			}
			if(wxChannel.getSiteId()!=wxWebSiteId){
				return false;
			}
			return true;
		} catch (WCMException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private User getLoginUser(){
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}
	
	/**
	 * 遍历微信站点的分组并生成JSON格式的分组树
	 * 
	 * @param _methodContext
	 * @return 分组树的JSON字符串
	 * @throws WCMException 
	 */
	public String showGroups(MethodContext _methodContext) throws WCMException {
		String sWXWebSite = _methodContext.getValue("siteid");
		
		if(CMyString.isEmpty(sWXWebSite)){
			sWXWebSite = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");	
		}

		int nWXWebSite = Integer.parseInt(sWXWebSite);
		StringBuffer bJson = new StringBuffer();
		String sWXWebSiteId = null;
		if (nWXWebSite < 0) {
			try {
				// 获取微信站点ID
				sWXWebSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
				nWXWebSite = Integer.parseInt(sWXWebSiteId);				
			} catch (WCMException e) {
				throw new RuntimeException("获取微信站点出错！", e);
			}
		}
		
		WebSite webSite = WebSite.findById(nWXWebSite);
		bJson.append("{\"root\":[");
		List childChannel = webSite.getAllChildren(getLoginUser());

		// 去掉当前用户没有权限的栏目
		for ( int i = childChannel.size() -1 ; i >= 0; i--){
			Channel channel = (Channel) childChannel.get(i);
			int nRightIndex = 13;
			boolean falg = AuthServer.hasRight(getLoginUser(), channel, nRightIndex);
			if(!falg){
				childChannel.remove(i);
			}
		}
		// With one permitted group labelled A, id 5, order 1 and no children, the result is
		// {"root":[{"data-nodeName": "A" ,"nodeId": "5" ,"order": "1"}],"wechatUrl":"..."}
		// carrying the configured WECHAT_URL.
		traverse(childChannel, bJson);

		String wechatUrl = ConfigServer.createInstance().getSysConfigValue("WECHAT_URL", "");		
		bJson.append("],\"wechatUrl\":\"" + wechatUrl + "\"}");
		return bJson.toString();
	}
	
	/**
	 * Appends one JSON object per channel and recurses into permitted children under childNodes;
	 * account channels, as judged by the WeChat manager, are left out along with their subtrees.
	 * Each object ends with a comma and the last one is trimmed after the loop, so a level where
	 * every channel is skipped leaves an empty array. A null or empty list returns null without
	 * writing anything.
	 */
	private StringBuffer traverse(List channels, StringBuffer bJson) throws WCMException {
		User currUser = getLoginUser();
		if (channels == null || channels.size() <= 0) {
			return null;
		}
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = (Channel) channels.get(i);
			if (!m_WeChatMgr.isWXAccountChannel(channel)) {
				bJson.append("{\"data-nodeName\": \"").append(escapeJson(channel.getDesc())).append("\" ,\"nodeId\": \"")
						.append(channel.getId()).append("\" ,\"order\": \"").append(channel.getOrder()).append("\"");
				try {
					// 去掉当前用户没有权限的子栏目
					List grandChildChannel = channel.getAllChildren(currUser);
					for ( int j = grandChildChannel.size() -1 ; j >= 0; j--){
						Channel tempChannel = (Channel) grandChildChannel.get(j);
						int nRightIndex = 13;
						boolean falg = AuthServer.hasRight(getLoginUser(), tempChannel, nRightIndex);
						if(!falg){
							grandChildChannel.remove(j);
						}
					}
					if (grandChildChannel != null && grandChildChannel.size() > 0) {
						bJson.append(",\"childNodes\":[");
						traverse(grandChildChannel, bJson);
						bJson.append("]");
					}
					bJson.append("},");
				} catch (WCMException e) {
					throw new RuntimeException("遍历微信站点分组出错！", e);
				}
			} 
		}
		if (bJson.charAt(bJson.length() - 1) == ',') {
			bJson.deleteCharAt(bJson.length() - 1);
		}
		return bJson;
	}

	// 转义JSON字符串值中的特殊字符
	private static String escapeJson(String value) {
		// A null description returns null, which StringBuffer.append writes as the text null
		// inside the quotes.
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so the ones inserted by the later replacements are not
		// escaped twice: the value a"b becomes a\"b, not a\\\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
}
