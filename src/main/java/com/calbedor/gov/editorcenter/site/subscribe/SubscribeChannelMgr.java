/*
 * Handles channel subscriptions: users subscribe to channels and, for documents, to whole sites,
 * while a site's or channel's IsSubscribe flag decides whether it may be subscribed to at all. The
 * subscribe manager records subscriptions and supplies a base filter selecting a user's subscribed
 * objects. Methods here parenthesise that filter's WHERE, add IsSubscribe=1, merge in caller
 * filters and pass the result to the site manager. Document queries go to the metadata view
 * manager. Several private helpers take the login user from ContextHelper rather than a parameter.
 */
package com.calbedor.gov.editorcenter.site.subscribe;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.metadata.center.IMetaViewDataMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.gov.editorcenter.subscribe.IWCMSubscribeMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

public class SubscribeChannelMgr implements ISubscribeChannelMgr {
    private ISiteMgr m_oSiteMgr;
    private IWCMSubscribeMgr m_oWCMSubscribeMgr;
    private IMetaViewDataMgr iMetaViewDataMgr;

    public SubscribeChannelMgr() {
        m_oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");
        m_oWCMSubscribeMgr = (IWCMSubscribeMgr) DreamFactory.createObjectById("IWCMSubscribeMgr");
        iMetaViewDataMgr = (IMetaViewDataMgr) DreamFactory.createObjectById("IMetaViewDataMgr");
    }

    public Channels querySubscribeChannels(User user, WebSite site, WCMFilter _filter) throws Exception {
        WCMFilter filter = m_oWCMSubscribeMgr.makeQueryBaseObjFilter(user, Channel.class);
        // Parentheses keep any OR in the base condition from binding to the added term; the
        // caller's filter is merged afterwards, so it only narrows the result.
        filter.setWhere("("+filter.getWhere()+") and IsSubscribe=1");
        filter.mergeWith(_filter);
        return m_oSiteMgr.queryChannels(site, filter);
    }

    public void addSubscribeChannel(User user, Channel _channel) throws Exception {
        m_oWCMSubscribeMgr.addSubscribe(
                user, _channel);
    }

    public void removeSubscribeChannel(User user, Channel _channel) throws Exception {
        m_oWCMSubscribeMgr.removeSubscribe(user,  _channel);
    }

    public WebSites querySubscribeSites(User user, int nMediaType, WCMFilter _filter) throws Exception {
        WCMFilter filter = m_oWCMSubscribeMgr.makeQueryBaseObjFilter(user, Channel.class);
        filter.setFrom("WCMWebSite");
        // getWhere is read before setWhere replaces it. The Channel subscription condition moves
        // into an EXISTS subquery, so a site is returned only when it is itself subscribable and
        // holds at least one subscribable channel the user subscribed to.
        filter.setWhere("exists(select 1 from WCMChannel where WCMChannel.SiteId=WCMWebSite.SiteId and ("+filter.getWhere()+") and WCMChannel.IsSubscribe=1) and WCMWebSite.IsSubscribe=1");
        return m_oSiteMgr.querySites(nMediaType,filter);
    }

	@Override
	public WebSites querySitesCanSubscribed(int nMediaType, WCMFilter wcmFilter)
			throws Exception {
		// Only the flag is fixed here; the caller's filter adds further conditions, and no user
		// subscription is involved.
		WCMFilter filter = new WCMFilter("", "IsSubscribe=1", "");
		filter.mergeWith(wcmFilter);
		return m_oSiteMgr.querySites(nMediaType, filter);
	}

	@Override
	public Channels queryChannelsCanSubscribed(WebSite site, WCMFilter wcmFilter)
			throws Exception {
		WCMFilter filter = new WCMFilter("", "IsSubscribe=1", "");
		filter.mergeWith(wcmFilter);
		return m_oSiteMgr.queryChannels(site,filter);
	}

	@Override
	public boolean canSubscribed(BaseChannel oSiteOrChannel) throws Exception {
		// A missing IsSubscribe property counts as not subscribable.
		return oSiteOrChannel.getPropertyAsBoolean("IsSubscribe", false);
	}

