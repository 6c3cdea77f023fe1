/*
 * Builds the search conditions for document list queries, both as WCMFilter objects (a WHERE
 * string plus positional values for its ? placeholders) and as plain SQL fragments.
 * getFilterFromList is the main entry: it starts from the request's extra filter, optionally adds
 * extended-field conditions, then merges the time and status filters from makeTimeFilterByType and
 * makeFilterByType, and finally appends a raw _sqlWhere_ clause. The remaining helpers read one
 * request parameter each and return a filter, a null filter or an empty string when that parameter
 * does not apply. filterForUser and getAllUsers restrict statistics queries to the users of a
 * selected group and its subgroups.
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

	/**
	 * 获得当前用户
	 * @return 当前用户
	 */
	private static User getLoginUser(){
		return ContextHelper.getLoginUser();
	}

	
	/**
	 * 根据请求列表页面的MethodContext获得相关的检索条件过滤器
	 * @param context - MethodContext对象
	 * @return 返回WCMFilter对象
	 */
	public static WCMFilter getFilterFromList(MethodContext context,BaseObjs objs)
			throws Exception {
		// 获得当前用户
		User loginUser = getLoginUser();
		
		// 创建WCMFiter对象
		WCMFilter filter = new WCMFilter();
		
		// 合并WCMFilter
		filter.mergeWith(context.getExtraWCMFilter());
		// 获得扩展字段的信息,并进行相应的检索
		if (ConfigServer.getServer().getSysConfigValue("EXTFIELD_QUERY","false").toLowerCase().trim().equals("true")) {
			String tmpWhere = "TABLENAME = 'WCMDOCUMENT' AND FIELDTYPE != 'DATETIME'";
			// Extended-field search runs only when the EXTFIELD_QUERY system setting is "true"
			// (case and surrounding spaces ignored); it covers the WCMDOCUMENT extended fields
			// whose type is not DATETIME.
			ExtendedFields extFields = ExtendedFields.openWCMObjs(loginUser, new WCMFilter("",tmpWhere,"","EXTFIELDID"));
			// 创建ExtendedField对象
			ExtendedField extField = null;
			// 创建一个扩展字段的WCMFilter对象
			WCMFilter extFilter = new WCMFilter();
			
			// 创建wsql
			String wsql = null;
			// 得到检索条件间的关系
			boolean isOr = context.getValue("IsOr",false);
			// IsOr defaults to false here, so conditions are joined with " and " unless the
			// request asks for " or ".
			String m_name = isOr ? " or " : " and " ;
			// 得到所有的extFields并创造wherestr
			if (extFields.size() > 0) {
				for (int extFieldsProId = 0 ; extFieldsProId < extFields.size() ; extFieldsProId++){
					// 获得相应ExtendedField对象
					extField = (ExtendedField)extFields.getAt(extFieldsProId);
					if(extField != null){
						// 获得该扩展字段的名字
						String extfieldName = extField.getName();
						
						// 获得扩展字段的值
						String extfieldvalue = context.getValue(extfieldName);
						// 如果没有上传该值则进行下一次检索
						if ( !context.containsParameter(extfieldName) || extfieldvalue.trim().equals("") ) {
							continue;
						}
						// String-typed fields get a LIKE condition from extFilter, so their value
						// is wrapped in % for a contains match; for example "abc" becomes "%abc%".
						// Other types keep the raw value for an equality test.
						if (extField.getTypeName().equalsIgnoreCase("string")) {
							extfieldvalue = '%' + extfieldvalue + '%';
						}
						// The value and its placeholder are added in the same iteration, so the
						// n-th ? in wsql always pairs with the n-th value in extFilter.
						extFilter.addSearchValues(extfieldvalue);
						wsql = ((wsql!=null)?wsql+m_name:"")+extFilter(extField,context);
					}
				}// end for
				// The connector is padded again. With IsOr false it becomes "  and  ", and that
				// full length is trimmed off the end below.
				m_name = " " + m_name + " ";
				StringBuffer tmpstr = new StringBuffer();
				// Joins the existing where and the extended-field conditions with the same
				// connector, skipping either one when empty. For example, "A" and "( WCMDocument.X
				// like ? )" give "A  and  ( WCMDocument.X like ? )". If both are empty, the where
				// becomes "".
				String filterWheres[] = new String[] { filter.getWhere(), wsql };
				for (int i = 0; i < filterWheres.length; i++) {
					if (!CMyString.isEmpty(filterWheres[i])) {
						tmpstr.append(filterWheres[i]).append(m_name);
					}
				}
				if (tmpstr.length() > 1) {
					// Removes the connector left after the last non-empty part. This runs only
					// when something was appended, because any non-empty part ends with a
					// connector of more than one character.
					tmpstr.setLength(tmpstr.length() - m_name.length());
				}
				filter.setWhere(tmpstr.toString());
				// Extended values are appended after the filter's own values because the filter's
				// where comes first in the combined string, which keeps the placeholders and
				// values in the same order.
				if (extFilter.getSearchValues()!= null && filter.getSearchValues()!=null) {
					filter.getSearchValues().addAll(extFilter.getSearchValues());
				}
				else if (extFilter.getSearchValues()!= null) {
					filter.setSearchValues(extFilter.getSearchValues());
				}
			}
		}
		
		// 时间过滤器
		filter.mergeWith(makeTimeFilterByType(context.getValue("CrTimeInterval", 0), "WCMChnlDoc.CrTime"));		
		// Both time filters are built by makeTimeFilterByType, which returns null for any interval
		// other than 5, 6 or 7, including the default 0.
		filter.mergeWith(makeTimeFilterByType(context.getValue("PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));
		// 分组过滤器
		filter.mergeWith(makeFilterByType(loginUser,objs, context.getValue("FilterType", 0)));
 
		// 处理自定义的SQL语句
		String extraWhere = context.getValue("_sqlWhere_");
		// The custom clause is wrapped in parentheses. Here IsOr defaults to true when absent,
		// unlike the extended-field join above, which defaults to false.
		if(!CMyString.isEmpty(extraWhere)){
			if (filter.getWhere().length() > 0) {
				boolean relative_or = context.getValue("IsOr", true);
				filter.setWhere(filter.getWhere() + (relative_or ? " or " : " and ") + "(" + extraWhere	+ ")");
			} else {
				filter.setWhere("(" + extraWhere + ")");
			}
		}
		return filter;
	}

	/***
	 * 将指定的list构造成可用于sql操作的字符串 
	 * @param list - 指定的list
	 * @param n - 最大传入sql语句的参数个数，不能大于1000
	 * @param rvFiledName - 该条件的名称
	 * @return String - 构造完成后的字符串
	 */
	public static String getSqlStrByList(List list,int n,String rvFiledName) {
		// Returns null when n exceeds 1000 and an empty string when list is null. n must be
		// positive, because a zero n throws ArithmeticException from the modulus below.
		if(n>1000) return null;
		StringBuffer retStr = new StringBuffer("");
		if (list != null) {
			retStr.append(" ").append(rvFiledName).append(" IN ( ");
			for (int k = 0; k < list.size(); k++) {
				retStr.append(list.get(k) + ",");
				// Every n items the current IN group is closed and a new "OR field IN (" group is
				// opened. The k + 1 < size check stops an empty trailing group when the size is a
				// multiple of n. For example, [1,2,3] with n = 2 gives " F IN ( 1,2 ) OR F IN (3
				// )".
				if ((k + 1) % n == 0 && k + 1 < list.size()) {
					retStr.deleteCharAt(retStr.length() - 1);
					retStr.append(" ) OR ").append(rvFiledName).append(" IN (");
				}
			}
			// remove the last ",";
			retStr.deleteCharAt(retStr.length() - 1);
			retStr.append(" )");
		}
		return retStr.toString();
	}
	
	/***
	 * 将指定的数组构造成可用于sql操作的字符串 
	 * @param str - 指定的string[]
	 * @param n - 最大传入sql语句的参数个数，不能大于1000
	 * @param rvFiledName - 该条件的名称
	 * @return
	 */
	public static String getSqlStrByArrays(String[] str,int n,String rvFiledName){
		// Delegates to getSqlStrByList, so the same chunking and the limit on n apply to the
		// array's elements.
		return getSqlStrByList(Arrays.asList(str),n,rvFiledName);
	}
	
	/**
	 * 构造时间过滤器
	 * @param filterType - 过滤器类型 "1" "2"...
	 * @param columnName - 数据库中的列名
	 * @return WCMFilter
	 */
	public static WCMFilter makeTimeFilterByType(int filterType, String columnName)
			throws WCMException {
		
		// Every supported type yields the single condition column >= ?, and the switch only
		// chooses the start value bound to index 0.
		String where = columnName + ">=?";
		
		// 创建WCMFilter对象
		WCMFilter wcmfilter = new WCMFilter("", where, "");
		try {
			switch (filterType) {
			case 5: //最近3天创建
				wcmfilter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
				break;
			case 6: //最近1年创建
				wcmfilter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
				break;
			case 7: //最近2月创建
				wcmfilter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
				break;
			// Any other type, including 0, returns null instead of a filter.
			default:
				wcmfilter = null;
			}
		} catch (Exception e) {
			StringBuilder message = new StringBuilder();
			message.append(I18NMessage.get(SearcherTool.class,
					"SearcherTool.label62", "构造时间过滤器失败!"));
			throw new WCMException(message.toString(), e);
		}
		return wcmfilter;
	}
	
	/**
	 * 根据不同的过滤器构造相应的过滤器
	 * @param oper - 当前的操作者
	 * @param objs - 当前的CMSBaseObjs
	 * @param filterType - 过滤器类型
	 * @return WCMFilter 
	 * @throws Exception
	 */
	public static WCMFilter makeFilterByType(User oper,BaseObjs objs,int filterType)throws Exception {
		/*
		 * 0---------所有数据
		 * 1---------草稿
		 * 2---------增量发布
		 * 3---------待发布
		 * 4---------我创建的
		 * 8---------待审
		 * 9---------被删除
		 */
		if (filterType == 0)
			return null;
		else {
			// Type 0 returns null before this point. A type without a case leaves where null and
			// the values empty, and that null is passed to setWhere.
			String where = null;
			WCMFilter wcmfilter = new WCMFilter();
				switch (filterType) {
				case 1://草稿
					where = "WCMChnlDoc.DocStatus=?";
					wcmfilter.addSearchValues(0, 1);
					break;
				case 8://待审
					where = "WCMChnlDoc.DocStatus=?";
					wcmfilter.addSearchValues(0, 15);
					break;
				case 9://被删除
					where = "WCMChnlDoc.DocStatus=?";
					wcmfilter.addSearchValues(0, 2);
					break;				
				case 2://增量发布
					// With more than one object the status list is fixed. Otherwise the statuses
					// come from the publish-status manager for the site of the first object, which
					// must be a BaseChannel.
					if(objs.size()>1) {
						where = "WCMChnlDoc.DocStatus in(1,2,16,18)";
					}else {
						WebSite site = ((BaseChannel)objs.getAt(0)).getSite();
						IFolderPubStatusCacheMgr mgr = (IFolderPubStatusCacheMgr) DreamFactory
							.createObjectById("IFolderPubStatusCacheMgr");
						int[] statusArr = mgr.findStatusesCanDoIncreasePub(
								site.getWCMType(), site.getId());
						// An empty or null status list is replaced by -1, so the IN list always
						// has at least one placeholder.
						if(statusArr == null || statusArr.length == 0){
							statusArr = new int[] {-1};
						}
						// Builds one placeholder per status at matching indexes. For example,
						// statuses {1,16} give "WCMChnlDoc.DocStatus in(?,?)" with 1 at index 0
						// and 16 at index 1.
						for (int i = 0; i < statusArr.length; i++) {
							if (where == null) {
								where = "WCMChnlDoc.DocStatus in(?";
							} else {
								where += ",?";
							}
							wcmfilter.addSearchValues(i, statusArr[i]);
						}
						if (where != null) {
							where += ")";
						}
					}
					break;
				case 3://待发布
					where = "WCMChnlDoc.DocStatus=?";
					wcmfilter.addSearchValues(0, 10);
					break;
				case 4://我创建的
					where = "WCMChnlDoc.CrUser=?";
					// Matches the creator by the operator's user name, so oper must be non-null
					// for type 4.
					wcmfilter.addSearchValues(0,oper.getName());
					break;	
				// Types 5 to 7 repeat the conditions that makeTimeFilterByType builds for the
				// creation-time column.
				case 5://最近3天创建
					where = "WCMChnlDoc.CrTime>=?";
					wcmfilter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
					break;
				case 6://最近1年创建
					where = "WCMChnlDoc.CrTime>=?";
					wcmfilter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
					break;
				case 7://最近2月创建
					where = "WCMChnlDoc.CrTime>=?";
					wcmfilter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
					break;
				}
				wcmfilter.setWhere(where);
			return wcmfilter;
		}
	}
	
	/***
	 * 拼装检索语句
	 * @param curField - ExtendedField
	 * @param context - MethodContext
	 * @return String - 返回查询条件的语句
	 */
	private static String extFilter(ExtendedField curField,MethodContext context) {
		// Builds a single parenthesized condition on the WCMDocument column named after the field,
		// for example " ( WCMDocument.TITLE like ? ) " for a string field. Only the field's name
		// and type are used.
		String str = "";
		String strFieldType = curField.getTypeName();
		str = str.concat(" ( ").concat("WCMDocument." + curField.getName() );
		if(strFieldType.equalsIgnoreCase("string")) {
			str = str.concat(" like ? ) ");
		}else {
			str = str.concat(" = ? ) ");
		}
		return str;
	}
	
	/**
	 * 构造检索字段。
	 * @param context  传递过来的参数
	 * @return String 
	 * @throws NumberFormatException
	 * @throws WCMException
	 */
	
	public static String makeSelectFields(MethodContext context) throws  NumberFormatException, WCMException{
		
		// Returns "" when SiteIds is present, when ChannelId is empty, or when the channel has no
		// SHOWFIELDS property. A non-numeric ChannelId throws NumberFormatException from parseInt.
		String channelId = context.getValue("ChannelId");
		String siteIds = context.getValue("SiteIds");
		//检索多站点就不构造检索字段
		if(!CMyString.isEmpty(siteIds)){
			return "";
		}
		//如果是查询所有栏目或单站点查询，则不构造检索字段
		if(CMyString.isEmpty(channelId)){
			return "";
		}
		//获得自定义展示字段
		Channel channel = Channel.findById(Integer.parseInt(channelId));
		String showFields = channel.getPropertyAsString("SHOWFIELDS");
		//如果没有设置自定义展示字段，则不构造检索字段
		if(CMyString.isEmpty(showFields)){
			return "";
		}
		// 构造检索选择字段
		StringBuilder sb = new StringBuilder();
		// The channel's SHOWFIELDS text is used unchanged as the leading select columns, and a
		// fixed set of document and channel-document columns follows it.
		sb.append(showFields).append(",");
		sb.append("WCMDocument.CRUSER,WCMDocument.CRTIME,WCMDocument.DOCTYPE,WCMDocument.DOCTITLE,WCMDocument.DOCID,WCMCHNLDOC.DOCCHANNEL,WCMDocument.ATTACHPIC,WCMDocument.DOCLINKTO,WCMDocument.DOCMIRRORTO,WCMCHNLDOC.CHNLID," +
					"WCMCHNLDOC.DOCORDERPRI,WCMCHNLDOC.MODAL,WCMCHNLDOC.INVALIDTIME,WCMCHNLDOC.DOCKIND,WCMChnlDoc.DocStatus,WCMCHNLDOC.RECID,WCMCHNLDOC.DOCID,WCMDocument.FLOWOPERATIONMARK");
		
		return sb.toString();
	}
	
	/***
	 * 获得是否只有拷贝状态的信息,构造线性化检索条件
	 * @param context - MethodContext
	 * @return WCMFilter - wcmfilter
	 */
	public static WCMFilter getFilterForCopyOnly(MethodContext context) {
		// 是否是只是原稿状态下：尚未成为镜像文档，或者镜像更新差异文档
		boolean onlyForCopy = context.getValue("OnlyForCopy", false);
		// Never returns null. When OnlyForCopy is false, or DocModal is not 5, 4 or 1, the filter
		// comes back with no where set.
		WCMFilter wcmfilter = new WCMFilter();
		if(onlyForCopy){
			int docModal = context.getValue("DocModal", 0);
			// 其中5为尚未成为镜像，4为尚未创建镜像信息
			if (docModal == 5)
				wcmfilter.setWhere("WCMChnlDoc.Modal = 2 or WCMChnlDoc.Modal = 3");
			//尚未创建镜像信息
			else if (docModal == 4) {
				wcmfilter.setWhere("WCMChnlDoc.Modal = 1 and WCMChnlDoc.DocOutUpId > 0");
			} 
			else if(docModal == 1){
				wcmfilter.setWhere("WCMChnlDoc.Modal = 1 and WCMChnlDoc.DocOutUpId <= 0");
			}
		}
		return wcmfilter;
	}

	/**
	 * 根据文档状态构造wcmfilter
	 * @param context - MethodContext
	 * @return WCMFilter - wcmfilter
	 */
	public static WCMFilter getFilterForStatus(MethodContext context) {
		// 获得传递过来的DocStatus
		String docStatus = context.getValue("DOCSTATUS");
		WCMFilter wcmfilter = new WCMFilter();
		// Only a comma-separated list of integers is accepted, with optional minus signs and
		// spaces, such as " 1, -2,10 ". Anything else, including an empty value, returns null
		// rather than an empty filter.
		if(!CMyString.isEmpty(docStatus) && docStatus.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*")){
			wcmfilter.setWhere("WCMChnlDoc.DOCSTATUS in("+ CMyString.filterForSQL(docStatus)+")");
		}
		else
			return null;
		return wcmfilter;
	}
	
	/**
	 * 根据传入的CMSBaseObjs对象获得相应的查询条件
	 * 
	 * @param objs
	 * @param doc_column_name
	 * @return String
	 */
	public static String getFilterWhere(CMSBaseObjs objs,String doc_column_name) {
		//非草稿状态的数据
		String docstatus = " and docstatus > 0";
		//获得所有选择发布内容
		//1.生成查询的语句
		//2.将条件初始化
		String filterWhere = "";
		// A single id gives "col = 5 and docstatus > 0", while several give "col in (5,6,7) and
		// docstatus > 0". The ids are written directly into the SQL without placeholders.
		if(objs.size()==1){
			filterWhere += doc_column_name + " = "+ objs.getIdAt(0);
		}else{
			filterWhere += doc_column_name +" in (" + objs.getIdAt(0);
			int size = objs.size();
			for (int i = 1; i < size; i++) {
				filterWhere += ","+objs.getIdAt(i);
			}
			filterWhere += ")"; 
		}
		filterWhere += docstatus;
		return filterWhere;
	}
	
	
	/**
	 * 在下拉框中根据用户、组对栏目进行过滤；
	 * 如果是站点管理员但没有权限，或者如果都在用户组里选中的话，就不分站点管理员
	 * @param context 检索上下文
	 * @param oper 当前登录的操作用户
	 * @param filter 检索条件
	 * @param chnls 拥有查看权限的栏目列表(这里的代码没起作用)
	 * @throws WCMException
	 */
	public static void filterForUser(MethodContext context,User oper,WCMFilter filter,Channels chnls) throws WCMException
	{
		// Nothing happens unless IsInStat is true. In that case, conditions are merged into
		// filter, which is the only argument this method changes for the caller.
		if(context.getValue("IsInStat",false))
		{
			// 取出CrUser,如果为空就取出GroupId
			String strCrUser=context.getValue("CrUser");
			// 空字符串
			String empty="";
			// The base condition keeps positive statuses on positive channel ids and excludes
			// status 1028. A non-empty CrUser is added as a quoted literal after
			// CMyString.filterForSQL, not as a placeholder.
			String where = "WCMChnlDoc.DocStatus > 0 and WCMChnlDoc.CHNLID>0"+" and WCMChnlDoc.DocStatus != "+1028;
			if(strCrUser!=null&&!strCrUser.equals(empty))
			{
				where += " and WCMChnlDoc.CrUser='"+CMyString.filterForSQL(strCrUser)+"'";
			}
			WCMFilter userfilter = new WCMFilter("",where,"");
			User _oper = null;
			IChnlDeptMgr chnlDeptMgr=(IChnlDeptMgr)DreamFactory.createObjectById("IChnlDeptMgr");		
			Groups currentGroups = new Groups(null);
			_oper=ContextHelper.getLoginUser();
			// 将该用户所管理的组，放在currentGroups中
			Groups groups = _oper.getGroups();
			// Collects the groups among the login user's own groups that this user administers.
			// These groups drive the channel narrowing when the user is not treated as a site
			// admin.
			for(int i = 0;i<groups.size();i++){
				Group currentGroup = (Group)groups.getAt(i);
				if(currentGroup.isAdministrator(_oper)){
					currentGroups.addElement(currentGroup); 
				}
			};
			// 判断用户是不是站点管理员，有无站点的查看权限，站点帐户管理由系统配置项确定；
			boolean isSiteAdmin=false;
			boolean hasSiteRight=false;
			// hasSiteRight becomes true as soon as the user has right 1 on any site that
			// WebSites.openWCMObjs returns for the user.
			WebSites wsArray=WebSites.openWCMObjs(_oper, null);
			for(int m=0;m<wsArray.size();m++)
			{
				// 有站点的查看权限，就设置为真，中断循环；
				if(AuthServer.hasRight(_oper, (WebSite)wsArray.getAt(m), 1))
				{
					hasSiteRight=true;
					break;
				}
			}
			// 获得系统配置中是否站点权限到用户 STAT_BY_SITEADMIN,true表示站点权限到用户.
			String sternStatByUser=ConfigServer.getServer().getSysConfigValue("STAT_BY_SITEADMIN","false");
			// isSiteAdmin depends only on the STAT_BY_SITEADMIN setting and not on the user. Both
			// it and hasSiteRight must be true for the per-user branch.
			if (sternStatByUser!=null&&"true".equalsIgnoreCase(sternStatByUser.trim()))
				isSiteAdmin=true;
			
			
			// 获得用户组
			int groupId = context.getValue("GroupId", 0);
			//用户组不为空
			if (groupId != 0) {
				Group currentGroup = Group.findById(groupId);
				if (hasSiteRight && isSiteAdmin) {
					// Collects the users of the selected group and of all its descendant groups
					// through getAllUsers, skipping null entries.
					Users users = getAllUsers(currentGroup,_oper);
					Users filterUsers = new Users(_oper);
					for (int j = 0; j < users.size(); j++) {
						// 过滤异常值
						if (users.getAt(j) == null) {
							continue;
						}
						filterUsers.addElement(users.getAt(j));
					}
					// 根据用户显示过滤器数据
					Users oprUsers = filterUsers;
					if (oprUsers != null && oprUsers.size() > 0) {
						// 只有当只查询一个用户时，使用＝
						if (oprUsers.size() == 1) {
							User userRecord = (User) oprUsers.getAt(0);
							where += " and WCMChnlDoc.Cruser = ?";
							// Each user is reloaded by id, and its name is what gets bound as the
							// value.
							User record = User.findById(userRecord.getId());
							userfilter.setWhere(where);
							userfilter.addSearchValues(0, record.getName());
						}
						// 当查询多个用户时，用 or 组合SQL语句;
						else {
							int cursize = oprUsers.size();
							for (int k = 0; k < cursize; k++) {
								User tempuser = (User) oprUsers.getAt(k);
								if (k == 0) {
									where += " and (WCMChnlDoc.CrUser = ? or ";
								} else if (k != cursize - 1) {
									where += "WCMChnlDoc.CrUser = ? or ";
								} else {
									where += "WCMChnlDoc.CrUser = ?)";
								}
								User tempUser = User.findById(tempuser.getId());
								userfilter.addSearchValues(k, tempUser.getName());
							}
							userfilter.setWhere(where);
						}
					}
				}
				// 只保留属于指定组（含其子组）的管理组
				else {
					// Walks each administered group's chain of parents, starting with a clone of
					// the group itself. The group is kept if the selected group appears anywhere
					// in that chain, that is, if it is the selected group or one of its
					// descendants.
					Groups groupTemp = new Groups(_oper);
					for (int j = 0; j < currentGroups.size(); j++) {
						Group tempGroup = (Group) currentGroups.getAt(j);
						Group cloneGroup = (Group) tempGroup.clone();
						while (cloneGroup != null) {
							if (cloneGroup.getId() == currentGroup.getId()) {
								groupTemp.addElement(tempGroup);
								break;
							}
							cloneGroup = cloneGroup.getParent();
						}
					}
					currentGroups = groupTemp;
				}
			}
			// The user conditions are merged into the caller's filter before any channel narrowing
			// takes place.
			filter.mergeWith(userfilter);
			//如果是站点管理员，就可以查询站点所有用户的信息
			if(hasSiteRight && isSiteAdmin){
				String siteIds = "";
				WebSites sites = WebSites.openWCMObjs(_oper, null);
				for (int n = 0; n < sites.size(); n++) {
					WebSite site = (WebSite) sites.getAt(n);
					if(AuthServer.hasRight(_oper, site, 1)){
						if(siteIds.length() <= 0){
							siteIds += site.getId();
						}else{
							siteIds += "," + site.getId();
						}
					}
				}
				if (siteIds.length() > 0) {					
					// Lists the ids of the sites on which the user has right 1, as in "SITEID in
					// (3,7)". The subset of chnls that belong to those sites is then built.
					String where1 = "SITEID in (" + siteIds + ")";
					
					Channels channels = Channels.openWCMObjs(_oper,new WCMFilter("", where1, ""));
					Channels tempChls = new Channels(null);
					for (int a = 0; a < chnls.size(); a++) {
						Channel chnl = (Channel) chnls.getAt(a);
						if (channels.indexOf(chnl) >= 0) {
							tempChls.addElement(chnl);
						}
					}
					chnls = tempChls;
				} 
				return;
			}
			// 如果是当前登录用户不是站点管理员，但是有其他组 
			// 判断组合之前栏目过滤器中的栏目是非拥有栏目数据操作权限的组的栏目
			if(currentGroups!=null&&currentGroups.size()!=0)
			{
				// The channels linked to the administered groups come from the IChnlDeptMgr
				// component, and only the chnls entries found among them are kept.
				Channels channels=Channels.findByIds(_oper, chnlDeptMgr.getChnlIdsByDepts(currentGroups));
				Channels channels2=new Channels(null);
				for(int a=0;a<chnls.size();a++){
					Channel chnl=(Channel)chnls.getAt(a);
					if(channels.indexOf(chnl)>=0){
						channels2.addElement(chnl);
					}
				}
				chnls=channels2;
			}
			return;
		}
		return;
	}
	
	/**
	 * 获取组及子组的用户
	 * @param group
	 * @param user
	 * @return Users
	 * @throws WCMException
	 */
	public static Users getAllUsers(Group group, User user)
			throws WCMException {
		// Collects the group's own users first, then recursively adds the users of each direct
		// child group, found by ParentId equal to this group's id. The result therefore covers the
		// whole subtree, and null child entries are skipped.
		Users users = group.getUsers(user);
		WCMFilter filter = new WCMFilter("", "ParentId = ?", "");
		filter.addSearchValues(0, group.getId());
		Groups subgroups = Groups.openWCMObjs(user, filter);
		if (subgroups.size() > 0) {
			int size = subgroups.size();
			for (int i = 0; i < size; i++) {
				Group subgroup = (Group) subgroups.getAt(i);
				if (subgroup == null) {
					continue;
				}
				Users subusers = getAllUsers(subgroup,user);
				// 合并两个用户组对象
				users.addWith(subusers);
			}
		}
		return users;
	}


}
