/*
 * Manages a user's favourite channels through two collaborators fetched from DreamFactory when the
 * object is built. The favourite manager records and removes favourites and supplies a base filter
 * that selects the user's favourite Channel objects. The site manager runs the channel queries.
 * Caller filters are merged into that base filter, so they narrow the favourite set rather than
 * replace it. The description search builds its own filters and does not consult the user's
 * favourites.
 */
package com.calbedor.gov.editorcenter.site.favorite;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.editorcenter.favorite.IWCMFavoriteMgr;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class FavoriteChannelMgr implements IFavoriteChannelMgr {
    private ISiteMgr m_oSiteMgr;
    private IWCMFavoriteMgr m_oWCMFavoriteMgr;

    public FavoriteChannelMgr() {
        m_oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");
        m_oWCMFavoriteMgr = (IWCMFavoriteMgr) DreamFactory.createObjectById("IWCMFavoriteMgr");
    }

    public Channels queryFavoriteChannels(User _user, WebSite _site, WCMFilter _filter) throws Exception {
        WCMFilter filter = m_oWCMFavoriteMgr.makeQueryBaseObjFilter(_user, Channel.class);
        filter.mergeWith(_filter);
        // A null site widens the query to channels of every site; otherwise the site manager
        // restricts it to the given site.
        if(_site == null){
            return m_oSiteMgr.queryChannels(filter);
        }
        return m_oSiteMgr.queryChannels(_site, filter);
    }

    public void addFavoriteChannel(User _user, Channel _channel) throws Exception {
        m_oWCMFavoriteMgr.addFavorite(_user, _channel);
    }

    public void removeFavoriteChannel(User _user, Channel _channel) throws Exception {
        m_oWCMFavoriteMgr.removeFavorite(_user,  _channel);
    }

    public Channels queryFavoriteChnlsByChnlDesc(String nSearchValue,int mediaType,int siteId) throws WCMException{
        WCMFilter mediaTypeFilter = new WCMFilter("WCMWEBSITE","","");
        StringBuilder strWhere = new StringBuilder(" WCMWEBSITE.SITEID = WCMCHANNEL.SITEID AND WCMWEBSITE.MEDIATYPE = ? " +
        		"AND WCMWEBSITE.STATUS = ? AND WCMWEBSITE.IsSubscribe = ?");
        mediaTypeFilter.addSearchValues(mediaType);
        mediaTypeFilter.addSearchValues(0);
        mediaTypeFilter.addSearchValues(1);
        // A siteId of 0 means no site restriction; any other value adds one more placeholder and
        // binds its value right after, keeping values in placeholder order.
        if(siteId!=0){
        	strWhere.append(" AND WCMWEBSITE.SITEID = ?");
        	mediaTypeFilter.addSearchValues(siteId);
        }
        mediaTypeFilter.setWhere(strWhere.toString());
        WCMFilter filter = new WCMFilter("WCMCHANNEL", " WCMCHANNEL.STATUS = ? AND WCMCHANNEL.IsSubscribe = ? AND WCMCHANNEL.CHNLDESC like ? ", "");
        filter.addSearchValues(0);
        filter.addSearchValues(1);
    	// Wrapping in % matches the text anywhere in CHNLDESC, e.g. "news" becomes "%news%"; a
    	// null value is concatenated as the text "null".
    	filter.addSearchValues("%"+nSearchValue+"%");
        filter.mergeWith(mediaTypeFilter);
        return Channels.openWCMObjs(null,filter); 
    }
}
