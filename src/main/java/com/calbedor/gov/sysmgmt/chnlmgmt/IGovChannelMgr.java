/*
 * Declares the channel-management operations of the government module. These are several queries
 * returning Channels collections, a visibility check and a pruning call that take a User, and
 * action-based filtering that returns Reports. There are also saves that copy remote-channel
 * properties, MetaView fields or site templates onto a Channel. Only signatures are defined here,
 * and each method may throw WCMException.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;

public interface IGovChannelMgr
{
    public Channels queryChannelsByChnlDesc(WCMFilter _WCMFilterWCMFilter , Classification _ClassificationClassification , String _sKeyWord) throws WCMException;

    /**
     * Returns nothing, so a caller gets no result value from this call, only a possible
     * WCMException.
     */
    public void removeNotVisible(User _User, BaseObjs _BaseObjs) throws WCMException;
    /**
     * Unlike removeNotVisible, this call returns Reports, so callers get a record of the outcome
     * for the given Channels and action type.
     */
    public Reports removeNotAllowPushAndDsb(Channels _Channels ,ChnlDocActionTypeEnum _ChnlDocActionTypeEnum) throws WCMException;
    
	public Channels queryChannelIdsByNameOrDesc(String _sKeyWord, int _nSiteID) throws WCMException;
	
	public Channels querychannelsByWebSite(WebSite _WebSite) throws WCMException;
	
	public Channels querychannelsByDatePath(Channel _Channel, String _sDatePath, int _nByChnlorVersion, int nVNSource) throws WCMException;
	
	/**
	 * Takes a BaseChannel, the type that also covers sites through isSite, so a site can be
	 * checked as well as a channel.
	 */
	public boolean isVisible(User _User, BaseChannel _baseChannel) throws WCMException;
	
	/**
	 * 功能：保存remote栏目的一些属性到栏目
	 * @param _oSubChannel
	 * @return
	 * @throws WCMException 
	 */
	public Channel saveChannel(Channel _oSubChannel) throws WCMException;
	
	/**
	 * 功能： 从源站点同步模板到目标站点，并且将源站点栏目的模板关联复制到目标栏目
	 * @param _oSubChannel
	 * @param nSrcWebSiteId
	 * @param nTemplateId
	 * @return
	 * @throws WCMException
	 */
	public Channel synChnlTemplatefromSite(Channel _oSubChannel, int nSrcWebSiteId, int nTemplateId) throws WCMException;
	
	/**
	 * 功能：保存meta视图字段内容到新建远程栏目
	 * @param _oSubChannel
	 * @param _oMetaView
	 * @return
	 * @throws WCMException 
	 */
	public Channel saveChannelWithView(Channel _oSubChannel, MetaView _oMetaView) throws WCMException;

	/**
	 * @Title: getSameNameChannels 
	 * @Description: 从权限中获取当前用户有权限的同名栏目 
	 * @param _ActionTypeEnum
	 * @return Channels
	 * @throws WCMException
	 */
	public Channels getSameNameChannels(ChnlDocActionTypeEnum _ActionTypeEnum) throws WCMException;

}
