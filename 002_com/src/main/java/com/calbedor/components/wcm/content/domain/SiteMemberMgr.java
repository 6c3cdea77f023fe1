/*
 * Manages which users, groups and roles belong to a web site, stored as SiteMember rows keyed by
 * site id, object id and object type, and answers which sites a principal can reach. The add and
 * remove methods check their arguments first, then go through getSiteUser, so they store a pair at
 * most once and ignore pairs that are missing. The site queries build SQL where clauses from
 * direct member rows, role links and group trees, tie them to WCMWebSite by site id, and merge in
 * any caller filter. Persistence calls run as the login user from ContextHelper, except
 * getUserSites, which opens sites as the given user.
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
	public void addSiteUser(WebSite _site, User _user)
			throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		assertNotNull(_user, I18NMessage.get(SiteMemberMgr.class,
				"SiteMemberMgr.label2", "指定的用户无效!"));
		// Stores the user's WCM type as the row's ObjType, which the site queries later compare
		// with fixed type codes.
		addSiteMember(_site.getId(), _user.getWCMType(), _user.getId());
	}

	public void removeSiteUser(WebSite _site, User _user)
			throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		assertNotNull(_user, I18NMessage.get(SiteMemberMgr.class,
				"SiteMemberMgr.label2", "指定的用户无效!"));
		removeSiteMember(_site.getId(), _user.getWCMType(), _user.getId());
	}

	public void addSiteGroup(WebSite _site,
			Group _group) throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		assertNotNull(
				_group,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label3",
						"指定的用户组无效!"));
		addSiteMember(_site.getId(), _group.getWCMType(), _group.getId());
	}

	public void removeSiteGroup(WebSite _site,
			Group _group) throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		assertNotNull(
				_group,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label3",
						"指定的用户组无效!"));
		removeSiteMember(_site.getId(), _group.getWCMType(), _group.getId());
	}

	public WebSites getUserSites(User _currUser, WCMFilter _filter)
			throws WCMException
	{
		assertNotNull(_currUser,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label4",
						"当前用户无效,无法获取其所在站点集合!"));
		// Only sites with Status=0 are listed. Administrators get every such site, and others only
		// sites they created (name escaped by filterForSQL) or reach through membership.
		String sWhere = "Status=0";
		if (!_currUser.isAdministrator())
			sWhere = sWhere + " and (CrUser='"
					+ CMyString.filterForSQL(_currUser.getName()) + "' OR "
					+ getSelectSiteWhere(_currUser) + ")";

		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		// The caller's filter is merged into this base filter, and the sites are then opened as
		// _currUser rather than the login user.
		aFilter.mergeWith(_filter);
		return WebSites.openWCMObjs(_currUser, aFilter);
	}

	/**
	 * 获取用户管辖的站点的查询条件
	 */
	private String getSelectSiteWhere(User _user)
			throws WCMException
	{
		int nUserId = _user.getId();
		// Direct membership: a type 204 row whose ObjId is this user's id.
		String sUserMembersWhere = "(ObjType=" + 204 + " and ObjId=" + nUserId
				+ ")";
		// The EXISTS subquery is tied to the outer WCMWebSite row by SiteId and matches when any
		// member row of that site fits one of the alternatives. The parenthesis opened here is
		// closed only after the optional group clause.
		String sExtraWhere = "Exists("
				+ "	select b.SiteId from " + "WCMSiteUser" + " b where " +
				// 此用户为站点成员
				"	("
				+ sUserMembersWhere
				+
				// 此用户为系统成员
				"	  or"
				+ "	  (ObjType="
				+ 203
				+ " and ObjId="
				+ 2
				+ ")"
				+
				// 此用户属于系统控制下的角色成员
				"	  or" + "	  (ObjType=" + 203
				+ " and Exists(select UserId from " + "WCMRoleUser"
				+ " where UserId=" + nUserId + " and RoleId=b.ObjId))";
		// Group clause: collects the user's groups plus their ancestors, then matches type 201
		// rows whose ObjId is in that list.
		Groups groups = _user.getGroups();
		if (groups != null && !groups.isEmpty())
		{
			// nSize is read before the loop, so added ancestor ids are not walked again. The inner
			// loop climbs each chain and stops at an ancestor already listed. Example: a group 5
			// whose parent is 3, under root 1, yields ids 5, 3 and 1.
			int nSize = groups.size();
			for (int i = 0; i < nSize; ++i)
			{
				Group group = (Group) groups.getAt(i);
				if (group == null)
					continue;
				Group parentGroup = group.getParent();
				while ((parentGroup != null)
						&& (groups.indexOf(parentGroup.getId()) < 0))
				{
					groups.addElement(parentGroup.getId());
					parentGroup = parentGroup.getParent();
				}
			}
			sExtraWhere = sExtraWhere + " or (b.ObjType=" + 201
					+ " and b.ObjId in(" + groups.getIdListAsString() + "))";
		}
		// Closes the alternatives, then closes the EXISTS after matching b.SiteId to
		// WCMWebSite.SiteId, so the outer query must select from WCMWebSite.
		sExtraWhere = sExtraWhere + ")";
		sExtraWhere = sExtraWhere + " and b.SiteId=" + "WCMWebSite" + ".SiteId "
				+ ")";
		return sExtraWhere;
	}

	/**
	 * 获取站点成员
	 */
	public Users getSiteUsers(WebSite _site, WCMFilter _filter)
			throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		// Keeps users not marked deleted that have a type 204 row for this site; the site id is
		// bound to the single placeholder.
		String sWhere = "ISDELETED=0 AND EXISTS(SELECT ObjId FROM "
				+ "WCMsiteUser" + " WHERE SiteId=? AND ObjType=" + 204
				+ " AND " + "WCMUser" + ".UserId=" + "WCMsiteUser"
				+ ".ObjId)";
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		aFilter.addSearchValues(_site.getId());
		aFilter.mergeWith(_filter);
		// Users are opened as the login user, not as a caller-supplied user.
		Users users = new Users(getLoginUser());
		users.open(aFilter);
		// 去掉名称中含有$的特殊用户.
		int size = users.size();
		User user = null;
		for (int i = 0; i < size; i++)
		{
			user = (User) users.getAt(i);
			// Null entries and users whose name contains "$" are removed from the returned list.
			if (user == null || user.getName().indexOf("$") != -1)
				users.remove(user, false);
		}
		return users;
	}

	/**
	 * 判断指定的用户是否位于站点管理员的可管辖范围内.
	 */
	public boolean isVisible(User _user, WebSite _site)
			throws WCMException
	{
		// Administrators and the site's creator, matched by name ignoring case, pass without a
		// query.
		if (_user.isAdministrator()
				|| _user.getName().equalsIgnoreCase(_site.getCrUserName()))
		{
			// 系统管理员或站点创建者
			return true;
		}
		// Otherwise the membership clause from getUserSites is applied to this one site, and the
		// result is true only when the integer query on SiteId yields a positive value.
		String sWhere = "SiteId=? and " + getSelectSiteWhere(_user);
		WCMFilter filter = new WCMFilter("WCMWEBSITE", sWhere, "", "SiteId");
		filter.addSearchValues(_site.getId());
		return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
	}

	public boolean isVisible(CMSObj _operator, WebSite _site)
			throws WCMException
	{
		// Users get the full visibility check and groups the membership check up their parent
		// chain. Any other object, a role included, gets a direct lookup of its own row.
		if (_operator instanceof User)
		{
			return isVisible((User) _operator, _site);
		}
		else if (_operator instanceof Group)
		{
			return isBelongToSite((Group) _operator, _site);
		}
		return isBelongToSite(_operator, _site);
	}

	public boolean isBelongToSite(User _user, WebSite _site)
			throws WCMException
	{
		// Returns false on null input instead of throwing, unlike the add and remove methods.
		if (_user == null || _site == null)
		{
			return false;
		}
		return getSiteUser(_site.getId(),_user.getId(), _user.getWCMType()) != null;
	}

	public boolean isBelongToSite(Group _group, WebSite _site)
			throws WCMException
	{
		if (_group == null || _site == null)
		{
			return false;
		}
		boolean bBelongTo = getSiteUser(_site.getId(),_group.getId(),
				_group.getWCMType()) != null;
		if (bBelongTo)
		{
			return true;
		}
        // When the group is not a member itself, the check retries with its parent; the null check
        // ends the climb past the root. Example: group C under B under A, with only A a member,
        // returns true on the third call.
        Group pObj = _group.getParent();
        return isBelongToSite(pObj, _site);
	}

	public boolean isBelongToSite(Role _role, WebSite _site)
			throws WCMException
	{
		if (_role == null || _site == null)
		{
			return false;
		}
		return getSiteUser(_site.getId(), _role.getId(), _role.getWCMType()) != null;
	}

	public boolean isBelongToSite(CMSObj _operator,
			WebSite _site) throws WCMException
	{
		if (_operator == null || _site == null)
		{
			return false;
		}
		return getSiteUser(_site.getId(),_operator.getId(),_operator.getWCMType()) != null;
	}

	/**
	 * 获取属于站点的用户组
	 */
	public Groups getSiteGroups(WebSite _site, WCMFilter _filter)
			throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		// Matches groups that have a type 201 row for this site; parent or child groups are not
		// included.
		String sWhere = "EXISTS(SELECT ObjId FROM " + "WCMSiteUser"
				+ " WHERE SiteId=" + _site.getId() + " AND ObjType=" + 201
				+ " AND " + "WCMGroup" + ".GroupId=" + "WCMSiteUser"
				+ ".ObjId)";
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		aFilter.mergeWith(_filter);
		return Groups.openWCMObjs(getLoginUser(), aFilter);
	}

	public Roles getSiteRoles(WebSite _site, WCMFilter _fitler)
			throws WCMException
	{
		assertNotNull(
				_site,
				I18NMessage.get(SiteMemberMgr.class, "SiteMemberMgr.label1",
						"指定的站点无效!"));
		String sWhere = "EXISTS(SELECT ObjId FROM " + "WCMSiteUser"
				+ " WHERE SiteId=? AND ObjType=" + 203 + " AND " + "WCMRole"
				+ ".RoleId=" + "WCMSiteUser" + ".ObjId)";
		WCMFilter aFilter = new WCMFilter("", sWhere, "");
		// Binds the site id to the query's only placeholder.
		aFilter.addSearchValues(0, _site.getId());
		aFilter.mergeWith(_fitler);
		return Roles.openWCMObjs(getLoginUser(), aFilter);
	}

	/**
	 * The parameter order here is (site, type, id), while getSiteUser takes (site, id, type), and
	 * the call below swaps them to match.
	 */
	public void addSiteMember(int _nSiteId, int _nObjType, int _nObjId)
			throws WCMException
	{
		// Returns early if the row already exists, so repeated adds leave a single row.
		SiteMember siteUser = getSiteUser(_nSiteId, _nObjId, _nObjType);
		if (siteUser != null)
			return;
		siteUser = SiteMember.createNewInstance();
		siteUser.setSiteId(_nSiteId);
		siteUser.setObjId(_nObjId);
		siteUser.setObjType(_nObjType);
		siteUser.save(getLoginUser());
	}

	public void removeSiteMember(int _nSiteId, int _nObjType, int _nObjId)
			throws WCMException
	{
		// A missing row is ignored, so removing the same member twice does nothing the second
		// time.
		SiteMember siteUser = getSiteUser(_nSiteId, _nObjId, _nObjType);
		if (siteUser == null)
			return;
		siteUser.delete(getLoginUser());
	}

	private SiteMember getSiteUser(int _nSiteId, int _nObjId, int _nObjType)
			throws WCMException
	{
		// The values are ints and are written into the text directly. At most one row is read, and
		// null means there is no membership.
		StringBuffer sbWhere = new StringBuffer("SITEID=");
		sbWhere.append(_nSiteId);
		sbWhere.append(" AND ObjId=");
		sbWhere.append(_nObjId);
		sbWhere.append(" AND ObjType=");
		sbWhere.append(_nObjType);
		WCMFilter aFilter = new WCMFilter("", sbWhere.toString(), "");
		aFilter.setMaxRowNumber(1);
		SiteMembers siteUsers = SiteMembers.openWCMObjs(getLoginUser(), aFilter);
		return (siteUsers.isEmpty()) ? null : (SiteMember) siteUsers.getAt(0);
	}

	private void assertNotNull(Object _object, String _sDesc)
			throws WCMException
	{
		// Throws error code 10 with the caller's localized message.
		if (_object == null)
			throw new WCMException(10, _sDesc);
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	/**获取站点配置的某一对象类型的成员.*/
	SiteMembers getSiteMembers(int _nSiteId, int _nMemberType)
			throws WCMException
	{
		// Returns every member row of one type for a site, without joining the member tables.
		WCMFilter aFilter = new WCMFilter("", "SiteId=" + _nSiteId
				+ " AND ObjType=" + _nMemberType, "");
		return SiteMembers.openWCMObjs(getLoginUser(), aFilter);
	}

	/**
	 * 获取指定用户或用户组有权限的站点;
	 *
	 * @param _objType
	 *            对象类型
	 * @param _objId
	 *            对象id
	 * @param _sOrder
	 *            排序方式
	 */
	public WebSites getWebSites(int _objType, int _objId, String _sOrder)
			throws WCMException
	{

		// An empty order falls back to SiteOrder descending.
		if (CMyString.isEmpty(_sOrder))
		{
			_sOrder = "SiteOrder Desc";
		}

		WCMFilter filter = new WCMFilter("", "", _sOrder);

		// 如果不是系统管理员权限，用户或者用户组在WCMSiteUser中ObjType要为相应，objId要在相应集合中，且WCMSiteUser.siteId
		// = WCMWebSite.siteId
		if (!isAdmin(_objType, _objId))
		{

			StringBuffer sbWhere = new StringBuffer();
			sbWhere.append("exists(select 1 from ");
			sbWhere.append("WCMSITEUSER");
			sbWhere.append(" where objId=? and objType=?");
			sbWhere.append(" and ");
			sbWhere.append("WCMSITEUSER").append(".siteId");
			sbWhere.append(" = ");
			sbWhere.append("WCMWEBSITE").append(".siteId");
			sbWhere.append(")");

			filter.setWhere(sbWhere.toString());
			// Placeholders are bound in text order: objId and objType here, then 201 and objId,
			// then 203 and objId for users. Example: user 7 binds 7, 204, 201, 7, 203, 7.
			filter.addSearchValues(_objId);
			filter.addSearchValues(_objType);
			// Only users also reach sites through their groups in WCMGrpUser and their roles in
			// WCMRoleUser. A group or role id matches only its own rows, with no parent groups.
			if (_objType == 204)
			{
				sbWhere.append(" or exists(select 1 from ");
				sbWhere.append("WCMSITEUSER");
				sbWhere.append(" where objType=?");
				sbWhere.append(" and objId in ");
				sbWhere.append("(select groupid from WCMGrpUser where UserId=?)");
				sbWhere.append(" and ");
				sbWhere.append("WCMSITEUSER").append(".siteId");
				sbWhere.append(" = ");
				sbWhere.append("WCMWEBSITE").append(".siteId");
				sbWhere.append(")");

				filter.addSearchValues(201);
				filter.addSearchValues(_objId);

				sbWhere.append(" or exists(select 1 from ");
				sbWhere.append("WCMSITEUSER");
				sbWhere.append(" where objType=?");
				sbWhere.append(" and objId in ");
				sbWhere.append("(select roleId from WCMRoleUser where UserId=?)");
				sbWhere.append(" and ");
				sbWhere.append("WCMSITEUSER").append(".siteId");
				sbWhere.append(" = ");
				sbWhere.append("WCMWEBSITE").append(".siteId");
				sbWhere.append(")");

				filter.addSearchValues(203);
				filter.addSearchValues(_objId);
			}
			// Sets the where clause again because the clause grew after the first setWhere.
			filter.setWhere(sbWhere.toString());

		}
		return WebSites.openWCMObjs(getLoginUser(), filter);
	}

	private boolean isAdmin(int _objType, int _objId) throws WCMException
	{
		// For type 204 the user is looked up and its administrator flag is checked, type 203
		// counts as admin only for ObjId 1, and any other type is never admin.
		switch (_objType)
		{
			case 204:
				User user = User.findById(_objId);
				return user != null && user.isAdministrator();
			case 203:
				return _objId == 1;
		}
		return false;
	}

}
