/*
 * Manages WeChat account groups, which are stored as channels of the site whose id is held in the
 * system setting WX_SITE_ID. query lists child channels, and saveGroup creates a channel together
 * with a folder publish config that gets a generated data path. removeGroup and updateGroup hand
 * deletes and moves to the "wcm6_channel" service through JSPRequestProcessor. showGroups builds a
 * JSON tree by calling traverse recursively. isWXWebSiteChannel confines writes to channels on the
 * configured site, and the login user always comes from ContextHelper.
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
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.controler.JSPRequestProcessor;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WXAccountGroupServiceProvider implements
		ISelfDefinedServiceProvider, IQueryServiceProvider {
	private static Logger logger = Logger
			.getLogger(WXAccountGroupServiceProvider.class);
	/**
	 * One manager per provider instance, shared by saveGroup and traverse for site lookup, site
	 * import, manager checks and account-channel detection.
	 */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");

	private Channel findById(int iChannelId) throws Throwable {
		Channel oChannel = Channel.findById(iChannelId);
		return oChannel;
	}
	
	/**
	 * Example: groupId -1 or an unknown id returns every child of the configured WeChat site. A
	 * known id on that site returns its children, and a known id on another site returns null.
	 */
	public Object query(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		int iChannelId = context.getValue("groupId", -1);
		
		List<BaseChannel> oBaseChannels = null;
		// For a valid id, findById runs both here and again below, so the channel is loaded twice.
		if (iChannelId < 0 || findById(iChannelId) == null) {
			/** 获取微信站点 */
			String strWXSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
			/** 获取该站点下的所有子分组 */
			oBaseChannels = WebSite.findById(Integer.parseInt(strWXSiteId)).getAllChildren(oLoginUser);
		} else {
			if (! isWXWebSiteChannel(iChannelId)) {
				return null;
			}
			oBaseChannels = findById(iChannelId).getAllChildren(oLoginUser);
		}
		return oBaseChannels;
	}
	
	/**
	 * Returns the new channel id. It returns -1 only when parentGroupId is positive and that
	 * channel is not on the WeChat site, so -1 or 0 creates a top-level group.
	 */
	public int saveGroup(MethodContext oMethodContext) throws WCMException {
		String strGroupName = oMethodContext.getValue("groupName");
		int iParentGroupId = oMethodContext.getValue("parentGroupId", -1);
		if (! isWXWebSiteChannel(iParentGroupId) && iParentGroupId > 0) {
			return -1;
		}
		
		User oLoginUser = getLoginUser();
		
		Channel oChannel = new Channel();
		INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
		// Group names must be unique within the WeChat site. A duplicate throws before any channel
		// or config is saved.
		if (Channel.findByName(m_WeChatMgr.getWXSite().getId(), strGroupName) != null) {
			throw new WCMException("名称为[" + strGroupName + "]分组已经存在!");
		}
		oChannel.setName(strGroupName);
		oChannel.setDesc(strGroupName);
		
		// A negative parent is stored as 0, meaning the group hangs directly under the site.
		if (iParentGroupId < 0) {
			oChannel.setParent(0);
		} else {
			oChannel.setParent(iParentGroupId);
		}

		// When WX_SITE_ID is empty, the manager imports the WeChat site and its returned id is
		// used. Otherwise the setting must parse as an int.
		int iWXSiteId = 0;
		String strWXSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
		if (CMyString.isEmpty(strWXSiteId)) {
			iWXSiteId = m_WeChatMgr.importWXWebSite();
		} else {
			iWXSiteId = Integer.parseInt(strWXSiteId);
		}
		
		/** 创建分组是否有权限 */
		BaseChannel oBaseTarget = Channel.findById(iParentGroupId);
		// When the parent lookup finds nothing, for example with -1, the permission check runs
		// against the site itself.
		if (oBaseTarget == null) {
			oBaseTarget = WebSite.findById(iWXSiteId);
		}
		// WeChat managers skip the check for right 11; all other users need that right on the
		// target.
		boolean bIsWXManager = m_WeChatMgr.isWXManager(oLoginUser);
		if (! bIsWXManager && !AuthServer.hasRight(oLoginUser, oBaseTarget, 11)) {
			throw new WCMException("您["+oLoginUser+"没有权限在对象["+oBaseTarget+"]上创建分组");
		}
		
		oChannel.setSite(WebSite.findById(iWXSiteId));
		oChannel.setCanPub(true);
		// The channel is saved first because the publish config below needs its id.
		oChannel.save(oLoginUser);

		FolderPublishConfig ftc = FolderPublishConfig.createNewInstance();		
		// DataPath uniqueness is limited to folder configs of type 101 on channels of the WeChat
		// site. The candidate path is derived from the group name by LetterConvertor.
		WCMFilter filt = new WCMFilter("", "FolderType=? and FolderId in(select ChannelId from WCMChannel where SiteId=?)","");
		filt.addSearchValues(101);
		filt.addSearchValues(iWXSiteId);
		String strDataPath = oNameGenerator.generate(ftc, "DataPath", LetterConvertor.convertToFirstLetter(strGroupName, false, 30), filt);
		
		ftc.setFolder(Channel.OBJ_TYPE, oChannel.getId());
		ftc.setDataPath(strDataPath);
		ftc.save(oLoginUser);
		return oChannel.getId();
	}
	
	/**
	 * Channels that are off the WeChat site, or that cannot be found, are ignored silently.
	 * Deletion goes through "wcm6_channel" delete with DROP set to true, and any Throwable is
	 * rethrown wrapped in a WCMException.
	 */
	public void removeGroup(MethodContext oMethodContext) throws WCMException {
		int iChannelId = oMethodContext.getValue("groupId", -1);
		try {
			if (! isWXWebSiteChannel(iChannelId)) {
				return;
			}
			if (iChannelId < 0) {
				return;
			}
			HashMap oParams = new HashMap();
			JSPRequestProcessor oJSPRequestProcessor = new JSPRequestProcessor();
			oParams.put("OBJECTIDS", iChannelId);
			oParams.put("DROP", true);
			oJSPRequestProcessor.excute("wcm6_channel", "delete", oParams );
		} catch (Throwable th) {
			throw new WCMException("删除公众号分组失败！", th);
		}

	}
	
	/**
	 * The new name and description are saved only when the user holds right 13. Without that right
	 * the changes stay in memory, yet the move below still runs.
	 */
	public void updateGroup(MethodContext oMethodContext) throws WCMException {
		User oLoginUser = ContextHelper.getLoginUser();
		String strGroupName = oMethodContext.getValue("groupName");
		String strGroupDesc = oMethodContext.getValue("groupDesc");
		int iParentGroupId = oMethodContext.getValue("parentGroupId", -1);
		int iChannelId = oMethodContext.getValue("groupId", -1);
		try {
			Channel oChannel = findById(iChannelId);
			if (oChannel == null) {
				return;
			}
			oChannel.setName(strGroupName);
			oChannel.setDesc(strGroupDesc);
			// 是否有权限
			if (AuthServer.hasRight(oLoginUser, oChannel, 13)) {
				oChannel.update();
			}
			// 移动分组
			if (oChannel.getParentId() == iParentGroupId) {
				return;
			}
			HashMap oParams = new HashMap();
			JSPRequestProcessor oJSPRequestProcessor = new JSPRequestProcessor();
			// A negative target moves the group to the top of the WeChat site. A positive target
			// must be a channel on that site, or the method returns without moving.
			if (iParentGroupId < 0) {
				oParams.put("SRCCHANNELIDS", iChannelId);
				oParams.put("DSTSITEID", Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "")));
				oJSPRequestProcessor.excute("wcm6_channel", "moveAsChild", oParams );
			} else {
				if (! isWXWebSiteChannel(iParentGroupId)) {
					return;
				}
				oParams.put("SRCCHANNELIDS", iChannelId);
				oParams.put("DSTCHANNELID", iParentGroupId);
				oJSPRequestProcessor.excute("wcm6_channel", "moveAsChild", oParams );
			}
		} catch (Throwable th) {
			throw new WCMException("更新公众号分组失败！", th);
		}
	}

	/**
	 * WX_SITE_ID defaults to "0" here. The method returns true only when the channel exists and
	 * its site id matches; any exception is printed and gives false.
	 */
	private boolean isWXWebSiteChannel(int chnlId) {
		try {
			int siteId = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "0"));
			Channel channel = findById(chnlId);
			if (channel == null) {
				return false;
			}
			if (channel.getSiteId() != siteId) {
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
	
	/**
	 * 获取当前登陆用户
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * The siteid parameter falls back to WX_SITE_ID, and a negative id is replaced by WX_SITE_ID.
	 * Output has the form {"root":[...],"wechatUrl":"..."}.
	 */
	public String showGroups(MethodContext oMethodContext) throws WCMException {
		String strSiteId = oMethodContext.getValue("siteid");
		if (CMyString.isEmpty(strSiteId)) {
			strSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
		}
		int iWebSiteId = Integer.parseInt(strSiteId);
		StringBuffer oStringBuffer = new StringBuffer();
		List<Channel> olistChannels = null;
		// 获取微信站点
		WebSite oSite = null;
		if (iWebSiteId < 0) {
			try {
				String strWXSiteId = ConfigServer.getServer().getSysConfigValue("WX_SITE_ID", "");
				iWebSiteId = Integer.parseInt(strWXSiteId);	
			} catch (WCMException e) {
				throw new RuntimeException("获取微信站点出错！", e);
			}
		}
		oSite = WebSite.findById(iWebSiteId);
		oStringBuffer.append("{\"root\":[");
		// Removal walks from the end so that removing by index does not shift entries that have
		// not been visited yet. Only children the user holds right 13 on remain.
		olistChannels = oSite.getAllChildren(getLoginUser());
		/** 过滤掉没有修改权限的分组 */
		for (int nIndex = olistChannels.size() - 1; nIndex >= 0; nIndex--) {
			Channel channel = olistChannels.get(nIndex);
			if (!AuthServer.hasRight(getLoginUser(), channel, 13)) {
				olistChannels.remove(nIndex);
			}
		}
		traverse(olistChannels, oStringBuffer);
		// The WECHAT_URL value is appended without escaping.
		String wechatlUrl = ConfigServer.createInstance().getSysConfigValue("WECHAT_URL", "");
		oStringBuffer.append("],\"wechatUrl\":\"" + wechatlUrl + "\"}");
		return oStringBuffer.toString();
	}
	
	/**
	 * Appends one JSON object per channel and skips account channels, so only groups appear.
	 * Children are filtered by right 13 and then visited recursively. Example: channels A and B,
	 * where B has child C, give {A},{B,"childNodes":[{C}]}. An empty or null list returns null and
	 * leaves the buffer untouched.
	 */
	private StringBuffer traverse(List<Channel> olistChannels,
			StringBuffer htmlTmp) throws WCMException {
		User oLoginUser = getLoginUser();
		if (olistChannels == null || olistChannels.size() <= 0)
			return null;
		for (int i = 0; i < olistChannels.size(); i++) {
			Channel oChannel = olistChannels.get(i);
			if (m_WeChatMgr.isWXAccountChannel(oChannel)) {
				continue;
			}
			// Only the description is escaped, through filterForHTMLValue; the id and order are
			// numbers.
			htmlTmp.append("{\"nodeName\": \"").append(CMyString.filterForHTMLValue(oChannel.getDesc()))
					.append("\" ,\"nodeId\": \"").append(oChannel.getId())
					.append("\" ,\"order\": \"").append(oChannel.getOrder())
					.append("\"");
			List<Channel> olistSubChannels = null;
			try {
				olistSubChannels = oChannel.getAllChildren(oLoginUser);
				/** 过滤掉没有修改权限的分组 */
				for (int nIndex = olistSubChannels.size() - 1; nIndex >= 0; nIndex--) {
					Channel channel = olistSubChannels.get(nIndex);
					if (!AuthServer.hasRight(getLoginUser(), channel, 13)) {
						olistSubChannels.remove(nIndex);
					}
				}

				if (olistSubChannels != null && olistSubChannels.size() > 0) {
					htmlTmp.append(",\"childNodes\":[");
					traverse(olistSubChannels, htmlTmp);
					htmlTmp.append("]");
				}
				htmlTmp.append("},");
			} catch (WCMException e) {
				throw new RuntimeException("遍历微信站点分组出错！", e);
			}
		}
		// Only a trailing comma is removed. If every channel was skipped, the last character is
		// whatever came before, such as '[', and nothing is removed.
		if (htmlTmp.charAt(htmlTmp.length() - 1) == ',') {
			htmlTmp.deleteCharAt(htmlTmp.length() - 1);
		}
		return htmlTmp;
	}
}
