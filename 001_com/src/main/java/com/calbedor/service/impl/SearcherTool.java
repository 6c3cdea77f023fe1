/*
 * Builds query filters and select-field lists for document searches over channels and sites,
 * reading request parameters from a MethodContext. getFilterFromList is the main entry: it starts
 * from the context's extra filter, optionally adds extended-field conditions, then merges
 * conditions from makeTimeFilterByType and makeFilterByType, a single-channel time limit and a raw
 * where fragment. The other static helpers each build one WCMFilter or SQL fragment from their
 * arguments. filterForUser narrows a caller's filter by group and site rights, with getAllUsers
 * walking the group tree.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.components.document.DocumentTimeRangeHelper;
import com.calbedor.components.stat.IChnlDeptMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

import java.util.Arrays;
import java.util.List;

public class SearcherTool {
	
	private static User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * Conditions are added in a fixed order: the context's extra filter, extended fields, creation
	 * and publish time ranges, the FilterType condition, the single-channel time limit, and
	 * finally _sqlWhere_.
	 */
	public static WCMFilter getFilterFromList(MethodContext _sContext, BaseObjs _sObjects) throws Exception {
		
		User loginUser = getLoginUser();
		WCMFilter filter = new WCMFilter();
		filter.mergeWith(_sContext.getExtraWCMFilter());
						
		// 加入对扩展字段的查询
		String extFieldQuery = ConfigServer.getServer().getSysConfigValue("EXTFIELD_QUERY", "false");
		// The setting is lower-cased and trimmed before the check, so a value such as "TRUE " also
		// turns the extended-field search on.
		if (extFieldQuery.toLowerCase().trim().equals("true")) {
			// 构造扩展字段过滤器，不要查时间字段
			WCMFilter filterExtend = new WCMFilter("","TABLENAME = 'WCMDOCUMENT' AND FIELDTYPE != 'DATETIME'","","EXTFIELDID");

			ExtendedFields currExtendedFields = ExtendedFields.openWCMObjs(loginUser, filterExtend);		
			ExtendedField newExtendedField = null;
	
			// filterExtend is reused below only to hold the values for the ? placeholders that
			// extFilter writes.
			filterExtend = new WCMFilter();
			String sWhere = null;
			// IsOr defaults to false here, so extended-field conditions are joined with and unless
			// the request asks otherwise; the _sqlWhere_ step below defaults IsOr to true instead.
			String sLink = _sContext.getValue("IsOr",false)?" or ":" and ";
			if (currExtendedFields.size() > 0) {
				
				for (int i =0; i < currExtendedFields.size(); i++) {
					newExtendedField = (ExtendedField)currExtendedFields.getAt(i);
					if (newExtendedField != null) {
						String sExtendName = newExtendedField.getName();
						String sExtendValue = _sContext.getValue(sExtendName);
						// A field takes part only when the request carries a non-blank parameter
						// with the same name as the field.
						if (_sContext.containsParameter(sExtendName) && !sExtendValue.trim().equals("")) {
							if(newExtendedField.getTypeName().equalsIgnoreCase("string")){
								// String values are wrapped in % to fit the like ? from extFilter,
								// so abc becomes %abc%.
								sExtendValue = '%' + sExtendValue + '%';
							}
							filterExtend.addSearchValues(sExtendValue);
							// sWhere stays null until the first matching field, so the link word
							// only goes between conditions, e.g. "( WCMDocument.A like ? )  and  (
							// WCMDocument.B = ? ) ".
							if(sWhere != null){
								sWhere += sLink;
							}else {
								sWhere = "";
							}
							sWhere += SearcherTool.extFilter(newExtendedField,_sContext);
						}
					}
				}
				String sLinkOper = " "+sLink+" ";
				
				StringBuffer sbWhere = new StringBuffer();
				// The existing where and the extended conditions are each appended with a trailing
				// link, skipping whichever is empty; the last link is then cut by its length, e.g.
				// " and " padded to 7 characters.
				String aCondition[] = { filter.getWhere(), sWhere };
				for (int i=0; i<aCondition.length; i++) {
					if (!CMyString.isEmpty(aCondition[i]))
						sbWhere.append(aCondition[i]).append(sLinkOper);
				}
				// When both parts are empty the buffer stays empty and nothing is cut.
				if (sbWhere.length()>1) sbWhere.setLength(sbWhere.length()-sLinkOper.length());
				
				filter.setWhere(sbWhere.toString());

				// Extended values are appended after existing values, or become the filter's list
				// if it has none, matching the order their placeholders were appended.
				if(filterExtend.getSearchValues()!=null && filter.getSearchValues()!=null){
					filter.getSearchValues().addAll(filterExtend.getSearchValues());
				}else if(filterExtend.getSearchValues()!=null){
					filter.setSearchValues(filterExtend.getSearchValues());
				}
			}

		}
		
		// 创建时间
		filter.mergeWith(SearcherTool.makeTimeFilterByType(_sContext.getValue("CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
		// 发布时间
		filter.mergeWith(SearcherTool.makeTimeFilterByType(_sContext.getValue("PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));
		// 过滤类型
		int nFilterType = _sContext.getValue("FilterType", 0);		
		filter.mergeWith(SearcherTool.makeFilterByType(loginUser, _sObjects, nFilterType));
		
		// 对于只选中一个栏目的情况，要按时间限制过滤
		String sIsSearch = _sContext.getValue("ISSEARCH");
		boolean bIsSearch = sIsSearch != null && sIsSearch.trim().equals("1");
		if (!bIsSearch && _sObjects.size() == 1) {
			filter.mergeWith(DocumentTimeRangeHelper.makeFilterWithTimeLimit((BaseChannel) _sObjects.getAt(0)));
		}
		
		// The raw fragment is wrapped in parentheses and joined with or by default, e.g. where "A"
		// and fragment "B" give "A or (B)"; with no where yet, only "(B)" is set.
		String sqlWhere = _sContext.getValue("_sqlWhere_");
		if (!CMyString.isEmpty(sqlWhere)) {
			if (filter.getWhere().length()>0) {
				boolean isOr = _sContext.getValue("IsOr", true);
				filter.setWhere(filter.getWhere() + (isOr ? " or " : " and ") + "("+sqlWhere+")");
			} else {
				filter.setWhere("("+sqlWhere+")");
			}
		}
		return filter;
	}
		
	/**
	 * Returns null when splitNum exceeds 1000 and an empty string for a null list; items are
	 * written by their string form, unquoted. Example: items 1,2,3, splitNum 2, column ID give "
	 * ID IN ( 1,2 ) OR ID IN (3 )", since a new group opens after every splitNum items unless it
	 * was the last.
	 */
	public static String getSqlStrByList(List sqhList, int splitNum, String columnName){
		if(splitNum > 1000)
			return null;
		StringBuffer sql = new StringBuffer("");
		if(sqhList!=null){
			sql.append(" ").append(columnName).append(" IN ( ");
			for(int i=0; i<sqhList.size(); i++){
				sql.append(sqhList.get(i)+",");
				if((i+1)%splitNum == 0 && (i+1)<sqhList.size()){
					sql.deleteCharAt(sql.length()-1);
					sql.append(" ) OR ").append(columnName).append(" IN (");
				}
			}
			sql.deleteCharAt(sql.length()-1);
			sql.append(" )");
		}
		
		return sql.toString();
	}
	
	/**
	 * Views the array as a list and delegates, so the same limit and output format apply.
	 */
	public static String getSqlStrByArrays(String[] sqhArrays, int splitNum, String columnName){
		return getSqlStrByList(Arrays.asList(sqhArrays), splitNum, columnName);
	}
	
	//根据时间进行过滤
	public static WCMFilter makeTimeFilterByType(int _nFilterType,String _sTimeField) throws WCMException{
		// The filter has one placeholder on the given field; cases 5, 6 and 7 fill it with a time
		// counted back from now by dateAdd with their own arguments. Any other code returns null,
		// and a failure is rethrown as a WCMException with a localized message.
		WCMFilter filter = new WCMFilter("",_sTimeField+">=?","");
		try {
			switch (_nFilterType) {
				case 5:
					filter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
					break;
				case 6:
					filter.addSearchValues(0, CMyDateTime.now().dateAdd(12,-1));
					break;
				case 7:
					filter.addSearchValues(0, CMyDateTime.now().dateAdd(2,-1));
					break;
				default:
					return null;
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(SearcherTool.class,"SearcherTool.label62","构造时间过滤器失败!"),e);
		}
		return filter;
	}
	
	//根据过滤类型进行过滤
	public static WCMFilter makeFilterByType(User _loginUser, BaseObjs _oSitesOrChannels, int _nFilterType) throws Exception {
		// A code outside 1 to 9 passes through the switch and reaches setWhere with sWhere still
		// null.
		if (_nFilterType == 0)
			return null;
		WCMFilter filter = new WCMFilter();
		String sWhere = null;
		switch (_nFilterType) {
				case 1:
					sWhere = "WCMChnlDoc.DocStatus=?";
					filter.addSearchValues(0, 1);
					break;
				case 2: {
					// 选择多个站点或栏目时，属性状态只能是新稿、已通过、发布失败、转移失败 
					if (_oSitesOrChannels.size()>1) {
						sWhere = "WCMChnlDoc.DocStatus in(1,2,16,18)";
						break;
					} else {
						// With one object, it is cast to BaseChannel to reach its site, whose type
						// and id select the statuses from the publish-status cache.
						WebSite site = ((BaseChannel)_oSitesOrChannels.getAt(0)).getSite();
						IFolderPubStatusCacheMgr oCacheMgr = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr");						
						int[] pStatus = oCacheMgr.findStatusesCanDoIncreasePub(site.getWCMType(), site.getId());
						
						if (pStatus == null || pStatus.length == 0){
							pStatus = new int[]{-1};//防止出现空的 in 子句
						}
						// One placeholder per status: statuses 1 and 2 give "WCMChnlDoc.DocStatus
						// in(?,?)" with values at indexes 0 and 1; the -1 fallback above keeps at
						// least one.
						for (int i = 0; i < pStatus.length; i++) {
							if (sWhere == null)
								sWhere = "WCMChnlDoc.DocStatus in(?";
							else
								sWhere += ",?";
							filter.addSearchValues(i,pStatus[i]);
						}
						if (sWhere!=null)
							sWhere += ")";
						break;
					}
				}
				
				case 3:
					sWhere = "WCMChnlDoc.DocStatus=?";
					filter.addSearchValues(0, 10);
					break;

				case 4:
					sWhere = "WCMChnlDoc.CrUser=?";
					filter.addSearchValues(0, _loginUser.getName());
					break;

				// Cases 5 to 7 use the same dateAdd arguments as makeTimeFilterByType, always on
				// WCMChnlDoc.CrTime.
				case 5:
					sWhere = "WCMChnlDoc.CrTime>=?";
					filter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
					break;

				case 6:
					sWhere = "WCMChnlDoc.CrTime>=?";
					filter.addSearchValues(0, CMyDateTime.now().dateAdd(12,-1));
					break;

				case 7:
					sWhere = "WCMChnlDoc.CrTime>=?";
					filter.addSearchValues(0,CMyDateTime.now().dateAdd(2,-1));
					break;

				case 8:
					// 待退稿
					sWhere = "WCMChnlDoc.DocStatus=?";
					filter.addSearchValues(0,15);
					break;

				case 9:
					// 待审核
					sWhere = "WCMChnlDoc.DocStatus=?";
					filter.addSearchValues(0,2);
				break;
		}
		filter.setWhere(sWhere);
		return filter;
	}
		
	/**
	 * Builds a parenthesised condition on the WCMDocument column named after the field: like ? for
	 * string-typed fields and = ? for every other type; the caller binds the value.
	 */
	private static String extFilter(ExtendedField _sNewExtendedField,MethodContext _sContext) {
		String sTypeName = _sNewExtendedField.getTypeName();
		String sWhere = " ( WCMDocument." + _sNewExtendedField.getName();	
		if(sTypeName.equalsIgnoreCase("string")) {	
			sWhere += " like ? ) ";
		} else {
			sWhere += " = ? ) ";
		}		
		return sWhere;	
	}

	/**
	 * A non-empty SiteIds, a missing ChannelId, or a channel without SHOWFIELDS all give ""; a
	 * non-numeric ChannelId throws NumberFormatException. Otherwise a fixed list of document and
	 * channel-document columns is appended after a comma to the channel's SHOWFIELDS.
	 */
	public static String makeSelectFields(MethodContext _methContext) throws NumberFormatException, WCMException{
		String sChannelId = _methContext.getValue("ChannelId");
		String sSiteIds = _methContext.getValue("SiteIds");
		if (!CMyString.isEmpty(sSiteIds)){
			return "";
		}
		if(CMyString.isEmpty(sChannelId))
			return "";
		Channel oChnl = Channel.findById(Integer.parseInt(sChannelId));
		String sSelectFields = oChnl.getPropertyAsString("SHOWFIELDS");
		if(CMyString.isEmpty(sSelectFields))
			return "";
		String sMustNeed = "WCMDocument.CRUSER,WCMDocument.CRTIME,WCMDocument.DOCTYPE,WCMDocument.DOCTITLE,WCMDocument.DOCID,WCMCHNLDOC.DOCCHANNEL,WCMDocument.ATTACHPIC,WCMDocument.DOCLINKTO,WCMDocument.DOCMIRRORTO,WCMCHNLDOC.CHNLID,WCMCHNLDOC.DOCORDERPRI,WCMCHNLDOC.MODAL,WCMCHNLDOC.INVALIDTIME,WCMCHNLDOC.DOCKIND,WCMChnlDoc.DocStatus,WCMCHNLDOC.RECID,WCMCHNLDOC.DOCID,WCMDocument.FLOWOPERATIONMARK";
		sSelectFields = sSelectFields + "," + sMustNeed; 
		return sSelectFields;
	}
	/**
	 *@para "OnlyForCopy" :
	 * 处于“仅供抽稿”模式下的文档，不能被预览
	 */
	public static WCMFilter getFilterForCopyOnly(MethodContext _methContext)
	{
		boolean bOnlyForCopy = _methContext.getValue("OnlyForCopy", false);
		WCMFilter extendFilter = new WCMFilter();
		// Only DocModal values 5, 4 and 1 set a condition; when OnlyForCopy is false or the value
		// is different, an empty filter is still returned rather than null.
		if (bOnlyForCopy){
			int nModal = _methContext.getValue("DocModal",0);
			if (nModal == 5){		// 链接型的外部文档（复制抽稿）
				extendFilter.setWhere("WCMChnlDoc.Modal = 2 or WCMChnlDoc.Modal = 3");
			}else if (nModal == 4){			// 镜像型的外部文档
				extendFilter.setWhere("WCMChnlDoc.Modal = 1 and WCMChnlDoc.DocOutUpId > 0");
			}else if (nModal == 1){
				extendFilter.setWhere("WCMChnlDoc.Modal = 1 and WCMChnlDoc.DocOutUpId <= 0");
			}
		}
		return extendFilter;
	}
	
	public static WCMFilter getFilterForStatus(MethodContext _methContext)
	{
		String status = _methContext.getValue("DOCSTATUS");
		WCMFilter statusFilter = new WCMFilter();
		// The pattern accepts only a comma-separated list of integers, optionally negative and
		// spaced, such as "1, -2,10"; anything else, or an empty value, returns null.
		if(!CMyString.isEmpty(status) && status.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*"))
		{
				statusFilter.setWhere("WCMChnlDoc.DOCSTATUS in("+CMyString.filterForSQL(status)+")");
				return statusFilter;
		}
		return null;
	}
	
	/**
	 * 拼出选择的是栏目还是站点的查询过滤条件 
	 */
	public static String getFilterWhere(CMSBaseObjs _sObjects, String _sString){
		
		// One object gives "col = id", more give "col in(a,b,...)", and " and docstatus > 0" is
		// always appended.
		String sWhere = "";
		if (_sObjects.size() == 1) {
			//只有一个栏目或者站点
			sWhere += _sString + " = " + _sObjects.getIdAt(0);
		} else {
			//有多个栏目或者站点
			sWhere += _sString + " in(" + _sObjects.getIdAt(0);
			int nSize = _sObjects.size();
			for (int i = 1; i < nSize; i++) {
				sWhere += "," + _sObjects.getIdAt(i);
			}
			sWhere += ")";
		}
		sWhere += " and docstatus > 0";
		return sWhere;
		
	}
	
	/**
	 * 
	 * 待稿统计分页  filterForUser
	 */
	public static void filterForUser(MethodContext _methContext, User loginUser, WCMFilter filter, Channels oQueryChannels) throws WCMException
	{		
		// Nothing happens unless IsInStat is true; a non-empty CrUser is added as a quoted literal
		// after passing through filterForSQL.
		boolean bInStat = _methContext.getValue("IsInStat", false);
		if(bInStat)
		{
			String CrUser = _methContext.getValue("CrUser");
			String sWhere = "WCMChnlDoc.DocStatus > 0 and WCMChnlDoc.CHNLID>0"
			 + " and WCMChnlDoc.DocStatus != 1028";
			if ((CrUser!=null) && !CrUser.equals(""))
			{
				sWhere = sWhere+" and WCMChnlDoc.CrUser='" + CMyString.filterForSQL(CrUser)+"'";
			}
			WCMFilter newFilter = new WCMFilter("", sWhere, "");
			Channels canManagerChannels = null;
			IChnlDeptMgr m_oChnlDeptMgr = (IChnlDeptMgr)DreamFactory.createObjectById("IChnlDeptMgr");
			
			Groups canManageGroups = new Groups(null);
			// loginUser is replaced here by the context user, so the passed value is not used
			// below.
			loginUser = ContextHelper.getLoginUser();
			// 当前用户所属用户组集
			Groups relateGroups = loginUser.getGroups();
			
			// 从当前用户所属用户组集中找出“当前用户可管理栏目部门集合”
			for (int i = 0; i < relateGroups.size(); i++) {
				com.calbedor.cms.auth.persistent.Group oGroup = 
					(com.calbedor.cms.auth.persistent.Group) relateGroups.getAt(i);

				if (oGroup.isAdministrator(loginUser)) {
					canManageGroups.addElement(oGroup);
				}
			}
			

			//判断当前用户是否为站点管理员
			boolean isSiteAdmin = false;
			WebSites sites = (WebSites) WebSites.openWCMObjs(
					loginUser, null);
			// The user counts as a site admin when hasRight with right 1 holds on any site opened
			// for them; the loop stops at the first.
			for (int i = 0; i < sites.size(); i++) {
				WebSite site = (WebSite) sites.getAt(i);
				if (AuthServer.hasRight(loginUser,
						site, 1)) {
					isSiteAdmin= true;
					break;
				}
			}
			boolean bStat4SiteAdmin = false;
			String sStat4SiteAdmin = ConfigServer.getServer().getSysConfigValue("STAT_BY_SITEADMIN", "false");
			if(sStat4SiteAdmin!=null&&"true".equalsIgnoreCase(sStat4SiteAdmin.trim())){
				bStat4SiteAdmin = true;
			}
			// A GroupId of 0 skips narrowing by group.
			int nGroupId = _methContext.getValue("GroupId", 0);
			if(nGroupId!=0){
				// 当前用户组
				Group currGroup = (Group) Group.findById(nGroupId);

				// Site admins, when STAT_BY_SITEADMIN is on, are limited to creators among all
				// users of the chosen group and its descendants, nulls dropped. Two users give "
				// and (WCMChnlDoc.CrUser = ? or WCMChnlDoc.CrUser = ?)" with names at 0 and 1; no
				// users adds no condition.
				if(isSiteAdmin && bStat4SiteAdmin){		
					Users users = getAllUsers(currGroup, loginUser);				    
					Users _users = new Users(loginUser);
					for(int i =0;i<users.size();i++){
						if(users.getAt(i)!=null){
							_users.addElement(users.getAt(i));
						}
					}
					users = _users;
					User currUser = null;
			        if(users!= null && users.size()>0){
						if (users.size() ==1){
							currUser = (User)users.getAt(0);
							sWhere += " and WCMChnlDoc.Cruser = ?";
							newFilter.setWhere(sWhere);

							// 对于外部系统的用户的创建者，要进行转换
							User oTUser = (User)User.findById(currUser.getId());
							newFilter.addSearchValues(0, oTUser.getName());
			
						}else{
							int nsize = users.size();
							for(int i =0;i<nsize;i++){
								currUser = (User)users.getAt(i);
								if(i == 0){
									sWhere +=" and (WCMChnlDoc.CrUser = ? or ";
								}else if(i != nsize-1){
									sWhere += "WCMChnlDoc.CrUser = ? or ";
								}else sWhere += "WCMChnlDoc.CrUser = ?)";
								User nTUser = (User)User.findById(currUser.getId());
								
								newFilter.addSearchValues(i, nTUser.getName());
							}
							newFilter.setWhere(sWhere);
						}
			        } 
				}else{				 
					// Otherwise only managed groups that equal the chosen group or lie below it
					// are kept, found by walking each clone's parent chain.
					Groups _groups = new Groups(loginUser);	
					for(int i =0;i<canManageGroups.size();i++){	
						Group oGroup = (Group)canManageGroups.getAt(i);
						Group tranGroup = (Group)oGroup.clone();
						while(tranGroup!=null){
							if(tranGroup.getId() == currGroup.getId() ){
								_groups.addElement(oGroup);
								break;
							}
							tranGroup = tranGroup.getParent();
						}
					}
					canManageGroups = _groups;
				}
			}
			// The where text from the branch above is merged now; later steps only change channel
			// lists.
			filter.mergeWith(newFilter);
			
			// For site admins with the setting, channels are limited to those in sites where they
			// hold right 1, and the method returns without consulting groups.
			if(isSiteAdmin && bStat4SiteAdmin){
				String _sSiteIds = "";
				WebSites _sites = WebSites.openWCMObjs(loginUser,
						null);
				for (int i = 0; i < _sites.size(); i++) {
					WebSite site = (WebSite) _sites.getAt(i);
					if (AuthServer.hasRight(loginUser,
							site, 1)) {
						if(_sSiteIds.length()<=0)
							_sSiteIds += site.getId();
						else _sSiteIds += "," + site.getId();
					}
					
				}
				if(_sSiteIds.length()>0){
					_sSiteIds = "SITEID in (" + _sSiteIds +")";
					canManagerChannels = Channels.openWCMObjs(loginUser,
							new WCMFilter("", _sSiteIds, ""));
				   Channels dChannels = new Channels(null);
				   for (int i=0; i<oQueryChannels.size(); i++) {
					   Channel oChannel = (Channel)oQueryChannels.getAt(i);
					   if (canManagerChannels.indexOf(oChannel) >= 0) {
						   dChannels.addElement(oChannel);
					   }
				   }
				   oQueryChannels = dChannels;
				}
				
				return;
			}
			// With no managed groups the method returns before reading channel ids by department.
			if(canManageGroups==null || canManageGroups.size()==0){
				oQueryChannels = null;
				return;
			}
			// 找出所有可以管理的栏目
			String oChannelIds = m_oChnlDeptMgr.getChnlIdsByDepts(canManageGroups);
			canManagerChannels = Channels.findByIds( loginUser, 
					oChannelIds);
			// 只统计可管理栏目的数据
			Channels dChannels = new Channels(null);
			for (int i=0; i<oQueryChannels.size(); i++) {
				Channel oChannel = (Channel)oQueryChannels.getAt(i);
				if (canManagerChannels.indexOf(oChannel) >= 0) {
					dChannels.addElement(oChannel);
				}
			}
			oQueryChannels = dChannels;
		}
	}
	/**
	 * 根据用户所属组向下迭代获得用户
	 */
	public  static Users getAllUsers(Group _oCurrGroup ,User _oUser) throws WCMException{
		// Gathers depth first the users of a group and of every group whose ParentId is its id,
		// adding each child's result with addWith.
		Users allUsers = _oCurrGroup.getUsers(_oUser);
		WCMFilter filter = new WCMFilter("", "ParentId = ?", "");
		filter.addSearchValues(0, _oCurrGroup.getId());
		Groups childGroups = (Groups) Groups.openWCMObjs(_oUser, filter);
		if(childGroups.size()>0){
			int nsize = childGroups.size();
			for(int i=0;i<nsize;i++){
				Group tempGroup = (Group)childGroups.getAt(i);
				if(tempGroup != null)
					allUsers.addWith(getAllUsers(tempGroup, _oUser));
			}
		}
		return  allUsers;
	}
}