	@Override
	public boolean setSubscribed(BaseChannel oSiteOrChannel, boolean bSubScribed)
			throws Exception {
		oSiteOrChannel.setProperty("IsSubscribe",bSubScribed);
		// Setting the same value leaves the property unchanged, e.g. switching on an already
		// subscribable channel, so false is returned without saving.
		if (!oSiteOrChannel.isChangeProperty("IsSubscribe")) {
			return false;
		}
		// Saved as the login user from ContextHelper, not a passed-in user.
		oSiteOrChannel.update(ContextHelper.getLoginUser());
		return true;
	}

	@Override
	public CMSBaseObjs querySubscribeDocuments(BaseChannel baseChannel,
			User loginUser, MediaTypeEnum mediaTypeEnum, WCMFilter filter)
			throws Exception {
		// Every branch below queries with status YIQIANFA, so only documents in that status are
		// returned.
		CMSBaseObjs documents = null;
		// A null baseChannel combines individually subscribed channels of the media type with
		// every channel of each subscribed site.
		if (baseChannel==null) {
			//获取得到订阅的站点下全部栏目
			Channels subscribeChannels = getSubscribeChannels(mediaTypeEnum.value);
			WebSites webSites = getSubscribeWebsites(mediaTypeEnum.value);
			// Skipped when no site is subscribed, since the IN list would then have no entries.
			if(!webSites.isEmpty()){
				Channels channels = getAllChannelsByWebsites(webSites);
				subscribeChannels.addElements(channels);
			}
			documents = iMetaViewDataMgr.queryDatas(subscribeChannels,filter,DocumentConstants.DocStatusEnum.YIQIANFA.value);
		}else{
			if (baseChannel.isSite()) {
				//查看是否已经订阅整个站点
				int subId = m_oWCMSubscribeMgr.findSubscribeId(loginUser,baseChannel);
				// A positive id means the user subscribed to the site itself, so all its documents
				// qualify; otherwise only its subscribed channels are searched.
				if (subId>0) {
					//整个站点的文档
					documents = iMetaViewDataMgr.queryDatas(baseChannel, filter, DocumentConstants.DocStatusEnum.YIQIANFA.value);
				}else{
					//已订阅的栏目下的文档
					Channels channels = getSubscribeChannelsBySite(baseChannel.getId());
					documents = iMetaViewDataMgr.queryDatas(channels,filter,DocumentConstants.DocStatusEnum.YIQIANFA.value);
				}
			}else {
				//栏目下的文档
				documents = iMetaViewDataMgr.queryDatas(baseChannel,filter,DocumentConstants.DocStatusEnum.YIQIANFA.value);
			}
		}
		return documents;
	}

	/**
	 * 根据站点获取站点下所有的栏目
	 * @param webSites
	 * @return
	 * @throws WCMException
	 */
	private Channels getAllChannelsByWebsites(WebSites webSites) throws WCMException {
		WCMFilter chnlFilter = new WCMFilter("","","");
		StringBuilder sbwhere = new StringBuilder("");
		sbwhere.append(" WCMCHANNEL.SITEID in ( ");
		int nSize = webSites.size();
		// Each non-null site adds one ? and binds its id in the same order, e.g. sites 3 and 7
		// give " WCMCHANNEL.SITEID in ( ?,?," with values 3 and 7.
		for(int i=0;i<nSize;i++){
			WebSite webSite = (WebSite)webSites.getAt(i);
			if(webSite != null){
				sbwhere.append("?,");
				chnlFilter.addSearchValues(webSite.getId());
			}
		}
		// Drops the trailing comma, so the example ends as "in ( ?,?)".
		sbwhere.setLength(sbwhere.length() - 1);
		sbwhere.append(")");
		chnlFilter.setWhere(sbwhere.toString());
		return Channels.openWCMObjs(ContextHelper.getLoginUser(),chnlFilter);
	}

	/**
	 * 获取订阅的站点
	 * @param mediaType
	 * @return
	 * @throws Exception
	 */
	private WebSites getSubscribeWebsites(int mediaType) throws Exception {
	    User user = ContextHelper.getLoginUser();
		WCMFilter wcmFilter = m_oWCMSubscribeMgr.makeQueryBaseObjFilter(user, WebSite.class);
		// Same parenthesised pattern as the channel queries, qualified with WCMWEBSITE; the site
		// manager applies the media type.
		wcmFilter.setWhere("("+wcmFilter.getWhere()+") and WCMWEBSITE.IsSubscribe=1");
		return m_oSiteMgr.querySites(mediaType,wcmFilter);
	}

