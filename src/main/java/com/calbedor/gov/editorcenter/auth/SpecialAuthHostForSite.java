/*
 * Checks a user's rights on a web site object. Administrators and the site's creator pass at once.
 * Others need a right value computed for the user on this object, which is then tested against the
 * requested operation keys. hasRightOnOprType maps operation types to keys and runs the same
 * check.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;

/**
 * 站点类权限鉴定类
 */
public class SpecialAuthHostForSite implements ISpecialAuthHost{
	private IAuthServer m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
	
	@Override
	public int registerHostType() {
		return WebSite.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj,String... _sOprKeys) throws WCMException {
		//如果是该类型的超级用户,返回
		if(_currUser.isAdministrator() || _currUser.getName().equalsIgnoreCase(_obj.getCrUserName())){
			return true;
		}
		//其他情况
		String sRightValue = null;
		// Only rights set on the site itself count; a null right value means no grant and denies.
		sRightValue = m_oAuthServer.makeRightValue(_currUser, _obj);
		return sRightValue!=null ? m_oAuthServer.hasRight(sRightValue, _sOprKeys) : false;
	}

	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj,String... _sOprTypes) throws WCMException {
		// The types become keys first, so both entry points share one decision path.
		String []sOprKeys =  m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser,_obj,sOprKeys);
	}
}
