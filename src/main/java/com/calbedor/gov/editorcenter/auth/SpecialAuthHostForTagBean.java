/*
 * Checks operations on tag beans. Administrators pass, and everyone else is checked by the auth
 * server on the operation keys alone; the tag bean itself is ignored.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 词条权限扩展点
 */
public class SpecialAuthHostForTagBean implements ISpecialAuthHost {
	private static Logger logger = Logger.getLogger(SpecialAuthHostForMetaViewData.class);
	private IAuthServer authServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		return TagBean.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User currUser, CMSObj obj, String... sOprKeys)
			throws WCMException {
		if(currUser.isAdministrator()){//不限的超级用户统一不鉴权
			return true;
		}
		// No object is passed, so a user allowed a key set is allowed it on every tag bean.
		return authServer.hasRight(currUser,sOprKeys);
	}


	@Override
	public boolean hasRightOnOprType(User currUser, CMSObj obj,
			String... sOprTypes) throws WCMException {
		// Converts the operation types into keys and reuses hasRight, so the administrator rule
		// applies here as well.
		String []sOprKeys =  authServer.createOperKeysFromOprType(sOprTypes);
		return hasRight(currUser,obj,sOprKeys);
	}

}
