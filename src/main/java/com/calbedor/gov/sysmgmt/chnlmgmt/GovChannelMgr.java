/*
 * Queries, filters, validates and saves WCM channels for the government module. Query methods
 * build a WCMFilter on WCMCHANNEL and add positional values in the same order as their ?
 * placeholders, then open Channels. The removal methods prune a passed-in collection in place,
 * walking it from the end. Saving runs validChannelAttribute first, so a push or distribute flag
 * that the site or an ancestor channel forbids throws BizError before channelMgr.save. After the
 * save it attaches a meta view and then writes the publish configuration through IGovPulishMgr.
 * Each instance looks up its collaborators by id from DreamFactory when it is constructed.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Classification;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;
import com.calbedor.support.I18NMessageProperties;

public class GovChannelMgr implements IGovChannelMgr
{
	/**
	 * Consulted by isVisible only as the last step, after no host of the object has granted a
	 * right through oAuthServer.
	 */
	private IObjectMemberMgr m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");

	private ChannelMgr channelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");

	private IMetaViewEmployerMgr metaViewEmployerMgr =  (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	
	private IGovPulishMgr iGovPulishMgr = (IGovPulishMgr) DreamFactory
			.createObjectById("IGovPulishMgr");

	private TemplateEmployMgr templateEmployMgr = (TemplateEmployMgr) DreamFactory.createObjectById("TemplateEmployMgr");

	private IAuthServer oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

	public GovChannelMgr()
	{
	}

	public Channels queryChannelsByChnlDesc(WCMFilter wcmFilter,Classification classification, String chnlDesc) throws WCMException
	{
		WCMFilter filter = new WCMFilter("WCMCHANNEL", "", "");
		// 准备查询语句
		StringBuilder sWhere = new StringBuilder(" CHNLDESC = ? AND STATUS = ?");
		// 准备参数
		filter.addSearchValues(chnlDesc);
		filter.addSearchValues(0);
		
		// With a classification, a channel is kept only if its site has a WCMCLASSIFICATIONOBJ row
		// for that classification with OBJTYPE 103. The two extra values come after chnlDesc and 0
		// so that they line up with the placeholders in order.
		if(classification != null){
			sWhere.append(" AND EXISTS(SELECT 1 FROM WCMCLASSIFICATIONOBJ "
					+ " WHERE WCMCLASSIFICATIONOBJ.CLASSIFICATIONID = ? "
					+ "AND WCMCLASSIFICATIONOBJ.OBJTYPE = ?" +
							" AND  WCMCLASSIFICATIONOBJ.OBJID = WCMCHANNEL.SITEID )"); 
			filter.addSearchValues(classification.getId());
			filter.addSearchValues(103);
		}
		
		filter.setWhere(sWhere.toString());
		// The caller's filter is merged only after this method's own where clause and values are
		// in place.
		filter.mergeWith(wcmFilter);
		// 执行查询
		return Channels.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}

	/**
	 * 去除当前用户未授权能看到的栏目或者站点
	 * @throws WCMException 
	 */
	public void removeNotVisible(User loginUser, BaseObjs oChannelOrSites) throws WCMException
	{
		// Administrators see everything, so the collection is left untouched.
		if (loginUser.isAdministrator())
		{
			return;
		}
		// Walking from the end keeps the indexes still to be visited valid after removeAt shifts
		// later items. Every element is cast to BaseChannel.
		for (int i = oChannelOrSites.size() - 1; i >= 0; i--)
		{
			BaseChannel oChannelOrSite = (BaseChannel) oChannelOrSites.getAt(i);
			if (!isVisible(loginUser, oChannelOrSite))
			{
				oChannelOrSites.removeAt(i, false);
			}
		}
	}
	
	/**
	 * 判断是否有权限（投稿和分发权），去除无权限栏目并记录到报告中
	 * 
	 */
	public Reports removeNotAllowPushAndDsb(Channels channels,  ChnlDocActionTypeEnum actionType) throws WCMException
	{
		Reports reports = new Reports("");
		// 数据库查询记录id的数组
		int[] arrIds =  new int[channels.size()];
		
		// arrIds keeps the original size and positions, so a slot stays 0 when its channel is null
		// or removed. Iterating backwards means removeAt never shifts a lower index that is still
		// to be read. Example: ids 11, 12, 13 with 12 not pushable and action PUSH give result ids
		// [11, 0, 13] and channels [11, 13].
		for (int i = channels.size()-1; i>=0;i--)
		{
			Channel channel = (Channel) channels.getAt(i);
			// A null entry only adds a failure carrying the id stored at that index; it stays in
			// channels.
			if (channel==null)
			{
				reports.addFailedReport(I18NMessageProperties.get("GovChannelMgr.fail.find.channel",channels.getIdAt(i)),null);
				continue;
			}
			int isPushable = channel.getIsPushable(); 
			int isDistributable = channel.getIsDistributable();
			// PUSH checks only the pushable flag and DISTRIBUTE only the distributable flag. Any
			// other action type falls through to the else branch and records the id.
			if ((ChnlDocActionTypeEnum.PUSH.matches(actionType.value) && isPushable == 0))
			{
				reports.addFailedReport(I18NMessageProperties.get("GovChannelMgr.no.right.push.channel"),null);
				channels.removeAt(i, false);
				
			}
			else if ((ChnlDocActionTypeEnum.DISTRIBUTE.matches(actionType.value) && isDistributable ==0))
			{
				reports.addFailedReport(I18NMessageProperties.get("GovChannelMgr.no.right.distribute.channel"),null);
				channels.removeAt(i, false);
			}
			else
			{
				// 处理操作
				arrIds[i] = channel.getId();
			}
		}
		reports.setResultIds(arrIds);
		return reports;
		
	}

	/**
	 * 
	 * 根据栏目描述模糊检索
	 */
	public Channels queryChannelIdsByNameOrDesc(String nameOrDesc, int siteId) throws WCMException
	{
		// Only CHNLDESC is matched, as a substring: "news" becomes the pattern %news%. Any % or _
		// inside nameOrDesc also acts as a LIKE wildcard.
		WCMFilter filter = new WCMFilter("WCMCHANNEL", "", "");
		// 准备查询语句
		StringBuilder stringBuffer = new StringBuilder("(CHNLDESC like ?) AND STATUS = ? ");
		// 准备参数
		filter.addSearchValues("%" + nameOrDesc + "%");
		filter.addSearchValues(0);
		// 根据站点ID查询
        if (siteId != 0)
        {
        	// A siteId of 0 skips this restriction, so channels of every site are searched.
        	stringBuffer.append(" AND SITEID = ? ");
            filter.addSearchValues(siteId);
        }
		filter.setWhere(stringBuffer.toString());
		// 执行查询
		return Channels.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}
	
	/**
	 * 
	 * 查询站点下的所有栏目
	 */
	public Channels querychannelsByWebSite(WebSite webSite)
			throws WCMException {
		// Returns every channel of the site whatever its STATUS; openWCMObjs gets null here
		// instead of the login user.
		WCMFilter wcmFilter = new WCMFilter("WCMCHANNEL", " SITEID = ? ", "");
		wcmFilter.addSearchValues(webSite.getId());
		return Channels.openWCMObjs(null, wcmFilter);
		
	}
	
	/**
	 * 
	 * 根据栏目路径得到栏目
	 */
	public Channels querychannelsByDatePath(Channel channel,String dataPath,  
			int siteId, int parentId) throws WCMException {
		// Finds other channels under the same site and parent whose folder publish config with
		// FolderType 101 has the given DataPath. ChannelId<>? keeps the channel itself out of the
		// result.
		WCMFilter wcmFilter = new WCMFilter("WCMCHANNEL", " SiteId=? and ParentId=? and ChannelId<>? and exists(select FolderId from WCMFolderPublishConfig where FolderType= ? and WCMFolderPublishConfig.FolderId=WCMChannel.ChannelId and DataPath=? ) " , "", "ChannelId");
		wcmFilter.addSearchValues(siteId);
		// Without a channel, the parentId argument supplies the parent. With a channel, the
		// channel's own parent id is used and parentId is ignored.
		if(channel == null){
			wcmFilter.addSearchValues(parentId);
			// 栏目不存在时排除的栏目id为0
			wcmFilter.addSearchValues(0);
		}
		else{
			wcmFilter.addSearchValues(channel.getParentId());
			wcmFilter.addSearchValues(channel.getId());
		}
		wcmFilter.addSearchValues(101);
		wcmFilter.addSearchValues(dataPath);
		return Channels.openWCMObjs(null, wcmFilter);
	}
	
	/**
	 * 判断栏目或站点对当前用户是否可见。
	 */
	public boolean isVisible(User loginUser, BaseChannel oChannelOrSite) throws WCMException
	{
		if(loginUser.isAdministrator())
			return true;
		
		if(oChannelOrSite == null)
			return false;
		// The object's own right is never asked of oAuthServer. The loop starts at its host and
		// climbs, returning true at the first host the user has a right on; for example, a right
		// on a channel's site makes the channel visible. If no host grants one, the answer comes
		// from the object-member visibility of the object itself.
		BaseChannel host = oChannelOrSite.getHost();
		while(host != null){
			if(oAuthServer.hasRight(loginUser, host)){
				return true;
			}else{
				host = host.getHost();
			}
		}
		// A null object has already been rejected before getHost was called.
		return oChannelOrSite != null && this.m_oObjectMemberMgr.isVisible(loginUser, oChannelOrSite.getWCMType(), oChannelOrSite.getId());
	}
	
	/**
	 * 保存栏目
	 */
	public Channel saveChannel(Channel channel) throws WCMException
	{
		// With a null view, saveChannelWithView falls back to the view of the channel's host.
		return saveChannelWithView(channel, null);
	}
	
	/**
	 * 保存栏目,保存视图.
	 */
	public Channel saveChannelWithView(Channel channel, MetaView metaView) throws WCMException{
		//专门为投稿或分发进行是否有权限进行判断
		validChannelAttribute(channel);
		//保存栏目
		this.channelMgr.save(channel);
		//如果视图不为空，设置栏目的视图
		if(metaView != null){
			this.metaViewEmployerMgr.setViewOfEmployer(channel, metaView);
		}else {
			// With no view given, the channel takes the view its host employs; when the host has
			// none, no view is set here.
			BaseChannel baseChannel = channel.getHost();
			//获取上级的视图
			MetaView defaultMetaView = this.metaViewEmployerMgr.getViewOfEmployer(baseChannel);
			//如果存在默认的视图，则将默认的视图设置到栏目上
			if(defaultMetaView != null){
				this.metaViewEmployerMgr.setViewOfEmployer(channel, defaultMetaView);
			}
		}
		//保存发布配置
		iGovPulishMgr.savePublishConfig(channel);
		//返回保存的栏目
		return channel;
	}
	
	/**
	 * 查找栏目名称一致的栏目
	 * @param chnlDocActionTypeEnum 投稿或者分发
	 * @throws WCMException 异常
	 */
	public Channels getSameNameChannels(ChnlDocActionTypeEnum chnlDocActionTypeEnum) throws WCMException{
		// Selects channels whose CHNLDESC occurs more than once among pushable channels, or among
		// distributable ones for any non-PUSH action. The outer condition tests only the
		// description. Example: three channels named News, two of them pushable, give a count of 2
		// for PUSH, so all three are returned, including the one that is not pushable.
		WCMFilter wcmFilter = new WCMFilter("WCMCHANNEL", "", "", "CHANNELID");
		StringBuilder sb = new StringBuilder("wcmchannel.CHNLDESC IN (SELECT w.CHNLDESC FROM wcmchannel w WHERE ");
		if(ChnlDocActionTypeEnum.PUSH.matches(chnlDocActionTypeEnum.value)){
			sb.append("w.ISPUSHABLE > 0 ");
		} else{
			sb.append("w.ISDISTRIBUTABLE > 0 ");
		}
		sb.append(" GROUP BY w.CHNLDESC HAVING count(1) > 1 )");
		wcmFilter.setWhere(sb.toString());
		 return Channels.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
		
	}
	
	/**
	 * 添加修改栏目的可投稿和可分发属性时验证
	 * @param channel 栏目
	 * @throws WCMException 异常
	 */
	private void validChannelAttribute(Channel channel) throws WCMException{
		// In add mode the flags come from the channel's current values; when editing,
		// getNewPropertyAsInt reads the incoming value with 0 as the default. Only a value of
		// exactly 1 triggers a check, so clearing a flag is never blocked.
		int isPushable = 0,  isDistributable = 0;
		if (channel.isAddMode()) {			
			isPushable = channel.getIsPushable(); 
			isDistributable = channel.getIsDistributable();
		} else {
			isPushable = channel.getNewPropertyAsInt("ISPUSHABLE", 0);
			isDistributable = channel.getNewPropertyAsInt("ISDISTRIBUTABLE", 0);
		}
		if (isPushable == 1) {
			this.isCanPush(channel);
		}
		if (isDistributable == 1) {
			this.isCanDistribute(channel);
		}		
	}
	
	/**
	 * Passes only when the site's ISDISTRIBUTABLE is non-zero and every ancestor reached through
	 * getParent has a non-zero distributable flag; the channel's own flag is not consulted. The
	 * first ancestor at 0 ends the walk and throws the same BizError as the site check. Example:
	 * site 1, grandparent 1, parent 0 throws.
	 */
	private void isCanDistribute(Channel channel) throws WCMException{
		WebSite webSite = channel.getSite();
		if (webSite.getPropertyAsInt("ISDISTRIBUTABLE", 0) == 0) {
			throw new BizError(I18NMessageProperties.get("GovChannelMgr.no.right.distributeed.channel"));
		}
		Channel chnl = channel.getParent();
		boolean flag = false;
		while (chnl != null) {
			if (chnl.getIsDistributable() == 0 ) {
				flag = true;
				break;
			}
			chnl = chnl.getParent();
		}
		if (flag) {
			throw new BizError(I18NMessageProperties.get("GovChannelMgr.no.right.distributeed.channel"));
		}
	}
	
	/**
	 * Applies the same rules as isCanDistribute to the pushable flags of the site and the ancestor
	 * channels.
	 */
	private void isCanPush(Channel channel) throws WCMException{
		WebSite webSite = channel.getSite();
		if (webSite.getPropertyAsInt("ISPUSHABLE", 0) == 0) {
			throw new BizError(I18NMessageProperties.get("GovChannelMgr.no.right.pushed.channel"));
		}
		Channel chnl = channel.getParent();
		boolean flag = false;
		while (chnl != null) {
			if (chnl.getIsPushable() == 0 ) {
				flag = true;
				break;
			}
			chnl = chnl.getParent();
		}
		if (flag) {
			throw new BizError(I18NMessageProperties.get("GovChannelMgr.no.right.pushed.channel"));
		}
	}

	/**
	 * A template id of 0 means use the site's template. The outline comes from the site's
	 * channel-outline template, and the detail comes from the detail template that
	 * TemplateEmployMgr holds for the site, or 0 when there is none. Only properties are set; the
	 * channel is not saved here.
	 */
	@Override
	public Channel synChnlTemplatefromSite(Channel channel, int outlineTemplateId, int detailtemplateId)
			throws WCMException {
		WebSite webSite = channel.getSite();
		Template template = null;
		if (outlineTemplateId == 0) {
			channel.setProperty("CHNLOUTLINETEMP", webSite.getChnlOutlineTemp());
		}else{
			channel.setProperty("CHNLOUTLINETEMP", outlineTemplateId);
		}
		if (detailtemplateId == 0) {
			template = templateEmployMgr.getDetailTemplate(webSite.getWCMType(),webSite.getId());
			channel.setProperty("CHNLDETAILTEMP", template == null ? 0L : template.getId());
		}else{
			channel.setProperty("CHNLDETAILTEMP", detailtemplateId);
		}
		return channel;
	}

	
}
