/*
 * Decides a user's rights on a Role by checking them on the site or channel that owns the role,
 * through the IAuthServer. registerHostType ties this host to Role.OBJ_TYPE. Administrators pass
 * both checks immediately.
 */
package com.calbedor.gov.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 角色对象的权限校验：按角色所挂接的站点或栏目判断权限
 */
public class SpecialAuthHostForRole implements ISpecialAuthHost
{
	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");

	@Override
	public boolean hasRight(User user, CMSObj obj, String... oprKeys)
			throws WCMException {
		if (user.isAdministrator()) {
			return true;
		} else {
			// Assumes that obj is a Role, which follows from the registered host type.
			Role role = (Role) obj;
			int objType = role.getObjType();
			int objId = role.getObjId();
			BaseChannel baseChannel = null;
			// The owner is looked up only when both type and ID are positive; a platform role with
			// objId 0 leaves baseChannel null, and that null is passed to the auth server.
			if (objType > 0 && objId > 0) {
				baseChannel = (BaseChannel) BaseObj
						.findById(objType, objId);
			}
			// 校验用户在角色所属站点或栏目上的权限
			return m_oAuthServer.hasRight(user, baseChannel, oprKeys);
		}
	}

	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj,
			String... _sOprTypes) throws WCMException {
		if (_currUser.isAdministrator())
			return true;
		// Converts operation types to operation keys, then reuses hasRight, so both paths resolve
		// the role's owner the same way.
		String[] sOprKeys = m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser, _obj, sOprKeys);
	}

	@Override
	public int registerHostType() {
		return Role.OBJ_TYPE;
	}
}
