/*
 * Decides whether a user may act on a user group. Administrators and the group's creator (name
 * compared ignoring case) always pass. Anyone else passes only as an administrator of that group,
 * and only while the GROUP_ADMIN_ACTIVATED system setting reads "true", with "true" passed as the
 * fallback value. The operation keys never affect the result. hasRightOnOprType turns operation
 * types into keys and then reuses this check.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

public class SpecialAuthHostForGroup implements ISpecialAuthHost {

	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		return Group.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys) throws WCMException {
		//如果是该类型的超级用户,返回
		if(_currUser.isAdministrator()|| _currUser.getName().equalsIgnoreCase(_obj.getCrUserName())){
			return true;
		}
		Group oGroup = (Group)_obj;
		//只有启用了用户组管理员时，用户组管理员才有权限
		String sGroupAdmin = ConfigServer.getServer().getSysConfigValue("GROUP_ADMIN_ACTIVATED", "true");
		// Either failed condition denies: a group administrator is refused when the setting is
		// "false", while "TRUE" still passes because the comparison ignores case.
		if(!oGroup.isAdministrator(_currUser) || !Boolean.TRUE.toString().equalsIgnoreCase(sGroupAdmin)){
			return false;
		}
		return true;
	}

	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj, String... _sOprTypes) throws WCMException {
		String[] sOprKeys = m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return this.hasRight(_currUser, _obj, sOprKeys);
	}

}
