/*
 * Looks up websites and channels for the editor center and gathers a site's or channel's
 * publishing settings into one flat map. It also saves sites, including WeChat sites. Query
 * methods build a parameterized where-clause, add one search value per placeholder in the same
 * order, merge in the caller's WCMFilter last and open a WebSites or Channels collection. The
 * shorter overloads pass a single status of 0 into the full overloads. findExtByBaseChannel reads
 * publish-status config, an extension attribute, publish and withdraw schedules, template employs,
 * pushable groups and the "&"-separated attribute string into that map. The save methods call
 * ChannelMgr.save first, give a new site default templates and update it, and always save the
 * publish config last.
 */
package com.calbedor.gov.editorcenter.site;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.job.Schedules;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploy;
import com.calbedor.components.common.publish.persistent.template.TemplateEmploys;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.components.wcm.publish.WCMPubStatusConfigs;
import com.calbedor.components.wcm.publish.domain.job.PublishJobWorker;
import com.calbedor.components.wcm.publish.domain.job.WithDrawJobWorker;
import com.calbedor.gov.common.GovCommonConstants;
import com.calbedor.gov.common.IGovExtAttributeMgr;
import com.calbedor.gov.common.persistent.ExtAttribute;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovCopyableGroupMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovPulishMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroup;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroups;
import com.calbedor.gov.sysmgmt.templatemgmt.GovTemplateMgr;
import com.calbedor.gov.sysmgmt.templatemgmt.enums.TempTypeEnum;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 描述: 站点、栏目查询管理
 * 类名：SiteMgr
 */
public class SiteMgr implements ISiteMgr{

	private static Logger logger = Logger.getLogger(SiteMgr.class);
	
	/**
	 * Only compared against a channel's ChnlProperty to derive ONLYMANAGER; the YES/NO pair below
	 * is what findExtByBaseChannel writes under UNPUBSCHEDULE.
	 */
	private static final int UNPUBSCHEDULE_STATUS_DBVALUE = 0x00000004;
	private static final int UNPUBSCHEDULE_STATUS_YES = 0x00000001;
	private static final int UNPUBSCHEDULE_STATUS_NO = 0x00000000;
	
	/**
	 * transferTime pads any value below this with a leading zero, giving two-digit hours and
	 * minutes.
	 */
	private static final int CRITICAL_POINT = 10;
	
	/**
	 * Written for ISPUSHABLE or ISDISTRIBUTABLE when the property is null.
	 */
	private static final String ZERO = "0";
	
	/**
	 * Each manager is looked up by id from DreamFactory when a SiteMgr is constructed and kept for
	 * the life of the instance.
	 */
	private IGovCopyableGroupMgr oGovCopyableGroupMgr = (IGovCopyableGroupMgr)DreamFactory.createObjectById("IGovCopyableGroupMgr");
	private IGovExtAttributeMgr govExtAttributeMgr = (IGovExtAttributeMgr)DreamFactory.createObjectById("IGovExtAttributeMgr");
	private GovTemplateMgr govTemplateMgr = (GovTemplateMgr) DreamFactory.createObjectById("GovTemplateMgr");
	private ChannelMgr channelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
	private IGovPulishMgr iGovPulishMgr = (IGovPulishMgr) DreamFactory.createObjectById("IGovPulishMgr");
	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#querySites(int, com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	public WebSites querySites(int _nMediaType, WCMFilter _filter) throws Exception {
		// Passes a status array of {0}, so only sites with status 0 are returned unless a caller
		// uses the overload with explicit statuses.
		return querySites(_nMediaType,_filter,new int[]{0});
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#querySites(int, com.calbedor.infra.persistent.WCMFilter, int[])
	 */
	@Override
	public WebSites querySites(int _nMediaType, WCMFilter _filter, int... _pStatusIds) throws Exception {
		// Classification id 0 skips the classification join, because querySites adds it only for
		// ids above zero.
		return querySites(0, _nMediaType,_filter,_pStatusIds);
	}