	/**
	 * 获取我的订阅的栏目(在指定的站点及提取订阅好的栏目)
	 * @param siteId
	 * @return
	 * @throws Exception
	 */
	private Channels getSubscribeChannelsBySite(int siteId) throws Exception {
		User user = ContextHelper.getLoginUser();
		// Joins each channel to its site so the site id can be bound as a parameter;
		// querySubscribeChannels adds the user and IsSubscribe conditions.
		WCMFilter Filter = new WCMFilter("WCMWEBSITE", " WCMWEBSITE.SITEID = WCMCHANNEL.SITEID AND WCMWEBSITE.SITEID = ? ", "");
        Filter.addSearchValues(siteId);
		return this.querySubscribeChannels(user,Filter);
	}

	@Override
	public Channels querySubscribeChannels(User user, WCMFilter wcmFilter)
			throws Exception {
        WCMFilter filter = m_oWCMSubscribeMgr.makeQueryBaseObjFilter(user, Channel.class);
        // Qualified with WCMCHANNEL because callers merge in filters that join WCMWEBSITE, which
        // has its own IsSubscribe column. Unlike the site overload, no site is passed, so all
        // sites are searched.
        filter.setWhere("("+filter.getWhere()+") and WCMCHANNEL.IsSubscribe=1");
        filter.mergeWith(wcmFilter);
        return m_oSiteMgr.queryChannels(filter);
	}

	@Override
	public boolean setSubscribeChannels(User user, Channels oSubscribeChannels,int mediaType)
			throws Exception {
		// An empty set unsubscribes every currently subscribed channel of the media type, logging
		// each removal.
		if (oSubscribeChannels.isEmpty()) {
			Channels subscribeChannels = getSubscribeChannels(mediaType);
			Channel channel;
			for(int i=0;i<subscribeChannels.size();i++){
				channel = (Channel) subscribeChannels.getAt(i);
				removeSubscribeChannel(user,channel);
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "取消订阅栏目", "取消了订阅栏目["+channel.getDesc()+"][栏目ID="+channel.getId()+"]"	, channel.queryChnlNav());
			}
			return true;
		}else{
			// Without this media-type join, subscriptions in other media types would be missing
			// from the requested set and dropped by the second loop.
			WCMFilter mediaTypeFilter = new WCMFilter("WCMWEBSITE","WCMWEBSITE.SITEID = WCMCHANNEL.SITEID AND WCMWEBSITE.MEDIATYPE = ?","");
			mediaTypeFilter.addSearchValues(mediaType);
			Channels oSubsciredChannels = this.querySubscribeChannels(user,mediaTypeFilter);
			int nSize = oSubscribeChannels.size();
			Channel channel;
			// Two passes reconcile the sets with indexOf: e.g. subscribed {A,B} and requested
			// {B,C} adds C here and removes A below, leaving B untouched.
			for(int i=0;i<nSize;i++){
				channel = (Channel)oSubscribeChannels.getAt(i);
				if(channel != null){
					if(oSubsciredChannels.indexOf(channel)<0){
						addSubscribeChannel(user,channel);
						SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "订阅栏目", "订阅了栏目["+channel.getDesc()+"][栏目ID="+channel.getId()+"]"	, channel.queryChnlNav());
					}
				}
			}
			
			// Iterates the list fetched before the additions, so channels just added are not
			// reconsidered.
			nSize = oSubsciredChannels.size();
			for(int i=0;i<nSize;i++){
				channel = (Channel)oSubsciredChannels.getAt(i);
				if(channel != null){
					if(oSubscribeChannels.indexOf(channel)<0){
						removeSubscribeChannel(user,channel);
						SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "取消订阅栏目", "取消了订阅栏目["+channel.getDesc()+"][栏目ID="+channel.getId()+"]"	, channel.queryChnlNav());
					}
				}
			}
			return true;
		}
	}

	/**
	 * The login user's subscribed channels for one media type, used by the unsubscribe-all path
	 * and the document query.
	 */
	private Channels getSubscribeChannels(int mediaType) throws Exception {
	    User user = ContextHelper.getLoginUser();
		WCMFilter Filter = new WCMFilter("WCMWEBSITE","WCMWEBSITE.SITEID = WCMCHANNEL.SITEID AND MEDIATYPE = ?","");
        Filter.addSearchValues(mediaType);
		return this.querySubscribeChannels(user,Filter);
	}

}
