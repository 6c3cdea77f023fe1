/*
 * Contract for a user's favourite channels: query them within one site or across all sites, add
 * and remove single favourites, and search channels by description text within a media type.
 */
package com.calbedor.gov.editorcenter.site.favorite;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public interface IFavoriteChannelMgr {
    public Channels queryFavoriteChannels(User _user, WebSite _site, WCMFilter _filter) throws Exception;
    public void addFavoriteChannel(User _user, Channel _channel) throws Exception;
    public void removeFavoriteChannel(User _user, Channel _channel) throws Exception;
    /**
     * In FavoriteChannelMgr a siteId of 0 leaves the site unrestricted.
     */
    public Channels queryFavoriteChnlsByChnlDesc(String nSearchValue,int mediaType,int siteId) throws WCMException;
}
