/*
 * Grants log-related operations by the user's rights alone. Administrators pass, and everyone else
 * is checked by the auth server against the operation keys only, so the object argument has no
 * effect.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 日志体系权限扩展点通用设计
 */
public class SpecialAuthHostForLogBody implements ISpecialAuthHost {
	private static Logger logger = Logger.getLogger(SpecialAuthHostForMetaViewData.class);
	private IAuthServer m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		// Fixed host type under which this extension is registered.
		return 76580;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys)
			throws WCMException {
		if(_currUser.isAdministrator()){//不限的超级用户统一不鉴权
			return true;
		}
		// No object is passed on, so for a given user and key set every log object gets the same
		// answer.
		return m_oAuthServer.hasRight(_currUser, _sOprKeys);
	}


	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj,
			String... _sOprTypes) throws WCMException {
		String []sOprKeys =  m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		// Operation types are converted to keys first, so the administrator rule in hasRight
		// applies here too.
		return hasRight(_currUser,_obj,sOprKeys);
	}

}
