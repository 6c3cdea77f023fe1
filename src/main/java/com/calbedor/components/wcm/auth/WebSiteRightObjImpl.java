/*
 * Wraps one WebSite as an IRightObj, so the auth layer can read its id, type and text and check a
 * user's rights on it. The site is set through loadById, makeFrom or setSubstance; until then
 * getId gives 0 and getInfo gives null. hasRight tries its checks in a fixed order and returns at
 * the first one that decides. The order is right -1, administrator, creator (under
 * CREATER_CAN_SEE_OWN_SITE), then visibility or membership plus the site's own rights.
 */
package com.calbedor.components.wcm.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.domain.IRightObj;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

/**
 * 网站权限的处理对像<br>
 */
public class WebSiteRightObjImpl implements IRightObj {
    private WebSite m_oSite = null;

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getId()
	 */
	public int getId() {
		return (m_oSite == null) ? 0 : m_oSite.getId();
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getInfo()
	 */
	public String getInfo() {
		return (m_oSite == null) ? null : m_oSite.toString();
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getSubstance()
	 */
	public CMSObj getSubstance() {
		return m_oSite;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#getType()
	 */
	public int getType() {
		return WebSite.OBJ_TYPE;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#loadById(int)
	 */
	public boolean loadById(int id) throws WCMException {
		// Returns true whatever findById yields.
		m_oSite = WebSite.findById(id);
		return true;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#makeFrom(CMSObj)
	 */
	public void makeFrom(CMSObj object) {
		// Throws ClassCastException for an object that is not a WebSite.
		m_oSite = (WebSite)object;
	}

	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#setSubstance(CMSObj)
	 */
	public void setSubstance(CMSObj object) {
		m_oSite = (WebSite)object;
	}
	
	/**
	 * @see com.calbedor.cms.auth.domain.IRightObj#hasRight(User, int)
	 */
	public boolean hasRight( User user, int nRight ) throws WCMException{
		//无须权限的情况下通过
		if(nRight == -1){
		     return true;
		}
		
		// Administrators pass any right without any membership lookup.
		if(user.isAdministrator()){
			return true;
		}
		
		// Any value other than true, in any case, turns off the creator shortcut; m_oSite must be
		// loaded, or getCrUserName throws NullPointerException.
		String config = ConfigServer.getServer().getSysConfigValue("CREATER_CAN_SEE_OWN_SITE", "true");
		if(config.equalsIgnoreCase("true") && user.getName().equalsIgnoreCase(m_oSite.getCrUserName())){
			return true;
		}
		
		IObjectMemberMgr objectMemberMgr = (IObjectMemberMgr)DreamFactory.createObjectById("IObjectMemberMgr");
		// Rights 64 and 14 are answered by visibility alone and never reach hasRightOnSelf.
		if(nRight == 64 || nRight == 14){//网站可见
			return objectMemberMgr.isVisible(user, m_oSite.getWCMType(), m_oSite.getId());
		}

		//判断有没有授权
		if( ! objectMemberMgr.canOperate(user, m_oSite.getWCMType(), m_oSite.getId())){
			return false;
		}
		
		//判断自身有没有权限
		return AuthServer.hasRightOnSelf(user, m_oSite, nRight);	// 判断自身的权限
	}
}
