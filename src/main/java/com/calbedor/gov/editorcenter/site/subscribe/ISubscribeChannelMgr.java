/*
 * Contract for channel subscriptions in two roles. One role is per-user subscriptions: query
 * subscribed sites, channels and documents, and add, remove or replace a user's set. The other is
 * administering which sites and channels are open to subscription at all, through their
 * IsSubscribe flag.
 */
package com.calbedor.gov.editorcenter.site.subscribe;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.infra.persistent.WCMFilter;

public interface ISubscribeChannelMgr {
    public WebSites querySubscribeSites(User user, int nMediaType,
			WCMFilter wcmFilter) throws Exception;
	public Channels querySubscribeChannels(User user, WebSite site,
			WCMFilter wcmFilter) throws Exception;
	
	 public Channels querySubscribeChannels(User user, WCMFilter _filter) throws Exception; 
    
    public void addSubscribeChannel(User user, Channel _channel) throws Exception;
    public void removeSubscribeChannel(User user, Channel _channel) throws Exception;
    
    /**
     * Replaces the user's subscriptions for one media type with the given set; an empty set
     * removes them all.
     */
    public boolean setSubscribeChannels(User user, Channels oSubscribeChannels,int mediaType) throws Exception;

    //管理订阅栏目
    public WebSites querySitesCanSubscribed(int nMediaType, WCMFilter wcmFilter) throws Exception;
    public Channels queryChannelsCanSubscribed(WebSite site,
			WCMFilter wcmFilter) throws Exception;
    public boolean canSubscribed(BaseChannel oSiteOrChannel) throws Exception;
    /**
     * Returns whether the flag actually changed and was saved.
     */
    public boolean setSubscribed(BaseChannel oSiteOrChannel, boolean bSubscribed)
			throws Exception;

    /**
     * A null baseChannel means all subscribed content of the media type.
     */
    public CMSBaseObjs querySubscribeDocuments(BaseChannel baseChannel, User loginUser, MediaTypeEnum media_Allright, WCMFilter filter) throws Exception;
}
