/*
 * Adapts one site's members of a single member type to the hook methods of BaseIdsMan. The
 * existing members are loaded once at construction and then read and removed by index. New
 * relations are saved as fresh SiteMember rows for the given object id.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.SiteMember;
import com.calbedor.components.wcm.content.persistent.SiteMembers;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BaseIdsMan;
import com.calbedor.infra.common.WCMException;

public class SiteMemberIdsMan extends BaseIdsMan {
	/**
	 * A snapshot taken in the constructor; the index-based hooks below all refer to this
	 * collection.
	 */
	private SiteMembers m_oSiteMembers;
	private WebSite m_site;
	private SiteMemberMgr m_siteMemberMgr;
	private int m_nMemberType;
	protected SiteMemberIdsMan() {
	}
	public SiteMemberIdsMan(WebSite p_oSite,int p_nMemberType)
			throws WCMException {
		if (p_oSite == null){
			throw new WCMException(10, I18NMessage.get(SiteMemberIdsMan.class, "SiteMemberIdsMan.label1","无效的站点!"));
		}
		m_site = p_oSite;
		m_siteMemberMgr = (SiteMemberMgr) DreamFactory.createObjectById("SiteMemberMgr");
		m_nMemberType = p_nMemberType;
		// Only members whose ObjType equals the given member type are loaded, so ids of other
		// member types are never seen here.
		m_oSiteMembers = m_siteMemberMgr.getSiteMembers(p_oSite.getId(), m_nMemberType);
	}

	protected int getExistsSize() {
		return m_oSiteMembers.size();
	}

	protected int getExistsIdAt(int p_nIndex) {
		SiteMember oSiteUser = (SiteMember) m_oSiteMembers
				.getAt(p_nIndex);
		if (oSiteUser == null){
			// A null entry at the index is reported as id -1.
			return -1;
		}
		return oSiteUser.getObjId();
	}

	protected void deleteExists(int p_nIndex) throws WCMException {
		m_oSiteMembers.removeAt(p_nIndex, true);
	}

	protected void addRelation(int p_nId) throws WCMException {
		SiteMember oSiteMember = new SiteMember();
		oSiteMember.setSiteId(m_site.getId());
		oSiteMember.setObjId(p_nId);
		oSiteMember.setObjType(m_nMemberType);
		// Saves as the current login user without the existence check that
		// SiteMemberMgr.addSiteMember performs, so repeated ids are not filtered here.
		oSiteMember.save(ContextHelper.getLoginUser());
	}

}
