/*
 * Manages site membership rows in WCMSiteUser, each linking a SiteId to an object given by ObjType
 * and ObjId; within this class, users appear as 204, roles as 203 and groups as 201. The typed add
 * and remove methods validate their arguments and delegate to addSiteMember and removeSiteMember.
 * Both of those look up the row through getSiteUser first, so adding twice saves one row and
 * removing an absent member does nothing. The query methods build WHERE fragments, merge them with
 * a caller's filter, and list sites, users, groups or roles. The visibility checks reuse the same
 * site-selection fragment. Every query and save runs as the login user from ContextHelper.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.SiteMember;
import com.calbedor.components.wcm.content.persistent.SiteMembers;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

public class SiteMemberMgr
{
	public SiteMemberMgr(){
	}

	/**
	 * 增加站点用户
	 * @param p_oWebSite : 指定的站点
	 * @param p_oUser : 用户对象
	 */
	public void addSiteUser(WebSite p_oWebSite,User p_oUser) throws WCMException{
		// assertNotNull throws WCMException with code 10 and this message when the site is null.
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		assertNotNull(p_oUser, I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label2","指定的用户无效!"));		
		addSiteMember(p_oWebSite.getId(),p_oUser.getWCMType(),p_oUser.getId());
	}

	/**
	 *  删除站点用户
	 * @param p_oWebSite
	 * @param p_oUser
	 */
	public void removeSiteUser(WebSite p_oWebSite,User p_oUser) throws WCMException
	{
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		assertNotNull(p_oUser,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label2","指定的用户无效!"));
		removeSiteMember(p_oWebSite.getId(),p_oUser.getWCMType(),p_oUser.getId());			
	}

	/**
	 * 增加站点用户组
	 * @param p_oWebSite : 指定的站点
	 * @param p_oGroup : 用户组对象
	 */
	public void addSiteGroup(WebSite p_oWebSite,Group p_oGroup) throws WCMException
	{
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		assertNotNull(p_oGroup,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label3","指定的用户组无效!"));
		addSiteMember(p_oWebSite.getId(),p_oGroup.getWCMType(),p_oGroup.getId());
	}

	/**
	 *  删除站点用户组
	 * @param p_oWebSite
	 * @param p_oGroup
	 */
	public void removeSiteGroup(WebSite p_oWebSite,Group p_oGroup) throws WCMException
	{
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		assertNotNull(p_oGroup,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label3","指定的用户组无效!"));
		removeSiteMember(p_oWebSite.getId(),p_oGroup.getWCMType(),p_oGroup.getId());			
	}

	/**
	 * 获取本人具有权限的站点列表集合
	 * @param p_oUser, 用户对象(本人)
	 * @param p_oFilter,过滤器
	 */
	public WebSites getUserSites(User p_oUser,WCMFilter p_oFilter) throws WCMException
	{
		assertNotNull(p_oUser,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label4","当前用户无效,无法获取其所在站点集合!"));				
		String strWhere = "Status=0";
		if(!p_oUser.isAdministrator())//管理员可以查看所有站点
		{
			// For a non-admin user named tom, the result is "Status=0 and (CrUser='tom' OR
			// Exists(...))". The name is passed through filterForSQL before being quoted.
			strWhere += " and (CrUser='"+CMyString.filterForSQL(p_oUser.getName())+"' OR "+getSelectSiteWhere(p_oUser)+")";//自己创建的站点或者有权限的站点(详细情况查看此函数)
		}
		WCMFilter oFilter = new WCMFilter("",strWhere,"");
		// The caller's filter is merged onto this base condition, so it can narrow the result but
		// the Status and membership condition still applies.
		oFilter.mergeWith(p_oFilter);
		//获取结果
		return WebSites.openWCMObjs(p_oUser, oFilter);
	}

	/**
	 * 方法私有，获取用户所在站点的where语句
	 * 包含的站点： 1.自己是站点成员的站点
	 * 2.角色2是站点成员的站点
	 * 3.自己所在的角色是站点成员的站点
	 * 4.自己所在的组以及其所有上级组是站点成员的站点
	 * 
	 * @param p_oUser
	 * @return
	 */
	private String getSelectSiteWhere(User p_oUser) throws WCMException
	{
		// Builds an EXISTS subquery over WCMSiteUser aliased b and correlated with
		// WCMWebSite.SiteId, so any caller must use it in a query whose main table is WCMWebSite.
		int nUserId = p_oUser.getId();
		//组装1.若自己直接就是某个站点成员的情况下,则显示该站点;
		StringBuffer usersql = new StringBuffer();
		usersql.append("(").append("ObjType").append("=").append(204).append(" and ")
		.append("ObjId").append("=").append(nUserId).append(")");
		
		StringBuffer strSQL = new StringBuffer();
		strSQL.append("Exists(");
		strSQL.append("\tselect ").append("b.SiteId").append(" from ")
		.append("WCMSiteUser").append(" b where ");//站点成员表
		strSQL.append("\t(");
		strSQL.append(usersql);
		strSQL.append("\t  or");
		//组装  2
		strSQL.append("\t  (").append("ObjType").append("=").append(203).append(" and ")
		.append("ObjId").append("=").append(2).append(")");
		strSQL.append("\t  or");
		//组装  3
		strSQL.append("\t  (").append("ObjType").append("=").append(203).append(" and ").append("Exists(select ")
		.append("UserId").append(" from ").append("WCMRoleUser").append(" where ")
		.append("UserId").append("=").append(nUserId).append(" and ").append("RoleId")
		.append("=b.").append("ObjId").append("))");
		
		// Group memberships are expanded to include all ancestors, so a site that admits a parent
		// group also admits users in its child groups.
		Groups oGroups = p_oUser.getGroups();
		if (oGroups != null && !oGroups.isEmpty()) {
				//组装  4
				int nLen = oGroups.size();
				Group oParentGroup;
				Group oSonGroup;
				// nLen is taken before any parents are appended, so only the user's own groups
				// start a walk. The while loop then climbs each chain itself.
				for (int i = 0; i < nLen; i++) {
					oSonGroup = (Group)oGroups.getAt(i);
					if(oSonGroup == null){
						continue;
					}
					oParentGroup = oSonGroup.getParent();
					// 将尚未加入的上级组逐级加入组集合
					while (oParentGroup != null
							&& oGroups.indexOf(oParentGroup.getId()) < 0) {
						oGroups.addElement(oParentGroup.getId());
						oParentGroup = oParentGroup.getParent();
					}
				}
			// Appended only when the user has at least one group, so an empty IN list is never
			// produced.
			strSQL.append(" or (b.ObjType=").append(201).append(" and b.ObjId in(").append(oGroups.getIdListAsString()).append("))");
		}
		//所有查询结束
		strSQL.append(")");
		// 下面是需要拼上主表约束
		strSQL.append(" and b.SiteId=WCMWebSite.SiteId").append(" )");
		return strSQL.toString();
	}

	/**
	 * 获取站点成员用户集合
	 * @param p_oWebSite
	 * @param p_oFilter
	 * @return
	 * @throws WCMException
	 */
	public Users getSiteUsers(WebSite p_oWebSite,WCMFilter p_oFilter) throws WCMException
	{
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		//组装查询字符串(用户未删除,而且站点id和用户id符合)
		String strWhere = "ISDELETED=0 AND "
					+"EXISTS(SELECT ObjId FROM "
					+"WCMsiteUser WHERE SiteId=? AND "+
					"ObjType=204 AND "+
					"WCMUser.UserId="+
					"WCMsiteUser.ObjId)";
		WCMFilter oFilter = new WCMFilter("",strWhere,"");
		// Binds the site id to the single placeholder in the subquery.
		oFilter.addSearchValues(p_oWebSite.getId());
		oFilter.mergeWith(p_oFilter);
		
		Users oUsers = new Users(getLoginUser());
		oUsers.open(oFilter);
		Object oObj = null;
		int nLen = oUsers.size();
		User oUser = null;
		// 从后往前遍历,移除元素后不影响未遍历的下标
		for(int i=nLen-1; i>=0; i--)
		{
			oUser = (User)oUsers.getAt(i);
			//为空或名称含$的用户，从集合中移除
			if(oUser == null || oUser.getName().indexOf("$")!=-1)
			{
				// Entries are dropped when they are null or their name contains "$".
				oUsers.remove(oUser,false);
			}
		}
		return oUsers;
	}

	/**
	 * 判断站点对用户可不可见
	 * 
	 * @param p_oUser,用户
	 * @param p_oWebSite,站点
	 * @return 可见
	 */
	public boolean isVisible(User p_oUser, WebSite p_oWebSite)throws WCMException {
		// Administrators and the site's creator (name compared case-insensitively) see the site
		// without a query.
		if (p_oUser.isAdministrator()||p_oUser.getName().equalsIgnoreCase(p_oWebSite.getCrUserName())){
			return true;
		}
		String strWhere = "SiteId=? and "+ getSelectSiteWhere(p_oUser);
		// The table is named WCMWEBSITE because the fragment from getSelectSiteWhere correlates
		// with WCMWebSite.SiteId. The SiteId placeholder restricts the check to this one site.
		WCMFilter oFilter = new WCMFilter("WCMWEBSITE",strWhere,"","SiteId");
		oFilter.addSearchValues(p_oWebSite.getId());
		//查询对应站点个数大于0,说明用户能访问此站点
		return DBManager.getDBManager().sqlExecuteIntQuery(oFilter) > 0;
	}

	/**
	 * 判断站点对CMS对象可不可见
	 * 
	 * @param p_oCMSObj,CMS访问对象
	 * @param p_oWebSite,站点
	 * @return 可见
	 */
	public boolean isVisible(CMSObj p_oCMSObj, WebSite p_oWebSite)throws WCMException {
		// Dispatches on the runtime type because overloads are chosen at compile time. A User or
		// Group passed as CMSObj would otherwise reach the CMSObj overload and skip the admin,
		// creator and parent-group checks.
		if (p_oCMSObj instanceof User){
			return isVisible((User)p_oCMSObj,p_oWebSite);
		}else if(p_oCMSObj instanceof Group){
			return isBelongToSite((Group)p_oCMSObj , p_oWebSite);
		}
		return isBelongToSite(p_oCMSObj , p_oWebSite);
	}

	/**
	 * 判断用户是否属于指定的站点
	 * @param p_oUser : 用户对象
	 * @param p_oWebSite : 站点对象
	 * @return
	 * @throws WCMException
	 */
	public boolean isBelongToSite(User p_oUser,WebSite p_oWebSite) throws WCMException{
		if(p_oUser == null || p_oWebSite == null){
			return false;
		}
		return getSiteUser(p_oWebSite.getId(),p_oUser.getId(),p_oUser.getWCMType()) != null;
	}

	/**
	 * 用户组是否属于指定站点
	 * @param p_oGroup : 用户组对象
	 * @param p_oWebSite : 站点对象
	 * @return
	 * @throws WCMException
	 */
	public boolean isBelongToSite(Group p_oGroup,WebSite p_oWebSite) throws WCMException{
		if(p_oGroup == null || p_oWebSite == null){
			return false;
		}
		//1.自己是否为站点成员
		boolean bResult = getSiteUser(p_oWebSite.getId(),p_oGroup.getId(),p_oGroup.getWCMType()) != null;
		if(bResult){
			return bResult;
		}
		//2.上级组是否属于站点
		return isBelongToSite(p_oGroup.getParent(),p_oWebSite);
	}

	/**
	 * 角色是否属于指定站点
	 * @param p_oRole : 角色对象
	 * @param p_oWebSite : 站点对象
	 */
	public boolean isBelongToSite(Role p_oRole ,WebSite p_oWebSite) throws WCMException{
		if(p_oRole == null || p_oWebSite == null){
			return false;
		}
		return getSiteUser(p_oWebSite.getId(),p_oRole.getId(),p_oRole.getWCMType()) != null;
	}

	/**
	 * CMS对象是否属于指定站点
	 * @param p_oCMSObj ：CMS对象
	 * @param p_oWebSite : 指定站点
	 * @return
	 */
	public boolean isBelongToSite(CMSObj p_oCMSObj,WebSite p_oWebSite) throws WCMException{
		if(p_oCMSObj == null || p_oWebSite == null){
			return false;
		}
		return getSiteUser(p_oWebSite.getId(),p_oCMSObj.getId(),p_oCMSObj.getWCMType()) != null;
	}

	/**
	 * 获取站点下的用户组集合
	 * @param p_oWebSite
	 * @param p_oFilter
	 */
	public Groups getSiteGroups(WebSite p_oWebSite,WCMFilter p_oFilter) throws WCMException
	{
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		//查询
		String strWhere = "EXISTS(SELECT ObjId FROM "
			+"WCMSiteUser WHERE SiteId="+p_oWebSite.getId()+" AND "+
			"ObjType="+201+" AND "+
			"WCMGroup.GroupId="+
			"WCMSiteUser.ObjId)";
		WCMFilter oFilter = new WCMFilter("",strWhere,"");
		oFilter.mergeWith(p_oFilter);
		return Groups.openWCMObjs(getLoginUser(), oFilter);
	}

	/**
	 * 获取站点下的角色集合
	 * @param p_oWebSite
	 * @param p_oFilter
	 * @return
	 * @throws WCMException
	 */
	public Roles getSiteRoles(WebSite p_oWebSite,WCMFilter p_oFilter) throws WCMException
	{
		assertNotNull(p_oWebSite,I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1","指定的站点无效!"));
		String strWhere = "EXISTS(SELECT ObjId FROM "
			+"WCMSiteUser WHERE SiteId=? AND "+
			"ObjType=203 AND "+
			"WCMRole.RoleId="+
			"WCMSiteUser.ObjId)";
		WCMFilter oFilter = new WCMFilter("",strWhere,"");
		// Binds the site id as the first search value, matching the single placeholder in the
		// subquery.
		oFilter.addSearchValues(0, p_oWebSite.getId());
		oFilter.mergeWith(p_oFilter);
		return Roles.openWCMObjs(getLoginUser(), oFilter);
	}

	/**
	 * 增加站点成员
	 */
	public void addSiteMember(int p_nSiteId,int p_nType,int p_nId) throws WCMException
	{
		// getSiteUser takes (site, id, type) while this method takes (site, type, id); the
		// arguments are swapped accordingly. An existing row makes the add a no-op.
		if(getSiteUser(p_nSiteId,p_nId,p_nType) != null){
			return;
		}
		SiteMember oSiteMember = SiteMember.createNewInstance();
		oSiteMember.setSiteId(p_nSiteId);
		oSiteMember.setObjId(p_nId);
		oSiteMember.setObjType(p_nType);
		oSiteMember.save(getLoginUser());
	}
	/**
	 * 删除站点成员
	 */
	public void removeSiteMember(int p_nSiteId,int p_nType,int p_nId) throws WCMException
	{
		SiteMember oSiteMember = getSiteUser(p_nSiteId,p_nId,p_nType);
		if(oSiteMember == null){
			return;
		}
		// A missing row returns above, so only an existing row is deleted, as the login user.
		oSiteMember.delete(getLoginUser());
	}

	/**
	 * 获取用户与站点关系
	 * @param p_nSiteId
	 * @param p_nId
	 * @param p_nType
	 * @return SiteMember,不存在时返回null
	 */
	private SiteMember getSiteUser(int p_nSiteId,int p_nId,int p_nType)throws WCMException
	{
		StringBuffer sbWhere = new StringBuffer("SITEID");sbWhere.append("=");
		sbWhere.append(p_nSiteId);sbWhere.append(" AND ");sbWhere.append("ObjId");sbWhere.append("=");
		sbWhere.append(p_nId);sbWhere.append(" AND ");sbWhere.append("ObjType");sbWhere.append("=");
		sbWhere.append(p_nType);
		WCMFilter oFilter = new WCMFilter("",sbWhere.toString(),"");
		// Only the first matching row is fetched; if duplicate rows exist, just one of them is
		// returned.
		oFilter.setMaxRowNumber(1);
		SiteMembers oSiteMembers = SiteMembers.openWCMObjs(getLoginUser(), oFilter);
		if(oSiteMembers.isEmpty()){
			return null;
		}
		Object obj = oSiteMembers.getAt(0);
		return (SiteMember)obj;
	}

	/**
	 * 是否不为空
	 * @param obj : 判断对象
	 * @param p_strMsg : 错误消息
	 * @throws WCMException
	 */
	private void assertNotNull(Object obj,String p_strMsg) throws WCMException{
		if(obj == null){
			throw new WCMException(10,p_strMsg);
		}
	}

	/**
	 * 获取当前登录用户
	 * @return
	 */
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}

	/**
	 * 通过站点(id),类型(type)获取站点成员集合
	 */
	SiteMembers getSiteMembers(int p_nSiteId,int p_nType) throws WCMException{
		// Package-private; SiteMemberIdsMan uses it to load its snapshot of one site's members of
		// one type.
		String where = "SiteId="+p_nSiteId+" AND ObjType="+p_nType;
		WCMFilter filter = new WCMFilter("",where,"");
		return SiteMembers.openWCMObjs(getLoginUser(), filter);
	}
	
	public WebSites getWebSites(int nObjType,int nObjId,String orderby) throws WCMException{
		if( CMyString.isEmpty( orderby ) )
			orderby = "SiteOrder Desc";
		WCMFilter oFilter = new WCMFilter("","",orderby);
		// Admins get no WHERE condition, so every site is returned.
		if( !isAdmin(nObjType,nObjId) ){
			StringBuffer where = new StringBuffer();
			{
				where.append("exists(select 1 from ");
				where.append("WCMSITEUSER");
				where.append(" where ").append("objId").append("=?");
				where.append(" and ").append("objType").append("=?");
				where.append(" and ");
				where.append("WCMSITEUSER").append(".siteId");
				where.append(" = ");
				where.append("WCMWEBSITE").append(".siteId");
				where.append(")");
				oFilter.setWhere(where.toString());
				
				// Search values must be added in the same order as the ? placeholders: first
				// objId, then objType.
				oFilter.addSearchValues(nObjId);
				oFilter.addSearchValues(nObjType);
			}
			//用户是否属于站点用户组中
			if( nObjType == User.OBJ_TYPE ){
				{
				   where.append(" or exists(select 1 from ");
				   where.append("WCMSITEUSER");
				   where.append(" where ").append("objType").append("=?");
				   where.append(" and ").append("objId").append(" in ");
				   where.append("(select groupid from ").append("WCMGrpUser").append(" where UserId").append("=?)");
				   where.append(" and ");
				   where.append("WCMSITEUSER").append(".siteId");
				   where.append(" = ");
				   where.append("WCMWEBSITE").append(".siteId");
				   where.append(")");
				   // For user 7, the values end up as 7, the user type, 201, 7, 203 and 7, in
				   // placeholder order.
				   oFilter.addSearchValues(201);
				   oFilter.addSearchValues(nObjId);
				}
				//用户是否属于站点角色中
				{
				   where.append(" or exists(select 1 from ");
				   where.append("WCMSITEUSER");
				   where.append(" where ").append("objType").append("=?");
				   where.append(" and ").append("objId").append(" in ");
				   where.append("(select roleId from ").append("WCMRoleUser").append(" where UserId").append("=?)");
				   where.append(" and ");
				   where.append("WCMSITEUSER").append(".siteId");
				   where.append(" = ");
				   where.append("WCMWEBSITE").append(".siteId");
				   where.append(")");	
				   
				   oFilter.addSearchValues(203);
				   oFilter.addSearchValues(nObjId);
				}
			}			
			
			// Replaces the WHERE condition set above with the full text, including any OR clauses
			// appended for users.
			oFilter.setWhere(where.toString());
		}
		return WebSites.openWCMObjs(getLoginUser(), oFilter);
	}
	
	//判断用户是不是系统管理员
	private boolean isAdmin( int nObjType,int nObjId ) throws WCMException{
		switch (nObjType) {
		// Only the role whose id is 1 counts as an administrator role.
		case Role.OBJ_TYPE://角色
			if( nObjId == 1 )
				return true;
			else
				return false;
		case User.OBJ_TYPE://用户
			// A user that cannot be found is not treated as an administrator.
			User user = User.findById(nObjId);
			if( user != null ){
				return user.isAdministrator();
			}
			return false;
		}
		// Any other object type is never treated as an administrator.
		return false;
	}
}