	@Override
	public WebSites querySites(int classificationId, int _nMediaType, WCMFilter _filter, int... _pStatusIds)
			throws Exception {
		// Any media type for which MediaTypeEnum gives an empty description is rejected before a
		// query is built.
		String sMediaDesc = MediaTypeEnum.getMediaTypeDesc(_nMediaType);
		if (CMyString.isEmpty(sMediaDesc)) {
			throw new ParameterError("指定的渠道类型不对！[MediaType="+ _nMediaType +"]");
		}
		WCMFilter filter = new WCMFilter("WCMWEBSITE", null, "WCMWEBSITE.SiteOrder asc");
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("WCMWEBSITE.MediaType=?");
		//构建查询参数
		filter.addSearchValues(_nMediaType);
		
		// One "?" is appended per status, with its value added right away, so bound values line up
		// with placeholders. Example: media type 1 with statuses {0,1} gives
		// "WCMWEBSITE.MediaType=? and WCMWEBSITE.Status in(?,?)" bound to 1, 0, 1.
		if (_pStatusIds != null && _pStatusIds.length > 0) {
			sbWhere.append(" and WCMWEBSITE.Status in(");
			for (int nStatus : _pStatusIds) {
				sbWhere.append("?,");
				filter.addSearchValues(nStatus);
			}
			// Drops the trailing comma left by the loop before the closing parenthesis.
			sbWhere.setLength(sbWhere.length() - 1);
			sbWhere.append(")");
		}
		filter.setWhere(sbWhere.toString());
		
		// A positive classification id adds a WCMCLASSIFICATION filter for that id and a
		// WCMCLASSIFICATIONOBJ filter binding object type 103 to each site id. The site filter and
		// the caller's filter are then merged into it in that order, and the combined filter is
		// opened.
		if(classificationId > 0){
			WCMFilter classificationFilter = new WCMFilter("WCMCLASSIFICATION", "WCMCLASSIFICATION.CLASSIFICATIONID = ?", "");
			classificationFilter.addSearchValues(classificationId);	
			
			WCMFilter classificationObjFilter = new WCMFilter("WCMCLASSIFICATIONOBJ", 
					"WCMCLASSIFICATION.CLASSIFICATIONID = WCMCLASSIFICATIONOBJ.CLASSIFICATIONID AND "
						+ "WCMCLASSIFICATIONOBJ.OBJTYPE = ? AND WCMCLASSIFICATIONOBJ.OBJID = WCMWEBSITE.SITEID", "");
			classificationObjFilter.addSearchValues(103);
			
			classificationFilter.mergeWith(classificationObjFilter);
			classificationFilter.mergeWith(filter);
			classificationFilter.mergeWith(_filter);
			
			return WebSites.openWCMObjs(null,classificationFilter);
		}
		filter.mergeWith(_filter);
		return WebSites.openWCMObjs(null,filter);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryChildrenChannels(com.calbedor.components.wcm.content.persistent.BaseChannel, com.calbedor.infra.persistent.WCMFilter, int[])
	 */
	@Override
	public Channels queryChildrenChannels(BaseChannel _parent, WCMFilter _filter, int... _pStatusIds) throws Exception {
		if (_parent == null) {
			throw new ParameterError("没有指定站点或者栏目！");
		}
		// The table name is left empty, and children come back in ascending ChnlOrder.
		WCMFilter filter = new WCMFilter("", null, "ChnlOrder asc");
		StringBuffer sbWhere = new StringBuffer();
		// For a site parent, channels are matched by SiteId, and a first status of 0 also adds
		// ParentId=0 so only top-level channels return. For a channel parent they are matched by
		// ParentId. Either way the single "?" is bound to the parent's id just below.
		if (_parent instanceof WebSite) {
			sbWhere.append("SiteId=?");
			// 添加过滤[增加查询父节点为0，否则不查询0状态]
			if (_pStatusIds[0] == 0) {
				sbWhere.append(" and ParentId=0");
			}
		} else {
			sbWhere.append("ParentId=?");
		}
		filter.addSearchValues(_parent.getId());
		
		if (_pStatusIds != null && _pStatusIds.length > 0) {
			sbWhere.append(" and Status in(");
			for (int nStatus : _pStatusIds) {
				sbWhere.append("?,");
				filter.addSearchValues(nStatus);
			}
			
			sbWhere.setLength(sbWhere.length() - 1);
			sbWhere.append(")");
		}
		filter.setWhere(sbWhere.toString());
		filter.mergeWith(_filter);
		return Channels.openWCMObjs(null, filter);
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryChildrenChannels(com.calbedor.components.wcm.content.persistent.BaseChannel, com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	public Channels queryChildrenChannels(BaseChannel _parent, WCMFilter _filter) throws Exception {
		// The default status 0 also triggers the ParentId=0 limit for sites, so a site yields only
		// its top-level channels.
		return queryChildrenChannels(_parent, _filter, 0);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryChannels(com.calbedor.components.wcm.content.persistent.WebSite, com.calbedor.infra.persistent.WCMFilter, int[])
	 */
	@Override
	public Channels queryChannels(WebSite _site, WCMFilter _filter, int... _pStatusIds) throws Exception {
		// Matches every channel of the site at any depth by SiteId alone, in descending ChnlOrder.
		WCMFilter filter = new WCMFilter("", null, "ChnlOrder desc");
		StringBuffer sbWhere = new StringBuffer();
		sbWhere.append("SiteId=?");
		filter.addSearchValues(_site.getId());
		
		if (_pStatusIds != null && _pStatusIds.length > 0) {
			sbWhere.append(" and Status in(");
			for (int nStatus : _pStatusIds) {
				sbWhere.append("?,");
				filter.addSearchValues(nStatus);
			}
			sbWhere.setLength(sbWhere.length() - 1);
			sbWhere.append(")");
		}
		filter.setWhere(sbWhere.toString());
		
		filter.mergeWith(_filter);
		return Channels.openWCMObjs(null, filter);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryChannels(com.calbedor.components.wcm.content.persistent.WebSite, com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	public Channels queryChannels(WebSite _site, WCMFilter _filter) throws Exception {
		return queryChannels(_site, _filter, 0);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryChannels(com.calbedor.infra.persistent.WCMFilter)
	 */
	@Override
	public Channels queryChannels(WCMFilter _filter) throws Exception {
		// Returns status-0 channels across all sites, narrowed only by whatever the caller's
		// filter adds.
		WCMFilter filter = new WCMFilter("", "WCMCHANNEL.Status =?", "ChnlOrder desc");
		filter.addSearchValues(0);
		filter.mergeWith(_filter);
		return Channels.openWCMObjs(null, filter);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryAllChildren(com.calbedor.components.wcm.content.persistent.Channel, int[])
	 */
	@Override
	public Channels queryAllChildren(Channel _parent, int... _pStatusIds) throws Exception {
		// Collects descendants depth-first into one flat Channels list; the parent itself is not
		// included.
		Channels children = new Channels(null);
		putChildren(_parent, children, _pStatusIds);
		return children;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#queryAllChildren(com.calbedor.components.wcm.content.persistent.Channel)
	 */
	@Override
	public Channels queryAllChildren(Channel _parent) throws Exception {
		return queryAllChildren(_parent, 0);
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.gov.editorcenter.site.ISiteMgr#findExtByBaseChannel(com.calbedor.components.wcm.content.persistent.BaseChannel)
	 */
	@Override
	public Map<String,Object> findExtByBaseChannel(BaseChannel baseChannel) throws CMyException {
		Map<String,Object> resultMap = new HashMap<String,Object>();
		// Sites get publish-status keys and the MPID extension attribute, each an empty string
		// when missing. Channels instead get withdraw-schedule keys and ONLYMANAGER.
		if(baseChannel.isSite()){
			WCMPubStatusConfig wcmPubStatusConfig = findPublishStatusConfig(baseChannel);
			resultMap.put("STATUSESCANDOPUB", wcmPubStatusConfig == null ? "" : wcmPubStatusConfig.getStatusesCanDoPub());
			resultMap.put("STATUSIDAFTERMODIFY", wcmPubStatusConfig == null ? "" : Integer.valueOf(wcmPubStatusConfig.getStatusIdAfterModify()));
			ExtAttribute attribute = govExtAttributeMgr.findExtAttributeByObjAndName(baseChannel, "MPID");
			resultMap.put("MPID", attribute == null ? "" : attribute.getAttributeValue());
		}else{
			Schedule schedule = findSchedule(baseChannel,true);
			if(schedule != null){
				resultMap.put("UNPUBSCHEDULE", UNPUBSCHEDULE_STATUS_YES);
				resultMap.put("SCHID", schedule.getId());
				resultMap.put("UNPUBTIME", schedule.getExeTime());
			}else{
				resultMap.put("UNPUBSCHEDULE", UNPUBSCHEDULE_STATUS_NO);
			}
			// ONLYMANAGER is 0 when ChnlProperty equals 4 and 1 otherwise. The cast assumes any
			// non-site BaseChannel here is a Channel.
			resultMap.put("ONLYMANAGER", ((Channel)baseChannel).getChnlProperty() == UNPUBSCHEDULE_STATUS_DBVALUE ? 0 : 1);
		}
		// Comma-joined ids of the non-default type-1 template employs, or an empty string.
		resultMap.put("OTHERTEMPLATES", findTemplateEmploy(baseChannel));
		// Reads the publish schedule. Mode 1 adds EXECTIME, mode 2 adds STARTTIME, ENDTIME and
		// INTERVAL, other modes add only RDSCHDMODE, and no schedule gives RDSCHDMODE 0. Example:
		// hour 9, minute 5 becomes "09:05".
		Schedule schedule = findSchedule(baseChannel,false);
		if(schedule != null){
			int model = schedule.getMode();
			resultMap.put("RDSCHDMODE", model);
			if(model == 1){
				resultMap.put("EXECTIME", transferTime(schedule.getExeTime().getHour()) + ":" +  transferTime(schedule.getExeTime().getMinute()));
			}
			if(model == 2){
				resultMap.put("STARTTIME", transferTime(schedule.getStartTime().getHour()) + ":" +  transferTime(schedule.getStartTime().getMinute()));
				resultMap.put("ENDTIME", transferTime(schedule.getEndTime().getHour()) + ":" +  transferTime(schedule.getEndTime().getMinute()));
				resultMap.put("INTERVAL", schedule.getParam());
			}
		}else{
			resultMap.put("RDSCHDMODE", 0);
		}
		String ispushable = "ISPUSHABLE";
		String isdistributable = "ISDISTRIBUTABLE";
		// A null property becomes "0". Otherwise the property is read again and stored as
		// returned.
		resultMap.put(ispushable, baseChannel.getPropertyAsString(ispushable) == null ? ZERO : baseChannel.getPropertyAsString(ispushable));
		resultMap.put(isdistributable, baseChannel.getPropertyAsString(isdistributable) == null ? ZERO : baseChannel.getPropertyAsString(isdistributable));
		resultMap.put("PUSHABLEGROUPS", getPushableGroups(baseChannel));
 		// Adds PUBLISHLIMIT, PUBSTARTDATE and, for channels, LISTTYPE and FORCESCHEDULEPUB from
 		// the attribute string into the same map.
 		resultMap = doWithAttribute(resultMap,baseChannel);
		return resultMap;
	}

	@Override
	public Template findDetailtempByBaseChannel(BaseChannel obj) throws WCMException{
		// Uses only the first default detail-template employ. The result is null when the channel
		// has none.
		TemplateEmploys templateEmploys = findTemplateEmployByBaseChannel(obj, TempTypeEnum.DETAILTEMPLATE);
		TemplateEmploy templateEmploy = templateEmploys.isEmpty() ? null : (TemplateEmploy) templateEmploys.getAt(0);
		Template template = templateEmploy != null ? Template.findById(templateEmploy.getTemplateId()) : null;
		return template;
	}

	@Override
	public Template findOutlinetempByBaseChannel(BaseChannel obj) throws WCMException {
		// Same lookup as the detail template but with the outline template type.
		TemplateEmploys templateEmploys = findTemplateEmployByBaseChannel(obj, TempTypeEnum.OUTLINETEMPLATE);
		TemplateEmploy templateEmploy = templateEmploys.isEmpty() ? null : (TemplateEmploy) templateEmploys.getAt(0);
		Template template = templateEmploy != null ? Template.findById(templateEmploy.getTemplateId()) : null;
		return template;
	}

	@Override
	public WebSites querySitesByDatePath(WebSite webSite, String dataPath) throws WCMException {
		// Finds other sites whose folder publish config, with FolderType 103, has the same
		// DataPath. A null site or one in add mode binds 0 in place of an id for the SiteId<>
		// test.
		WCMFilter existFilter = new WCMFilter("WCMWEBSITE", "SiteId<>? and exists( select FolderId from  WCMFolderPublishConfig where FolderType = ? and FolderId = WCMWebSite.SiteId and DataPath = ?)", "", "SiteId");
		if (webSite != null && !webSite.isAddMode()) {
			existFilter.addSearchValues(webSite.getId());
		} else {
			existFilter.addSearchValues(0);
		}
		existFilter.addSearchValues(103);
		existFilter.addSearchValues(dataPath);
		return WebSites.openWCMObjs(null, existFilter);
	}

	/**
	 * The where-clause always starts with the employer type and id. Each TempTypeEnum check that
	 * matches appends a TEMPLATETYPE/ISDEFAULT pair with its two values. For OTHERTEMPLATE those
	 * values are the outline type and FALSE, so non-default outline employs are selected. The " "
	 * passed as the initial where is replaced before the query runs.
	 */
	private TemplateEmploys findTemplateEmployByBaseChannel(BaseChannel baseChannel, TempTypeEnum tempTypeEnum) throws WCMException{
		 WCMFilter wcmFilter = new WCMFilter("WCMTEMPLATEEMPLOY", " ", "");
		 StringBuilder stringBuilder = new StringBuilder(" EMPLOYERTYPE = ? AND EMPLOYERID = ? ");
		 wcmFilter.addSearchValues(baseChannel.getWCMType());
		 wcmFilter.addSearchValues(baseChannel.getId());
		 String splstr = " AND TEMPLATETYPE = ? AND ISDEFAULT = ? ";
		 if(TempTypeEnum.OUTLINETEMPLATE.matches(tempTypeEnum.value)){
			 stringBuilder.append(" AND TEMPLATETYPE = ? AND ISDEFAULT = ? ");
			 wcmFilter.addSearchValues(tempTypeEnum.value);
			 wcmFilter.addSearchValues(GovCommonConstants.TrueOrFalse.TRUE.intValue);
		 }
		 
		 if(TempTypeEnum.DETAILTEMPLATE.matches(tempTypeEnum.value)){
			 stringBuilder.append(" AND TEMPLATETYPE = ? AND ISDEFAULT = ? ");
			 wcmFilter.addSearchValues(tempTypeEnum.value);
			 wcmFilter.addSearchValues(GovCommonConstants.TrueOrFalse.TRUE.intValue);
		 }
		 
		 if(TempTypeEnum.OTHERTEMPLATE.matches(tempTypeEnum.value)){
			 stringBuilder.append(" AND TEMPLATETYPE = ? AND ISDEFAULT = ? ");
			 wcmFilter.addSearchValues(TempTypeEnum.OUTLINETEMPLATE.value);
			 wcmFilter.addSearchValues(GovCommonConstants.TrueOrFalse.FALSE.intValue);
		 }
		 
		 wcmFilter.setWhere(stringBuilder.toString());
		 // Opened as the current login user.
		 return TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser(),wcmFilter);
	}
	
	/**
	 * Example: 7 gives "07", and 12 gives "12".
	 */
	private String transferTime(int time){
		return time < CRITICAL_POINT ? "0" + time : String.valueOf(time);
	}
	
	/**
	 * The attribute is read as "&"-separated key=value pairs, with keys compared ignoring case.
	 * Pairs that split into a single part are skipped, and a key repeated later overwrites the
	 * earlier value. Example: "PUBLISHLIMIT=5&LISTTYPE=1" on a channel adds both keys, but on a
	 * site only PUBLISHLIMIT. The same map is modified and returned.
	 */
	private Map<String,Object> doWithAttribute(Map<String,Object> resultMap,BaseChannel baseChannel){
		String attribute = baseChannel.getAttribute();
		String[] fields = CMyString.split(attribute, "&");
		for(String field : fields){
			String[] fei = CMyString.split(field,"=");
			// Only the first two parts of a split pair are read, so extra parts after a second "="
			// are ignored.
			if(fei.length == 1) continue;
			if("PUBLISHLIMIT".equalsIgnoreCase(fei[0])){
				resultMap.put("PUBLISHLIMIT", fei[1]);
			}
			
			if("PUBSTARTDATE".equalsIgnoreCase(fei[0])){
				resultMap.put("PUBSTARTDATE", fei[1]);
			}
			
			if(!baseChannel.isSite()){
				 if("LISTTYPE".equalsIgnoreCase(fei[0])){
					resultMap.put("LISTTYPE", fei[1]);
				 }
				 if("FORCESCHEDULEPUB".equalsIgnoreCase(fei[0])){
					resultMap.put("FORCESCHEDULEPUB", fei[1]);
				 }
			}
		}
		return resultMap;
	}
	
	
	/**
	 * 栏目下所支持的可推送组
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	private List<Group> getPushableGroups(BaseChannel baseChannel) throws WCMException{
		// Null entries from the copyable-group list are skipped. Each remaining group id is
		// resolved through Group.findById and added as returned.
		CopyableGroups copyableGroups = oGovCopyableGroupMgr.queryCopyableGroups(baseChannel);
		List<Group> resultGroup = new ArrayList<Group>(copyableGroups.size());
		int len = copyableGroups.size();
		for(int i = 0; i < len;i++){
			CopyableGroup copyableGroup = (CopyableGroup)copyableGroups.getAt(i);
			if(copyableGroup != null){
				Group group = Group.findById(copyableGroup.getGroupId());
				resultGroup.add(group);
			}
		}
		return resultGroup;
	}

	/**
	 * 获取指定站点或者栏目的发布审核配置
	 * @param baseChannel
	 * @return
	 * @throws WCMException
	 */
	private WCMPubStatusConfig findPublishStatusConfig(BaseChannel baseChannel ) throws WCMException{
		// If several configs match the folder type and id, only the first is used. With none, the
		// result is null.
		WCMFilter wcmFilter = new WCMFilter("WCMPUBSTATUSCONFIG", " FOLDERTYPE = ? AND FOLDERID = ? ", "");
		wcmFilter.addSearchValues(baseChannel.getWCMType());
		wcmFilter.addSearchValues(baseChannel.getId());
		WCMPubStatusConfigs wcmPubStatusConfigs = WCMPubStatusConfigs.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
		return wcmPubStatusConfigs.size() > 0 ? (WCMPubStatusConfig)wcmPubStatusConfigs.getAt(0) : null;
	}
	
	/**
	 * 栏目下所选的非默认模板ID拼成的字符串
	 * @param baseChannel
	 * @return
	 */
	private String findTemplateEmploy(BaseChannel baseChannel) throws WCMException{
		// Template type 1 and ISDEFAULT 0 are fixed in the SQL. Only the employer type and id are
		// bound.
		WCMFilter wcmFilter = new WCMFilter("WCMTEMPLATEEMPLOY", " EMPLOYERTYPE = ? AND EMPLOYERID = ? AND TEMPLATETYPE = 1 AND ISDEFAULT = 0 ", "");
		wcmFilter.addSearchValues(baseChannel.getWCMType());
		wcmFilter.addSearchValues(baseChannel.getId());
		TemplateEmploys templateEmploys = TemplateEmploys.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
		StringBuilder stringBuilder = new StringBuilder("");
		int len = templateEmploys.size();
		for(int i = 0; i < len; i++){
			TemplateEmploy templateEmploy = (TemplateEmploy)templateEmploys.getAt(i);
			if(templateEmploy != null){
				stringBuilder.append(templateEmploy.getTemplateId());
				stringBuilder.append(",");
			}
		}
		// Removes the trailing comma only when at least one id was written. Example: ids 3 and 8
		// give "3,8", and none gives "".
		if(!CMyString.isEmpty(stringBuilder.toString())){
			stringBuilder.deleteCharAt(stringBuilder.length()-1);
		}
		return stringBuilder.toString();
	}
	
	/**
	 * 获取发布\取消发布的定时配置
	 * @param baseChannel
	 * @param istUnpub
	 * @return
	 * @throws WCMException
	 */
	private Schedule findSchedule(BaseChannel baseChannel, boolean istUnpub) throws WCMException{
		// Matches schedules by sender id, sender type and the job worker type. The flag chooses
		// the withdraw worker or the publish worker.
		User user = ContextHelper.getLoginUser();
		Schedules schedules = new Schedules(user);
		WCMFilter filter = new WCMFilter("", "SENDERID=? and SENDERTYPE=? and OPTYPE=?", "");
		filter.addSearchValues(baseChannel.getId());
		filter.addSearchValues(baseChannel.getWCMType());
		JobWorkerType worker = null;
		if(istUnpub){
			worker = JobWorkerType.findByClassName(WithDrawJobWorker.class.getName());
		}else{
			worker = JobWorkerType.findByClassName(PublishJobWorker.class.getName());
		}
		
		// When no JobWorkerType is registered for the class, no value is bound for OPTYPE and a
		// fatal message is logged.
		if(worker != null){
			filter.addSearchValues(worker.getId());
		}else{
			logger.fatal("no worker for unpub job.");
		}
		
		// Returns the first matching schedule, or null when none exist.
		schedules.open(filter);
		if (!schedules.isEmpty()) {
			return (Schedule) schedules.getAt(0);
		}
		return null;
	}
	
	private void putChildren(Channel _parent, Channels _resultChildren, int... _pStatusIds) throws WCMException {
		// Each matching child is added before its own descendants, giving pre-order. A child whose
		// status does not match is skipped along with its whole subtree. Example: with statuses
		// {0}, child B of status 1 hides its child C even when C has status 0.
		List<Channel> arChildren = _parent.getChildren(null);
		if (arChildren == null || arChildren.isEmpty()) {
			return ;
		}
		
		int nSize = arChildren.size();
		for (int i = 0; i < nSize; i++) {
			Channel child = arChildren.get(i);
			if (isStatus(child, _pStatusIds)) {
				_resultChildren.addElement(child);
				putChildren(child, _resultChildren, _pStatusIds);
			}
		}
	}
	
	/**
	 * Returns false for an empty status array, since the loop never runs.
	 */
	private boolean isStatus(Channel _channel, int... _pStatusIds) {
		for (int nStatus : _pStatusIds) {
			if (_channel.getStatus() == nStatus) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List getChannelDescs(Channels channels) throws WCMException {
		ArrayList arrayList = new ArrayList();
		if(!channels.isEmpty()){
			for(int i=0;i<channels.size();i++){
				Channel channel = (Channel)channels.getAt(i);
				arrayList.add(channel.queryChnlNav());
			}
		}
		return arrayList;
	}

	/**
	 * 保存站点
	 * @return
	 * @throws WCMException
	 */
	@Override
	public WebSite saveSite(WebSite site) throws WCMException{
		User loginUser = ContextHelper.getLoginUser();
		// Add mode is read before channelMgr.save, so the branch below follows the state the site
		// arrived in.
		boolean isAddMode = site.isAddMode();
		channelMgr.save(site);
		if(isAddMode){
			// A new site gets default template ids set as properties, then is persisted with
			// update as the login user.
			createSiteDefaultTempalet(site);
			site.canEdit(loginUser);
			site.update(loginUser);
		}
		
		// Runs for new and existing sites alike, after the site itself is saved.
		iGovPulishMgr.savePublishConfig(site);
		return site;
	}
	
	/**
	 * 创建站点默认模板
	 * @param webSite
	 * @throws WCMException
	 */
	private WebSite createSiteDefaultTempalet(WebSite webSite) throws WCMException{
		// All three default templates are created, and each id is stored only when its template is
		// non-null. The property values are written on the object, and the caller persists them.
		Template webSiteTemplate = govTemplateMgr.createDefaultWebSiteTemplate(webSite);
		Template channelTemplate = govTemplateMgr.createDefaultChannelTemplate(webSite);
		Template docTemplate = govTemplateMgr.createDefaultDocTemplate(webSite);
		if(webSiteTemplate != null){
			webSite.setProperty("OUTLINETEMPLATE", webSiteTemplate.getId());
		}
		if(channelTemplate != null){
			webSite.setChnlOutlineTemp(channelTemplate.getId());
		}
		if(docTemplate != null){
			webSite.setProperty("DETAILTEMPLATE", docTemplate.getId());
		}
		return webSite;
	}
	
	/**
	 * 保存微信站点
	 * @throws Exception 
	 */
	@Override
	public void saveWXSite(WebSite webSite) throws Exception{
		// Follows saveSite, and for a new site also sets a data path and web address built from
		// "weixin" plus the site id, e.g. weixin12.
		User loginUser = ContextHelper.getLoginUser();
		boolean isAddMode = webSite.isAddMode();
		channelMgr.save(webSite);
		if(isAddMode){
			createSiteDefaultTempalet(webSite);
			webSite.setDataPath("weixin"+webSite.getId());
			String regex = "\\/\\/(.*?)\\.";
			// Reads the MAIN_DOMAIN system config, with a built-in default when it is not set. An
			// empty domain leaves the web address empty.
			String domain = ConfigServer.getServer().getSysConfigValue("MAIN_DOMAIN", "http://www.portal.example");
			String resultStr = "";
			if(!CMyString.isEmpty(domain)){
				resultStr = domain.replaceAll(regex, "//weixin"+webSite.getId()+".");
			}
			webSite.setWebHttp(resultStr);
			webSite.canEdit(loginUser);
			// Unlike saveSite, update is called here without the login user.
			webSite.update();
		}
		
		iGovPulishMgr.savePublishConfig(webSite);
	}


}
