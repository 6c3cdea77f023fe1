package com.calbedor.components.wechat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;

/**
 * Domain manager, answered by WeChatMgr (bean id "IWeChatMgr").
 */
public interface IWeChatMgr {

	public void setMetaView(Channel channel, String metaViewDesc) throws WCMException;

	/**
	 * Callers pass a template name and call this twice per channel, once for a detail and once for
	 * an outline template.
	 */
	public void setTemplate(Channel channel, String template) throws WCMException;

	public MetaView getMetaView(String metaViewDesc) throws WCMException;

	public Template getTemplate(String templateName) throws WCMException;

	public WebSite getWXSite() throws WCMException;

	public boolean isWXSite(WebSite oSite);

	public boolean isWXAccountChannel(Channel oChannel) throws WCMException;

	public boolean isWXCustomMenu(Channel oChannel) throws WCMException;

	public boolean isWXHudong(Channel oChannel) throws WCMException;

	public boolean isWXCustomSubMenu(Channel oChannel) throws WCMException;

	public Channel getChannelByDescInWXAccountChannelTree(Channel oCurNode, String channelDesc) throws WCMException;

	public void unPublishWXAccount(Channel oWxAccountChannel) throws WCMException;

	public void publishWXAccount(Channel oWxAccountChannel) throws WCMException;

	public boolean isThirdApp(MetaViewData metaViewData) throws WCMException;

	public void publishThirdAppAuth(MetaViewData metaViewData) throws WCMException;

	public Channel getWXAccountChannel(String desc) throws WCMException;

	public Channel getWXAccountChannel(Channel oChannel) throws WCMException;

	/**
	 * Listeners treat an empty result as "no id" and leave the document's editor unchanged.
	 */
	public String getWXID(Channel oChannel) throws WCMException;

	public Channels getAllWXAccountCHannels(WebSite oSite) throws WCMException;

	public Object isExitWXWebSite();

	/**
	 * The returned value is used as the WeChat site id when WX_SITE_ID is not configured.
	 */
	public int importWXWebSite() throws WCMException;

	public boolean isNewsChannel(Channel oChannel) throws WCMException;

	public boolean isWXManager(User user) throws WCMException;
}
